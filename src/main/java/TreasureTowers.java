/*
 * Runs the game as a MIDlet. At construction it loads settings, language strings, records and
 * music. A game thread then calls GameScreen's frame or menu frame about every 50 ms, until
 * stopThread clears the thread reference. setState switches between play and the menus; on leaving
 * play it uses Tower and the shared static fields to decide whether to advance a tower, end the
 * game or offer a high-score entry. Each setting or record lives in its own record store: every
 * save or load opens it through openStore and closes all stores through closeStores before the
 * next one, and sound requests only queue a Player for the game thread to start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TreasureTowers extends MIDlet
implements Runnable
{
	/**
	 * Set in the constructor; startThread hands it to the new Thread as its Runnable.
	 */
	private static TreasureTowers instance;
	public static GameScreen screen;
	private boolean started;
	private boolean paused;
	public static int gameMode;
	public static int placedFloors;
	public static int score;
	public static boolean finished;
	public static boolean active;
	public static boolean towerComplete;
	public static int unlockedTowers;
	/**
	 * Volatile because run polls it on the game thread while stopThread and startThread change it
	 * from other threads; the loop ends once it no longer equals the running thread.
	 */
	private static volatile Thread gameThread;
	/**
	 * Starts from the Viewmode property in loadLanguages, then is replaced by the stored view mode
	 * in loadViewMode.
	 */
	private static boolean portrait;
	public static boolean resizable;
	public static boolean chinese;
	public static boolean hasChineseLanguage;
	/**
	 * As playSound reads it: 0 plays nothing, 1 plays music and effects, 2 drops effects and 3
	 * drops the music ids 15 to 18.
	 */
	public static int soundMode;
	private static Player[] sounds;
	public static Player menuMusic;
	private static Player mayaMusic;
	private static Player egyptMusic;
	private static Player nordicMusic;
	public static Player currentMusic;
	/**
	 * Written by playSound and consumed by startPendingMusic on the game thread; both are
	 * synchronized on the class, so the handoff never splits.
	 */
	private static Player pendingMusic;
	private static RecordStore viewStore;
	private static RecordStore unlockedStore;
	private static RecordStore soundModeStore;
	private static RecordStore languageStore;
	private static RecordStore highScoreStore;
	public static RecordStore gameStore;
	private static RecordStore towerRecordStore;
	/**
	 * Kept in descending order by addHighScore, so index 4 is the lowest score that still holds a
	 * place.
	 */
	public static int[] highScores;
	public static String[] highScoreNames;
	// best score and time for each of the 30 towers, stored pairwise
	public static int[] towerRecords = new int[60];
	public static String[] strings;
	public static String[] languages;
	public static int[] languageIndexes;

	static
	{
		finished = true;
		active = false;
		towerComplete = false;
		resizable = true;
		chinese = false;
		hasChineseLanguage = false;
		soundMode = 0;
		viewStore = null;
		unlockedStore = null;
		soundModeStore = null;
		languageStore = null;
		highScoreStore = null;
		towerRecordStore = null;
		// Five empty entries fix the table length of five that addHighScore and the save and load
		// loops index into.
		highScores = new int[] { 0, 0, 0, 0, 0 };
		highScoreNames = new String[] { "", "", "", "", "" };
	}

	/**
	 * Order matters here. loadLanguages puts the Viewmode property into portrait before
	 * loadViewMode runs, and loadViewMode keeps that value only when no view record exists yet. A
	 * record store failure in any of the three loads falls back to landscape, zero unlocked towers
	 * and sound mode 1. When no tower records are stored, all 30 towers start at score 0 and time
	 * 72000, and these are saved and then read back; an empty high-score store is reset the same
	 * way.
	 */
	public TreasureTowers()
	{
		started = false;
		paused = false;
		System.gc();
		instance = this;
		loadLanguages();
		screen = new GameScreen(this);
		try
		{
			loadViewMode();
			loadUnlocked();
			loadSoundMode();
		} catch (Exception e) {
			portrait = false;
			saveViewMode(portrait);
			saveUnlocked(0);
			soundMode = 1;
		}
		// Runs after the loads so the buffer and field sizes match the final portrait value.
		setViewMode(portrait);
                if(!hasTowerRecords())
                {
			for(int i = 0; i < 30; i++) 
                        {
				towerRecords[i * 2]     = 0;
				towerRecords[(i * 2)+1] = 72000;
			}
			saveTowerRecords();
		}
		loadTowerRecords();
		if(!hasHighScores())
			resetHighScores();
		loadHighScores();
		loadMusic();
		setState(false);
	}
	/**
	 * true enters play: it sets up the font, clock and first frame and clears any pending drop or
	 * pause request. false returns to the menus and, if play was active, settles the outcome
	 * first. In mode 0 a completed tower advances and tower 30 ends the run. A lost tower goes to
	 * towerLost if floors were placed, and otherwise ends the game. In other modes any completed
	 * or lost tower ends the game. A run-ending mode 0 score above highScores[4] opens menu 8.
	 */
	public static final void setState(boolean state)
	{
		if(state)
		{
			screen.useFont(GameScreen.gameFont);
			screen.restartClock();
			screen.frame();
			GameScreen.dropRequested = false;
			GameScreen.pauseRequested = false;
			active = state;
			// Modes 1 and 2 swap menu music for the track matching GameScreen.theme.
			if(soundMode == 1 || soundMode == 2)
			{
				stopMenuMusic();
				if(GameScreen.theme == 1)
					playSound(16);
				else
				if(GameScreen.theme == 2)
					playSound(15);
				else
				if(GameScreen.theme == 3)
					playSound(17);
			}
		} else 
		{
			screen.useFont(GameScreen.menuFont);
			GameScreen.redrawMenu = true;
			// Checked before active is updated at the end, so the outcome logic runs only on the
			// transition out of play, not each time a menu is shown again.
			if(active)
			{
				GameScreen.showMenu(1);
				if(towerComplete)
				{
					if(gameMode == 0)
					{
						if(Tower.getNumber() < 30)
						{
							GameScreen.nextTower();
						} else
						{
							finished = true;
							if(score > highScores[4])
							{
								GameScreen.showMenu(8);
							}
						}
					} else
					{
						finished = true;
					}
				} else 
				{
					if(!Tower.isInPlay())
					{
						if(gameMode == 0)
						{
							if(placedFloors > 0)
							{
								screen.towerLost();
							} else
							{
								GameScreen.gameOver();
								finished = true;
								if(score > highScores[4])
								{
									GameScreen.showMenu(8);
								}
							}
						} else 
						{
							GameScreen.gameOver();
							finished = true;
						}
					}
				}
			}
			active = state;
			screen.menuFrame();
		}
	}

	/**
	 * Recreates the screen buffer and takes a new Graphics from it, so a Graphics from the old
	 * buffer must not be reused. Portrait gives a narrower field width and narrower tower widths
	 * than landscape; the second field value, 21760, is the same in both.
	 */
	public static final void setViewMode(boolean state)
	{
		portrait = state;
		screen.createBuffer();
		if(portrait)
		{
			Tower.setField(8960, 21760);
			Tower.setWidths(2048, 5760);
		} else
		{
			Tower.setField(10752, 21760);
			Tower.setWidths(4608, 6912);
		}
		GameScreen.bufferGraphics = GameScreen.buffer.getGraphics();
		GameScreen.bufferGraphics.setFont(GameScreen.menuFont);
		GameScreen.fitField();
	}

	public static final boolean isPortrait()
	{
		return portrait;
	}

	/**
	 * The started flag keeps a later startApp, such as after a pause, from creating another game
	 * thread; startThread also ignores the call while a thread exists.
	 */
	public final void startApp()
	{
		Display.getDisplay(this).setCurrent(screen);
		if(!started)
		{
			startThread();
			started = true;
		}
	}

	/**
	 * Leaves play through setState(false), so a pause gets the same outcome checks as any return
	 * to the menu.
	 */
	public final void pauseApp()
	{
		setState(false);
	}

	/**
	 * Saves progress before exit. If menu 8 is open outside play, the pending score is recorded
	 * under an empty name. In mode 0 a finished run, or a completed tower 30, records the score
	 * only if it beats fifth place. Another completed tower advances, and a tower still unfinished
	 * is saved with Tower.saveGame, after towerLost when floors were placed. In other modes a
	 * completed tower replaces its stored record only when Tower.state[5] is higher than that
	 * record's score. After that, music stops, the game thread is told to end and the graphics are
	 * released.
	 */
	public final void destroyApp(boolean unconditional)
	{
		if(!active && GameScreen.menu == 8)
		{
			addHighScore("", score);
		} else
		if(gameMode == 0)
		{
			if(finished || (towerComplete && Tower.getNumber() == 30))
			{
				if(score > highScores[4])
					addHighScore("", score);
			} else 
			{
				if(towerComplete)
				{
					GameScreen.nextTower();
				} else
				if(!Tower.isInPlay())
				{
					if(placedFloors > 0)
					{
						screen.towerLost();
						Tower.saveGame();
					} else
					{
						GameScreen.gameOver();
						finished = true;
					}
				} else
				{
					Tower.saveGame();
				}
			}
		} else 
		{
			if(towerComplete)
			{
				int towerScore = Tower.state[5];
				if(towerScore > getTowerScore(Tower.getNumber()))
					setTowerRecord(Tower.getNumber(), towerScore, Tower.getTime());
			} else
			if(!Tower.isInPlay())
			{
				GameScreen.gameOver();
				finished = true;
			} else
			{
				Tower.saveGame();
			}
		}
		stopAllMusic();
		stopThread();
		GameScreen.releaseBuffer();
                try 
                {
                        // A failure here is ignored so notifyDestroyed is still reached.
                        GameScreen.graphics3D.release(GameScreen.bufferGraphics);
                } catch(Exception e) { }
		System.gc();
		notifyDestroyed();
	}

	/**
	 * Each tick draws a game or menu frame unless paused, then starts any queued player on this
	 * thread. Example: a 30 ms frame sleeps 20 ms, making a 50 ms tick; a 70 ms frame only yields,
	 * so time lost to a slow frame is not made up.
	 */
	public final void run()
	{
		Thread thread = Thread.currentThread();
		while(thread == gameThread) 
                {
			long startTime = System.currentTimeMillis();
			if(!paused)
				if(active)
					screen.frame();
				else
					screen.menuFrame();
			startPendingMusic();
			long timeTaken = System.currentTimeMillis() - startTime;
			try
			{
				// keep each frame at least 50 ms long
				if(timeTaken < 50L)
                                {    
                                    Thread.sleep(50L - timeTaken);
				} else
                                {
                                    Thread.yield();
                                }
			} catch(InterruptedException e) { }
		}
	}

	/**
	 * Only clears the reference: run notices at its next loop check, so one more tick may finish
	 * after this returns.
	 */
	public static final synchronized void stopThread()
	{
		gameThread = null;
	}

	public static final synchronized void startThread()
	{
		if(gameThread == null)
		{
			gameThread = new Thread(instance);
			gameThread.start();
		}
	}

	/**
	 * Copies the stream into a byte array in 512-byte chunks until end of stream, then closes it.
	 * A null stream returns null instead of throwing.
	 */
	public static final byte[] readAll(InputStream in)
		throws Exception
	{
		byte buffer[] = new byte[512];
		if(in == null)
                {
			return null;
                }
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataInputStream din = new DataInputStream(in);
		int size;
		while((size = din.read(buffer, 0, buffer.length)) != -1) 
		{
			bout.write(buffer, 0, size);
		}
		buffer = bout.toByteArray();
		try
		{
			bout.close();
			din.close();
		} catch(IOException e) { }
		return buffer;
	}

	public static final byte[] readResource(String name)
		throws Exception
	{
		InputStream in = name.getClass().getResourceAsStream(name);
		return readAll(in);
	}

	/**
	 * Reads the whole resource into memory first. Any failure, including a missing resource whose
	 * null bytes make the ByteArrayInputStream constructor throw, returns null rather than an
	 * exception.
	 */
	public static final DataInputStream openResource(String name)
	{
		try
		{
			return new DataInputStream(new ByteArrayInputStream(readResource(name)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads /sound.bin as ten entries, each an unsigned 16-bit length followed by that many bytes
	 * of WAV data. A zero length, or a MediaException for one entry, leaves that slot null and
	 * moves on to the next. Any other error stops loading and leaves the later slots null.
	 */
	public static final void loadSounds()
	{
		try
		{
			sounds = new Player[10];
			DataInputStream din = openResource("/sound.bin");
			for(int i = 0; i < 10; i++) 
			{
				int length;
				if((length = din.readUnsignedShort()) != 0)
				{
					byte[] temp = new byte[length];
					din.read(temp);
					try
					{
						Player p = Manager.createPlayer(new ByteArrayInputStream(temp), "audio/x-wav");
						p.setLoopCount(1);
						sounds[i] = p;
						sounds[i].realize();
						sounds[i].prefetch();
					} catch (MediaException e) {}
				}
			}

		} catch (Exception e) { }
	}

	/**
	 * Builds four MIDI players that loop without end (loop count -1) and are realized and
	 * prefetched up front. An error on one skips those after it, and their fields stay null.
	 */
	public static final void loadMusic()
	{
		try
		{
			String file = "/tt_ingame_egypt_music.mid";
			egyptMusic = Manager.createPlayer(openResource(file), "audio/midi");
			egyptMusic.setLoopCount(-1);
			egyptMusic.realize();
			egyptMusic.prefetch();
			file = "/tt_ingame_maya_music.mid";
			mayaMusic = Manager.createPlayer(openResource(file), "audio/midi");
			mayaMusic.setLoopCount(-1);
			mayaMusic.realize();
			mayaMusic.prefetch();
			file = "/tt_ingame_nordic_music.mid";
			nordicMusic = Manager.createPlayer(openResource(file), "audio/midi");
			nordicMusic.setLoopCount(-1);
			nordicMusic.realize();
			nordicMusic.prefetch();
			file = "/tt_menu_music.mid";
			menuMusic = Manager.createPlayer(openResource(file), "audio/midi");
			menuMusic.setLoopCount(-1);
			menuMusic.realize();
			menuMusic.prefetch();

		} catch (Exception e) { }
	}

	/**
	 * Runs once per tick on the game thread, so a player queued by playSound starts here and
	 * becomes currentMusic. The slot is then cleared so the player is not started again on the
	 * next tick.
	 */
	public static final synchronized void startPendingMusic()
	{
		if(pendingMusic != null)
		{

			startPlayer(pendingMusic);
			currentMusic = pendingMusic;
			pendingMusic = null;

		}
	}

	/**
	 * Chooses a player by id and queues it without starting it. Ids 15, 16, 17 and 18 pick the
	 * Egypt, Maya, Nordic and menu music; any other id indexes sounds, so it must be from 0 to 9.
	 * Only one request is held, so a second call before the next tick replaces the first.
	 */
	public static final synchronized void playSound(int id)
	{
		if(soundMode == 0) return;
		Player p = null;
		if(id == 15 || id == 16 || id == 17 || id == 18)
		{
			if(soundMode != 3) 
			{
				switch(id) 
				{
				case 15: 
					p = egyptMusic;
					break;
				case 16: 
					p = mayaMusic;
					break;
				case 17: 
					p = nordicMusic;
					break;
				case 18: 
					p = menuMusic;
					break;
				}
			}
		} else 
		{
			if(soundMode != 2)
                        {
                            p = sounds[id];
                        }
		}
		if(p != null)
		{
			pendingMusic = p;
			try
			{
				// Prefetching now readies the player, so the start later on the game thread has
				// less to do.
				pendingMusic.prefetch();
			} catch (Exception e) { }
		}
	}

	public static final void startPlayer(Player player)
	{
		try
		{
			player.start();
		} catch (Exception e) {}
	}

	/**
	 * Clears currentMusic only when it refers to this player, so stopping an effect leaves the
	 * music reference in place.
	 */
	public static final void stopPlayer(Player player)
	{
		try
		{
			player.stop();
		} catch (Exception e) {}
		if(currentMusic == player)
			currentMusic = null;
	}

	public static final void stopTowerMusic()
	{
		try
		{
			mayaMusic.stop();
			egyptMusic.stop();
			nordicMusic.stop();
		} catch (Exception e) {}
		currentMusic = null;
	}

	public static final void stopMenuMusic()
	{
		try
		{
			menuMusic.stop();
		} catch (Exception e) {}
		currentMusic = null;
	}

	public static final void stopSounds()
	{
		if(sounds == null) return;
		for(int i = 0; i < sounds.length; i++) 
		{
			if(sounds[i] != null)
				stopPlayer(sounds[i]);
		}
	}

	public static final void stopAllMusic()
	{
		stopMenuMusic();
		stopTowerMusic();
		stopSounds();
		// Clearing the queue keeps the game loop from starting a player that was requested before
		// the stop.
		pendingMusic = null;
	}

	/**
	 * Loads English on first use when no language was stored or matched the locale; i must be
	 * below 106, the size of strings.
	 */
	public static final String getString(int i)
	{
		if(strings == null) 
			loadStrings("en");
		return strings[i];
	}

	/**
	 * Parses the MIDlet-Languages property as a comma-separated list: "en,de,zh-CN" gives
	 * languages {"en", "de", "zh-CN"}. It also reads the Viewmode property: a value starting with
	 * "portrait" selects portrait, and one ending in "fixed" clears resizable.
	 */
	public final void loadLanguages()
	{
		String s = getAppProperty("MIDlet-Languages");
		String[] temp = new String[50];
		int count = 0;

		String view = getAppProperty("Viewmode");
		if(view != null)
		{
			if(view.startsWith("portrait")) portrait = true;
			resizable = !view.endsWith("fixed");
		}

		int index;

		while((index = s.indexOf(',')) != -1) 
		{
			temp[count++] = s.substring(0, index);
			s = s.substring(index + 1);
		}
		temp[count++] = s;
		languages = new String[count];
		System.arraycopy(temp, 0, languages, 0, count);

		// The loop stops at the first entry starting with "zh-", so hasChineseLanguage ends true
		// if any entry is Chinese.
		for(int i = 0; i < count && !hasChineseLanguage; i++) 
		{
			if(languages[i].startsWith("zh-"))
			{
				hasChineseLanguage = true;
			} else 
			{
				hasChineseLanguage = false;
			}
		}
		languageIndexes = new int[count];

		// Maps each entry's first two letters to a name id through LanguageTable, so "zh-CN"
		// matches the code "zh". An entry with no matching code keeps index 0.
		for(int i = 0; i < count; i++) 
		{
			String name = languages[i];
			for(int j = 0; j < LanguageTable.nameIds.length; j++) 
			{
				if(name.substring(0, 2).equals(LanguageTable.codes[j])) 
				{
					languageIndexes[i] = LanguageTable.nameIds[j];
					break;
				}
			}
		}

		try
		{
			// A stored language choice takes priority over the device locale, and its strings load.
			String saved = loadLanguage();
			if(saved != null)
			{
				loadStrings(saved);
				return;
			}
		} catch (RecordStoreException e) 
		{}
		// A locale such as "de-DE" matches the entry "de". The first match is saved and loaded.
		// With no locale or no match, strings stay null until getString falls back to "en".
		String locale = System.getProperty("microedition.locale");
		for(int i = 0; i < languages.length; i++)
		{
			String lang = languages[i];
			if(locale != null && locale.startsWith(lang)) 
			{
				saveLanguage(lang);
				loadStrings(lang);
				return;
			}
		}
	}


	/**
	 * Stores the count as one 4-byte int. An empty store gets a new record; otherwise the record
	 * with the highest issued id, getNextRecordID() - 1, is overwritten. unlockedTowers changes
	 * only when the write succeeds.
	 */
	public static final void saveUnlocked(int num)
	{
		String key = "ttNumOfUnlockedTowers";

		try
		{
			openStore(key);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);

			try
			{
				outStream.writeInt(num);
			} catch (IOException e) {}
			byte[] record = bStream.toByteArray();

			if(unlockedStore.getNumRecords() == 0)
				unlockedStore.addRecord(record, 0, record.length);
			else
				unlockedStore.setRecord(unlockedStore.getNextRecordID() - 1, record, 0, record.length);
			closeStores();
		} catch (Exception e) {
			return;
		}
		unlockedTowers = num;
	}

	/**
	 * Uses the same single-record pattern as saveUnlocked, with one boolean byte; portrait itself
	 * is left unchanged.
	 */
	public static final void saveViewMode(boolean viewMode)
	{
		String key = "ttView";

		try
		{
			openStore(key);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);

			try
			{
				outStream.writeBoolean(viewMode);
			} catch (IOException e) {}
			byte[] record = bStream.toByteArray();

			if(viewStore.getNumRecords() == 0)
				viewStore.addRecord(record, 0, record.length);
			else
				viewStore.setRecord(viewStore.getNextRecordID() - 1, record, 0, record.length);
			closeStores();
		} catch (Exception e) {}
	}

	/**
	 * Stores the code's bytes in the platform default encoding, which loadLanguage decodes the
	 * same way. The GameScreen language fields are updated even when the store write fails.
	 */
	public static final void saveLanguage(String lang)
	{
		String key = "ttLanguage";

		try
		{
			openStore(key);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);

			try
			{
				outStream.write(lang.getBytes());
			} catch (IOException e) {}
			byte[] record = bStream.toByteArray();

			if(languageStore.getNumRecords() == 0)
				languageStore.addRecord(record, 0, record.length);
			else
				languageStore.setRecord(languageStore.getNextRecordID() - 1, record, 0, record.length);
			closeStores();
		} catch (Exception e) {}
		GameScreen.savedLanguage = lang;
		GameScreen.loadedLanguage = GameScreen.savedLanguage;
	}

	/**
	 * Writes one int in the same single-record pattern; soundMode itself is left unchanged.
	 */
	public static final void saveSoundMode(int num)
	{
		String key = "ttSoundMode";

		try
		{
			openStore(key);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);

			try
			{
				outStream.writeInt(num);
			} catch (IOException e) {}
			byte[] record = bStream.toByteArray();

			if(soundModeStore.getNumRecords() == 0)
				soundModeStore.addRecord(record, 0, record.length);
			else
				soundModeStore.setRecord(soundModeStore.getNextRecordID() - 1, record, 0, record.length);
			closeStores();
		} catch (Exception e) {}
	}

	/**
	 * Deletes the record with the highest issued id when the store is not empty; errors are
	 * ignored.
	 */
	public static final void deleteGame()
	{
		String key = "ttGame";
		try
		{
			openStore(key);
			if(gameStore.getNumRecords() != 0) 
			{
				gameStore.deleteRecord(gameStore.getNextRecordID() - 1);
			}
			closeStores();
		} catch (Exception e) {}
	}

	/**
	 * Any record store error counts as no saved game.
	 */
	public static final boolean hasSavedGame()
	{
		String key = "ttGame";
		try
		{
			openStore(key);
			if(gameStore.getNumRecords() != 0) 
			{
				closeStores();
				return true;
			}
			closeStores();
		} catch (Exception e) { }
		return false;
	}

	/**
	 * Like hasSavedGame; the constructor takes a false result as the cue to write the default
	 * table.
	 */
	public static final boolean hasHighScores()
	{
		String key = "ttHighScore";
		try
		{
			openStore(key);
			if(highScoreStore.getNumRecords() != 0)
			{
				closeStores();
				return true;
			}
			closeStores();
		} catch (Exception e) { }
		return false;
	}

	public static final boolean hasTowerRecords()
	{
		String key = "ttTowerRecords";
		try
		{
			openStore(key);
			if(towerRecordStore.getNumRecords() != 0)
			{
				closeStores();
				return true;
			}
			closeStores();
		} catch (Exception e) { }
		return false;
	}

	public static final void resetHighScores()
	{
		highScoreNames[0] = "";
		highScores[0] = 0;
		highScoreNames[1] = "";
		highScores[1] = 0;
		highScoreNames[2] = "";
		highScores[2] = 0;
		highScoreNames[3] = "";
		highScores[3] = 0;
		highScoreNames[4] = "";
		highScores[4] = 0;
		saveHighScores();
	}

	/**
	 * Every call enters the score and drops the old fifth place, so callers that only want
	 * qualifying scores compare with highScores[4] first. Example: table {500,400,300,200,100} and
	 * 350 gives {500,400,350,300,200}, with GameScreen.highScoreRank set to the 1-based rank 3. A
	 * tie lands below the equal score. Only a score above first place reaches the i - 1 == 1
	 * branch, which puts it at index 0.
	 */
	public static final void addHighScore(String name, int score)
	{
		int[] tempInt = new int[5];
		String[] tempString = new String[5];

		for(int i = 5; i > 1; i--) 
		{
			tempInt[i - 1] = highScores[i - 1];
			tempString[i - 1] = highScoreNames[i - 1];
			if(TreasureTowers.score <= highScores[i - 2]) 
			{
				highScores[i - 1] = score;
				highScoreNames[i - 1] = name;
				GameScreen.highScoreRank = i;
				for(; i < 5; i++) 
				{
					highScores[i] = tempInt[i - 1];
					highScoreNames[i] = tempString[i - 1];
				}
				break;
			}
			if(i - 1 == 1) 
			{
				tempInt[i - 2] = highScores[i - 2];
				tempString[i - 2] = highScoreNames[i - 2];
				highScores[i - 2] = score;
				highScoreNames[i - 2] = name;
				GameScreen.highScoreRank = i - 1;
				for(; i - 1 < 5; i++) 
				{
					highScores[i - 1] = tempInt[i - 2];
					highScoreNames[i - 1] = tempString[i - 2];
				}
				break;
			}
		}
		saveHighScores();
		// The running score is cleared once it has been entered.
		TreasureTowers.score = 0;
	}


	/**
	 * Record layout: five pairs of a 4-byte int score and a writeUTF name, best first, which
	 * loadHighScores reads back in the same order. The first save adds record 1 to the empty
	 * store, and later saves overwrite record 1.
	 */
	public static final void saveHighScores()
	{
		String key = "ttHighScore";
		try
		{
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);
			try
			{
				openStore(key);
				for(int i = 0; i < 5; i++)
				{
					outStream.writeInt(highScores[i]);
					outStream.writeUTF(highScoreNames[i]);
				}
			} catch (IOException e) {}
			byte[] record = bStream.toByteArray();
			if(highScoreStore.getNumRecords() == 0)
				highScoreStore.addRecord(record, 0, record.length);
			else
				highScoreStore.setRecord(1, record, 0, record.length);
			closeStores();
		} catch (RecordStoreException e) { }
	}

	/**
	 * Record layout: 30 pairs of ints, score then time, for towers 1 to 30, 240 bytes in all, kept
	 * in record 1 like the high scores.
	 */
	public static final void saveTowerRecords()
	{
		String key = "ttTowerRecords";
		try
		{
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);
			try
			{
				openStore(key);
				for(int i = 0; i < 30; i++) 
				{
					outStream.writeInt(towerRecords[i * 2]);
					outStream.writeInt(towerRecords[(i * 2) + 1]);
				}
			} catch (IOException e) {}
			byte[] record = bStream.toByteArray();

			if(towerRecordStore.getNumRecords() == 0)
				towerRecordStore.addRecord(record, 0, record.length);
			else
				towerRecordStore.setRecord(1, record, 0, record.length);

			closeStores();
		} catch (RecordStoreException e) { }
	}

	/**
	 * Maps a key to its record store, creating the store if absent, and keeps it in the matching
	 * static field. Most stores open only when their field is null, but the language and game
	 * stores are opened again on every call. A key not matched by any branch opens the view store
	 * "set", and this is how "ttView" is served.
	 */
	public static final void openStore(String name)
		throws RecordStoreException
	{
		if(name.equals("ttHighScore"))
		{
			if(highScoreStore == null)
				highScoreStore = RecordStore.openRecordStore("highscore", true);
		} else
                {    
			if(name.equals("ttTowerRecords"))
                        {
				if(towerRecordStore == null)
					towerRecordStore = RecordStore.openRecordStore("towerRecords", true);
			} else
                        {    
				if(name.equals("ttLanguage"))
					languageStore = RecordStore.openRecordStore("language", true);
				else
                                {    
					if(name.equals("ttGame"))
						gameStore = RecordStore.openRecordStore("game", true);
					else
                                        {    
						if(name.equals("ttSoundMode"))
                                                {
							if(soundModeStore == null)
								soundModeStore = RecordStore.openRecordStore("soundMode", true);
						} else
                                                {    
							if(name.equals("ttNumOfUnlockedTowers"))
                                                        {    
								if(unlockedStore == null)
									unlockedStore = RecordStore.openRecordStore("unlockedTowers", true);
							} else
                                                        {    
								if(viewStore == null)
									viewStore = RecordStore.openRecordStore("set", true);
							}
                                                }
                                        }
                                }
                        }
                }
	}

	/**
	 * Closes each open store and nulls its field, so the next openStore opens it fresh. An
	 * exception from one close stops the stores after it from closing.
	 */
	public static final void closeStores()
		throws RecordStoreException
	{
		if(viewStore != null)
		{
			viewStore.closeRecordStore();
			viewStore = null;
		}
		if(unlockedStore != null)
		{
			unlockedStore.closeRecordStore();
			unlockedStore = null;
		}
		if(highScoreStore != null)
		{
			highScoreStore.closeRecordStore();
			highScoreStore = null;
		}
		if(towerRecordStore != null)
		{
			towerRecordStore.closeRecordStore();
			towerRecordStore = null;
		}
		if(gameStore != null)
		{
			gameStore.closeRecordStore();
			gameStore = null;
		}
		if(languageStore != null)
		{
			languageStore.closeRecordStore();
			languageStore = null;
		}
		if(soundModeStore != null)
		{
			soundModeStore.closeRecordStore();
			soundModeStore = null;
		}
	}

	/**
	 * Reads record 1 in the layout written by saveHighScores. A short record stops at the end of
	 * its data, and the entries not reached keep their values.
	 */
	private static void loadHighScores()
	{
		String key = "ttHighScore";
		try
		{
			openStore(key);
			try
			{
				ByteArrayInputStream inStream = new ByteArrayInputStream(highScoreStore.getRecord(1));
				DataInputStream store = new DataInputStream(inStream);
				for(int i = 0; i < 5; i++) 
				{
					highScores[i] = store.readInt();
					highScoreNames[i] = store.readUTF();
				}

			} catch (EOFException e) {}
			closeStores();
		} catch (Exception e) { }
	}

	/**
	 * Reads record 1 in the layout written by saveTowerRecords; a short record leaves the towers
	 * not reached unchanged.
	 */
	private static void loadTowerRecords()
	{
		String key = "ttTowerRecords";
		try
		{
			openStore(key);
			try
			{
				ByteArrayInputStream inStream = new ByteArrayInputStream(towerRecordStore.getRecord(1));
				DataInputStream store = new DataInputStream(inStream);
				for(int i = 0; i < 30; i++) 
				{
					towerRecords[i * 2] = store.readInt();
					towerRecords[(i * 2) + 1] = store.readInt();
				}

			} catch (EOFException e) {}
			closeStores();
		} catch (Exception e) { }
	}

	/**
	 * Towers are numbered from 1: tower 3 reads index 4 for its score and index 5 for its time.
	 */
	public static final int getTowerScore(int tower)
	{
		return towerRecords[(tower - 1) * 2];
	}

	public static final int getTowerTime(int tower)
	{
		return towerRecords[((tower - 1) * 2) + 1];
	}

	/**
	 * Overwrites both values and saves all 30 towers at once; no comparison is made here.
	 */
	public static final void setTowerRecord(int tower, int record, int time)
	{
		towerRecords[(tower - 1) * 2] = record;
		towerRecords[((tower - 1) * 2) + 1] = time;
		saveTowerRecords();
	}

	/**
	 * On first run this writes 0. saveUnlocked closes every store, so the store is opened again
	 * before reading. Errors while opening or counting propagate to the constructor, which applies
	 * its defaults; a short record reads as 0.
	 */
	public static final void loadUnlocked()
		throws RecordStoreException
	{
		String key = "ttNumOfUnlockedTowers";
		int data = 0;

		openStore(key);
		if(unlockedStore.getNumRecords() == 0) 
		{
			saveUnlocked(0);
			openStore(key);
		}

		try
		{
			ByteArrayInputStream inStream = new ByteArrayInputStream(unlockedStore.getRecord(unlockedStore.getNextRecordID() - 1));
			DataInputStream store = new DataInputStream(inStream);


			try
			{
				data = store.readInt();
			} catch (EOFException e) { }

		} catch (RecordStoreException e) { }
		catch (IOException e) {}
		closeStores();
		unlockedTowers = data;
	}

	/**
	 * Works like loadUnlocked, but a missing record is first filled with the current portrait
	 * value, so the Viewmode property becomes the stored default on first run.
	 */
	public final void loadViewMode()
		throws RecordStoreException
	{
		String key = "ttView";
		boolean data = false;

		openStore(key);
		if(viewStore.getNumRecords() == 0) 
		{
			saveViewMode(portrait);
			openStore(key);
		}

		try
		{
			ByteArrayInputStream inStream = new ByteArrayInputStream(viewStore.getRecord(viewStore.getNextRecordID() - 1));
			DataInputStream store = new DataInputStream(inStream);


			try
			{
				data = store.readBoolean();
			} catch (EOFException e) {}

		} catch (RecordStoreException e) { }
		catch (IOException e) {}
		closeStores();
		portrait = data;
	}

	/**
	 * Returns null when nothing is stored, which lets loadLanguages fall back to the device
	 * locale.
	 */
	public final static String loadLanguage()
		throws RecordStoreException
	{
		String key = "ttLanguage";
		String data = null;

		openStore(key);
		if(languageStore.getNumRecords() != 0) 
		{
			try
			{

				byte[] record = languageStore.getRecord(languageStore.getNextRecordID() - 1);
				data = new String(record);

			} catch (RecordStoreException e) { }
		}
		closeStores();
		return data;
	}


	/**
	 * A missing record is written as 1 and then read back, so sound mode 1 is the first-run
	 * default.
	 */
	public static final void loadSoundMode()
		throws RecordStoreException
	{
		String key = "ttSoundMode";
		int data = 1;

		openStore(key);
		if(soundModeStore.getNumRecords() == 0)
		{
			saveSoundMode(1);
			openStore(key);
		}

		try
		{
			ByteArrayInputStream inStream = new ByteArrayInputStream(soundModeStore.getRecord(soundModeStore.getNextRecordID() - 1));
			DataInputStream store = new DataInputStream(inStream);

			try
			{
				data = store.readInt();
			} catch (EOFException e) {}

		} catch (RecordStoreException e) {}	
		catch (IOException e) {}
		closeStores();
		soundMode = data;
	}

	/**
	 * Reads /<language>.properties as UTF-8 and keeps each non-empty line, in order, as the next
	 * entry of strings. CR and LF both end a line and empty lines are skipped, so "a\r\nb" gives
	 * entries "a" and "b". Once all lines are read, chinese is set for codes starting with "zh-",
	 * and fonts and menu measures are rebuilt for the language.
	 */
	public static final void loadStrings(String language)
	{
		strings = new String[106];
		InputStreamReader utf8Reader = null;
		int stringCount = 0;
		StringBuffer sb = new StringBuffer(1024);
		try
		{
			utf8Reader = new InputStreamReader(sb.getClass().getResourceAsStream("/" + language + ".properties"), "UTF-8");
			char[] fileBuffer = new char[1024];
			int read;
			while((read = utf8Reader.read(fileBuffer, 0, fileBuffer.length)) != -1) 
			{
				sb.append(fileBuffer, 0, read);
			}
			utf8Reader.close();
			String temp = new String(sb);
			sb = new StringBuffer();
			stringCount = 0;
			for(int i = 0; i < temp.length(); i++) 
			{
				char c;
				if((c = temp.charAt(i)) == '\r' || c == '\n') 
				{
					if(sb.length() != 0) 
					{
						strings[stringCount] = new String(sb);
						stringCount++;
						sb = new StringBuffer();
					}
				} else 
				{
					sb.append(temp.charAt(i));
				}
			}
			if(language.startsWith("zh-"))
				chinese = true;
			else
				chinese = false;
			GameScreen.loadFonts();
			GameScreen.measureMenu();
			GameScreen.rowHeight = GameScreen.getRowHeight();
			GameScreen.languageChanged();
			GameScreen.loadedLanguage = language;
		} catch (Exception e) {}
	}
}
