/*
 * Starts the game once in headless MicroEmulator and stops its game thread before any test. Each
 * test runs one job by name, and name order sets their sequence because they share the running
 * game and its stores.
 */
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator and runs each job of Jobs inside the MIDlet's class
 * loader, on the running game. The tests go in order: the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TreasureTowersTest
{
	private static Object midlet;

	@BeforeClass
	public static void startMidlet() throws Throwable
	{
		System.setProperty("java.awt.headless", "true");
		// Record stores are kept in memory; target/classes and target/test-classes form the
		// application classpath, and towers.jad supplies the properties.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed", "--appclasspath",
			"target/classes" + File.pathSeparator + "target/test-classes", "TreasureTowers", "--propertiesjad", "towers.jad" });
		midlet = MIDletBridge.getCurrentMIDlet();
		run("stopGameThread");
	}

	private static void run(String job) throws Throwable
	{
		try
		{
			midlet.getClass().getClassLoader().loadClass("Jobs").getMethod(job, Object.class).invoke(null, midlet);
		} catch (InvocationTargetException e) {
			// The job's own exception is unwrapped and rethrown, so JUnit reports the job's
			// assertion rather than the reflection wrapper.
			throw e.getCause();
		}
	}

	@Test
	public void job01StartShowsMainMenu() throws Throwable
	{
		run("startShowsMainMenu");
	}

	@Test
	public void job02ClassicGameByKeysToNameEntry() throws Throwable
	{
		run("classicGameByKeysToNameEntry");
	}

	@Test
	public void job03MissTakesBackTopFloorOrEndsTowerAlone() throws Throwable
	{
		run("missTakesBackTopFloorOrEndsTowerAlone");
	}

	@Test
	public void job05TowerAloneKeepsBetterRecord() throws Throwable
	{
		run("towerAloneKeepsBetterRecord");
	}

	@Test
	public void job07SavedGameReadBackWhole() throws Throwable
	{
		run("savedGameReadBackWhole");
	}

	@Test
	public void job09OptionsChangeAndLast() throws Throwable
	{
		run("optionsChangeAndLast");
	}

	@Test
	public void job12ExitSavesOpenGame() throws Throwable
	{
		run("exitSavesOpenGame");
	}
}
