/*
 * Plays levels of the built game, holding and tapping keys while it polls the player and level
 * objects through reflection. field, setField and declared reach private fields up a game object's
 * class chain, and px turns positions with 8 fraction bits into pixels. object finds level objects
 * by id through the game's findObject. holdUntil and shootUntilDead keep keys down, press them
 * again and fail with an assertion after a time limit; most tests rest on them. Tests start with
 * MenuTest.toMainMenu, or with progress through Host.startWithProgress and Host.playLevel, and the
 * @After hook stops the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Playing a level: loading, moving, flying, firing, enemies, pickups, triggers and the boss. */
public class PlayTest
{
	/**
	 * Corner digit keys, as MIDP key codes, used for diagonal headings and cheat sequences.
	 */
	static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

	@After
	public void stop() throws Exception
	{
		Host.stop();
	}

	/** A field of a game object, looked up through its class and superclasses. */
	static Object field(Object object, String name) throws Exception
	{
		return declared(object, name).get(object);
	}

	static void setField(Object object, String name, Object value) throws Exception
	{
		declared(object, name).set(object, value);
	}

	static Field declared(Object object, String name) throws Exception
	{
		// Goes from the object's class up towards Object, and the first class that declares the
		// name wins. The last NoSuchFieldException is thrown again only at the top of the chain.
		for (Class<?> c = object.getClass(); ; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/**
	 * The cast fails for any field whose value is not an Integer.
	 */
	static int intField(Object object, String name) throws Exception
	{
		return (Integer) field(object, name);
	}

	static Object player() throws Exception
	{
		return Host.get("player");
	}

	static int px() throws Exception
	{
		// fixedX keeps 8 fraction bits: 7680 >> 8 gives x 30.
		return intField(player(), "fixedX") >> 8;
	}

	static int state() throws Exception
	{
		return intField(player(), "state");
	}

	static Object object(int id) throws Exception
	{
		// findObject gives the live object, so later reads see its fields change.
		return Host.call("findObject", id);
	}

	/** Holds a key until the condition holds, pressing it again each second (the game may clear held keys). */
	static void holdUntil(int keyCode, String what, Callable<Boolean> condition) throws Exception
	{
		// The limit is checked only after each hold of about a second, so a call can run a little
		// past 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			// Each round presses again and polls every 50 ms for up to a second.
			Host.display().keyPressed(keyCode);
			try
			{
				for (int t = 0; t < 1000; t += 50)
				{
					if (condition.call())
						return;
					Thread.sleep(50);
				}
			}
			finally
			{
				// The release in finally also runs on success or an exception, so no key stays
				// down; the 150 ms pause lets the game see it up.
				Host.display().keyReleased(keyCode);
				Thread.sleep(150);
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + Host.screen() + ", player at " + px() + " in state " + state() + ")");
		}
	}

	/** Fires until the object's energy is gone, turning to it, and walking up to it when it is out of reach. */
	static void shootUntilDead(Object enemy) throws Exception
	{
		// The limit is three minutes of shooting.
		long end = System.currentTimeMillis() + 180000;
		while (intField(enemy, "health") > 0)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the enemy still stands with " + intField(enemy, "health"));
			int dx = (intField(enemy, "fixedX") >> 8) - px();
			// Moves when the enemy is over 75 px away or on the side the player is not facing (dx
			// < 0 differs from facingLeft), else fires. For example, enemy at 200 and player at
			// 100 give dx 100, so RIGHT is held 300 ms; at dx 40 facing right it fires.
			int key = Math.abs(dx) > 75 || dx < 0 != facingLeft() ? (dx > 0 ? Host.RIGHT : Host.LEFT) : Host.FIRE;
			Host.display().keyPressed(key);
			// An 80 ms tap when firing or near; far away the longer hold covers ground.
			Thread.sleep(key == Host.FIRE || Math.abs(dx) <= 75 ? 80 : 300);
			Host.display().keyReleased(key);
			Thread.sleep(120);
		}
	}

	/** Keys in the order a cheat sequence of GameCanvas.checkCheat wants them. */
	static void enter(int... keyCodes) throws Exception
	{
		for (int keyCode : keyCodes)
			Host.press(keyCode);
	}

