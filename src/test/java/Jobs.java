/*
 * Scenario methods that TreasureTowersTest calls by reflection with the MIDlet. They press keys
 * through the screen's keyPressed, step play by calling frame() directly, and assert on the game's
 * static fields. The helpers key, choose, release, drop, swingRight, pause and newGame are
 * composed into each scenario. All jobs share one running game and its record stores, so each
 * first pauses or opens the main menu, and stopGameThread must run before the others so that only
 * the jobs advance frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.Injected;

/**
 * The jobs, loaded by the running MIDlet's class loader so that TreasureTowers, Tower and
 * GameScreen are the game's own. The game thread is stopped and each job drives the frames itself.
 */
public final class Jobs
{
	private static void key(int action)
	{
		// Turns a game action into this canvas's key code, which keyPressed maps back through
		// getGameAction.
		TreasureTowers.screen.keyPressed(TreasureTowers.screen.getKeyCode(action));
	}

	// moves down the open menu to the row that does action, and picks it
	private static void choose(int action)
	{
		// Every key refills the rows; because a freshly shown screen starts on row 0, the first
		// DOWN means a row at index 0 is reached only by wrapping round.
		key(Canvas.DOWN);
		for(int i = 0; GameScreen.rowActions[GameScreen.selected] != action; i++)
		{
			// Fails once a full round of presses has not found the action.
			assertTrue("no row " + action + " on screen " + GameScreen.menu, i < GameScreen.rows);
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
	}

	// lets the block go where it is
	private static void release()
	{
		// During play FIRE only sets the drop flag; frames then run until the block is no longer
		// falling or play ends.
		key(Canvas.FIRE);
		do
			TreasureTowers.screen.frame();
		while(TreasureTowers.active && Tower.state[4] == 1);
	}

	// lets the block go once it stands right over the top floor
	private static void drop()
	{
		// Releasing when the block's x matches the top floor's x keeps the whole width, which is
		// worth 10 points; with no floor yet, the block goes at once from x 0.
		while(TreasureTowers.placedFloors > 0 && Tower.state[0] != Tower.floorX[TreasureTowers.placedFloors - 1])
			TreasureTowers.screen.frame();
		release();
	}

	// lets the block swing to the field's right edge
	private static void swingRight()
	{
		// Frames run until the step turns negative, which happens when the block reaches the right
		// edge and is set to fieldWidth minus its width.
		while(Tower.state[3] > 0)
			TreasureTowers.screen.frame();
	}

	// sets a property as the host reports it to the game
	private static void hostProperty(String key, String value) throws Exception
	{
		// The emulator's property class is found through Injected's class loader, and its static
		// setProperty is invoked by reflection.
		Injected.class.getClassLoader().loadClass("org.microemu.app.util.MIDletSystemProperties")
			.getMethod("setProperty", String.class, String.class).invoke(null, key, value);
	}

	private static void pause()
	{
		// Key code -6 sets the pause flag, and the next frame leaves play.
		TreasureTowers.screen.keyPressed(-6);
		TreasureTowers.screen.frame();
	}

	private static void newGame()
	{
		// Pauses first when playing, so the keys that follow go to the menus.
		if(TreasureTowers.active)
			pause();
		GameScreen.showMenu(0);
		choose(1);
	}

	public static void stopGameThread(Object midlet) throws Exception
	{
		// Polls every 50 ms until the game screen is shown, stops the game thread, then waits 200
		// ms before any job drives frames.
		while(Display.getDisplay((TreasureTowers)midlet).getCurrent() != TreasureTowers.screen)
			Thread.sleep(50);
		TreasureTowers.stopThread();
		Thread.sleep(200);
	}

	public static void startShowsMainMenu(Object midlet)
	{
		assertEquals(0, GameScreen.menu);
		assertEquals("New game", TreasureTowers.getString(1));
		assertTrue(GameScreen.buffer.getHeight() > GameScreen.buffer.getWidth());
		assertEquals(72000, TreasureTowers.getTowerTime(30));
	}

	public static void classicGameByKeysToNameEntry(Object midlet) throws Exception
	{
		newGame();
		// A first floor dropped whole gives 10 points.
		drop();
		assertEquals(1, TreasureTowers.placedFloors);
		assertEquals(10, TreasureTowers.score);
		pause();
		assertFalse(TreasureTowers.active);
		assertEquals(1, GameScreen.menu);
		choose(0);
		assertTrue(TreasureTowers.active);
		// Drops aligned blocks until the run ends; between towers play stops, and Continue goes on
		// to the next tower.
		while(!TreasureTowers.finished)
		{
			if(TreasureTowers.active)
			{
				drop();
			} else
			{
				// a completed tower: the next one is set up and this one unlocked
				assertEquals(0, TreasureTowers.placedFloors);
				assertEquals(Tower.getNumber() - 1, TreasureTowers.unlockedTowers);
				choose(0);
			}
		}
		assertEquals(30, Tower.getNumber());
		assertEquals(3, GameScreen.theme);
		// 30 towers of 16 whole floors at 10 points each make 4800.
		assertEquals(30 * 16 * 10, TreasureTowers.score);
		assertEquals(8, GameScreen.menu);
		Display display = Display.getDisplay((TreasureTowers)midlet);
		// Waits up to 2 s for the name TextBox to become current.
		for(int i = 0; i < 100 && !(display.getCurrent() instanceof TextBox); i++)
			Thread.sleep(20);
		TextBox name = (TextBox)display.getCurrent();
		name.setString("Ann");
		// commandAction ignores its command, so null works for the OK press.
		TreasureTowers.screen.commandAction(null, name);
		assertEquals(3, GameScreen.menu);
		assertEquals(1, GameScreen.highScoreRank);
		assertEquals("Ann", TreasureTowers.highScoreNames[0]);
		assertEquals(4800, TreasureTowers.highScores[0]);
	}

	public static void missTakesBackTopFloorOrEndsTowerAlone(Object midlet)
	{
		newGame();
		drop();
		swingRight();
		release();
		assertEquals(2, TreasureTowers.placedFloors);
		// the second floor keeps only its overlap with the first
		assertEquals(Tower.fieldWidth - Tower.firstWidth, Tower.floorX[1]);
		// With a field of 240 and a first width of 160, this is 10 + 80 * 10 / 160, so 15.
		assertEquals(10 + (2 * Tower.firstWidth - Tower.fieldWidth) * 10 / Tower.firstWidth, TreasureTowers.score);
		// Released at once from x 0, this block misses the top floor; the classic game takes that
		// floor back and opens the pause menu.
		release();
		assertEquals(1, TreasureTowers.placedFloors);
		assertEquals(1, GameScreen.menu);
		assertFalse(TreasureTowers.finished);
		choose(0);
		assertTrue(TreasureTowers.active);
		assertTrue(Tower.isInPlay());

		pause();
		choose(6);
		assertTrue(TreasureTowers.hasSavedGame());
		// Tower 1 alone (action 101) repeats the run; there the miss ends the game and its save is
		// deleted.
		choose(2);
		choose(101);
		drop();
		swingRight();
		release();
		release();
		assertTrue(TreasureTowers.finished);
		assertFalse(TreasureTowers.hasSavedGame());
	}

	public static void towerAloneKeepsBetterRecord(Object midlet)
	{
		// Runs twice, with a stored record of 0 and then of 1000: a whole tower worth 160 replaces
		// 0 but not 1000.
		for(int record = 0; record <= 1000; record += 1000)
		{
			TreasureTowers.setTowerRecord(2, record, 60000);
			GameScreen.showMenu(0);
			choose(2);
			choose(102);
			assertEquals(1, TreasureTowers.gameMode);
			while(TreasureTowers.active)
				drop();
			assertTrue(TreasureTowers.finished);
			assertEquals(Math.max(record, 160), TreasureTowers.getTowerScore(2));
		}
	}

	public static void savedGameReadBackWhole(Object midlet)
	{
		newGame();
		drop();
		swingRight();
		release();
		pause();
		choose(6);
		int score = TreasureTowers.score;
		int[] floors = { Tower.floorX[0], Tower.floorWidth[0], Tower.floorX[1], Tower.floorWidth[1] };
		int[] block = Tower.state.clone();
		// Overwrites the tower, score, floors and block with other values and new arrays, so only
		// loadGame can restore them.
		Tower.startTower(12);
		TreasureTowers.score = 0;
		Tower.floorX = new int[16];
		Tower.floorWidth = new int[16];
		Tower.state = new int[7];

		// Continue on the main menu loads the save, and the theme follows from tower 1.
		choose(0);
		assertTrue(TreasureTowers.active);
		assertEquals(1, Tower.getNumber());
		assertEquals(1, GameScreen.theme);
		assertEquals(score, TreasureTowers.score);
		assertEquals(2, TreasureTowers.placedFloors);
		assertArrayEquals(floors, new int[] { Tower.floorX[0], Tower.floorWidth[0], Tower.floorX[1], Tower.floorWidth[1] });
		assertEquals(block[1], Tower.state[1]);
		assertEquals(block[5], Tower.state[5]);
	}

	public static void optionsChangeAndLast(Object midlet) throws Exception
	{
		TreasureTowers towers = (TreasureTowers)midlet;
		if(TreasureTowers.active)
			pause();
		GameScreen.showMenu(0);
		choose(4);
		int mode = TreasureTowers.soundMode;
		choose(7);
		assertEquals((mode + 1) % 4, TreasureTowers.soundMode);
		// Reading the stored mode back shows that it was saved.
		TreasureTowers.loadSoundMode();
		assertEquals((mode + 1) % 4, TreasureTowers.soundMode);

		// The language goes from English to German and back; clearing strings and calling
		// loadLanguages shows that the choice persisted.
		choose(12);
		assertEquals("Weiter", TreasureTowers.getString(0));
		// the saved language is loaded again at the next start
		TreasureTowers.strings = null;
		towers.loadLanguages();
		assertEquals("Weiter", TreasureTowers.getString(0));
		choose(12);
		assertEquals("Continue", TreasureTowers.getString(0));
		assertEquals("en", TreasureTowers.loadLanguage());
		// a device with no locale and no saved language starts in English
		RecordStore.deleteRecordStore("language");
		// The host locale is cleared only for the reload and restored afterwards.
		String locale = System.getProperty("microedition.locale");
		hostProperty("microedition.locale", null);
		TreasureTowers.strings = null;
		towers.loadLanguages();
		hostProperty("microedition.locale", locale);
		assertEquals("Continue", TreasureTowers.getString(0));

		// The view toggles to landscape, persists through loadViewMode, and toggles back.
		choose(13);
		assertTrue(GameScreen.buffer.getWidth() > GameScreen.buffer.getHeight());
		towers.loadViewMode();
		assertFalse(TreasureTowers.isPortrait());
		choose(13);
		assertTrue(GameScreen.buffer.getHeight() > GameScreen.buffer.getWidth());
	}

	public static void exitSavesOpenGame(Object midlet)
	{
		newGame();
		drop();
		// The save is deleted first, so the one found after destroyApp comes from exiting.
		TreasureTowers.deleteGame();
		((TreasureTowers)midlet).destroyApp(true);
		assertTrue(TreasureTowers.hasSavedGame());
		// startTower(5) resets the floors, so loadGame has to restore the one placed floor.
		Tower.startTower(5);
		Tower.loadGame();
		assertEquals(1, TreasureTowers.placedFloors);
	}
}
