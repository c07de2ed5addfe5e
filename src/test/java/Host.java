import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built suite in MicroEmulator's headless launcher, sends key codes
 * through the host's display to the game's canvas, and reads the game's state, whose classes
 * live in the emulator's MIDlet class loader, by reflection.
 */
final class Host
{
	/**
	 * Directions and fire are keypad digits 2, 8, 4, 6 and 5, sent by character code. Soft keys
	 * use negative codes.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet midlet;
	static DisplayAccess display;
	static Canvas canvas;
	static Class<?> game;

	/** Starts the suite with no saved record stores. */
	static void start() throws Exception
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		restart();
	}

	/** Starts the suite with the record stores that earlier runs left (kept in files under user.home). */
	static void restart() throws Exception
	{
		restart(new File("target/iro3.jar"));
	}

	/** Starts the suite from the given jar, or from a JAD that describes it. */
	static void restart(File suite) throws Exception
	{
		// "file" record stores outlive the MIDlet, which restart and the save tests rely on. The
		// screen is 128 by 128.
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "128", "128", suite.getAbsolutePath() });
		// Polled until the game's canvas is current, refreshing midlet and display on each try.
		waitFor("the canvas is current", () -> {
			midlet = MIDletBridge.getCurrentMIDlet();
			display = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			return display != null && display.getCurrent() instanceof Canvas && ((Canvas) display.getCurrent()).getClass().getName().equals("GameCanvas");
		});
		canvas = (Canvas) display.getCurrent();
		// The game's classes come from the MIDlet's class loader, so all lookups go through this
		// class.
		game = canvas.getClass();
	}

	/** Starts the suite with progress saved up to the sixth level, answers the sound question and waits for the main menu. */
	static void startWithProgress(boolean sound) throws Exception
	{
		startWithProgress(sound, 5);
	}

	static void startWithProgress(boolean sound, int best) throws Exception
	{
		start();
		// The save record exists by the title screen. It is patched, then read afresh after a
		// restart.
		waitForScreen(3);
		javax.microedition.rms.RecordStore save = javax.microedition.rms.RecordStore.openRecordStore("IRM", false);
		byte[] record = save.getRecord(1);
		// Bytes 8 and 9 take the best level, and byte 1 is set to 1.
		record[1] = 1;
		record[8] = (byte) best;
		record[9] = (byte) best;
		save.setRecord(1, record, 0, record.length);
		save.closeRecordStore();
		stop();
		restart();
		openMainMenu(sound);
	}

	/** Answers the title's sound question and goes on to the main menu. */
	static void openMainMenu(boolean sound) throws Exception
	{
		waitForScreen(3);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		press(FIRE);
		waitForScreen(6);
	}

	/** From the main menu with progress saved: the Play entry, which offers new game or level select. */
	static void openPlayChoice() throws Exception
	{
		press(DOWN);
		press(FIRE);
		waitForScreen(29);
	}

	/** From the main menu with progress saved: Play, Select level, normal difficulty, then the given level. */
	static void playLevel(int level) throws Exception
	{
		openPlayChoice();
		press(DOWN);
		press(FIRE);
		waitForScreen(27);
		press(FIRE);
		waitForScreen(21);
		for (int i = 0; i < level; i++)
			press(DOWN);
		press(FIRE);
		waitForScreen(15);
	}

	static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Ends the game's thread and the MIDlet, so that the next start begins afresh. */
	static void stop() throws Exception
	{
		// A second call does nothing, so a test may stop before the @After stop runs.
		if (game == null)
			return;
		set("running", false);
		// Gives the game's loop time to see running false before the bridge is cleared.
		Thread.sleep(300);
		MIDletBridge.clear();
		game = null;
		midlet = null;
	}

	static DisplayAccess display()
	{
		return display;
	}

	static MIDletAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Presses and releases a key, letting the game see each for a few frames. */
	static void press(int keyCode) throws Exception
	{
		display().keyPressed(keyCode);
		Thread.sleep(250);
		display().keyReleased(keyCode);
		Thread.sleep(250);
	}

	static int screen() throws Exception
	{
		return (Integer) get("screenId");
	}

	static void waitForScreen(final int screenId) throws Exception
	{
		waitFor("screen " + screenId, () -> screen() == screenId && !(Boolean) get("firstPaint"));
		// The screen's enter event runs inside that paint: wait on the display's event thread for it to end.
		CountDownLatch painted = new CountDownLatch(1);
		display().getDisplay().callSerially(painted::countDown);
		painted.await(20, TimeUnit.SECONDS);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			try
			{
				// An exception from the condition, such as a field not yet set, is retried until
				// the deadline, then rethrown.
				if (condition.call())
					return;
			}
			catch (Exception e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static Object get(String field) throws Exception
	{
		return get(game, null, field);
	}

	static Object get(Class<?> type, Object owner, String field) throws Exception
	{
		// Only the type's own fields are found. A null owner reads a static.
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(String field, Object value) throws Exception
	{
		Field f = game.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Class<?> gameClass(String name) throws Exception
	{
		return Class.forName(name, true, game.getClassLoader());
	}

	static Object call(String method, Object... args) throws Exception
	{
		// Matches by name and argument count only, and calls the first match as static.
		for (Method m : game.getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(method);
	}
}