	@Test
	public void newGameLoadsTheFirstLevelWithMusic() throws Exception
	{
		MenuTest.toMainMenu(true);
		Host.press(Host.FIRE);
		// Loading shows as screen 4 in phase 1, and phaseTick passing 5 shows the bar advancing.
		Host.waitFor("the level loading", () -> Host.screen() == 4 && (Integer) Host.get("phase") == 1);
		Host.waitFor("the progress bar to grow", () -> (Integer) Host.get("phaseTick") > 5);
		Host.waitForScreen(15);
		assertEquals(0, Host.get("levelIndex"));
		// Level index 0 has id 63 and spans x 0 to 600.
		assertEquals(63, Host.get("levelId"));
		assertEquals(0, Host.get("mapLeft"));
		assertEquals(600, Host.get("mapRight"));
		assertNotNull(((Object[]) Host.get("sprites"))[1]);
		final byte[] music = ((byte[][]) Host.get("soundData"))[2];
		// A reference comparison: the device must hold the very array in soundData[2].
		Host.waitFor("the level music", () -> MenuTest.soundClip() == music);
	}

	@Test
	public void walkTakeOffFlyInEightHeadingsAndLand() throws Exception
	{
		MenuTest.toMainMenu(false);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		final int start = px();
		holdUntil(Host.RIGHT, "walking right", () -> px() > start + 20);
		// Facing comes from bit 0 of the animation's zOrder.
		assertFalse(facingLeft());
		final int right = px();
		holdUntil(Host.LEFT, "walking left", () -> px() < right - 5);
		assertTrue(facingLeft());
		// State 24 is flight; y under 45 (45 << 8) confirms the take-off.
		holdUntil(Host.UP, "taking off", () -> state() == 24 && intField(player(), "fixedY") < 45 << 8);
		// Each pair is a key and the heading it gives: 0 for UP, 2 for RIGHT, 4 for DOWN, 6 for
		// LEFT, with the corner keys between them. UP brings the heading back to 0 between the two
		// halves.
		int[][] headings = { { KEY_3, 1 }, { Host.RIGHT, 2 }, { KEY_9, 3 }, { Host.UP, 0 }, { KEY_1, 7 }, { Host.LEFT, 6 }, { KEY_7, 5 }, { Host.UP, 0 }, { Host.DOWN, 4 } };
		for (final int[] h : headings)
			holdUntil(h[0], "heading " + h[1], () -> intField(player(), "heading") == h[1]);
		// Landing means state 0 with a non-negative blockingId.
		holdUntil(Host.DOWN, "landing", () -> state() == 0 && intField(player(), "blockingId") >= 0);
		assertTrue((Integer) Host.get("camX") >= 0);
	}

	@Test
	public void walkingLeftHandsOnToTheNextPieceOfFloor() throws Exception
	{
		Host.startWithProgress(false);
		Host.playLevel(3);
		// The floor of the fourth level joins at x 80, so the player first climbs past 100.
		holdUntil(Host.RIGHT, "walking up the slope past the join at x 80", () -> px() > 100);
		boolean tookOff = false;
		Host.display().keyPressed(Host.LEFT);
		// LEFT stays down while state is sampled every 10 ms until x drops under 60 or 5 s pass;
		// any sample in state 24 marks a take-off at the join.
		for (long end = System.currentTimeMillis() + 5000; px() >= 60 && System.currentTimeMillis() < end; Thread.sleep(10))
			tookOff |= state() == 24;
		Host.display().keyReleased(Host.LEFT);
		assertTrue(px() < 60);
		assertFalse("the player took off at the join", tookOff);
	}

