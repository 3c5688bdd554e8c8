package com;

import com.ea.simsdj.main;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that owns the drawing screen, sprite layout and game subsystems. initGame builds them all
 * against one DrawCanvas and stopGame writes the header values back and releases the screen.
 */
public final class GameEngine extends Canvas implements CommandListener, Runnable {


	public DrawCanvas screen;

	public SpriteLayout state;

	private MixData board;

	private MenuCursor renderer;

	private MenuPanel actions;

	private DeckControl clock;

	BattleState actor;

	private Tracker battle;

	private boolean active2;

	/**
	 * params slots used here: 1 block id, 3 difficulty, 5 ready flag, 10 selected record, 11 and
	 * 12 saved scroll start and focus, 14 menu choice, 15 set to 1 after the upload screen
	 * finishes.
	 */
	int[] params;

	int counter;

	private boolean playing;

	private boolean playPending;

	private boolean ready;

	int[] counts;

	int[] counts2;

	private int[] spareCounts;

	private int frameCount;

	int selected;

	int[] heights;

	PackedRecord[] items;

	private PackedRecord[] allUnits;

	private PackedRecord[] bosses;

	private int cursorRow;

	private int cursorDir;

	private int counter5;

	int boardCursor;

	int currentIndex;

	/**
	 * -1 means no list position is waiting to be restored.
	 */
	private int lastX;

	private int hovered;

	int[] costs;

	int[] lastTargets;

	private int[] cumulative;

	int[][] grid;

	private byte[] buffer;

	private byte[] cmdBuffer;

	private int[] charWidths;

	private int phase;

	private int stage;

	private int round;

	private int score;

	private int coins;

	private int committedWidth;

	private int lineEnd;

	private int shiftPhase;

	private int combo;

	private int lastChar;

	/**
	 * Negative values hold the name marquee still; it is reset to -1000 on input.
	 */
	private int idleTime;

	private Rect cursorRect;

	int elapsedTotal;

	private int previousElapsed;

	private int previousCounter;

	private int lastOption;

	private int fade;

	private int alpha;

	private int flash;

	private int baseLine;

	private int bounce;

	private int ease;

	private boolean dirty;

	private int slideX;

	private int slideSpeed;

	private int endX;

	private int endY;

	private int animStep;

	/**
	 * Section selector for handleKey; 0 makes handleKey return false for every event.
	 */
	int difficulty;

	/**
	 * Stage within the section chosen by counter14. handleKey moves it forward, and some refs
	 * reset it or step it back.
	 */
	private int counter4;

	private int duration;

	private boolean fullVelocity;

	private int[] excludedNotes;

	private int minNoteGap;

	private int[] optionValues;

	private int[] cosTable;

	private int[] cosTable2;

	private Sprite cursor;

	private byte flags;

	private int bonus;

	private int bonusTimer;

	private int idleTicks;

	private int[] menuSlots;

	private int[] picked;

	private int[] statsA;

	private int[] statsB;

	private int frames;

	int cursor3;

	private int[] durations;

	private boolean pendingFlagA;

	private boolean pendingFlagB;

	private boolean wasSelect;

	private boolean wasBack;

	boolean dialogOpen;

	public boolean exiting;

	private Image logo;

	private String message;

	private Command okCommand;

	private Command cancelCommand;

	private static String[] cachedStrings;

	private int decodeIndex = 0;

	private int frameDelay;

	private long durationMs;

	private static long elapsedMs;

	private static MIDlet midlet;

	private Image buffer2;

	private byte keyState = (byte)2;

	private final byte[] buffer3 = new byte[256];

	private int dirX;

	private int dirY;

	// SHA-1 digest state (see resetHashState)
	private int hashA;

	private int hashB;

	private int hashC;

	private int hashD;

	private int hashE;

	private long byteCount;

	private int bufferedLen;

	private byte[] blockBuffer;

	private int[] hashWords;

	private static byte[] data;

	private static int dataOffset;

	private static int checksum0 = -1634563036;

	private static long tag1 = -380046988;

	private static int tag2 = 19526;

	private static long tag3 = 420516988;

	private static int tag4 = 19526;

	private static long tag5 = -664336614;

	private static int tag6 = -1634563036;

	private static long tag7 = -106482985;

	private static int tag8 = 2041371898;

	private static long checksum9 = -39796443;

	private static int tag10 = 2094005527;

	private static long tag11 = -1174916845;

	private static int tag12 = 299178279;

	private static long tag13 = 1788025160;

	private static int tag14 = -2125584492;

	private static long tag15 = 408513641;

	private static int tag16 = -1174916845;

	private static long tag17 = 1249314696;

	private static int tag18 = -380046988;

	private static long checksum19 = 1402502940;

	static {
		// Exceptions are swallowed, so class initialization completes even when the "/_bb"
		// resource cannot be opened or read.
		cachedStrings = new String[20];
		data = new byte[3213];
		dataOffset = 0;
		Object placeholder = null;
		byte[] scratch = new byte[3213];
		try {
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception ignored) {}
	}

	/**
	 * Sizes the working arrays. Every subsystem object is created later in initGame, not here.
	 */
	public GameEngine() {
		this.params = new int[17];
		this.counts = new int[4];
		this.counts2 = new int[4];
		this.spareCounts = new int[4];
		this.heights = new int[4];
		this.items = new PackedRecord[11];
		this.allUnits = new PackedRecord[11];
		this.bosses = new PackedRecord[6];
		this.costs = new int[4];
		this.lastTargets = new int[4];
		this.cumulative = new int[6];
		this.grid = new int[4][25];
		this.buffer = new byte[4];
		this.cmdBuffer = new byte[4];
		this.charWidths = new int[4];
		this.elapsedTotal = 0;
		this.previousElapsed = 0;
		this.previousCounter = 0;
		this.excludedNotes = new int[256];
		this.optionValues = new int[10];
		this.cosTable = new int[256];
		this.cosTable2 = new int[256];
		this.menuSlots = new int[10];
		this.picked = new int[25];
		this.statsA = new int[4];
		this.statsB = new int[4];
		this.durations = new int[4];
		this.pendingFlagA = false;
		this.pendingFlagB = false;
		this.wasSelect = false;
		this.wasBack = false;
		this.dialogOpen = false;
		this.exiting = false;
		this.message = "";
		this.okCommand = new Command("\u786e\u5b9a", 4, 1);
		this.cancelCommand = new Command("\u53d6\u6d88", 3, 1);
	}

	/**
	 * Draws a caption band across the bottom of the screen. Its height is the larger of entry 14's
	 * height and the font line height, and the text is centred vertically in that band.
	 */
	public final void drawCaption(int index) {
		int x = this.screen.width / 2;
		int y = this.screen.height;
		int captionHeight = DrawCanvas.max(this.screen.getHeight(14), DrawCanvas.getLineHeight());
		this.screen.drawRawEx(0, y - captionHeight, this.screen.width, captionHeight, 0, 0);
		int textY = y - captionHeight / 2;
		// The extra text is drawn only while the game is active and a last index is set. The entry
		// is then pushed right by half the width of string 471 so the two do not overlap.
		if (this.active2 && this.screen.lastIndex != -1) {
			this.screen.measureWrapped(x, textY, 16777215);
			x += DrawCanvas.stringWidth(471) / 2;
		}
		this.screen.drawEntry(14, index, 4, x + 5, textY, 10);
	}

	/**
	 * Returns false only when the screen fails to load. Otherwise it returns true once every
	 * subsystem is built and the layout is playing. The screen has to exist first, because the
	 * layout copies its width and height.
	 */
	public final boolean initGame(main app) {
		this.screen = new DrawCanvas();
		this.state = new SpriteLayout();
		if (!this.screen.load(app)) {
			return false;
		}
		SpriteLayout sprites = this.state;
		sprites.engine = this;
		sprites.frameFlags = 24;
		sprites.layoutMode = 0;
		sprites.viewWidth = this.screen.width;
		sprites.viewHeight = this.screen.height;
		sprites.loaded = false;
		sprites.dirty = false;
		for (int i = 0; i < 60; i++) {
			sprites.items[i] = new Item();
		}
		for (int i = 0; i < 5; i++) {
			sprites.styleSlots[i] = new Item();
		}
		// Frame data is read only when it is not already loaded and slot 910 opens. stopGame
		// clears it, so the next initGame reads it again.
		if (sprites.frameData == null && sprites.engine.screen.reader.openSlot(910)) {
			byte[] header = new byte[124];
			sprites.engine.screen.reader.readBytes(header, 0, header.length);
			int total = 0;
			int pos = 0;
			// The 124-byte header holds 31 four-byte entries: a 16-bit little-endian offset, then
			// a 16-bit length. Offsets are rebased past the header, so bytes 0x7C,0x00 give 124 -
			// 124 = 0. The lengths add up to the payload size.
			for (int k = 0; k < 31; k++) {
				sprites.frameOffsets[k] = (header[pos] & 0xFF) + ((header[pos + 1] & 0xFF) << 8) - 124;
				pos += 2;
				total += (header[pos] & 0xFF) + ((header[pos + 1] & 0xFF) << 8);
				pos += 2;
			}
			sprites.frameData = new byte[total];
			sprites.engine.screen.reader.readBytes(sprites.frameData, 0, total);
			sprites.engine.screen.reader.close();
		}
		// Raised while loading and lowered again near the end of initGame. The early return above
		// happens before this increment, so the count stays balanced.
		this.screen.mode++;
		this.board = new MixData();
		this.renderer = new MenuCursor(this);
		this.actions = new MenuPanel();
		this.clock = new DeckControl();
		this.actor = new BattleState();
		this.battle = new Tracker();
		new EmptyHolder();
		// Clears slots 0-15 only. Header values that were never saved stay 0.
		for (int i = 0; i < 16; i++) {
			this.params[i] = 0;
		}
		// Reads 13 values, which stopGame writes back with the same count. Slot 5 == 1 sets ready,
		// and slots 1, 3 and 4 feed lastIndex, difficulty and counter4.
		this.screen.readHeader(this.params, 13);
		this.screen.ready = this.params[5] == 1;
		this.screen.lastIndex = this.params[1];
		this.difficulty = this.params[3];
		this.counter4 = this.params[4];
		// 16.16 fixed-point sine and cosine tables, 256 steps per full turn
		int[] cosTableA = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608};
		int[] cosTableB = {65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516};
		// Both tables must keep exactly 256 entries, or this copy overruns. The sine table peaks
		// at 65535 while the cosine table starts at 65536.
		for (int i = 0; i < 256; i++) {
			this.cosTable[i] = cosTableA[i];
			this.cosTable2[i] = cosTableB[i];
		}
		this.counter = 0;
		this.playing = false;
		this.heights[0] = 70;
		this.heights[1] = 95;
		this.heights[2] = 115;
		this.heights[3] = 140;
		this.selected = 2;
		this.cursor = this.screen.gfx.newPoint();
		this.cursorRect = this.screen.gfx.newRect();
		int[] spans = {5, 6, 4, 3, 4, 3};
		for (int i = 0; i < 6; i++) {
			// Running totals of the spans: {5,6,4,3,4,3} gives {5,11,15,18,22,25}. The last total
			// equals the 25 grid columns.
			this.cumulative[i] = spans[i] + (i > 0 ? this.cumulative[i - 1] : 0);
		}
		// Entry 1073 is read column by column, 4 values per column for 25 columns, so it yields
		// 100 values. If the entry does not load, the grid keeps its zeros.
		if (this.screen.loadEntry(1073)) {
			for (int i = 0; i < 25; i++) {
				for (int k = 0; k < 4; k++) {
					this.grid[k][i] = this.screen.entryData[this.screen.entryOffset++];
				}
			}
		}
		this.screen.selectFrame(123);
		this.screen.selectFrame(124);
		this.screen.selectFrame(125);
		int[] resourceIds = {14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 23, 24};
		for (int i = 0; i < resourceIds.length; i++) {
			this.screen.lockEntry(resourceIds[i]);
		}
		AnimationPlayer cache = this.screen.cache;
		DrawCanvas draw = this.screen;

        // The shared animation slots are filled only once
        if (cache.count == 0) {
            // Pairs of (animation id, opacity percent). Opacity becomes 0-255 by *255/100: 100
            // gives 255, 80 gives 204, 65 gives 165. Only fully opaque entries ask
            // prepareAnimation for the opaque form.
            int[] b = {132, 100, 133, 100, 134, 100, -1, 100, 135, 80, 136, 80, 137, 65, 138, 65};
            for(int i = 0, m = 0; i < 8; i++) {
                cache.renderers[i] = null;

                int alpha = b[m + 1] * 255 / 100;
                if (draw.prepareAnimation(b[m], alpha == 255)) {
                    // Animation ids are stored from 122 upward, so id 132 lands in animations[10].
                    cache.renderers[i] = draw.animations[b[m] - 122];
                }

                if (cache.renderers[i] != null) {
                    cache.renderers[i].limit = alpha;
                }

                m += 2;
            }

            // Setting count here means the cache check above skips this block on later calls, so
            // slots and renderers are created only once.
            cache.count = 20;

            for(int i = 0;i < cache.count; i++) {
                cache.slots[i] = new AnimationSlot();
                cache.slots[i].first = draw.gfx.newPoint();
                cache.slots[i].second = draw.gfx.newPoint();
                cache.slots[i].third = draw.gfx.newPoint();
                cache.slots[i].fourth = draw.gfx.newPoint();
            }
        }

        // Runs on every initGame, so no renderer left active by an earlier session carries over.
        for(int n = 0; n < cache.count; n++) {
            cache.slots[n].active = false;
        }

		Tracker tracker = this.battle;
		tracker.channelState = new PlayerPanel();
		// Entry 1074 holds 4-byte x,y pairs in this order: 10 slot targets, then
		// layout[2..10][0..1]. That is 28 points, or 224 bytes. The two loops must keep this
		// order, and layout rows 0 and 1 are not filled here.
		draw.loadEntry(1074);
		for (int i = 0; i < 10; i++) {
			tracker.slotTargets[i] = draw.gfx.newPoint();
			tracker.slotTargets[i].x = DrawCanvas.readInt(draw.entryData, draw.entryOffset);
			draw.entryOffset += 4;
			tracker.slotTargets[i].y = DrawCanvas.readInt(draw.entryData, draw.entryOffset);
			draw.entryOffset += 4;
		}
		for (int i = 2; i < 11; i++) {
			for (int k = 0; k < 2; k++) {
				tracker.layout[i][k] = draw.gfx.newPoint();
				tracker.layout[i][k].x = DrawCanvas.readInt(draw.entryData, draw.entryOffset);
				draw.entryOffset += 4;
				tracker.layout[i][k].y = DrawCanvas.readInt(draw.entryData, draw.entryOffset);
				draw.entryOffset += 4;
			}
		}
		for (int i = 0; i < 8; i++) {
			tracker.drawPositions[i] = draw.gfx.newPoint();
			tracker.drawPositions[i].y = 0;
			tracker.drawPositions[i].x = 0;
		}
		for (int i = 0; i < 6; i++) {
			tracker.slots[i] = new Animator();
			tracker.slotPos[i] = draw.gfx.newPoint();
		}
		tracker.weights[0] = 400;
		tracker.weights[1] = 500;
		tracker.weights[2] = 400;
		tracker.weights[3] = 500;
		tracker.weights[4] = 500;
		tracker.weights[5] = 400;
		tracker.values[0] = 100;
		tracker.values[1] = 250;
		tracker.values[2] = 1000;
		tracker.values[3] = 500;
		tracker.values[4] = 50;
		tracker.values[5] = 100;
		tracker.values[6] = 250;
		tracker.values[7] = 50;
		tracker.values[8] = 200;
		tracker.values[9] = 500;
		for (int i = 0; i < 3; i++) {
			tracker.offsets[i] = 0;
		}
		tracker.offsetLimits[0] = 500;
		tracker.offsetLimits[1] = 1000;
		tracker.offsetLimits[2] = 2000;
		tracker.pointColors[0][0] = 4;
		tracker.pointColors[0][1] = 5;
		tracker.pointColors[1][0] = 6;
		tracker.pointColors[1][1] = 7;
		tracker.restartPending = false;
		this.clock.mode = 0;
		this.actor.init(this.screen);
		for (int i = 0; i < 40; i++) {
			this.board.tracks[i] = new RecordBuffer();
		}
		this.elapsedTotal = 0;
		this.previousElapsed = 0;
		this.excludedNotes[0] = 0;
		this.lastX = -1;
		this.animStep = -1;
		this.pendingFlagA = false;
		this.pendingFlagB = false;
		this.wasBack = false;
		this.endY = -1;
		this.frames = 0;
		this.cursor3 = 0;
		int[] frameDurations = {64, 256, 16384, 4096};
		for (int i = 0; i < 4; i++) {
			this.durations[i] = frameDurations[i];
		}
		// Each unit takes 20 values: kind, level, state, item count, 6 codes, 2 pair values,
		// param, item step, item x, item y, and 4 item values. 11 units × 20 = 220 entries. The x
		// and y values are kept as ints, and everything else is cast to byte.
		int[] unitData = {0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 75, 214, 7, 1, -1, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 144, 288, 0, -1, 2, 3, 8, 0, 1, 7, 15, 15, 0, 0, 0, 0, 0, 0, 63, 0, 36, 347, -1, -1, -1, 1, 12, 1, 1, 11, 20, 10, 0, 0, 0, 0, 0, 0, 63, 0, 215, 333, 4, -1, 1, 10, 25, 2, 1, 17, 10, 20, 0, 0, 0, 0, 0, 0, 63, 1, 235, 225, 6, 3, 0, -1, 15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5, 0, 63, 5, 155, 10, -1, 6, 9, 8, 15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 5, 0, 63, 3, 247, 116, 5, 4, 7, 8, 30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 7, 3, 63, 2, 70, 114, 9, 0, -1, 6, 18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7, 3, 63, 4, 325, 21, -1, 6, 5, -1, 22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10, 63, 0, 33, 18, -1, 7, -1, 5, 26, 8, 1, 6, 10, 10, 10, 10, 10, 10, 20, 20, 63, 0, 321, 361, -1, -1, 3, -1};
		// Each boss takes 12 values: kind, level, state, 6 codes, 2 pair values and param. 6
		// bosses × 12 = 72 entries.
		int[] bossData = {16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 5, 5, 20, 5, 5, 5, 0, 8, 15, 5, 0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 15, 5, 0, 5, 5, 5, 5, 22, 5, 5, 5, 16};
		int unitIndex = 0;
		for (int i = 0; i < 11; i++) {
			this.allUnits[i] = new PackedRecord();
			this.items[i] = new PackedRecord();

			this.allUnits[i].owner = this.screen.gfx.newPoint();
			this.items[i].owner = this.screen.gfx.newPoint();

			this.allUnits[i].kind = (byte) unitData[unitIndex++];
			this.allUnits[i].level = (byte) unitData[unitIndex++];
			this.allUnits[i].state = (byte) unitData[unitIndex++];
			this.items[i].count = (byte) unitData[unitIndex++];
			for (int k = 0; k < 6; k++) {
				this.allUnits[i].codes[k] = (byte) unitData[unitIndex++];
			}
			this.allUnits[i].pair[0] = (byte) unitData[unitIndex++];
			this.allUnits[i].pair[1] = (byte) unitData[unitIndex++];
			this.allUnits[i].slot = (byte) unitData[unitIndex++];
			this.items[i].step = (byte) unitData[unitIndex++];

			this.items[i].owner.x = unitData[unitIndex++];
			this.items[i].owner.y = unitData[unitIndex++];

			for (int k = 0; k < 4; k++) {
				this.items[i].values[k] = (byte) unitData[unitIndex++];
			}
		}
		this.copyTemplates();
		int bossIndex = 0;
		for (int i = 0; i < 6; i++) {
			this.bosses[i] = new PackedRecord();
			this.bosses[i].owner = this.screen.gfx.newPoint();
			this.bosses[i].kind = (byte) bossData[bossIndex++];
			this.bosses[i].level = (byte) bossData[bossIndex++];
			this.bosses[i].state = (byte) bossData[bossIndex++];
			for (int m = 0; m < 6; m++) {
				this.bosses[i].codes[m] = (byte) bossData[bossIndex++];
			}
			this.bosses[i].pair[0] = (byte) bossData[bossIndex++];
			this.bosses[i].pair[1] = (byte) bossData[bossIndex++];
			this.bosses[i].slot = (byte) bossData[bossIndex++];
		}
		this.renderer.loadLayout();
		// A result of -1 from reading slot 911 falls back to the default costs.
		if (this.board.readTracks(this.screen, 911) == -1) {
			this.assignDefaultCosts();
		}
		// If no saved items can be read, the song is reset to its starting state.
		if (!this.board.readSaved(this.screen, this.items)) {
			this.resetSong();
		}
		this.screen.mode--;
		if (this.screen.lastIndex == -1) {
			this.params[1] = 0;
			if (this.params[1] != -1) {
				this.screen.lastIndex = this.params[1];
			}
		}
		// Whatever the header held, lastIndex and params[1] both leave initGame as 0, so the next
		// stopGame saves 0 in slot 1.
		this.screen.lastIndex = 0;
		this.params[1] = 0;

		state.play(2);
		active2 = true;

