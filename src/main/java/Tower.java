import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The tower in play. A tower has 16 floors; the field is fieldWidth by fieldHeight and a height
 * counts up from the field's bottom.
 */
public final class Tower
{
	public static int fieldWidth;
	public static int fieldHeight;
	private static int narrowestWidth;
	public static int firstWidth;
	private static int tower;
	// 0 x of the block's left edge, 1 its width, 2 the height of its bottom, 3 its step per frame,
	// 4 state (0 swinging, 1 falling, 2 missed), 5 this tower's score, 6 ms spent on this tower
	public static int[] state = new int[7];
	public static int[] floorX = new int[16];
	public static int[] floorWidth = new int[16];

	public static final void setField(int width, int height)
	{
		fieldWidth = width;
		fieldHeight = height;
	}

	public static final void setWidths(int min, int max)
	{
		narrowestWidth = min;
		firstWidth = max;
	}

	public static final int getNumber()
	{
		return tower;
	}

	public static final boolean isInPlay()
	{
		return state[4] != 2;
	}

	public static final int getTime()
	{
		return state[6];
	}

	public static final int floorHeight()
	{
		return fieldHeight / 16;
	}

	public static final void startTower(int number)
	{
		tower = number;
		TreasureTowers.placedFloors = 0;
		state[5] = 0;
		state[6] = 0;
		TreasureTowers.towerComplete = false;
		GameScreen.theme = (number - 1) / 10 + 1;
		newBlock();
	}

	private static void newBlock()
	{
		int floors = TreasureTowers.placedFloors;
		state[0] = 0;
		state[1] = floors == 0 ? firstWidth : floorWidth[floors - 1];
		state[2] = (floors + 2) * floorHeight();
		// later towers swing faster
		state[3] = fieldWidth * (tower + 10) / 1024;
		state[4] = 0;
	}

	public static final void frame(boolean drop, int time)
	{
		state[6] += time;
		if(state[4] == 0 && drop)
			state[4] = 1;
		if(state[4] == 0)
		{
			state[0] += state[3];
			// the block turns at the field's edges
			if(state[0] < 0 || state[0] + state[1] > fieldWidth)
			{
				state[0] = state[0] < 0 ? 0 : fieldWidth - state[1];
				state[3] = -state[3];
			}
		} else
		if(state[4] == 1)
		{
			state[2] -= floorHeight() / 2;
			if(state[2] <= TreasureTowers.placedFloors * floorHeight())
				land();
		}
	}

	private static void land()
	{
		int floors = TreasureTowers.placedFloors;
		int left = state[0];
		int right = state[0] + state[1];
		// the first floor stays whole; later ones keep only what overlaps the floor below
		if(floors > 0)
		{
			left = Math.max(left, floorX[floors - 1]);
			right = Math.min(right, floorX[floors - 1] + floorWidth[floors - 1]);
			if(right - left < narrowestWidth)
			{
				state[4] = 2;
				TreasureTowers.playSound(2);
				return;
			}
		}
		floorX[floors] = left;
		floorWidth[floors] = right - left;
		TreasureTowers.placedFloors++;
		int points = (right - left) * 10 / firstWidth;
		state[5] += points;
		TreasureTowers.score += points;
		TreasureTowers.playSound(1);
		if(TreasureTowers.placedFloors == 16)
		{
			TreasureTowers.towerComplete = true;
			TreasureTowers.playSound(3);
		} else
		{
			newBlock();
		}
	}

	public static final void takeBackFloor()
	{
		TreasureTowers.placedFloors--;
		newBlock();
	}

	/**
	 * Record layout: gameMode, tower, score, placedFloors, the 7 ints of state, then x and width of
	 * each floor.
	 */
	public static final void saveGame()
	{
		try
		{
			TreasureTowers.openStore("ttGame");
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(bStream);
			outStream.writeInt(TreasureTowers.gameMode);
			outStream.writeInt(tower);
			outStream.writeInt(TreasureTowers.score);
			outStream.writeInt(TreasureTowers.placedFloors);
			for(int i = 0; i < 7; i++)
				outStream.writeInt(state[i]);
			for(int i = 0; i < TreasureTowers.placedFloors; i++)
			{
				outStream.writeInt(floorX[i]);
				outStream.writeInt(floorWidth[i]);
			}
			byte[] record = bStream.toByteArray();
			if(TreasureTowers.gameStore.getNumRecords() == 0)
				TreasureTowers.gameStore.addRecord(record, 0, record.length);
			else
				TreasureTowers.gameStore.setRecord(TreasureTowers.gameStore.getNextRecordID() - 1, record, 0, record.length);
			TreasureTowers.closeStores();
		} catch (Exception e) {}
	}

	public static final void loadGame()
	{
		try
		{
			TreasureTowers.openStore("ttGame");
			DataInputStream store = new DataInputStream(new ByteArrayInputStream(TreasureTowers.gameStore.getRecord(TreasureTowers.gameStore.getNextRecordID() - 1)));
			TreasureTowers.closeStores();
			TreasureTowers.gameMode = store.readInt();
			tower = store.readInt();
			TreasureTowers.score = store.readInt();
			TreasureTowers.placedFloors = store.readInt();
			for(int i = 0; i < 7; i++)
				state[i] = store.readInt();
			for(int i = 0; i < TreasureTowers.placedFloors; i++)
			{
				floorX[i] = store.readInt();
				floorWidth[i] = store.readInt();
			}
		} catch (Exception e) {}
		GameScreen.theme = (tower - 1) / 10 + 1;
		TreasureTowers.finished = false;
		TreasureTowers.towerComplete = false;
	}
}
