/*
 * Drives the built game through the screens around the levels by key codes, and checks its static
 * state through Host's reflection. Each test starts the suite, either with no saves or with
 * progress written into record 1 of the IRM store. It moves with Host.press or PlayTest.holdUntil
 * and waits on screenId values before asserting, because the game runs on its own thread. The save
 * and dialog helpers read the in-memory save bytes and the id of the dialog on show, and
 * dieOnTheSpikes serves all three death tests. The @After hook stops the MIDlet so the next test
 * begins from a new start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The screens around the levels: choices, difficulty, level select, pause, death, results, saves, cheats. */
public class FlowTest
{
	/**
	 * Key codes of the digit and # keys, equal to MIDP's Canvas KEY_NUM and KEY_POUND values; they
	 * type cheat sequences and switch free movement.
	 */
	static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57, KEY_HASH = 35;

	@After
	public void stop() throws Exception
	{
		// Runs after every test, failed ones included, so a later start never finds the old MIDlet
		// still there.
		Host.stop();
	}

	static byte save(int index) throws Exception
	{
		// Reads the game's in-memory save array; tests that need the stored copy open the IRM
		// record store themselves.
		return ((byte[]) Host.get("saveData"))[index];
	}

	static int dialog() throws Exception
	{
		// Gives dialogId only while fadeOut is true and -1 otherwise, so asserting an id fails
		// both on the wrong dialog and on none.
		return (Boolean) Host.get("fadeOut") ? (Integer) Host.get("dialogId") : -1;
	}

	static void newGame() throws Exception
	{
		// With no saves, FIRE on the main menu's first entry goes straight into level one, with no
		// play choice or difficulty screen between.
		MenuTest.toMainMenu(false);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
	}

	@Test
	public void newGameChoiceAsksBeforeErasingThenAsksDifficulty() throws Exception
	{
		Host.startWithProgress(false);
		Host.openPlayChoice();
		// Dialog 64 asks before erasing. The right soft key declines and goes back to the choice
		// (29) with save byte 8 still 5. The second try, accepted with the left soft key, sets
		// bytes 8 and 9 to -1 and shows the difficulty list (27).
		Host.press(Host.FIRE);
		assertEquals(64, dialog());
		Host.press(Host.SOFT_RIGHT);
		assertEquals(29, Host.screen());
		assertEquals(5, save(8));
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(27);
		assertEquals(-1, save(8));
		assertEquals(-1, save(9));
		// The second difficulty entry stores difficulty 2, and the new game begins at level index
		// 0.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		assertEquals(2, Host.get("difficulty"));
		assertEquals(0, Host.get("levelIndex"));
	}

	@Test
	public void levelSelectOffersTheBestLevelPlusOne() throws Exception
	{
		Host.startWithProgress(false, 2);
		Host.openPlayChoice();
		// The choice's second entry leads to difficulty (27), whose first entry gives difficulty 1
		// and then the level list (21).
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitForScreen(27);
		Host.press(Host.FIRE);
		Host.waitForScreen(21);
		assertEquals(1, Host.get("difficulty"));
		assertEquals(3, Host.get("levelCount"));
		// Best level 2 gives levelCount 3, so four DOWN presses stop at entry 2 instead of
		// wrapping, and UP goes back to 1.
		for (int i = 0; i < 4; i++)
			Host.press(Host.DOWN);
		assertEquals(2, Host.get("levelSel"));
		Host.press(Host.UP);
		assertEquals(1, Host.get("levelSel"));
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		assertEquals(1, Host.get("levelIndex"));
		// Starting level index 1 also writes 1 into save byte 11.
		assertEquals(1, save(11));
	}

	@Test
	public void pauseMenuResumesRestartsOpensOptionsAndLeaves() throws Exception
	{
		newGame();
		// Walking past x 50 first means the later check for x 30 proves the restart moved the
		// player back.
		PlayTest.holdUntil(Host.RIGHT, "a few steps", () -> PlayTest.px() > 50);
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(11);
		// Without a support address the pause menu uses page 0; the right soft key resumes play.
		assertEquals(0, Host.get("linkPage"));
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(15);

		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(11);
		// The second pause entry asks with dialog 73, and yes restarts the level at x 30.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(73, dialog());
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(15);
		assertEquals(30, PlayTest.px());

		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(11);
		// The first pause entry opens the options (8), whose back key returns to the pause menu
		// (11).
		Host.press(Host.FIRE);
		Host.waitForScreen(8);
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(11);
		// The third entry asks with dialog 74, and yes leaves for the main menu (6).
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(74, dialog());
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(6);

		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(11);
		// The fourth entry shows quit dialog 38, the same as the main menu, and yes ends the game
		// loop.
		for (int i = 0; i < 3; i++)
			Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(38, dialog());
		Host.press(Host.SOFT_LEFT);
		Host.waitFor("the game to end", () -> !(Boolean) Host.get("running"));
	}

