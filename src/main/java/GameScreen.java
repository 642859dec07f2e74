/*
 * Draws either a play frame or a menu into the off-screen image buffer, and paint copies that
 * image to the canvas, turned a quarter when the buffer's shape differs from the canvas's. frame
 * advances Tower by the milliseconds since the previous call and by the drop or pause flag that
 * keyPressed set. It leaves play when the tower is complete or the block missed. menuFrame redraws
 * only while redrawMenu is set, rebuilding the rows through fillMenu; keyPressed moves the
 * selection over those same rows, and pick runs the chosen row's action. Name entry swaps in a
 * TextBox whose command stores the high score and opens the high score screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The screen: draws the game and the menus into its frame buffer and takes the keys. Menu
 * screens: 0 main, 1 pause, 2 towers, 3 high scores, 4 options, 8 name entry.
 */
public final class GameScreen extends Canvas
implements CommandListener
{
	/**
	 * Sized by createBuffer from the portrait setting rather than from the canvas; while it is
	 * null, paint draws nothing.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static Font gameFont;
	public static Font menuFont;
	public static Graphics3D graphics3D = new Graphics3D();
	/**
	 * Picks a group of four colours in themeColours; Tower sets it to (number - 1) / 10 + 1, so
	 * towers 1 to 10 use theme 1 and towers 21 to 30 use theme 3.
	 */
	public static int theme = 1;
	/**
	 * The open screen's number, which menuFrame also uses as the string id of the heading on
	 * screens other than 0, 1 and 8.
	 */
	public static int menu;
	/**
	 * Set whenever the menu's content or size may change; menuFrame draws once and then clears it.
	 */
	public static boolean redrawMenu;
	/**
	 * Set by a key during play and cleared by the next frame after it is passed to Tower, so one
	 * press releases at most one block.
	 */
	public static boolean dropRequested;
	public static boolean pauseRequested;
	/**
	 * 1-based rank marked on screen 3; menuFrame marks row highScoreRank - 1, so 0 marks no row.
	 */
	public static int highScoreRank;
	public static int rowHeight;
	public static String loadedLanguage;
	public static String savedLanguage;
	private static TreasureTowers midlet;
	private static TextBox nameBox;
	/**
	 * Time of the previous frame; restartClock resets it, so the next frame counts only from that
	 * moment.
	 */
	private static long lastFrame;
	/**
	 * String id of the pause screen's title: showMenu resets it to 17, nextTower sets 18,
	 * towerLost 19 and gameOver 20.
	 */
	private static int pauseTitle = 17;
	static int selected;
	/**
	 * Smallest menu box width: the widest of strings 0 to 27 in menuFont, plus 8 pixels.
	 */
	private static int menuWidth;
	// the field is drawn at scale / 65536 of its size, its top left corner at offsetX, offsetY
	private static int scale;
	private static int offsetX;
	private static int offsetY;
	// rows of the open menu: what picking each does, and its text
	static int[] rowActions = new int[32];
	private static String[] rowLabels = new String[32];
	/**
	 * Count of rows that fillMenu added; rowActions and rowLabels each hold 32.
	 */
	static int rows;
	// outside the field, field, floors and block for themes 1 Maya, 2 Egypt and 3 Nordic
	private static final int[] themeColours = { 0x102010, 0x4f8f4f, 0x8f8f6f, 0xdfdf9f,
		0x302010, 0xefcf8f, 0xbf8f3f, 0xffefaf,
		0x101830, 0xbfdfff, 0x6f7f9f, 0xffffff };

	/**
	 * Runs when the class is initialised, so both fonts exist before the constructor or any
	 * drawing.
	 */
	static
	{
		loadFonts();
	}

	public GameScreen(TreasureTowers midlet)
	{
		GameScreen.midlet = midlet;
		setFullScreenMode(true);
		TreasureTowers.loadSounds();
	}

	/**
	 * Takes the canvas's shorter and longer sides and orders them by the portrait setting: a 320
	 * by 240 canvas in portrait gives a 240 by 320 buffer, which paint then draws turned.
	 */
	public final void createBuffer()
	{
		int narrow = Math.min(getWidth(), getHeight());
		int wide = Math.max(getWidth(), getHeight());
		if(TreasureTowers.isPortrait())
			buffer = Image.createImage(narrow, wide);
		else
			buffer = Image.createImage(wide, narrow);
	}

	public static final void fitField()
	{
		int width = buffer.getWidth();
		int height = buffer.getHeight();
		// scale is 16.16 fixed point, the smaller of the two ratios so that the whole field fits.
		// A 240 by 320 buffer and a 120 by 200 field give 131072 and 104857, so scale is 104857;
		// the field is then 191 by 319 pixels, with offsetX 24 and offsetY 0.
		scale = Math.min((width << 16) / Tower.fieldWidth, (height << 16) / Tower.fieldHeight);
		offsetX = (width - (Tower.fieldWidth * scale >> 16)) / 2;
		offsetY = (height - (Tower.fieldHeight * scale >> 16)) / 2;
		// The menu has to be drawn again at the new size.
		redrawMenu = true;
	}

	public static final void loadFonts()
	{
		// Chinese text uses the plain style; other languages use bold.
		int style = TreasureTowers.chinese ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
		gameFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
		menuFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
	}

	public static final void measureMenu()
	{
		menuWidth = 0;
		for(int i = 0; i < 28; i++)
			menuWidth = Math.max(menuWidth, menuFont.stringWidth(TreasureTowers.getString(i)) + 8);
	}

	public static final int getRowHeight()
	{
		// Four pixels of padding; menuFrame draws each box two pixels shorter than this, which
		// leaves a gap between rows.
		return menuFont.getHeight() + 4;
	}

	public static final void languageChanged()
	{
		redrawMenu = true;
	}

	public final void useFont(Font font)
	{
		bufferGraphics.setFont(font);
	}

	public final void restartClock()
	{
		lastFrame = System.currentTimeMillis();
	}

	public static final void releaseBuffer()
	{
		buffer = null;
	}

	protected final void paint(Graphics g)
	{
		if(buffer == null)
			return;
		// a buffer of the other shape than the canvas is drawn turned a quarter
		if((buffer.getWidth() > buffer.getHeight()) == (getWidth() > getHeight()))
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void frame()
	{
		// A pause is handled before any time is added, so the frame that leaves play neither moves
		// the block nor updates lastFrame.
		if(pauseRequested)
		{
			pauseRequested = false;
			TreasureTowers.setState(false);
			return;
		}
		long now = System.currentTimeMillis();
		// Tower.frame adds the elapsed milliseconds to the tower's time and starts the fall if a
		// drop was asked for.
		Tower.frame(dropRequested, (int)(now - lastFrame));
		lastFrame = now;
		dropRequested = false;
		int tower = Tower.getNumber();
		if(TreasureTowers.towerComplete)
		{
			// The unlock count is saved only when it grows, so replaying an earlier tower keeps
			// it.
			if(tower > TreasureTowers.unlockedTowers)
				TreasureTowers.saveUnlocked(tower);
			// In mode 1, the single-tower game started from the towers screen, a tower's record is
			// stored only when this run scored more.
			if(TreasureTowers.gameMode == 1 && Tower.state[5] > TreasureTowers.getTowerScore(tower))
				TreasureTowers.setTowerRecord(tower, Tower.state[5], Tower.getTime());
			TreasureTowers.setState(false);
			return;
		}
		// A missed block (state 2) also leaves play.
		if(!Tower.isInPlay())
		{
			TreasureTowers.setState(false);
			return;
		}
		int floor = Tower.floorHeight();
		// the view rises with a block above the field's top
		int top = Math.max(Tower.fieldHeight, Tower.state[2] + floor);
		// Each theme owns four consecutive entries; theme 2 starts at index 4.
		int colour = (theme - 1) * 4;
		bufferGraphics.setColor(themeColours[colour]);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		bufferGraphics.setColor(themeColours[colour + 1]);
		// Heights count upward from the field's bottom, and the field is placed so its upper edge
		// meets top. For example, a field of 320, a block bottom of 320 and floors of 20 give top
		// 340, which shifts everything down 20 units.
		fill(0, top - Tower.fieldHeight, Tower.fieldWidth, Tower.fieldHeight, top);
		bufferGraphics.setColor(themeColours[colour + 2]);
		// Floor i stands at height i times the floor height, with the x and width it kept when it
		// landed.
		for(int i = 0; i < TreasureTowers.placedFloors; i++)
			fill(Tower.floorX[i], i * floor, Tower.floorWidth[i], floor, top);
		bufferGraphics.setColor(themeColours[colour + 3]);
		fill(Tower.state[0], Tower.state[2], Tower.state[1], floor, top);
		bufferGraphics.drawString(TreasureTowers.getString(23) + " " + tower + "  " + TreasureTowers.getString(24) + " " + TreasureTowers.score + "  " + time(Tower.getTime()), 2, 2, Graphics.TOP | Graphics.LEFT);
		repaint();
	}

	private static void fill(int x, int bottom, int width, int height, int top)
	{
		// Scales field units to pixels and flips the vertical axis: with scale 65536, both offsets
		// 0 and top 320, a floor with bottom 0 and height 20 lands at y 300.
		bufferGraphics.fillRect(offsetX + (x * scale >> 16), offsetY + ((top - bottom - height) * scale >> 16), width * scale >> 16, height * scale >> 16);
	}

	private static String time(int ms)
	{
		// Gives m:ss with the seconds split into tens and units and the minutes unpadded; 72000
		// gives 1:12.
		return ms / 60000 + ":" + ms / 10000 % 6 + ms / 1000 % 10;
	}

	public final void menuFrame()
	{
		// Checked on every call, redraw or not: when the current music is not the menu music, the
		// tower music stops and sound 18 starts.
		if(TreasureTowers.currentMusic != TreasureTowers.menuMusic)
		{
			TreasureTowers.stopTowerMusic();
			TreasureTowers.playSound(18);
		}
		// Nothing is drawn while the flag is clear, so repeated calls draw nothing until something
		// sets it.
		if(!redrawMenu)
			return;
		redrawMenu = false;
		// Rows are rebuilt from the current settings and language each time the menu is drawn.
		fillMenu();
		String[] head;
		// The pause screen's heading has a title, the tower, the score and the time; the title is
		// string 18 once the tower is complete, whatever pauseTitle holds. Other screens have one
		// heading line: blank on screens 0 and 8, otherwise the screen number used as a string id.
		if(menu == 1)
			head = new String[] { TreasureTowers.getString(TreasureTowers.towerComplete ? 18 : pauseTitle),
				TreasureTowers.getString(23) + " " + Tower.getNumber(), TreasureTowers.getString(24) + " " + TreasureTowers.score,
				TreasureTowers.getString(25) + " " + time(Tower.getTime()) };
		else
			head = new String[] { menu == 0 || menu == 8 ? "" : TreasureTowers.getString(menu) };
		int width = buffer.getWidth();
		int y = 4;
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, width, buffer.getHeight());
		bufferGraphics.setColor(0xffffff);
		for(int i = 0; i < head.length; i++, y += rowHeight)
			bufferGraphics.drawString(head[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += rowHeight / 2;
		// On screen 3 the row of the new high score is marked, not the selection.
		int mark = menu == 3 ? highScoreRank - 1 : selected;
		int shown = (buffer.getHeight() - y) / rowHeight;
		// Scrolls so the marked row is the last one visible when it would not fit: with 5 visible
		// rows and mark 7, rows 3 to 7 are shown. Drawing also stops at rows.
		for(int i = Math.max(0, mark - shown + 1); i < rows && shown-- > 0; i++, y += rowHeight)
		{
			// Boxes are at least menuWidth wide and grow for longer labels such as the tower rows.
			int boxWidth = Math.max(menuWidth, menuFont.stringWidth(rowLabels[i]) + 8);
			bufferGraphics.setColor(i == mark ? 0x3f5fbf : 0x202020);
			bufferGraphics.fillRect((width - boxWidth) / 2, y, boxWidth, rowHeight - 2);
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.drawString(rowLabels[i], width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		repaint();
	}

	private static void addRow(int action, String label)
	{
		rowActions[rows] = action;
		rowLabels[rows++] = label;
	}

	private static int languageIndex()
	{
		// Searches from the last entry down to entry 1 and falls back to 0, so an unknown
		// loadedLanguage yields the first language.
		int i = TreasureTowers.languages.length - 1;
		while(i > 0 && !TreasureTowers.languages[i].equals(loadedLanguage))
			i--;
		return i;
	}

	/**
	 * Fills the rows of the open menu screen. Actions below 100 are string ids; 100 + n is tower n.
	 */
	private static void fillMenu()
	{
		rows = 0;
		switch(menu)
		{
		case 0:
			// Continue (action 0) is offered only when a saved game exists; actions 1 to 5 make up
			// the rest of the main menu.
			if(TreasureTowers.hasSavedGame())
				addRow(0, TreasureTowers.getString(0));
			for(int i = 1; i <= 5; i++)
				addRow(i, TreasureTowers.getString(i));
			break;
		case 1:
			// A finished game offers only the row that leaves, so it cannot be resumed.
			if(!TreasureTowers.finished)
				addRow(0, TreasureTowers.getString(0));
			addRow(6, TreasureTowers.getString(6));
			break;
		case 2:
			// Lists towers up to one past the highest unlocked tower, at most 30, each with its
			// stored score and time.
			for(int i = 1; i <= Math.min(TreasureTowers.unlockedTowers + 1, 30); i++)
				addRow(100 + i, TreasureTowers.getString(23) + " " + i + "  " + TreasureTowers.getTowerScore(i) + "  " + time(TreasureTowers.getTowerTime(i)));
			addRow(16, TreasureTowers.getString(16));
			break;
		case 3:
			// All five rows carry action 16, but pick returns to the main menu from screen 3
			// whatever row is chosen.
			for(int i = 0; i < 5; i++)
				addRow(16, (i + 1) + ". " + TreasureTowers.highScoreNames[i] + "  " + TreasureTowers.highScores[i]);
			break;
		case 4:
			// Sound modes 0 to 3 are labelled with string ids 8 to 11.
			addRow(7, TreasureTowers.getString(7) + ": " + TreasureTowers.getString(8 + TreasureTowers.soundMode));
			addRow(12, TreasureTowers.getString(12) + ": " + TreasureTowers.getString(TreasureTowers.languageIndexes[languageIndex()]));
			// The view row appears only on resizable devices.
			if(TreasureTowers.resizable)
				addRow(13, TreasureTowers.getString(13) + ": " + TreasureTowers.getString(TreasureTowers.isPortrait() ? 14 : 15));
			addRow(16, TreasureTowers.getString(16));
			break;
		}
	}

	public static final void showMenu(int n)
	{
		// Every screen opens on its first row and with pause title 17, so a title set by
		// nextTower, towerLost or gameOver shows only if it is set after this call.
		menu = n;
		selected = 0;
		pauseTitle = 17;
		redrawMenu = true;
		if(n == 8)
		{
			// Name entry uses a TextBox of at most 12 characters with one OK command; its listener
			// is TreasureTowers.screen.
			nameBox = new TextBox(TreasureTowers.getString(21), "", 12, TextField.ANY);
			nameBox.addCommand(new Command(TreasureTowers.getString(22), Command.OK, 1));
			nameBox.setCommandListener(TreasureTowers.screen);
			Display.getDisplay(midlet).setCurrent(nameBox);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Any command stores the typed name with the current score; then the canvas is shown again
		// on the high score screen.
		TreasureTowers.addHighScore(nameBox.getString(), TreasureTowers.score);
		Display.getDisplay(midlet).setCurrent(this);
		showMenu(3);
	}

	public static final void nextTower()
	{
		// The save is written as soon as the next tower starts, so Continue resumes at the
		// beginning of that tower.
		Tower.startTower(Tower.getNumber() + 1);
		Tower.saveGame();
		pauseTitle = 18;
	}

	public static final void gameOver()
	{
		// The saved game is removed, so the main menu no longer offers Continue.
		TreasureTowers.deleteGame();
		pauseTitle = 20;
	}

	public final void towerLost()
	{
		// The top floor is removed and a new block is given, so play can go on one floor lower.
		Tower.takeBackFloor();
		pauseTitle = 19;
	}

	private static void startGame(int mode, int tower)
	{
		// Mode 0 is the classic run from tower 1 and mode 1 is a single tower from the towers
		// screen; finished is cleared before play starts.
		TreasureTowers.gameMode = mode;
		TreasureTowers.score = 0;
		Tower.startTower(tower);
		TreasureTowers.finished = false;
		TreasureTowers.setState(true);
	}

	protected final void keyPressed(int keyCode)
	{
		// During play keys only set flags, and frame acts on them: codes -6 and -7 ask to pause,
		// while 5 or FIRE drop the block.
		if(TreasureTowers.active)
		{
			if(keyCode == -6 || keyCode == -7)
				pauseRequested = true;
			else
			if(keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)
				dropRequested = true;
			return;
		}
		// Rows are refilled first, so the selection wraps over the current screen's rows even
		// before menuFrame has redrawn.
		fillMenu();
		int action = getGameAction(keyCode);
		redrawMenu = true;
		if(action == UP)
			selected = (selected + rows - 1) % rows;
		else
		if(action == DOWN)
			selected = (selected + 1) % rows;
		else
		if(action == FIRE)
		{
			TreasureTowers.playSound(0);
			pick(rowActions[selected]);
		}
	}

	private void pick(int action)
	{
		// Screen 3 is tested first, so any row there returns to the main menu and clears the mark.
		if(menu == 3)
		{
			highScoreRank = 0;
			showMenu(0);
		} else
		if(action > 100)
		{
			startGame(1, action - 100);
		} else
		if(action == 0)
		{
			// From the main menu, Continue loads the saved game first; from the pause menu it
			// resumes the tower as it stands.
			if(menu == 0)
				Tower.loadGame();
			TreasureTowers.setState(true);
		} else
		if(action == 1)
		{
			startGame(0, 1);
		} else
		if(action <= 4)
		{
			showMenu(action);
		} else
		if(action == 5)
		{
			midlet.destroyApp(true);
		} else
		if(action == 6)
		{
			// Leaving the pause menu saves an unfinished game and deletes the save of a finished
			// one.
			if(!TreasureTowers.finished)
				Tower.saveGame();
			else
				gameOver();
			showMenu(0);
		} else
		if(action == 7)
		{
			// The sound mode cycles 0, 1, 2, 3, 0 and is saved before it is applied.
			int mode = (TreasureTowers.soundMode + 1) % 4;
			TreasureTowers.saveSoundMode(mode);
			TreasureTowers.soundMode = mode;
			// menuFrame() starts the menu music again in the modes that play it
			if(mode == 0 || mode == 3)
				TreasureTowers.stopMenuMusic();
		} else
		if(action == 12)
		{
			// Moves to the next language, wrapping from the last back to the first, and loads its
			// strings.
			String language = TreasureTowers.languages[(languageIndex() + 1) % TreasureTowers.languages.length];
			TreasureTowers.saveLanguage(language);
			TreasureTowers.loadStrings(language);
		} else
		if(action == 13)
		{
			TreasureTowers.saveViewMode(!TreasureTowers.isPortrait());
			TreasureTowers.setViewMode(!TreasureTowers.isPortrait());
		} else
		{
			// Any other action, such as 16, returns to the main menu.
			showMenu(0);
		}
	}
}