	@Test
	public void aBoxThatCannotGrowUnderTheCeilingLeavesTheMoveAlone() throws Exception
	{
		MenuTest.toMainMenu(false);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		// The fields below are set by hand while the pause menu (11) is up.
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(11);
		// Standing (state 0) wants the 32 px box; with its top 2 px below the ceiling at y 4 the
		// 22 px jump box cannot grow.
		Object p = player();
		// The top value -5632 is -22 << 8. With fixedY at 28 px the 22 px box reaches y 6, while
		// the 32 px box would reach y -4, past the ceiling at 4.
		setField(p, "state", 0);
		((int[]) field(p, "bounds"))[1] = -5632;
		setField(p, "fixedY", 28 << 8);
		setField(p, "velX", 0);
		setField(p, "velY", 0);
		Method refresh = p.getClass().getDeclaredMethod("refreshBounds");
		refresh.setAccessible(true);
		// After refreshBounds the box top and both velocities must be as they were set.
		refresh.invoke(p);
		assertEquals(-5632, ((int[]) field(p, "bounds"))[1]);
		assertEquals(0, intField(p, "velX"));
		assertEquals(0, intField(p, "velY"));
	}

	static boolean facingLeft() throws Exception
	{
		return (intField(field(player(), "animation"), "zOrder") & 1) != 0;
	}

	static Object gameObjectStatic(String name) throws Exception
	{
		return Host.get(Host.gameClass("GameObject"), null, name);
	}

	static boolean active(Object object) throws Exception
	{
		// Bit 0x2000000 of flags is read as the object having woken.
		return (intField(object, "flags") & 0x2000000) != 0;
	}

	@Test
	public void fireAtEnemiesCollectPickupsAndFollowWithTheCamera() throws Exception
	{
		MenuTest.toMainMenu(false);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		// stats[1] counts pickups, and it reaches 1 on the walk right.
		holdUntil(Host.RIGHT, "the first pickup", () -> ((int[]) Host.get("stats"))[1] == 1);
		final Object enemy = object(4);
		holdUntil(Host.RIGHT, "the gate to wake the enemy", () -> active(enemy));
		// The device is 128 px wide, so camX must lie from 1 to mapRight - 128, with the player
		// inside its span.
		assertTrue((Integer) Host.get("camX") > 0);
		assertTrue((Integer) Host.get("camX") <= (Integer) Host.get("mapRight") - 128);
		assertTrue((Integer) Host.get("camX") > px() - 128 && (Integer) Host.get("camX") < px());

		// The walking shooter shoots and hurts the player.
		Host.waitFor("a hit from the enemy", () -> intField(player(), "health") < 100);
		// The wait before shooting lasts until player health drops under 100.
		shootUntilDead(enemy);
		// GameObject's static nextId back at 0 is read as the gate opening.
		holdUntil(Host.RIGHT, "the gate to open", () -> (Integer) gameObjectStatic("nextId") == 0);
		holdUntil(Host.RIGHT, "the exit", () -> Host.screen() == 19);
	}

	@Test
	public void storyTextPagesOnSelectAndBackSkips() throws Exception
	{
		Host.startWithProgress(false);
		Host.playLevel(0);
		holdUntil(Host.RIGHT, "the story text", () -> Host.screen() == 12);
		Host.waitForScreen(12);
		// currentLevel holds the string id of the page shown, 103 first, with levelTotal 107; the
		// text is that string in upper case.
		assertEquals(103, Host.get("currentLevel"));
		assertEquals(107, Host.get("levelTotal"));
		assertEquals(((String) Host.call("getString", 103)).toUpperCase(), Host.get("currentText"));
		Host.press(Host.FIRE);
		assertEquals(104, Host.get("currentLevel"));
		// Each poll presses FIRE again until the last page gives way to play (15).
		Host.waitFor("the last page to close", () -> {
			Host.press(Host.FIRE);
			return Host.screen() == 15;
		});
		holdUntil(Host.RIGHT, "the second story text", () -> Host.screen() == 12);
		Host.waitForScreen(12);
		// The second story starts at string 108. The right soft key skips it whole, and walking 10
		// px shows play going on.
		assertEquals(108, Host.get("currentLevel"));
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(15);
		final int x = px();
		holdUntil(Host.RIGHT, "play to go on", () -> px() > x + 10);
	}