	/** With URL-SUPPORT set (in a JAD beside the suite), the pause menu offers support, which hands the address on and ends. */
	@Test
	public void supportEntryHandsTheAddressToThePlatform() throws Exception
	{
		// The descriptor points at the built jar in the same folder and adds URL-SUPPORT. With the
		// saves deleted, FIRE on the main menu then begins level one at once.
		File jad = new File("target/support.jad");
		try (FileWriter w = new FileWriter(jad))
		{
			w.write("MIDlet-1: IRO3,,GloftIRO3\nMIDlet-Jar-URL: iro3.jar\nMIDlet-Name: IRO3\nMIDlet-Vendor: IRO3 team\n"
					+ "MIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\nURL-SUPPORT: http://localhost/support\n");
		}
		final List<String> requests = new ArrayList<String>();
		// Collects the title and text of every notice the emulator reports, so the test can find
		// the address in them.
		Message.addListener((level, title, text, thrown) -> requests.add(title + " " + text));
		Host.delete(new File(System.getProperty("user.home"), ".microemulator"));
		Host.restart(jad);
		Host.openMainMenu(false);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(11);
		// With the support address set, the pause menu switches to page 1, and its first entry is
		// taken with FIRE.
		assertEquals(1, Host.get("linkPage"));
		Host.press(Host.FIRE);
		Host.waitFor("the address to reach the platform", () -> requests.toString().contains("http://localhost/support"));
		// The MIDlet has ended once the bridge holds no context for it.
		Host.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(Host.midlet) == null);
	}

	/** Flies over the spikes beside the start of level 1 and lands on them. */
	static void dieOnTheSpikes() throws Exception
	{
		// Positions are fixed point with 8 fraction bits, so 80 << 8 (20480) is y 80; rising above
		// it means the player is off the floor.
		PlayTest.holdUntil(Host.UP, "taking off", () -> PlayTest.intField(PlayTest.player(), "fixedY") < 80 << 8);
		// Screen 16 can come while still flying left, so it ends the hold as well as x under 20;
		// otherwise DOWN drops the player onto the spikes.
		PlayTest.holdUntil(Host.LEFT, "the spikes", () -> PlayTest.px() < 20 || Host.screen() == 16);
		if (Host.screen() != 16)
			PlayTest.holdUntil(Host.DOWN, "the fall", () -> Host.screen() == 16);
		// Screen 17 follows 16, and the death choices are read there.
		Host.waitForScreen(17);
	}

	@Test
	public void deathOffersRetryKeepingTimeAndDeathsOrQuit() throws Exception
	{
		newGame();
		dieOnTheSpikes();
		// stats[3] counts deaths and stats[0] holds the level time; a retry keeps both, so the
		// time can only stay or grow.
		int[] stats = (int[]) Host.get("stats");
		assertEquals(1, stats[3]);
		int time = stats[0];
		assertTrue(time > 0);
		// lives is a static of the game's Player class, reached through the MIDlet's class loader;
		// on this path deaths leave it at 3.
		assertEquals(3, Host.get(Host.gameClass("Player"), null, "lives"));
		// The left soft key retries from x 30; after a second death the right soft key quits to
		// the main menu.
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(15);
		stats = (int[]) Host.get("stats");
		assertEquals(1, stats[3]);
		assertTrue(stats[0] >= time);
		assertEquals(30, PlayTest.px());
		assertEquals(3, Host.get(Host.gameClass("Player"), null, "lives"));
		dieOnTheSpikes();
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);
	}

	@Test
	public void onHardEachDeathCostsALifeAndNoneLeavesOnlyQuit() throws Exception
	{
		Host.startWithProgress(false);
		Host.openPlayChoice();
		// A new game over the saves, confirmed, then the second difficulty entry, which the first
		// test showed to be difficulty 2.
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(27);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		// The count is unchanged on the death screen, and each retry with FIRE takes one life: 3
		// to 2, 2 to 1, 1 to 0.
		for (int lives = 3; lives > 0; lives--)
		{
			dieOnTheSpikes();
			assertEquals(lives, Host.get(Host.gameClass("Player"), null, "lives"));
			Host.press(Host.FIRE);
			Host.waitForScreen(15);
			assertEquals(lives - 1, Host.get(Host.gameClass("Player"), null, "lives"));
		}
		// At 0 lives the death screen shows string 39, FIRE and the left soft key leave screen 17
		// in place, and only the right soft key goes back.
		dieOnTheSpikes();
		assertEquals(Host.call("getString", 39), Host.get("currentText"));
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_LEFT);
		assertEquals(17, Host.screen());
		Host.press(Host.SOFT_RIGHT);
		Host.waitForScreen(6);
	}

	@Test
	public void levelCompleteShowsResultsThenTheNextLevelAndSavesForContinue() throws Exception
	{
		newGame();
		// Object 4 wakes at its gate and is shot down before the walk on to the exit.
		final Object enemy = PlayTest.object(4);
		PlayTest.holdUntil(Host.RIGHT, "the gate to wake the enemy", () -> PlayTest.active(enemy));
		PlayTest.shootUntilDead(enemy);
		PlayTest.holdUntil(Host.RIGHT, "the exit", () -> Host.screen() == 19);
		Host.waitForScreen(19);
		// Results (19): the time is between 1 and 999, stats[1] counts at least one pickup, and
		// stats[4] lies from 1 to 4.
		int[] stats = (int[]) Host.get("stats");
		assertTrue(stats[0] > 0 && stats[0] < 1000);
		assertTrue(stats[1] >= 1);
		assertTrue(stats[4] >= 1 && stats[4] <= 4);
		// The level index is already 1 while the results show, and bytes 8 and 11 of the stored
		// record hold 1 as well.
		assertEquals(1, Host.get("levelIndex"));
		assertEquals(1, save(11));
		RecordStore store = RecordStore.openRecordStore("IRM", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, record[8]);
		assertEquals(1, record[11]);
		// FIRE leaves the results for the next level, id 28.
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		assertEquals(28, Host.get("levelId"));

		// The progress stays after the MIDlet ends: Continue loads the second level.
		Host.stop();
		// restart, unlike start, keeps the record store files, so the new start opens on tab 1 and
		// FIRE continues at level index 1.
		Host.restart();
		Host.openMainMenu(false);
		assertEquals(1, Host.get("tabIndex"));
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		assertEquals(1, Host.get("levelIndex"));
	}

	@Test
	public void afterTheLastLevelTheCreditsRunAndReturnToTheMenu() throws Exception
	{
		Host.startWithProgress(false);
		// playLevel(5) opens the sixth level, and the invulnerability sequence from the boss test
		// follows.
		Host.playLevel(5);
		PlayTest.enter(KEY_7, KEY_1, KEY_7, KEY_0, KEY_7, KEY_0);
		Host.press(Host.SOFT_LEFT);
		// DOWN is held until the player is in state 0 before the walk to the exit.
		PlayTest.holdUntil(Host.DOWN, "landing", () -> PlayTest.state() == 0);
		PlayTest.holdUntil(Host.RIGHT, "the exit", () -> Host.screen() == 19);
		Host.waitForScreen(19);
		Host.press(Host.FIRE);
		// The last level's results lead to the credits (18). The test waits for topIcon 0 before
		// pressing the left soft key to reach the main menu.
		Host.waitForScreen(18);
		Host.waitFor("the back prompt", () -> (Integer) Host.get("topIcon") == 0);
		Host.press(Host.SOFT_LEFT);
		Host.waitForScreen(6);
	}

	@Test
	public void cheatSequencesDoWhatTheirCodeSays() throws Exception
	{
		MenuTest.toMainMenu(false);
		// The first sequence sets cheatToggle and shows string 66 in a dialog, which the left soft
		// key closes.
		PlayTest.enter(KEY_0, KEY_7, KEY_1, KEY_7, KEY_0, KEY_7);
		assertTrue((Boolean) Host.get("cheatToggle"));
		assertEquals(66, ((String) Host.get("dialogText")).equals(Host.call("getString", 66)) ? 66 : -1);
		Host.press(Host.SOFT_LEFT);
		// The second sequence writes 6 to save byte 8 and 5 to byte 11.
		PlayTest.enter(KEY_0, KEY_7, KEY_1, KEY_7, KEY_1, KEY_7);
		assertEquals(6, save(8));
		assertEquals(5, save(11));
		Host.press(Host.SOFT_LEFT);

		// In play: # switches free movement on while the toggle is on; the skip sequence ends the level.
		Host.press(Host.FIRE);
		Host.waitForScreen(15);
		Host.press(KEY_HASH);
		// Rising more than 30 px (30 << 8 = 7680) while state stays 0 shows movement without the
		// take-off into flight state 24.
		final int y = PlayTest.intField(PlayTest.player(), "fixedY");
		PlayTest.holdUntil(Host.UP, "free movement up", () -> PlayTest.intField(PlayTest.player(), "fixedY") < y - (30 << 8));
		assertEquals(0, PlayTest.state());
		Host.press(KEY_HASH);
		// The skip sequence reaches the results (19), and the level index moves to 1.
		PlayTest.enter(KEY_0, KEY_7, KEY_1, KEY_3, KEY_9, KEY_1);
		Host.waitForScreen(19);
		assertEquals(1, Host.get("levelIndex"));
	}
}
