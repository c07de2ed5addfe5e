/*
 * Checks start-up, the main menu, options, help, credits, quit, sound and host pause by pressing
 * key codes through Host and reading the game's static fields. Tests that need progress write it
 * into record 1 of the IRM store, then stop and restart the MIDlet so the new start reads it.
 * soundClip and soundPlaying look inside the object in the game's sound field, to see which clip
 * the device holds and whether it plays. The @After hook stops the MIDlet after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Start-up and the menu jobs, each started the README's way and driven by key codes. */
public class MenuTest
{
	@After
	public void stop() throws Exception
	{
		Host.stop();
	}

	/** Starts the game and answers the sound question; returns once the main menu shows. */
	static void toMainMenu(boolean sound) throws Exception
	{
		// start deletes the emulator's record stores, so the menu comes up without progress.
		Host.start();
		Host.openMainMenu(sound);
	}

	/** From the main menu's first entry, down to Options and into it. */
	static void openOptions() throws Exception
	{
		// Without progress, Options is the main menu's third entry.
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitForScreen(8);
	}

	static byte[] soundClip() throws Exception
	{
		// The sound-off test expects null here when no clip has reached the device.
		Object sound = Host.get("sound");
		return (byte[]) Host.get(sound.getClass(), sound, "data");
	}

	static boolean soundPlaying() throws Exception
	{
		Object sound = Host.get("sound");
		return (Boolean) Host.get(sound.getClass(), sound, "playing");
	}

	@Test
	public void startShowsLogosLoadsAndAsksForSound() throws Exception
	{
		Host.start();
		// Logo screen 2 counts only once logoImage is loaded; loading (4) and the sound question
		// (3) follow.
		Host.waitFor("the first logo", () -> Host.screen() == 2 && Host.get("logoImage") != null);
		Host.waitForScreen(4);
		Host.waitForScreen(3);
		assertNotNull(Host.get("stringBytes"));
		// By the question a fresh 13-byte record exists, with byte 0 at 1 and byte 9 at -1, the
		// value a reset also writes.
		RecordStore save = RecordStore.openRecordStore("IRM", false);
		byte[] record = save.getRecord(1);
		save.closeRecordStore();
		assertEquals(13, record.length);
		assertEquals(1, record[0]);
		assertEquals(-1, record[9]);
		// fadeOut turns true when the question can be answered. The left soft key turns music and
		// effects on.
		Host.waitFor("the sound question", () -> (Boolean) Host.get("fadeOut"));
		Host.press(Host.SOFT_LEFT);
		assertTrue((Boolean) Host.get("musicOn"));
		assertTrue((Boolean) Host.get("sfxOn"));
		Host.press(Host.FIRE);
		Host.waitForScreen(6);
		// Without progress the menu opens on tab 0.
		assertEquals(0, Host.get("tabIndex"));
	}

	/** A save with progress, written before the start, is read and gives the Continue page. */
	@Test
	public void savedProgressIsReadAndMainMenuMoves() throws Exception
	{
		Host.start();
		Host.waitForScreen(3);
		RecordStore save = RecordStore.openRecordStore("IRM", false);
		byte[] record = save.getRecord(1);
		// Bytes 9 and 11 are changed in the store itself, so the restart reads them.
		record[9] = 2;
		record[11] = 2;
		save.setRecord(1, record, 0, record.length);
		save.closeRecordStore();
		Host.stop();
		Host.restart();
		Host.openMainMenu(false);
		// Progress gives tab 1, whose first entry is string 69.
		assertEquals(1, Host.get("tabIndex"));
		assertEquals(69, ((int[][]) Host.get("menuPages"))[1][0]);
		// Selection stops at both ends: UP from 0 stays at 0, and four DOWN presses from 2 stop at
		// 4, the last of five entries.
		Host.press(Host.UP);
		assertEquals(0, Host.get("selIndex"));
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(2, Host.get("selIndex"));
		for (int i = 0; i < 4; i++)
			Host.press(Host.DOWN);
		assertEquals(4, Host.get("selIndex"));
		Host.press(Host.UP);
		assertEquals(3, Host.get("selIndex"));
	}

	@Test
	public void optionsToggleSoundAndResetProgress() throws Exception
	{
		toMainMenu(false);
		openOptions();
		// After answering no, the first FIRE turns effects on and the second off again. The entry
		// below turns music on and hands soundData[0] to the device.
		Host.press(Host.FIRE);
		assertTrue((Boolean) Host.get("sfxOn"));
		Host.press(Host.FIRE);
		assertFalse((Boolean) Host.get("sfxOn"));
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue((Boolean) Host.get("musicOn"));
		assertArrayEquals(soundClip(), ((byte[][]) Host.get("soundData"))[0]);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);