	@Test
	public void areaDoorMovesThePlayerOnAndSavesTheCheckpoint() throws Exception
	{
		Host.startWithProgress(false);
		Host.playLevel(1);
		// GameObject's static selectionAllowed turning true is read as doors becoming usable.
		holdUntil(Host.RIGHT, "the gate to allow doors", () -> (Boolean) gameObjectStatic("selectionAllowed"));
		holdUntil(Host.RIGHT, "the story text", () -> Host.screen() == 12);
		Host.waitForScreen(12);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(15);
		// The door leads to area 29, spanning x 480 to 960, with the player placed from 520 to
		// 539.
		holdUntil(Host.RIGHT, "the door", () -> (Integer) Host.get("levelId") == 29);
		assertEquals(480, Host.get("mapLeft"));
		assertEquals(960, Host.get("mapRight"));
		assertTrue(px() >= 520 && px() < 540);
		// Save bytes 13, 20 and 22 then hold 29, 29 and 30.
		byte[] save = (byte[]) Host.get("saveData");
		assertEquals(29, save[13]);
		assertEquals(29, save[13 + 7]);
		assertEquals(30, save[13 + 9]);

		// In the new area the chaser comes for the player; one shot brings it down.
		final Object chaser = object(11);
		// The chaser must close at least 40 px by itself before the shooting starts.
		final int distance = Math.abs((intField(chaser, "fixedX") >> 8) - px());
		Host.waitFor("the chaser to come", () -> Math.abs((intField(chaser, "fixedX") >> 8) - px()) < distance - 40);
		shootUntilDead(chaser);
	}

	@Test
	public void triggerKindsDoWhatTheirCodeSays() throws Exception
	{
		Host.startWithProgress(false);
		Host.playLevel(2);
		// Objects 3, 4, 5, 11 and 12 of the third level.
		final Object mark = object(3), once = object(4), kept = object(5), launcher = object(11), flyer = object(12);
		holdUntil(Host.RIGHT, "the mark", () -> field(mark, "animation") != null);
		// The mark gains an animation on sequence 1. The one-shot trigger then sets flag 0x4000000
		// on itself and on the mark, and the kept trigger gets flag 128.
		assertEquals(1, intField(field(mark, "animation"), "sequence"));
		holdUntil(Host.RIGHT, "the one-shot trigger", () -> (intField(once, "flags") & 0x4000000) != 0);
		assertTrue((intField(mark, "flags") & 0x4000000) != 0);
		Host.waitFor("the kept trigger", () -> (intField(kept, "flags") & 128) != 0);
		// The flyer stays inactive until the launch, which sets 0x4000000 on the launcher; the
		// flyer then moves 20 px (20 << 8 = 5120) to the right.
		assertFalse(active(flyer));
		holdUntil(Host.RIGHT, "the launch", () -> active(flyer));
		assertTrue((intField(launcher, "flags") & 0x4000000) != 0);
		final int fx = intField(flyer, "fixedX");
		Host.waitFor("the flyer to cross", () -> intField(flyer, "fixedX") > fx + (20 << 8));
	}

	@Test
	public void bossShowsItsEnergyAndCanBeBeaten() throws Exception
	{
		Host.startWithProgress(false);
		Host.playLevel(5);
		// The invulnerability cheat keeps this test from depending on how well it dodges.
		enter(KEY_7, KEY_1, KEY_7, 48, KEY_7, 48);
		// The sequence uses 48, the 0 key; after it, Player's static godMode is true, and the left
		// soft key is pressed before landing.
		assertTrue((Boolean) Host.get(Host.gameClass("Player"), null, "godMode"));
		Host.press(Host.SOFT_LEFT);
		holdUntil(Host.DOWN, "landing", () -> state() == 0);
		final Object boss = object(4);
		// Object 4 becomes the game's target, with the view held to x 150 to 450 and allowAction
		// false.
		holdUntil(Host.RIGHT, "the boss to be the target", () -> Host.get("target") == boss);
		assertEquals(150, Host.get("mapLeft"));
		assertEquals(450, Host.get("mapRight"));
		assertFalse((Boolean) gameObjectStatic("allowAction"));
		assertTrue(intField(boss, "health") > 0);
		shootUntilDead(boss);
		// allowAction turning true again shows the boss is gone; a story text comes before the
		// exit.
		Host.waitFor("the boss to go", () -> (Boolean) gameObjectStatic("allowAction"));
		holdUntil(Host.RIGHT, "the story text after the boss", () -> Host.screen() == 12);
		Host.waitForScreen(12);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(15);
		holdUntil(Host.RIGHT, "the exit", () -> Host.screen() == 19);
	}
}