		return this.active2;
	}

	/**
	 * Clears the active flag before anything else, so drawCaption skips its extra text from here
	 * on. It then saves the same 13 header values that initGame read and drops the frame data
	 * before unloading the screen.
	 */
	public final void stopGame() {
		this.active2 = false;
		this.screen.writeHeader(this.params, 13);
		this.renderer.hide(this.screen);
		SpriteLayout layout;
		(layout = this.state).layoutMode = 0;
		layout.frameData = null;
		this.screen.unload();
	}


	/** The main game canvas: per-frame update and render of the current screen layout. */

	/** Advances the current screen by the elapsed milliseconds; returns whether the canvas is still active. */
	public final boolean update(int elapsedMs) {
		this.screen.updateKeys(elapsedMs);
		// Each press of key 0x8000 toggles exiting.
		if (this.screen.isPressed(0x8000)) {
			this.exiting = !this.exiting;
		}
		// A back action on frame 4 or 5 rebuilds playback. Otherwise it opens frame 9 and records
		// the current frame in labelIndices[9].
		if (this.wasBack) {
			this.wasBack = false;
			if (this.state.frameIndex == 4 || this.state.frameIndex == 5) {
				this.buildMidi(true);
			} else {
				this.state.labelIndices[9] = this.state.frameIndex;
				this.state.play(9);
			}
			this.screen.resetKeys();
		}
		// The previous values are saved before adding, so the highlight check below compares
		// against the end of the last pass.
		this.previousElapsed = this.elapsedTotal;
		this.previousCounter = this.counter;
		this.elapsedTotal += elapsedMs;
		this.counter += elapsedMs;
		// On frame 5 playback ends via buildMidi only once the counter is strictly past duration.
		// Elsewhere a zero duration never expires.
		if (this.state.frameIndex == 5) {
			if (this.playing && this.counter > this.duration) {
				this.buildMidi(true);
			}
		} else if (this.counter >= this.duration && this.duration > 0) {
			if (this.playing) {
				if (this.fullVelocity) {
					this.counter = 0;
				} else {
					this.screen.gfx.mediaState = 0;
					this.playing = false;
					this.counter = 0;
				}
			} else {
				this.screen.gfx.mediaState = 0;
			}
		}
		if (this.state.frameIndex == 10) {
			for (int effIdx = 0; effIdx < this.battle.slotCount; effIdx++) {
				this.battle.slots[effIdx].advance(elapsedMs);
			}
		} else if (this.state.frameIndex == 14 && this.actor.lastValue == 2) {
			// Maps cursor onto 0..61 and clamps to 2..61. For example, cursor 150 gives 150*61/300
			// = 30, cursor 600 gives 122 which is clamped to 61, and cursor 0 is raised to 2.
			int staged = this.actor.cursor * 61 / 300;
			this.actor.pending[this.actor.slot] = DrawCanvas.max(DrawCanvas.min(staged, 61), 2);
			this.actor.total = 301;
			this.actor.active = false;
			int scanIdx = this.actor.delay;
			int scanCount = this.actor.stepCount;
			while (scanIdx < scanCount) {
				// extra is set to the index being examined before the increment, so the timings
				// lookups below read the same entry as history.
				this.actor.extra = scanIdx++;
				int column = this.actor.history[this.actor.extra];
				// Negative history entries are skipped. Scanning stops for the pass while the
				// counter is under 2000.
				if (column < 0) continue;
				if (this.counter < 2000) break;
				boolean hasTiming = this.actor.timings[this.actor.extra] >= 2;
				this.actor.paused = !this.actor.active && hasTiming;
				this.actor.active = hasTiming;
				// Distance is measured in 20 ms steps and truncated before abs. For example,
				// column 1250 with counter 1000 gives 12, which is outside the window of 10.
				int distance = DrawCanvas.abs((column - this.counter) / 20);
				if (distance <= 10) {
					this.actor.total = 304;
					break;
				}
				if (distance <= 10) {
					this.actor.total = 303;
					break;
				}
				if (distance <= 10) {
					this.actor.total = 302;
					break;
				}
				if (column > this.counter) {
					this.actor.total = 301;
					break;
				}
				if (this.actor.timings[this.actor.extra] != 2
				    && column >= this.actor.penalty
				    && (column - this.previousCounter) / 20 + 10 >= 0) {
					this.frameCount = 300;
				}
			}
			if (!screen.isHeld(1040) || !this.actor.active) {
				this.actor.working = false;
			}
			this.screen.cache.advance(elapsedMs);
		}
		SpriteLayout layout = this.state;
		int clampedElapsed = elapsedMs;
		/*  ---- layout pass: items, input and scrolling  ----  */
		if (layout.layoutMode != 0) {
			// Elapsed time is capped at 100 ms per pass so a long stall does not jump animations
			// and timers. For example, 250 ms becomes 100.
			if (elapsedMs > 100) {
				clampedElapsed = 100;
			}
			layout.elapsedTicks = clampedElapsed;
			// The first pass after layout starts uses zero ticks and moves to mode 2.
			if (layout.layoutMode == 1) {
				layout.elapsedTicks = 0;
				layout.layoutMode = 2;
			}
			boolean hasInput = layout.layoutMode == 4 && layout.engine.screen.pressedKeys != 0;
			int activeInputMask;
			if (layout.loaded) {
				activeInputMask = 0;
			} else {
				int pressed = 0;
				int pressedInput = layout.engine.screen.pressedKeys;
				int heldMask = layout.engine.screen.heldKeys;
				if ((pressedInput & layout.boundsLeft) != 0) pressed = 0x001;
				if ((pressedInput & layout.boundsTop) != 0) pressed |= 0x002;
				if ((pressedInput & layout.boundsRight) != 0) pressed |= 0x004;
				if ((pressedInput & layout.boundsBottom) != 0) pressed |= 0x008;
				if ((pressedInput & layout.marginLeft) != 0) pressed |= 0x010;
				if ((pressedInput & layout.marginTop) != 0) pressed |= 0x020;
				// With edgeKeys, the action bits 0x200 and 0x100 fire only on the press. Otherwise
				// they fire while the key is held.
				if (layout.firstPass) {
					/* action keys react to the press edge, not to holding */
					if ((pressedInput & layout.boundsRight) != 0) pressed |= 0x200;
					if ((pressedInput & layout.boundsBottom) != 0) pressed |= 0x100;
				} else {
					if ((heldMask & layout.boundsRight) != 0) pressed |= 0x200;
					if ((heldMask & layout.boundsBottom) != 0) pressed |= 0x100;
				}
				activeInputMask = pressed;
			}
			layout.hiddenCount = 0;
			for (int z = 0; z < layout.itemCount; ++z) {
				Item item = layout.items[z];
				if ((item.flags & 6) == 6) continue;
				if (item.kind == 1 || item.kind == 2) {
					if (layout.loaded) {
						item.status &= ~4;
					} else {
						item.status |= 4;
					}
				}
				if (item.kind == 10 && layout.firstPass) {
					layout.engine.screen.repeatTimer = -1;
				}
				layout.engine.handleEvent(layout.frameIndex, z, 1);
				if ((item.flags & 16) == 16) {
					item.flags &= ~16;
					layout.positionItem(item);
				}
				// The kind 7 marker is visible only in mode 4 with a focused item and when its own
				// flag 2 is clear.
				if (item.kind == 7) {
					if (layout.layoutMode == 4 && layout.focusIndex > -1 && (item.flags & 2) == 0) {
						item.flags &= ~4;
					} else {
						item.flags |= 4;
					}
				}
				// This overrides the status bit 4 set above whenever frame flag 4 is off.
				if ((item.status & 4) == 4 && (layout.frameFlags & 4) == 0) {
					item.status &= ~4;
				}
				// An animated item advances at most one frame per pass and wraps to 0. Because the
				// comparison is strict, a frameTime equal to frameDelay waits. For example, delay
				// 100 with 90+30 leaves 20 and steps one frame.
				if ((item.placeFlags & 4) == 4) {
					item.total += layout.elapsedTicks;
					if (item.total > item.scrollRange) {
						item.total -= item.scrollRange;
						++item.level;
						if (item.level >= item.valueCount) {
							item.level = 0;
						}
					}
				}
				if ((item.flags & 4) == 4) continue;
				if ((hasInput || (item.actionFlags & 768) != 0) && item.actionFlags != 0 && item.kind != 3) {
					layout.applyEffect(z, activeInputMask, 0);
				}
				layout.updateItem(z);
			}
			if (hasInput && layout.focusIndex > -1 && layout.layoutMode != 8
			    && layout.items[layout.focusIndex].actionFlags != 0) {
				layout.applyEffect(layout.focusIndex, activeInputMask, 0);
			}
			layout.scrollTimer -= layout.elapsedTicks;
			if (layout.scrollTimer < 0) {
				layout.scrollTimer = 0;
			}
			if (layout.layoutMode == 4) {
				layout.engine.handleEvent(layout.frameIndex, 0, 8);
			}
			// Layout moves on only once hiddenCount is no longer positive after the item loop.
			// Mode 2 either transitions or enters mode 4 with focus on item 0.
			if (layout.hiddenCount <= 0) {
				if (layout.layoutMode == 2) {
					if ((layout.frameFlags & 1) == 1) {
						layout.startTransition(layout.targetFrame);
					} else {
						layout.layoutMode = 4;
						layout.moveFocus(0);
					}
				} else if (layout.layoutMode == 8) {
					boolean proceed;
					if (layout.layoutMode != 0) {
						if (layout.lastStateFlag > -1) {
							Item selected = layout.items[layout.lastStateFlag];
							layout.engine.params[selected.varIndex] = selected.level;
						}
						for (int z = 0; z < layout.itemCount; ++z) {
							Item item3 = layout.items[z];
							// Images outside 0..121, or marked with mode bit 2, are kept. All
							// others release every frame of their strip.
							if (item3.hp < 0 || item3.hp > 121 || (item3.placeFlags & 2) != 0) continue;
							for (int k = 0; k < item3.valueCount; ++k) {
								layout.engine.screen.releaseImage(item3.hp + k);
							}
						}
						layout.engine.handleEvent(layout.frameIndex, 0, 16);
						// A negative target frame ends the layout with mode 0 instead of placing a
						// new frame.
						if (layout.targetFrame < 0 || layout.layoutMode == 0) {
							layout.layoutMode = 0;
							proceed = false;
						} else {
							proceed = true;
						}
					} else {
						proceed = true;
					}
					if (proceed) {
						layout.layoutAll(layout.targetFrame);
					}
				}
			}
		}
		// counts[15] of 1 ends the canvas. Nothing here sets active back to true.
		if (this.params[15] == 1) {
			this.active2 = false;
		}
		return this.active2;
	}

	/** Draws the current screen layout. */
	public final void render() {
		if (this.state.frameIndex == 10 || this.state.frameIndex == 5) {
			if (this.state.frameIndex == 10) {
				Tracker tracker = this.battle;
				DrawCanvas screenRef = this.screen;
				int imageWidth = screenRef.getWidth(tracker.soundId);
				int imageHeight = screenRef.getHeight(tracker.soundId);
				screenRef.drawCentered(tracker.soundId, 0, 0, 9);
				screenRef.drawBottom(tracker.soundId, imageWidth, 0);
				screenRef.drawCentered(tracker.soundId + 1, 0, imageHeight, 9);
				screenRef.drawBottom(tracker.soundId + 1, imageWidth, imageHeight);
				// The fill starts 2 pixels above the bottom of the second image. For example,
				// image height 100 starts the fill at y 198.
				screenRef.drawRawEx(0, (imageHeight << 1) - 2, screenRef.width,
						screenRef.height - (imageHeight << 1) + 3, 0, 997713);
				screenRef.cache.render(screenRef);
				for (int slot = 0; slot < 8; slot++) {
					if (tracker.counts[slot] > 0) {
						// Three animation frames cycle once per second, offset by slot. For
						// example, frameTime 2500 in slot 1 uses frame (2+1)%3 = 0.
						screenRef.drawEntry(-1 + tracker.counts[slot] - 1,
								(tracker.frameTime / 1000 + slot) % 3, 3,
								tracker.drawPositions[slot].x,
								tracker.drawPositions[slot].y, 20);
					}
				}
			}
			Tracker tracker = this.battle;
			DrawCanvas screenRef = this.screen;
			for (int i = 0; i < tracker.slotCount; i++) {
				tracker.slots[i].render(screenRef, tracker.slotPos[i].x, tracker.slotPos[i].y);
			}
		}
		SpriteLayout layout = this.state;
		layout.clipDirty = false;
		// A nonzero renderLock skips drawing the whole layout.
		if (layout.engine.screen.mode == 0) {
			layout.engine.screen.clipTo(0, 0, 0, 0);
			if ((layout.frameFlags & 2) == 2) {
				layout.engine.screen.setDrawMode(layout.marginRight);
			}
			for (int i = 0; i < layout.itemCount; ++i) {
				Item ii = layout.items[i];
				if (layout.clipDirty) {
					layout.engine.screen.clipTo(0, 0, 0, 0);
					layout.clipDirty = false;
				}
				// An item with flag 8 but not flag 16 is skipped. A dirty item is still drawn.
				if ((ii.flags & 0x18) == 8) continue;
				boolean wasDirty = (ii.flags & 16) == 16;
				ii.flags &= ~16;
				// Kind 8 and 9 items are hidden unless bit 1 or bit 2 of scrollX is set. The text
				// list sets bit 1 when it is scrolled past its first line and bit 2 when lines
				// remain below. Items ordered before the list see the value from the previous
				// render.
				if (ii.kind == 8) {
					ii.flags |= 4;
					if ((layout.scrollX & 1) == 1) {
						ii.flags &= ~4;
					}
				} else if (ii.kind == 9) {
					ii.flags |= 4;
					if ((layout.scrollX & 2) == 2) {
						ii.flags &= ~4;
					}
				}
				if (ii.kind == 7) {
					if (layout.focusIndex <= -1) continue;
					/* position relative to the focused item */
					Item nx = layout.items[layout.focusIndex];
					if ((nx.status & 1) == 1) {
						ii.flags |= 4;
					} else {
						// Anchor bit 8 places the item left of the focused item and bit 32 places
						// it to the right, with bit 64 placing it inside that edge instead. With
						// neither bit it is centred. For example, boxX 50, width 40 and item width
						// 10 give 65.
						if ((ii.savedAnchor & 8) == 8) {
							if ((ii.savedAnchor & 64) == 64) {
								ii.posX = (short)(nx.drawX - ii.marginX);
							} else {
								ii.posX = (short)(nx.drawX - (ii.marginX + ii.width));
							}
						} else if ((ii.savedAnchor & 32) == 32) {
							if ((ii.savedAnchor & 64) == 64) {
								ii.posX = (short)(nx.drawX + ii.marginX - ii.width);
							} else {
								ii.posX = (short)(nx.drawX + nx.width + ii.marginX);
							}
						} else {
							ii.posX = (short)(nx.drawX + (nx.width >> 1) - (ii.width >> 1));
						}
						if ((ii.savedAnchor & 1) == 1) {
							ii.posY = (short)(nx.drawY + ii.marginY);
						} else if ((ii.savedAnchor & 4) == 4) {
							ii.posY = (short)(nx.drawY + nx.height + ii.marginY);
						} else {
							ii.posY = (short)(nx.drawY + (nx.height >> 1)
									- ((ii.height >> 1) - ii.marginY));
						}
						// The scroll offset decays as scrollTimer runs down. A timer of 250 shifts
						// by the full scrollDelta, and timer 125 with delta 8 shifts by 4.
						ii.posY -= layout.scrollTimer * layout.scrollDelta / 250;
						if (ii.fromX < 0 || ii.fromX >= layout.viewWidth) {
							ii.fromY = ii.posY;
						}
					}
				}
				if ((ii.flags & 4) == 4) continue;
				// alpha and timer act as inclusive right and bottom edges, hence the +1 on each
				// size.
				if ((ii.flags & 1) == 1) {
					layout.engine.handleEvent(layout.frameIndex, i, 1024);
					layout.engine.screen.drawRawEx(ii.posX, ii.posY,
							ii.fromX - ii.posX + 1, ii.fromY - ii.posY + 1, 0,
							ii.color);
				} else if (ii.hp >= 0 && ii.hp <= 121) {
					if ((ii.kind == 1 || ii.kind == 2) && (ii.status & 4) == 0)
						continue;
					if (wasDirty) {
						layout.positionItem(ii);
					}
					if ((ii.status & 1) == 1) continue;
					if ((ii.status & 8) == 8) {
						layout.clipDirty = true;
						if (ii.width == 0
						    || ii.height == 0
						    || !layout.engine.screen.clipTo(
						            ii.drawX, ii.drawY,
						            ii.width, ii.height)) {
							continue;
						}
					}
					layout.engine.handleEvent(layout.frameIndex, i, 1024);
					if ((ii.flags & 16) == 16) {
						layout.positionItem(ii);
						ii.flags &= ~16;
					}
					// A multi-frame strip is drawn shifted left by frameIndex*frameWidth. For
					// example, frame 2, width 30 and boxX 100 draw at 40.
					if (ii.valueCount > 1 && (ii.actionFlags & 16384) == 0) {
						layout.labelX = ii.hp;
						layout.labelY = (short)(ii.drawX
								- ii.level * ii.width);
						layout.labelW = ii.drawY;
					} else {
						layout.labelX = (short)(ii.hp + ii.level);
						layout.labelY = ii.drawX;
						layout.labelW = ii.drawY;
					}
					if (layout.labelY == 0
					    && layout.labelW >= 308) {
						layout.labelY = 209;
					} else if (layout.labelY >= 209
					           && layout.labelW >= 308) {
						layout.labelY = 0;
					}
					if (layout.labelX == 79
					    || layout.labelX == 85) {
						layout.labelW += 8;
					}
					if (layout.labelX != 0) {
						layout.engine.screen.drawAt(layout.labelX,
								layout.labelY, layout.labelW,
								ii.size, 9, false);
					}
					// Images load on first use. A failed load leaves the field null, and loading
					// is retried on the next render.
					if (layout.labelX == 118) {
						if (layout.imageC == null) {
							try {
								layout.imageC = Image.createImage("/cs_selection_box.png");
							} catch (IOException e) {
							}
						}
						if (layout.imageC != null) {
							layout.engine.screen.gfx.graphics.drawImage(
									layout.imageC, layout.labelY,
									layout.labelW, 0);
						}
					}
					if (layout.labelX == 29) {
						if (layout.imageB == null) {
							try {
								layout.imageB = Image.createImage("/backdrop.png");
							} catch (IOException e) {
							}
						}
						if (layout.imageB != null) {
							layout.engine.screen.gfx.graphics.drawImage(
									layout.imageB, layout.labelY,
									layout.labelW, 0);
						}
					} else if (layout.labelX == 4) {
						if (layout.imageA == null) {
							try {
								layout.imageA = Image.createImage("/cursor.png");
							} catch (IOException e) {
							}
						}
						if (layout.imageA != null) {
							layout.engine.screen.gfx.graphics.setClip(layout.labelY,
									layout.labelW - 4,
									layout.imageA.getWidth(),
									layout.imageA.getHeight());
							layout.engine.screen.gfx.graphics.drawImage(layout.imageA,
									layout.labelY,
									layout.labelW - 4, 0);
						}
					}
					// Two nested one-pixel rectangles form a two-pixel border.
					if ((ii.placeFlags & 8) == 8 && (ii.status & 2) == 2) {
						layout.engine.screen.drawRaw(ii.drawX,
								ii.drawY,
								ii.drawX + ii.width - 1,
								ii.drawY + ii.height - 1,
								layout.defaultSpacing);
						layout.engine.screen.drawRaw(ii.drawX + 1,
								ii.drawY + 1,
								ii.drawX + ii.width - 2,
								ii.drawY + ii.height - 2,
								layout.defaultSpacing);
					}
					// A mode 1 image is drawn once, then released and hidden.
					if ((ii.placeFlags & 1) == 1) {
						layout.engine.screen.releaseImage(ii.hp);
						ii.flags |= 4;
					}
				} else if (ii.hp >= 139 && ii.hp <= 920) {
					if ((ii.kind == 1 || ii.kind == 2) && (ii.status & 4) == 0) {
						continue;
					}
					short previousFrame = ii.activeFrame;
					if ((ii.flags & 2) == 2) {
						ii.activeFrame = layout.defaultLabelW;
					} else if ((ii.status & 2) == 2) {
						ii.activeFrame = layout.defaultLabelX;
					} else {
						ii.activeFrame = ii.font;
					}
					layout.engine.screen.selectFrame(ii.activeFrame);
					// The item is re-anchored when it was dirty or its active frame changed.
					if (wasDirty | (ii.activeFrame != previousFrame)) {
						layout.positionItem(ii);
					}
					if (ii.kind == 10) {
						/* multi-line text list */
						layout.labelX = 0;
						layout.labelY = ii.posX;
						layout.labelW = ii.posY;
						layout.labelZ = layout.itemHeight(ii);
						int kind_field = 0;
						if (ii.level > 0) {
							kind_field = 1;
						}
						int index = 0;
						int widthSum = 0;
						// Each line steps by spacing. Moving up by frameIndex lines scrolls
						// earlier lines above posY, and those lines are advanced but not drawn.
						short spacing = (short)(
								layout.engine.screen.width
								+ ii.marginY);
						layout.labelW -= spacing * ii.level;
						if (layout.scrollY
						    < layout.layoutBottom) {
							layout.layoutBottom = layout.scrollY;
						}
						layout.engine.handleEvent(layout.frameIndex,
								i, 1024);
						if ((ii.flags & 16) == 16) {
							layout.positionItem(ii);
							ii.flags &= ~16;
						}
						while (layout.labelX < ii.valueCount) {
							int drawIndex;
							// Entries flagged 128, except entry 445, are drawn as entry 918.
							// measureText runs with frameIndex temporarily set to the line index
							// and restored afterwards.
							if ((drawIndex = ii.hp
								       + layout.labelX)
								    != 445
							    && (layout.engine.screen.entryTable[ii.hp
							                            + layout.labelX]
							               & 128) == 128) {
								byte saved = ii.level;
								ii.level = (byte) layout.labelX;
								layout.engine.handleEvent(layout.frameIndex,
										i, 128);
								ii.level = saved;
								drawIndex = 918;
							}
							widthSum = layout.engine.screen.measureEntry(
									drawIndex, widthSum,
									ii.width,
									layout.engine.screen.currentIndex);
							// Entries 397..442 always take exactly one line.
							if (ii.hp >= 397
							    && ii.hp <= 442) {
								widthSum = -1;
							}
							boolean placed = false;
							int nextY = 0;
							if (layout.labelW >= ii.posY) {
								if ((ii.anchor & 48) != 0) {
									int textWidth = DrawCanvas.stringWidthOf(919);
									if ((ii.anchor & 32) == 32) {
										layout.labelY = (short)(ii.posX
												- textWidth);
									} else {
										layout.labelY = (short)(ii.posX
												- (textWidth >> 1));
									}
								}
								placed = true;
								int col = ii.hp + layout.labelX;
								layout.engine.screen.gfx.graphics.setClip(0, 0, 240,
										layout.layoutBottom - spacing);
								if (col >= 445
								    && col <= 449) {
									nextY = layout.engine.screen.layoutTextFull(
											drawIndex, 120,
											layout.labelW,
											layout.labelZ,
											ii.size, 17, 220);
								} else {
									nextY = layout.engine.screen.layoutTextFull(
											drawIndex,
											layout.labelY,
											layout.labelW,
											layout.labelZ,
											ii.size, 9, 220);
								}
							}
							if (placed) {
								layout.labelW = (short) nextY;
								widthSum = -1;
							} else {
								layout.labelW += spacing;
							}
							++index;
							// widthSum of -1 marks the entry as finished, so the next pass of the
							// loop moves to the following entry.
							if (widthSum == -1) {
								++layout.labelX;
								widthSum = 0;
							}
							// Lines stop at y 280. If entries remain, bit 2 is set so the lower
							// scroll indicator shows.
							if (layout.labelW + spacing < 280)
								continue;
							if (layout.labelX < ii.valueCount) {
								kind_field |= 2;
							}
							break;
						}
						// Stores how many lines this pass produced.
						layout.stack[layout.stackDepth + 1] = (byte) index;
						layout.scrollX = kind_field;
					} else {
						layout.labelX = (short)(ii.hp + ii.level);
						if ((layout.engine.screen.entryTable[layout.labelX]
							       & 128) == 128) {
							layout.engine.handleEvent(layout.frameIndex,
									i, 128);
							layout.positionItem(ii);
							layout.labelX = 918;
						}
						if ((ii.status & 1) == 1) continue;
						layout.engine.handleEvent(layout.frameIndex,
								i, 1024);
						if ((ii.flags & 16) == 16) {
							layout.positionItem(ii);
							ii.flags &= ~16;
						}
						if ((ii.kind == 1
						     || ii.kind == 2)
						    && ii.iconId > -1) {
							ImageEntry fff = layout.engine.screen
									.getImage(ii.iconId);
							// The shift binds looser than the minus, so this is (image width -
							// frame width) / 2, which centres the image on the box. For example,
							// boxX 100, frameWidth 20 and image width 30 give 95.
							int tempX = ii.drawX
									- (fff.width - ii.width >> 1);
							int tempY = ii.drawY
									- (fff.height - ii.height >> 1);
							layout.engine.screen.drawAt(ii.iconId,
									tempX, tempY + 1, ii.size, 9,
									false);
						}
						if (ii.hp == 287) {
							ii.drawY -= 10;
						} else if (ii.hp == 288) {
							ii.drawY -= 6;
						} else if (ii.hp == 289) {
							ii.drawY -= 2;
						} else if (ii.hp == 290) {
							ii.drawY += 2;
						}
						layout.labelY = ii.drawX;
						layout.labelW = ii.drawY;
						if (layout.labelX == 345
						    || layout.labelX == 344) {
							layout.labelW += 5;
						}
						layout.labelZ = layout.itemHeight(ii);
						if (ii.hp == 463) {
							String str = main.strings[layout.labelX
									- 139];
							// The label goes to 918, so the item's own text stays as it was.
							layout.labelX = 918;
							// If there is no space, indexOf gives -1 and the whole string is kept.
							int index = str.indexOf(" ") + 1;
							str = str.substring(index);
							System.out.println((new StringBuffer())
									.append("text[463]:").append(str)
									.toString());
							if (str.indexOf("Ho") > -1) {
								main.strings[layout.labelX - 139] =
										"\u6df7\u4e501";
							} else if (str.indexOf("Pop") > -1) {
								main.strings[layout.labelX - 139] =
										"\u6df7\u4e502";
							} else {
								// Keeps at most three leading bytes and stops at a zero byte or a
								// space.
								byte da[] = str.getBytes();
								main.strings[layout.labelX - 139] =
										"";
								int j1 = da.length > 3 ? 3 : da.length;
								for (int k = 0;
								     k < j1 && da[k] != 0
								     && da[k] != 32; ++k) {
									StringBuffer s = (new StringBuffer())
											.append(main.strings[layout.labelX - 139]);
									char c = (char) da[k];
									main.strings[layout.labelX - 139] =
											s.append(c).toString();
								}
							}
						}
						if (layout.labelX == 917
						    && layout.labelW < 70
						    && layout.labelW > 40
						    && layout.labelZ == 65280) {
							layout.labelW -= 3;
						}
						// Colour 0 is drawn as white.
						if (layout.labelZ == 0) {
							layout.labelZ = 16777215;
						}
						if (layout.labelX == 280) {
							layout.labelW -= 2;
						}
						boolean skipDraw = false;
						String str;
						// Item 463 is not drawn when its text contains a slash.
						if (ii.hp == 463
						    && (str = main.strings[layout.labelX
									   - 139]) != null
						    && str.indexOf("/") != -1) {
							skipDraw = true;
						}
						if (!skipDraw) {
							// Align bit 128 switches to the item's own alignment and width.
							if ((ii.anchor & 128) == 0) {
								layout.engine.screen.layoutTextFull(layout.labelX,
										layout.labelY,
										layout.labelW,
										layout.labelZ,
										ii.size, 9, 0);
							} else {
								layout.engine.screen.layoutTextFull(layout.labelX,
										layout.labelY,
										layout.labelW,
										layout.labelZ,
										ii.size,
										ii.anchor,
										ii.width);
							}
						}
					}
				}
				layout.engine.handleEvent(layout.frameIndex, i, 2);
			}
			layout.engine.handleEvent(layout.frameIndex,
					0, 32);
		}
	}

	public final void setScroll(int mask, boolean on) {
		this.screen.addKey(mask, on);
	}

	/** Latches the select state, stops playback and resets the keys. */
	public final void prepareFrame() {
		// Frame 9 never latches select, so back cannot reopen frame 9 from itself.
		this.wasSelect = (this.playing || this.screen.gfx.mediaState == 2) && this.state.frameIndex != 9;
		this.stopPlayback();
		this.screen.resetKeys();
	}

	/** Turns the latched select state into a pending back action and resets the keys. */
	public final void latchPending() {
		// The latched value is consumed once by the next update.
		this.wasBack = this.wasSelect;
		this.screen.resetKeys();
	}

	/** Restarts the counter once the screen is ready, starting any pending playback. */
	public final void acknowledgeInput() {
		// The counter restarts only when sound is ready. Frame 14 waits until lastValue is 2.
		if ((this.state.frameIndex != 14
		     || this.actor.lastValue == 2)
		    && this.counter >= 0
		    && this.screen.isSoundReady()) {
			if (this.playPending) {
				this.playing = true;
				this.playPending = false;
			}
			this.counter = 0;
		}
	}


    // Dispatches an event code of the screen with the given id to element i of the layout.
    final void handleEvent(int group, int i, int event) {
        // group picks the screen and i indexes state.items, so i must be a valid item index even
        // for events that ignore the item. Event 4 on a screen loads what its event 16 later
        // releases.
        Item item = state.items[i];
        switch (group) {
            case 1:
                if (event == 16) {
                    // The block is reloaded only when params[1] differs from the one already
                    // loaded. The header is written on every exit.
                    if (screen.lastIndex != params[1]) {
                        screen.loadBlock(params[1]);
                    }
                    screen.writeHeader(params, 13);
                    return;
                }
                if (event == 256) {
                    if (item.kind == 3) {
                        if (params[1] == -1) {
                            item.visible = 2;
                            return;
                        }
                        item.visible = -1;
                        return;
                    }
                    if (item.kind == 2 && params[1] == -1) {
                        item.flags |= 6;
                        return;
                    }
                }
                break;
            case 2:
                if (event == 4) {
                    state.play(params[0]);
                    return;
                }
                break;
            case 3:
                if (event == 16) {
                    // screen.ready follows params[5]; only the value 1 counts as set.
                    screen.ready = params[5] == 1;
                    return;
                }
                break;
            case 4:
                if (event == 4) {
                    // All four track values are reset to 10 before the MIDI data is rebuilt.
                    counts[0] = 10;
                    counts[1] = 10;
                    counts[2] = 10;
                    counts[3] = 10;
                    buildMidi(true);
                    return;
                }
                if (event != 16 && event == 256 && item.hp == 2) {
                    item.animMask = 0;
                    return;
                }
                break;
            case 5:
                if (event == 4) {
                    int[] order = {0, 3, 4, 1, 2, 5};
                    for (int slot = 0; slot < 6; slot++) {
                        // Slot k shows source order[k], so the display order is 0, 3, 4, 1, 2, 5.
                        // Each slot's speed is its source weight divided by selected + 1: selected
                        // 2 runs at a third of the weight. Slots are spaced width / 7 apart: with
                        // width 240, x is 34, 68 and so on up to 204.
                        int source = order[slot];
                        battle.slots[slot].start(screen, source + 126);
                        battle.slots[slot].setSequence(source);
                        battle.slots[slot].setPeriod(battle.weights[source] / (selected + 1));
                        battle.slotPos[slot].x = (slot + 1) * (screen.width / 7);
                        battle.slotPos[slot].y = screen.height - 20;
                    }
                    return;
                }
                if (event == 16) {
                    for (int slot = 0; slot < 6; slot++) {
                        battle.slots[slot].stop();
                    }
                    break;
                }
                if (event == 8) {
                    for (int slot = 0; slot < 6; slot++) {
                        battle.slots[slot].advance(state.elapsedTicks);
                    }
                    break;
                }
                if (event == 2) {
                    if (item.hp == 3) {
                        // Even slots are drawn first and odd slots second, so odd slots overlap
                        // even ones.
                        for (int slot = 0; slot < 6; slot += 2) {
                            battle.slots[slot].render(screen, battle.slotPos[slot].x, battle.slotPos[slot].y);
                        }
                        for (int slot = 1; slot < 6; slot += 2) {
                            battle.slots[slot].render(screen, battle.slotPos[slot].x, battle.slotPos[slot].y);
                        }
                    }
                    break;
                }
                if (event == 1 && item.hp == 150) {
                    if (state.layoutMode == 4) {
                        // The 0x4 flag toggles every 500 units of lives: 0 to 499 clears it and
                        // 500 to 999 sets it. Outside state.mode 4, lives is reset to 0 instead.
                        if (elapsedTotal / 500 % 2 == 0) {
                            item.flags &= ~4;
                        } else {
                            item.flags |= 4;
                        }
                        if (screen.isPressed(-1)) {
                            stopPlayback();
                            state.play(6);
                            return;
                        }
                        break;
                    }
                    elapsedTotal = 0;
                    return;
                }
                break;
            case 6:
                if (event == 4) {
                    return;
                }
                break;
            case 7:
                handleOptions(i, event);
                return;
            case 8:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        state.dirty = true;
                        frames = 0;
                        // A negative saved record falls back to record 0, and so does a negative
                        // saved scroll start.
                        if (params[10] == -1) {
                            params[10] = 0;
                        }
                        if (params[11] <= -1) {
                            params[10] = 0;
                        }
                        screen.loadTitle(12);
                        return;
                    }
                    if (event == 16) {
                        screen.releaseTitle();
                        state.dirty = false;
                        renderer.hide(screen);
                        return;
                    }
                    if (event == 256) {
                        if (item.kind == 3) {
                            int record = item.lastIndex;
                            // A record above board.mode shows text 165. A record with rank bit 0x2
                            // shows 164. The level check comes first.
                            if (board.mode < items[record].level) {
                                item.hp = 165;
                                return;
                            }
                            if ((items[record].rank & 2) == 2) {
                                item.hp = 164;
                                return;
                            }
                        }
                        break;
                    }
                    // Restores the list position saved by event 64. A params[12] of -1 means
                    // nothing was saved.
                    if (event == 4096) {
                        if (params[12] > -1) {
                            state.scrollTo(params[11], params[12]);
                            return;
                        }
                        break;
                    }
                    if (event == 8) {
                        Item focused = state.items[state.focusIndex];
                        params[10] = focused.lastIndex;
                        if (screen.isPressed(-1)) {
                            processKeys();
                        }
                        return;
                    }
                    if (event == 1) {
                        if (item.kind == 1) {
                            int record = params[10];
                            // The item's flag 0x4 is cleared only when the focused record is
                            // within board.mode and rank bit 0x2 is clear; any other record sets
                            // it.
                            if (board.mode >= items[record].level && (items[record].rank & 2) != 2) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.hp == -2) {
                            int record;
                            // Records 0 and 1 never show a hint in this dialog; the item is
                            // flagged instead.
                            if ((record = params[10]) != 0 && record != 1) {
                                if (board.unlockedCount == 0) {
                                    if ((items[record].rank & 4) == 4) {
                                        // This branch only runs while unlockedCount is 0.
                                        // Confirming clears rank bit 0x4 with a plain ^4 and saves
                                        // nothing here.
                                        if ((item.flags & 4) == 4) {
                                            item.total = 0;
                                            beginStep(832, -1);
                                            item.flags &= ~4;
                                            return;
                                        }
                                        if (screen.isPressed(1040)) {
                                            if (advance()) {
                                                items[record].rank ^= 4;
                                                item.flags |= 4;
                                                return;
                                            }
                                            break;
                                        }
                                        updateScroll();
                                        return;
                                    }
                                    break;
                                }
                                // Each hint dialog uses item flag 0x4 the same way. While the flag
                                // is set, the first pass clears total, opens the text, and clears
                                // the flag. Then each frame waits for the key mask 1040 and
                                // advance(). Only when advance() returns true do the rank bits
                                // change and the flag get set again.
                                if ((items[record].rank & 4) == 4) {
                                    if ((item.flags & 4) == 4) {
                                        item.total = 0;
                                        showTrackHint(record);
                                        // timer is stored as a byte, so the difference between
                                        // fade and lastOption is kept only modulo 256.
                                        item.lastIndex = fade;
                                        item.timer = (byte) (item.lastIndex - lastOption);
                                        item.flags &= ~4;
                                        return;
                                    }
                                    // Confirming this hint flips rank bits 0x4 and 0x8 with ^0xc:
                                    // with 0x4 set and 0x8 clear, 0x4 is cleared and 0x8 is set.
                                    // The save follows at once, so the change is stored before the
                                    // dialog closes.
                                    if (screen.isPressed(1040)) {
                                        if (advance()) {
                                            items[record].rank ^= 0xc;
                                            item.flags |= 4;
                                            board.writeSaved(screen, items);
                                            return;
                                        }
                                        break;
                                    }
                                    updateScroll();
                                    return;
                                }
                                if ((items[record].rank & 0x10) == 16) {
                                    if ((item.flags & 4) == 4) {
                                        item.total = 0;
                                        item.flags &= ~4;
                                        showTempoHint(record);
                                        item.lastIndex = fade;
                                        item.timer = (byte) (item.lastIndex - lastOption);
                                        return;
                                    }
                                    // Once the 0x10 hint is confirmed, rank ^= 0x30 clears 0x10
                                    // and sets 0x20. Record 10 instead marks record 0's hints
                                    // done. Any other record moves the selection to the next
                                    // record. If the next record is still above board.mode it
                                    // steps back one; if its rank has 0x1 or 0x2 set it skips one
                                    // further. For example, from record 5: 6 if open, 4 if 6 is
                                    // level-locked, 7 if 6 is flagged.
                                    if (screen.isPressed(1040)) {
                                        if (advance()) {
                                            items[record].rank ^= 0x30;
                                            item.flags |= 4;
                                            if (record == 10) {
                                                items[0].rank &= ~0x14;
                                                items[0].rank |= 0x28;
                                            } else {
                                                record++;
                                                if (board.mode < items[record].level) {
                                                    record -= 2;
                                                } else if ((items[record].rank & 3) != 0) {
                                                    record++;
                                                }
                                                params[10] = record;
                                            }
                                            board.writeSaved(screen, items);
                                            return;
                                        }
                                        break;
                                    }
                                    updateScroll();
                                    return;
                                }
                                item.flags |= 4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (event == 128) {
                        screen.formatInt(918, item.hp, items[params[10]].kind);
                        return;
                    }
                    if (event == 2) {
                        if (item.kind == 3) {
                            int record = item.lastIndex;
                            if (state.layoutMode == 4 && (items[record].rank & 3) == 0
                                    && board.mode >= items[record].level && items[record].count > 0) {
                                int iconX = item.drawX + item.width + 3;
                                screen.drawEntry(12, 1, 2, iconX, item.drawY, 9);
                            }
                        }
                        if (item.hp == -2) {
                            drawDialog(item.drawX, item.drawY, item.posX);
                            return;
                        }
                        break;
                    }
                    if (event == 64 && item.kind == 1) {
                        // Saves the focused index and scroll start so that event 4096 on return
                        // can restore the list position.
                        params[12] = state.focusIndex;
                        params[11] = state.focusStart;
                        int record;
                        // Records 0 and 1 have their own hint rules. Record 0 queues the 0x10 hint
                        // once board.mode reaches 8, unless 0x20 is already set. Otherwise it
                        // queues the 0x4 hint from mode 3, unless 0x8 is set. Record 1 queues the
                        // 0x4 hint while money is above 0.
                        if ((record = params[10]) == 0) {
                            item.visible = 16;
                            if (board.mode >= 8 && (items[record].rank & 0x20) == 0) {
                                items[record].rank |= 0x10;
                                return;
                            }
                            if (board.mode >= 3 && (items[record].rank & 8) == 0) {
                                items[record].rank |= 4;
                                return;
                            }
                            break;
                        }
                        if (record == 1) {
                            item.visible = 17;
                            if (board.speed > 0 && (items[record].rank & 8) == 0) {
                                items[record].rank |= 4;
                                return;
                            }
                            break;
                        }
                        // Other records queue a hint only when their level is unlocked and rank
                        // bits 0x2 and 0x10 are both clear. Record 2, or an entry whose 0x8 hint
                        // is done, is saved instead and goes to visible state 10.
                        if (board.mode >= items[record].level && (items[record].rank & 0x12) == 0) {
                            if (board.unlockedCount == 0) {
                                items[record].rank |= 4;
                                item.visible = 0;
                                return;
                            }
                            if ((items[record].rank & 8) != 8 && record != 2) {
                                items[record].rank |= 4;
                                item.visible = 0;
                                return;
                            }
                            board.writeSaved(screen, items);
                            item.visible = 10;
                            return;
                        }
                        item.visible = 0;
                        return;
                    }
                }
                break;
            case 9:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    // Returning to screen 10 marks a restart, so that screen keeps its cursor rows
                    // on entry; returning to 14 marks actor for redraw.
                    if (state.targetFrame == 10) {
                        battle.restartPending = true;
                        return;
                    }
                    if (state.targetFrame == 14) {
                        actor.dirty = true;
                        return;
                    }
                    break;
                }
                if (event == 256) {
                    if (item.hp == 202) {
                        if (!screen.sfxOn) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 217) {
                        // The 217 option stays visible only when difficulty is not 2 and the
                        // return label is 11.
                        if (difficulty != 2 && state.labelIndices[state.frameIndex] == 11) {
                            break;
                        }
                        item.flags |= 6;
                        return;
                    }
                    if (item.hp == 391) {
                        if (state.labelIndices[state.frameIndex] != 11
                                && state.labelIndices[state.frameIndex] != 10
                                && state.labelIndices[state.frameIndex] != 14) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 206) {
                        // The 206 option is hidden when the return label is not 10, or when
                        // difficulty is 4 and counter4 is below 8.
                        if (difficulty == 4 && counter4 < 8 || state.labelIndices[state.frameIndex] != 10) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 204) {
                        if (state.labelIndices[state.frameIndex] != 10) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 205 && state.labelIndices[state.frameIndex] != 14) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.visible == 8) {
                    board.clearEntries();
                    return;
                }
                break;
            case 10:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        closeDialog();
                        // Cursors reset to their start values only on a fresh entry, not after a
                        // restart set from screen 9.
                        if (!battle.restartPending) {
                            boardCursor = -1;
                            cursorRow = 0;
                        }
                        if (params[10] == 3) {
                            setViewPosition(0, 0);
                        }
                        battle.load(this, screen, board, params[10]);
                        return;
                    }
                    if (event == 16) {
                        renderer.hide(screen);
                        battle.saveState(this, screen);
                        return;
                    }
                    if (event == 8) {
                        // When the battle update reports the end, control moves to screen 25 and
                        // the rest of the frame is skipped.
                        if (!battle.update(this, screen, board, state.elapsedTicks)) {
                            state.play(25);
                            return;
                        }
                        // Pending slots are taken and re-added in order 0 to pendingCount - 1
                        // after the flag is reset. The frame ends after the redraw, so no cursor
                        // input is read on that frame.
                        if (battle.pendingCount > 0) {
                            battle.resetFlag();
                            for (int pending = 0; pending < battle.pendingCount; pending++) {
                                int slot = battle.takeSlot(this, pending);
                                battle.addSlot(this, slot);
                            }
                            battle.drawSlots(screen);
                            return;
                        }
                        // A row change stored in cursorRow is handed to battle.selectRow and the
                        // frame ends there, so key handling below resumes only after cursor2 has
                        // caught up.
                        if (boardCursor != cursorRow) {
                            battle.selectRow(this, board, cursorRow, cursorDir);
                            return;
                        }
                        if (battle.state != 4 && battle.state != 0) {
                            if (screen.isPressed(2572)) {
                                battle.pendingEvents = 0;
                                battle.eventTimer = 0;
                                battle.timeoutTimer = 0;
                            }
                            // Moves the cursor in the pressed direction, wrapping at both ends. It
                            // keeps stepping in the same direction past rows whose levelFlags
                            // entry is nonzero, stopping early on battle.lastIndex.
                            do {
                                if (screen.isPressed(520)) {
                                    cursorRow--;
                                    cursorDir = -1;
                                    if (cursorRow < 0) {
                                        cursorRow = battle.target - 1;
                                    }
                                } else if (screen.isPressed(2052)) {
                                    cursorRow++;
                                    cursorDir = 1;
                                    if (cursorRow >= battle.target) {
                                        cursorRow = 0;
                                    }
                                }
                            } while (cursorRow != battle.lastIndex && battle.levelFlags[cursorRow] != 0);
                            return;
                        }
                        break;
                    }
                    if (event == 256) {
                        if (item.hp == -2 && difficulty == 0) {
                            alpha = 0;
                            flash = 0;
                            item.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        if (item.kind == 2) {
                            if (battle.state == 4) {
                                item.flags |= 4;
                                return;
                            }
                            item.flags &= ~4;
                            return;
                        }
                        if (item.kind == 1) {
                            if (battle.state != 4 && battle.pendingEvents <= 0
                                    && (boardCursor != battle.lastIndex || battle.state == 3)) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.hp == 85) {
                            int panelHeight = screen.getHeight(85);
                            // movedDist is 1 when the panel sits where the current phase says it
                            // should leave from. The panel then gets a new target: the middle stop
                            // (height - 11), the raised stop (height - panelHeight) in phase 4, or
                            // fully off screen (height). Its old y is kept in y2.
                            int movedDist;
                            if (battle.state == 5) {
                                movedDist = item.posY == screen.height - panelHeight ? 1 : 0;
                            } else if (battle.state == 4) {
                                movedDist = item.posY == screen.height - 1 - 10 ? 1 : 0;
                                item.flags &= ~4;
                            } else if (!battle.perfect) {
                                if (battle.state != 3 && battle.pendingEvents <= 0) {
                                    movedDist = item.posY == screen.height ? 1 : 0;
                                } else {
                                    movedDist = item.posY < screen.height ? 1 : 0;
                                }
                                item.flags &= ~4;
                            } else {
                                movedDist = item.posY < screen.height ? 1 : 0;
                            }
                            // dialogOpen is true only while the panel rests at its middle stop, 11
                            // px above the bottom edge.
                            this.dialogOpen = item.posY == screen.height - 1 - 10;
                            if (movedDist != 0) {
                                item.total = 0;
                                // Leaving phase 5 also restores battle.phase to battle.prevPhase,
                                // so phase 5 is always left by this panel move.
                                if (battle.state == 5) {
                                    item.fromY = item.posY;
                                    item.posY = (short) (screen.height - 1 - 10);
                                    battle.state = battle.prevPhase;
                                } else if (battle.state == 4) {
                                    item.fromY = item.posY;
                                    item.posY = (short) (screen.height - panelHeight);
                                } else if (!battle.perfect && battle.state != 3 && battle.pendingEvents <= 0) {
                                    item.fromY = item.posY;
                                    item.posY = (short) (screen.height - 1 - 10);
                                } else {
                                    item.fromY = item.posY;
                                    item.posY = (short) screen.height;
                                }
                            }
                            // waitCount is eased toward 5 only while phase 4 shows a nextValue
                            // above 1 and the panel has reached its raised stop. Any other state
                            // parks it at -10, the start point for the next run.
                            if (battle.state == 4 && battle.nextValue > 1 && item.drawY == screen.height - panelHeight) {
                                if (battle.waitCount < 5) {
                                    battle.waitCount = smoothCoord(battle.waitCount, 5, 25);
                                    return;
                                }
                            } else {
                                battle.waitCount = -10;
                            }
                            return;
                        }
                        if (item.hp == -2) {
                            if (difficulty == 0) {
                                if (battle.state == 0) {
                                    if ((item.flags & 4) == 4) {
                                        alpha = 0;
                                        flash = 0;
                                        item.total = 0;
                                        item.flags &= ~4;
                                    }
                                    if (screen.isPressed(1040)) {
                                        battle.handleInput(this, screen, board, 1);
                                    }
                                    updateScroll();
                                    if (item.drawX == item.posX) {
                                        item.lastIndex = smoothCoord(item.lastIndex, 0, 3);
                                        return;
                                    }
                                    item.lastIndex = screen.width;
                                    return;
                                }
                                item.flags |= 4;
                                return;
                            }
                            break;
                        }
                        if (item.hp == 80 && battle.state != 0) {
                            item.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        battle.handleInput(this, screen, board, item.kind);
                        return;
                    }
                    if (event == 1024) {
                        if (item.hp == 80) {
                            battle.channelState.draw(screen, item.drawX, 0);
                            return;
                        }
                        if (item.hp == 79) {
                            battle.render(this, screen, board, item.drawX, item.drawY - 10);
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        if (item.hp == 85) {
                            if (battle.state == 4) {
                                int panelHeight = screen.getHeight(85);
                                int centerX = screen.width / 2;
                                int centerY = item.drawY + panelHeight / 2;
                                // Cursor values below 6 use the first character image and values
                                // from 6 up use the second. The caption frame id is 254 + cursor.
                                int charType = battle.cursor < 6 ? 0 : 1;
                                screen.selectFrame(124);
                                screen.drawEntry(87, charType, 2, centerX - 50, centerY + 1, 34);
                                screen.layoutText(254 + battle.cursor, centerX, centerY + 3, 16777215, 18);
                                screen.drawEntry(86, 1, 6, centerX, item.drawY, 17);
                                // waitCount doubles as the x of the two side arrows, mirrored from
                                // the left and right edges.
                                screen.drawEntry(86, 4, 6, battle.waitCount, centerY + 3, 10);
                                screen.drawEntry(86, 5, 6, screen.width - battle.waitCount, centerY + 3, 34);
                                return;
                            }
                            screen.drawEntry(86, 0, 6, screen.width / 2, item.drawY, 17);
                            return;
                        }
                        if (item.hp == 79) {
                            screen.drawBottom(79, item.drawX + screen.getWidth(79) - 1, item.drawY + 5);
                            battle.drawHud(this, screen, board, item.drawX, item.drawY - 6);
                            return;
                        }
                        if (item.hp == 80) {
                            screen.drawCentered(81, item.drawX, item.drawY + 16, 12);
                            if (battle.level == 128) {
                                screen.drawCentered(83, item.drawX, 0, 9);
                            } else {
                                screen.drawCentered(84, item.drawX, 0, 9);
                            }
                            battle.drawStats(screen, item.drawX, item.drawY);
                            return;
                        }
                        if (item.hp == -2 && difficulty == 0) {
                            drawDialog(item.drawX, item.drawY, item.posX);
                            return;
                        }
                    }
                }
                break;
            case 11:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        screen.releaseFrame(122);
                        screen.gfx.resetInput();
                        clock.start(this, screen);
                        return;
                    }
                    if (event == 16) {
                        clock.stop(screen);
                        return;
                    }
                    if (event == 8) {
                        clock.update(this, screen, board, state.elapsedTicks);
                        return;
                    }
                    if (event == 2) {
                        if (item.hp == -1) {
                            clock.draw(this, screen, board, 32, 50);
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        if (item.kind == 3) {
                            if (clock.mode == 7) {
                                if ((item.flags & 4) == 4) {
                                    item.flags &= ~4;
                                    item.total = 0;
                                    item.flags |= 0x10;
                                    return;
                                }
                                break;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.kind == 1) {
                            // The item is enabled only when all four low bits of activeMask are
                            // set.
                            if (clock.activeMask == 15) {
                                item.flags &= ~4;
                                // level alternates between 0 and 1 every 1000 units of lives.
                                item.level = (byte) (elapsedTotal / 1000 & 1);
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        stopPlayback();
                        if (item.kind != 1 && item.kind == 2) {
                            screen.playSound(939);
                            if (params[10] == -1) {
                                item.visible = 8;
                                return;
                            }
                            clock.mode = 7;
                            return;
                        }
                    }
                }
                break;
            case 12:
                if (event == 4) {
                    screen.loadImage(20);
                    loadSlot(currentIndex);
                    return;
                }
                if (event == 16) {
                    stopPlayback();
                    screen.releaseImage(20);
                    return;
                }
                if (event == 256) {
                    // Every layout pass restarts the marquee delay.
                    idleTime = -1000;
                    if (item.hp == 223) {
                        if (indexOfSlot(currentIndex) != -1) {
                            item.level = 1;
                            return;
                        }
                        // The toggle row is hidden when the entry is not in the order list and the
                        // list already holds startLevel entries, so the append in event 64 cannot
                        // overrun that count.
                        if (board.unlockedCount == board.startLevel) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 221) {
                        item.lastIndex = board.unlockedCount;
                        for (int n = 0; n < 4; n++) {
                            statsA[n] = board.tracks[currentIndex].tagBytes[n];
                        }
                        break;
                    }
                    if (item.hp == 463) {
                        item.lastIndex = indexOfSlot(currentIndex);
                        DrawCanvas.setString(920, board.nameFor(currentIndex));
                        for (int n = 0; n < 4; n++) {
                            statsB[n] = levelFor(board.tracks[currentIndex].counts[n]);
                        }
                        break;
                    }
                    if (item.hp == 227 && !screen.musicOn) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 8) {
                    idleTime += state.elapsedTicks;
                    return;
                }
                if (event == 128) {
                    if (item.hp == 221) {
                        screen.formatIntTwo(918, item.hp, item.lastIndex, board.startLevel);
                        return;
                    }
                    if (item.hp == 463) {
                        screen.drawStatus();
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind != 3 && item.kind != 7) {
                        if (item.hp == 228) {
                            if (currentIndex == -1) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.hp == 5 && currentIndex == -1) {
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (currentIndex == -1) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 1024) {
                    if (item.hp == 463) {
                        int top;
                        int bottom = (top = item.drawY - item.marginY / 2) + screen.resultCode + item.marginY;
                        screen.drawRawEx(10, top, screen.width - 18, bottom - top + 1, 47165, 1778262);
                        int lineX = 0;
                        // Same column layout as the list screen: step is a sixth of the grid image
                        // width plus one, and the name is clipped to the space left of the fourth
                        // column line.
                        int step = screen.getWidth(21) / 6 + 1;
                        screen.drawRaw(30, top, 30, bottom, 1778262);
                        for (int n = 1; n <= 4; n++) {
                            lineX = screen.width - 9 - step * n;
                            screen.drawRaw(lineX, top, lineX, bottom, 1778262);
                        }
                        int clipWidth = lineX - 31;
                        int textWidth;
                        // scroll names wider than the column back and forth
                        if (idleTime >= 0 && (textWidth = DrawCanvas.stringWidthOf(920)) >= clipWidth) {
                            int offset;
                            // Marquee: offset grows by one pixel every 25 ticks. Past twice the
                            // text width the clock restarts. Past one width it wraps negative, so
                            // the name slides back in from the right. With textWidth 100 and
                            // idleTime 3000, offset is 120, which becomes -80, shifting the name
                            // 80 px right.
                            if ((offset = idleTime / 25) > textWidth << 1) {
                                idleTime = 0;
                            }
                            if (offset > textWidth) {
                                offset -= textWidth << 1;
                            }
                            item.drawX -= offset;
                        }
                        screen.clipTo(31, 0, clipWidth, 0);
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if (item.hp == 221) {
                        int step = screen.getWidth(20) / 3 + 1;
                        screen.layoutText(222, screen.width / 4, item.drawY, 16776960, 17);
                        for (int n = 0; n < 4; n++) {
                            int rating;
                            int frame = (rating = statsA[3 - n]) < 45 ? 0 : rating < 85 ? 1 : 2;
                            screen.drawEntry(20, frame, 3, screen.width - 9 - step * n, item.drawY + screen.resultCode, 36);
                        }
                        return;
                    }
                    if (item.hp == 463) {
                        screen.clipTo(0, 0, 0, 0);
                        int frame = item.lastIndex == -1 ? 0 : 1;
                        screen.drawEntry(22, frame, 2, 13, item.drawY + screen.resultCode / 2, 10);
                        int step = screen.getWidth(21) / 6 + 1;
                        for (int n = 0; n < 4; n++) {
                            int level = statsB[3 - n];
                            screen.drawEntry(21, level, 6, screen.width - 9 - step * n, item.drawY + screen.resultCode / 2, 34);
                        }
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.kind == 2) {
                        screen.playSound(939);
                        return;
                    }
                    if (item.hp == 223) {
                        int slot;
                        // Toggles the entry in the order list. A missing entry is appended at
                        // unlockedCount, which then grows; a present one is removed by its slot
                        // index.
                        if ((slot = indexOfSlot(currentIndex)) == -1) {
                            board.order[board.unlockedCount++] = (byte) currentIndex;
                            return;
                        }
                        board.removeAt(slot);
                        return;
                    }
                    if (item.hp == 277) {
                        // Loads the editor state for the current entry: its position in the order
                        // list, its four slot lookups (kept twice, in counts2 and costs), its
                        // scores, and its tempo.
                        boardCursor = indexOfSlot(currentIndex);
                        for (int n = 0; n < 4; n++) {
                            counts2[n] = board.findSlot(currentIndex, n);
                            costs[n] = counts2[n];
                            lastTargets[n] = board.tracks[currentIndex].counts[n];
                        }
                        selected = board.tracks[currentIndex].offset;
                        return;
                    }
                    if (item.hp == 225) {
                        removeSlot(currentIndex);
                        return;
                    }
                    if (item.hp == 226) {
                        boardCursor = indexOfSlot(currentIndex);
                        DrawCanvas.copyString(cmdBuffer, board.nameFor(currentIndex));
                        return;
                    }
                    if (item.hp == 227) {
                        // Copies the four scores and the tempo into track and selected, then marks
                        // a track upload as pending for the upload screen.
                        for (int n = 0; n < 4; n++) {
                            counts[n] = board.tracks[currentIndex].counts[n];
                        }
                        selected = board.tracks[currentIndex].offset;
                        pendingFlagA = true;
                        return;
                    }
                }
                break;
            case 13:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 64 && item.kind == 1) {
                    resetSong();
                    setViewPosition(1, 0);
                    return;
                }
                break;
            case 14:
                if (!handleKey(group, i, event)) {
                    handleGameplay(i, event);
                    return;
                }
                break;
            case 15:
                if (event == 4) {
                    state.dirty = true;
                    stopPlayback();
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    stopPlayback();
                    return;
                }
                if (event == 256) {
                    if (item.hp != 23 && item.hp != 281 && item.hp != 284) {
                        break;
                    }
                    // Same three bands as the ratings: below 45, 45 to 84, and 85 and up.
                    item.level = (byte) (actor.averageTotal < 45 ? 0 : actor.averageTotal < 85 ? 1 : 2);
                    item.flags |= 0x10;
                    return;
                }
                if (event == 4096) {
                    int widest = 0;
                    for (int n = 0; n < state.itemCount; n++) {
                        Item other;
                        // Two passes: the first finds the widest formatted line among items 287 to
                        // 290. The second gives all four the same left edge, so they line up as a
                        // centred block. With width 240 and widest 100, left is 70.
                        if ((other = state.items[n]).hp >= 287 && other.hp <= 290) {
                            // The text id steps by one for every 17 score points: a score of 50
                            // gives 294 + 2 = 296.
                            int textId = 294 + actor.scores[other.hp - 287] / 17;
                            screen.formatPair(other.hp, actor.scores[other.hp - 287], textId);
                            int width;
                            if ((width = DrawCanvas.stringWidthOf(918)) > widest) {
                                widest = width;
                            }
                        }
                    }
                    int left = screen.width / 2 - widest / 2;
                    for (int n = 0; n < state.itemCount; n++) {
                        Item other;
                        if ((other = state.items[n]).hp >= 287 && other.hp <= 290) {
                            other.lastIndex = left;
                        }
                    }
                    return;
                }
                if (event == 128) {
                    int score = actor.scores[item.hp - 287];
                    int textId = 294 + score / 17;
                    screen.formatPair(item.hp, score, textId);
                    return;
                }
                if (event == 1024) {
                    if (item.hp >= 287 && item.hp <= 290) {
                        // Applies the shared left edge computed on event 4096.
                        item.drawX = (short) item.lastIndex;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1) {
                    if (currentIndex == -1) {
                        cmdBuffer[0] = 0;
                        return;
                    }
                    DrawCanvas.copyString(cmdBuffer, board.nameFor(currentIndex));
                    return;
                }
                break;
            case 16:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        state.dirty = true;
                        screen.loadImage(20);
                        return;
                    }
                    if (event == 16) {
                        state.dirty = false;
                        screen.releaseImage(20);
                        return;
                    }
                    if (event == 256) {
                        if (item.kind == 3) {
                            if (item.hp == 280) {
                                // The "new entry" row (hp 280) is hidden once board.count reaches
                                // 40, so this screen never creates a 41st entry.
                                if (board.count == 40) {
                                    item.flags |= 6;
                                }
                            } else {
                                // For name rows, hp arrives as 463 plus a record index. The index
                                // moves into lastIndex and hp goes back to 463, so later events
                                // can test hp == 463. For example, hp 466 becomes record 3. An
                                // index at or past board.count hides the row instead.
                                item.hp -= 463;
                                if (item.hp < board.count) {
                                    item.lastIndex = item.hp;
                                    item.hp = 463;
                                } else {
                                    item.flags |= 6;
                                }
                            }
                            state.layoutBottom = screen.height - 20;
                            return;
                        }
                        break;
                    }
                    if (event == 4096) {
                        // A position saved when an entry was opened (event 64, hp 463) is restored
                        // once; lastX then goes back to -1 so later layouts keep the current
                        // scroll.
                        if (lastX > -1) {
                            state.scrollTo(hovered, lastX);
                            lastX = -1;
                        }
                        idleTime = -1000;
                        return;
                    }
                    if (event == 8) {
                        idleTime += state.elapsedTicks;
                        if (screen.isPressed(8323)) {
                            idleTime = -1000;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        // pending holds record 0's rank bits 0x4 and 0x10. A value of exactly 4
                        // selects text 713 and the ^0xc update; any value with 0x10 set selects
                        // 725 and ^0x30.
                        int pending = items[0].rank & 0x14;
                        if (item.hp == -2) {
                            if (state.layoutMode == 4 && pending != 0) {
                                if ((item.flags & 4) == 4) {
                                    item.total = 0;
                                    beginStep(pending == 4 ? 713 : 725, -1);
                                    if (lastOption == 725) {
                                        items[10].rank &= ~4;
                                        items[10].rank |= 8;
                                    }
                                    item.flags &= ~4;
                                    return;
                                }
                                if (!screen.isPressed(1040)) {
                                    updateScroll();
                                    return;
                                }
                                if (advance()) {
                                    if (pending == 4) {
                                        items[0].rank ^= 0xc;
                                    } else {
                                        items[0].rank ^= 0x30;
                                    }
                                    item.flags |= 4;
                                    renderer.hide(screen);
                                    board.writeSaved(screen, items);
                                    return;
                                }
                            }
                        } else if (item.kind == 1 || item.kind == 2) {
                            if (state.layoutMode == 4 && pending != 0) {
                                item.flags |= 4;
                                return;
                            }
                            item.flags &= ~4;
                        }
                        return;
                    }
                    if (event == 128) {
                        if (item.hp == 221) {
                            screen.formatIntTwo(918, item.hp, board.unlockedCount, board.startLevel);
                            return;
                        }
                        if (item.hp == 463) {
                            DrawCanvas.setString(918, board.nameFor(item.lastIndex));
                            return;
                        }
                        break;
                    }
                    if (event == 1024) {
                        if (item.kind == 3) {
                            int top;
                            int bottom = (top = item.drawY - item.marginY / 2) + screen.resultCode + item.marginY + 4;
                            // The focused row gets the highlight colour. Other name rows alternate
                            // colours by the parity of their record index. Rows starting above y =
                            // 90 are drawn 2 px taller at the top.
                            if (i == state.focusIndex || item.hp == 463) {
                                int color = i == state.focusIndex ? 47165 : (item.lastIndex & 1) == 0 ? 21657 : 6715842;
                                if (top < 90) {
                                    screen.drawRawEx(10, top - 2, screen.width - 18, bottom - top + 1 + 2, color, 1778262);
                                } else {
                                    screen.drawRawEx(10, top, screen.width - 18, bottom - top + 1, color, 1778262);
                                }
                            }
                            if (item.hp == 463) {
                                // Column lines sit at width - 9 - step * n for n = 1 to 4. After
                                // the loop, lineX holds the leftmost line, so the name is clipped
                                // between x = 31 and that line. With width 240 and getWidth(21) =
                                // 60: step is 11, lines fall at 229, 218, 207 and 196, and
                                // clipWidth is 165.
                                int lineX = 0;
                                int step = screen.getWidth(21) / 6 + 1;
                                screen.drawRaw(30, top, 30, bottom, 1778262);
                                for (int n = 1; n <= 4; n++) {
                                    lineX = screen.width - 9 - step * n;
                                    screen.drawRaw(lineX, top, lineX, bottom, 1778262);
                                }
                                int clipWidth = lineX - 31;
                                int textWidth;
                                // scroll the focused name back and forth when it is wider than the column
                                if (i == state.focusIndex && idleTime >= 0
                                        && (textWidth = screen.measureBytes(board.nameFor(item.lastIndex), 0)) >= clipWidth) {
                                    int offset;
                                    if ((offset = idleTime / 25) > textWidth << 1) {
                                        idleTime = 0;
                                    }
                                    if (offset > textWidth) {
                                        offset -= textWidth << 1;
                                    }
                                    item.drawX -= offset;
                                }
                                screen.clipTo(31, 0, clipWidth, 0);
                            }
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        if (item.hp == 221) {
                            int record = state.items[state.focusIndex].lastIndex;
                            int step = screen.getWidth(20) / 3 + 1;
                            screen.layoutText(222, screen.width / 4 + 10, item.drawY, 16776960, 17);
                            // The four rating bands for the focused record are drawn unless focus
                            // is on the row just below this header.
                            if (state.focusIndex != i + 1) {
                                for (int n = 0; n < 4; n++) {
                                    byte rating;
                                    int frame = (rating = board.tracks[record].tagBytes[3 - n]) < 45 ? 0 : rating < 85 ? 1 : 2;
                                    screen.drawEntry(20, frame, 3, screen.width - 9 - step * n, item.drawY + screen.resultCode, 36);
                                }
                            }
                            return;
                        }
                        if (item.hp == 463) {
                            screen.clipTo(0, 0, 0, 0);
                            int frame = indexOfSlot(item.lastIndex) == -1 ? 0 : 1;
                            screen.drawEntry(22, frame, 2, 13, item.drawY + screen.resultCode / 2, 10);
                            int record = item.lastIndex;
                            int step = screen.getWidth(21) / 6 + 1;
                            for (int n = 0; n < 4; n++) {
                                int level = levelFor(board.tracks[record].counts[3 - n]);
                                screen.drawEntry(21, level, 6, screen.width - 9 - step * n, item.drawY + screen.resultCode / 2, 34);
                            }
                            return;
                        }
                        if (item.hp == -2) {
                            drawDialog(item.drawX, item.drawY, item.posX);
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        if (item.kind == 3) {
                            if (item.hp == 280) {
                                reset();
                                return;
                            }
                            if (item.hp == 463) {
                                currentIndex = item.lastIndex;
                                lastX = state.focusIndex;
                                hovered = state.focusStart;
                                return;
                            }
                            break;
                        }
                        if (item.kind == 2) {
                            board.writeTracks(screen);
                            board.writeSaved(screen, items);
                            return;
                        }
                    }
                }
                break;
            case 17:
                if (event == 4) {
                    closeDialog();
                    actions.start(this, screen, board);
                    return;
                }
                if (event == 16) {
                    MenuPanel.initScreen(screen);
                    board.writeSaved(screen, items);
                    return;
                }
                if (event == 1) {
                    if (item.kind == 1) {
                        if (actions.canBuy(board)) {
                            item.flags &= ~4;
                            return;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.kind == 2) {
                        // Shop buttons are enabled only after record 1's 0x4 hint is cleared.
                        // Until then, update, draw and buy skip the shop and the hint dialog runs.
                        if ((items[1].rank & 4) == 0) {
                            item.flags &= ~4;
                            return;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.hp == 53) {
                        if ((items[1].rank & 4) == 0) {
                            if ((item.flags & 4) == 4) {
                                item.total = 0;
                                item.flags &= ~4;
                                return;
                            }
                            break;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.hp == -2 && state.layoutMode == 4 && (items[1].rank & 4) == 4) {
                        if ((item.flags & 4) == 4) {
                            item.total = 0;
                            beginStep(383, -1);
                            screen.loadImage(39);
                            item.flags &= ~4;
                            return;
                        }
                        // Confirming the shop hint flips record 1's bits 0x4 and 0x8. It releases
                        // image 39, loaded when the dialog opened, and saves.
                        if (screen.isPressed(1040)) {
                            if (advance()) {
                                items[1].rank ^= 0xc;
                                item.flags |= 4;
                                renderer.hide(screen);
                                screen.releaseImage(39);
                                board.writeSaved(screen, items);
                                return;
                            }
                            break;
                        }
                        updateScroll();
                        return;
                    }
                    break;
                }
                if (event == 8) {
                    if ((items[1].rank & 4) == 0) {
                        int value = screen.pressedMask(10895);
                        actions.handleKey(this, screen, board, state.elapsedTicks, value);
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if (item.hp == 52) {
                        if ((items[1].rank & 4) == 0) {
                            actions.draw(this, screen, board, item.drawX, item.drawY);
                            return;
                        }
                        break;
                    }
                    if (item.hp == 54) {
                        int panelWidth = screen.getWidth(54);
                        screen.selectFrame(123);
                        screen.layoutText(168, item.drawX + panelWidth - 65, item.drawY + 15, 16777215, 18);
                        screen.formatInt(918, 354, board.speed);
                        screen.layoutText(918, item.drawX + panelWidth - 14, item.drawY + 36, 16777215, 34);
                        return;
                    }
                    if (item.hp == -2) {
                        drawDialog(item.drawX, item.drawY, item.posX);
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.kind == 1) {
                        if ((items[1].rank & 4) == 0) {
                            actions.confirm(this, board);
                            return;
                        }
                        break;
                    }
                    if (item.kind == 2) {
                        screen.playSound(939);
                        return;
                    }
                }
                break;
            case 18:
                if (item.hp == 210) {
                    item.flags |= 6;
                }
                if (item.hp == 210) {
                    item.flags |= 6;
                }
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    screen.writeHeader(params, 13);
                    return;
                }
                if (event == 256) {
                    if (item.hp == 149) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.hp == 208) {
                        screen.ready = params[5] == 1;
                        return;
                    }
                    if (item.hp == 210) {
                        state.dirty = false;
                        return;
                    }
                }
                break;
            case 19:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                break;
            case 20:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if (item.kind == 10) {
                        // params[14] values 0 to 5 select the text id; any other value leaves hp
                        // as it is.
                        if (params[14] == 0) {
                            item.hp = 397;
                        }
                        if (params[14] == 1) {
                            item.hp = 403;
                        }
                        if (params[14] == 2) {
                            item.hp = 408;
                        }
                        if (params[14] == 3) {
                            item.hp = 417;
                        }
                        if (params[14] == 4) {
                            item.hp = 425;
                        }
                        if (params[14] == 5) {
                            item.hp = 432;
                            return;
                        }
                    }
                    break;
                }
                if (event == 1 && item.hp == 5) {
                    item.flags &= ~4;
                    int layout;
                    // The low two bits of layoutFlags pick the level: 0 sets flag 0x4, 1 gives
                    // level 2, 2 gives level 1, and 3 gives level 0.
                    if ((layout = state.layoutFlags & 3) == 0) {
                        item.flags |= 4;
                        return;
                    }
                    if (layout == 2) {
                        item.level = 1;
                        return;
                    }
                    if (layout == 1) {
                        item.level = 2;
                        return;
                    }
                    item.level = 0;
                    return;
                }
                break;
            case 21:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 1) {
                    if (item.hp == 5) {
                        item.flags &= ~4;
                        int layout;
                        if ((layout = state.layoutFlags & 3) == 0) {
                            item.flags |= 4;
                            return;
                        }
                        if (layout == 2) {
                            item.level = 1;
                            return;
                        }
                        if (layout == 1) {
                            item.level = 2;
                            return;
                        }
                        item.level = 0;
                        return;
                    }
                    break;
                }
                if (event == 128) {
                    return;
                }
                break;
            case 22:
                if (event == 4) {
                    state.dirty = true;
                    params[14] = 0;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 8) {
                    // The choice wraps within 0 to 2 in both directions.
                    int choice = params[14];
                    if (screen.isPressed(520)) {
                        if (--choice < 0) {
                            choice = 2;
                        }
                    } else if (screen.isPressed(2052) && ++choice >= 3) {
                        choice = 0;
                    }
                    params[14] = choice;
                    return;
                }
                if (event == 256) {
                    if (item.hp == 837) {
                        item.status = 1;
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    int choice = params[14];
                    if (item.hp == 834) {
                        if (item.level != choice) {
                            item.level = (byte) choice;
                            item.flags |= 0x10;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 837 && item.level != choice) {
                        item.level = (byte) choice;
                        item.flags |= 0x10;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.hp == 833) {
                    pendingFlagB = screen.gfx.isWapMode();
                    if (pendingFlagB) {
                        item.visible = 28;
                        return;
                    }
                }
                break;
            case 23:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                break;
            case 24:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if ((item.flags & 1) == 1) {
                        int width = item.fromX - item.posX;
                        int height = item.fromY - item.posY;
                        initInput(item.posX, item.posY, width, height, 122);
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind == 1) {
                        if (DrawCanvas.stringLength(buffer) > 0) {
                            item.flags &= ~4;
                            item.visible = 16;
                            return;
                        }
                        item.flags |= 4;
                        item.visible = 0;
                        return;
                    }
                    if (item.hp == 453) {
                        processKeys(state.elapsedTicks);
                        item.level = (byte) shiftPhase;
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if ((item.flags & 1) == 1) {
                        drawTextField();
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1 && DrawCanvas.stringLength(buffer) > 0) {
                    if (currentIndex == -1) {
                        // A new entry takes the next free index, and board.count grows, before the
                        // name is stored, so setName and the save below always get a valid index.
                        currentIndex = board.count++;
                    }
                    // cursor2 of -2 asks for the entry to be appended to the order list, but only
                    // while unlockedCount is below startLevel. Otherwise the entry is named and
                    // saved without a place in the list.
                    if (boardCursor == -2 && board.unlockedCount < board.startLevel) {
                        boardCursor = board.unlockedCount++;
                    }
                    if (boardCursor > -1) {
                        board.order[boardCursor] = (byte) currentIndex;
                    }
                    board.setName(currentIndex, buffer);
                    // Which write is used depends on the label recorded for screen 24. When that
                    // label is 12 the whole track table is rewritten; otherwise only this entry's
                    // slot is saved.
                    if (state.labelIndices[24] == 12) {
                        board.writeTracks(screen);
                    } else {
                        saveSlot(currentIndex);
                    }
                    stopPlayback();
                    return;
                }
                break;
            case 25:
                if (!handleKey(group, i, event)) {
                    handleAction(i, event);
                    return;
                }
                break;
            case 26:
                handleMenu(i, event);
                return;
            case 27:
                handleResultsScreen(i, event);
                return;
            case 28:
                if (event == 4) {
                    state.dirty = true;
                    screen.loadImage(20);
                    return;
                }
                if (event == 16) {
                    // Leaving the screen drops both pending uploads, so one is only sent from the
                    // screen visit that queued it.
                    pendingFlagA = false;
                    pendingFlagB = false;
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if (item.hp == 154 && (pendingFlagA || pendingFlagB)) {
                        item.level = 1;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1) {
                    // Only one pending upload runs per press. The track upload (pendingFlagA, set
                    // on screen 12) goes before the queued one (pendingFlagB, set on screen 22).
                    // app.quit runs whether or not the send succeeded.
                    if (pendingFlagA) {
                        pendingFlagA = false;
                        int rating;
                        // The rating maps to a band: below 45 gives 0, 45 to 84 gives 1, 85 and up
                        // gives 2. Plus one, that gives send a value of 1 to 3.
                        int frame = (rating = board.tracks[currentIndex].size) < 45 ? 0 : rating < 85 ? 1 : 2;
                        if (screen.gfx.submitScore(board.nameFor(currentIndex), counts, frame + 1)) {
                            stopPlayback();
                        }
                        screen.gfx.app.quit();
                        return;
                    }
                    if (pendingFlagB) {
                        pendingFlagB = false;
                        if (screen.gfx.startDownload()) {
                            stopPlayback();
                        }
                        screen.gfx.app.quit();
                        return;
                    }
                    item.visible = -2;
                    params[15] = 1;
                    return;
                }
                break;
            case 29:
                if (event == 64) {
                    if (item.hp == 457) {
                        // Debug option: sets full money, copies templates, sets mode 9, opens
                        // every channel and rule, raises startLevel to 12, and rebuilds the
                        // tracks. It also marks record 0's hints done and saves both the header
                        // and the records.
                        board.speed = 1000000;
                        board.period = board.speed;
                        copyTemplates();
                        board.mode = 9;
                        applyChannelMask(63, 3);
                        for (int n = 0; n < 7; n++) {
                            board.setRule(n);
                        }
                        board.allowedMask |= 0x3f;
                        board.startLevel = 12;
                        board.initTracks(screen);
                        board.writeTracks(screen);
                        cursor3 = 32704;
                        difficulty = 0;
                        params[3] = difficulty;
                        screen.writeHeader(params, 13);
                        items[0].rank &= ~0x14;
                        items[0].rank |= 0x28;
                        board.writeSaved(screen, items);
                        return;
                    }
                    // Drops mode back to 1 and relocks record 2's level requirement, while keeping
                    // record 0's hints marked done.
                    if (item.hp == 458) {
                        board.mode = 1;
                        items[2].level = 0;
                        difficulty = 0;
                        params[3] = difficulty;
                        screen.writeHeader(params, 13);
                        items[0].rank &= ~0x14;
                        items[0].rank |= 0x28;
                        board.writeSaved(screen, items);
                        return;
                    }
                    if (item.hp == 459) {
                        cursor3 = 32704;
                        return;
                    }
                    if (item.hp == 460) {
                        board.speed = 1000000;
                        board.period = board.speed;
                        board.writeSaved(screen, items);
                        return;
                    }
                    if (item.hp == 461) {
                        copyTemplates();
                        board.mode = 9;
                        applyChannelMask(63, 3);
                        for (int n = 0; n < 7; n++) {
                            board.setRule(n);
                        }
                        board.allowedMask |= 0x3f;
                        board.startLevel = 12;
                        board.writeSaved(screen, items);
                        return;
                    }
                    if (item.hp == 462) {
                        board.initTracks(screen);
                        board.writeTracks(screen);
                    }
                }
                break;
            default:
                break;
        }
    }

    
    final void beginStep(int index, int rows) {
        fade = lastOption;
        int jump = rows;
        if(rows == -1) {
            // With -1 the end index comes from the screen's flags for this index.
            jump = index + screen.getFlags(index);
        }
        alpha = 0;
        flash = 0;
        animStep = 0;
        baseLine = 104;
        bounce = DrawCanvas.getLineHeight() << 2;
        int mapped = mapSoftKey(index, 920);
        ease = screen.measureText(mapped, 124, baseLine);
        // Text taller than four lines must scroll before advance() may move on.
        dirty = ease > bounce;
        handleKey(index);
        lastOption = index;
        fade = jump;
        state.loaded = true;
    }
    
    final boolean advance() {
        if(dirty) {
            // Scrolls the text up by the overflow and keeps this step; the next call moves on.
            flash = bounce - ease;
            dirty = false;
            return false;
        }
        if(! playing) {
            if(state.frameIndex != 14) {
                screen.endFrame();
            }
        }
        // The step ends once next reaches the end index kept in fade.
        int next = lastOption + 1;
        lastOption = fade;
        if(next >= fade) {
            animStep = -1;
            state.loaded = false;
            if(endY != -1) {
                // endY holds the image offset plus one, and -1 when no image is loaded; it is
                // reset so the image is released once.
                screen.releaseImage(30 + endY - 1);
            }
            endY = -1;
            return true;
        }
        alpha = 0;
        flash = 0;
        animStep = 0;
        int mapped = mapSoftKey(next, 920);
        ease = screen.measureText(mapped, 124, baseLine);
        dirty = ease > bounce;
        handleKey(next);
        lastOption = next;
        return false;
    }
    
    // Matches the key sequence one key per call; a full match of four keys plays sound 29.
    private boolean processKeys() {
        // A wrong key resets the match, and that key is not tried again as the first of the
        // sequence.
        if(screen.isPressed(durations[frames++])) {
            if(frames == 4) {
                frames = 0;
                state.play(29);
            }
            return true;
        }else {
            frames = 0;
            return false;
        }
    }
    
    private void handleAction(int style, int key) {
        Item keys = this.state.items[style];
        if(key == 4) {
            state.dirty = true;
            screen.loadImage(24);
            renderer.show(screen, params[7], params[8], params[9]);
            // Slots 0 to 6 start at 0 and slots 7 to 9 at -1, so the slot walk for key 8 never
            // stops on 7 to 9.
            for(int l = 0; l < 10; l ++) {
                menuSlots[l] = l <= 6 ? 0 : -1;
            }
            for(int i1 = 0; i1 < 10; i1 ++) {
                if(i1 >= 4 && i1 <= 6) {
                    menuSlots[3] += battle.counts[i1];
                }
                switch(i1) {
                    case 1:
                    case 2:
                    case 3:
                        for(int idx = 0; idx < battle.counts[i1]; idx++) {
                            if(board.pickRandom(this, 10)) {
                                // menuSlots[4] doubles as the fill count of picked.
                                picked[menuSlots[4] ++] = board.lastSelected;
                            }
                        }
                        break;

                    case 6:
                        for(int idx = 0; idx < battle.counts[i1]; idx++) {
                            if(board.pickRandom(this, 5)) {
                                picked[menuSlots[4] ++] = board.lastSelected;
                            }
                        }
                        break;
                    case 9:
                        for(int idx = 0; idx < battle.counts[i1]; idx++) {
                            if(board.pickRandom(this, -1)) {
                                picked[menuSlots[4] ++] = board.lastSelected;
                            }
                        }
                        break;
                }
            }
            board.speed += battle.spawnCount;
            board.period += battle.spawnCount;
            menuSlots[0] = battle.threshold;
            menuSlots[1] = board.mode;
            menuSlots[5] = battle.spawnCount;
            menuSlots[6] = board.speed;
            int op = params[10];
            if(battle.elapsed >= battle.threshold) {
                if(op == 4) {
                    applyChannelMask(40, 1);
                }
                if(op == 5) {
                    applyChannelMask(4, 1);
                }
                if(op == 6) {
                    applyChannelMask(16, 1);
                }
                if(op == 10) {
                    applyChannelMask(63, 3);
                }
                // The item's c is moved into the mode, capped at 9, and cleared so it is added
                // only once.
                board.mode = (byte) DrawCanvas.min(board.mode + items[op].state, 9);
                items[op].state = 0;
                if((items[op].rank & 3) == 0) {
                    if(op == 2) {
                        items[op].rank |= 2;
                        params[10] ++;
                    }else if(op == 9 ||op == 10) {
                        items[op].rank |= 2;
                        items[op].rank |= 0x10;
                    }else {
                        if((items[op].rank & 0x20) == 0) {
                            if(op == 7 || op == 8) {
                                if(board.mode == 7) {
                                    items[op].rank |= 0x10;
                                }else {
                                    // XOR with 0xf swaps 7 and 8 (7 ^ 15 = 8), so the other of the
                                    // pair becomes the next op.
                                    params[10] ^= 0xf;
                                }
                                items[op].rank |= 1;
                                
                            }else if(op == 5 || op == 6) {
                                if(board.mode < 5) {
                                    items[op].rank |= 2;
                                }else {
                                    for(int i1 = 3; i1 <= 6; i1 ++) {
                                        items[i1].rank &= ~2;
                                        items[i1].rank |= 1;
                                    }

                                }
                                items[op].rank |= 0x10;
                            }else {
                                items[op].rank |= 0x10;
                                items[op].rank |= 2;
                            }
                        }
                        // Reset the record from its stored original.
                        PackedRecord packed2 = bosses[op - 3];
                        items[op].kind = packed2.kind;
                        items[op].level = packed2.level;
                        items[op].state = packed2.state;
                        for(int j2 = 0; j2 < 6; j2 ++) {
                            items[op].codes[j2] = packed2.codes[j2];

                        }

                        items[op].pair[0] = packed2.pair[0];
                        items[op].pair[1] = packed2.pair[1];
                        items[op].slot = packed2.slot;
                        // Stored as i + 1 so that 0 still means no record was reset.
                        menuSlots[2] = items[op].step + 1;
                    }
                }
            }
            for(int l = 3; l <= 8; l++) {
                if((items[l].rank & 3) != 0) {
                    // Each item 3 to 8 with either low flag bit set marks bit i in the marker.
                    board.marker |= 1 << items[l].step;
                }
            }
            board.writeSaved(screen, items);
            flags = 0;
            cursor.x = screen.width + 10;
            cursor.y = 40;
            // Turns the saved starting mode into the gain; 4 before and 6 now leaves 2.
            menuSlots[1] = board.mode - menuSlots[1];
            idleTicks = -1;
            bonus = 45;
            bonusTimer = screen.height - 18 - 15;

        }else if(key == 16) {
            state.dirty = false;
            renderer.hide(screen);

            screen.releaseImage(24);
        }else if(key == 256) {
            if(keys.kind == 1 && params[10] == 10 && battle.elapsed >= battle.threshold) {
                keys.visible = 27;
                return;
            }
        }else if(key == 8) {
            if(state.layoutMode == 4) {
                // -1 means the result sound is not yet played; 0 to 9 is the slot shown and 10 is
                // past the last slot.
                if(idleTicks < 0) {
                    if(battle.elapsed >= battle.threshold) {
                        screen.playSound(947);
                    }else {
                        screen.playSound(946);
                    }
                    idleTicks = 0;
                }
                int x = screen.getWidth(28) + 20;
                if(cursor.x <= x) {
                    // Move on to the next non-empty slot and restart the cursor from the right.
                    while(idleTicks < 10) {
                        idleTicks ++;
                        if(idleTicks < 10 && menuSlots[idleTicks] > 0) {
                            cursor.x = screen.width + 10;
                            break;
                        }
                    }
                }else {
                    cursor.x = smoothCoord(cursor.x, x, 3);
                }
                if(difficulty == 0) {
                    // 8323 is 0x2000 | 0x80 | 2 | 1, the four keys tested below.
                    int pressed =  screen.pressedMask(8323);
                    // Flag bit 1 allows moving down and bit 2 allows moving up.
                    if((flags & 1) == 1) {
                        if(pressed == 1 || pressed == 0x80) {
                            cursor.y += screen.resultCode;

                        }
                    }
                    if((flags & 2) == 2) {
                        if(pressed == 2 || pressed == 0x2000) {
                            cursor.y -= screen.resultCode;
                        }
                    }

                }
            }

        }else if(key == 1) {
            if(keys.kind == 10) {
                if(state.layoutMode == 4) {
                    keys.flags &= ~4;
                }
                return;
            }
            if(keys.hp == 18) {
                // The timer is capped at 1000 to match the scale of the interpolation for key 2.
                keys.timer = DrawCanvas.min(keys.timer + state.elapsedTicks, 1000);

            }else if(keys.hp == 5) {
                // With no flags the item is only marked with bit 4, and its counter resets on the
                // next call that has flags.
                if(flags == 0) {
                    keys.flags |= 4;
                    return;
                }
                if((keys.flags & 4) == 4) {
                    keys.flags &= ~4;
                    keys.total = 0;
                }

                if(flags == 2) {
                    keys.level = 1;
                    
                }else if(flags == 1) {
                    keys.level = 2;
                }else {
                    keys.level = 0;
                }
            }
        }else if(key == 2) {
            if(keys.hp == 18) {
                renderer.drawIcon(screen, 8, 107, 8);
                if(state.layoutMode == 4 || state.layoutMode == 8) {
                    drawSlotList(cursor.x, cursor.y, screen.getWidth(28) + 20);
                }
                if(board.mode > 0 && keys.posX == keys.drawX) {
                    // Interpolates from 68 at timer 0 to (9 - mode) * 7 + 5 at timer 1000; for
                    // mode 9 and timer 500 that is -63 * 500 / 1000 + 68 = 37.
                    int y = ((9 - board.mode) * 7 + 5 - 68) * keys.timer / 1000 + 68;
                    screen.clipTo(0, keys.posY + y, 0, 0);
                    screen.drawCentered(19, keys.posX + 13, keys.posY + 6, 9);
                }
                state.ready = true;
            }
        }
    }


    /**
     * Canvas that routes item events to per-screen handlers. Each handler takes an item index i into
     * state.items and an event code e.
     */

    /**
     * Gameplay handler. bs.lastValue goes 1, waiting to start a slot, then 2, playing it, then 3,
     * waiting before the next. After four slots it shows screen 15.
     */
    private void handleGameplay(int i, int e) {
        Item ai = state.items[i];
        if (e == 4) {
            closeDialog();
            state.dirty = true;
            frameCount = 0;
            return;
        }
        if (e == 16) {
            state.dirty = false;
            stopPlayback();
            BattleState bs = actor;
            DrawCanvas s = screen;
            bs.updateAverages();
            s.cache.clear();
            // Images 23, 113 and 105, loaded on event 512, are released here.
            s.releaseImage(23);
            s.releaseImage(113);
            s.releaseImage(115);
            s.releaseImage(105);
            return;
        }
        if (e == 8) {
            BattleState bs = actor;
            DrawCanvas s = screen;
            int et = state.elapsedTicks;
            // Both timers count down by elapsed ticks and stop at zero: 150 with 200 elapsed gives
            // 0.
            bs.pauseTime = DrawCanvas.max(bs.pauseTime - et, 0);
            bs.cooldown = DrawCanvas.max(bs.cooldown - et, 0);
            boolean stay;
            switch (bs.lastValue) {
                case 1:
                    // tickCounter runs only when checkCode has returned true.
                    if (bs.checkCode(et, 192) && bs.tickCounter(et, 2)) {
                        bs.cursor = 0;
                        frameCount = 0;
                        // Each played slot sets its own bit. Slots 0 to 3 together give 15, which
                        // the event 1 handler tests.
                        bs.comboBonus |= 1 << bs.slot;
                        bs.lastValue = 2;
                        counter = bs.startTimes[bs.slot];
                        bs.rates[4] = 5;
                        s.cache.clear();
                    }
                    stay = true;
                    break;
                case 2:
                    if (s.isPressed(1040)) {
                        frameCount = bs.total;
                        if (frameCount == 301) {
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 1, 50, 1);
                        } else {
                            if (bs.active && !bs.paused) {
                                frameCount = 302;
                            }
                            bs.working = true;
                            // Negating marks the current note as hit, since later passes skip
                            // entries that are not positive. A time of zero cannot change sign, so
                            // it becomes -1 instead.
                            bs.history[bs.extra] = -bs.history[bs.extra];
                            if (bs.history[bs.extra] == 0) {
                                bs.history[bs.extra] = -1;
                            }
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 0, 50, 1);
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 2, 50, 1);
                        }
                    }
                    // Outside autoPlay, the slot ends once counter passes 1000. offset then names
                    // the next slot and case 3 takes over.
                    if (counter > 1000 && !playing) {
                        bs.drawScore(s, board.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                    } else if (bs.active) {
                        if (bs.working) {
                            if (bs.total >= 303) {
                                bs.updateSlider(this, 302);
                                bs.history[bs.extra] = -bs.history[bs.extra];
                                s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 0, 25, 1);
                            }
                        } else {
                            bs.updateSlider(this, 0);
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 1, 50, 1);
                        }
                    } else if (s.isPressed(cursor3 & 0x4000)) {
                        bs.streak = 0;
                        bs.comboBonus |= 1 << bs.slot;
                        bs.cursor = s.randomBetween(0, 300);
                        bs.drawScore(s, board.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                        // Because counter is reset, case 3 waits for it to pass 1000 again before
                        // the next slot.
                        counter = 0;
                    }
                    if (playing && bs.cursor >= 255 && bs.cooldown == 0) {
                        bs.drawScore(s, board.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                    }
                    stay = true;
                    break;
                case 3:
                    if (bs.tickCounter(et, 0) && bs.checkCode(et, 128) && counter > 1000) {
                        // all four slots played
                        if (bs.offset == 4) {
                            stay = false;
                            break;
                        }
                        // counts for a slot is filled only when that slot begins. Until then it
                        // holds the -1 set on event 512.
                        bs.slot = bs.offset;
                        bs.updateIcon(this, s, bs.slot);
                        bs.lastValue = 1;
                        counts[bs.slot] = lastTargets[bs.slot];
                        buildMidi(false);
                    }
                    stay = true;
                    break;
                default:
                    stay = true;
                    break;
            }
            if (!stay) {
                state.play(15);
                return;
            }
        } else if (e == 512) {
            if (ai.hp == 101) {
                BattleState bs = actor;
                DrawCanvas s = screen;
                s.loadImage(105);
                s.loadImage(23);
                s.loadImageSlot(113, false);
                // A resume keeps the per-slot setup and totals, and only resets the state fields
                // below.
                if (bs.dirty) {
                    bs.dirty = false;
                } else {
                    bs.comboBonus = 0;
                    bs.cursor = 0;
                    bs.lastBonus = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (slot == 0) {
                            counts[0] = lastTargets[0];
                        } else {
                            counts[slot] = -1;
                        }
                        counts2[slot] = costs[slot];
                        int level = grid[slot][lastTargets[slot]] - 1;
                        // Grid level 3 gives (3 - 1) * 50 + 100 = 200. total is the sum over all
                        // four slots.
                        bs.weights[slot] = level * 50 + 100;
                        bs.scores[slot] = 0;
                        bs.lastBonus += bs.weights[slot];
                        bs.pending[slot] = 0;
                    }
                    bs.averageTotal = 0;
                    bs.slot = 0;
                    bs.offset = bs.slot;
                    if (board.rules[3] > 0) {
                        // Integer division truncates toward zero: rules[3] of 40 gives -6, and 10
                        // gives -1.
                        bs.rates[0] = -15 * board.rules[3] / 100;
                        bs.rates[1] = -15 * board.rules[3] / 100;
                    }
                }
                bs.working = false;
                bs.active = false;
                bs.paused = false;
                bs.delayCounter = 0;
                bs.target = 0;
                bs.drift = 0;
                bs.streak = 0;
                bs.pauseTime = 0;
                bs.cooldown = 0;
                bs.mood = 0;
                // The return value is ignored here, unlike in cases 1 and 3.
                bs.checkCode(0, 128);
                bs.lastValue = 1;
                // Notes below 2000 ticks are hidden, except on difficulty 3 with counter4 at most
                // 1.
                bs.penalty = difficulty == 3 && counter4 <= 1 ? 0 : 2000;
                bs.lastCode = -1;
                buildMidi(false);
                bs.updateIcon(this, s, bs.slot);
                return;
            }
        } else if (e != 1024) {
            if (e == 2) {
                if (ai.hp == 101) {
                    int w = screen.getWidth(101);
                    int h = screen.getHeight(101);
                    screen.drawCentered(102, ai.drawX + w, ai.drawY, 9);
                    screen.drawCentered(103, ai.drawX, ai.drawY + h, 9);
                    screen.drawCentered(104, ai.drawX + w, ai.drawY + h, 9);
                    BattleState bs = actor;
                    DrawCanvas s = screen;
                    short left = ai.drawX;
                    short top = ai.drawY;
                    // The drawn origin is kept in bs so that spawns made on event 8 appear at the
                    // same place.
                    bs.position = left;
                    bs.nextScore = top;
                    if (bs.lastValue != 2) {
                        s.drawCentered(105, left + 70 - 29, top + 72 + 23, 9);
                        return;
                    }
                    int meanX = 0;
                    int tipX = 0;
                    int tipY = 0;
                    // Blinks with the slot's period. With period 250, counter 600 gives 2, which
                    // is even, so 106 is not drawn.
                    if (DrawCanvas.abs(counter) / bs.cooldowns[bs.slot] % 2 == 1) {
                        s.drawCentered(106, left + 70 - 70, top + 72 - 60, 9);
                    }
                    int meanY = 147;
                    int slot = bs.slot;
                    int length = bs.heights[slot];
                    int radius = bs.widths[slot];
                    int amplitude = bs.hits[slot];
                    int turns = bs.bonusTimes[slot];
                    int cutoff = bs.misses[slot];
                    int step = bs.delay;
                    int end = bs.stepCount;
                    int drawn = 0;
                    int startTime = 0;
                    // connecting lines of held notes
                    while (step < end) {
                        int pos;
                        // Maps a time to a track position: 20 plus one unit per 20 ticks ahead of
                        // counter. Time 1400 at counter 1000 gives 40.
                        if ((pos = 20 + (DrawCanvas.abs(bs.history[step++]) - counter) / 20) < length) {
                            if (pos - 20 >= 0 && bs.history[step - 1] > 0) {
                                if (bs.timings[step - 1] >= 2) {
                                    // drawn is even while looking for a hold's start point. It is
                                    // odd once a start is set and its meter has not yet been
                                    // drawn.
                                    if ((drawn & 1) == 0) {
                                        int prev;
                                        // A hold whose start lies below 2000 ticks is dropped. Its
                                        // start timing is cleared and no meter is drawn for it.
                                        if (DrawCanvas.abs(prev = bs.history[step - 2]) < 2000) {
                                            bs.timings[step - 2] = 0;
                                            continue;
                                        }
                                        startTime = prev;
                                        int p = 20 + (DrawCanvas.abs(prev) - counter) / 20;
                                        p -= 20;
                                        int span = length - 20;
                                        int mid = span / 2;
                                        // The & applies after the subtraction, so the index wraps
                                        // into 0..255 even when negative. A full span sweeps 192
                                        // of the 256 table steps.
                                        int angle = p * 192 / span - turns & 0xff;
                                        // The radius is full at both ends of the span and dips by
                                        // 5 at its middle. With span 100, p 50 gives radius - 5
                                        // and p 0 gives radius.
                                        int r = radius - (mid - DrawCanvas.abs(p - mid)) * 5 / mid;
                                        if (p >= 0) {
                                            // The shift by 16 scales the table values back down. y
                                            // is subtracted because screen y grows downward, and
                                            // (70, 72) is the dial centre relative to left and
                                            // top.
                                            meanX = 70 + (cosTable2[angle] * r >> 16);
                                            meanY = 72 - (cosTable[angle] * r >> 16);
                                        } else {
                                            meanX = bs.sprites[bs.slot].x;
                                            meanY = bs.sprites[bs.slot].y;
                                        }
                                        drawn++;
                                    }
                                    int p = 20 + (DrawCanvas.abs(bs.history[step - 1]) - counter) / 20;
                                    p -= 20;
                                    int span = length - 20;
                                    int mid = span / 2;
                                    int angle = p * 192 / span - turns & 0xff;
                                    int r = radius - (mid - DrawCanvas.abs(p - mid)) * amplitude / mid;
                                    tipX = 70 + (cosTable2[angle] * r >> 16);
                                    tipY = 72 - (cosTable[angle] * r >> 16);
                                    continue;
                                }
                                if ((drawn & 1) == 1) {
                                    BattleState.drawMeter(s, meanX, meanY, tipX, tipY, left, top, radius,
                                            bs.active && bs.working && startTime - counter <= 200);
                                    drawn++;
                                }
                            }
                            continue;
                        }
                        if (bs.timings[step - 1] >= 2) {
                            tipX = 70;
                            tipY = radius + 72;
                            // step - 1 != delay keeps step - 2 at or after the window start. This
                            // means the start entry read below is never before delay and never
                            // index -1.
                            if ((drawn & 1) == 0 && step - 1 != bs.delay) {
                                int prev;
                                if (DrawCanvas.abs(prev = bs.history[step - 2]) < 2000) {
                                    bs.timings[step - 2] = 0;
                                } else {
                                    startTime = prev;
                                    int p = 20 + (DrawCanvas.abs(startTime) - counter) / 20;
                                    p -= 20;
                                    int span = length - 20;
                                    int mid = span / 2;
                                    int angle = p * 192 / span - turns & 0xff;
                                    int r = radius - (mid - DrawCanvas.abs(p - mid)) * 5 / mid;
                                    if (p >= 0) {
                                        meanX = 70 + (cosTable2[angle] * r >> 16);
                                        meanY = 72 - (cosTable[angle] * r >> 16);
                                    } else {
                                        meanX = bs.sprites[bs.slot].x;
                                        meanY = bs.sprites[bs.slot].y;
                                    }
                                    drawn++;
                                    bs.timings[step - 2] = 1;
                                }
                            }
                        }
                        // Once one entry falls past the track length, no later entry is examined,
                        // so entries only show if stored in time order.
                        break;
                    }
                    // A hold whose end lies past the track still gets its meter, ending at the
                    // fixed tip set above.
                    if ((drawn & 1) == 1) {
                        BattleState.drawMeter(s, meanX, meanY, tipX, tipY, left, top, radius,
                                bs.active && bs.working && startTime - counter <= 200);
                    }
                    s.clipTo(0, 0, 0, 0);
                    // note heads
                    int idx = bs.delay;
                    int count = bs.stepCount;
                    while (idx < count) {
                        int time = bs.history[idx++];
                        int pos;
                        if ((pos = 20 + (DrawCanvas.abs(time) - counter) / 20) >= length) {
                            break;
                        }
                        // Notes that scrolled below cutoff advance delay, so later frames start
                        // after them.
                        if (pos < cutoff) {
                            bs.delay++;
                            continue;
                        }
                        // Only unhit notes that are not hold ends are drawn. Notes below penalty
                        // ticks stay hidden unless their timing is 1.
                        if (bs.history[idx - 1] >= 0 && (bs.timings[idx - 1] != 2
                                && (DrawCanvas.abs(time) >= bs.penalty || bs.timings[idx - 1] == 1))) {
                            pos -= 20;
                            int span = length - 20;
                            int mid = span / 2;
                            // Same wrapped angle and dipping radius as the hold meters, but with
                            // the slot's amplitude.
                            int angle = pos * 192 / span - turns & 0xff;
                            int r = radius - (mid - DrawCanvas.abs(pos - mid)) * amplitude / mid;
                            // Frame 1 is used once the note is more than 10 positions, about 200
                            // ticks, past the dial origin.
                            int frame = pos >= -10 && time >= 0 ? 0 : 1;
                            int x = 70 + (cosTable2[angle] * r >> 16);
                            int y = 72 - (cosTable[angle] * r >> 16);
                            s.drawImage(frame + 113, bs.lastCode, 6, left + x, top + y, frame, 18);
                        }
                    }
                    s.cache.render(s);
                    s.drawCentered(105, left + 70 - 29, top + 72 + 23, 9);
                    // Cycles 12 frames, advancing one every 100 ticks of counter.
                    s.drawEntry(112, DrawCanvas.abs(counter) / 100 % 12, 12, left + bs.sprites[bs.slot].x,
                            top + bs.sprites[bs.slot].y, 18);
                    s.clipTo(0, 0, 0, 0);
                    return;
                }
                if (ai.hp == 109) {
                    BattleState bs = actor;
                    DrawCanvas s = screen;
                    short left = ai.drawX;
                    short top = ai.drawY;
                    int ypos = top + 9;
                    if (bs.offset < 4) {
                        int frame = 6;
                        // Blinks with cooldown: shown while cooldown / 200 is even, so 200 ticks
                        // on and 200 off.
                        if (bs.cooldown > 0 && (bs.cooldown / 200 & 1) == 0) {
                            frame = 6 + bs.mood;
                        }
                        s.drawEntry(108, frame, 9, left + 6 + bs.offset * 6, ypos, 9);
                    }
                    // heights[selected] must be non-zero. A value of 120 gives a beat of 500, and
                    // last counts from 10 down to 1 within each beat: counter 1250 gives 10 - 250
                    // * 10 / 500 = 5.
                    int beat = 60000 / heights[selected];
                    int last = 10 - counter % beat * 10 / beat;
                    for (int slot = 0; slot < 4; slot++) {
                        if (bs.lastValue != 2) {
                            last = 10;
                        }
                        // The visible bar height is pending + last. gap is the empty part of the
                        // 61 pixel column, and nothing is drawn when the height is zero or below.
                        int gap = 61 - (bs.pending[slot] + last);
                        if (61 - gap > 0) {
                            int frame = levelFor(lastTargets[slot]);
                            int image = 107 + (slot == bs.offset ? 1 : 0);
                            s.clipTo(0, ypos + 10 + gap, s.width, 61 - gap);
                            s.drawEntry(image, frame, 9, left + 6 + slot * 6, ypos, 9);
                        }
                    }
                    s.clipTo(0, 0, 0, 0);
                    if (bs.streak >= 2) {
                        s.selectFrame(124);
                        s.layoutText(306 + bs.streak - 2, left + 17, top + 108, 16777215, 18);
                    }
                    if (bs.pauseTime > 0) {
                        // The text rises from y 100 at pauseTime 2000 to y 70 at 0.
                        int y = 70 + 30 * bs.pauseTime / 2000;
                        s.selectFrame(123);
                        s.layoutText(306 + bs.streakBonus, left + 17, top + y, 16777215, 18);
                    }
                    if (bs.cooldown > 0 && (bs.cooldown / 200 & 1) == 0) {
                        s.drawEntry(23, bs.mood, 3, bs.position + 70, bs.nextScore + 72 + 2, 18);
                    }
                    return;
                }
                if (ai.hp == 111) {
                    BattleState bs = actor;
                    DrawCanvas s = screen;
                    MixData mix = board;
                    int y = screen.height - 28;
                    if (bs.lastValue == 2) {
                        int slot = bs.slot;
                        s.selectFrame(124);
                        // The entry index is value * 4 + slot + 730: value 3 in slot 1 gives 743.
                        s.formatStringEntry(918, 830, (mix.entries[slot][counts2[slot]] << 2) + slot + 730);
                        s.layoutText(918, s.width / 2 - 13, y + 3, 16777215, 18);
                    }
                    return;
                }
            } else if (e == 1) {
                if (ai.hp == 312) {
                    switch (actor.lastValue) {
                        case 1:
                            return;
                        default:
                            ai.placeFlags = 0;
                            break;
                    }
                } else if (ai.hp == 294) {
                    switch (actor.lastValue) {
                        case 1:
                            // With hp 294, 312 - hp is 18, so level tracks 18 + slot. It is
                            // rewritten only when the slot changes.
                            if (ai.level != 312 + actor.slot - ai.hp) {
                                ai.level = (byte) (312 + actor.slot - ai.hp);
                                ai.total = 0;
                                ai.flags &= ~4;
                                ai.flags |= 0x10;
                                return;
                            }
                            return;
                        case 2:
                            if (frameCount != 0) {
                                // frameCount 301 or 302 gives level 7 or 8.
                                ai.level = (byte) (frameCount - ai.hp);
                                actor.updateSlider(this, frameCount);
                                ai.placeFlags = 0;
                                ai.total = 500;
                                ai.flags &= ~4;
                                ai.flags |= 0x10;
                                frameCount = 0;
                                return;
                            }
                            // After a hit the item holds for 500 ticks, then falls through to set
                            // flag 4.
                            if (ai.total != 0 && ai.placeFlags == 0) {
                                ai.total -= state.elapsedTicks;
                                if (ai.total <= 0) {
                                    ai.total = 0;
                                    break;
                                }
                            }
                            return;
                        case 3:
                            // Here 300 - hp is 6. The end level maps cursor 0..300 to 0..5, e.g.
                            // 255 gives 85 / 17 = 5.
                            if (ai.level >= 300 - ai.hp) {
                                ai.level = (byte) (actor.cursor * 100 / 300 / 17);
                                ai.placeFlags = 4;
                                ai.total = 0;
                                ai.flags &= ~4;
                                ai.flags |= 0x10;
                                return;
                            }
                            return;
                        default:
                            ai.level = 0;
                            break;
                    }
                } else {
                    if (ai.kind != 1) {
                        return;
                    }
                    // 15 means all four slot bits are set.
                    if (actor.lastValue == 1 && actor.comboBonus == 15) {
                        ai.flags &= ~4;
                        return;
                    }
                }
                ai.flags |= 4;
            }
        }
    }

    /**
     * Options handler for the three choices kept in params[7..9]. They are written back with
     * writeHeader on event 16.
     */
    private void handleOptions(int i, int e) {
        Item ai = state.items[i];
        if (e == 4) {
            // -1 marks params[7] as unset, so it becomes 0 before being snapshotted.
            if (params[7] == -1) {
                params[7] = 0;
            }
            // This snapshot lets event 64 on a kind 2 item restore all three choices.
            optionValues[0] = params[7];
            optionValues[1] = params[8];
            optionValues[2] = params[9];
            renderer.show(screen, params[7], params[8], params[9]);
            return;
        }
        if (e == 16) {
            renderer.hide(screen);
            screen.writeHeader(params, 13);
            return;
        }
        if (e == 8) {
            if (screen.isPressed(65536)) {
                params[7] = screen.randomBelow(4);
                params[8] = screen.randomBelow(3);
                params[9] = screen.randomBelow(3);
                renderer.update(screen, params[7], params[8], params[9]);
                return;
            }
        } else if (e == 256) {
            if (ai.hp == 917) {
                DrawCanvas.setString(917, board.levels);
                return;
            }
        } else if (e == 1) {
            if (ai.hp == 13) {
                state.scrollDelta = 0;
                return;
            }
        } else if (e == 1024) {
            if (ai.hp == 13) {
                screen.clipTo(0, 0, 0, 0);
                ai.posX = (short) (screen.width - 103);
                ai.drawX = ai.posX;
                screen.clipTo(ai.drawX, ai.drawY, ai.width, ai.height);
                return;
            }
        } else if (e == 2) {
            if (ai.hp == 117) {
                renderer.drawIcon(screen, ai.drawX + 3, ai.drawY + 86, 8);
                return;
            }
            if (ai.hp == 341) {
                if (state.layoutMode == 4) {
                    int value = params[7];
                    int x = screen.width - 53;
                    int y = ai.drawY + screen.resultCode - 3;
                    screen.selectFrame(124);
                    // Two values share each entry: value 3 gives entry 343, index 2.
                    screen.formatInt(918, 342 + value / 2, value % 2 + 1);
                    screen.layoutText(918, x, y, 16777215, 17);
                    return;
                }
            } else if (ai.hp == 344) {
                if (state.layoutMode == 4) {
                    int x = screen.width - 53 - 7;
                    int y = ai.drawY + screen.resultCode - 3;
                    MenuCursor menu = renderer;
                    screen.drawRawEx(x, y, 15, 15, menu.enabled ? menu.energyPalette[menu.currentType][menu.energyCount] : 0,
                            8421504);
                    return;
                }
            } else if (ai.hp == 345 && state.layoutMode == 4) {
                int x = screen.width - 53 - 7;
                int y = ai.drawY + screen.resultCode - 3;
                MenuCursor menu = renderer;
                screen.drawRawEx(x, y, 15, 15, menu.enabled ? menu.shieldPalette[menu.currentType][menu.shieldLevel] : 0,
                        8421504);
                return;
            }
        } else if (e == 64) {
            if (ai.hp != 341 && ai.hp != 344 && ai.hp != 345) {
                if (ai.kind == 2) {
                    params[7] = optionValues[0];
                    params[8] = optionValues[1];
                    params[9] = optionValues[2];
                }
            } else if (screen.isPressed(2572)) {
                int dir = screen.isPressed(2052) ? 1 : -1;
                int slot = ai.hp == 341 ? 7 : ai.hp == 344 ? 8 : 9;
                // params[7] takes 0..3, while params[8] and params[9] take 0..2, matching the
                // random ranges above. Keys in 2572 but not in 2052 step backward. Values wrap, so
                // 3 + 1 gives 0 and 0 - 1 gives 3.
                int limit = ai.hp == 341 ? 4 : 3;
                params[slot] += dir;
                if (params[slot] >= limit) {
                    params[slot] = 0;
                }
                if (params[slot] < 0) {
                    params[slot] = limit - 1;
                }
                renderer.update(screen, params[7], params[8], params[9]);
                return;
            }
        }
    }

    /**
     * Menu handler. It slides in the positive entries of menuSlots one at a time from the right
     * edge.
     */
    private void handleMenu(int i, int e) {
        Item ai = state.items[i];
        if (e == 4) {
            state.dirty = true;
            screen.loadImage(24);
            renderer.show(screen, params[7], params[8], params[9]);
            for (int slot = 0; slot < 10; slot++) {
                // Slots 0..6 start at 0 and slots 7..9 at -1. Only positive slots are slid in.
                menuSlots[slot] = slot <= 6 ? 0 : -1;
            }
            menuSlots[0] = battle.threshold;
            menuSlots[5] = battle.score;
            menuSlots[6] = board.speed + menuSlots[5];
            flags = 0;
            cursor.x = screen.width + 10;
            cursor.y = 40;
            idleTicks = 0;
            bonus = 45;
            bonusTimer = screen.height - 18 - 15;
            return;
        }
        if (e == 16) {
            state.dirty = false;
            renderer.hide(screen);
            screen.releaseImage(24);
            return;
        }
        if (e == 8) {
            scroll:
            {
                if (state.layoutMode == 4) {
                    int stop = screen.getWidth(28) + 20;
                    if (cursor.x <= stop) {
                        // move on to the next non-empty slot and slide it in from the right edge
                        do {
                            if (idleTicks >= 10) {
                                break scroll;
                            }
                            idleTicks++;
                        } while (idleTicks >= 10 || menuSlots[idleTicks] <= 0);
                        cursor.x = screen.width + 10;
                    } else {
                        cursor.x = smoothCoord(cursor.x, stop, 3);
                    }
                }
            }
            int keys = screen.pressedMask(8323);
            // The comparisons are exact, so a key pressed together with another key from the 8323
            // mask does not move the cursor.
            if ((flags & 1) == 1 && (keys == 1 || keys == 128)) {
                cursor.y += screen.resultCode;
            }
            if ((flags & 2) == 2 && (keys == 2 || keys == 8192)) {
                cursor.y -= screen.resultCode;
            }
            return;
        }
        if (e == 1) {
            if (ai.kind == 10 && state.layoutMode == 4) {
                ai.flags &= ~4;
                return;
            }
        } else if (e == 2 && ai.hp == 18) {
            renderer.drawIcon(screen, 8, 107, 8);
            if (state.layoutMode == 4 || state.layoutMode == 8) {
                drawSlotList(cursor.x, cursor.y, screen.getWidth(28) + 20);
            }
            if (board.mode > 0) {
                // Each mode step moves the clip top by 7: mode 9 gives endX + 5 and mode 1 gives
                // endX + 61.
                screen.clipTo(0, ai.drawY + 5 + (9 - board.mode) * 7, 0, 0);
                screen.drawCentered(19, ai.drawX + 13, ai.drawY + 6, 9);
            }
            state.ready = true;
        }
    }


    /**
     * Dispatches on key: 4 sets the screen up, 16 tears it down, 8 advances it one tick, and 1 and
     * 2 act on the item at slot.
     */
    private void handleResultsScreen(int slot, int key) {
        Item item = state.items[slot];
        if (key == 4) {
            state.dirty = true;
            screen.loadImage(24);
            screen.loadImage(20);
            renderer.show(screen, params[7], params[8], params[9]);
            for (int i = 0; i < 10; i++) {
                // Entries 0 to 6 start at 0 and 7 to 9 at -1; entries 7, 8 and 9 are filled just
                // below.
                this.menuSlots[i] = i <= 6 ? 0 : -1;
            }
            this.menuSlots[7] = this.board.period;
            int[] slots = menuSlots;
            MixData mix = board;
            int bestIndex = 0;
            int bestScore = -1;
            // Starting from -1, the earliest track with the top score wins ties; with no tracks,
            // index 0 is kept.
            for (int i = 0; i < mix.count; i++) {
                if (mix.tracks[i].score > bestScore) {
                    bestIndex = i;
                    bestScore = mix.tracks[i].score;
                }
            }
            slots[8] = bestIndex;
            int[] slots2 = menuSlots;
            MixData mix1 = board;
            int[] picks = picked;
            MixData mix2 = mix1;
            int[][] tally = new int[4][25];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 25; j++) {
                    tally[i][j] = 0;
                }
            }
            // Each track's counts must lie in 0 to 24 here, or the tally index is out of range.
            for (int i = 0; i < mix2.count; i++) {
                for (int j = 0; j < 4; j++) {
                    tally[j][mix2.tracks[i].counts[j]]++;
                }
            }
            int best1 = 0;
            int best2 = 0;
            int best3 = 0;
            int found = 0;
            // Keeps the three most frequent pairs, encoded as row * 25 + col (row 2, col 7 gives
            // 57), and shifts lower ranks down. Ties keep the earlier pair, zero tallies are never
            // picked, and unfilled picks keep their old values.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 25; col++) {
                    if (tally[row][col] > best1) {
                        best3 = best2;
                        best2 = best1;
                        best1 = tally[row][col];
                        picks[2] = picks[1];
                        picks[1] = picks[0];
                        picks[0] = row * 25 + col;
                        found++;
                    } else if (tally[row][col] > best2) {
                        best3 = best2;
                        best2 = tally[row][col];
                        picks[2] = picks[1];
                        picks[1] = row * 25 + col;
                        found++;
                    } else if (tally[row][col] > best3) {
                        best3 = tally[row][col];
                        picks[2] = row * 25 + col;
                        found++;
                    }
                }
            }
            // found counts every rank change, so it can exceed the number of picks; it is capped
            // at 3.
            if (found > 3) {
                found = 3;
            }
            slots2[9] = found;
            flags = 0;
            cursor.x = 15;
            cursor.y = 70;
            bonus = 80;
            bonusTimer = screen.height - 18 - 15;
            idleTicks = 6;
            loadSlot(this.menuSlots[8]);
            return;
        }
        if (key == 16) {
            state.dirty = false;
            stopPlayback();
            screen.cache.clear();
            screen.releaseImage(24);
            screen.releaseImage(20);
            renderer.hide(screen);
            return;
        }
        if (key == 8) {
            search: {
                // idleTicks is 6 after setup. So while the cache has no live entries, the cursor
                // is sent to minus half the screen width three times (6 to 9), and it stays once
                // the count reaches 10. Left of 15, the cursor eases back toward 15.
                if (cursor.x >= 15) {
                    do {
                        if (idleTicks >= 10) {
                            break search;
                        }
                        AnimationPlayer cache = screen.cache;
                        int live = 0;
                        for (int i = 0; i < cache.count; i++) {
                            if (cache.slots[i].active) {
                                live++;
                            }
                        }
                        if (live != 0) {
                            break search;
                        }
                        idleTicks++;
                    } while (idleTicks >= 10);
                    cursor.x = -screen.width / 2;
                } else {
                    cursor.x = smoothCoord(cursor.x, 15, 3);
                }
            }
            screen.cache.advance(state.elapsedTicks);
            int pressed = screen.pressedMask(8323);
            // Flag bit 1 lets pressed values 1 or 128 move the cursor down a line, and bit 2 lets
            // 2 or 8192 move it up. 8323 is the sum of these four bits.
            if ((flags & 1) == 1 && (pressed == 1 || pressed == 128)) {
                cursor.y += DrawCanvas.getLineHeight();
            }
            if ((flags & 2) == 2 && (pressed == 2 || pressed == 8192)) {
                cursor.y -= DrawCanvas.getLineHeight();
            }
            return;
        }
        if (key == 1) {
            // For hp 5 with flags 0, the item is marked with bit 4. Otherwise the mark and total
            // are cleared and level is set from flags: 2 gives 1, 1 gives 2, anything else gives
            // 0.
            if (item.hp == 5) {
                if (flags == 0) {
                    item.flags |= 4;
                    return;
                }
                if ((item.flags & 4) == 4) {
                    item.flags &= ~4;
                    item.total = 0;
                }
                if (flags == 2) {
                    item.level = 1;
                    return;
                }
                if (flags == 1) {
                    item.level = 2;
                    return;
                }
                item.level = 0;
                return;
            }
        } else if (key == 2 && item.hp == 158) {
            screen.cache.render(screen);
            renderer.drawIcon(screen, screen.width - 8, screen.height - 19, 32);
            if (state.layoutMode == 4 || state.layoutMode == 8) {
                drawSlotList(cursor.x, cursor.y, 15);
            }
        }
    }

    /**
     * Searches only the first unlockedCount entries of order; returns -1 when absent.
     */
    private int indexOfSlot(int slot) {
        for (int i = 0; i < board.unlockedCount; i++) {
            if (board.order[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    private void reset() {
        currentIndex = -1;
        boardCursor = -2;
        for (int i = 0; i < 4; i++) {
            counts2[i] = 0;
            costs[i] = -1;
            lastTargets[i] = -1;
        }
        selected = 2;
    }

    /**
     * Tracks outside 3 to 10 leave lastOption unchanged, so the previous hint is shown again.
     */
    private void showTrackHint(int track) {
        switch (track) {
            case 3:
                lastOption = 626;
                break;
            case 4:
                lastOption = 631;
                break;
            case 5:
                lastOption = 637;
                break;
            case 6:
                lastOption = 644;
                break;
            case 7:
                lastOption = 649;
                break;
            case 8:
                lastOption = 653;
                break;
            case 9:
                lastOption = 658;
                break;
            case 10:
                lastOption = 668;
                break;
            default:
                break;
        }
        beginStep(lastOption, -1);
    }

    /**
     * Tempos outside 3 to 10 reuse the previous hint; 5 and 6 depend on board.mode being below 5.
     */
    private void showTempoHint(int tempo) {
        switch (tempo) {
            case 3:
                lastOption = 669;
                break;
            case 4:
                lastOption = 673;
                break;
            case 5:
            case 6:
                if (board.mode < 5) {
                    lastOption = 676;
                    break;
                }
                lastOption = 679;
                break;
            case 7:
            case 8:
                lastOption = 683;
                break;
            case 9:
                lastOption = 702;
                break;
            case 10:
                lastOption = 705;
                break;
            default:
                break;
        }
        beginStep(lastOption, -1);
    }

    /**
     * excludedNotes[0] is the count; the notes are at 1 to count.
     */
    private boolean isExcluded(int note) {
        for (int i = 1; i <= excludedNotes[0]; i++) {
            if (note == excludedNotes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group columns run from cumulative[group - 1] (0 for group 0) to cumulative[group] - 1. Only
     * values below 4 qualify, and ties keep the lowest column. If none qualifies, column 0 is
     * returned and picked.
     */
    private int findCheapestSlot(int group, int row, int skip) {
        int best = 4;
        int bestIndex = 0;
        for (int i = group > 0 ? cumulative[group - 1] : 0; i < cumulative[group]; i++) {
            if (grid[row][i] < best && i != skip) {
                best = grid[row][i];
                bestIndex = i;
            }
        }
        board.pick(this, row, bestIndex);
        return bestIndex;
    }

    private void assignDefaultCosts() {
        board.readTracks(screen, 912);
        board.tracks[0].counts[0] = (byte) findCheapestSlot(0, 0, -1);
        board.tracks[0].counts[1] = (byte) findCheapestSlot(0, 1, -1);
        board.tracks[0].counts[2] = (byte) findCheapestSlot(0, 2, -1);
        board.tracks[0].counts[3] = (byte) findCheapestSlot(0, 3, -1);
        board.tracks[1].counts[0] = (byte) findCheapestSlot(1, 0, -1);
        // Rows 1 and 3 of track 1 draw from group 0 but skip track 0's choice, so the two tracks
        // differ there.
        board.tracks[1].counts[1] = (byte) findCheapestSlot(0, 1, board.tracks[0].counts[1]);
        board.tracks[1].counts[2] = (byte) findCheapestSlot(1, 2, -1);
        board.tracks[1].counts[3] = (byte) findCheapestSlot(0, 3, board.tracks[0].counts[3]);
        board.clearEntries();
    }

    /**
     * Templates are copied first, then channels 0 and 1 are opened with limit 1, then the default
     * choices are made. After that every track is unlocked in index order and both tracks and
     * saved data are written.
     */
    private void resetSong() {
        MixData mix;
        (mix = board).levels[0] = 0;
        mix.speed = 0;
        mix.mode = 0;
        mix.period = 0;
        mix.unlockedCount = 0;
        mix.startLevel = 6;
        mix.marker = 0;
        mix.allowedMask = 0;
        for (int i = 0; i < 12; i++) {
            mix.order[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            mix.rules[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            mix.entryCounts[i] = 0;
        }
        copyTemplates();
        applyChannelMask(3, 1);
        assignDefaultCosts();
        this.board.clearEntries();
        for (int i = 0; i < this.board.count; i++) {
            this.board.order[i] = (byte) i;
        }
        this.board.unlockedCount = (byte) this.board.count;
        this.board.writeSaved(screen, items);
        this.board.writeTracks(screen);
    }

    /**
     * Bit ch of mask selects channel ch (0 to 5). Every cell in its columns whose grid value is at
     * most limit is picked. allowedMask only gains bits here.
     */
    private void applyChannelMask(int mask, int limit) {
        board.allowedMask |= mask;
        for (int ch = 0; ch < 6; ch++) {
            if ((1 << ch & mask) != 0) {
                for (int row = 0; row < 4; row++) {
                    for (int col = ch > 0 ? cumulative[ch - 1] : 0; col < cumulative[ch]; col++) {
                        if (grid[row][col] <= limit) {
                            board.pick(this, row, col);
                        }
                    }
                }
            }
        }
    }

    private void copyTemplates() {
        for (int i = 0; i < 11; i++) {
            items[i].kind = allUnits[i].kind;
            items[i].level = allUnits[i].level;
            items[i].state = allUnits[i].state;
            for (int j = 0; j < 6; j++) {
                items[i].codes[j] = allUnits[i].codes[j];
            }
            items[i].pair[0] = allUnits[i].pair[0];
            items[i].pair[1] = allUnits[i].pair[1];
            items[i].slot = allUnits[i].slot;
            // 128 cast to byte stores -128 for items 4 and 7; every other item gets 0.
            items[i].rank = (byte) (i != 4 && i != 7 ? 0 : 128);
        }
    }

    /**
     * Values are narrowed to byte; tracks are written before the saved data.
     */
    private void saveSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            board.tracks[slot].counts[i] = (byte) counts[i];
            board.tracks[slot].tagBytes[i] = (byte) actor.scores[i];
        }
        board.tracks[slot].offset = (byte) selected;
        board.tracks[slot].size = actor.averageTotal;
        board.tracks[slot].score = actor.averageScore;
        board.writeTracks(screen);
        board.writeSaved(screen, items);
    }

    private void removeSlot(int slot) {
        int found;
        if ((found = indexOfSlot(slot)) != -1) {
            board.removeAt(found);
        }
        // Order entries above slot are decremented so they still name the same tracks after the
        // shift below.
        for (int i = 0; i < board.unlockedCount; i++) {
            if (board.order[i] > slot) {
                board.order[i]--;
            }
        }
        // Later tracks move down one place; the last track object keeps its old values while count
        // drops by one.
        for (int i = slot + 1; i < board.count; i++) {
            board.tracks[i - 1].kind = board.tracks[i].kind;
            board.tracks[i - 1].offset = board.tracks[i].offset;
            board.tracks[i - 1].size = board.tracks[i].size;
            board.tracks[i - 1].score = board.tracks[i].score;
            board.tracks[i - 1].length = board.tracks[i].length;
            for (int k = 0; k < 4; k++) {
                board.tracks[i - 1].counts[k] = board.tracks[i].counts[k];
                board.tracks[i - 1].tagBytes[k] = board.tracks[i].tagBytes[k];
            }
            for (int k = 0; k < 4; k++) {
                board.tracks[i - 1].nameBytes[k] = board.tracks[i].nameBytes[k];
            }
        }
        board.count--;
    }

    final void stopPlayback() {
        screen.endFrame();
        playing = false;
        counter = 0;
    }

    /**
     * Restores the track's choices and its heights index, then rebuilds with full velocity for
     * every part.
     */
    private void loadSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            counts[i] = board.tracks[slot].counts[i];
        }
        selected = board.tracks[slot].offset;
        buildMidi(true);
    }

    final void buildMidi(boolean fullVelocity) {
        int length = 0;
        int trackCount = 0;
        byte[] midi = screen.streamBuffer;
        playing = false;
        duration = 0;
        this.fullVelocity = fullVelocity;
        // Standard MIDI file header: "MThd", length 6, format 1, track count, division 100
        midi[0] = 77;
        midi[1] = 84;
        midi[2] = 104;
        midi[3] = 100;
        writeBigEndian(midi, 4, 6, 4);
        writeBigEndian(midi, 8, 1, 2);
        // The track count starts at 0 and is filled in once all parts are built.
        writeBigEndian(midi, 10, 0, 2);
        // Division is 100 ticks per quarter note; every copied time is rescaled to it.
        writeBigEndian(midi, 12, 100, 2);
        length += 14;
        // The Set Tempo value is microseconds per quarter note, with heights[selected] used as
        // beats per minute, so 120 gives 500000. heights[selected] must be nonzero, and at least 4
        // for the result to fit the 3 bytes written for Set Tempo.
        int tempo = 60000000 / heights[selected];
        ready = true;
        // This counts the tempo-map track, copied from the first source that loads; ready stays
        // true until then.
        trackCount++;
        for (int slot = 0; slot < 4; slot++) {
            if (counts[slot] != -1) {
                // The resource id is 948 + 25 per part + the chosen variant. A counts value of -1
                // leaves the part out.
                int entry = 948 + slot * 25 + counts[slot];
                int base = length;
                int tempoCopy = tempo;
                int slotCopy = slot;
                int start = base;
                int trackStart = start;
                byte[] out = midi;
                int written;
                if (this.screen.loadEntry(entry)) {
                    int pos = this.screen.entryOffset;
                    int format = readBigEndian(this.screen.entryData, pos + 10, 2);
                    int division = readBigEndian(this.screen.entryData, pos + 12, 2);
                    // The word at offset 10 of a MIDI header is its track count. Only sources with
                    // exactly three tracks are used: the tempo map, a track scanned for the text
                    // event, and the note track. Any other source adds no track.
                    if (format != 3) {
                        written = 0;
                    } else {
                        pos += 14;
                        // Chunk end = chunk start + 8 header bytes (id and length) + the length
                        // field.
                        int trackEnd = readBigEndian(this.screen.entryData, pos + 4, 4) + pos + 8;
                        // The first source track (tempo map) is copied only once
                        if (this.ready) {
                            while (pos < trackEnd) {
                                out[start++] = this.screen.entryData[pos++];
                            }
                            this.ready = false;
                        } else {
                            pos = trackEnd;
                        }
                        // Each source starts with no excluded notes and a 20 ms minimum gap; these
                        // stay if it has no text event.
                        this.excludedNotes[0] = 0;
                        this.minNoteGap = 20;
                        int chunk = pos;
                        int runStatus = 0;
                        int scanPos = chunk;
                        int chunkEnd = readBigEndian(this.screen.entryData, chunk + 4, 4) + chunk + 8;
                        scanPos += 8;
                        int[] varLen = new int[1];
                        // Read the text meta event listing excluded notes and the minimum note gap
                        while (scanPos < chunkEnd) {
                            scanPos += readPackedInt(this.screen.entryData, scanPos, varLen);
                            int status;
                            // 255 starts a meta event made of a type, a length and data. Only type
                            // 1 (text) is read, and scanPos then moves past its length field and
                            // data.
                            if ((status = readBigEndian(this.screen.entryData, scanPos++, 1)) == 255) {
                                int metaType = readBigEndian(this.screen.entryData, scanPos++, 1);
                                int eventEnd = scanPos + readPackedInt(this.screen.entryData, scanPos, varLen);
                                if (metaType == 1) {
                                    // The text holds a count after the match for 915, then that
                                    // many comma-separated note numbers (44 is ','), then the gap
                                    // in ms after the match for 916.
                                    int textPos = this.screen.findAt(this.screen.entryData, eventEnd, 915)
                                            + this.screen.measureEntryLength(915);
                                    this.excludedNotes[0] = parseDecimal(this.screen.entryData, textPos);
                                    for (int k = 0; k < this.excludedNotes[0]; k++) {
                                        for (; this.screen.entryData[textPos] != 44; textPos++) {
                                        }
                                        int note = parseDecimal(this.screen.entryData, ++textPos);
                                        // A number already in the list is not stored again, while
                                        // excludedNotes[0] keeps the full count from the text.
                                        if (!isExcluded(note)) {
                                            this.excludedNotes[k + 1] = note;
                                        }
                                    }
                                    int gapPos = this.screen.findAt(this.screen.entryData, eventEnd, 916)
                                            + this.screen.measureEntryLength(916);
                                    this.minNoteGap = parseDecimal(this.screen.entryData, gapPos);
                                }
                                scanPos = eventEnd + varLen[0];
                                continue;
                            }
                            // Sysex events are length-prefixed and skipped whole; they also clear
                            // running status.
                            if (status >= 240) {
                                scanPos = scanPos + readPackedInt(this.screen.entryData, scanPos, varLen) + varLen[0];
                                runStatus = 0;
                                continue;
                            }

                            if (status >= 128) {
                                runStatus = status;
                                scanPos++;
                            }
                            // Status 192 to 223 carries one data byte, which is already skipped;
                            // other channel messages have a second byte, read here. With no
                            // running status, a stray data byte is passed over.
                            if (runStatus >= 192 && runStatus < 224 || runStatus == 0) {
                                continue;
                            }
                            varLen[0] = readBigEndian(this.screen.entryData, scanPos++, 1);
                        }
                        int sectionEnd = chunkEnd;
                        // Build the timed note steps for the player's own part
                        if (slotCopy == this.actor.slot) {
                            int div = division;
                            int p = sectionEnd;
                            int running = 0;
                            int elapsed = 0;
                            int pendingNote = -1;
                            int holdStart = 0;
                            int lastNoteTick = -10000;
                            this.actor.stepCount = 0;
                            this.actor.delay = 0;
                            int stepEnd = readBigEndian(this.screen.entryData, p + 4, 4) + p + 8;
                            p += 8;
                            int[] slotLen = new int[1];
                            while (p < stepEnd) {
                                p += readPackedInt(this.screen.entryData, p, slotLen);
                                int tick;
                                // Rescales source ticks to division 100, then converts them to
                                // milliseconds as tick * tempo / 100 / 1000. The sum is split into
                                // whole bars, quarters and hundredths so that tick * tempo is
                                // never formed in one go. At tempo 500000, tick 250 gives 2 *
                                // 500000 + 50 * 500000 / 100 = 1250000, which is 1250 ms.
                                int ms = (((tick = (elapsed += slotLen[0]) * 100 / div) / 400 << 2) * tempoCopy + tick / 100 % 4 * tempoCopy
                                        + tick % 100 * tempoCopy / 100) / 1000;
                                int status;
                                if ((status = readBigEndian(this.screen.entryData, p++, 1)) == 255) {
                                    p++;
                                    p = p + readPackedInt(this.screen.entryData, p, slotLen) + slotLen[0];
                                    continue;
                                }
                                if (status >= 240) {
                                    p = p + readPackedInt(this.screen.entryData, p, slotLen) + slotLen[0];
                                    running = 0;
                                    continue;
                                }

                                int note = status;
                                if (status >= 128) {
                                    running = status;
                                    note = readBigEndian(this.screen.entryData, p++, 1);
                                }
                                if (running >= 192 && running < 224 || running == 0) {
                                    continue;
                                }
                                slotLen[0] = readBigEndian(this.screen.entryData, p++, 1);
                                // slotLen[0] now holds the velocity. A note-on with velocity 0 is
                                // handled below as a note-off, as in standard MIDI.
                                if ((running & 0xF0) == 144 && slotLen[0] > 0 && !isExcluded(note)) {
                                    // pendingNote is only set once a step exists: lastNoteTick
                                    // starts at -10000, so the first note always adds one. This
                                    // keeps n - 1 from going negative here.
                                    if (pendingNote != -1) {
                                        pendingNote = -1;
                                        int n = this.actor.stepCount;
                                        // A new note-on while a note is still held ends that note
                                        // here. If the note lasted 600 ms or more, its step
                                        // becomes a hold start (1), filler steps (2) are added
                                        // every 200 ms up to 200 ms before now, and the last
                                        // filler becomes the hold end (3). At least one filler is
                                        // added unless the 200-step cap is hit.
                                        if (ms - holdStart >= 600) {
                                            this.actor.timings[n - 1] = 1;
                                            for (holdStart = this.actor.history[n - 1] + 200; holdStart < ms - 200 && this.actor.stepCount < 200; holdStart += 200) {
                                                this.actor.history[n] = holdStart;
                                                this.actor.timings[n++] = 2;
                                                this.actor.stepCount++;
                                            }
                                            this.actor.timings[n - 1] = 3;
                                            lastNoteTick = ms - 200;
                                            if (this.actor.stepCount >= 200) {
                                                break;
                                            }
                                        }
                                    }
                                    int n;
                                    int nNew = n = this.actor.stepCount;
                                    // Notes closer than minNoteGap ms to the previous step are
                                    // dropped. A note at least minNoteGap but no more than 50 ms
                                    // after that step adds no step, but can still start a hold
                                    // timed from that step.
                                    if (ms - lastNoteTick >= this.minNoteGap) {
                                        if (ms - lastNoteTick > 50) {
                                            this.actor.history[nNew] = ms;
                                            this.actor.timings[nNew++] = 0;
                                            lastNoteTick = ms;
                                        }
                                        if (pendingNote == -1) {
                                            pendingNote = note;
                                            holdStart = lastNoteTick;
                                        }
                                    }
                                    if (n != nNew) {
                                        this.actor.stepCount++;
                                        // Building stops at 200 steps; the hold filler loops check
                                        // the same cap.
                                        if (this.actor.stepCount < 200) {
                                            continue;
                                        }
                                        break;
                                    }
                                } else if (((running & 0xF0) == 144 && slotLen[0] == 0 || (running & 0xF0) == 128) && !isExcluded(note)
                                        && note == pendingNote) {
                                    pendingNote = -1;
                                    int n = this.actor.stepCount;
                                    // Same hold expansion on release. A note at 1000 ms released
                                    // at 1800 ms gives steps 1000 (1), 1200 (2) and 1400 (3), so
                                    // the next note must clear 1400 + minNoteGap.
                                    if (ms - holdStart >= 600) {
                                        this.actor.timings[n - 1] = 1;
                                        for (holdStart = this.actor.history[n - 1] + 200; holdStart < ms - 200 && this.actor.stepCount < 200; holdStart += 200) {
                                            this.actor.history[n] = holdStart;
                                            this.actor.timings[n++] = 2;
                                            this.actor.stepCount++;
                                        }
                                        this.actor.timings[n - 1] = 3;
                                        lastNoteTick = holdStart - 200;
                                        if (this.actor.stepCount < 200) {
                                            continue;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Copy the note track, rescaling times to division 100 and adjusting tempo and velocity
                        int slotCopy2 = slotCopy;
                        byte[] out1 = out;
                        int div = division;
                        int q = sectionEnd;
                        int copyEnd = readBigEndian(this.screen.entryData, sectionEnd + 4, 4) + sectionEnd + 8;
                        int outPos = start;
                        // Copies the chunk id and the old length; the length is overwritten when
                        // the track is finished.
                        for (int i = 0; i < 8; i++) {
                            out1[outPos++] = this.screen.entryData[q++];
                        }
                        int channel = 0;
                        int total = 0;
                        int prevTick = 0;
                        int[] varLen2 = new int[1];
                        while (q < copyEnd) {
                            q += readPackedInt(this.screen.entryData, q, varLen2);
                            int beat;
                            int ms2;
                            // gems ends as the latest event time in ms over all copied parts.
                            if ((ms2 = (((beat = (total += varLen2[0]) * 100 / div) / 400 << 2) * tempo + beat / 100 % 4 * tempo
                                    + beat % 100 * tempo / 100) / 1000) > this.duration) {
                                this.duration = ms2;
                            }
                            int outStart = outPos;
                            int delta = beat - prevTick;
                            int i2 = outPos;
                            int j = 0;
                            // Builds the variable-length delta back to front in an int. Every byte
                            // but the last has bit 7 set. A delta of 200 packs as 0x4881 and is
                            // written as 0x81, 0x48.
                            int nextShift = delta & 0x7F;
                            while ((delta >>= 7) != 0) {
                                nextShift = nextShift << 8 | (delta & 0x7F | 0x80);
                            }
                            while (true) {
                                out1[i2 + j++] = (byte) nextShift;
                                if ((nextShift & 0x80) == 0) {
                                    break;
                                }
                                nextShift >>= 8;
                            }
                            outPos = outStart + j;
                            prevTick = beat;

                            int status2 = readBigEndian(this.screen.entryData, q, 1);
                            out1[outPos++] = this.screen.entryData[q++];
                            if (status2 == 255) {
                                int metaType2 = readBigEndian(this.screen.entryData, q, 1);
                                out1[outPos++] = this.screen.entryData[q++];
                                int metaLen = readPackedInt(this.screen.entryData, q, varLen2) + varLen2[0];
                                // Set Tempo (type 81) is replaced by the chosen tempo as length 3
                                // plus three bytes. metaLen covers the old length field and data,
                                // all of which are skipped.
                                if (metaType2 == 81) {
                                    while (metaLen-- > 0) {
                                        q++;
                                    }
                                    int tempo2 = 60000000 / heights[selected];
                                    out1[outPos++] = 3;
                                    outPos += writeBigEndian(out1, outPos, tempo2, 3);
                                } else {
                                    // Other meta events are copied with their length field
                                    // unchanged.
                                    while (metaLen-- > 0) {
                                        out1[outPos++] = this.screen.entryData[q++];
                                    }
                                }

                                channel = 0;
                            } else {
                                if (status2 >= 240) {
                                    int len = readPackedInt(this.screen.entryData, q, varLen2) + varLen2[0];
                                    while (len-- > 0) {
                                        out1[outPos++] = this.screen.entryData[q++];
                                    }

                                    channel = 0;
                                    continue;
                                }

                                if (status2 >= 128) {
                                    channel = status2;
                                    out1[outPos++] = this.screen.entryData[q++];
                                }
                                if (channel >= 192 && channel < 224 || channel == 0) {
                                    continue;
                                }
                                varLen2[0] = readBigEndian(this.screen.entryData, q++, 1);
                                // Nonzero note-on velocities become 127. Parts other than the
                                // player's get 63 instead when fullVelocity is false. Velocity 0
                                // stays a note-off.
                                if ((channel & 0xF0) == 144 && varLen2[0] > 0) {
                                    if (!fullVelocity && slotCopy2 != actor.slot) {
                                        varLen2[0] = 63;
                                    } else {
                                        varLen2[0] = 127;
                                    }
                                }

                                outPos += writeBigEndian(out1, outPos, varLen2[0], 1);
                            }
                        }
                        // Appends end-of-track: delta 0, meta 255 (stored as -1 in a signed byte),
                        // type 47, length 0.
                        out1[outPos++] = 0;
                        out1[outPos++] = -1;
                        out1[outPos++] = 47;
                        out1[outPos++] = 0;
                        int endPos = outPos;
                        // The chunk length excludes the 8 header bytes.
                        writeBigEndian(out, start + 4, outPos - start - 8, 4);
                        written = endPos - trackStart;
                    }
                } else {
                    written = 0;
                }
                int add = written;
                if (written > 0) {
                    length += add;
                    ++trackCount;
                }
            }
        }
        writeBigEndian(midi, 10, trackCount, 2);
        // More than one track means at least one part was written; with only the tempo map nothing
        // is played.
        if (trackCount > 1) {
            // When screen is not ready, animating is set instead of starting the stream; active
            // takes the result of playStream.
            if (this.screen.ready) {
                this.playPending = this.screen.playStream(length, this.fullVelocity, 1);
            } else {
                this.playing = true;
            }
        } else {
            stopPlayback();
        }
        counter = 0;
    }

    /**
     * Reads count bytes, most significant first, as unsigned; count is at most 4.
     */
    private static int readBigEndian(byte[] data, int offset, int count) {
        int index = 0;
        int value = 0;
        while (count-- > 0) {
            value |= (data[offset + index++] & 0xFF) << (count << 3);
        }
        return value;
    }

    /**
     * Writes the low count bytes of value, most significant first, and returns count. 500000 in 3
     * bytes is 0x07, 0xA1, 0x20.
     */
    private static int writeBigEndian(byte[] data, int offset, int value, int count) {
        int index = 0;
        while (count-- > 0) {
            data[offset + index++] = (byte) (value >> (count << 3));
        }
        return index;
    }


    /**
     * Scripted canvas logic: in handleKey, counter14 selects the section and counter4 the stage inside
     * it. Most stages move forward one at a time, but some paths reset a stage or step it back.
     */

    // Reads a 7-bit variable-length integer into out[0] and returns the number of bytes read.
    private static int readPackedInt(byte[] data, int offset, int[] out) {
        int length = 1;
        // A first byte below 0x80 is the whole value. Otherwise, its low 7 bits form the most
        // significant group, and each following byte appends 7 more bits until a byte with bit 7
        // clear. Example: 0x81 0x00 gives 1, then (1 << 7) + 0 = 128, and 2 is returned.
        if (((out[0] = data[offset] & 0xff) & 0x80) != 0) {
            out[0] &= 0x7f;
            byte b;
            do {
                // There is no bound check. data must hold a byte with bit 7 clear before its end,
                // or the read throws ArrayIndexOutOfBoundsException.
                out[0] = (out[0] << 7) + ((b = data[offset + length++]) & 0x7f);
            } while ((b & 0x80) != 0);
        }
        return length;
    }

    // Parses the run of decimal digits starting at offset.
    private static int parseDecimal(byte[] data, int offset) {
        int value = 0;
        // 48..57 are the ASCII codes of '0'..'9', and parsing stops at the first other byte.
        // Example: "42," gives 42, and a non-digit at offset gives 0. A digit run reaching the end
        // of data throws, so some other byte must follow it.
        for (; data[offset] >= 48 && data[offset] <= 57; offset++) {
            value = value * 10 + (data[offset] - 48);
        }
        return value;
    }

    // Moves value towards target by the step elapsed since the last update.
    final int smoothCoord(int value, int target, int duration) {
        // Clamping duration to at least 1 keeps a zero or negative duration from dividing by zero.
        int divisor = DrawCanvas.max(duration, 1);
        // Subtracting two floored quotients counts the multiples of divisor crossed between
        // counter3 and counter2, instead of dividing their difference. Example: duration 100,
        // counter3 250, counter2 420 gives 4 - 2 = 2.
        int step = this.elapsedTotal / divisor - this.previousElapsed / divisor;
        if (value < target) {
            // The clamp makes value stop at target instead of overshooting it.
            value = DrawCanvas.min(value + step, target);
        } else if (value > target) {
            value = DrawCanvas.max(value - step, target);
        }
        return value;
    }

    /**
     * Returns the first index 0..5 whose cumulative threshold exceeds stars. Stars at or above
     * cumulative[5] also give 5, so the top level has no upper bound. cumulative needs at least
     * six entries.
     */
    final int levelFor(int stars) {
        for (int i = 0; i < 6; ++i) {
            if (stars < this.cumulative[i]) return i;
        }
        return 5;
    }

    private boolean handleKey(int key, int state, int ref) {
        if (this.difficulty == 0) return false;
        // This shortcut runs before any section logic, and processKeys is called only when the
        // three earlier conditions hold.
        if (key == 8 && ref == 8 && this.screen.isPressed(-1) && this.processKeys()) return true;
        // item is read before the switch for every ref, so state must always be a valid index into
        // elements2, even for refs that ignore item.
        Item item = this.state.items[state];
        switch (this.difficulty) {
            case 1: {
                if (key != 8) return false;
                if (this.counter4 == 0) {
                    if (ref == 4) {
                        // This stage-0 entry resets cmdBuffer[0] and default costs and sets
                        // items[2].level to 1. Returning false passes the event on.
                        this.cmdBuffer[0] = 0;
                        this.assignDefaultCosts();
                        this.items[2].level = 1;
                        return false;
                    }
                    if (ref == 256) {
                        // The checks apply in order: type 1 or 2 sets bit 4, flags 178 clears it,
                        // and only then is type 3 given flags 165 (level above subhead) or 164 (op
                        // bit 1 set).
                        if (item.kind != 1 && item.kind != 2) {
                            if (item.hp == 178) {
                                item.flags &= -5;
                            } else if (item.kind == 3) {
                                int itemIndex = item.lastIndex;
                                if (this.board.mode < this.items[itemIndex].level) {
                                    item.hp = 165;
                                } else if ((this.items[itemIndex].rank & 2) == 2) {
                                    item.hp = 164;
                                }
                            }
                        } else {
                            item.flags |= 4;
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        // params[10] records the active item's elemIndex. Stage 7 ref 64 and case
                        // 4 stage 0 later branch on it.
                        this.params[10] = activeItem.lastIndex;
                        ++this.counter4;
                    } else if (ref == 1024) {
                        if (item.hp == 178) {
                            // The band starts halfHeight + 5 above sY and is 4 * halfHeight + 11
                            // tall. With a line height of 20, halfHeight is 10, giving top sY - 15
                            // and height 51.
                            int halfHeight = DrawCanvas.getLineHeight() / 2;
                            this.screen.drawRawEx(0, item.drawY - halfHeight - 5, this.screen.width, 4 * halfHeight + 11, 0, 0);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 1) {
                    if (ref == 1) {
                        if (item.hp == 178) {
                            item.flags |= 4;
                        } else if (item.hp == -2) {
                            // Bit 4 (value 4) acts as a one-shot trigger. When it is set on a ref
                            // 1 update, the next dialog step is started and `&= -5` clears it.
                            // Otherwise the stage waits for the 1040 press and advance().
                            if ((item.flags & 4) == 4) {
                                this.beginStep(472, 474);
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    this.beginStep(474, 475);
                                    // With screen height 320 and line height 16, y = 160 - 50 + 25
                                    // + 32 = 167.
                                    this.initInput(59, this.screen.height / 2 - 50 + 25 + (DrawCanvas.getLineHeight() << 1), 100, 20, 123);
                                    ++this.counter4;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.lastIndex;
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 2) {
                    if (ref == 1) {
                        if (item.hp == -2) {
                            this.processKeys(this.state.elapsedTicks);
                            if (this.screen.isPressed(67108864)) {
                                if (DrawCanvas.stringLength(this.buffer) > 0 && this.advance()) {
                                    // Trailing zero and space bytes are trimmed, but last never
                                    // goes below 0. stringLength > 0 is checked first. Example:
                                    // "AB" followed by two spaces and a zero gives last 1, so two
                                    // bytes are copied.
                                    int last = this.buffer.length - 1;
                                    while ((this.buffer[last] == 0 || this.buffer[last] == 32) && last > 0) {
                                        --last;
                                    }
                                    // levels is zeroed first so a shorter name leaves no bytes
                                    // from an earlier one. levels must hold at least last + 1
                                    // entries.
                                    for (int j = 0; j < this.board.levels.length; ++j) {
                                        this.board.levels[j] = 0;
                                    }
                                    for (int j = 0; j <= last; ++j) {
                                        this.board.levels[j] = this.buffer[j];
                                    }
                                    // The name is saved before counter4 advances, so a throw here
                                    // leaves the stage unchanged.
                                    this.board.writeSaved(this.screen, this.items);
                                    ++this.counter4;
                                    this.beginStep(475, 478);
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.lastIndex;
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                            // The cursor rectangle is drawn over the dialog before refreshInput,
                            // so the input is drawn on top of it.
                            this.screen.drawRawEx(this.cursorRect.x, this.cursorRect.y, this.cursorRect.width, this.cursorRect.height, 0, 0xFFFFFF);
                            this.drawTextField();
                        }
                    }
                    return true;
                }
                if (this.counter4 == 3) {
                    if (ref == 1) {
                        if (item.hp == -2) {
                            if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.counter4;
                                    this.state.play(7);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.lastIndex;
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 4) {
                    // This is the only way out of stage 4. It moves to stage 5 and repositions the
                    // view, returning false.
                    if (ref == 16) {
                        ++this.counter4;
                        this.setViewPosition(this.difficulty, this.counter4);
                        return false;
                    }
                    break;
                }
                if (this.counter4 == 5) {
                    if (ref == 4) {
                        return false;
                    }
                    if (ref == 256) {
                        if (item.kind != 1 && item.kind != 2) {
                            if (item.kind == 3) {
                                int itemIndex = item.lastIndex;
                                if (this.board.mode < this.items[itemIndex].level) {
                                    item.hp = 165;
                                } else if ((this.items[itemIndex].rank & 2) == 2) {
                                    item.hp = 164;
                                }
                            }
                        } else {
                            item.flags |= 4;
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.lastIndex;
                    } else if (ref == 1) {
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                this.beginStep(478, 481);
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    this.beginStep(481, -1);
                                    ++this.counter4;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 6) {
                    if (ref == 16) {
                        return false;
                    }
                    if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.lastIndex;
                    } else if (ref == 1) {
                        if (item.hp == -2) {
                            if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.counter4;
                                    this.setViewPosition(this.difficulty, this.counter4);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 != 7) break;
                if (ref == 16) {
                    // Section 2 is entered only when ref 16 arrives with targetFrame 11. Leaving
                    // section 2 with key 8 returns to section 1, stage 7.
                    if (this.state.targetFrame == 11) {
                        this.setViewPosition(2, 0);
                    }
                    break;
                }
                if (ref == 1) {
                    if (item.kind == 2) {
                        item.flags &= -5;
                    }
                    break;
                }
                if (ref != 64 || item.kind != 1) break;
                this.params[12] = this.state.focusIndex;
                this.params[11] = this.state.focusStart;
                // Only params[10] values 0 and 1 change the frame; any other value keeps it.
                if (this.params[10] == 0) {
                    item.visible = 11;
                } else if (this.params[10] == 1) {
                    item.visible = 17;
                }
                return true;
            }
            case 2: {
                if (key != 11) {
                    if (key == 8) {
                        this.setViewPosition(1, 7);
                    }
                    return false;
                }
                if (ref == 4) {
                    if (this.counter4 == 0) {
                        this.reset();
                    }
                    // There is no break after case 3, but it is the last case. For stage 0,
                    // reset() has already run and nothing here matches.
                    switch (this.counter4) {
                        case 1: {
                            this.counter4 = 0;
                            this.reset();
                            break;
                        }
                        case 3: {
                            this.counter4 = 2;
                            for (int j = 0; j < 4; ++j) {
                                this.spareCounts[j] = -1;
                            }
                        }
                    }
                    break;
                }
                if (ref == 16) {
                    if (this.state.targetFrame == 14) {
                        this.setViewPosition(3, 0);
                    }
                    break;
                }
                if (ref == 8) {
                    // Keys are reset on ref 8 in every stage except 2.
                    if (this.counter4 != 2) {
                        this.screen.resetKeys();
                    }
                    break;
                }
                if (ref == 1) {
                    if (item.kind == 1 || item.kind == 2) {
                        // Outside stage 2, type 1 and type 2 items get bit 4 and return at once.
                        // In stage 2, only type 2 is cleared.
                        if (this.counter4 != 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.kind == 2) {
                            item.flags &= -5;
                        }
                        break;
                    }
                    if (item.hp == -2) {
                        if ((item.flags & 4) == 4) {
                            if (this.counter4 == 0) {
                                this.beginStep(482, 484);
                                item.flags &= -5;
                            } else if (this.counter4 == 2 && this.clock.activeMask == 15) {
                                int same = 0;
                                // The loop stops at the first slot where counts equals counters,
                                // so same stays 0 only when all four slots differ. Clearing
                                // counters to -1 beforehand makes the first comparison pass unless
                                // counts holds -1.
                                for (int j = 0; j < 4 && same == 0; ++j) {
                                    same = this.counts[j] == this.spareCounts[j] ? 1 : 0;
                                }
                                if (same == 0) {
                                    for (int j = 0; j < 4; ++j) {
                                        this.spareCounts[j] = this.counts[j];
                                    }
                                    item.flags &= -5;
                                    // targetStep keeps its current value only when currentStep is
                                    // 491; in every other case it becomes 496 before beginStep.
                                    if (this.fade != 491) {
                                        this.lastOption = 496;
                                    }
                                    this.beginStep(this.lastOption, -1);
                                    item.timer = 0;
                                    ++this.counter4;
                                }
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                // The branch taken here depends on currentStep and targetStep. At
                                // 484, clock.update runs once and the stage moves on. At 485, 491
                                // is chained without changing counter4. A targetStep of 491 clears
                                // counters and moves forward. Anything else moves counter4 back
                                // one stage.
                                if (this.fade == 484) {
                                    this.clock.update(this, this.screen, this.board, this.state.elapsedTicks);
                                    this.beginStep(484, 485);
                                    ++this.counter4;
                                } else if (this.fade == 485) {
                                    this.beginStep(485, 491);
                                } else if (this.lastOption == 491) {
                                    for (int j = 0; j < 4; ++j) {
                                        this.spareCounts[j] = -1;
                                    }
                                    item.flags |= 4;
                                    this.screen.resetKeys();
                                    ++this.counter4;
                                } else {
                                    item.flags |= 4;
                                    this.screen.resetKeys();
                                    --this.counter4;
                                }
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (ref != 2) break;
                if (item.hp != -2) break;
                this.drawDialog(item.drawX, item.drawY, item.height);
                break;
            }
            case 3: {
                if (key != 14 && key != 16) {
                    if (key == 8) {
                        // Key 8 goes on to section 4 only from stage 3, clearing items[2].level.
                        // From any other stage it returns to section 1, stage 7.
                        if (this.counter4 == 3) {
                            this.setViewPosition(4, 0);
                            this.items[2].level = 0;
                        } else {
                            this.setViewPosition(1, 7);
                        }
                    }
                    return false;
                }
                if (ref == 4) {
                    switch (this.counter4) {
                        case 1: {
                            this.counter4 = 0;
                            break;
                        }
                        case 3:
                        // Stages 2 and 3 share this branch, saving the board and writing the
                        // header from params[13].
                        case 2: {
                            this.board.writeSaved(this.screen, this.items);
                            this.screen.writeHeader(this.params, 13);
                        }
                    }
                    break;
                }
                if (ref == 16) {
                    if (this.counter4 == 3) {
                        this.setViewPosition(4, 0);
                    }
                    break;
                }
                if (ref == 8) {
                    if (this.counter4 == 0) {
                        return true;
                    }
                    // counter > -2000 makes this fire only once. The ready flag it sets is what
                    // lets stage 1 start step 500 on the next update.
                    if (this.counter4 == 1 && this.actor.comboBonus != 0 && this.counter > -2000) {
                        this.counter = -2000;
                        this.state.ready = true;
                        return true;
                    }
                    break;
                }
                if (ref == 1) {
                    if (item.kind == 1 || item.kind == 2) {
                        if (!this.state.ready) {
                            if (this.counter4 >= 2) {
                                item.flags &= -5;
                            }
                            // && binds tighter than ||, so execution falls through to set bit 4
                            // only for key 16, type 1 and focusIndex 8 or 9. Otherwise it returns
                            // true.
                            if (key != 16 || item.kind != 1 || this.state.focusIndex != 8 && this.state.focusIndex != 9) {
                                return true;
                            }
                        }
                        item.flags |= 4;
                        return true;
                    }
                    if (item.hp == -2) {
                        if ((item.flags & 4) == 4) {
                            if (this.counter4 == 0) {
                                this.beginStep(497, 500);
                                item.flags &= -5;
                            } else if (this.counter4 == 1) {
                                if (this.state.ready) {
                                    item.flags &= -5;
                                    this.beginStep(500, 509);
                                    item.timer = 0;
                                }
                            } else if (this.counter4 == 2 && key == 16) {
                                item.flags &= -5;
                                this.beginStep(511, -1);
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                item.flags |= 4;
                                // The penalty, lastValue and buildMidi(false) setup runs only when
                                // leaving stage 1.
                                if (this.counter4 == 1) {
                                    this.actor.penalty = 2000;
                                    this.actor.lastValue = 1;
                                    this.buildMidi(false);
                                }
                                ++this.counter4;
                                if (this.counter4 == 3) {
                                    this.setViewPosition(this.difficulty, this.counter4);
                                }
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (ref == 2) {
                    if (item.hp != -2) break;
                    this.drawDialog(item.drawX, item.drawY, item.height);
                    break;
                }
                // && binds tighter than ||; this continues only for ref 64, key 16, type 3 and
                // focusIndex 8 or 9.
                if (ref != 64 || key != 16 || item.kind != 3 || this.state.focusIndex != 8 && this.state.focusIndex != 9) break;
                item.visible = 0;
                return true;
            }
            case 4: {
                if (key != 8 && key != 10 && key != 25) {
                    if (key == 16) {
                        this.setViewPosition(3, 3);
                    }
                    return false;
                }
                if (ref == 4) {
                    if (key == 8) {
                        // Key 8 in stage 9 leaves for view (0, 0). In any other stage it restarts
                        // section 4 at stage 0 and clears items[2].level.
                        if (this.counter4 == 9) {
                            this.setViewPosition(0, 0);
                            return false;
                        }
                        this.counter4 = 0;
                        this.items[2].level = 0;
                    } else if (key == 10) {
                        switch (this.counter4) {
                            case 3: {
                                this.counter4 = 2;
                                break;
                            }
                            case 5: {
                                // A targetStep below 530 is pulled back to 526, so the next
                                // stage-5 trigger starts step 526 again.
                                if (this.lastOption < 530) {
                                    this.lastOption = 526;
                                    this.state.ready = true;
                                }
                                this.battle.state = 2;
                                break;
                            }
                            case 6: {
                                // Leaving stage 6 with key 10 restores counts from the copy taken
                                // when stage 4 completed.
                                for (int j = 0; j < 4; ++j) {
                                    this.counts[j] = this.spareCounts[j];
                                }
                                this.battle.state = 2;
                                break;
                            }
                            case 7: {
                                this.battle.state = 2;
                            }
                        }
                    }
                    break;
                }
                if (ref == 16) {
                    break;
                }
                if (this.counter4 == 0) {
                    // Section 4 starts its dialog only when params[10] is 2, which is the
                    // elemIndex recorded on an earlier ref 8.
                    if (ref == 64 && item.kind == 1 && this.params[10] == 2) {
                        ++this.counter4;
                        return true;
                    }
                    break;
                }
                if (this.counter4 == 1) {
                    if (ref == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                this.beginStep(513, 515);
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.counter4;
                                    this.state.play(10);
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.lastIndex;
                    }
                    return true;
                }
                if (this.counter4 == 2) {
                    if (ref == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                this.beginStep(515, 522);
                                this.battle.state = 0;
                                this.battle.hintType = 0;
                                this.battle.hintTimer = 0;
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.counter4;
                                    this.battle.state = 1;
                                    this.state.ready = true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                if (this.counter4 == 3) {
                    if (ref == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                // The step starts only once battle.ready holds. Until then bit 4
                                // stays set and the check repeats every update.
                                if (this.battle.ready) {
                                    item.timer = 0;
                                    this.beginStep(522, 525);
                                    this.battle.state = 0;
                                    this.battle.hintType = 0;
                                    this.battle.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.counter4;
                                    this.battle.state = 1;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                if (this.counter4 == 4) {
                    if (ref == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            if (this.state.ready) {
                                item.flags |= 4;
                            } else {
                                item.flags &= -5;
                            }
                            break;
                        }
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                if (this.state.ready && this.battle.ready) {
                                    item.timer = 0;
                                    this.beginStep(525, 526);
                                    this.battle.state = 0;
                                    this.battle.hintType = 0;
                                    this.battle.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    this.battle.state = 1;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    } else if (ref == 64 && item.kind == 1) {
                        this.state.ready = true;
                        this.currentIndex = this.board.order[this.boardCursor];
                        this.board.getSlots(this.currentIndex, this.counts);
                        // Any slot whose level is not 0 returns true without advancing. Counters
                        // are copied, and the stage moves on, only when all four slots are level
                        // 0.
                        for (int j = 0; j < 4; ++j) {
                            if (this.levelFor(this.counts[j]) == 0) continue;
                            return true;
                        }
                        for (int j = 0; j < 4; ++j) {
                            this.spareCounts[j] = this.counts[j];
                        }
                        ++this.counter4;
                    }
                    break;
                }
                if (this.counter4 == 5) {
                    if (ref == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            // In this stage, bit 4 of type 1 and type 2 items mirrors state.ready
                            // on every update.
                            if (this.state.ready) {
                                item.flags |= 4;
                            } else {
                                item.flags &= -5;
                            }
                            break;
                        }
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                if (this.state.ready && this.battle.ready) {
                                    // Returning false here leaves bit 4 set, so the same check
                                    // runs again on a later update until pendingEvents reaches 0.
                                    if (this.lastOption <= 526 && this.battle.pendingEvents > 0) {
                                        return false;
                                    }
                                    if (this.lastOption <= 526) {
                                        this.beginStep(526, 530);
                                    } else {
                                        this.beginStep(530, 531);
                                    }
                                    this.alpha = 0;
                                    this.flash = 0;
                                    item.timer = 0;
                                    this.battle.state = 0;
                                    this.battle.hintType = 0;
                                    this.battle.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    // 531 is mapped back to 530 before beginStep(currentStep, -1).
                                    // Setting ready to false makes the stage wait for another ref
                                    // 64 completion, which sets it again.
                                    if (this.fade == 531) {
                                        this.fade = 530;
                                    }
                                    this.beginStep(this.fade, -1);
                                    this.state.ready = false;
                                    item.flags |= 4;
                                    this.battle.state = 2;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    } else if (ref == 64 && item.kind == 1 && this.battle.levelFlags[this.boardCursor] == 0) {
                        int levelCompleteCount = 2;
                        int levelCompleteCount2 = 2;
                        this.state.ready = true;
                        this.currentIndex = this.board.order[this.boardCursor];
                        this.board.getSlots(this.currentIndex, this.counts);
                        // levelCompleteCount reaches 0 only with exactly two level-0 slots, and
                        // levelCompleteCount2 only with exactly two level-1 slots. Over four
                        // slots, {0,1,0,1} advances the stage, while {0,0,0,1} gives -1 and 1 and
                        // does not.
                        for (int j = 0; j < 4; ++j) {
                            int level = this.levelFor(this.counts[j]);
                            if (level == 0) {
                                levelCompleteCount--;
                            }
                            if (level != 1) continue;
                            levelCompleteCount2--;
                        }
                        if (levelCompleteCount == 0 && levelCompleteCount2 == 0) {
                            ++this.counter4;
                        }
                        return true;
                    }
                    break;
                }
                if (this.counter4 == 6) {
                    if (ref == 1) {
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                if (this.battle.ready) {
                                    this.beginStep(531, 534);
                                    item.timer = 0;
                                    this.battle.state = 0;
                                    this.battle.stage = 1;
                                    this.battle.hintType = 0;
                                    this.battle.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.counter4;
                                    item.flags |= 4;
                                    this.battle.state = 2;
                                    this.battle.handleInput(this, this.screen, this.board, 1);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                if (this.counter4 == 7) {
                    if (ref == 1) {
                        if (item.hp == -2) {
                            if ((item.flags & 4) == 4) {
                                // The step starts only when battle.phase is 2, no events are
                                // pending and battle is ready.
                                if (this.battle.state == 2 && this.battle.pendingEvents == 0 && this.battle.ready) {
                                    this.beginStep(535, 539);
                                    item.timer = 0;
                                    this.battle.state = 0;
                                    this.battle.stage = 2;
                                    this.battle.hintType = 0;
                                    this.battle.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.counter4;
                                    this.setViewPosition(this.difficulty, this.counter4);
                                    item.flags |= 4;
                                    this.battle.state = 2;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.hp == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                // Stages from 8 on are handled only for key 25. Any other key falls out with
                // false.
                if (this.counter4 < 8 || key != 25) break;
                if (ref == 1) {
                    if (item.hp == -2) {
                        this.state.ready = true;
                        if ((item.flags & 4) == 4) {
                            // Stage 8 jumps straight to 9 only when counter7 is 10. The view is
                            // repositioned at the same time.
                            if (this.idleTicks == 10) {
                                this.beginStep(539, -1);
                                item.flags &= -5;
                                this.counter4 = 9;
                                this.setViewPosition(this.difficulty, this.counter4);
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                item.flags |= 4;
                                this.setViewPosition(0, 0);
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (ref != 2 || item.hp != -2) break;
                this.drawDialog(item.drawX, item.drawY, item.height);
            }
        }
        return false;
    }

    private void updateScroll() {
        if (this.screen.isHeld(129)) {
            // Scrolling with 129 stops once counter8 is no longer negative, so counter8 stays at
            // or below one line height above 0.
            if (this.flash < 0) {
                this.flash += DrawCanvas.getLineHeight();
            }
        } else if (this.screen.isHeld(8194)) {
            // Scrolling with 8194 uses boolVal from the previous call, so one more line may scroll
            // after the content end is reached.
            if (this.dirty) {
                this.flash -= DrawCanvas.getLineHeight();
            }
        }
        // boolVal records whether counter8 + counter9 still exceeds counter11, which gates the
        // next 8194 scroll.
        this.dirty = this.flash + this.ease > this.bounce;
        // A counter12 of 1 is turned into -1 on every call; other values are left as they are.
        if (this.animStep == 1) {
            this.animStep = -1;
        }
    }

    private static int enabled;

    /**
     * For the listed ids, formats that id's string into slot n and returns n, so the caller shows
     * the formatted text. Any other id is returned unchanged. The two id lists share no value, so
     * at most one branch applies.
     */
    private int mapSoftKey(int toolCmd, int n) {
        if (toolCmd == 475 || toolCmd == 545 || toolCmd == 546 || toolCmd == 632 || toolCmd == 551 || toolCmd == 556 || toolCmd == 640 || toolCmd == 559 || toolCmd == 563 || toolCmd == 565 || toolCmd == 568 || toolCmd == 680 || toolCmd == 682 || toolCmd == 653 || toolCmd == 584 || toolCmd == 589 || toolCmd == 666 || toolCmd == 593 || toolCmd == 709 || toolCmd == 603) {
            int last;
            // Drops trailing zero and space bytes but stops at index 0, so the copy always has at
            // least one byte.
            for (last = this.board.levels.length - 1; (this.board.levels[last] == 0 || this.board.levels[last] == 32) && last > 0; last--) {
            }
            byte[] arr = new byte[last + 1];
            for (int i = 0; i <= last; ++i) {
                arr[i] = this.board.levels[i];
            }
            this.screen.formatBytes(n, toolCmd, arr);
            toolCmd = n;
        }
        if (toolCmd == 543 || toolCmd == 604 || toolCmd == 608 || toolCmd == 552 || toolCmd == 616 || toolCmd == 566 || toolCmd == 560 || toolCmd == 612 || toolCmd == 577 || toolCmd == 620 || toolCmd == 585 || toolCmd == 623 || toolCmd == 590 || toolCmd == 599) {
            int pidx = this.params[10];
            // When bit 7 of rank is set, the value is shown times 100, so kind 3 shows as 300.
            if ((this.items[pidx].rank & 128) == 128) {
                this.screen.formatInt(n, toolCmd, this.items[pidx].kind * 100);
            } else {
                this.screen.formatInt(n, toolCmd, this.items[pidx].kind);
            }
            toolCmd = n;
        }
        return toolCmd;
    }

    private void handleKey(int keyCode) {
        int category;
        // mode is raised for the length of this call and lowered again at the end.
        this.screen.mode++;
        if ((keyCode == 383 || keyCode == 713 || keyCode == 478 || keyCode == 513 || keyCode == 515 || keyCode == 544 || keyCode == 551 || keyCode == 571 || keyCode == 581 || keyCode == 596 || keyCode == 626 || keyCode == 631 || keyCode == 637 || keyCode == 644 || keyCode == 658 || keyCode == 668 || keyCode == 676 || keyCode == 679 || keyCode == 683 || keyCode == 702 || keyCode == 705) && !renderer.enabled) {
            this.renderer.show(this.screen, this.params[7], this.params[8], this.params[9]);
        }
        // Category 0 loads nothing. Any other category loads image 29 + category, so category 2
        // loads 31. endY records the loaded image (-1 for none) so a switch releases the old one
        // first.
        if ((category = this.screen.mainData[this.screen.imageOffsets[keyCode]] - 11) != 0) {
            if (category != this.endY) {
                if (this.endY != -1) {
                    this.screen.releaseImage(30 + this.endY - 1);
                }
                this.endY = category;
            }
            this.screen.loadImage(category + 30 - 1);
        }
        this.screen.mode--;
    }

    private void drawDialog(int xx, int yy, int game) {
        if (this.lastOption == this.fade) {
            return;
        }
        int targetX = 0;
        // Frames 10 and 17 pin the 100-pixel panel near the top. Otherwise the panel is centered
        // vertically.
        int top = this.state.frameIndex == 10 || this.state.frameIndex == 17 ? 20 : this.screen.height / 2 - 50;
        this.screen.drawRawEx(0, top, this.screen.width, 100, 2171970, 0xFFFFFF);
        int category = this.screen.mainData[this.screen.imageOffsets[this.lastOption]] - 11;
        int msgIdx = category + 179;
        this.screen.selectFrame(123);
        if (category == 0) {
            DrawCanvas.setString(917, this.board.levels);
            msgIdx = 917;
        }
        this.screen.clipTo(0, 0, 160, 0);
        this.screen.layoutText(msgIdx, 6, top + 9 + 4, 0xFFFF00, 10);
        this.screen.clipTo(0, 0, 0, 0);
        // The slide restarts only when the category changes. It starts off the left edge for
        // category 0 and off the right edge otherwise.
        if (category != this.endX) {
            if (category == 0) {
                this.slideX = -this.screen.width;
                this.slideSpeed = this.screen.width << 1;
            } else {
                this.slideX = this.screen.width;
                this.slideSpeed = -this.screen.width;
            }
            this.endX = category;
        }
        // From here msgIdx is 917 whenever mapSoftKey formatted the text, which the check below
        // depends on.
        msgIdx = this.mapSoftKey(this.lastOption, 917);
        if (this.animStep == 0) {
            this.animStep = 1;
        }
        top += 20;
        this.screen.selectFrame(123);
        if (category == 0) {
            targetX += 5;
            this.screen.layoutText(190, 15, top + 71, 0xFFFF00, 10);
        } else {
            targetX += 47;
            this.screen.layoutText(190, 72, top + 71, 0xFFFF00, 10);
        }
        if (category == 0) {
            this.slideSpeed = this.smoothCoord(this.slideSpeed, 0 + this.screen.width - 28, 1);
            this.renderer.drawIcon(this.screen, this.slideSpeed, top + 76, 16);
        } else {
            this.slideSpeed = this.smoothCoord(this.slideSpeed, 3, 1);
            if (msgIdx == 527 && category == -71) {
                category = 2;
            }
            this.screen.drawCentered(category + 30 - 1, this.slideSpeed, top + 76, 12);
        }
        this.slideX = this.smoothCoord(this.slideX, targetX, 1);
        // alpha eases toward flash and is added to the text y. A negative alpha moves the text up
        // inside the clip.
        this.alpha = this.smoothCoord(this.alpha, this.flash, 6);
        this.screen.drawRawEx(this.slideX, top, 124, 76, 0, 0xFFFFFF);
        this.screen.selectFrame(124);
        this.screen.clipTo(this.slideX + (category == 0 ? 6 : 8), top + 3, this.baseLine, this.bounce);
        this.screen.layoutTextFull(msgIdx, this.slideX + (category == 0 ? 6 : 8), top + 3 + this.alpha, 0xFFFFFF, 255, 9, this.baseLine);
        this.screen.clipTo(0, 0, 0, 0);
        if (this.alpha < 0) {
            this.screen.drawEntry(17, 0, 2, this.slideX + 121, top + 5, 33);
        }
        if (this.dirty) {
            this.screen.drawEntry(17, 1, 2, this.slideX + 121, top + 5 + this.bounce - ScreenRenderer.fontHeight - 2, 36);
        }
    }

    private void setViewPosition(int p_x, int p_y) {
        this.difficulty = p_x;
        this.counter4 = p_y;
        // params must hold the new values before it is handed to writeHeader.
        this.params[3] = this.difficulty;
        this.params[4] = this.counter4;
        this.screen.writeHeader(this.params, 13);
    }

    /**
     * Draws up to ten summary entries. The entry at index idleTicks is drawn last, at lastpos, and
     * earlier entries are drawn at xofs. flags gets bit 0 when the list starts above bonus and bit
     * 1 when any entry ends below bonusTimer.
     */
    private void drawSlotList(int lastpos, int ypos, int xofs) {
        int ypos_ = ypos;
        this.screen.clipTo(0, this.bonus, 0, this.bonusTimer - this.bonus);
        // bit 0: list starts above the view, bit 1: list runs past its bottom
        byte overflow = 0;
        if (ypos < this.bonus) {
            overflow = 1;
        }
        for (int k = 0; k <= this.idleTicks && k != 10; k++) {
            // Negative entries are hidden. Entries 0 to 6 are also hidden when zero, but entries 7
            // to 9 still show a zero.
            if (this.menuSlots[k] >= 0 && (this.menuSlots[k] != 0 || k > 6)) {
                this.screen.gfx.graphics.setClip(0, 30, 240, 260);
                int x = k == this.idleTicks ? lastpos : xofs;
                this.screen.drawCentered(24, x, ypos_, 18);
                if (k < this.idleTicks) {
                    if (k == 0 && this.battle.elapsed < this.menuSlots[k]) {
                        this.screen.drawCentered(26, x, ypos_, 18);
                    } else {
                        this.screen.drawCentered(25, x + 2, ypos_ - 4, 18);
                    }
                }
                x += 10;
                int xx = x < this.screen.getWidth(28) ? this.screen.width / 2 - x : this.screen.width - xofs - 10 - 10;
                this.screen.gfx.graphics.setClip(0, 30, 240, 260);
                switch (k) {
                    case 0: {
                        int msgIdx = 191;
                        if ((this.items[this.battle.kind].rank & 128) == 128) {
                            msgIdx++;
                        } else if ((this.items[this.battle.kind].rank & 64) == 64) {
                            msgIdx = 191 + (this.battle.kind - 2 + 1);
                        }
                        this.screen.selectFrame(124);
                        this.screen.formatInt(917, msgIdx, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 1: {
                        this.screen.selectFrame(123);
                        this.screen.formatInt(917, 318, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFF00, 255, 10, xx);
                        break;
                    }
                    case 2: {
                        this.screen.selectFrame(123);
                        int lineY = this.screen.layoutTextFull(319, x, ypos_, 0xFF00, 255, 10, xx);
                        this.screen.selectFrame(124);
                        ypos_ = this.screen.layoutTextFull(319 + this.menuSlots[k], x, lineY, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 3: {
                        this.screen.selectFrame(123);
                        ypos_ = this.screen.layoutTextFull(326, x, ypos_, 0xFF00, 255, 10, xx);
                        this.screen.selectFrame(124);
                        for (int slot = 4; slot <= 6; ++slot) {
                            if (this.battle.counts[slot] > 0) {
                                ypos_ = this.screen.layoutTextFull(slot + 326 - 4 + 1, x, ypos_, 0xFFFFFF, 255, 10, xx);
                            }
                        }
                        break;
                    }
                    case 4: {
                        this.screen.selectFrame(123);
                        ypos_ = this.screen.layoutTextFull(330, x, ypos_, 0xFF00, 255, 10, xx);
                        this.screen.selectFrame(124);
                        for (int m = 0; m < this.menuSlots[k]; ++m) {
                            // Splits picked into quotient and remainder by 25, and the string
                            // index is remainder * 4 + quotient. Example: 53 gives 2 and 3, so s =
                            // 14 and the string is 744.
                            int quotient = this.picked[m] / 25;
                            int remainder = this.picked[m] % 25;
                            int s = (remainder << 2) + quotient;
                            int objID = this.levelFor(remainder);
                            this.screen.formatStringEntry(917, 830, s + 730);
                            this.screen.formatTwo(918, 339, 917, objID + 333);
                            ypos_ = this.screen.layoutTextFull(918, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        }
                        break;
                    }
                    case 5: {
                        this.screen.selectFrame(124);
                        this.screen.formatInt(917, 331, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 6: {
                        this.screen.selectFrame(124);
                        this.screen.formatInt(917, 332, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 7: {
                        this.screen.selectFrame(123);
                        this.screen.formatInt(917, 160, this.menuSlots[k]);
                        ypos_ = this.screen.layoutText(917, x, ypos_, 0xFFFF00, 10);
                        break;
                    }
                    case 8: {
                        this.screen.selectFrame(123);
                        int lineY = this.screen.layoutText(161, x, ypos_, 0xFFFF00, 10);
                        int roomDef = this.board.tracks[this.menuSlots[k]].size;
                        // Defense below 45 uses frame 0, 45 to 84 uses frame 1, and 85 or more
                        // uses frame 2.
                        int frame = roomDef < 45 ? 0 : (roomDef < 85 ? 1 : 2);
                        this.screen.drawEntry(20, frame, 3, x, lineY, 10);
                        int textX = x + (this.screen.getWidth(20) / 3 + 5);
                        this.screen.selectFrame(124);
                        this.screen.formatBytes(917, 830, this.board.nameFor(this.menuSlots[k]));
                        ypos_ = this.screen.layoutText(917, textX, lineY, 0xFFFFFF, 10);
                        break;
                    }
                    case 9: {
                        this.screen.selectFrame(123);
                        int lineY = this.screen.layoutText(162, x, ypos_, 0xFFFF00, 10);
                        this.screen.selectFrame(124);
                        for (int m = 0; m < this.menuSlots[k]; ++m) {
                            int quotient = this.picked[m] / 25;
                            int remainder = this.picked[m] % 25;
                            int s = (remainder << 2) + quotient;
                            int objID = this.levelFor(remainder);
                            this.screen.drawEntry(21, objID, 6, x, lineY, 10);
                            this.screen.formatStringEntry(917, 830, s + 730);
                            this.screen.layoutText(917, x + this.screen.getWidth(21) / 6 + 5, lineY, 0xFFFFFF, 10);
                            lineY += this.screen.getHeight(21) + 2;
                        }
                        // Steps back one row height so the 4-pixel gap follows the last drawn row.
                        ypos_ = lineY - (this.screen.getHeight(21) + 2);
                        break;
                    }
                    default:
                        break;
                }
                if (ypos_ > this.bonusTimer) {
                    overflow |= 2;
                }
                ypos_ += 4;
            }
        }
        this.flags = overflow;
        this.state.ready = true;
    }

    /**
     * Clears the first four bytes, copies the preset text from cmdBuffer, and puts the cursor at
     * the start with nothing pending. p_msgIdx becomes the frame used for drawing.
     */
    private void initInput(int p_x, int p_y, int p_w, int p_h, int p_msgIdx) {
        int i = 0;
        while (i < 4) {
            this.buffer[i] = 0;
            ++i;
        }
        i = 0;
        while (i < DrawCanvas.stringLength(this.cmdBuffer)) {
            this.buffer[i] = this.cmdBuffer[i];
            // Every width includes a 1-pixel gap except the first character's, the same rule
            // processKeys uses.
            this.charWidths[i] = this.screen.measureChar(this.buffer[i]) + (i > 0 ? 1 : 0);
            ++i;
        }
        this.phase = p_msgIdx;
        this.coins = 0;
        this.committedWidth = 0;
        this.lineEnd = 0;
        this.shiftPhase = 0;
        this.combo = 0;
        this.lastChar = 0;
        this.idleTime = 0;
        this.cursorRect.x = p_x;
        this.cursorRect.y = p_y;
        this.cursorRect.width = p_w;
        this.cursorRect.height = p_h;
    }

    /**
     * Multi-tap entry into a three-character field. coins is the cursor index, while
     * committedWidth and lineEnd are pixel positions. While those two differ, the letter at coins
     * is pending and can still be cycled. It is committed when another key is pressed or after
     * 2000 ms without a press.
     */
    private void processKeys(int elapsed) {
        boolean bunks;
        screen.repeatTimer = -1;
        if (screen.isPressed(-1)) {
            // If a different key is pressed while a letter is pending, that letter is committed
            // and the cursor moves past it first.
            bunks = this.combo != screen.pressedKeys && this.committedWidth != this.lineEnd;
            if (bunks) {
                ++this.coins;
                this.combo = 0;
                this.committedWidth = this.lineEnd;
            }
            // Accepts the ten number-key bits 0x20 to 0x4000 and the space bit 0x10000. A mask
            // with several bits uses the first bit matched below.
            if (this.screen.pressedKeys >= 32 && this.screen.pressedKeys <= 16384 || this.screen.pressedKeys == 65536) {
                int mask = this.screen.pressedKeys;
                GameEngine vars = this;
                int digit = 0;
                int start = 0;
                int end = 0;
                int keyChar;
                // multi-tap: repeated presses of one key cycle through its letters, then its digit
                mapKey: {
                    if ((mask & 0x20) == 32) {
                        keyChar = 48;
                    } else if ((mask & 0x40) == 64) {
                        keyChar = 49;
                    } else {
                        if ((mask & 0x80) == 128) {
                            start = 65;
                            end = 67;
                            digit = 50;
                        } else if ((mask & 0x100) == 256) {
                            start = 68;
                            end = 70;
                            digit = 51;
                        } else if ((mask & 0x200) == 512) {
                            start = 71;
                            end = 73;
                            digit = 52;
                        } else if ((mask & 0x400) == 1024) {
                            start = 74;
                            end = 76;
                            digit = 53;
                        } else if ((mask & 0x800) == 2048) {
                            start = 77;
                            end = 79;
                            digit = 54;
                        } else if ((mask & 0x1000) == 4096) {
                            start = 80;
                            end = 83;
                            digit = 55;
                        } else if ((mask & 0x2000) == 8192) {
                            start = 84;
                            end = 86;
                            digit = 56;
                        } else if ((mask & 0x4000) == 16384) {
                            start = 87;
                            end = 90;
                            digit = 57;
                        } else if ((mask & 0x10000) == 65536) {
                            keyChar = 32;
                            break mapKey;
                        }
                        int cycled = 0;
                        if (digit != 0) {
                            cycled = vars.lastChar;
                            boolean same = mask == vars.combo;
                            // Pressing the same key again steps through its letters, then its
                            // digit, then back to the first letter. Example for the 0x80 key: A,
                            // B, C, 2, A.
                            if (same && cycled == end) {
                                cycled = digit;
                            } else if (same && cycled != digit) {
                                cycled++;
                            } else {
                                cycled = start;
                            }
                        }
                        keyChar = cycled;
                    }
                }
                byte c2 = (byte) keyChar;
                System.out.println("Enter key:" + (char) c2);
                if (c2 == 0) {
                    return;
                }
                if (this.coins < 3) {
                    // Inserting inside the text shifts later characters right. The third character
                    // is dropped, since the field holds three.
                    if (this.coins < DrawCanvas.stringLength(this.buffer) && this.committedWidth == this.lineEnd) {
                        for (int i2 = 2; i2 > this.coins; i2--) {
                            this.buffer[i2] = this.buffer[i2 - 1];
                            this.charWidths[i2] = this.charWidths[i2 - 1];
                        }
                    }
                    // Letters stay pending unless shiftPhase is 3. Digits 0 and 1, space, and
                    // every letter in shiftPhase 3 are committed at once and advance the cursor.
                    if (this.shiftPhase != 3 && this.screen.pressedKeys >= 128 && this.screen.pressedKeys <= 16384) {
                        this.buffer[this.coins] = c2;
                        int width = this.screen.measureChar(c2) + (this.coins > 0 ? 1 : 0);
                        this.charWidths[this.coins] = width;
                        this.lineEnd = this.committedWidth + width;
                    } else {
                        this.buffer[this.coins] = c2;
                        int width = this.screen.measureChar(c2) + (this.coins > 0 ? 1 : 0);
                        this.charWidths[this.coins++] = width;
                        this.lineEnd = this.committedWidth + width;
                        this.committedWidth = this.lineEnd;
                        this.combo = 0;
                    }
                }
                this.lastChar = c2;
            } else if (this.screen.pressedKeys == 32768) {
                ++this.shiftPhase;
                // The 0x8000 key cycles shiftPhase through 0, 1, 2 and 3.
                this.shiftPhase %= 4;
            } else if (this.screen.pressedKeys == 2) {
                // cursor left
                if (this.coins > 0) {
                    this.coins--;
                    this.lineEnd -= this.charWidths[this.coins];
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                }
            } else if (this.screen.pressedKeys == 4 || this.screen.pressedKeys == 1) {
                // cursor right, or append a space at the end
                if (this.coins < DrawCanvas.stringLength(this.buffer)) {
                    this.lineEnd += this.charWidths[this.coins];
                    ++this.coins;
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                } else if (this.coins < 3 && !bunks && (this.coins == 0 || this.buffer[this.coins - 1] != 32)) {
                    this.buffer[this.coins] = 32;
                    int spW = this.screen.measureChar((byte) 32);
                    this.charWidths[this.coins++] = spW;
                    this.lineEnd = this.committedWidth + spW;
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                }
            } else if (this.screen.pressedKeys == 16777216 || this.screen.pressedKeys == 8) {
                // delete the character left of the cursor
                if (this.coins > 0) {
                    this.coins--;
                    this.lineEnd -= this.charWidths[this.coins];
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                    // Moves the tail left over the removed character. Index 3 is read, so buffer
                    // and charWidths need at least four entries.
                    for (int i3 = this.coins; i3 < 3; i3++) {
                        this.buffer[i3] = this.buffer[i3 + 1];
                        this.charWidths[i3] = this.charWidths[i3 + 1];
                    }
                }
            }
            this.idleTime = 0;
            // Saved so the next press can tell whether the same key was pressed again.
            this.combo = this.screen.pressedKeys;
            if (this.screen.pressedKeys >= 128 && this.screen.pressedKeys <= 16384) {
                // Letter presses are consumed here, so one press cycles the letter only once.
                this.screen.pressedKeys = 0;
            }
        }
        this.idleTime += elapsed;
        // idleTime resets on every press, so a pending letter commits 2000 ms after the last
        // press.
        if (this.idleTime >= 2000 && this.committedWidth != this.lineEnd) {
            ++this.coins;
            this.combo = 0;
            this.committedWidth = this.lineEnd;
        }
    }

    private void drawTextField() {
        this.screen.selectFrame(this.phase);
        int ofs_x = this.cursorRect.x + 3;
        int ofs_y = this.cursorRect.y + 1 - 2;
        this.screen.clipTo(ofs_x, ofs_y, this.cursorRect.width - 6, this.cursorRect.height - 2);
        // Moves the text left by half the field width at a time until the caret end fits in the
        // clip.
        while (ofs_x + this.lineEnd >= this.cursorRect.x + 3 + this.cursorRect.width - 6) {
            ofs_x -= this.cursorRect.width / 2;
        }
        ofs_y += (this.cursorRect.height - 2 - this.screen.resultCode) / 2;
        int bufTrimEnd;
        // Trims trailing zero and space bytes but stops at index 0, so an empty field still gives
        // a one-byte string.
        for (bufTrimEnd = this.buffer.length - 1; (this.buffer[bufTrimEnd] == 0 || this.buffer[bufTrimEnd] == 32) && bufTrimEnd > 0; bufTrimEnd--) {
        }
        byte[] bufTrimmed = new byte[bufTrimEnd + 1];
        for (int i = 0; i <= bufTrimEnd; ++i) {
            bufTrimmed[i] = this.buffer[i];
        }
        DrawCanvas.setString(917, bufTrimmed);
        int lenInitRep = 0;
        while (this.buffer[lenInitRep] != 0 && lenInitRep < this.buffer.length) {
            ++lenInitRep;
        }
        String str = new String(this.buffer, 0, lenInitRep);
        int len = str.length();
        int x = this.cursorRect.x + 3;
        this.screen.gfx.graphics.setColor(0xFFFF00);
        int wX = 0;
        int ch_width = 0;
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                char ch = str.charAt(i);
                ch_width = ScreenRenderer.font.charWidth(ch) + 2;
                this.screen.gfx.graphics.drawString("" + str.charAt(i), x + wX + 1, ofs_y, 0);
                wX += ch_width;
            }
        }
        if (len == 0) {
            this.lineEnd = 0;
            this.committedWidth = 0;
        }
        // Widths are recomputed from the drawn glyphs, each font width plus 2. A pending letter
        // keeps its highlight over the last drawn character only.
        if (this.committedWidth != this.lineEnd) {
            this.committedWidth = wX - ch_width - 1;
            this.lineEnd = wX;
        } else {
            this.lineEnd = wX;
            this.committedWidth = wX;
        }
        // The caret blinks, shown for 500 ms and hidden for 500 ms, timed by idleTime.
        if ((this.idleTime / 500 & 1) == 0) {
            this.screen.drawRaw(ofs_x + this.committedWidth, ofs_y, ofs_x + this.lineEnd, ofs_y + this.screen.resultCode + 2, 0xFFFFFF);
        }
        this.state.ready = true;
        this.screen.gfx.graphics.setClip(0, 0, 240, 320);
        this.screen.gfx.graphics.setColor(0xFFFFFF);
        if (DrawCanvas.stringLength(this.buffer) > 0) {
            // Loaded on first use. If loading fails the field stays null, and loading is tried
            // again on the next draw.
            if (this.logo == null) {
                try {
                    this.logo = Image.createImage("/select.png");
                }
                catch (IOException e) {
                    this.logo = null;
                }
            }
            if (this.logo != null) {
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, which puts the image in the
                // bottom-left corner of a 240 x 320 screen.
                this.screen.gfx.graphics.drawImage(this.logo, 0, 320, 36);
            }
        }
    }

    private void closeDialog() {
        this.screen.loadShortTable(122);
        this.screen.loadShortTable(125);
        this.screen.gfx.estimateFreeMemory();
    }

    /**
     * Handle menu choices from the TextBox overlay.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof TextBox) {
            if (command.equals(this.okCommand)) {
                this.message = ((TextBox) displayable).getString();
                for (int i = 0; i < this.buffer.length; i++) {
                    this.buffer[i] = 0;
                }
                if (this.message.length() > 0) {
                    for (int i = 0; i < this.message.length(); i++) {
                        this.buffer[i] = (byte) this.message.charAt(i);
                    }
                }
                this.message = "";
                main.instance.display.setCurrent(main.instance.canvas);
            } else if (command.equals(this.cancelCommand)) {
                main.instance.display.setCurrent(main.instance.canvas);
            }
        }
    }

    // --- RC4 cipher (alleged-RC4 / ARCFOUR) ---
    private void initRc4Key(byte[] key) {
        // This is the RC4 key schedule. It fills the state with the identity permutation, then
        // swaps each slot with one chosen by the key, repeating the key as needed for all 256
        // rounds.
        int i;
        for (i = 0; i < 256; i++) {
            this.buffer3[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; i++) {
            // Java bytes are signed, so state and key bytes above 127 add as negatives. The mask
            // with 255 still gives the sum modulo 256. An empty key makes i % key.length throw
            // ArithmeticException.
            j = ((this.buffer3[i] + j) + key[i % key.length]) & 255;
            byte t = this.buffer3[i];
            this.buffer3[i] = this.buffer3[j];
            this.buffer3[j] = t;
        }
        // After every rekey the keystream starts again from its first byte.
        this.dirX = 0;
        this.dirY = 0;
    }

    /**
     * Folds the bytes from last to first as hash = hash * 147 XOR byte, wrapping on overflow.
     * Example: "A" (65) gives 147 * 147 = 21609, and 21609 XOR 65 = 21544. An empty string returns
     * 147. getBytes uses the platform default encoding, and bytes above 127 are negative, so
     * non-ASCII text can hash differently between devices.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0; ) {
                hash = ((hash * 147) ^ bytes[--i]);
            }
            return hash;
        }
        catch (Exception e) {
            return hash;
        }
    }

    /**
     * Current time in milliseconds, or 0 while disabled.
     */
    public static long timeMillis() {
        // enabled is a static field that starts at 0, so this returns 0 until enabled is set to 1
        // or more.
        if (enabled >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Opens a resource stream through the given class, or from the root when no class is given.
     */
    public static InputStream openResource(Class c, String s) {
        if (enabled >= 1) {
            if (c != null) {
                return c.getResourceAsStream(s);
            }
            // Class.getResourceAsStream reads a name without a leading slash relative to the
            // class's package. String is in java.lang, so the slash keeps the lookup at the jar
            // root. When the caller gives a class, the name is passed on unchanged.
            if (!s.startsWith("/")) {
                s = "/" + s;
            }
            return "".getClass().getResourceAsStream(s);
        }
        return null;
    }

    /**
     * Subtracts one from each character and XORs it with its index.
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char key = (char)0;
        for (int i = 0; i < chars.length; i++) {
            // Example: "BB" becomes "A@". The first char gives 66 - 1 = 65 XOR 0, and the second
            // gives 65 XOR 1 = 64.
            chars[i] = (char)((chars[i] - 1) ^ key++);
        }

        return new String(chars);
    }

    /**
     * This continues the keystream from dirX/dirY, so calls over 10 and then 6 bytes give the same
     * output as one call over 16 bytes. Decrypting is the same call with the same key.
     */
    private void rc4Crypt(byte[] in, int ofs, byte[] out, int ofs_out, int len) {
        int x = this.dirX;
        int y = this.dirY;
        for (int i = 0; i < len; i++) {
            x = (x + 1) & 255;
            y = (y + this.buffer3[x]) & 255;
            byte t = this.buffer3[x];
            this.buffer3[x] = this.buffer3[y];
            this.buffer3[y] = t;
            // Both state bytes are signed, so the mask is what makes the index (a + b) mod 256.
            // Only the low eight bits of cipher reach the output byte.
            int cipher = this.buffer3[(this.buffer3[x] + this.buffer3[y]) & 255];
            out[ofs_out + i] = (byte)(in[ofs + i] ^ cipher);
        }
        this.dirX = x;
        this.dirY = y;
    }

    // --- SHA-1 digest ---
    private final void resetHashState() {
        // These are the SHA-1 initial chaining values H0 to H4. They go to hashA, hashB, animFrame
        // and animTimer, and H4 ends up in animSpeed.
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.byteCount = 0;
        this.bufferedLen = 0;
        this.hashE = -1009589776;
        // SHA-1 works on 64-byte blocks and expands each one into an 80-word schedule. byteCount
        // and bufferedLen start at zero for a new message.
        this.blockBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    /**
     * Writes v with the most significant byte first, as SHA-1 requires. Example: 0x12345678
     * becomes 12 34 56 78. The array needs four bytes from offset.
     */
    private static void writeIntBigEndian(byte[] b, int offset, int v) {
        b[offset] = (byte)(v >>> 24);
        b[offset + 1] = (byte)(v >>> 16);
        b[offset + 2] = (byte)(v >>> 8);
        b[offset + 3] = (byte)v;
    }


    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int i = 0;
        while (i < 16) {
            // The first byte needs no mask because shifting by 24 drops its sign extension.
            hashWords[i] = (block[offset] << 24) | ((block[offset + 1] & 0xff) << 16) | ((block[offset + 2] & 0xff) << 8) | (block[offset + 3] & 0xff);
            i++;
            offset += 4;
        }

        for (i = 16; i < 80; i++) {
            int x = hashWords[i - 3] ^ hashWords[i - 8] ^ hashWords[i - 14] ^ hashWords[i - 16];
            hashWords[i] = (x << 1) | (x >>> 31);
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;

        for (i = 0; i < 20; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = (b & c) | ((~b) & d);
            int k = 1518500249;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        for (; i < 40; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = b ^ c ^ d;
            int k = 1859775393;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        for (; i < 60; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = (b & c) | (b & d) | (c & d);
            int k = -1894007588;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        for (; i < 80; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = b ^ c ^ d;
            int k = -899497514;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // byteCount counts bits, 512 per 64-byte block, despite its name.
        byteCount += 512L;
    }

    /**
     * Fills blockBuffer first, hashes whole blocks straight from input, then buffers the tail.
     * bufferedLen stays below 64.
     */
    private final void updateDigest(byte[] input, int offset, int len) {
        if (bufferedLen > 0) {
            int remaining = 64 - bufferedLen;
            if (len >= remaining) {
                System.arraycopy(input, offset, blockBuffer, bufferedLen, remaining);
                processBlock(blockBuffer, 0);
                bufferedLen = 0;
                offset += remaining;
                len -= remaining;
            }
        }

        while (len >= 64) {
            processBlock(input, offset);
            offset += 64;
            len -= 64;
        }

        System.arraycopy(input, offset, blockBuffer, bufferedLen, len);
        bufferedLen += len;
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void finishDigest(byte[] output, int outputOffset) {
        if (blockBuffer != null) {
            int bits = bufferedLen;
            // Message length in bits. Example: 3 bytes buffered, nothing hashed yet, gives 24.
            long bitLen = byteCount + (bits << 3);
            blockBuffer[bits++] = (byte) -128;
            // With 56 or more bytes buffered, the 0x80 marker leaves no room for the 8-byte
            // length, so an extra block is hashed.
            if (bits > 56) {
                while (bits < 64) {
                    blockBuffer[bits++] = 0;
                }
                processBlock(blockBuffer, 0);
                bits = 0;
            }
            while (bits < 56) {
                blockBuffer[bits++] = 0;
            }
            writeIntBigEndian(blockBuffer, 56, (int)(bitLen >> 32));
            writeIntBigEndian(blockBuffer, 60, (int)bitLen);
            processBlock(blockBuffer, 0);
            // Clearing blockBuffer makes later calls only re-emit the finished hash words.
            blockBuffer = null;
            hashWords = null;
        }

        writeIntBigEndian(output, outputOffset, hashA);
        writeIntBigEndian(output, outputOffset + 4, hashB);
        writeIntBigEndian(output, outputOffset + 8, hashC);
        writeIntBigEndian(output, outputOffset + 12, hashD);
        writeIntBigEndian(output, outputOffset + 16, hashE);
    }

    public static Displayable currentDisplayable() {
        // Returns null until advanceStage has run once, which happens only after the splash loop
        // ends.
        return Display.getDisplay(midlet).getCurrent() == null ? null : (enabled < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void advanceStage() {
        enabled++;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Layout: byte 0 must equal keyState, bytes 1..7 salt the key, the rest is decrypted.
     * Decrypted: int total length, int marker -1, body, 20-byte SHA-1. Any mismatch throws
     * IllegalArgumentException.
     */
    private byte[] unpackVerified(byte[] seed, byte[] encrypted) {
        int len = encrypted.length;
        // 36 is the minimum: 8 outer header bytes, 8 inner header bytes and a 20-byte digest.
        if (len >= 36 && encrypted[0] == keyState) {
            resetHashState();
            updateDigest(encrypted, 1, 7);
            updateDigest(seed, 0, seed.length);
            initRc4Key(digest());

            byte[] decrypted = new byte[len - 8];
            rc4Crypt(encrypted, 8, decrypted, 0, len - 8);

            resetHashState();
            updateDigest(encrypted, 0, 8);
            // The digest covers the 8 clear header bytes plus all decrypted bytes before the
            // trailing 20. For len 100: 92 decrypted bytes, digest over 72 of them, stored at
            // decrypted[72..92).
            updateDigest(decrypted, 0, len - 28);
            byte[] digest = digest();

            for (int i = 0; i < 20; i++) {
                if (digest[i] != decrypted[len - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int totalLen = readInt(decrypted, 0);
            int header = readInt(decrypted, 4);
            // A negative total throws, and a total below len - 36 makes the copy throw. A larger
            // total leaves trailing zeros.
            byte[] result = new byte[totalLen];

            if (header == -1) {
                // Body is len - 36 bytes; for len 100 that is 64 bytes from decrypted[8].
                System.arraycopy(decrypted, 8, result, 0, len - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes, or the copy throws and the payload
            // becomes null.
            System.arraycopy(decodeString("cag7g1?d").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("efh<34?3").getBytes(), 0, key, 8, 8);
            return unpackVerified(key, data);
        } catch (Exception exception) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null payload makes the header parse throw, which ends in notifyDestroyed.
            data = loadPayload();

            // Parse header
            int headerOffset = 0;
            for (int i = 0; i < cachedStrings.length; i++) {
                // Each 4-byte big-endian int becomes decimal text. paint decodes it later in
                // place.
                cachedStrings[i] = (String.valueOf(((data[headerOffset] & 0xff) << 24) | ((data[headerOffset + 1] & 0xff) << 16) | ((data[headerOffset + 2] & 0xff) << 8) | (data[headerOffset + 3] & 0xff)));
                headerOffset += 4;
            }

            // Create image starting after complete header (80 bytes)
            buffer2 = Image.createImage(data, 80, data.length - 80);
            data = null;

            if (buffer2 == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception exception) {
            data = null;
            midlet.notifyDestroyed();
            return;
        }
    }

    /**
     * Draws four black copies offset by one pixel under a white one to outline the text. Anchor 20
     * is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String str, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(str, x, y - 1, 20);
        graphics.drawString(str, x - 1, y, 20);
        graphics.drawString(str, x + 1, y, 20);
        graphics.drawString(str, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(str, x, y, 20);
    }

    public void launchGame() throws Exception {
        ((main)midlet).restartGame();
        ((main)midlet).reloadResources();
    }

    private void tick() {
    }

    public GameEngine(MIDlet midlet) {
        frameDelay = 64;
        durationMs = 2048L;
        elapsedMs = 0L;
        GameEngine.midlet = midlet;
        loadResources();
        Display.getDisplay(GameEngine.midlet).setCurrent(this);
    }

    public void run() {
        // elapsedMs advances by frameDelay per shown frame, not by wall time. 2048 / 64 gives 32
        // frames. While hidden it does not advance.
        while (elapsedMs < durationMs) {
            if (!isShown()) {
                continue;
            }

            long startTime = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - startTime);

            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception exception) {
                }
                elapsedMs += (long)frameDelay;
            } else {
                elapsedMs += (long)frameDelay;
            }
        }

        advanceStage();
        try {
            // Exceptions from starting the game are dropped, so the thread just ends.
            launchGame();
        } catch (Exception exception) {
        }
    }

    public void startLoop() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (enabled < 1) {
            // Decodifica uma string por quadro
            if (decodeIndex < 20) {
                cachedStrings[decodeIndex] = decodeString(cachedStrings[decodeIndex]);
                decodeIndex++;
            }

            // Preencher tudo de preto
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());

            // Desenhar o logo centralizado
            graphics.setColor(16777215);
            if (buffer2 != null) {
                // Anchor 3 is HCENTER | VCENTER.
                graphics.drawImage(buffer2, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    public static boolean checkChecksum9() {
        // elapsedMs enters the comparison, so the result depends on how far the splash loop ran.
        return checksum9 != hashString(cachedStrings[9]) - elapsedMs;
    }

    public static boolean checkChecksum0() {
        return checksum0 != hashString(cachedStrings[0]) - elapsedMs;
    }

    public static boolean checkChecksum19() {
        return checksum19 != hashString(cachedStrings[19]) - elapsedMs;
    }
}