		// With progress saved, the options offer the reset, which asks first.
		((byte[]) Host.get("saveData"))[9] = 3;
		// With byte 9 set only in memory, FIRE on the same menu entry reopens the options on page
		// 1, whose third entry is the reset.
		Host.press(Host.FIRE);
		Host.waitForScreen(8);
		assertEquals(1, Host.get("shopPage"));
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		// The reset asks with dialog 64; yes shows string 65 and writes -1 to byte 9, both in
		// memory and in the store.
		assertEquals(64, Host.get("dialogId"));
		Host.press(Host.SOFT_LEFT);
		Host.waitFor("the erased text", () -> Host.get("dialogText").equals(Host.call("getString", 65)));
		assertEquals(-1, ((byte[]) Host.get("saveData"))[9]);
		RecordStore save = RecordStore.openRecordStore("IRM", false);
		assertEquals(-1, save.getRecord(1)[9]);
		save.closeRecordStore();
		// The left soft key closes the message, and the right one leaves the options.
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);
	}

	@Test
	public void helpHasFivePagesAndReturnsToOptions() throws Exception
	{
		toMainMenu(false);
		openOptions();
		// The third options entry opens help (30). LEFT from the first page wraps to page 4, and
		// two RIGHT presses wrap on to 1, so the pages are 0 to 4.
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitForScreen(30);
		Host.press(Host.LEFT);
		assertEquals(4, Host.get("menuSel"));
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		assertEquals(1, Host.get("menuSel"));
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(8);
	}

	/** How far the credits text moves in one frame (a frame where it wraps is not counted). */
	static int scrollStep() throws Exception
	{
		// Samples phaseTick on either side of a frameClock tick and returns the old value minus
		// the new; for example, 300 then 290 gives 10. A wrap gives zero or less, and the loop
		// tries the next frame.
		while (true)
		{
			final int clock = (Integer) Host.get("frameClock");
			int top = (Integer) Host.get("phaseTick");
			Host.waitFor("a frame", () -> (Integer) Host.get("frameClock") > clock);
			int step = top - (Integer) Host.get("phaseTick");
			if (step > 0)
				return step;
		}
	}

	@Test
	public void creditsScrollWithTheSuiteVersion() throws Exception
	{
		toMainMenu(false);
		// The fourth main menu entry opens the credits (18), whose text carries the suite version.
		for (int i = 0; i < 3; i++)
			Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitForScreen(18);
		assertTrue(((String) Host.get("currentText")).contains("VERSION 1.0.0"));
		assertEquals(10, scrollStep());
		// DOWN held down without release doubles the step from 10 to 20.
		Host.display().keyPressed(Host.DOWN);
		assertEquals(20, scrollStep());
		Host.display().keyReleased(Host.DOWN);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);
	}

	@Test
	public void quitAsksAndYesEndsTheMidlet() throws Exception
	{
		toMainMenu(false);
		// The fifth entry asks with dialog 38. The right soft key declines and the game keeps
		// running; the left one ends it.
		for (int i = 0; i < 4; i++)
			Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(38, Host.get("dialogId"));
		Host.press(Host.SOFT_RIGHT);
		assertEquals(6, Host.screen());
		assertTrue((Boolean) Host.get("running"));
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_LEFT);
		Host.waitFor("the game to end", () -> !(Boolean) Host.get("running"));
	}

	@Test
	public void soundReachesTheDeviceOnlyWhenOn() throws Exception
	{
		// Answering yes sends the menu music, soundData[0], to the device, and it plays.
		toMainMenu(true);
		assertArrayEquals(((byte[][]) Host.get("soundData"))[0], soundClip());
		assertTrue(soundPlaying());
		Host.stop();

		// After answering no, going into and out of the options sends no clip at all.
		toMainMenu(false);
		openOptions();
		Host.press(Host.DOWN);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);
		assertNull(soundClip());

		// Effects on: the confirm and back effects reach the device.
		Host.press(Host.FIRE);
		Host.waitForScreen(8);
		Host.press(Host.FIRE);
		// Index 8 of soundData goes with the confirm, and index 9 with back.
		assertArrayEquals(((byte[][]) Host.get("soundData"))[8], soundClip());
		Thread.sleep(700);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);
		assertArrayEquals(((byte[][]) Host.get("soundData"))[9], soundClip());
	}

	@Test
	public void hostPauseStopsSoundAndResumeKeepsTheCanvas() throws Exception
	{
		toMainMenu(true);
		assertTrue(soundPlaying());
		// Calls the lifecycle as the host would: pausing stops the music, and starting again keeps
		// the same canvas current, with tickCount advancing and the main menu still up.
		Host.access().pauseApp();
		assertFalse(soundPlaying());
		Object canvas = Host.canvas;
		Host.access().startApp();
		assertSame(canvas, Host.display().getCurrent());
		final int tick = (Integer) Host.get("tickCount");
		Host.waitFor("frames after resume", () -> (Integer) Host.get("tickCount") > tick + 3);
		assertEquals(6, Host.screen());

		// Putting another Displayable in front stops a playing effect too; the canvas then becomes
		// current again.
		Host.call("playSound", 5);
		Host.display().setCurrent(new Form("other"));
		Host.waitFor("the sound to stop when hidden", () -> !soundPlaying());
		Host.display().setCurrent(Host.canvas);
		Host.waitFor("the canvas to show again", () -> Host.display().getCurrent() == Host.canvas);
	}
}
