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
 * The screen: draws the game and the menus into the frame buffer a_12 and takes the keys. Menu
 * screens: 0 main, 1 pause, 2 towers, 3 high scores, 4 options, 8 name entry.
 */
public final class b extends Canvas
implements CommandListener
{
	public static Image a_12;
	public static Graphics a_8;
	public static Font a_10;
	public static Font b_8;
	public static Graphics3D a_9 = new Graphics3D();
	public static int c_5 = 1;
	public static int h_2;
	public static boolean h_3;
	public static boolean f_3;
	public static boolean g_2;
	public static int i_2;
	public static int j_3;
	public static String a_15;
	public static String b_10;
	private static TreasureTowers midlet;
	private static TextBox nameBox;
	private static long lastFrame;
	private static int pauseTitle = 17;
	static int selected;
	private static int menuWidth;
	// the field is drawn at scale / 65536 of its size, its top left corner at offsetX, offsetY
	private static int scale;
	private static int offsetX;
	private static int offsetY;
	// rows of the open menu: what picking each does, and its text
	static int[] rowActions = new int[32];
	private static String[] rowLabels = new String[32];
	static int rows;
	// outside the field, field, floors and block for themes 1 Maya, 2 Egypt and 3 Nordic
	private static final int[] themeColours = { 0x102010, 0x4f8f4f, 0x8f8f6f, 0xdfdf9f,
		0x302010, 0xefcf8f, 0xbf8f3f, 0xffefaf,
		0x101830, 0xbfdfff, 0x6f7f9f, 0xffffff };

	static
	{
		k();
	}

	public b(TreasureTowers midlet)
	{
		b.midlet = midlet;
		setFullScreenMode(true);
		TreasureTowers.loadSounds();
	}

	public final void j()
	{
		int narrow = Math.min(getWidth(), getHeight());
		int wide = Math.max(getWidth(), getHeight());
		if(TreasureTowers.isPortrait())
			a_12 = Image.createImage(narrow, wide);
		else
			a_12 = Image.createImage(wide, narrow);
	}

	public static final void b()
	{
		int width = a_12.getWidth();
		int height = a_12.getHeight();
		scale = Math.min((width << 16) / Tower.fieldWidth, (height << 16) / Tower.fieldHeight);
		offsetX = (width - (Tower.fieldWidth * scale >> 16)) / 2;
		offsetY = (height - (Tower.fieldHeight * scale >> 16)) / 2;
		h_3 = true;
	}

	public static final void k()
	{
		int style = TreasureTowers.chinese ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
		a_10 = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
		b_8 = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
	}

	public static final void l()
	{
		menuWidth = 0;
		for(int i = 0; i < 28; i++)
			menuWidth = Math.max(menuWidth, b_8.stringWidth(TreasureTowers.getString(i)) + 8);
	}

	public static final int a_11()
	{
		return b_8.getHeight() + 4;
	}

	public static final void n()
	{
		h_3 = true;
	}

	public final void a(Font font)
	{
		a_8.setFont(font);
	}

	public final void g()
	{
		lastFrame = System.currentTimeMillis();
	}

	public static final void h()
	{
		a_12 = null;
	}

	protected final void paint(Graphics g)
	{
		if(a_12 == null)
			return;
		// a buffer of the other shape than the canvas is drawn turned a quarter
		if((a_12.getWidth() > a_12.getHeight()) == (getWidth() > getHeight()))
			g.drawImage(a_12, 0, 0, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(a_12, 0, 0, a_12.getWidth(), a_12.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void f()
	{
		if(g_2)
		{
			g_2 = false;
			TreasureTowers.setState(false);
			return;
		}
		long now = System.currentTimeMillis();
		Tower.frame(f_3, (int)(now - lastFrame));
		lastFrame = now;
		f_3 = false;
		int tower = Tower.getNumber();
		if(TreasureTowers.towerMode)
		{
			if(tower > TreasureTowers.unlockedTowers)
				TreasureTowers.saveUnlocked(tower);
			if(TreasureTowers.gameMode == 1 && Tower.state[5] > TreasureTowers.getTowerScore(tower))
				TreasureTowers.setTowerRecord(tower, Tower.state[5], Tower.getTime());
			TreasureTowers.setState(false);
			return;
		}
		if(!Tower.isInPlay())
		{
			TreasureTowers.setState(false);
			return;
		}
		int floor = Tower.floorHeight();
		// the view rises with a block above the field's top
		int top = Math.max(Tower.fieldHeight, Tower.state[2] + floor);
		int colour = (c_5 - 1) * 4;
		a_8.setColor(themeColours[colour]);
		a_8.fillRect(0, 0, a_12.getWidth(), a_12.getHeight());
		a_8.setColor(themeColours[colour + 1]);
		fill(0, top - Tower.fieldHeight, Tower.fieldWidth, Tower.fieldHeight, top);
		a_8.setColor(themeColours[colour + 2]);
		for(int i = 0; i < TreasureTowers.placedTowers; i++)
			fill(Tower.floorX[i], i * floor, Tower.floorWidth[i], floor, top);
		a_8.setColor(themeColours[colour + 3]);
		fill(Tower.state[0], Tower.state[2], Tower.state[1], floor, top);
		a_8.drawString(TreasureTowers.getString(23) + " " + tower + "  " + TreasureTowers.getString(24) + " " + TreasureTowers.score + "  " + time(Tower.getTime()), 2, 2, Graphics.TOP | Graphics.LEFT);
		repaint();
	}

	private static void fill(int x, int bottom, int width, int height, int top)
	{
		a_8.fillRect(offsetX + (x * scale >> 16), offsetY + ((top - bottom - height) * scale >> 16), width * scale >> 16, height * scale >> 16);
	}

	private static String time(int ms)
	{
		return ms / 60000 + ":" + ms / 10000 % 6 + ms / 1000 % 10;
	}

	public final void m()
	{
		if(TreasureTowers.currentMusic != TreasureTowers.menuMusic)
		{
			TreasureTowers.stopTowerMusic();
			TreasureTowers.playSound(18);
		}
		if(!h_3)
			return;
		h_3 = false;
		fillMenu();
		String[] head;
		if(h_2 == 1)
			head = new String[] { TreasureTowers.getString(TreasureTowers.towerMode ? 18 : pauseTitle),
				TreasureTowers.getString(23) + " " + Tower.getNumber(), TreasureTowers.getString(24) + " " + TreasureTowers.score,
				TreasureTowers.getString(25) + " " + time(Tower.getTime()) };
		else
			head = new String[] { h_2 == 0 || h_2 == 8 ? "" : TreasureTowers.getString(h_2) };
		int width = a_12.getWidth();
		int y = 4;
		a_8.setColor(0x000000);
		a_8.fillRect(0, 0, width, a_12.getHeight());
		a_8.setColor(0xffffff);
		for(int i = 0; i < head.length; i++, y += j_3)
			a_8.drawString(head[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += j_3 / 2;
		int mark = h_2 == 3 ? i_2 - 1 : selected;
		int shown = (a_12.getHeight() - y) / j_3;
		for(int i = Math.max(0, mark - shown + 1); i < rows && shown-- > 0; i++, y += j_3)
		{
			int boxWidth = Math.max(menuWidth, b_8.stringWidth(rowLabels[i]) + 8);
			a_8.setColor(i == mark ? 0x3f5fbf : 0x202020);
			a_8.fillRect((width - boxWidth) / 2, y, boxWidth, j_3 - 2);
			a_8.setColor(0xffffff);
			a_8.drawString(rowLabels[i], width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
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
		int i = TreasureTowers.languages.length - 1;
		while(i > 0 && !TreasureTowers.languages[i].equals(a_15))
			i--;
		return i;
	}

	/**
	 * Fills the rows of menu screen h_2. Actions below 100 are string ids; 100 + n is tower n.
	 */
	private static void fillMenu()
	{
		rows = 0;
		switch(h_2)
		{
		case 0:
			if(TreasureTowers.hasSavedGame())
				addRow(0, TreasureTowers.getString(0));
			for(int i = 1; i <= 5; i++)
				addRow(i, TreasureTowers.getString(i));
			break;
		case 1:
			if(!TreasureTowers.finished)
				addRow(0, TreasureTowers.getString(0));
			addRow(6, TreasureTowers.getString(6));
			break;
		case 2:
			for(int i = 1; i <= Math.min(TreasureTowers.unlockedTowers + 1, 30); i++)
				addRow(100 + i, TreasureTowers.getString(23) + " " + i + "  " + TreasureTowers.getTowerScore(i) + "  " + time(TreasureTowers.getTowerTime(i)));
			addRow(16, TreasureTowers.getString(16));
			break;
		case 3:
			for(int i = 0; i < 5; i++)
				addRow(16, (i + 1) + ". " + TreasureTowers.highScoreNames[i] + "  " + TreasureTowers.highScores[i]);
			break;
		case 4:
			addRow(7, TreasureTowers.getString(7) + ": " + TreasureTowers.getString(8 + TreasureTowers.soundMode));
			addRow(12, TreasureTowers.getString(12) + ": " + TreasureTowers.getString(TreasureTowers.languageIndexes[languageIndex()]));
			if(TreasureTowers.resizable)
				addRow(13, TreasureTowers.getString(13) + ": " + TreasureTowers.getString(TreasureTowers.isPortrait() ? 14 : 15));
			addRow(16, TreasureTowers.getString(16));
			break;
		}
	}

	public static final void b_3(int n)
	{
		h_2 = n;
		selected = 0;
		pauseTitle = 17;
		h_3 = true;
		if(n == 8)
		{
			nameBox = new TextBox(TreasureTowers.getString(21), "", 12, TextField.ANY);
			nameBox.addCommand(new Command(TreasureTowers.getString(22), Command.OK, 1));
			nameBox.setCommandListener(TreasureTowers.screen);
			Display.getDisplay(midlet).setCurrent(nameBox);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		TreasureTowers.addHighScore(nameBox.getString(), TreasureTowers.score);
		Display.getDisplay(midlet).setCurrent(this);
		b_3(3);
	}

	public static final void a()
	{
		Tower.startTower(Tower.getNumber() + 1);
		Tower.saveGame();
		pauseTitle = 18;
	}

	public static final void c()
	{
		TreasureTowers.deleteGame();
		pauseTitle = 20;
	}

	public final void e()
	{
		Tower.takeBackFloor();
		pauseTitle = 19;
	}

	private static void startGame(int mode, int tower)
	{
		TreasureTowers.gameMode = mode;
		TreasureTowers.score = 0;
		Tower.startTower(tower);
		TreasureTowers.finished = false;
		TreasureTowers.setState(true);
	}

	protected final void keyPressed(int keyCode)
	{
		if(TreasureTowers.active)
		{
			if(keyCode == -6 || keyCode == -7)
				g_2 = true;
			else
			if(keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)
				f_3 = true;
			return;
		}
		fillMenu();
		int action = getGameAction(keyCode);
		h_3 = true;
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
		if(h_2 == 3)
		{
			i_2 = 0;
			b_3(0);
		} else
		if(action > 100)
		{
			startGame(1, action - 100);
		} else
		if(action == 0)
		{
			if(h_2 == 0)
				Tower.loadGame();
			TreasureTowers.setState(true);
		} else
		if(action == 1)
		{
			startGame(0, 1);
		} else
		if(action <= 4)
		{
			b_3(action);
		} else
		if(action == 5)
		{
			midlet.destroyApp(true);
		} else
		if(action == 6)
		{
			if(!TreasureTowers.finished)
				Tower.saveGame();
			else
				c();
			b_3(0);
		} else
		if(action == 7)
		{
			int mode = (TreasureTowers.soundMode + 1) % 4;
			TreasureTowers.saveSoundMode(mode);
			TreasureTowers.soundMode = mode;
			// m() starts the menu music again in the modes that play it
			if(mode == 0 || mode == 3)
				TreasureTowers.stopMenuMusic();
		} else
		if(action == 12)
		{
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
			b_3(0);
		}
	}
}
