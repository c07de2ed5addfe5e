/*
 * Runs the whole game on one full-screen canvas: run(), as a Runnable, requests a repaint about
 * every 100 ms, and paint() snapshots the keys and drives a screen state machine through
 * runScreenEvent with enter, update, draw and leave events, switching screens only at the end of a
 * frame after requestScreen. Loading is split into one job per frame by runLoadStep, which reads
 * indexed, chunked resource files through seekResource, a small typed-array deserializer and a
 * string table. Gameplay keeps level objects in an id-sorted array plus GameObject's linked lists
 * and steers a smoothed camera over the map. Progress is kept as a 13-byte record in a
 * RecordStore. All fields are static, so every method shares one set of game state.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements TileConfig, Runnable {

	/**
	 * in-ram save data
	 */
	private static byte[] saveData = null;

	/**
	 * Opened for every read or write and closed right after, so no store stays open between calls.
	 */
	private static RecordStore recordStore;
	/**
	 * Path of the resource set currently open. loadResource does nothing when called again with an
	 * equal path, so the stream and its read position carry over; the path also survives
	 * closeResource, in which case seekResource reopens the chunk file on the next read.
	 */
	private static String resPath;
	/**
	 * Stream of the open chunk file: chunk 0 is read from resPath itself and chunk k from resPath
	 * followed by a dot and k.
	 */
	private static InputStream resStream;

	/**
	 * Bytes consumed from resStream since it was opened; seekResource compares it with entry
	 * offsets to choose between skipping forward and reopening. Every read path must add to it,
	 * including readObject, which adds the deserializer's readCount afterwards.
	 */
	private static int resReadCount;
	/**
	 * Number of entries across all chunks, taken from the first ushort of the chunk 0 header.
	 */
	private static short resEntryTotal;
	/**
	 * Start offsets of the open chunk's entries with one extra slot, so entry i ends where entry i
	 * + 1 begins.
	 */
	private static int[] resOffsets;
	private static short resChunkCount;
	/**
	 * First resource id held by each chunk, in ascending order, as listed in the chunk 0 header.
	 */
	private static short[] resChunkStarts;
	/**
	 * Chunk whose offsets are in resOffsets; seekResource reopens the stream when a request falls
	 * in another chunk.
	 */
	private static int resChunkIndex;
	/**
	 * Scratch buffer that skipBytes reads into and discards, allocated on first use.
	 */
	private static byte[] skipBuffer;
	/**
	 * Bytes consumed by the readStream helpers; readObject resets it before deserializing and adds
	 * it to resReadCount after.
	 */
	private static int readCount = 0;

	/**
	 * Number of strings in the loaded table; string id i occupies stringBytes from
	 * stringOffsets[i] up to stringOffsets[i + 1].
	 */
	private static int stringCount;
	/**
	 * UTF-8 text of every string back to back, with single-byte lowercase letters already turned
	 * to uppercase by loadStrings.
	 */
	private static byte[] stringBytes;
	private static int[] stringOffsets;

	/**
	 * Maps device key codes to internal key indices below keyCount; codes not in the map fall back
	 * to index 0.
	 */
	private static Hashtable keyCodeMap;
	/**
	 * Per-frame copy of keyTimers taken at the start of paint: 1 means pressed this frame, above 1
	 * held for several frames, negative released since the last frame and 0 idle.
	 */
	private static byte[] keyHeld;
	/**
	 * Live key states written by the event callbacks: a positive hold count while down, and its
	 * negation once released until paint consumes it.
	 */
	private static byte[] keyTimers;
	/**
	 * Size of both key arrays; the pressed and released scans walk indices from keyCount - 1 down
	 * to 0.
	 */
	private static int keyCount = 24;

	/**
	 * Seeded from the clock when the startup screen enters; randomRange needs it, so it is usable
	 * only after that.
	 */
	static Random random;

	/**
	 * Quarter-wave table loaded from entry 0 of resource /1; sinFixed reads indices 0 to 64 only.
	 */
	private static int[] sineTable;
	/**
	 * Lookup for atan2Fixed with 257 entries indexed by a ratio scaled to 0..256; built on the
	 * startup screen, or lazily on the first atan2Fixed call if still null.
	 */
	private static int[] arcTable;

	/**
	 * Crossing point written by segmentIntersect when it returns 1; any other result leaves both
	 * values unchanged.
	 */
	static int hitX;
	static int hitY;

	/**
	 * Binary angles: a full turn is 256 units, so a quarter is 64, a half 128 and three quarters
	 * 192, and masking with ANGLE_FULL - 1 wraps any angle into one turn.
	 */
	static final int ANGLE_QUARTER = 0x40;
	static final int ANGLE_HALF = 0x80;
	static final int ANGLE_THREE_QUARTER = 0xC0;
	static final int ANGLE_FULL = 0x100;

	/**
	 * Set by resumeGame to make every screen redraw in full; paint clears it at the end of its
	 * next frame.
	 */
	private static boolean repaintNeeded;
	/**
	 * Screen active before the last switch; several screens pick their behaviour from it, for
	 * example the credits opened from the main menu versus after the final level.
	 */
	public static int prevScreen;
	static int screenId;
	/**
	 * Screen asked for by requestScreen; paint switches only after the current frame's update and
	 * draw, running the old screen's leave event first.
	 */
	private static int nextScreenId;
	private static boolean screenChangePending;

	/**
	 * Makes the next paint run the enter event of screenId and restart frameClock.
	 */
	private static boolean firstPaint;
	/**
	 * Paint adds 50 per frame and entering a screen resets it, so the logo timings of 3000 and
	 * 5000 mean 60 and 100 frames.
	 */
	private static int frameClock;
	public static int levelIndex;
	/**
	 * Job list for the loading screen: 0 startup assets, 1 level load, 2 level unload; 3 matches
	 * no branch of runLoadStep and is set whenever loading should do nothing.
	 */
	private static int phase;
	/**
	 * Screen that the loading screen or a menu action goes to next; the loading screen resets it
	 * to -1 once it has requested it.
	 */
	private static int targetScreen;
	/**
	 * Shared step counter: the load step on the loading screen, the first line shown on text pages
	 * and the vertical offset on credits.
	 */
	private static int phaseTick;
	/**
	 * Number of load steps in the current phase; only phases 0, 1, 2, 4 and 5 assign it, so any
	 * other phase keeps the previous length.
	 */
	private static int phaseLength;
	/**
	 * phaseActive arms the loading screen and phaseDone marks that the last step ran; both must be
	 * true for the single switch to targetScreen.
	 */
	private static boolean phaseActive;
	private static boolean phaseDone;

	/**
	 * Only fonts[0] is used; it is built during loading phase 0 and every text draw depends on it.
	 */
	private static Animation[] fonts;
	private static Image logoImage;

	/**
	 * Per collision polygon, vertex coordinates relative to its first vertex in 8.8 fixed point,
	 * stored as x,y pairs.
	 */
	static int[][] tileVerts;
	/**
	 * Per polygon, the last id read from its id list.
	 */
	static int[] tileIds;
	/**
	 * Per polygon, the binary angle of each edge from vertex k to k + 1, so one entry fewer than
	 * the vertices.
	 */
	static int[][] tileEdges;

	public static final short[][][] stateTable;

	/**
	 * Soft-key icon codes: -1 hides, -2 shows frame 16, 0, 1 and 6 show frame 17, 2 frame 18, 5
	 * frame 19, 7 frame 20. The death screen accepts key 18 only while topIcon is shown and key 19
	 * only while bottomIcon is shown.
	 */
	private static int topIcon;
	private static int bottomIcon;
	/**
	 * Remembered selections per menu; only slot 2 is written, when the sound options list is left,
	 * and beginMenu restores from it.
	 */
	private static int[] savedSel;

	/**
	 * Item string ids of the generic list menu; the top bit marks an item as disabled and the low
	 * 28 bits hold the id.
	 */
	private static int[] menuItems;
	private static int menuSel;
	private static int menuScroll;
	private static int menuCount;
	private static int menuVisible;

	/**
	 * Pending menu action, applied and cleared by flushScreenAction.
	 */
	private static int nextAction;
	private static int[] optionsMenuIds;
	/**
	 * True while a dialog or text notice overlays the screen: paint then routes keys to the
	 * overlay and skips the screen's own update until it closes.
	 */
	private static boolean fadeOut;
	/**
	 * Set when an overlay closes; the owning screen's next update reads dialogId and dialogResult
	 * and clears it.
	 */
	private static boolean dialogPending;
	/**
	 * 0 for a plain notice from showText, 1 for a string dialog from showDialog; only kind 1
	 * produces an answer.
	 */
	private static int dialogKind;
	private static int dialogId;
	private static String dialogText;
	/**
	 * Answer of the last dialog: paint sets 1 every frame a kind 1 dialog is open, 2 when a yes/no
	 * dialog is declined with key 19, and 0 when a single-button dialog is closed with key 19.
	 */
	private static int dialogResult;
	private static boolean dialogYesNo;

	/**
	 * Names and minimum play times in milliseconds share one index, the sound id: ids 0 to 4 are
	 * music and the rest effects.
	 */
	private static String[] soundNames;
	private static int[] soundDelays;
	private static boolean soundPaused;

	private static boolean musicOn;
	private static boolean sfxOn;
	private static int currentSound;
	/**
	 * Start time of the sound now playing, for the throttle in playSound.
	 */
	private static long lastSoundTime;
	private static byte[][] soundData;
	/**
	 * Reused for every play; disposeSound replaces it with a fresh object after releasing the old
	 * one.
	 */
	private static Sound sound;

	/**
	 * Set by sortObjects to the id the first object would have if ids were contiguous; new objects
	 * get idBase + objectCount so they sort last.
	 */
	private static int idBase;
	/**
	 * True in sections whose start object has definition[4] equal to 1; updateCamera then keeps
	 * the short look-ahead.
	 */
	private static boolean followPlayer;
	/**
	 * Id of the last level's start object; gameplay restarts the level music on entry while it
	 * equals the level's start id.
	 */
	public static int levelId;
	/**
	 * Up to 10 object ids kept active while off screen; updateObjects only deactivates off-screen
	 * objects whose id is missing here.
	 */
	private static int[] activeIds;
	private static int activeCount;

	private static int cameraOffsetX;
	private static int cameraOffsetY;
	/**
	 * Pixel limits of the current section; updateCamera clamps both the aim and the camera into
	 * them.
	 */
	public static int mapLeft;
	public static int mapRight;
	public static int mapTop;
	public static int mapBottom;
	/**
	 * Frames left in which drawWorld blacks out the play area instead of drawing the map.
	 */
	public static int shakeTicks;

	/**
	 * Id of the start object of each of the six levels, indexed by levelIndex.
	 */
	public static final int[] levelStartIds;
	/**
	 * When set, the next updateCamera jumps straight to its aim instead of easing toward it.
	 */
	private static boolean cameraReset;
	/**
	 * Camera top-left in map pixels, moved toward the aim by updateCamera.
	 */
	public static int camX;
	public static int camY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	/**
	 * Camera speed in pixels per update, clamped every update to the step limits.
	 */
	private static int cameraVelX;
	private static int cameraVelY;
	private static int cameraShake;
	/**
	 * Per-update step limits recomputed by updateCamera: twice the rounded player speed when
	 * following the player, 12 for other focus objects, and shrunk near the aim for easing.
	 */
	private static int maxStepX;
	private static int maxStepY;
	public static GameObject lockedObject;
	/**
	 * Object the camera follows; updateCamera computes a separate aim when this is the player.
	 */
	public static GameObject cameraFocus;
	/**
	 * Visible rectangle in 8.8 fixed point: left, top, right, bottom, covering 128 by 113 pixels.
	 */
	public static int[] camBounds;
	private static int statA;
	private static int statB;
	public static int energyNow;
	/**
	 * Four key sequences matched in parallel by checkCheat, each with its own position counter.
	 */
	private static int[] cheatCodeA;
	private static int[] cheatCodeB;
	private static int[] cheatCodeC;
	private static int[] cheatCodeD;
	private static int cheatPosA;
	private static int cheatPosB;
	private static int cheatPosD;
	private static int cheatPosC;
	public static boolean cheatToggle;
	private static Image secondLogoImage;
	/**
	 * Set by pauseGame when sound 0 was playing, so resumeGame can restart it; cleared when a
	 * level starts.
	 */
	private static boolean wasHidden;
	private static boolean victoryFlag;
	/**
	 * Set when new game is picked on the main menu, so level select starts level 0 on its first
	 * update without showing the list.
	 */
	private static boolean startedFromTitle;
	private static boolean pauseFlag;
	private static int selIndex;
	private static int tabIndex;
	private static int scrollTop;
	/**
	 * When set as the text pages enter, they are skipped and gameplay is requested.
	 */
	private static boolean busy;
	/**
	 * Main menu string ids per page: page 0 when no progress exists, page 1 otherwise. The draw
	 * loop always shows five rows from scrollTop, so each page needs at least five ids.
	 */
	private static int[][] menuPages;
	private static boolean fromMainMenu;
	/**
	 * Options items; page 1 adds item 62 and is used only from the main menu when progress exists.
	 */
	private static int[][] shopItems;
	private static int shopSel;
	private static int shopPage;
	/**
	 * Pause menu items; page 1 adds item 167 and is chosen when the URL-SUPPORT property does not
	 * start with 0.
	 */
	private static int[][] linkItems;
	private static int linkSel;
	private static int linkScroll;
	private static int linkPage;
	private static String supportUrl;
	/**
	 * Level statistics: [0] play time, counted in milliseconds and turned into seconds by
	 * updateStatsOnce, [1] the counter shown in the HUD, [3] deaths, [4] rank points 0 to 4, [5]
	 * the level's time from resource /9.
	 */
	static int[] stats;
	private static boolean levelWon;
	private static boolean loadPending;
	private static boolean lastLevelCleared;
	/**
	 * Credits layout: creditTop is the first text row, creditLines the usable height rounded down
	 * to whole rows, creditEnd their sum; creditTimer holds the scroll position times 1000.
	 */
	private static int creditTop;
	private static int creditLines;
	private static int creditEnd;
	private static Image creditBuffer;
	private static Graphics creditGraphics;
	private static int creditTimer;
	private static boolean creditActive;
	private static int creditTextHeight;
	/**
	 * Set from bit 0 of save byte 10 being clear on the results screen; on the credits it lets key
	 * 18 leave even when they were opened from the main menu.
	 */
	private static boolean hardMode;
	private static int creditStop;
	/**
	 * Entries shown on level select, from the highest level reached plus one, capped at the six
	 * names.
	 */
	private static int levelCount;
	private static int[] levelMenuIds;
	private static int levelSel;
	private static int levelScroll;
	private static int levelVisible;
	public static int levelTotal;
	public static int currentLevel;
	/**
	 * Text page state: retryFlag and retryLevel let the pages resume at the same string after a
	 * pause, and canRetry gates resetGameFlags when the pages are left.
	 */
	private static boolean canRetry;
	private static boolean retryFlag;
	private static int retryLevel;
	/**
	 * While set, a repaint forced by resumeGame during gameplay or text pages opens the pause
	 * menu.
	 */
	private static boolean inGameFlag;
	/**
	 * Makes the next updateObjects skip its activation pass and drawWorld skip rebuilding its draw
	 * list.
	 */
	private static boolean skipFrame;
	/**
	 * Set before restarting a level so gameplay's enter event restarts the level music.
	 */
	public static boolean restartLevel;
	private static int[] optionIds;
	private static int optSel;
	public static int difficulty;
	/**
	 * Choices on the new-game screen; page 1, used when progress exists, adds item 70.
	 */
	private static int[][] choiceIds;
	private static int choiceSel;
	private static int choicePage;
	public static boolean pauseRequested;
	/**
	 * Sprite sheets by index; sheet 7 holds the interface frames and is kept when a level is
	 * unloaded.
	 */
	public static Animation[] sprites;
	/**
	 * Tileset for the level map: entry 0 of resource /10 for levels 2 and 3, entry 1 for levels 0
	 * and 1, entry 2 otherwise.
	 */
	private static Animation specialSprite;
	private static String currentText;
	/**
	 * Line layout returned by the font's layout call; element 0 is the line count.
	 */
	private static short[] textLayout;
	private static boolean needsRedraw;
	private static boolean menuDirty;
	private static MIDlet midlet;
	public static Graphics graphics;
	private static boolean inputLocked;
	/**
	 * The run loop stops once this is false, and the MIDlet is then destroyed.
	 */
	private static boolean running;
	private static long frameStartMs;
	/**
	 * Frames since start, used for blinking prompts.
	 */
	static int tickCount;
	/**
	 * Level objects kept in ascending id order so findObject can binary-search them; holds up to
	 * 750.
	 */
	static GameObject[] objects;
	private static byte[] levelData;
	static int objectCount;
	/**
	 * Bit n asks load steps 8 onward to load sprite sheet n.
	 */
	static long spriteLoadMask;
	public static Player player;
	/**
	 * Object whose health bar is drawn at the bottom of the gameplay screen.
	 */
	public static GameObject target;
	public static final short[] keyToAction;
	private static boolean introSkip;

	static {
		fonts = new Animation[1];
		logoImage = null;

		stateTable = new short[][][]{{{0, 5, 0, -1, -1}, {24, 35, 0, -1, -1}, {24, 36, 0, -1, -1}, {24, 37, 0, -1, -1},
				{24, 38, 0, -1, -1}, {24, 39, 0, -1, -1}, {24, 40, 0, -1, -1}, {119, 41, 0, -1, 24},
				{119, 42, 0, -1, 24}, {119, 43, 0, -1, 24}, {119, 44, 0, -1, 24}, {119, 45, 0, -1, 24},
				{1, 6, 0, -1, -1}, {2, 16, 0, -1, 3}, {3, 46, 0, -1, -1}, {101, 47, 0, 0, 0}, {102, 10, 0, -1, -1},
				{104, 11, 0, -1, 102}, {103, 14, 0, -1, 0}, {105, 13, 0, -1, -1}, {106, 1, 0, -1, 0},
				{107, -1, 0, -1, 0}, {108, 31, 0, -1, 102}, {110, 24, 0, -1, 0}, {111, 25, 0, -1, 115},
				{5, 8, 0, -1, 0}, {112, 9, 0, -1, -1}, {114, 21, 0, -1, 115}, {115, 22, 0, -1, -1}, {116, 9, 0, -1, -1},
				{117, 23, 0, -1, -1}, {118, 26, 0, -1, 3}, {113, 17, 0, -1, -1}},
				{{0, 0, 0, -1, -1}, {1, 1, 0, -1, -1}, {2, 6, 0, -1, -1}, {3, 4, 0, -1, 0}, {4, 5, 0, -1, 2},
				{5, 3, 0, -1, 0}, {6, 7, 0, -1, 2}, {20, 2, 0, -1, -2}}, null, {{0, 0, 0, -1, -1}, {20, 1, 0, -1, -1}},
				null, null, {{0, 0, 0, -1, -1}, {1, 1, 0, -1, -1}, {2, 2, 0, -1, 0}, {20, 3, 0, -1, -2}},
				{{0, 0, 0, -1, -1}, {6, 4, -1, -1, -1}, {7, 2, -1, -1, -1}, {10, 4, -1, -1, -1}, {8, 6, -1, -1, -1},
				{9, 7, -1, -1, -1}, {20, 3, 0, -1, -2}},
				{{0, 0, 0, -1, -1}, {1, 1, 0, -1, -1}, {2, 2, 0, -1, 0}, {20, 3, 0, -1, -2}},
				{{0, 0, 0, -1, -1}, {1, 1, 0, -1, -1}, {2, 2, 0, -1, 0}, {20, 3, 0, -1, -2}}, {{0, 0, 0, -1, -1}},
				{{0, 0, 0, -1, -1}}, {{0, 0, 0, -1, -1}}, {{0, 0, 0, -1, -1}},
				{{0, 0, 0, -1, -1}, {1, 1, 0, -1, -1}, {5, 3, 0, -1, 0}, {5, 4, 0, -1, 0}, {5, 5, 0, -1, 0},
				{5, 6, 0, -1, 0}, {20, 2, 0, -1, -2}}};

		topIcon = -1;
		bottomIcon = -1;
		savedSel = new int[8];
		menuItems = new int[20];
		optionsMenuIds = new int[]{26, 62};
		soundNames = new String[]{"MUSIC_SPLASH", "MUSIC_ACTION2", "MUSIC_BUMPER_VICTORY", "MUSIC_WIN", "MUSIC_LOSE",
				"SFX_MENU_CONFIRM", "SFX_EXPLOSION", "SFX_FIRE_ENEMY", "SFX_FIRE_NORMAL", "SFX_HURT", "SFX_MENU_BACK"};
		// Milliseconds each sound blocks the next, by sound id: 15000 after sound 0 and 600 or 700
		// after the effects.
		soundDelays = new int[]{15000, 7000, 7000, 4000, 5000, 700, 600, 600, 600, 600, 700};
		soundPaused = false;
		currentSound = -1;
		lastSoundTime = 0L;
		sound = new Sound(0, 1L);
		followPlayer = false;
		levelId = -1;
		activeIds = new int[10];
		activeCount = 0;
		shakeTicks = 0;
		levelStartIds = new int[]{63, 28, 6, 43, 54, 35};
		camBounds = new int[4];
		cheatCodeA = new int[]{6, 13, 7, 13, 6, 13};
		cheatCodeB = new int[]{6, 13, 7, 13, 7, 13};
		cheatCodeC = new int[]{6, 13, 7, 9, 15, 7};
		cheatCodeD = new int[]{13, 7, 13, 6, 13, 6};
		secondLogoImage = null;
		wasHidden = false;
		victoryFlag = false;
		startedFromTitle = false;
		pauseFlag = false;
		selIndex = 0;
		tabIndex = 0;
		scrollTop = 0;
		busy = false;
		menuPages = new int[][]{{155, 156, 168, 59, 61}, {69, 156, 168, 59, 61}};
		fromMainMenu = false;
		shopItems = new int[][]{{166, 165, 57}, {166, 165, 62, 57}};
		shopSel = 0;
		shopPage = 0;
		linkItems = new int[][]{{168, 72, 49, 61}, {167, 168, 72, 49, 61}};
		linkSel = 0;
		linkScroll = 0;
		linkPage = -1;
		supportUrl = null;
		stats = new int[6];
		loadPending = false;
		lastLevelCleared = false;
		creditActive = false;
		hardMode = false;
		creditStop = 0;
		levelMenuIds = new int[]{76, 77, 78, 79, 80, 81};
		levelSel = 0;
		levelScroll = 0;
		levelVisible = 4;
		canRetry = true;
		retryFlag = false;
		retryLevel = -1;
		inGameFlag = false;
		skipFrame = false;
		restartLevel = false;
		optionIds = new int[]{44, 45};
		optSel = 0;
		choiceIds = new int[][]{{51}, {51, 70}};
		choiceSel = 0;
		choicePage = 0;
		sprites = new Animation[17];
		graphics = null;
		inputLocked = false;
		running = true;
		keyToAction = new short[]{1, 3, 4, 5, 6, -1, 9, 2, -1, 10, 11, 12, -1, -1, -1, -1, 13, 14, 15, 16};
	}

	/**
	 * Replaces the save with a fresh 55-byte buffer and persists its first 13 bytes, keeping only
	 * bit 1 of flag byte 10 from the old data. Both highest-level bytes start at -1, so level
	 * select and the menus see no progress.
	 */
	private static void initSaveData() {
		byte prevCheats = 0;
		if (saveData != null) prevCheats = saveData[10];
		saveData = new byte[13 + 42];
		saveData[0] = 1;
		saveData[8] = -1;
		saveData[9] = -1;
		saveData[10] = (byte) (prevCheats & 0x02);
		writeSaveRecord();
	}

	private static void writeSaveRecord() {
		// Only the header part is persisted; checkpoint bytes from offset 13 stay in memory.
		byte[] trimmed = new byte[13];
		System.arraycopy(saveData, 0, trimmed, 0, trimmed.length);
		String id = "IRM";
		try {
			recordStore = RecordStore.openRecordStore(id, true);
			// The store holds a single record, so record 1 is overwritten once it exists; store
			// errors are ignored.
			if (recordStore.getNumRecords() > 0) recordStore.setRecord(1, trimmed, 0, trimmed.length);
			else
				recordStore.addRecord(trimmed, 0, trimmed.length);
		} catch (RecordStoreException e) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	private static void readDifficulty() {
		difficulty = saveData[12];
	}

	/**
	 * With a positive checkpoint id the player's state goes into the in-memory block at offset 13,
	 * little-endian: id, stats[1], stats[2], health, id again, checkpointValue and the 8.8
	 * position. Otherwise the highest level reached for the current difficulty is raised to
	 * levelIndex unless wasHidden is set. Nothing reaches the store here; writeSaveRecord does
	 * that.
	 */
	public static void saveProgress(int checkpointId, int checkpointValue) {
		writeShort(saveData, 13, (short) checkpointId);
		writeByte(saveData, 12, (byte) difficulty);
		if (checkpointId > 0) {
			writeShort(saveData, 13 + 2, (short) stats[1]);
			writeShort(saveData, 13 + 4, (short) stats[2]);
			writeByte(saveData, 13 + 6, (byte) player.health);
			writeShort(saveData, 13 + 7, (short) checkpointId);
			writeShort(saveData, 13 + 9, (short) checkpointValue);
			writeInt(saveData, 13 + 11, player.fixedX);
			writeInt(saveData, 13 + 15, player.fixedY);
		} else {
			// Difficulty 1 keeps its progress in byte 8 and any other difficulty in byte 9; the
			// same choice recurs throughout the file.
			int slot = (difficulty == 1) ? 8 : 9;
			if (levelIndex > saveData[slot] && !wasHidden) writeByte(saveData, slot, (byte) levelIndex);
		}
	}

	/**
	 * Opens the store, creating it if absent, and returns record 1, or null when the store is
	 * empty or opening or reading it throws.
	 */
	private static byte[] loadRecord(String id) {
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(id, true);
			if (recordStore.getNumRecords() > 0) data = recordStore.getRecord(1);
		} catch (RecordStoreException e) {
			data = null;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e2) {
		}
		return data;
	}

	/**
	 * Each writer returns the offset just past what it wrote, so calls can be chained.
	 */
	private static int writeByte(byte[] data, int offset, byte value) {
		data[offset++] = value;
		return offset;
	}

	/**
	 * Little-endian: 0x1234 is stored as 0x34 followed by 0x12.
	 */
	private static int writeShort(byte[] data, int offset, short value) {
		data[offset++] = (byte) value;
		data[offset++] = (byte) (value >>> 8);
		return offset;
	}

	private static int writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte) value;
		data[offset++] = (byte) (value >>> 8);
		data[offset++] = (byte) (value >>> 16);
		data[offset++] = (byte) (value >>> 24);
		return offset;
	}

	/**
	 * Reads a little-endian 16-bit value; bytes 0xFE and 0xFF give -2 after the cast to short.
	 */
	static short readShort(byte[] data, int offset) {
		int lo = data[offset++] & 0xFF;
		int hi = (data[offset] & 0xFF) << 8;
		return (short) (lo | hi);
	}

	/**
	 * Opens a chunked resource set and reads its header: total entry count, chunk count, each
	 * chunk's first id, then chunk 0's offset table. resReadCount counts the header bytes too, so
	 * chunk 0's offsets must count from the very start of the file.
	 */
	private static void loadResource(String path) {
		if (resPath == null || path.compareTo(resPath) != 0) {
			if (resStream != null) closeResource();
			resPath = path;
			// getClass() on a String yields String.class, so the absolute path is looked up from
			// the resource root.
			resStream = path.getClass().getResourceAsStream(resPath);
			resEntryTotal = (short) readUShort();
			resChunkCount = (short) readUShort();
			resChunkStarts = new short[resChunkCount];
			for (int i = 0; i < resChunkCount; i++)
				resChunkStarts[i] = (short) readUShort();

			resChunkIndex = 0;
			readEntryTable();
		}
	}

	/**
	 * Resets resReadCount so the next stream counts from 0; a failure to close is rethrown
	 * unchecked.
	 */
	private static void closeResource() {
		try {
			if (resStream != null) {
				resStream.close();
				resStream = null;
			}
			resReadCount = 0;
			System.gc();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Advances by reading into the scratch buffer in blocks of at most 256 bytes: 600 bytes take
	 * reads of 256, 256 and 88.
	 */
	private static void skipBytes(int n) {
		if (n == 0)
			return;
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		while (n > 256) {
			readFully(skipBuffer, 0, 256);
			n -= 256;
		}
		if (n > 0)
			readFully(skipBuffer, 0, n);
	}

	/**
	 * Positions resStream at the payload of resource resId and returns its length. It picks the
	 * chunk, reopens that chunk's file when the chunk changes or no stream is open, then moves to
	 * the entry's offset, forward by skipping or backward by reopening. Example: with offsets 10,
	 * 25, 40 and 12 bytes already read, entry 1 skips 13 bytes, reads the leading byte and returns
	 * 40 - 25 - 1 = 14.
	 */
	private static int seekResource(int resId) {
		int entry = -1;
		// Chunks are searched from the last one down, so the chunk picked is the last whose first
		// id is not above resId; this relies on resChunkStarts being ascending.
		for (int i = resChunkCount - 1; i >= 0; --i) {
			if (resChunkStarts[i] <= resId) {
				entry = i;
				break;
			}
		}
		if (resChunkIndex != entry) {
			resChunkIndex = entry;
			closeResource();
			// Chunk 0's file starts with the header, so after reopening its shorts are consumed
			// here and readEntryTable then reads the offsets that follow.
			if (resChunkIndex == 0) {
				resStream = resPath.getClass().getResourceAsStream(resPath);
				readUShort(); // skip total entry count ushort
				readUShort(); // skip chunk count ushort
				for (int i = 0; i < resChunkCount; i++)
					readUShort();
			} else {
				resStream = resPath.getClass().getResourceAsStream(resPath + "." + resChunkIndex);
			}
			readEntryTable();
		} else if (resStream == null) {
			if (resChunkIndex == 0)
				resStream = resPath.getClass().getResourceAsStream(resPath);
			else
				resStream = resPath.getClass().getResourceAsStream(resPath + "." + resChunkIndex);
		}

		// Offsets in resOffsets count from the start of the chunk's file; the entry
		// length is the gap to the next offset minus the one leading byte skipped below.
		int index = resId - resChunkStarts[resChunkIndex];
		int skip = resOffsets[index];
		int resLength = resOffsets[index + 1] - resOffsets[index] - 1;
		// Going backward needs a new stream because reads are sequential; after reopening
		// resReadCount is 0, so the full offset is skipped from byte 0.
		if (resReadCount != skip) {
			if (resReadCount > skip) {
				closeResource();
				if (resChunkIndex == 0)
					resStream = resPath.getClass().getResourceAsStream(resPath);
				else
					resStream = resPath.getClass().getResourceAsStream(resPath + "." + resChunkIndex);
			} else {
				skip -= resReadCount;
			}
			skipBytes(skip);
		}
		readByte();
		return resLength;
	}

	/**
	 * Returns the payload of one entry in a new array of the length seekResource reports.
	 */
	private static byte[] readEntry(int index) {
		byte[] data = new byte[seekResource(index)];

		readFully(data, 0, data.length);

		return data;
	}

	/**
	 * Counts only bytes actually read; at end of stream it returns -1 and leaves the count
	 * unchanged.
	 */
	private static int readByte() {
		try {
			int n;
			if ((n = resStream.read()) >= 0) {
				resReadCount += 1;
			}
			return n;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Little-endian unsigned 16-bit read through readByte, so resReadCount advances by two.
	 */
	private static int readUShort() {
		int b1 = readByte() & 0xFF;
		int b2 = readByte();
		return b1 | (b2 & 0xFF) << 8;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked, then adds len to resReadCount
	 * in one step.
	 */
	private static int readFully(byte[] buf, int off, int len) {
		try {
			int totalRead = 0;
			int bytesLeft = len;
			while (bytesLeft > 0) {
				int n = resStream.read(buf, totalRead, bytesLeft);
				bytesLeft -= n;
				totalRead += n;
			}
			resReadCount += len;
			return len;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static void readEntryTable() {
		int entryCount;
		// The last chunk holds entries up to resEntryTotal; every other chunk holds entries up to
		// the next chunk's first id. One extra offset is read so each entry's end is known.
		entryCount = resChunkIndex == resChunkCount - 1 ? resEntryTotal - resChunkStarts[resChunkIndex] : resChunkStarts[resChunkIndex + 1] - resChunkStarts[resChunkIndex];
		// With chunk starts 0, 40 and 80 and 100 entries in all, chunk 1 reads 41 offsets and the
		// last chunk 21.
		entryCount++;
		resOffsets = new int[entryCount];
		int i = 0;
		while (i < entryCount) {
			// Offsets are little-endian 32-bit values.
			resOffsets[i] = readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
			i++;
		}
	}

	/**
	 * reads a serialized array resource
	 */
	private static Object readObject(int resId) {
		// seekResource leaves the stream just after the entry's leading byte; deserialize then
		// reads straight from resStream, bypassing readByte, so its byte count is added to
		// resReadCount to keep later seeks correct.
		seekResource(resId);
		readCount = 0;
		Object obj = deserialize(resStream);
		resReadCount += readCount;
		return obj;
	}

	/**
	 * deserialize byte array to data type
	 *
	 * @param inStream
	 * @return dataType
	 */
	private static Object deserialize(InputStream inStream) {
		// Header byte layout: the high nibble is a dimension code, bit 3 selects a 16-bit length
		// instead of an 8-bit one, and the low three bits give the element kind: 0 bytes, 1
		// shorts, 2 ints, anything else nested arrays. For example 0x29 describes a short array
		// with a 16-bit length whose elements are stored as 16-bit values. Any exception is
		// swallowed, leaving null for the array being read.
		Object data = null;
		try {
			int type = readStreamByte(inStream);
			int dimensions = type >> 4;
			int arrayType = type & 7;
			int arrayLength;
			boolean isShort = (type & 8) != 0;
			if (isShort)
				arrayLength = readStreamShort(inStream);
			else
				arrayLength = readStreamByte(inStream);
			switch (arrayType) {
				case 0: // byte[]
					byte[] byteArray = new byte[arrayLength];
					for (int i = 0; i < arrayLength; i++) {
						byteArray[i] = (byte) readStreamByte(inStream);
					}
					data = byteArray;
					break;
				case 1: // short[]
					short[] shortArray = new short[arrayLength];
					// With dimension code 0 each value is stored as one signed byte and widened;
					// otherwise as a 16-bit value.
					if (dimensions == 0) {
						for (int i = 0; i < arrayLength; i++)
							shortArray[i] = (byte) readStreamByte(inStream);
					} else {
						for (int i = 0; i < arrayLength; i++)
							shortArray[i] = (short) readStreamShort(inStream);
					}
					data = shortArray;
					break;
				case 2: // int[]
					int[] intArray = new int[arrayLength];
					// Dimension code 0 stores each int as a signed byte, code 1 as a 16-bit value
					// and any other code as a full 32-bit value.
					if (dimensions == 0) {
						for (int i = 0; i < arrayLength; i++)
							intArray[i] = (byte) readStreamByte(inStream);
					} else if (dimensions == 1) {
						for (int i = 0; i < arrayLength; i++)
							intArray[i] = (short) readStreamShort(inStream);
					} else {
						for (int i = 0; i < arrayLength; i++)
							intArray[i] = readStreamInt(inStream);
					}
					data = intArray;
					break;
				default: // array of array
					Object[] objects;
					// Element kind comes from the low two bits: kind 4 gives byte sub-arrays, 5
					// short ones, 6 and 7 int ones. Dimension code 2 builds a two-level array and
					// any other code a three-level one; each element is read by a recursive call
					// with its own header byte.
					switch (arrayType & 3) {
						case 0:
							objects = dimensions != 2 ? new byte[arrayLength][][] : new byte[arrayLength][];
							break;
						case 1:
							objects = dimensions != 2 ? new short[arrayLength][][] : new short[arrayLength][];
							break;
						default:
							objects = dimensions != 2 ? new int[arrayLength][][] : new int[arrayLength][];
							break;
					}
					for (int i = 0; i < arrayLength; i++)
						objects[i] = deserialize(inStream);
					data = objects;
					break;
			}
		} catch (Exception ioe) {
		}
		return data;
	}

	/**
	 * Every helper read passes through here so readCount tracks the bytes consumed.
	 */
	private static int readStreamByte(InputStream inStream) throws IOException {
		int n;
		if ((n = inStream.read()) >= 0)
			readCount += 1;
		return n;
	}

	/**
	 * Little-endian: Java evaluates the two reads left to right, so the first byte read is the low
	 * one.
	 */
	private static int readStreamShort(InputStream inStream) throws IOException {
		return readStreamByte(inStream) & 0xFF | (readStreamByte(inStream) & 0xFF) << 8;
	}

	private static int readStreamInt(InputStream inStream) throws IOException {
		return readStreamByte(inStream) & 0xFF
				| (readStreamByte(inStream) & 0xFF) << 8
				| (readStreamByte(inStream) & 0xFF) << 16
				| (readStreamByte(inStream) & 0xFF) << 24;
	}

	/**
	 * Adds the requested length to readCount even if a read throws partway.
	 */
	private static int readStreamFully(InputStream inStream, byte[] buf, int off, int len) {
		int totalRead = 0;
		int bytesLeft = len;
		try {
			while (bytesLeft > 0) {
				int n = inStream.read(buf, totalRead, bytesLeft);
				bytesLeft -= n;
				totalRead += n;
			}
		} catch (Exception ioe) {
		}
		readCount += len;
		return len;
	}

	/**
	 * load strings
	 *
	 * @return bytes read
	 */
	private static int loadStrings(InputStream inStream) {
		// Reads a 32-bit count, then that many 32-bit end offsets into slots 1 to count, leaving
		// slot 0 at 0, then the text bytes whose total is the last offset. For three strings with
		// ends 5, 5 and 12, string 1 is empty and string 2 spans bytes 5 to 11.
		try {
			stringOffsets = new int[1 + (stringCount = readStreamInt(inStream))];
			for (int i = 1; i < stringCount + 1; i++) {
				stringOffsets[i] = readStreamInt(inStream);
			}
			stringBytes = new byte[stringOffsets[stringCount]];
			readStreamFully(inStream, stringBytes, 0, stringBytes.length);
		} catch (Exception ioe) {
		}
		//uppercase all string chars
		for (int i = 0; i < stringBytes.length; i++)
			if (stringBytes[i] >= 97 && stringBytes[i] <= 122) stringBytes[i] -= 32;
		// Returns the bytes consumed: the text plus 4 bytes for the count and each offset, as (1 +
		// count) << 2 by operator precedence, so three strings with 12 text bytes give 28. The
		// uppercase pass above leaves multibyte UTF-8 intact because those bytes are negative as
		// Java bytes.
		return stringBytes.length + (1 + stringCount << 2);
	}

	/**
	 * Maps physical key codes to internal key indices.
	 */
	private static byte mapKey(int keyCode) {
		// A missing map and an unknown code both give index 0, so index 0 collects every unmapped
		// key.
		if (keyCodeMap == null)
			return 0;
		Integer code = (Integer) keyCodeMap.get(new Integer(keyCode));
		return code != null ? code.byteValue() : 0;
	}

	/**
	 * A key already counted as down is left alone, so repeated press events do not restart its
	 * hold count; a release that paint has not yet seen is overwritten so the new press reads as
	 * 1.
	 */
	protected final void keyPressed(int keyCode) {
		byte keyIndex = mapKey(keyCode);
		if (keyTimers == null) {
			return;
		}
		if (keyTimers[keyIndex] > 0) {
			return;
		}
		if (keyTimers[keyIndex] < 0) {
			keyTimers[keyIndex] = 0;
		}
		if (keyTimers[keyIndex] < 126) {
			keyTimers[keyIndex]++;
		}
	}

	/**
	 * A released key keeps its hold time negated until the next frame.
	 */
	protected final void keyReleased(int keyCode) {
		byte keyIndex = mapKey(keyCode);
		if (keyTimers == null) {
			return;
		}
		if (keyTimers[keyIndex] > 0) {
			keyTimers[keyIndex] = (byte) -keyTimers[keyIndex];
		}
	}

	/**
	 * Scans from the highest index down, so when several keys qualify the higher index wins, for
	 * example soft key 18 over select key 5.
	 */
	private static int firstPressedKey() {
		int n = keyCount;
		while (--n >= 0)
			if (keyHeld[n] == 1)
				return n;
		return -1;
	}

	private static int firstReleasedKey() {
		int n = keyCount;
		while (--n >= 0)
			if (keyHeld[n] < 0)
				return n;
		return -1;
	}

	/**
	 * True only in the frame a key went down, since paint advances the timer after copying 1 into
	 * keyHeld.
	 */
	public static boolean isJustPressed(int keyCode) {
		if (keyHeld[keyCode] == 1) {
			return true;
		}
		return false;
	}

	public static boolean isFireReleased(int keyCode) {
		if (keyHeld[17] < 0) {
			return true;
		}

		return false;
	}

	/**
	 * True in every frame the key is down, including the first.
	 */
	public static boolean isHeld(int keyCode) {
		if (keyHeld[keyCode] > 0)
			return true;
		return false;
	}

	/**
	 * Clears the snapshot and the live timers, so a key still physically held must be released and
	 * pressed again to register.
	 */
	public static void clearKeys() {
		if (keyHeld == null || keyTimers == null) {
			return;
		}
		int i = 0;
		while (i < keyCount) {
			keyHeld[i] = 0;
			keyTimers[i] = 0;
			i++;
		}
	}

	/**
	 * Returns a value from min up to but not including max, from the magnitude of a random int
	 * modulo the range: randomRange(3, 7) gives 3 to 6, and equal bounds return that bound.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int r = random.nextInt();
			if (r < 0) {
				r = -r;
			}
			return min + r % (max - min);
		}
		return max;
	}

	/**
	 * 8.8 fixed-point product rounded to nearest: 512 (2.0) times 384 (1.5) gives (196608 + 128)
	 * >> 8 = 768, that is 3.0. The long cast keeps the intermediate product from overflowing.
	 */
	static int mulFixed(int value, int multiplier) {
		return (int) ((value * (long) multiplier + 128) >> 8);
	}

	/**
	 * integer AABB intersection test
	 *
	 * @param ax1 a left
	 * @param ay1 a top
	 * @param ax2 a right
	 * @param ay2 a bottom
	 * @param bx1 b left
	 * @param by1 b top
	 * @param bx2 b right
	 * @param by2 b bottom
	 */
	static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		// Edges are inclusive, so rectangles that only share an edge still count as overlapping.
		if (ax2 < bx1) return false;
		if (ax1 > bx2) return false;
		if (ay2 < by1) return false;
		if (ay1 > by2) return false;
		return true;
	}

	/**
	 * The XOR of two values is non-negative exactly when their sign bits match; zero counts with
	 * the positives.
	 */
	static final boolean sameSign(long a, long b) {
		return (a ^ b) >= 0;
	}

	/**
	 * Folds the angle into the 65-entry quarter table by quadrant after masking to one turn: angle
	 * 100 reads entry 128 - 100 = 28 negated, angle 200 reads entry 256 - 200 = 56. Negative
	 * angles are replaced by their magnitude first.
	 */
	static int sinFixed(int angle) {
		if (angle < 0) {
			angle = -angle;
		}

		angle = angle & (ANGLE_FULL - 1);

		if (angle <= ANGLE_QUARTER) {
			return sineTable[angle];
		}

		if (angle < ANGLE_HALF) {
			angle = ANGLE_HALF - angle;
			return -sineTable[angle];
		}

		if (angle <= ANGLE_THREE_QUARTER) {
			angle = angle - ANGLE_HALF;
			return -sineTable[angle];
		}

		angle = ANGLE_FULL - angle;
		return sineTable[angle];
	}

	/**
	 * Returns the value at the complementary angle over the value at angle, scaled by 256; when
	 * the divisor is 0 it returns Integer.MAX_VALUE instead of dividing.
	 */
	static int tanFixed(int angle) {
		int sinVal;
		int cosVal;

		sinVal = sinFixed(angle);
		if (sinVal == 0) {
			return Integer.MAX_VALUE;
		}
		cosVal = sinFixed(ANGLE_QUARTER - angle);
		return ((cosVal << 8) / sinVal);
	}

	/**
	 * Bisects [low, high] by comparing target with tanFixed at the midpoint until the bounds are
	 * adjacent, then returns high if target reaches tanFixed(high) and low otherwise; a range of
	 * 64 takes six halvings.
	 */
	private static int searchAngle(int low, int high, int target) {
		while (low + 1 < high) {
			int mid = (low + high) >> 1;
			if (target > tanFixed(mid))
				low = mid;
			else
				high = mid;
		}
		if (target >= tanFixed(high)) {
			return high;
		} else {
			return low;
		}
	}

	private static int angleFromRatio(int numerator, int denominator) {
		if (denominator > 0) {
			return searchAngle(0, ANGLE_QUARTER, (denominator << 8) / 256);
		} else {
			if (denominator == 0) {
				return 0;
			} else {
				return searchAngle(ANGLE_THREE_QUARTER, ANGLE_FULL, (denominator << 8) / 256);
			}
		}
	}

	/**
	 * Maps a vector to a binary angle in which x > 0, y = 0 is a quarter turn and x < 0, y = 0
	 * three quarters. It picks the octant, divides the smaller magnitude by the larger scaled by
	 * 256 to index arcTable, and adds or subtracts the table angle from the octant's base; with y
	 * = 100 and x = 50 the index is (50 << 8) / 100 = 128.
	 */
	static int atan2Fixed(int y, int x) {
		int absX, absY;
		if (arcTable == null) {
			arcTable = new int[0x100 + 1];

			for (int i = 0; i < 0x100 + 1; i++) {
				arcTable[i] = angleFromRatio(0x100, i);
			}
		}

		if (y == 0) {
			if (x > 0) {
				return ANGLE_QUARTER;
			} else if (x == 0) {
				return 0;
			} else {
				return ANGLE_THREE_QUARTER;
			}
		}

		if (y > 0) {
			if (x >= 0) {
				if (y >= x) {
					return arcTable[(x << 8) / y];
				} else {
					return ANGLE_QUARTER - arcTable[(y << 8) / x];
				}
			} else {
				absX = -x;
				if (y >= absX) {
					return ANGLE_FULL - arcTable[(absX << 8) / y];
				} else {
					return ANGLE_THREE_QUARTER + arcTable[(y << 8) / absX];
				}
			}
		} else {
			absY = -y;
			if (x >= 0) {
				if (absY >= x) {
					return ANGLE_HALF - arcTable[(x << 8) / absY];
				} else {
					return ANGLE_QUARTER + arcTable[(absY << 8) / x];
				}
			} else {
				absX = -x;
				if (absY >= absX) {
					return ANGLE_HALF + arcTable[(absX << 8) / absY];
				} else {
					return ANGLE_THREE_QUARTER - arcTable[(absY << 8) / absX];
				}
			}
		}
	}

	/**
	 * Decodes string id as UTF-8 from the shared byte table; an empty string, or a decoding
	 * failure, gives null.
	 */
	private static String getString(int id) {
		int byteLen = stringOffsets[id + 1] - stringOffsets[id];
		try {
			return byteLen == 0 ? null : new String(stringBytes, stringOffsets[id], byteLen, "UTF-8");
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The platform calls hideNotify when the canvas leaves the screen and showNotify when it
	 * returns.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	/**
	 * Each component must be 0 to 255, or it spills into the neighbouring channel of the packed
	 * colour.
	 */
	private static void setRgb(int r, int g, int b) {
		graphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
	}

	/**
	 * Fills the rectangle with 3-pixel stripes whose colour moves from startColor to endColor in
	 * 16.16 fixed point. Directions 4 and 8 stripe across, starting at the right and at the left
	 * edge; 16 and 32 stripe downward, starting at the bottom and at the top. The clip is narrowed
	 * to the rectangle while drawing and then restored.
	 */
	private static void drawGradientRect(int startX, int startY, int width, int height, int startColor, int endColor, int direction) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		graphics.setClip(startX, startY, width, height);

		int startR = (startColor >> 16) & 0xFF;
		int startG = (startColor >> 8) & 0xFF;
		int startB = startColor & 0xFF;
		int endR = (endColor >> 16) & 0xFF;
		int endG = (endColor >> 8) & 0xFF;
		int endB = endColor & 0xFF;
		int deltaR = endR - startR;
		int deltaG = endG - startG;
		int deltaB = endB - startB;

		int endX = startX + width;
		int endY = startY + height;
		int rFixed = startR << 16;
		int gFixed = startG << 16;
		int bFixed = startB << 16;

		if (direction == 4) {
			// A width of 64 gives 21 steps, so each stripe moves every channel by one twenty-first
			// of its total change.
			int steps = (endX - startX) / 3;
			int dR = (deltaR << 16) / steps;
			int dG = (deltaG << 16) / steps;
			int dB = (deltaB << 16) / steps;

			int pos = endX;
			while (pos >= startX) {
				setRgb(rFixed >> 16, gFixed >> 16, bFixed >> 16);
				graphics.fillRect(pos, startY, 3, height);
				rFixed += dR;
				gFixed += dG;
				bFixed += dB;
				pos -= 3;
			}
		} else if (direction == 8) {
			int steps = (endX - startX) / 3;
			int dR = (deltaR << 16) / steps;
			int dG = (deltaG << 16) / steps;
			int dB = (deltaB << 16) / steps;

			int pos = startX;
			while (pos <= endX) {
				setRgb(rFixed >> 16, gFixed >> 16, bFixed >> 16);
				graphics.fillRect(pos, startY, 3, height);
				rFixed += dR;
				gFixed += dG;
				bFixed += dB;
				pos += 3;
			}
		} else if (direction == 16) {
			int steps = (endY - startY) / 3;
			int dR = (deltaR << 16) / steps;
			int dG = (deltaG << 16) / steps;
			int dB = (deltaB << 16) / steps;

			int pos = endY;
			while (pos >= startY) {
				setRgb(rFixed >> 16, gFixed >> 16, bFixed >> 16);
				graphics.fillRect(startX, pos, width, 3);
				rFixed += dR;
				gFixed += dG;
				bFixed += dB;
				pos -= 3;
			}
		} else if (direction == 32) {
			int steps = (endY - startY) / 3;
			int dR = (deltaR << 16) / steps;
			int dG = (deltaG << 16) / steps;
			int dB = (deltaB << 16) / steps;

			int pos = startY;
			while (pos <= endY) {
				setRgb(rFixed >> 16, gFixed >> 16, bFixed >> 16);
				graphics.fillRect(startX, pos, width, 3);
				rFixed += dR;
				gFixed += dG;
				bFixed += dB;
				pos += 3;
			}
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Besides the index it clears target and re-allows GameObject actions, so picking a level also
	 * resets those.
	 */
	private static void setLevel(int levelNum) {
		levelIndex = levelNum;
		target = null;
		GameObject.allowAction = true;
	}

	/**
	 * Only records the request; paint switches after the current frame, and a second request in
	 * the same frame replaces the first.
	 */
	public static void requestScreen(int menuId) {
		nextScreenId = menuId;
		screenChangePending = true;
	}

	/**
	 * Runs one event of the current screen.
	 * Events: 0 enter, 1 update, 2 draw, 3 leave, 4 shown, 5 hidden.
	 *
	 * @param eventType
	 */
	private void runScreenEvent(int eventType) {
		// Each screen handles its own subset of events and ignores the rest. Enter runs on the
		// first paint after a switch, update and draw once per frame, leave just before the
		// switch, and shown and hidden come from resumeGame and pauseGame.
		switch (screenId) {
			case 1: // startup: tables, random seed
				if (eventType == 0) { // EVENT_ENTER
					loadResource("/1");
					// Entry 0 of /1 is the sine table that sinFixed reads.
					sineTable = (int[]) readObject(0);
					readObject(1);
					closeResource();
					long seed = System.currentTimeMillis();
					if (random == null) {
						random = new Random(seed);
					} else {
						random.setSeed(seed);
					}
					// Building arcTable here means atan2Fixed finds it ready and skips its lazy
					// build.
					arcTable = new int[257];
					for (int i = 0; i < 257; i++) {
						arcTable[i] = angleFromRatio(256, i);
					}
					sprites = new Animation[17];
					musicOn = false;
					sfxOn = false;
					pauseRequested = false;
				}
				if (eventType == 1) { // EVENT_UPDATE
					requestScreen(2);
				}
				break;
			case 2: // logo screens and save loading
				if (eventType == 0) { // EVENT_ENTER
					loadResource("/7");
					byte[] imgData = readEntry(1);
					logoImage = Image.createImage(imgData, 0, imgData.length);
					imgData = readEntry(3);
					secondLogoImage = Image.createImage(imgData, 0, imgData.length);
					closeResource();
					loadResource("/6");
					loadSprite(7);
					closeResource();
					needsRedraw = true;
					// A stored record is accepted only with at least 13 bytes and byte 0 equal to
					// 1; anything else is replaced by fresh defaults, which are written back.
					byte[] saveBytes = loadRecord("IRM");
					if (saveBytes != null && saveBytes.length >= 13 && saveBytes[0] == 1) {
						saveData = new byte[13 + 42];
						// The record bytes fill the front of the 55-byte buffer; the checkpoint
						// area behind them starts zeroed.
						System.arraycopy(saveBytes, 0, saveData, 0, saveBytes.length);
						readDifficulty();
					} else {
						initSaveData();
					}
					// A stored difficulty of 0 is treated as difficulty 1.
					if (difficulty == 0) {
						difficulty = 1;
					}
				}
				// With frameClock growing 50 per paint, the first logo shows for 60 frames, the
				// second until frame 100, and then the loading screen runs phase 0 before the
				// title.
				if (eventType == 1 && frameClock >= 3000) { // EVENT_UPDATE — time-based logo transitions
					if (frameClock < 5000) {
						needsRedraw = true;
					} else {
						targetScreen = 3;
						phase = 0;
						requestScreen(4);
					}
				}
				if (eventType == 2 && (needsRedraw || repaintNeeded)) { // EVENT_DRAW
					needsRedraw = false;
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 128);
					if (frameClock < 3000) {
						graphics.drawImage(logoImage, 12, 28, Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.drawImage(secondLogoImage, 128 / 2, 128 / 2, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				if (eventType == 3) { // EVENT_LEAVE
					logoImage = null;
					secondLogoImage = null;
				}
				break;
			case 3: // title screen with the sound question
				if (eventType == 0) { // EVENT_ENTER
					setMenuIcons(-1, -1);
					// Asks whether to enable sound. Dialog 25 is single-button, so key 18 answers
					// 1 (sound on) and key 19 answers 0; the answer is read below once
					// dialogPending is set.
					showDialog(25, 1, false);
					fadeOut = true;
					needsRedraw = true;
				}
				if (eventType == 1) { // EVENT_UPDATE
					if (dialogPending) {
						dialogPending = false;
						if (dialogId == 25) {
							if (dialogResult == 1) {
								musicOn = true;
								sfxOn = true;
								playSound(0);
							} else {
								musicOn = false;
								sfxOn = false;
							}
						}
					}
					// A released select key, 5 or 11, leaves the title for the main menu.
					int releasedKey = firstReleasedKey();
					if (releasedKey == 5 || releasedKey == 11) {
						playSound(8);
						requestScreen(6);
					}
				}
				if (eventType == 2) { // EVENT_DRAW
					if (fadeOut) {
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 128, 128);
					} else {
						// Outside full redraws only the band from y 84 to 101 is repainted from
						// the logo image, which erases the blinking prompt before it may be drawn
						// again.
						graphics.setClip(0, 84, 128, 18);
						graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, 128, 128);
					}

					if (!fadeOut && (needsRedraw || repaintNeeded)) {
						needsRedraw = false;
						graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						drawLabel(0, 0, getString(151), 128 / 2, 123, 3);
					}

					// Bit 9 of the clock flips every 512 ms, so the prompt blinks at about one
					// change per half second.
					if (!fadeOut && (System.currentTimeMillis() & 512) != 0) {
						drawLabel(0, 0, getString(36), 128 / 2, 93, 3);
					}
				}
				if (eventType == 4) { // EVENT_SHOWN
					disposeSound();
				}
				break;
			case 4: // loading screen running the current load phase
				if (eventType == 0) { // EVENT_ENTER — set up phase timer
					needsRedraw = true;
					setMenuIcons(-1, -1);
					phaseDone = false;
					phaseActive = true;
					phaseTick = 0;
					// Phase 0 runs steps 0 to 8, phase 1 steps 0 to 28 and phase 2 steps 0 to 4.
					switch (phase) {
						case 0:
							phaseLength = 9;
							break;
						case 1:
							phaseLength = 29;
							break;
						case 2:
							phaseLength = 5;
							break;
						case 4:
							phaseLength = 11;
							break;
						case 5:
							phaseLength = 1;
							break;
						default:
							break;
					}
					disposeSound();
				}
				if (eventType == 3) { // EVENT_LEAVE
					// Phase 3 has no branch in runLoadStep, so loading does nothing until a new
					// phase is chosen.
					phase = 3;
				}
				if (eventType == 1) { // EVENT_UPDATE — advance load step each tick
					runLoadStep();
					// phaseActive keeps the switch to one request: it is cleared right away, while
					// runLoadStep keeps running until paint performs the switch.
					if (phaseActive && phaseDone) {
						requestScreen(targetScreen);
						System.gc();
						phaseActive = false;
						targetScreen = -1;
					}
				}
				if (eventType == 2) { // EVENT_DRAW — draw load progress bar
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0x297ACC);
					graphics.fillRect(0, 0, 128, 128);
					if (phase == 1) {
						fonts[0].drawText(graphics, getString(76 + levelIndex).toUpperCase(), 128 / 2, 128 / 2, 3);
					}
					// Bar width out of 108 pixels: phase 1 at step 14 of 29 gives 108 * 14 / 29 =
					// 52.
					int barLen = 108 * phaseTick / phaseLength;
					if (barLen > 108) {
						barLen = 108;
					}
					// Sheet 7 supplies the bar graphic once loaded; before it exists an outline
					// and a fill are drawn instead.
					if (sprites[7] != null) {
						graphics.setClip(10, 111, barLen, 7);
						sprites[7].drawFrame(graphics, 21, 10, 111, 0, 0, 0);
						graphics.setClip(0, 0, 128, 128);
					} else {
						graphics.setColor(0xD0D8);
						graphics.drawRect(11, 113, 108, 6);
						graphics.setColor(0x1868D0);
						graphics.fillRect(13, 115, barLen - 3, 3);
					}
				}
				break;
			case 6: // main menu
				updateMainMenu(eventType);
				break;
			case 8: // options menu
				updateOptionsMenu(eventType);
				break;
			case 11: // pause menu
				updateLinksMenu(eventType);
				break;
			case 12: // in-game text pages
				if (eventType == 0) { // EVENT_ENTER
					// With busy set the pages are skipped entirely and gameplay is requested.
					if (busy) {
						requestScreen(15);
						break;
					}
					setMenuIcons(5, -2);
					needsRedraw = true;
					// After a pause retryLevel brings the pages back to the string that was
					// showing, and the early break keeps the current line offset.
					if (retryFlag && retryLevel != -1) {
						currentLevel = retryLevel;
					}
					currentText = getString(currentLevel).toUpperCase();
					currentText = currentText.trim();
					fonts[0].setPalette(0);
					textLayout = fonts[0].layout(currentText, 118);
					if (retryFlag) {
						retryFlag = false;
						break;
					}
					phaseTick = 0;
					skipFrame = true;
					canRetry = true;
					break;
				}
				if (eventType == 1) { // EVENT_UPDATE — advance text / cancel
					if (!busy) {
						int pressedKey = firstPressedKey();
						// Key 19 skips the remaining pages; the object GameObject.heldId refers
						// to, if any, is deactivated.
						if (pressedKey == 19) {
							playSound(9);
							inputLocked = false;
							requestScreen(15);
							retryLevel = -1;
							retryFlag = false;
							if (GameObject.heldId >= 0) {
								findObject(GameObject.heldId).deactivate(true);
							}
						} else if (pressedKey == 18 || repaintNeeded && inGameFlag && !pauseRequested) {
							playSound(8);
							if (sfxOn) {
								sleepMs(600);
							}
							// Recording retryFlag and retryLevel lets the pages resume at this
							// string when the pause menu returns here.
							retryFlag = true;
							clearKeys();
							pauseRequested = true;
							canRetry = false;
							retryLevel = currentLevel;
							requestScreen(11);
							disposeSound();
						} else if (pressedKey == 5 || pressedKey == 11) {
							playSound(8);
							// Each select press moves three lines on, matching the three lines
							// drawWrapped shows: a 7-line string needs three presses, reaching 9,
							// before the next string id loads, and after levelTotal strings
							// gameplay starts.
							phaseTick += 3;
							if (phaseTick >= textLayout[0]) {
								currentLevel++;
								if (currentLevel >= levelTotal) {
									phaseTick -= 3;
									if (GameObject.heldId >= 0) {
										findObject(GameObject.heldId).deactivate(true);
									}
									retryLevel = -1;
									requestScreen(15);
								} else {
									currentText = getString(currentLevel).toUpperCase();
									currentText = currentText.trim();
									fonts[0].setPalette(0);
									textLayout = fonts[0].layout(currentText, 118);
									phaseTick = 0;
								}
							}
						}
					}
				} else if (eventType == 2) { // EVENT_DRAW — render text box
					if (!busy) {
						if (needsRedraw || repaintNeeded) {
							// A full repaint redraws the world behind the box and sets skipFrame
							// so drawWorld reuses the last draw list instead of rebuilding it.
							skipFrame = true;
							drawWorld();
							needsRedraw = false;
						}

						// The halves mirror each other, left with direction 4 and right with 8, so
						// startColor sits in the middle and both outer edges reach endColor.
						drawGradientRect(0, 1, 64, 38, 0x0A7BD8, 0x01243B, 4);
						drawGradientRect(64, 1, 64, 38, 0x0A7BD8, 0x01243B, 8);
						graphics.setColor(0xffffff);
						graphics.drawRect(0, 0, 127, 39);

						fonts[0].setPalette(0);

						fonts[0].drawWrapped(graphics, currentText, textLayout, 4, 4, phaseTick, 3, 20);
						// The continue arrow shows in frames where tickCount % 10 is 6 to 9;
						// needsRedraw makes the next frame repaint the world over it.
						if (tickCount % 10 > 5) {
							needsRedraw = true;
							sprites[7].drawFrame(graphics, 26, 108, 41, 0, 0, 0);
						}
					}
				} else if (eventType == 4) { // EVENT_SHOWN — open pause menu
					if (!busy) {
						disposeSound();
						retryFlag = true;
						requestScreen(11);
					}
				} else if (eventType == 5) { // EVENT_HIDDEN
					disposeSound();
				} else if (eventType == 3 && !retryFlag && canRetry) {
					// Leaving for gameplay or the main menu, not for a pause, clears the text page
					// state through resetGameFlags.
					resetGameFlags();
				}
				break;
			case 13: // sound options list
				if (eventType == 0) { // EVENT_ENTER
					beginMenu(2, optionsMenuIds, 5);
					removeMenuItem(62, true);
					setMenuIcons(2, 0);
					// Ids 28/29 and 30/31 are paired strings for the music and effect states; each
					// call swaps whichever of the pair is listed, so the list matches the current
					// flags.
					replaceMenuItem((musicOn ? 29 : 28), (musicOn ? 28 : 29));
					replaceMenuItem((sfxOn ? 31 : 30), (sfxOn ? 30 : 31));
					needsRedraw = true;
				}
				if (eventType == 3) { // EVENT_LEAVE — save selection
					savedSel[2] = menuSel;
				}
				if (eventType == 1) { // EVENT_UPDATE
					moveMenuSel();
					int releasedKey = firstReleasedKey();
					if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
						// The low 28 bits hold the string id; comparing with the id for the
						// current state tells which toggle is selected.
						if ((menuItems[menuSel] & 0xFFFFFFF) == (musicOn ? 28 : 29)) {
							musicOn = !musicOn;
							replaceMenuItem((musicOn ? 29 : 28), (musicOn ? 28 : 29));
							if (musicOn) {
								// sfxOn is raised for a moment so the confirm effect plays even
								// with effects off, then restored.
								if (!sfxOn) {
									sfxOn = true;
									playSound(8);
									sfxOn = false;
								} else {
									playSound(8);
								}
							} else {
								disposeSound();
							}
						} else if ((menuItems[menuSel] & 0xFFFFFFF) == (sfxOn ? 30 : 31)) {
							sfxOn = !sfxOn;
							replaceMenuItem((sfxOn ? 31 : 30), (sfxOn ? 30 : 31));
							if (sfxOn) {
								playSound(8);
							}
						}
					} else if (releasedKey == 19) {
						nextAction = 4;
						targetScreen = 11;
					}
					flushScreenAction(true);
				}
				if (eventType == 2) { // EVENT_DRAW — draw option list
					if (needsRedraw || repaintNeeded) {
						drawWorld();
						needsRedraw = false;
					}
					int frameColor = 0xffffff;
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0x000000);
					graphics.fillRect(5, 21, 118, 80);
					graphics.setColor(frameColor);
					graphics.drawRect(5, 21, 118, 80);
					drawMenuList(61);
					graphics.setClip(0, 0, 128, 128);
				}
				break;
			case 15: // gameplay
				if (eventType == 0) { // EVENT_ENTER
					selIndex = 0;
					scrollTop = 0;
					GameObject.heldId = -1;
					clearKeys();
					setMenuIcons(-1, -2);
					phase = 3;
					try {
						// The level music restarts when play begins from the loading screen, on a
						// restart, or on entering at the level's start section from anywhere but
						// the text pages and the pause menu; any exception from this check is
						// ignored.
						if ((prevScreen != 12 && prevScreen != 11 && levelId == levelStartIds[levelIndex]) || prevScreen == 4 || restartLevel) {
							restartLevel = false;
							disposeSound();
							playSound(2);
						}
					} catch (Exception e) {
					}

					pauseRequested = false;
				}
				if (eventType == 1) { // EVENT_UPDATE — run game objects and input
					if (!pauseRequested) {
						updateObjects();
					}
					int releasedKey;
					// Key 18, or a repaint forced while in play, pauses; the confirm sound gets
					// 600 ms before disposeSound stops it.
					if ((releasedKey = firstReleasedKey()) == 18 || (repaintNeeded && inGameFlag && !pauseRequested)) {
						playSound(8);
						if (sfxOn) {
							sleepMs(600);
						}
						pauseRequested = true;
						requestScreen(11);
						disposeSound();
					}
				}
				if (eventType == 2) { // EVENT_DRAW
					drawWorld();
				}
				if (eventType == 4) { // EVENT_SHOWN
					disposeSound();
					requestScreen(11);
				}
				if (eventType == 5) { // EVENT_HIDDEN
					disposeSound();
				}
				// Sound keeps playing only when the next screen is the text pages.
				if (eventType == 3 && nextScreenId != 12) disposeSound(); // EVENT_LEAVE — release sound
				break;
			case 16: // level exit animation
				if (eventType == 0) { // EVENT_ENTER
					if (busy) {
						busy = false;
					}
					canRetry = true;
					disposeSound();
					player.animation.start(7, 1, true);
					setMenuIcons(-1, -1);
				}
				if (eventType == 1) { // EVENT_UPDATE — move player to the screen centre
					// The next screen is requested once the animation has finished and the player
					// sits exactly at (64, 56).
					if (player.animation.isFinished() && player.clampX == 64 && player.clampY == 56) {
						requestScreen(17);
					}
					int moveSpeed = 2;
					// More than 20 pixels off vertically the player moves at speed 10, closer at
					// speed 2, so the approach slows at the end.
					if (Math.abs(player.clampY - 56) > 20) {
						moveSpeed = 10;
					}
					player.applyOffset(64, 56, moveSpeed);
					TileMap anim = player.animation;
					anim.posX = player.clampX;
					anim.posY = player.clampY;
				}
				if (eventType == 2) { // EVENT_DRAW
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 128);
					player.updateAnimation();
					player.animation.draw();
				}
				break;
			case 17: // death screen: retry / quit
				if (eventType == 0) { // EVENT_ENTER — pick death message
					if (busy) {
						busy = false;
					}
					canRetry = true;
					GameObject.lastId = -1;
					playSound(4);
					// Every entry to this screen counts one death in stats[3].
					stats[3]++;
					// With no lives left the message is string 39 and only quitting with key 19 is
					// offered; otherwise string 75 with both retry and quit.
					if (Player.lives <= 0) {
						currentText = getString(39);
						setMenuIcons(2, -1);
					} else {
						currentText = getString(75);
						setMenuIcons(7, 6);
					}
					textLayout = fonts[0].layout(currentText, 118);
				}
				// On difficulty 2 every exit from this screen costs a life, whether the player
				// retries or quits.
				if (eventType == 3 && difficulty == 2) { // EVENT_LEAVE
					Player.lives--;
				}
				if (eventType == 1) { // EVENT_UPDATE — handle retry input
					int releasedKey;
					if ((releasedKey = firstReleasedKey()) == 19 && bottomIcon != -1) {
						playSound(9);
						if (sfxOn) {
							sleepMs(600);
						}
						phase = 2;
						targetScreen = 6;
						requestScreen(4);
						clearKeys();
						GameObject.lastId = -1;
						GameObject.nextId = -1;
					} else if ((releasedKey == 18 || releasedKey == 5 || releasedKey == 11) && topIcon != -1) {
						playSound(8);
						if (sfxOn) {
							sleepMs(600);
						}
						restartLevel = true;
						GameObject.lastId = -1;
						setMenuIcons(-1, -1);
						// setupFresh goes through resetLevel, which replaces stats with a new
						// zeroed array, so time and deaths are saved around it and put back.
						int savedTime = stats[0];
						int savedDeaths = stats[3];
						GameObject.lastId = -1;
						GameObject.nextId = -1;
						setupFresh(false);
						stats[0] = savedTime;
						stats[3] = savedDeaths;
						requestScreen(15);
					}
				}
				if (eventType == 2) { // EVENT_DRAW — draw death text
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 128);
					if (Player.lives <= 0) {
						fonts[0].setPalette(1);
						fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 128 / 2, 0, -1, 3);
					} else {
						fonts[0].setPalette(1);
						fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 128 / 2, 0, -1, 3);
						if (difficulty == 2 && Player.lives > 0) {
							fonts[0].setPalette(0);
							fonts[0].drawText(graphics, getString(85) + ": " + Player.lives, 128 / 2, 96, 3);
						}
					}
				}
				break;
			case 18: // scrolling credits
				if (eventType == 0) { // EVENT_ENTER
					creditActive = false;
					needsRedraw = true;
					// lineStep is one text row; if it were 13, creditTop would be 7, creditLines
					// (128 - 14) / 13 * 13 = 104 and creditEnd 111.
					int lineStep = fonts[0].lineHeight + fonts[0].lineGap + 2;
					creditTop = 20 - lineStep;
					creditLines = (128 - (creditTop << 1)) / lineStep * lineStep;
					creditEnd = creditTop + creditLines;
					creditTimer = creditEnd * 1000;
					hardMode = false;
					if (fromMainMenu) setMenuIcons(2, -1);
					else setMenuIcons(-1, -1);
					// From the main menu only string 154 shows; otherwise string 152, ten blank
					// lines and then 154, with creditStop marking how far the first part must
					// scroll before leaving is allowed.
					if (prevScreen != 6) {
						creditActive = true;
						currentText = getString(152);
						currentText = currentText + "\n\n\n\n\n\n\n\n\n\n";
						textLayout = fonts[0].layout(currentText, 118);
						creditStop = textLayout[0] * (fonts[0].lineHeight + 1);
						creditStop = Math.abs(creditTimer / 1000 - creditStop) + creditTop;
						currentText = currentText + getString(154);
					} else {
						creditStop = 0;
						currentText = getString(154);
					}

					// Typographic apostrophes become plain ones before layout.
					currentText = currentText.replace('\u2019', '\'');
					String version = midlet.getAppProperty("MIDlet-Version");
					String[] args = {version};
					// substitute %sN placeholders with args[N]
					String text = currentText;
					String result = "";
					String formatted;
					// Each %s or %S followed by a digit N is replaced with args[N], here only the
					// MIDlet-Version property as argument 0; any other % sequence is copied
					// unchanged. For "V%s0" the result is "V" followed by the version string.
					if (text.indexOf('%') < 0) {
						formatted = text;
					} else {
						int lastPos = 0;
						int pos = 0;
						do {
							if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
								if (text.charAt(pos + 1) != 's' && text.charAt(pos + 1) != 'S') {
									pos++;
								} else {
									int argIndex = -1;
									if (pos + 2 < text.length()) {
										argIndex = text.charAt(pos + 2) - 48;
									}
									if (argIndex >= 0 && argIndex <= 9) {
										result = result + text.substring(lastPos, pos);
										result = result + args[argIndex];
										pos = lastPos = pos + 3;
									} else {
										pos++;
									}
								}
							} else {
								result = result + text.substring(lastPos);
								pos = -1;
							}
						} while (pos >= 0);
						formatted = result;
					}
					currentText = formatted;
					fonts[0].setPalette(0);
					textLayout = fonts[0].layout(currentText, 118);
					phaseTick = 96;
					creditTextHeight = textLayout[0] * (fonts[0].lineHeight + 1);
					break;
				}
				if (eventType == 1) { // EVENT_UPDATE — scroll credits / handle skip
					playSound(0);
					int pressedKey = firstPressedKey();
					int speed = 10;
					// Leaving is possible only once creditActive is clear: with key 19 when opened
					// from the main menu, with key 18 otherwise or in hardMode. Both set
					// victoryFlag, which makes the main menu restart its music.
					if (!creditActive && (pressedKey == 19 && !hardMode && fromMainMenu || pressedKey == 18 && (hardMode || !fromMainMenu))) {
						if (pressedKey == 19) {
							playSound(9);
						} else {
							playSound(8);
						}
						requestScreen(6);
						victoryFlag = true;
					}
					if (isHeld(2) || isHeld(14)) {
						speed = 20;
					}
					// phaseTick moves up toward minus the text height and wraps back to 96.
					if (phaseTick > -creditTextHeight) phaseTick -= speed;
					else phaseTick = 96;
					// creditTimer holds the scroll in thousandths: each update removes speed *
					// 100, so at speed 10 the text rises one pixel per update and two while key 2
					// or 14 is held.
					creditTimer -= speed * 100;
					break;
				}
				if (eventType == 2) { // EVENT_DRAW — render scrolling credit text
					if (needsRedraw || repaintNeeded) {
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 128, 128);
					}
					graphics.setClip(0, 20, 128, 88);
					// Only one text row is drawn into the wrap-around buffer per frame, at row
					// line * lineStep modulo bufferHeight, and the buffer is blitted once or twice
					// so its wrapped parts fill the area.
					int scrollY = creditTimer / 1000;
					int top = creditTop;
					int areaHeight = creditLines;
					int lineStep = fonts[0].lineHeight + fonts[0].lineGap + 2;
					int bufferHeight = creditLines / lineStep * lineStep;
					if (creditBuffer == null) {
						creditBuffer = Image.createImage(128, bufferHeight);
						creditGraphics = creditBuffer.getGraphics();
						creditGraphics.setColor(0x000000);
						creditGraphics.fillRect(0, 0, 128, bufferHeight);
					}
					short lineCount = textLayout[0];
					boolean finished;
					int line;
					// Once the row index passes the text plus one area of blank rows the credits
					// are over and the timer rewinds, looping them.
					if ((line = (creditEnd - scrollY) / lineStep) >= lineCount + creditEnd / lineStep) {
						finished = true;
					} else {
						int lineY = line * lineStep % bufferHeight;
						creditGraphics.setColor(0x000000);
						creditGraphics.setClip(0, lineY, 128, lineStep);
						creditGraphics.fillRect(0, lineY, 128, lineStep);
						fonts[0].drawWrapped(creditGraphics, currentText, textLayout, 64, lineY + 2 + 2, line, 1, 17);
						int offset = (scrollY - top) % bufferHeight;
						graphics.drawImage(creditBuffer, 0, offset + top, Graphics.TOP | Graphics.LEFT);
						if (offset + bufferHeight < areaHeight) {
							graphics.drawImage(creditBuffer, 0, offset + top + bufferHeight, Graphics.TOP | Graphics.LEFT);
						}
						finished = false;
					}
					if (finished) {
						creditTimer = creditEnd * 1000;
					}
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 128, 20);
					graphics.fillRect(0, 108, 128, 20);
					fonts[0].setPalette(0);
					// The back label appears once the first part has scrolled past creditStop, or
					// at once when opened from the main menu; at that moment the top icon is
					// switched on.
					if (creditTimer / 1000 < -creditStop || prevScreen == 6) {
						if (creditActive) {
							creditActive = false;
							setMenuIcons(-1, 0);
						}
						fonts[0].drawText(graphics, getString(59), 128 / 2, 10, 3);
					}
					graphics.setColor(0xA0A070);
					drawArrow(128 / 2, 111, 1, 5);
					needsRedraw = false;
					break;
				}
				if (eventType == 3) { // EVENT_LEAVE — clean up credits
					creditActive = false;
					creditBuffer = null;
					creditGraphics = null;
					fromMainMenu = false;
					clearKeys();
				}
				break;
			case 19: // level results
				updateResults(eventType);
				break;
			case 21: // level select
				updateLevelSelect(eventType);
				break;
			case 27: // difficulty select
				updateSettings(eventType);
				break;
			case 28: // start loading the selected level
				if (eventType == 0) { // EVENT_ENTER
					startedFromTitle = false;
					wasHidden = false;
					Player.lives = 3;
					nextAction = 1;
					targetScreen = 15;
					phase = 1;
					loadPending = false;
					// Save byte 11 remembers which level Continue starts.
					writeByte(saveData, 11, (byte) levelIndex);
					flushScreenAction(true);
				}
				break;
			case 29: // new game / continue choice
				updateNewGameChoice(eventType);
				break;
			case 30: // help pages
				if (eventType == 0) { // EVENT_ENTER
					setMenuIcons(2, -1);
					needsRedraw = true;
					menuSel = 0;
				}
				if (eventType == 1) { // EVENT_UPDATE — page through help
					int releasedKey;
					if ((releasedKey = firstReleasedKey()) == 19) {
						playSound(9);
						nextAction = 4;
						targetScreen = 8;
					} else if (releasedKey == 10 || releasedKey == 3) {
						// Adding 4 modulo 5 steps back one page with wrap-around, so page 0 goes
						// to page 4.
						menuSel += 4;
						menuSel %= 5;
						needsRedraw = true;
					} else if (releasedKey == 12 || releasedKey == 4) {
						menuSel++;
						menuSel %= 5;
						needsRedraw = true;
					}
					flushScreenAction(true);
				}
				if (eventType == 2 && (needsRedraw || repaintNeeded)) { // EVENT_DRAW
					graphics.setColor(0x297ACC);
					graphics.fillRect(0, 0, 128, 128);
					fonts[0].drawText(graphics, getString(57), 128 / 2, 7, 3);
					switch (menuSel) {
						case 0:
							currentText = getString(89);
							textLayout = fonts[0].layout(currentText, 100);
							fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 128 / 2, 0, -1, 3);
							break;
						case 1:
							currentText = getString(90);
							textLayout = fonts[0].layout(currentText, 100);
							fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 128 / 2, 0, -1, 3);
							break;
						case 2:
							currentText = getString(91);
							textLayout = fonts[0].layout(currentText, 100);
							fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 128 / 2, 0, -1, 3);
							break;
						case 3:
							currentText = getString(94);
							textLayout = fonts[0].layout(currentText, 100);
							fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 43, 0, -1, 3);
							currentText = getString(92);
							textLayout = fonts[0].layout(currentText, 100);
							fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 91, 0, -1, 3);
							break;
						case 4:
							currentText = getString(95);
							textLayout = fonts[0].layout(currentText, 100);
							fonts[0].drawWrapped(graphics, currentText, textLayout, 128 / 2, 128 / 2, 0, -1, 3);
							break;
						default:
							break;
					}
					// Page indicator such as <3/5>.
					currentText = "<" + (menuSel + 1) + "/" + 5 + ">";
					fonts[0].drawText(graphics, currentText, 128 / 2, 118, 17);
					needsRedraw = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs the single job for phaseTick in the current phase, then advances phaseTick and sets
	 * phaseDone when it reaches phaseLength. Because paint calls update then draw each frame, the
	 * loading bar redraws between jobs; steps with no case only pass time. Any exception is
	 * printed and loading carries on with the next step.
	 */
	private static void runLoadStep() {
		// Ids kept active from a previous level are dropped before loading.
		if (!isListEmpty()) {
			clearActiveIds();
		}
		try {
			if (phase == 0) {
				switch (phaseTick) {
					case 0:
						// The old string table is dropped, entry 0 of resource /EN is sought and
						// loadStrings parses it straight from resStream.
						String lang = "/EN";
						stringOffsets = null;
						stringBytes = null;
						stringCount = 0;
						loadResource(lang);
						seekResource(0);
						loadStrings(resStream);
						closeResource();
						break;
					case 1:
						loadResource("/2");
						break;
					case 2:
						// Steps 1 to 5 share resource /2, opened at step 1 and closed at step 5;
						// step 3 reads entry 0 after entry 1, so seekResource reopens the stream
						// for it.
						fonts[0] = loadFont(1, 255, false, false);
						break;
					case 3:
						short[] normalGlyphs = (short[]) readObject(0);
						fonts[0].setGlyphs(normalGlyphs);
						fonts[0].lineHeight = 10;
						fonts[0].setStyle(2);
						fonts[0].align = 3;
						break;
					case 5:
						closeResource();
						break;
					case 6:
						try {
							loadEffects();
						} catch (Exception e1) {
						}
						break;
					case 8:
						loadResource("/7");
						byte[] imageBytes = readEntry(0);
						logoImage = Image.createImage(imageBytes, 0, imageBytes.length);
						closeResource();
						break;
					default:
						break;
				}
			} else if (phase == 1) {
				switch (phaseTick) {
					case 0:
						logoImage = null;
						// loadPending comes from the results screen: the finished level's objects,
						// sprite sheets other than 7 and the map layer are freed before the next
						// level loads.
						if (loadPending) {
							loadPending = false;
							resetLevel(true);
							levelData = null;
							for (int i = 0; i < objects.length; i++) {
								if (objects[i] != null) {
									if (objects[i].animation != null) {
										objects[i].animation.reset();
									}
									objects[i] = null;
								}
							}
							GameObject.clearAll();
							objectCount = 0;
							player = null;
							for (int i = 0; i < 17; i++) {
								if (i != 7) {
									sprites[i] = null;
								}
							}
							specialSprite = null;
							TileMap.allocLayer(0, true);
						}
						loadResource("/9");
						int[] levelTimes = (int[]) readObject(0);
						// stats[5] takes the level's time from resource /9; level 5 skips this.
						if (levelIndex != 5) stats[5] = levelTimes[levelIndex];
						closeResource();
						break;
					case 1:
						loadResource("/10");
						if (levelIndex == 2 || levelIndex == 3) {
							specialSprite = loadFont(0, 1, true, true);
						} else if (levelIndex == 0 || levelIndex == 1) {
							specialSprite = loadFont(1, 1, true, true);
						} else {
							specialSprite = loadFont(2, 1, true, true);
						}
						closeResource();
						break;
					case 3:
						// Level resource /11 to /16 follows levelIndex. Arguments are evaluated
						// left to right, so entry 3 is read before 2 and seekResource reopens the
						// file for 2; entry 0, the object records, is kept in levelData for
						// loadLevelData and for restarts through setupFresh.
						loadResource("/" + (levelIndex + 11));
						TileMap.init(128, 113, 12, 12);
						TileMap.loadLayer(0, readEntry(3), readEntry(2), readEntry(4), specialSprite, true, 16, 1, 1);
						TileMap.clearColor = levelIndex < 3 ? 0x141414 : 0x1BCDF5;
						// mapRight and mapBottom become the largest scroll offsets: layer size
						// minus the 128 by 113 view.
						mapRight = TileMap.layerParams[0][5] - 128;
						mapBottom = TileMap.layerParams[0][6] - 113;
						byte[] data = readEntry(0);
						closeResource();
						levelData = data;
						break;
					case 5:
						loadLevelData();
						break;
					case 6:
						if (levelIndex != -1) {
							loadTileData();
						}
						break;
					case 7:
						loadResource("/6");
						spriteLoadMask |= 0x200;
						break;
					case 26:
						closeResource();
						break;
					case 27:
						break;
					case 28:
						// The next pointer is read before each call, so the walk survives a call
						// that unlinks the item.
						for (GameObject item = GameObject.listHeads[1], next = null; item != null; item = next) {
							next = item.nextInList[1];
							item.createAnimation();
							item.reset();
						}
						mapLeft = 0;
						mapTop = 0;
						// The start section is set up, its checkpoint written into saveData, byte
						// 1 marked to show a game exists and the 13-byte record saved, all before
						// the first camera and object update.
						setupLevelView(levelStartIds[levelIndex]);
						saveProgress(levelStartIds[levelIndex], -1);
						writeByte(saveData, 1, (byte) 1);
						writeSaveRecord();
						updateCamera();
						updateObjects();
						cameraReset = true;
						inGameFlag = false;
						levelId = levelStartIds[levelIndex];
						break;
					default:
						// Ticks 8 to 25 load sprite sheet (tick - 8) if its bit in spriteLoadMask is
						// set; loadSprite skips sheets already loaded.
						if (phaseTick >= 8 && phaseTick < 26 && (phaseTick - 8) < 17 && (spriteLoadMask & (1 << (phaseTick - 8))) != 0L) {
							// With bits 1, 8 and 9 set, steps 9, 16 and 17 load sheets 1, 8 and 9;
							// sheet 7 is requested each time but only the first call loads it.
							loadSprite(7);
							loadSprite(phaseTick - 8);
						}
						break;
				}
			} else if (phase == 2) {
				switch (phaseTick) {
					case 0:
						resetLevel(true);
						break;
					case 1:
						levelData = null;
						for (int i = 0; i < objects.length; i++) {
							if (objects[i] != null) {
								if (objects[i].animation != null) {
									objects[i].animation.reset();
								}
								objects[i] = null;
							}
						}
						GameObject.clearAll();
						objectCount = 0;
						player = null;
						break;
					case 2:
						for (int i = 0; i < 17; i++) {
							if (i != 7) {
								sprites[i] = null;
							}
						}
						break;
					case 3:
						specialSprite = null;
						TileMap.allocLayer(0, true);
						break;
					case 4:
						loadResource("/7");
						byte[] imageBytes = readEntry(0);
						logoImage = Image.createImage(imageBytes, 0, imageBytes.length);
						closeResource();
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!phaseDone && ++phaseTick >= phaseLength) {
			phaseDone = true;
		}
	}

	/**
	 * Reads the collision polygons of the current level from resource /3 and turns each into a
	 * type 12 GameObject appended after the level objects. Layout, all little-endian shorts:
	 * polygon count, ids per polygon, then for each polygon its ids, a vertex count and the x,y
	 * pairs.
	 */
	private static void loadTileData() {
		loadResource("/3");
		byte[] data = readEntry(levelIndex);
		int offset = 0;
		short count = readShort(data, 0);
		offset += 2;
		short idsPerTile = readShort(data, 2);
		offset += 2;
		tileVerts = new int[count][];
		tileIds = new int[count];
		tileEdges = new int[count][];
		for (int i = 0; i < count; i++) {
			// Every id is read to advance the offset, but only the last one of each polygon is
			// kept.
			for (int j = 0; j < idsPerTile; j++) {
				tileIds[i] = readShort(data, offset);
				offset += 2;
			}
			short vertexCount = readShort(data, offset);
			offset += 2;
			tileEdges[i] = new int[vertexCount - 1];
			int coordCount = vertexCount << 1;
			tileVerts[i] = new int[coordCount];
			short originX = 0;
			short originY = 0;
			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;
			for (int j = 0; j < coordCount; j += 2) {
				short vx = readShort(data, offset);
				offset += 2;
				short vy = readShort(data, offset);
				offset += 2;
				if (j == 0) {
					originX = vx;
					originY = vy;
				}
				minX = Math.min(vx, minX);
				maxX = Math.max(vx, maxX);
				// Coordinates are stored relative to the first vertex and shifted into 8.8 fixed
				// point: vertex (30, 20) with first vertex (10, 20) becomes (5120, 0).
				tileVerts[i][j] = vx - originX << 8;
				minY = Math.min(vy, minY);
				maxY = Math.max(vy, maxY);
				tileVerts[i][j + 1] = vy - originY << 8;
				int edge;
				// By precedence this is (2j - 2) >> 2: j = 0 gives -1 and no edge, j = 2 edge 0, j
				// = 4 edge 1, so edge k runs from vertex k to k + 1.
				if ((edge = j - 2 + j >> 2) >= 0) {
					int angle = atan2Fixed(tileVerts[i][j] - tileVerts[i][j - 2], tileVerts[i][j + 1] - tileVerts[i][j - 1]);
					tileEdges[i][edge] = angle;
				}
			}
			// Definition of the polygon object: slot 1 is the next id after the level objects, 2
			// and 3 the first vertex, 7 the polygon index, and 8 to 11 a box around the vertices
			// with one pixel of margin, at least 1 wide and high. Vertices (10,20), (30,20),
			// (30,40) give the box -1, -1, 22, 22.
			short[] info = new short[12];
			info[0] = 12;
			info[1] = (short) (idBase + objectCount);
			info[2] = originX;
			info[3] = originY;
			info[4] = 2048;
			info[7] = (short) i;
			info[8] = (short) (minX - originX - 1);
			info[9] = (short) (minY - originY - 1);
			info[10] = (short) (maxX - minX + 2);
			info[11] = (short) (maxY - minY + 2);
			info[10] = (short) Math.max(info[10], 1);
			info[11] = (short) Math.max(info[11], 1);
			GameObject obj = GameObject.create(12, 1, info);
			objects[objectCount++] = obj;
		}
		closeResource();
	}

	/**
	 * Builds an Animation from entry resIndex of the open resource. With setFlags only images
	 * whose bit is set in layerMask are built, so mask 1 builds image 0 alone, and finish runs
	 * only when both flags are set. An empty entry gives null.
	 */
	private static Animation loadFont(int resIndex, int layerMask, boolean setFlags, boolean finalize) {
		byte[] data = readEntry(resIndex);
		if (data.length == 0) {
			return null;
		}
		Animation anim = new Animation();
		anim.load(data, 0);
		if (setFlags) {
			for (int i = 0; i < anim.imageCount; i++) {
				if (((layerMask >> i) & 1) != 0) anim.buildImages(i, 0, -1);
			}
		}
		if (setFlags && finalize) anim.finish();
		return anim;
	}

	/**
	 * Loads sheet index from the open resource only once; a sheet already present is kept, so
	 * callers may repeat the call.
	 */
	private static void loadSprite(int index) {
		if (sprites[index] != null) {
			return;
		}
		sprites[index] = new Animation();
		sprites[index].load(readEntry(index), 0);
		sprites[index].buildImages(0, 0, -1);
		sprites[index].finish();
	}

	/**
	 * The first argument sets bottomIcon and the second topIcon.
	 */
	private static void setMenuIcons(int bottom, int top) {
		topIcon = top;
		bottomIcon = bottom;
	}

	/**
	 * topIcon is drawn at x 2 and bottomIcon at x 108 from sheet 7; code -2 uses frame 16 at y 126
	 * instead of 128, and codes outside the known set draw nothing.
	 */
	private static void drawMenuIcons() {
		if (topIcon != -1) {
			if (topIcon == -2) {
				sprites[7].drawFrame(graphics, 16, 2, 126, 0, 0, 0);
			} else {
				int iconFrame = -1;
				if (topIcon != 0 && topIcon != 1 && topIcon != 6) {
					if (topIcon == 5) {
						iconFrame = 19;
					} else if (topIcon == 7) {
						iconFrame = 20;
					} else if (topIcon == 2) {
						iconFrame = 18;
					}
				} else {
					iconFrame = 17;
				}
				if (iconFrame > -1) {
					sprites[7].drawFrame(graphics, iconFrame, 2, 128, 0, 0, 0);
				}
			}
		}
		if (bottomIcon != -1) {
			if (bottomIcon == -2) {
				sprites[7].drawFrame(graphics, 16, 118, 126, 0, 0, 0);
				return;
			}
			int iconFrame = -1;
			if (bottomIcon != 0 && bottomIcon != 1 && bottomIcon != 6) {
				if (bottomIcon == 5) {
					iconFrame = 19;
				} else if (bottomIcon == 7) {
					iconFrame = 20;
				} else if (bottomIcon == 2) {
					iconFrame = 18;
				}
			} else {
				iconFrame = 17;
			}
			if (iconFrame > -1) {
				sprites[7].drawFrame(graphics, iconFrame, 108, 128, 0, 0, 0);
			}
		}
	}

	/**
	 * Copies the item ids into menuItems and restores the selection from savedSel[2], scrolling so
	 * it falls inside the five visible rows; a saved value past the item count falls back to 0.
	 */
	private static void beginMenu(int menuId, int[] items, int visible) {
		menuCount = items.length;
		for (int i = 0; i < menuCount; i++) {
			menuItems[i] = items[i];
		}
		int visibleRows = 5;
		int savedKey = 2;
		menuScroll = 0;
		menuVisible = visibleRows;
		menuSel = savedKey < 0 ? 0 : savedSel[savedKey];
		if (menuSel > menuCount) {
			menuSel = 0;
		}
		if (menuSel > menuVisible - 1) {
			menuScroll = menuSel - (menuVisible - 1);
		}
	}

	private static void removeMenuItem(int itemId, boolean shift) {
		boolean removed = false;
		for (int i = 0; i < menuCount; i++) {
			if (menuItems[i] == 62) {
				menuItems[i] |= Integer.MIN_VALUE;
				removed = true;
			}
			if (removed) {
				menuItems[i] = menuItems[i + 1];
			}
		}
		if (removed) {
			menuCount--;
			if (menuSel > menuCount) {
				menuSel = 0;
			}
			if (menuSel > menuVisible - 1) {
				menuScroll = menuSel - (menuVisible - 1);
			}
		}
	}

	/**
	 * Changes only the first item equal to oldId, and only while it is enabled, since the
	 * comparison includes the flag bit.
	 */
	private static void replaceMenuItem(int oldId, int newId) {
		for (int i = 0; i < menuCount; i++) {
			if (menuItems[i] == oldId) {
				menuItems[i] = newId;
				menuDirty = true;
				return;
			}
		}
	}

	/**
	 * Moves the selection on a released up key (1 or 8) or down key (2 or 14), wrapping at both
	 * ends and skipping disabled items, and adjusts menuScroll so the selection stays among the
	 * visible rows. Going up from item 0 of 7 with 5 visible selects item 6 with scroll 2.
	 */
	private static void moveMenuSel() {
		int activeKey = firstReleasedKey();
		if (activeKey == 1 || activeKey == 8) {
			do {
				menuSel--;
				if (menuSel < menuScroll) {
					menuScroll--;
				}
				if (menuSel < 0) {
					menuSel = menuCount - 1;
					menuScroll = Math.max(0, menuCount - menuVisible);
				}
			} while ((menuItems[menuSel] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			menuDirty = true;
		}
		if (activeKey == 2 || activeKey == 14) {
			do {
				menuSel++;
				if (menuSel > menuScroll + menuVisible - 1) {
					menuScroll++;
				}
				if (menuSel == menuCount) {
					menuSel = 0;
					menuScroll = 0;
				}
			} while ((menuItems[menuSel] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

			menuDirty = true;
		}
	}

	/**
	 * Action codes: 4 goes to targetScreen, 1 to the loading screen, 2 opens the dialog overlay, 3
	 * closes it. The action is always cleared.
	 */
	private static boolean flushScreenAction(boolean consume) {
		if (nextAction == 4) {
			requestScreen(targetScreen);
		} else if (nextAction == 1) {
			requestScreen(4);
		} else if (nextAction == 2) {
			fadeOut = true;
		} else if (nextAction == 3) {
			fadeOut = false;
			needsRedraw = true;
		}
		nextAction = 0;
		return true;
	}

	/**
	 * Draws up to menuVisible items around y 61, 14 pixels apart (28 on screen 27), with arrows
	 * above and below; disabled items use palette 1 and the selected one sits on a mirrored
	 * gradient bar. With two items the first row is at 61 - 7 = 54.
	 */
	private static void drawMenuList(int centerY) {
		int yPos = 61 - (Math.min(menuCount, menuVisible) - 1) * 7;
		graphics.setColor(0xA0A070);
		if (saveData[difficulty == 1 ? 8 : 9] != -1 || screenId != 8) {
			drawArrow(128 / 2, yPos - 10, 0, 5);
		}
		for (int i = 0; i < Math.min(menuCount, menuVisible); i++) {
			int optionIndex = (menuScroll + i) % menuCount;
			if (optionIndex >= 0) {
				String rawText = getString(menuItems[optionIndex] & 0xFFFFFFF);
				fonts[0].setText(rawText.toUpperCase());
				if ((menuItems[optionIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
					fonts[0].setPalette(1);
				} else if (i + menuScroll == menuSel) {
					fonts[0].setPalette(0);
					fonts[0].setText(rawText);
					graphics.setColor(0x44AAEE);
					drawGradientRect(2, yPos - 8, 62, 14, 0x572CBC, 0x100570, 4);
					drawGradientRect(64, yPos - 8, 62, 14, 0x572CBC, 0x100570, 8);
				} else {
					fonts[0].setPalette(0);
				}
				fonts[0].drawText(graphics, rawText.toUpperCase(), 128 / 2, yPos, 3);
			}
			yPos += 14;
			if (screenId == 27) {
				yPos += 14;
			}
		}
		yPos -= 14;
		if (screenId == 27) {
			yPos -= 14;
		}
		graphics.setColor(0xA0A070);
		if (saveData[difficulty == 1 ? 8 : 9] != -1 || screenId != 8) drawArrow(128 / 2, yPos + 7, 1, 5);
	}

	/**
	 * Sets up a kind 0 notice with no id, laid out 126 pixels wide; nextAction 2 must then open
	 * the overlay.
	 */
	private static void showText(String text) {
		dialogKind = 0;
		dialogId = -1;
		dialogText = text;
		textLayout = fonts[0].layout(dialogText, 126);
		fonts[0].setText(dialogText);
		needsRedraw = true;
	}

	/**
	 * Sets up a kind 1 dialog from string id, laid out 124 pixels wide; result is the initial
	 * answer and yesNo lets key 19 decline. Callers open the overlay by setting fadeOut, directly
	 * or through nextAction 2.
	 */
	private static void showDialog(int id, int result, boolean yesNo) {
		dialogKind = 1;
		dialogYesNo = yesNo;
		dialogId = id;
		dialogText = getString(id);
		dialogResult = result;
		textLayout = fonts[0].layout(dialogText, 124);
		fonts[0].setText(dialogText);
		needsRedraw = true;
	}

	/**
	 * Turns the play time into seconds and adds one rank point per goal met: under 120 seconds,
	 * stats[1] above 65, stats[1] above 12 and no deaths. 100 seconds with stats[1] at 70 and no
	 * deaths gives 4 points, shown as S; only stats[1] at 20 gives 1, shown as C.
	 */
	private static void updateStatsOnce() {
		stats[0] /= 1000;

		if (stats[0] < 120) stats[4]++;
		if (stats[1] > 65) stats[4]++;
		if (stats[1] > 12) stats[4]++;
		if (stats[3] == 0) stats[4]++;
	}

	private static void drawLabel(int left, int top, String text, int w, int y, int side) {
		fonts[0].setPalette(0);
		fonts[0].drawText(graphics, text, 128 / 2, y, 3);
	}

	/**
	 * Draws a small triangle: orientation 0 up, 1 down, 2 left, 3 right.
	 */
	private static void drawArrow(int x, int y, int orientation, int width) {
		// For orientations 0 and 1 each row is two pixels narrower than the last, from 11 pixels
		// down to 1, so the triangle is six rows tall, stacked upward for 0 and downward for 1.
		int curX;
		int curY;
		int endY;
		if (orientation == 0 || orientation == 1) {
			curX = 64 - 5;
			curY = y;
			endY = 64 + 5;
			while (curX <= endY) {
				graphics.drawLine(curX, curY, endY, curY);
				curX++;
				endY--;
				curY += orientation == 0 ? -1 : 1;
			}
		} else {
			curX = 64;
			curY = y - 5;
			endY = y + 5;
			while (curY <= endY) {
				graphics.drawLine(curX, curY, curX, endY);
				curY++;
				endY--;
				curX += orientation == 2 ? -1 : 1;
			}
		}
	}

	/**
	 * Reads sound entries 0 to 9 of resource /4 into soundData, which playSound indexes by sound
	 * id; a failure prints its stack trace and the resource is closed either way.
	 */
	private static void loadEffects() {
		loadResource("/4");
		try {
			if (soundData == null) {
				soundData = new byte[11][];
			}

			for (int i = 0; i < 10; i++) {
				soundData[i] = readEntry(i);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		closeResource();
	}

	public static void stopSounds() {
		disposeSound();
	}

	/**
	 * Stops and releases the current sound, then creates a fresh one and clears currentSound,
	 * which also lifts playSound's throttle; screens call this first when a sound must start at
	 * once.
	 */
	private static void disposeSound() {
		if (sound != null) {
			try {
				sound.stop();
				sound.release();
				sound = null;
				System.gc();

				sound = new Sound(0, 1L);
				currentSound = -1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sound ids 0 to 4 are music and gated by musicOn; sfxOn gates the rest.
	 */
	private static boolean isMusicTrack(int index) {
		return index >= 0 && index <= 4;
	}

	/**
	 * Drops the request when its category is off or while the current sound's soundDelays entry
	 * has not elapsed: after sound 0 starts, every request in the next 15000 ms is ignored, while
	 * after effect 8 another sound may play after 600 ms. Otherwise the old sound is disposed and
	 * the new data loaded and played once.
	 */
	public static void playSound(int soundId) {
		if (soundId < 0 || (!musicOn && !sfxOn)) {
			return;
		}
		if (!musicOn && isMusicTrack(soundId)) {
			return;
		}
		if (!sfxOn && !isMusicTrack(soundId)) {
			return;
		}
		if (soundId >= 0) {
			try {
				if (currentSound > -1 && (System.currentTimeMillis() - lastSoundTime) < soundDelays[currentSound]) {
					return;
				}
				disposeSound();
				lastSoundTime = System.currentTimeMillis();
				sound.init(soundData[soundId], 1);
				sound.play(1);
				currentSound = soundId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the map, the visible objects and the HUD.
	 */
	private static void drawWorld() {
		// Draws the 128 by 113 area below the 15-pixel HUD, then the HUD and, during gameplay, the
		// target's health bar.
		graphics.setClip(0, 15, 128, 113);
		// During a shake the play area is blacked out; while paused the decrement is undone so the
		// count holds.
		if (shakeTicks-- > 0) {
			if (pauseRequested) {
				shakeTicks++;
			}
			graphics.setClip(0, 0, 128, 128);
			drawHud();
			graphics.setColor(0);
			graphics.fillRect(0, 15, 128, 113);
			return;
		}
		TileMap.drawMap(graphics, 0, 15, 0);
		if (!skipFrame) {
			GameObject.removeAll(4);
			// 3840 is 15 << 8, shifting the 8.8 view rectangle by the HUD height before the
			// visibility test.
			camBounds[1] += 3840;
			camBounds[3] += 3840;
			// List 4 is rebuilt from list 3 objects that have an animation, carry none of the
			// flags in 0xC000008 and overlap the view; only list 4 is drawn.
			GameObject item = GameObject.listHeads[3];
			while (item != null) {
				GameObject next = item.nextInList[3];
				if ((item.flags & 0xC000008) != 0) {
					item = next;
					continue;
				}
				if (item.animation != null && overlapsView(item.toWorldBounds(item.bounds))) {
					GameObject.addToList(item, 4);
				}
				item = next;
			}
		}
		GameObject.updateSpritePositions(4);
		graphics.setClip(0, 0, 128, 128);
		if (screenId != 26) {
			drawHud();
		}
		if (target != null && target.health > 0 && screenId == 15) {
			graphics.setColor(0xF8B848);
			// Bar width is the target's health share of 80 pixels: 30 of 60 health gives 40.
			graphics.fillRect(24, 116, target.health * 80 / target.maxHealth, 10);
			graphics.setColor(0xffffff);
			graphics.drawRect(24, 116, 80, 10);
		}
	}

	/**
	 * Creates every object from the level records: each is a count byte followed by that many
	 * little-endian shorts, the first being the type. Type 0 goes through Player.create and
	 * becomes the player when its definition[7] is 0. The objects are then sorted by id, which
	 * also sets idBase.
	 */
	private static void loadLevelData() {
		spriteLoadMask = (1L << 1) | (1L << 8);
		objects = new GameObject[750];
		objectCount = 0;
		GameObject.clearAll();
		int off = 0;
		while (off < levelData.length) {
			byte len = levelData[off++];
			short[] info = new short[len];
			for (int i = 0; i < len; i++) {
				// The high byte keeps its sign, so bytes 0x10 and 0xFF give -240.
				info[i] = (short) ((levelData[off++] & 0xFF) + (levelData[off++] << 8));
			}
			short t = info[0];
			GameObject obj;
			if (info[0] == 0) {
				obj = Player.create(t, 1, info);
				if (obj.definition[7] == 0) {
					player = (Player) obj;
				}
			} else {
				obj = GameObject.create(t, 1, info);
			}
			objects[objectCount++] = obj;
		}

		sortObjects(0);
	}

	/**
	 * Appends a type 50 object using sheet 8 with id idBase + objectCount, so it sorts last
	 * without a re-sort, and links it into list 1; setupLevelView releases type 50 objects when
	 * the section changes.
	 */
	public static GameObject spawnObject(int x, int y, int damage, int type) {
		GameObject obj = new GameObject();
		obj.id = idBase + objectCount;
		objects[objectCount++] = obj;
		obj.type = 50;
		obj.animation = new TileMap(sprites[8], 0, 0);
		obj.flags |= 0x80000020;
		obj.fixedX = 0;
		obj.fixedY = 0;
		obj.reset();
		obj.clearMotion();
		obj.activate();
		obj.setState(0);
		GameObject.addToList(obj, 1);
		obj.addFlag(128);
		return obj;
	}

	/**
	 * One game update: adds 100 to the play time, decides which section objects are active, runs
	 * GameObject physics on list 3 and moves the camera. 1500 updates give 150000, shown as 2:30
	 * after updateStatsOnce.
	 */
	private static void updateObjects() {
		stats[0] += 100;

		if (skipFrame) {
			skipFrame = false;
		} else {
			GameObject obj = GameObject.listHeads[2];
			while (obj != null) {
				GameObject nextObj = obj.nextInList[2];
				// Objects with flag 0x80 are activated wherever they are.
				if ((obj.flags & 0x80) != 0) {
					obj.activate();
					obj = nextObj;
					continue;
				}
				// On screen, objects of the listed types without the blocking flags are activated
				// and those with 0x8000000 deactivated; off screen, only ids in the active list
				// stay active.
				if (isOnScreen(obj)) {
					if ((obj.flags & 0xC000020) == 0 && (obj.flags & 0x2000000) == 0 && (obj.type == 12 || obj.type == 13 || obj.type == 0 || obj.type == 50 || obj.type == 14 || obj.type == 17 || obj.type == 11 || obj.type == 16)) {
						obj.activate();
					} else if ((obj.flags & 0x8000000) != 0) {
						obj.deactivate(false);
					}
				} else if (indexOfActive(obj.id) == -1) {
					obj.deactivate(false);
				}
				obj = nextObj;
			}
		}
		GameObject.updatePhysics(3);

		updateCamera();
	}

	public static boolean isFollowing() {
		return followPlayer;
	}

	/**
	 * Switches to the section of start object startId: definition slots 2 and 3 give its top-left,
	 * 5 and 6 its size, and 1 in slot 4 turns on follow mode, stopping the player and starting
	 * music 1. Old section objects are deactivated, spawned type 50 ones released, and list 2
	 * refilled from list 1 with the player and every object overlapping the section, each moved
	 * back to its spawn point.
	 */
	public static void setupLevelView(int startId) {
		GameObject startObj = findObject(startId);
		mapLeft = startObj.definition[2];
		mapRight = mapLeft + startObj.definition[5];
		mapTop = startObj.definition[3];
		mapBottom = mapTop + startObj.definition[6];
		cameraReset = true;
		GameObject.selectionAllowed = false;
		if (startObj.definition[4] == 1) {
			followPlayer = true;
			if (player != null) {
				clearKeys();
				player.speedX = 0;
				player.speedY = 0;
				player.addFlag(4096);
			}
			playSound(1);
		} else {
			followPlayer = false;
		}
		GameObject item = GameObject.listHeads[2];
		GameObject next = null;

		while (item != null) {
			next = item.nextInList[2];
			if (item.type == 50) {
				releaseObject(item);
			} else {
				item.deactivate(false);
			}
			item = next;
		}

		item = GameObject.listHeads[1];
		GameObject.removeAll(2);
		// Section rectangle in 8.8 fixed point, to compare with the objects' world bounds.
		int[] lockBounds = new int[]{mapLeft << 8, mapTop << 8, mapRight << 8, mapBottom << 8};
		for (; item != null; item = item.nextInList[1]) {
			int[] itemBounds = item.toWorldBounds(item.bounds);
			if (item.type != 14 && item.type != 50
					&& (item.type == 0 || rectsOverlap(itemBounds[0], itemBounds[1], itemBounds[2], itemBounds[3], lockBounds[0], lockBounds[1], lockBounds[2], lockBounds[3]))) {
				GameObject.addToList(item, 2);
				item.fixedX = item.definition[2] << 8;
				item.fixedY = item.definition[3] << 8;
			}
		}
	}

	/**
	 * Places the player beside entrance object targetId: 8 pixels (2048) left of its x when bit 0
	 * of definition[4] is clear, past its far edge otherwise, and at its vertical middle. Bit 0x40
	 * also deactivates section objects of type 13 whose definition[8] is 17 or 21. A negative id
	 * does nothing.
	 */
	public static void followObject(int targetId) {
		if (targetId < 0) {
			return;
		}
		GameObject entrance = findObject(targetId);
		if ((entrance.definition[4] & 1) == 0) {
			player.fixedX = (entrance.definition[2] << 8) - 2048;
		} else {
			player.fixedX = (entrance.definition[2] + entrance.definition[6] << 8) + 2048;
		}
		if ((entrance.definition[4] & 0x40) == 0x40) {
			for (GameObject item = GameObject.listHeads[2]; item != null; item = item.nextInList[2]) {
				if (item.type == 13 && (item.definition[8] == 17 || item.definition[8] == 21)) {
					item.deactivate(true);
				}
			}
		}
		player.fixedY = (entrance.definition[3] + (entrance.definition[7] >> 1)) << 8;
		player.setState(0);
		entrance.deactivate(true);
	}

	/**
	 * Reset level state. If isInitialSetup, the map limits are cleared instead of read from the map.
	 */
	private static void resetLevel(boolean isInitialSetup) {
		lockedObject = null;
		target = null;
		GameObject.allowAction = true;
		GameObject.blocker = null;
		energyNow = 0;
		statB = 0;
		statA = 0;
		statB = 0;
		camBounds = new int[4];
		camY = 0;
		camX = 0;
		cameraTargetY = 0;
		cameraTargetX = 0;
		cameraOffsetY = 0;
		cameraOffsetX = 0;
		mapLeft = 0;
		mapTop = 0;
		cameraShake = 0;
		// A new stats array is created, so code that keeps values across a reset must copy them
		// out first, as the death screen does.
		stats = new int[6];
		if (isInitialSetup) {
			mapRight = 0;
			mapBottom = 0;
		} else {
			mapRight = TileMap.layerParams[0][5] - 128;
			mapBottom = TileMap.layerParams[0][6] - 113;
		}
	}

	/**
	 * Recreates all objects from the stored level data and restarts the level.
	 */
	private static void setupFresh(boolean preserveScore) {
		// Rebuilds the level from the levelData bytes kept since loading: objects first, so
		// sorting sets idBase, then polygons, whose ids follow. Every object is reset, level state
		// cleared, difficulty reread and the start section entered; a nextId left by that setup is
		// copied into lastId. The closing update with cameraReset makes the camera jump into
		// place.
		clearActiveIds();
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null)
				objects[i] = null;
		}
		GameObject.clearAll();
		objectCount = 0;
		player = null;
		loadLevelData();
		if (levelIndex != -1) {
			loadTileData();
		}
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) objects[i].reset();
		}
		GameObject.nextId = -1;
		resetLevel(false);
		readDifficulty();
		setupLevelView(levelStartIds[levelIndex]);
		saveProgress(levelStartIds[levelIndex], -1);
		if (GameObject.nextId != -1) {
			GameObject.lastId = GameObject.nextId;
		}
		updateObjects();
		cameraReset = true;
	}

	public static boolean isListEmpty() {
		if (activeCount > 0) return false;
		return true;
	}

	/**
	 * Empties the list and fills all ten slots with -1.
	 */
	public static void clearActiveIds() {
		if (activeIds == null)
			activeIds = new int[10];
		activeCount = 0;
		for (int i = 0; i < 10; i++)
			activeIds[i] = -1;
	}

	private static int indexOfActive(int id) {
		for (int i = 0; i < activeCount; i++) {
			if (activeIds[i] == id) return i;
		}
		return -1;
	}

	/**
	 * Duplicates are ignored and additions beyond ten are dropped.
	 */
	public static void addActiveId(int id) {
		if (indexOfActive(id) == -1 && activeCount < 10) {
			activeIds[activeCount++] = id;
		}
	}

	/**
	 * Later ids shift down one slot, so removing 7 from 3, 7, 9 leaves 3, 9.
	 */
	public static void removeActiveId(int id) {
		if (isListEmpty()) return;
		int pos = indexOfActive(id);
		if (pos > -1) {
			int i = pos;
			for (; i < activeCount - 1; i++) {
				activeIds[i] = activeIds[i + 1];
			}
			activeIds[i] = -1;
			activeCount--;
		}
	}

	public static boolean overlapsView(int[] box) {
		return rectsOverlap(box[0], box[1], box[2], box[3], camBounds[0], camBounds[1], camBounds[2], camBounds[3]);
	}

	/**
	 * Collision polygons (type 12) test their bounds against the view enlarged by 200 pixels on
	 * every side; other objects need a Manhattan distance under 200 from the view centre (camX +
	 * 64, camY + 56) to their rounded pixel position. Camera (200, 50) and object (300, 100) give
	 * 36 + 6 = 42, so it counts.
	 */
	public static boolean isOnScreen(GameObject obj) {
		if (obj.type == 12) {
			int[] bounds = obj.toWorldBounds(obj.bounds);
			int bufferX = 200 << 8;
			return rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], camBounds[0] - bufferX, camBounds[1] - bufferX, camBounds[2] + bufferX, camBounds[3] + bufferX);
		}
		int dx = camX + 64 - ((obj.fixedX + 128) >> 8);
		int dy = camY + 56 - ((obj.fixedY + 128) >> 8);
		if (Math.abs(dx) + Math.abs(dy) < 200) return true;
		return false;
	}

	/**
	 * A null focus keeps the current one, or picks the player when none is set, and snaps the
	 * camera; a different focus also snaps it, while the same focus again changes nothing.
	 */
	static void setCameraFocus(GameObject focus, boolean instant) {
		if (focus == null) {
			cameraReset = true;
			if (cameraFocus == null) {
				cameraFocus = player;
			}
		} else {
			if (focus != cameraFocus) {
				cameraFocus = focus;
				cameraReset = true;
			}
		}
	}

	/**
	 * Moves the last object into the freed slot and re-sorts from the slot before it to keep ids
	 * ascending, then unlinks the object from every list it is queued in.
	 */
	public static void releaseObject(GameObject obj) {
		for (int i = objectCount; --i > 0; ) {
			if (objects[i] == obj) {
				objects[i] = objects[--objectCount];
				objects[objectCount] = null;
				sortObjects(i - 1);
				break;
			}
		}
		for (int i = 0; i < obj.queued.length; i++) {
			if (obj.queued[i]) obj.removeFromList(i);
		}
	}

	/**
	 * Exchange sort from startIndex: each position swaps with any later object holding a smaller
	 * id. Ten objects with ids 5 to 14 give idBase 14 - 10 + 1 = 5; ids 5, 6, 8 give 6.
	 */
	private static void sortObjects(int startIndex) {
		for (int i = startIndex; i < objectCount - 1; i++) {
			for (int j = i; j < objectCount; j++) {
				if (objects[i].id > objects[j].id) {
					GameObject tmp = objects[i];
					objects[i] = objects[j];
					objects[j] = tmp;
				}
			}
		}
		// idBase is the id the first object would have if ids ran without gaps; findObject uses
		// it as a lower bound.
		idBase = objects[objectCount - 1].id - objectCount + 1;
	}

	/**
	 * Binary search whose bounds come from the id: the upper bound is index id and the lower id -
	 * idBase - 1. Bounds move to mid, not past it, so the search ends when the midpoint stops
	 * changing. With ids 5 to 14, finding 9 checks indices 9, 6 and then 4, where it matches. Ids
	 * of 0 or less give null.
	 */
	public static GameObject findObject(int id) {
		if (id <= 0) return null;
		int high = Math.min(objectCount - 1, id);
		int low = Math.max(0, id - idBase - 1);
		int mid = high;
		while (low <= high) {
			int cmp;
			if ((cmp = objects[mid].id) > id) high = mid;
			else if (cmp < id) low = mid;
			else return objects[mid];

			if (mid == (low + high) >> 1) return null;
			mid = (low + high) >> 1;
		}

		return null;
	}

	/**
	 * Aims so the focus sits at (64, 56) of the 128 by 113 view, clamps the aim to the section,
	 * then moves with accelerated, speed-limited steps, or jumps there when cameraReset is set.
	 * The view rectangle is stored in camBounds and the map scroll follows with camY + 15.
	 */
	private static void updateCamera() {
		maxStepX = 6;
		maxStepY = 6;
		// Following the player, the step limit is twice GameObject.perTick(76800) rounded to
		// pixels.
		if (cameraFocus == player) {
			maxStepX = ((GameObject.perTick(76800) + 128) >> 8) << 1;
			maxStepY = ((GameObject.perTick(76800) + 128) >> 8) << 1;

			int px = player.fixedX;
			int feetBottomY = player.toWorldBounds(player.bounds)[3];

			// The horizontal lead is 5 pixels toward the facing side, or 45 in states 6 and 2
			// while the player has a blocker outside follow mode.
			if (player.hasBlocker() && !followPlayer) {
				if (player.state != 6 && player.state != 2) {
					cameraTargetX = (px + ((player.isFacingLeft() ? -5 : 5) << 8) + 128) >> 8;
				} else {
					cameraTargetX = (px + ((player.isFacingLeft() ? -45 : 45) << 8) + 128) >> 8;
				}
			} else {
				cameraTargetX = (px + ((player.isFacingLeft() ? -5 : 5) << 8) + 128) >> 8;
			}
			// Vertically the aim is 30 pixels (7680) above the bottom of the player's bounds, plus
			// 10 more.
			cameraTargetY = ((feetBottomY - 7680 + 128) >> 8) - 10;
		} else {
			cameraTargetX = (cameraFocus.fixedX + 128) >> 8;
			cameraTargetY = ((cameraFocus.fixedY + 128) >> 8) - 10;

			maxStepX = 12;
			maxStepY = 12;
		}
		cameraTargetX -= 64;
		cameraTargetY -= 56;

		cameraTargetX = clamp(cameraTargetX, mapLeft, mapRight - 128);
		cameraTargetY = clamp(cameraTargetY, mapTop, mapBottom - 128);
		if (cameraReset) {
			cameraVelX = 0;
			cameraVelY = cameraTargetY - camY;
			camX = cameraTargetX;
			camY = cameraTargetY;
			cameraReset = false;
		} else {
			int dx = cameraTargetX - camX;
			// Near the aim the step limit shrinks to half the remaining distance: with dx = 8 and
			// a limit of 6, 8 <= 12 so the limit becomes 4, and at dx = 1 it is 1, so the camera
			// settles without overshooting.
			if (Math.abs(dx) <= (maxStepX << 1)) {
				if (Math.abs(dx) > 1) {
					maxStepX = Math.abs(dx) >> 1;
				} else {
					maxStepX = Math.abs(dx);
				}
			}
			// Velocity accelerates toward the aim by perTick(5632) horizontally and perTick(23040)
			// vertically, in 8.8 units rounded to pixels, before the clamp.
			cameraVelX += (GameObject.perTick(dx > 0 ? 5632 : -5632) + 128) >> 8;
			cameraVelX = clamp(cameraVelX, -maxStepX, maxStepX);

			int dy = cameraTargetY - camY;
			if (Math.abs(dy) <= (maxStepY << 1)) {
				if (Math.abs(dy) > 1) {
					maxStepY = Math.abs(dy) >> 1;
				} else {
					maxStepY = Math.abs(dy);
				}
			}
			cameraVelY += (GameObject.perTick(dy > 0 ? 23040 : -23040) + 128) >> 8;

			// When the camera must move up and a point 54 pixels above the player is already above
			// the view's top edge, vertical speed jumps to the full upward step.
			if (cameraFocus == player && dy < 0 && ((player.fixedY - 7680 + 128) >> 8) - 24 < camY) {
				cameraVelY = -maxStepY;
			}
			cameraVelY = clamp(cameraVelY, -maxStepY, maxStepY);
			camX += cameraVelX;
			camY += cameraVelY;
		}
		camX = clamp(camX, mapLeft, mapRight);
		camY = clamp(camY, mapTop, mapBottom);
		// The view spans 128 by 113 pixels, so its right and bottom edges are camX + 127 and camY
		// + 112, stored in 8.8 fixed point.
		camBounds[0] = camX << 8;
		camBounds[1] = camY << 8;
		camBounds[2] = (camX + 127) << 8;
		camBounds[3] = (camY + 112) << 8;
		TileMap.setScroll(0, camX, camY + 15);
	}

	/**
	 * Tracks four key sequences at once from released keys: a key matching the next step of a
	 * sequence advances it on that sequence's screen, and a released key matching none resets all
	 * four. A finished sequence restarts its count and shows a notice or changes state; only
	 * sequence C returns true.
	 */
	public static boolean checkCheat() {
		int input = firstReleasedKey();
		if (input == cheatCodeA[cheatPosA] || input == cheatCodeB[cheatPosB] || input == cheatCodeD[cheatPosD] || input == cheatCodeC[cheatPosC]) {
			if (input == cheatCodeA[cheatPosA] && screenId == 6) {
				cheatPosA = cheatPosA + 1;
				if (cheatPosA == cheatCodeA.length) {
					cheatPosA = 0;
					nextAction = 2;
					showText(getString(66));
					cheatToggle = !cheatToggle;
					return false;
				}
			}
			if (input == cheatCodeB[cheatPosB] && screenId == 6) {
				cheatPosB = cheatPosB + 1;
				if (cheatPosB == cheatCodeB.length) {
					cheatPosB = 0;
					// Sequence B on the main menu unlocks every level: Continue is capped at level
					// 5, and the highest level for the current difficulty is raised to 6 and
					// saved.
					nextAction = 2;
					setLevel(6);
					writeByte(saveData, 11, (byte) (levelIndex >= 6 ? 5 : levelIndex));
					if (levelIndex > saveData[difficulty == 1 ? 8 : 9]) {
						writeByte(saveData, (difficulty == 1 ? 8 : 9), (byte) levelIndex);
						writeSaveRecord();
					}
					showText("UNLOCK ALL LEVELS!");
					return false;
				}
			}
			if (input == cheatCodeD[cheatPosD] && screenId != 6) {
				cheatPosD = cheatPosD + 1;
				if (cheatPosD == cheatCodeD.length) {
					cheatPosD = 0;
					Player.godMode = !Player.godMode;
					nextAction = 2;
					showText(getString(66));
					flushScreenAction(true);
					return false;
				}
			}
			if (input == cheatCodeC[cheatPosC] && screenId == 15) {
				cheatPosC = cheatPosC + 1;
				if (cheatPosC == cheatCodeC.length) {
					setLevel(levelIndex);
					writeByte(saveData, 11, (byte) (levelIndex >= 6 ? 5 : levelIndex));
					if (levelIndex > saveData[difficulty == 1 ? 8 : 9]) {
						writeByte(saveData, (difficulty == 1 ? 8 : 9), (byte) levelIndex);
						writeSaveRecord();
					}
					if ((saveData[10] & 0x01) == 0) hardMode = true;
					else hardMode = false;
					cheatPosC = 0;
					return true;
				}
			}
		} else {
			if (input != -1) {
				cheatPosA = 0;
				cheatPosB = 0;
				cheatPosD = 0;
				cheatPosC = 0;
			}
		}
		return false;
	}

	/**
	 * main menu events
	 *
	 * @param req
	 */
	private static void updateMainMenu(int req) {
		if (req == 0) {//EVENT_ENTER
			busy = false;
			fonts[0].setPalette(0);
			pauseFlag = false;
			tabIndex = 1;
			// Page 1, which starts with Continue, is used once save byte 1 or byte 9 shows
			// progress.
			if (saveData[1] < 1 && saveData[9] < 1) {
				tabIndex = 0;
			}

			setMenuIcons(-1, 0);
			needsRedraw = true;
			hardMode = false;
			try {
				// Music restarts when arriving from the loading screen or after the credits set
				// victoryFlag.
				if (victoryFlag || prevScreen == 4) playSound(0);
			} catch (Exception e2) {
			}
			victoryFlag = false;
			dialogId = -1;
		}
		if (req == 1) {//EVENT_UPDATE
			if (dialogPending) {
				dialogPending = false;
				needsRedraw = true;
				// A yes to dialog 38 stops the run loop, which then destroys the MIDlet.
				if (dialogId == 38 && dialogResult == 1) {
					if (sfxOn) {
						sleepMs(600);
					}
					running = false;
					return;
				}
			} else {
				if (checkCheat()) cheatToggle = !cheatToggle;
				int releasedKey;
				if ((releasedKey = firstReleasedKey()) != -1) {
					menuDirty = true;
					needsRedraw = true;
				}

				if (releasedKey == 1 || releasedKey == 8) {
					selIndex--;
					if (selIndex < 0) {
						selIndex = 0;
						scrollTop = 0;
					} else if (selIndex < scrollTop) {
						scrollTop--;
					}
				} else if (releasedKey == 2 || releasedKey == 14) {
					selIndex++;
					if (selIndex > menuPages[tabIndex].length - 1) {
						selIndex--;
					} else if (selIndex >= scrollTop + 5) {
						scrollTop++;
					}
				} else if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
					playSound(8);
					// New game (155) picks difficulty 1, stores it in byte 12 and opens level
					// select with startedFromTitle, which starts level 0 on its first update.
					if (menuPages[tabIndex][selIndex] == 155) {
						busy = true;
						startedFromTitle = true;
						nextAction = 4;
						targetScreen = 21;
						difficulty = 1;
						writeByte(saveData, 12, (byte) difficulty);
						try {
							Thread.sleep(600L);
						} catch (Exception e2) {
						}
					} else if (menuPages[tabIndex][selIndex] == 69) {
						// Continue (69) starts the level saved in byte 11 through screen 28.
						setLevel(saveData[11]);
						nextAction = 4;
						targetScreen = 28;
						try {
							Thread.sleep(600L);
						} catch (Exception e2) {
						}
					} else if (menuPages[tabIndex][selIndex] == 156) {
						nextAction = 4;
						targetScreen = 29;
					} else if (menuPages[tabIndex][selIndex] == 168) {
						fromMainMenu = true;
						nextAction = 4;
						targetScreen = 8;
					} else if (menuPages[tabIndex][selIndex] == 59) {
						fromMainMenu = true;
						nextAction = 4;
						targetScreen = 18;
					} else if (menuPages[tabIndex][selIndex] == 61) {
						nextAction = 2;
						showDialog(38, 0, true);
					}
				}
			}

			flushScreenAction(true);
		}
		if (req == 2) {//EVENT_DRAW
			// After quitting was confirmed nothing more is drawn.
			if (dialogId == 38 && dialogResult == 1) {
				return;
			}

			if (needsRedraw || repaintNeeded) {
				menuDirty = true;
				graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (!fadeOut && menuDirty) {
				int y = 25;

				if (scrollTop <= 0 && selIndex <= 0) {
					sprites[7].drawFrame(graphics, 22, 128 / 2, 17, 3, 0, 0);
				} else {
					sprites[7].drawFrame(graphics, 24, 128 / 2, 17, 3, 0, 0);
				}

				// Five rows from scrollTop, 16 pixels apart starting at y 25.
				for (int i = scrollTop; i < scrollTop + 5; i++) {
					drawMenuBox(graphics, 2, y, 124, 14, selIndex == i);

					String txt = getString(menuPages[tabIndex][i]);
					fonts[0].drawText(graphics, txt.toUpperCase(), 128 / 2, y + 3, 17);

					y += 16;
				}

				if (scrollTop + 5 >= menuPages[tabIndex].length && selIndex >= menuPages[tabIndex].length - 1) {
					sprites[7].drawFrame(graphics, 23, 128 / 2, y + 8, 3, 0, 0);
				} else {
					sprites[7].drawFrame(graphics, 25, 128 / 2, y + 8, 3, 0, 0);
				}

				graphics.setClip(0, 0, 128, 128);
				menuDirty = false;
			}
			needsRedraw = false;
		}
		if (req == 4) {//EVENT_SHOWN
			dialogResult = 0;
			disposeSound();
		}
	}

	/**
	 * Draws a rounded bar 14 pixels tall at row y across most of the screen, orange when selected
	 * and light blue otherwise, then traces its outline in white.
	 */
	private static void drawMenuBox(Graphics g, int x, int y, int w, int h, boolean isSelected) {
		g.setColor(isSelected ? 0xE68A2E : 0x66CCFF);
		g.fillRect(4, y, 120, 1);
		g.fillRect(3, y + 1, 122, 2);
		g.fillRect(6, y + 2, 116, 10);
		g.fillRect(3, y + 14 - 3, 122, 2);
		g.fillRect(4, y + 14 - 1, 120, 1);
		g.fillRect(2, y + 5, 2, 4);
		g.fillRect(124, y + 5, 2, 4);
		g.setColor(0xffffff);
		g.fillRect(4, y, 120, 1);
		g.fillRect(4, y + 14 - 1, 120, 1);
		g.fillRect(3, y + 1, 1, 2);
		g.fillRect(3, y + 14 - 3, 1, 2);
		g.fillRect(5, y + 3, 1, 8);
		g.fillRect(124, y + 1, 1, 2);
		g.fillRect(124, y + 14 - 3, 1, 2);
		g.fillRect(122, y + 3, 1, 8);
		g.fillRect(2, y + 5, 1, 4);
		g.fillRect(125, y + 5, 1, 4);
	}

	private static void updateOptionsMenu(int req) {
		if (req == 0) {//EVENT_ENTER
			shopSel = 0;
			setMenuIcons(2, 0);
			needsRedraw = true;
			shopPage = 0;
			// The erase-data page is offered only from the main menu and only when byte 1 or byte
			// 9 shows progress.
			if (saveData[1] > 0 || saveData[9] != -1) {
				if (fromMainMenu) shopPage = 1;
			}
		}
		if (req == 1) {//EVENT_UPDATE
			if (dialogPending) {
				dialogPending = false;
				// Confirming dialog 64 wipes the save with initSaveData, shows notice 65 and
				// returns to page 0.
				if (dialogId == 64 && dialogResult == 1) {
					initSaveData();
					cheatToggle = false;
					showText(getString(65));
					fadeOut = true;
					setMenuIcons(2, 0);
					needsRedraw = true;
					shopPage = 0;
					shopSel = 0;
				}
			} else {
				int releasedKey;
				if ((releasedKey = firstReleasedKey()) != -1) {
					menuDirty = true;
				}
				if (releasedKey == 1 || releasedKey == 8) {
					shopSel--;
					if (shopSel < 0) shopSel = 0;
				} else if (releasedKey == 2 || releasedKey == 14) {
					shopSel++;
					if (shopSel >= shopItems[shopPage].length) shopSel = shopItems[shopPage].length - 1;
				} else if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
					if (shopItems[shopPage][shopSel] == 165) {
						musicOn = !musicOn;
						disposeSound();
						if (musicOn) {
							if (fromMainMenu) playSound(0);
							else playSound(2);
						}
					} else if (shopItems[shopPage][shopSel] == 166) {
						// Action 5 has no case in flushScreenAction, which just clears it.
						nextAction = 5;
						sfxOn = !sfxOn;
						if (sfxOn) {
							disposeSound();
							playSound(8);
						}
					} else if (shopItems[shopPage][shopSel] == 57) {
						playSound(8);
						nextAction = 4;
						targetScreen = 30;
					} else if (shopItems[shopPage][shopSel] == 62) {
						playSound(8);
						nextAction = 2;
						showDialog(64, 0, true);
					}
					menuDirty = true;
					flushScreenAction(true);
				} else if (releasedKey == 19) {
					playSound(9);
					if (sfxOn) {
						sleepMs(600);
					}
					if (fromMainMenu) {
						requestScreen(6);
						fromMainMenu = false;
					} else {
						nextAction = 4;
						targetScreen = 11;
					}
				}
			}

			flushScreenAction(true);
		} else if (req == 2) {//EVENT_DRAW
			if (needsRedraw || repaintNeeded) menuDirty = true;
			if (dialogId == 64) {
				menuDirty = false;
			}
			if (!fadeOut && menuDirty) {
				// By precedence this is (5 + 128 - 16n - 2) >> 1: three items start at y 41 and
				// four at 33.
				int y = 5 + (128 - 16 * shopItems[shopPage].length - 2) >> 1;

				graphics.setColor(0x297ACC);
				graphics.fillRect(0, 0, 128, 128);

				fonts[0].drawText(graphics, getString(56), 128 / 2, 7, 3);

				if (shopSel > 0) sprites[7].drawFrame(graphics, 24, 128 / 2, y - 10, 3, 0, 0);
				else sprites[7].drawFrame(graphics, 22, 128 / 2, y - 10, 3, 0, 0);

				for (int i = 0; i < shopItems[shopPage].length; i++) {
					drawMenuBox(graphics, 2, y, 124, 14, shopSel == i);

					String txt = getString(shopItems[shopPage][i]);
					if (shopItems[shopPage][i] == 165)
						txt += ": " + (musicOn ? getString(32) : getString(33));
					else if (shopItems[shopPage][i] == 166)
						txt += ": " + (sfxOn ? getString(32) : getString(33));

					fonts[0].drawText(graphics, txt.toUpperCase(), 128 / 2, y + 3, 17);

					y += 16;
				}

				if (shopSel < shopItems[shopPage].length - 1)
					sprites[7].drawFrame(graphics, 25, 128 / 2, y + 8, 3, 0, 0);
				else
					sprites[7].drawFrame(graphics, 23, 128 / 2, y + 8, 3, 0, 0);
				graphics.setClip(0, 0, 128, 128);
				menuDirty = false;
			}

			needsRedraw = false;
		}
		if (req == 4) {//EVENT_SHOWN
			dialogResult = 0;
		}
	}

	private void updateLinksMenu(int req) {
		// Pause menu: entering stops sound, sets skipFrame so the world behind is drawn from the
		// last draw list, and resets the cursor.
		if (req == 0) {//EVENT_ENTER
			setMenuIcons(2, 0);
			needsRedraw = true;
			fromMainMenu = false;
			disposeSound();
			skipFrame = true;
			linkSel = 0;
			linkScroll = 0;
			try {
				// The support link is read once: a value starting with 0 selects page 0 without
				// item 167 and any other value page 1; a missing property throws on trim and falls
				// back to page 0.
				if (supportUrl == null && (supportUrl = GloftIRO3.instance.getAppProperty("URL-SUPPORT").trim()) != null) {
					if (supportUrl.indexOf("0") == 0) {
						linkPage = 0;
					} else {
						linkPage = 1;
					}
				}
			} catch (Exception e) {
				linkPage = 0;
			}

			if (dialogId == 64) {
				dialogId = -1;
			}
		} else if (req != 3) {
			if (req == 1) {//EVENT_UPDATE
				if (dialogPending) {
					linkSel = 0;
					dialogPending = false;
					// Dialog 74 quits to the main menu through an unload on the loading screen,
					// dialog 38 stops the game, and dialog 73 rebuilds the level with setupFresh
					// and returns to play.
					if (dialogId == 74 && dialogResult == 1) {
						if (sfxOn) {
							sleepMs(600);
						}
						resetGameFlags();
						GameObject.lastId = -1;
						GameObject.nextId = -1;
						phase = 2;
						targetScreen = 6;
						requestScreen(4);
						canRetry = true;
						return;
					}
					if (dialogId == 38 && dialogResult == 1) {
						if (sfxOn) {
							sleepMs(600);
						}
						running = false;
						return;
					}
					if (dialogId == 73 && dialogResult == 1) {
						if (sfxOn) {
							sleepMs(600);
						}
						restartLevel = true;
						canRetry = true;
						resetGameFlags();
						GameObject.lastId = -1;
						GameObject.nextId = -1;
						setupFresh(false);
						requestScreen(15);
						return;
					}
				} else {
					int releasedKey;
					if ((releasedKey = firstReleasedKey()) != -1) {
						menuDirty = true;
					}
					if (releasedKey == 1 || releasedKey == 8) {
						linkSel--;
						if (linkSel < 0) {
							linkSel = 0;
							linkScroll = 0;
						} else if (linkSel < linkScroll) {
							linkScroll--;
						}
					} else if (releasedKey == 2 || releasedKey == 14) {
						linkSel++;
						if (linkSel > linkItems[linkPage].length - 1) {
							linkSel--;
						} else if (linkSel >= linkScroll + 5) {
							linkScroll++;
						}
					} else if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
						playSound(8);

						// Item 167 opens supportUrl through platformRequest and then destroys the
						// MIDlet.
						if (linkItems[linkPage][linkSel] == 167) {
							if (sfxOn) {
								sleepMs(600);
							}
							try {
								if (supportUrl != null) {
									GloftIRO3.instance.platformRequest(supportUrl);
									GloftIRO3.instance.notifyDestroyed();
								}
							} catch (Exception e) {
							}
						} else if (linkItems[linkPage][linkSel] == 72) {
							nextAction = 2;
							showDialog(73, 0, true);
						} else if (linkItems[linkPage][linkSel] == 168) {
							nextAction = 4;
							targetScreen = 8;
						} else if (linkItems[linkPage][linkSel] == 49) {
							nextAction = 2;
							showDialog(74, 0, true);
						} else if (linkItems[linkPage][linkSel] == 61) {
							nextAction = 2;
							showDialog(38, 0, true);
						}
					} else if (releasedKey == 19) {
						playSound(9);
						nextAction = 4;
						targetScreen = 15;
					}
					flushScreenAction(true);
				}
			} else if (req == 2) {//EVENT_DRAW
				if (dialogId == 38 && dialogResult == 1 || dialogPending) {
					return;
				}
				if (repaintNeeded || needsRedraw) {
					menuDirty = true;
					drawHud();
					drawWorld();
					needsRedraw = false;
				}

				if (!fadeOut && menuDirty) {
					int y = 5 + (128 - 16 * linkItems[linkPage].length - 2) >> 1;

					graphics.setColor(0x297ACC);
					graphics.fillRect(0, 0, 128, 128);

					if (linkScroll <= 0 && linkSel <= 0) {
						sprites[7].drawFrame(graphics, 22, 128 / 2, y - 10, 3, 0, 0);
					} else {
						sprites[7].drawFrame(graphics, 24, 128 / 2, y - 10, 3, 0, 0);
					}
					// At most five rows are drawn, starting at linkScroll.
					int maxTextLines = linkItems[linkPage].length > 5 ? 5 : linkItems[linkPage].length;
					for (int i = linkScroll; i < linkScroll + maxTextLines; i++) {
						drawMenuBox(graphics, 2, y, 124, 14, linkSel == i);

						String txt = getString(linkItems[linkPage][i]);
						if (linkItems[linkPage][i] == 165)
							txt += ":" + (musicOn ? getString(32) : getString(33));
						else if (linkItems[linkPage][i] == 166)
							txt += ":" + (sfxOn ? getString(32) : getString(33));
						fonts[0].drawText(graphics, txt.toUpperCase(), 128 / 2, y + 3, 17);
						y += 16;
					}

					if (linkScroll + 5 >= linkItems[linkPage].length && linkSel >= linkItems[linkPage].length - 1) {
						sprites[7].drawFrame(graphics, 23, 128 / 2, y + 8, 3, 0, 0);
					} else {
						sprites[7].drawFrame(graphics, 25, 128 / 2, y + 8, 3, 0, 0);
					}
					graphics.setClip(0, 0, 128, 128);
					menuDirty = false;
				}
			} else if (req == 4) {//EVENT_SHOWN
				dialogResult = 0;
			}
		}
	}

	private static void updateResults(int req) {
		// Entering computes the rank, plays sound 3, advances the level for Continue and raises
		// the per-difficulty best; hardMode is set when bit 0 of save byte 10 is clear.
		if (req == 0) {//EVENT_ENTER
			if (busy) busy = false;
			GameObject.lastId = -1;
			GameObject.nextId = -1;
			canRetry = true;
			updateStatsOnce();
			needsRedraw = true;
			levelWon = false;
			setMenuIcons(-1, -1);
			disposeSound();
			playSound(3);
			// Finishing level 5 leads to the credits; the index still advances but is capped at 5.
			lastLevelCleared = levelIndex == 5;
			setLevel(++levelIndex >= 6 ? 5 : levelIndex);
			writeByte(saveData, 11, (byte) levelIndex);
			// The best level for this difficulty is raised only when the new index is higher, and
			// only then is the record saved.
			if (levelIndex > saveData[difficulty == 1 ? 8 : 9]) {
				writeByte(saveData, difficulty == 1 ? 8 : 9, (byte) levelIndex);
				writeSaveRecord();
			}
			if ((saveData[10] & 0x01) == 0) {
				hardMode = true;
			} else {
				hardMode = false;
			}
		}
		int releasedKey;
		if (req == 1 && ((releasedKey = firstReleasedKey()) == 5 || releasedKey == 11)) {//EVENT_UPDATE
			playSound(8);
			if (sfxOn) {
				sleepMs(600);
			}
			// After the last level the loading screen unloads (phase 2) and then shows the
			// credits; otherwise it loads the next level (phase 1) with loadPending so the old one
			// is freed first.
			if (lastLevelCleared) {
				phase = 2;
				targetScreen = 18;
				requestScreen(4);
			} else {
				updateStatsOnce();
				phase = 1;
				targetScreen = 15;
				loadPending = true;
				requestScreen(4);
				levelWon = true;
			}
		}
		if (req == 2) {//EVENT_DRAW
			// Once continuing has been chosen nothing more is drawn.
			if (levelWon) return;
			needsRedraw = false;

			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 128, 128);
			fonts[0].setPalette(1);

			// The prompt shows in the first five frames of every ten.
			if (tickCount % 10 < 5)
				fonts[0].drawText(graphics, getString(37).toUpperCase(), 128 / 2, 107, 3);

			fonts[0].drawText(graphics, getString(87), 128 / 2, 25, 3);

			for (int i = 0; i <= 4; i++) {
				fonts[0].setPalette(1);
				fonts[0].drawText(graphics, getString(i + 82), 9, 38 + i * 13, 6);

				fonts[0].setPalette(0);

				if (i == 0) {
					// Time as minutes:seconds with two-digit seconds: 125 gives 2:05 and 45 gives
					// 0:45.
					currentText = "" + ((stats[i] / 60) == 0 ? "0:" : ((stats[i] / 60) + ":")) + ((stats[i] % 60) < 10 ? "0" + (stats[i] % 60) : (stats[i] % 60) + "");
					fonts[0].drawText(graphics, currentText, 120, 38 + i * 13, 10);
				} else if (i == 4) {
					// Rank points 0 to 4 show as D, C, B, A and S.
					switch (stats[4]) {
						case 0:
							currentText = "D";
							break;
						case 1:
							currentText = "C";
							break;
						case 2:
							currentText = "B";
							break;
						case 3:
							currentText = "A";
							break;
						case 4:
							currentText = "S";
							break;
						default:
							break;
					}
					fonts[0].drawText(graphics, currentText, 120, 38 + i * 13, 10);
				} else {
					fonts[0].drawText(graphics, "" + stats[i], 120, 38 + i * 13, 10);
				}
			}
		}
	}

	private static void updateLevelSelect(int req) {
		// Level select lists one entry per reachable level, four rows at a time.
		if (req == 0) {//EVENT_ENTER
			levelSel = 0;
			levelScroll = 0;

			// Entries listed: the highest level reached plus one, capped at the six names, so a
			// value of 2 shows three levels and 6 still six. The cheat toggle forces five.
			levelCount = saveData[difficulty == 1 ? 8 : 9];

			if (levelCount > 0) levelCount += 1;
			if (levelCount > levelMenuIds.length) levelCount -= 1;

			if (cheatToggle) {
				levelCount = 5;
			}
			if (!startedFromTitle) {
				setMenuIcons(2, 0);
			}
			needsRedraw = true;
		}
		if (req == 1) {//EVENT_UPDATE
			int releasedKey;
			if ((releasedKey = firstReleasedKey()) != -1) {
				menuDirty = true;
				needsRedraw = true;
			}
			if (releasedKey == 1 || releasedKey == 8) {
				levelSel--;
				if (levelSel < 0) {
					levelSel = 0;
					levelScroll = 0;
				} else if (levelSel < levelScroll) {
					levelScroll--;
				}
			} else if (releasedKey == 2 || releasedKey == 14) {
				levelSel++;
				if (levelSel > levelCount - 1) {
					levelSel--;
				} else if (levelSel >= levelScroll + levelVisible) {
					levelScroll++;
				}
			} else if (releasedKey == 19) {
				playSound(9);
				requestScreen(27);
			} else if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11 || startedFromTitle) {
				playSound(8);
				if (startedFromTitle) {
					setLevel(0);
					disposeSound();
					requestScreen(28);
				} else {
					writeByte(saveData, 11, (byte) levelSel);
					writeSaveRecord();
					setLevel(levelSel);
					requestScreen(28);
				}
				wasHidden = false;
			}

			flushScreenAction(true);
		}
		if (req == 2) {//EVENT_DRAW
			if (dialogPending) return;
			if ((needsRedraw || repaintNeeded || menuDirty) && !startedFromTitle) {
				graphics.setColor(0x297ACC);
				graphics.fillRect(0, 0, 128, 128);
				if (!fadeOut) {
					fonts[0].drawText(graphics, getString(70), 5, 5, 20);
					int rowEnd = levelScroll + levelVisible > levelCount ? levelCount : levelScroll + levelVisible;
					// By precedence this is (10 + 128 - 16 * rows - 2) >> 1, so four rows start at
					// y 36.
					int y = 10 + (128 - 16 * (rowEnd > levelVisible ? levelVisible : rowEnd) - 2) >> 1;

					if (levelScroll <= 0 && levelSel <= 0) {
						sprites[7].drawFrame(graphics, 22, 128 / 2, y - 10, 3, 0, 0);
					} else {
						sprites[7].drawFrame(graphics, 24, 128 / 2, y - 10, 3, 0, 0);
					}

					for (int i = levelScroll; i < rowEnd; i++) {
						drawMenuBox(graphics, 2, y, 124, 14, levelSel == i);

						String txt = getString(levelMenuIds[i]);

						fonts[0].drawText(graphics, txt.toUpperCase(), 128 / 2, y + 3, 17);

						y += 16;
					}
					if (levelScroll + levelVisible >= rowEnd && levelSel >= rowEnd - 1) {
						sprites[7].drawFrame(graphics, 23, 128 / 2, y + 8, 3, 0, 0);
					} else {
						sprites[7].drawFrame(graphics, 25, 128 / 2, y + 8, 3, 0, 0);
					}
				}

				graphics.setClip(0, 0, 128, 128);
				needsRedraw = false;
				menuDirty = false;
			}
		}
	}

	/**
	 * Clears the text page state and any held object, and marks the game as running so a forced
	 * repaint during play opens the pause menu.
	 */
	private static void resetGameFlags() {
		retryFlag = false;
		skipFrame = false;
		inputLocked = false;
		currentLevel = 0;
		levelTotal = 0;

		if (GameObject.heldId >= 0) {
			findObject(GameObject.heldId).deactivate(true);
		}
		inGameFlag = true;
		pauseFlag = false;
	}

	private static void sleepMs(int ms) {
		try {
			Thread.sleep(600);
		} catch (Exception e1) {
		}
	}

	private static void updateSettings(int req) {
		// Difficulty screen: option 44 chooses difficulty 1 and option 45 difficulty 2.
		if (req == 0) {//EVENT_ENTER
			setMenuIcons(2, 0);
			needsRedraw = true;
		}
		if (req == 3) {//EVENT_LEAVE
			introSkip = false;
		}
		if (req == 1) {//EVENT_UPDATE
			int releasedKey = firstReleasedKey();
			if (releasedKey != -1) needsRedraw = true;
			if (dialogPending) {
				dialogPending = false;
				needsRedraw = true;
				// Confirming the reset for a difficulty with progress clears that difficulty's
				// best level, saves and starts level 0; declining restores the saved difficulty.
				if (dialogId == 64 && dialogResult == 1) {
					writeByte(saveData, 12, (byte) difficulty);
					if (difficulty == 1) saveData[8] = -1;
					else saveData[9] = -1;
					writeSaveRecord();
					setLevel(0);
					requestScreen(28);
				} else {
					difficulty = saveData[12];
				}
			} else {
				if (releasedKey == 1 || releasedKey == 8) {
					if (optSel > 0) {
						optSel--;
					}
				} else if (releasedKey == 2 || releasedKey == 14) {
					if (optSel < optionIds.length - 1) {
						optSel++;
					}
				} else if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
					playSound(8);
					if (sfxOn) {
						sleepMs(600);
					}
					if (optionIds[optSel] == 44) {
						difficulty = 1;
					} else if (optionIds[optSel] == 45) {
						difficulty = 2;
					}
					// introSkip is set when this screen is reached through a new game, so existing
					// progress on the chosen difficulty must be confirmed before it is dropped.
					if (introSkip && saveData[difficulty == 1 ? 8 : 9] > 0) {
						nextAction = 2;
						showDialog(64, 0, true);
					} else {
						writeByte(saveData, 12, (byte) difficulty);
						writeSaveRecord();
						// Without progress the game starts at level 0; with progress level select
						// opens.
						if (saveData[difficulty == 1 ? 8 : 9] <= 0) {
							setLevel(0);
							requestScreen(28);
						} else {
							requestScreen(21);
						}
					}
				} else if (releasedKey == 19) {
					playSound(9);
					// Back returns to the new-game choice when progress exists, otherwise to the
					// main menu.
					if (tabIndex > 0) requestScreen(29);
					else requestScreen(6);
				}
			}
			flushScreenAction(true);
		}
		if (req == 2) {//EVENT_DRAW
			if (dialogPending) {
				return;
			}
			if (needsRedraw || repaintNeeded) {
				menuDirty = true;
				graphics.setColor(0x297ACC);
				graphics.fillRect(0, 0, 128, 128);
			}
			if (!fadeOut && menuDirty) {
				fonts[0].drawText(graphics, getString(47), 5, 5, 20);

				// By precedence this is (128 - 16n - 2) >> 1, which is 47 for the two options.
				int y = 128 - 16 * optionIds.length - 2 >> 1;
				if (optSel > 0) {
					sprites[7].drawFrame(graphics, 24, 128 / 2, y - 10, 3, 0, 0);
				} else {
					sprites[7].drawFrame(graphics, 22, 128 / 2, y - 10, 3, 0, 0);
				}

				for (int i = 0; i < optionIds.length; i++) {
					drawMenuBox(graphics, 2, y, 124, 14, optSel == i);

					String txt = getString(optionIds[i]);

					fonts[0].drawText(graphics, txt.toUpperCase(), 128 / 2, y + 3, 17);

					y += 16;
				}

				if (optSel < optionIds.length - 1) {
					sprites[7].drawFrame(graphics, 25, 128 / 2, y + 8, 3, 0, 0);
				} else {
					sprites[7].drawFrame(graphics, 23, 128 / 2, y + 8, 3, 0, 0);
				}
				graphics.setClip(0, 0, 128, 128);
				menuDirty = false;
			}
			needsRedraw = false;
		}
	}

	private static void updateNewGameChoice(int req) {
		// Without progress (tabIndex 0) there is nothing to choose: the save is wiped and the
		// difficulty screen opens at once with introSkip. With progress, item 51 asks dialog 64
		// before wiping and item 70 opens the difficulty screen keeping the save.
		if (req == 0) {//EVENT_ENTER
			choicePage = 0;
			if (tabIndex > 0) {
				choicePage = 1;
				setMenuIcons(2, 0);
				needsRedraw = true;
				choiceSel = 0;
			} else {
				initSaveData();
				cheatToggle = false;
				setMenuIcons(2, 0);
				introSkip = true;
				requestScreen(27);
				needsRedraw = true;
			}
		}
		if (req == 1 && tabIndex > 0) {//EVENT_UPDATE
			if (dialogPending) {
				dialogPending = false;
				if (dialogId == 64 && dialogResult == 1) {
					initSaveData();
					cheatToggle = false;
					setMenuIcons(2, 0);
					introSkip = true;
					requestScreen(27);
				}
				needsRedraw = true;
			} else {
				int releasedKey;
				if ((releasedKey = firstReleasedKey()) != -1) {
					needsRedraw = true;
				}
				if (releasedKey == 1 || releasedKey == 8) {
					if (choiceSel > 0) choiceSel--;
				} else if (releasedKey == 2 || releasedKey == 14) {
					if (choiceSel < choiceIds[choicePage].length - 1) choiceSel++;
				} else if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
					playSound(8);
					if (choiceIds[choicePage][choiceSel] == 70) {
						introSkip = false;
						requestScreen(27);
					} else if (choiceIds[choicePage][choiceSel] == 51) {
						nextAction = 2;
						showDialog(64, 0, true);
					}
				} else if (releasedKey == 19) {
					playSound(9);
					requestScreen(6);
				}
			}
			flushScreenAction(true);
		}
		if (req == 2 && tabIndex > 0) {//EVENT_DRAW
			if (dialogPending) {
				return;
			}
			if (needsRedraw || repaintNeeded) {
				menuDirty = true;
				graphics.setColor(0x297ACC);
				graphics.fillRect(0, 0, 128, 128);
			}
			if (!fadeOut && menuDirty) {
				fonts[0].drawText(graphics, getString(156), 5, 5, 20);
				int y = 128 - 16 * choiceIds[choicePage].length - 2 >> 1;

				if (choiceSel > 0) {
					sprites[7].drawFrame(graphics, 24, 128 / 2, y - 10, 3, 0, 0);
				} else {
					sprites[7].drawFrame(graphics, 22, 128 / 2, y - 10, 3, 0, 0);
				}

				for (int i = 0; i < choiceIds[choicePage].length; i++) {
					drawMenuBox(graphics, 2, y, 124, 14, choiceSel == i);

					String txt = getString(choiceIds[choicePage][i]);
					fonts[0].drawText(graphics, txt.toUpperCase(), 128 / 2, y + 3, 17);

					y += 16;
				}

				if (choiceSel < choiceIds[choicePage].length - 1) {
					sprites[7].drawFrame(graphics, 25, 128 / 2, y + 8, 3, 0, 0);
				} else {
					sprites[7].drawFrame(graphics, 23, 128 / 2, y + 8, 3, 0, 0);
				}
				graphics.setClip(0, 0, 128, 128);
				menuDirty = false;
			}
			needsRedraw = false;
		}
	}

	/**
	 * Sets full-screen mode, the key tables and the first screen; firstPaint makes the first paint
	 * run screen 1's enter event, which loads the tables and seeds random.
	 */
	GameCanvas(Object midletObj) {
		midlet = (MIDlet) midletObj;
		setFullScreenMode(true);
		keyHeld = new byte[keyCount];
		keyTimers = new byte[keyCount];
		keyCodeMap = new Hashtable();
		// Codes 48 to 57 are the MIDP digit keys and 35 and 42 pound and star. Digit 2 and code -1
		// both give index 1, which menus treat as up; digit 8 and -2 give 2 for down; digit 5 and
		// -5 give 5 for select; -6 and -7 give the soft-key indices 18 and 19.
		keyCodeMap.put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));
		keyCodeMap.put(new Integer(-6), new Integer(18));
		keyCodeMap.put(new Integer(-7), new Integer(19));
		keyCodeMap.put(new Integer(-5), new Integer(5));
		keyCodeMap.put(new Integer(-1), new Integer(1));
		keyCodeMap.put(new Integer(-2), new Integer(2));
		keyCodeMap.put(new Integer(-3), new Integer(3));
		keyCodeMap.put(new Integer(-4), new Integer(4));
		screenId = 1;
		prevScreen = -1;
		nextScreenId = -1;
		screenChangePending = false;
		firstPaint = true;
		frameClock = 0;
	}

	/**
	 * Frame loop that requests a repaint each pass; it ends when running is cleared or an
	 * exception escapes, and the MIDlet is then destroyed.
	 */
	public final void run() {
		try {
			while (running) {
				frameStartMs = System.currentTimeMillis();
				repaint();
				tickCount++;
				// Sleeping what is left of 100 ms aims at ten frames a second: a frame that took
				// 30 ms sleeps 70, and an overrun still sleeps 1 ms.
				Thread.sleep(Math.max(1L, 100L - (System.currentTimeMillis() - frameStartMs)));
			}
		} catch (Exception e) {
			running = false;
		}
		GloftIRO3.instance.notifyDestroyed();
	}

	/**
	 * One frame: snapshot keys, run a pending enter event, then either the overlay handling or the
	 * screen's update and draw, then the soft-key icons, and finally any requested screen switch.
	 * Exceptions are printed so the next frame still runs.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		int i = 0;
		try {
			// snapshot key states for this frame; soft keys report a release right after the press
			for (; i < keyCount; i++) {
				// After copying, a released key returns to 0, a held key counts up to 126, and
				// indices 18 and above are negated at once. A soft key pressed before this frame
				// reads 1 now and -2 in the next frame, so it shows as released without a key-up
				// event.
				keyHeld[i] = keyTimers[i];
				if (keyTimers[i] != 0) {
					if (keyTimers[i] < 0) {
						keyTimers[i] = 0;
					} else if (keyTimers[i] < 126) {
						keyTimers[i]++;
						if (i >= 18) {
							keyTimers[i] = (byte) -keyTimers[i];
						}
					}
				}
			}
			if (firstPaint) {
				firstPaint = false;
				frameClock = 0;
				runScreenEvent(0);
			}
			// While the overlay is open, kind 1 dialogs default to answer 1 every frame; key 18
			// closes any overlay, and key 19 closes kind 1 dialogs with answer 2 for yes/no ones
			// and 0 otherwise.
			if (fadeOut) {
				int releasedKey = firstReleasedKey();
				if (dialogKind == 1) {
					dialogResult = 1;
				}
				if (releasedKey == 18) {
					if (dialogId != 25) {
						playSound(8);
					}
					nextAction = 3;
					dialogPending = true;
				}
				if (dialogKind == 1) {
					if (dialogYesNo) {
						if (releasedKey == 19) {
							playSound(9);
							dialogPending = true;
							nextAction = 3;
							dialogResult = 2;
							fadeOut = false;
							if (dialogId == 64) {
								dialogId = -1;
							}
						}
					} else if (releasedKey == 19) {
						playSound(9);
						dialogResult = 0;
						needsRedraw = true;
						playSound(8);
						nextAction = 3;
						dialogPending = true;
					}
				}
				flushScreenAction(true);
				// The screen is drawn first and the dialog painted over it with icons suited to
				// its kind; the screen's own icons are put back afterwards.
				if (needsRedraw || repaintNeeded) {
					runScreenEvent(2);
					needsRedraw = false;
					if (fadeOut) {
						graphics.setColor(0x297ACC);
						graphics.fillRect(0, 0, 128, 128);
						fonts[0].setPalette(0);
						fonts[0].drawWrapped(graphics, dialogText, textLayout, 64, 64, 0, -1, 3);
						int savedTop = topIcon;
						int savedBottom = bottomIcon;
						if (dialogKind == 1) {
							if (dialogYesNo) {
								setMenuIcons(2, 0);
							} else if (dialogId == 25) {
								setMenuIcons(7, 6);
							} else {
								setMenuIcons(-1, 0);
							}
						} else {
							setMenuIcons(-1, 1);
						}
						drawMenuIcons();
						setMenuIcons(savedBottom, savedTop);
					}
				}
				// If the overlay closed this frame, keys are cleared before the screen update so
				// the closing key is not handled twice.
				if (!fadeOut) {
					clearKeys();
					runScreenEvent(1);
				}
			} else {
				runScreenEvent(1);
				if (!fadeOut) {
					runScreenEvent(2);
				}
			}
			if (!fadeOut) {
				drawMenuIcons();
			}
			// Switching comes last: the old screen's leave event runs, prevScreen records it and
			// firstPaint makes the next frame enter the new one.
			if (screenChangePending) {
				runScreenEvent(3);
				screenChangePending = false;
				firstPaint = true;
				prevScreen = screenId;
				screenId = nextScreenId;
				nextScreenId = -1;
			}
			repaintNeeded = false;
			frameClock += 50;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When min exceeds max, max wins.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Draws the top HUD bar with the energy bar and the counter.
	 */
	private static void drawHud() {
		// HUD strip over the top 15 pixels: energy bar, percentage, the stats[1] counter and two
		// icons from sheet 7.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 15);
		graphics.setColor(16777215);
		graphics.fillRect(18, 10, 60, 3);
		graphics.fillRect(19, 9, 58, 5);
		// Bar width is the health share of 58 pixels: 30 of 40 health gives 43, shown as 75%.
		int energyBarWidth = 58 * player.health / player.maxHealth;
		graphics.setColor(15132160);
		graphics.fillRect(19, 10, 58, 3);
		graphics.setColor(16711680);
		graphics.fillRect(19, 10, energyBarWidth, 3);
		fonts[0].setPalette(0);
		fonts[0].drawText(graphics, player.health * 100 / player.maxHealth + "%", 18, 6, 6);
		fonts[0].setPalette(0);
		fonts[0].drawText(graphics, "" + stats[1], 108, 8, 6);
		sprites[7].drawFrame(graphics, 15, 93, 2, 0, 0, 0);
		sprites[7].drawFrame(graphics, 14, 1, 1, 0, 0, 0);
	}

	/**
	 * Runs when the canvas is hidden: keys are cleared so none stays held, the screen gets its
	 * hidden event, and wasHidden is set if sound 0 was playing before all sound stops.
	 */
	public final void pauseGame() {
		clearKeys();
		try {
			runScreenEvent(5);
			if (currentSound == 0) wasHidden = true;
			disposeSound();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forces a full redraw, sends gameplay to the pause menu, restarts sound 0 if it was playing
	 * when hidden (except on the loading screen) and runs the screen's shown event.
	 */
	public final void resumeGame() {
		repaintNeeded = true;
		needsRedraw = true;
		if (screenId == 15 || screenId == 26) {
			requestScreen(11);
		}
		try {
			if (wasHidden) {
				wasHidden = false;
				if (screenId != 4) playSound(0);
			}
			runScreenEvent(4);
			if (fadeOut) {
				dialogResult = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Segment intersection test: returns 0 = none, 1 = hit (stored in hitX, hitY), -1 = parallel.
	 */
	static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Rejects by bounding boxes first, then checks that both segment parameters, tNumerator /
		// denom and uNumerator / denom, lie in 0..1 by comparing signs and sizes instead of
		// dividing. A zero denominator that gets this far means parallel overlapping lines and
		// returns -1; otherwise the crossing is x1 + t * dx1, rounded to nearest.
		long dx1 = x2 - x1;
		long dx2 = x3 - x4;
		int minX1;
		int maxX1;
		if (dx1 < 0L) {
			minX1 = x2;
			maxX1 = x1;
		} else {
			maxX1 = x2;
			minX1 = x1;
		}
		if (dx2 > 0L) {
			if (maxX1 < x4 || x3 < minX1) {
				return 0;
			}
		} else if (maxX1 < x3 || x4 < minX1) {
			return 0;
		}
		long dy1 = y2 - y1;
		long dy2 = y3 - y4;
		int minY1;
		int maxY1;
		if (dy1 < 0L) {
			minY1 = y2;
			maxY1 = y1;
		} else {
			maxY1 = y2;
			minY1 = y1;
		}
		if (dy2 > 0L) {
			if (maxY1 < y4 || y3 < minY1) {
				return 0;
			}
		} else if (maxY1 < y3 || y4 < minY1) {
			return 0;
		}
		long ex = x1 - x3;
		long ey = y1 - y3;
		// Example: (0,0)-(10,10) against (0,10)-(10,0) gives tNumerator -100 and denom -200, so t
		// is one half.
		long tNumerator = dy2 * ex - dx2 * ey;
		long denom = dy1 * dx2 - dx1 * dy2;
		if (denom > 0L) {
			if (tNumerator < 0L || tNumerator > denom) {
				return 0;
			}
		} else if (tNumerator > 0L || tNumerator < denom) {
			return 0;
		}
		long uNumerator = dx1 * ey - dy1 * ex;
		if (denom > 0L) {
			if (uNumerator < 0L || uNumerator > denom) {
				return 0;
			}
		} else if (uNumerator > 0L || uNumerator < denom) {
			return 0;
		}
		if (denom == 0L) {
			return -1;
		}
		long offsetX = tNumerator * dx1;
		// Half the denominator's size is added in the direction of the numerator's sign, so
		// truncating division rounds to nearest: (-1000 - 100) / -200 gives 5, and the example's
		// hit is (5, 5).
		long roundX = sameSign(offsetX, denom) ? denom >> 1 : -denom >> 1;
		hitX = (int) (x1 + (offsetX + roundX) / denom);
		long offsetY = tNumerator * dy1;
		long roundY = sameSign(offsetY, denom) ? denom >> 1 : -denom >> 1;
		hitY = (int) (y1 + (offsetY + roundY) / denom);
		return 1;
	}

	/**
	 * Throws any Throwable unchecked: the cast to type parameter T lets a checked exception leave
	 * methods without a throws clause, and callers write throw rethrow(t) so the compiler sees the
	 * path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
