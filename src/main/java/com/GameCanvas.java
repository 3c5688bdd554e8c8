package com;

import com.ea.simsdj.main;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that owns the drawing screen, sprite layout and game subsystems. initGame builds them all
 * against one DrawCanvas and stopGame writes the header values back and releases the screen.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {

	public DrawCanvas screen;

	public SpriteLayout state;

	private MixData board;

	private MenuCursor renderer;

	private MenuPanel actions;

	private DeckControl clock;

	BattleState actor;

	private Tracker battle;

	private boolean active2;

	int[] params;

	int counter;

	private boolean animating;

	private boolean active;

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

	int cursor2;

	int currentIndex;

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

	private int coins;

	private int timeLeft;

	private int lineEnd;

	private int shiftPhase;

	private int combo;

	private int lastChar;

	private int idleTime;

	private Rect cursorRect;

	int lives;

	private int delay;

	private int pause;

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

	int difficulty;

	private int countdown;

	private int gems;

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

	private int hashA;

	private int hashB;

	private int animFrame;

	private int animTimer;

	private int animSpeed;

	private long byteCount;

	private int bufferedLen;

	private byte[] blockBuffer;

	private int[] hashWords;

	private static byte[] data;

	private static int dataOffset;

	private static int tag0 = -1634563036;

	private static long tag1 = -380046988;

	private static int tag2 = 19526;

	private static long tag3 = 420516988;

	private static int tag4 = 19526;

	private static long tag5 = -664336614;

	private static int tag6 = -1634563036;

	private static long tag7 = -106482985;

	private static int tag8 = 2041371898;

	private static long tag9 = -39796443;

	private static int tag10 = 2094005527;

	private static long tag11 = -1174916845;

	private static int tag12 = 299178279;

	private static long tag13 = 1788025160;

	private static int tag14 = -2125584492;

	private static long tag15 = 408513641;

	private static int tag16 = -1174916845;

	private static long tag17 = 1249314696;

	private static int tag18 = -380046988;

	private static long tag19 = 1402502940;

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
	public GameCanvas() {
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
		this.lives = 0;
		this.delay = 0;
		this.pause = 0;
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
		SpriteLayout layout = this.state;
		GameCanvas canvas = this;
		SpriteLayout sprites = layout;
		layout.engine = canvas;
		sprites.frameFlags = 24;
		sprites.layoutMode = 0;
		sprites.viewWidth = canvas.screen.width;
		sprites.viewHeight = canvas.screen.height;
		sprites.loaded = false;
		sprites.dirty = false;
		for (int i = 0; i < 60; i++) {
			sprites.items[i] = new Item();
		}
		for (int i = 0; i < 5; i++) {
			sprites.styleSlots[i] = new StyleSlot();
		}
		// Frame data is read only when it is not already loaded and slot 910 opens. stopGame
		// clears it, so the next initGame reads it again.
		if (sprites.frameData == null && sprites.engine.screen.gfx.reader.openSlot(910)) {
			byte[] header = new byte[124];
			RecordStream store = sprites.engine.screen.gfx.reader;
			int len = header.length;
			byte[] headerRef = header;
			store.readBytes(header, 0, len);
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
			RecordStream store2 = sprites.engine.screen.gfx.reader;
			byte[] payload = sprites.frameData;
			int k = total;
			byte[] tableRef = payload;
			store2.readBytes(payload, 0, k);
			sprites.engine.screen.gfx.reader.close();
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
		// and slots 1, 3 and 4 feed lastIndex, difficulty and countdown.
		this.screen.readHeader(this.params, 13);
		this.screen.ready = this.params[5] == 1;
		this.screen.lastIndex = this.params[1];
		this.difficulty = this.params[3];
		this.countdown = this.params[4];
		GameCanvas self = this;
		// 16.16 fixed-point sine and cosine tables, 256 steps per full turn
		int[] cosTableA = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608};
		int[] cosTableB = {65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516};
		// Both tables must keep exactly 256 entries, or this copy overruns. The sine table peaks
		// at 65535 while the cosine table starts at 65536.
		for (int i = 0; i < 256; i++) {
			self.cosTable[i] = cosTableA[i];
			self.cosTable2[i] = cosTableB[i];
		}
		self.counter = 0;
		self.animating = false;
		self.heights[0] = 70;
		self.heights[1] = 95;
		self.heights[2] = 115;
		self.heights[3] = 140;
		self.selected = 2;
		self.cursor = this.screen.gfx.newPoint();
		self.cursorRect = this.screen.gfx.newRect();
		int[] spans = {5, 6, 4, 3, 4, 3};
		for (int i = 0; i < 6; i++) {
			// Running totals of the spans: {5,6,4,3,4,3} gives {5,11,15,18,22,25}. The last total
			// equals the 25 grid columns.
			self.cumulative[i] = spans[i] + (i > 0 ? self.cumulative[i - 1] : 0);
		}
		// Entry 1073 is read column by column, 4 values per column for 25 columns, so it yields
		// 100 values. If the entry does not load, the grid keeps its zeros.
		if (this.screen.loadEntry(1073)) {
			for (int i = 0; i < 25; i++) {
				for (int k = 0; k < 4; k++) {
					self.grid[k][i] = this.screen.entryData[this.screen.entryOffset++];
				}
			}
		}
		GameCanvas self2 = this;
		this.screen.selectFrame(123);
		self2.screen.selectFrame(124);
		self2.screen.selectFrame(125);
		int[] resourceIds = {14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 23, 24};
		for (int i = 0; i < resourceIds.length; i++) {
			self2.screen.lockEntry(resourceIds[i]);
		}
		ImageCache cache = this.screen.cache;
		DrawCanvas draw = this.screen;
		ImageCache cacheRef = cache;

        // The shared animation slots are filled only once
        if (cacheRef.count == 0) {
            // Pairs of (animation id, opacity percent). Opacity becomes 0-255 by *255/100: 100
            // gives 255, 80 gives 204, 65 gives 165. Only fully opaque entries ask
            // prepareAnimation for the opaque form.
            int[] b = {132, 100, 133, 100, 134, 100, -1, 100, 135, 80, 136, 80, 137, 65, 138, 65};
            for(int i = 0, m = 0; i < 8; i++) {
                cacheRef.slots[i] = null;

                int alpha = b[m + 1] * 255 / 100;
                if (draw.prepareAnimation(b[m], alpha == 255)) {
                    // Animation ids are stored from 122 upward, so id 132 lands in animations[10].
                    cacheRef.slots[i] = draw.animations[b[m] - 122];
                }

                if (cacheRef.slots[i] != null) {
                    cacheRef.slots[i].alpha = alpha;
                }

                m += 2;
            }

            // Setting count here means the cache check above skips this block on later calls, so
            // slots and renderers are created only once.
            cacheRef.count = 20;

            for(int i = 0;i < cacheRef.count; i++) {
                cacheRef.renderers[i] = new AnimationSlot();
                cacheRef.renderers[i].origin = draw.gfx.newPoint();
                cacheRef.renderers[i].position = draw.gfx.newPoint();
                cacheRef.renderers[i].velocity = draw.gfx.newPoint();
                cacheRef.renderers[i].target = draw.gfx.newPoint();
            }
        }

        // Runs on every initGame, so no renderer left active by an earlier session carries over.
        for(int n = 0; n < cacheRef.count; n++) {
            cacheRef.renderers[n].active = false;
        }

		Tracker tracker = this.battle;
		DrawCanvas draw2 = this.screen;
		Tracker tracker2 = tracker;
		tracker.channelState = new PlayerPanel();
		// Entry 1074 holds 4-byte x,y pairs in this order: 10 slot targets, then
		// layout[2..10][0..1]. That is 28 points, or 224 bytes. The two loops must keep this
		// order, and layout rows 0 and 1 are not filled here.
		draw2.loadEntry(1074);
		for (int i = 0; i < 10; i++) {
			tracker2.slotTargets[i] = draw2.gfx.newPoint();
			Sprite slot = tracker2.slotTargets[i];
			tracker2.slotTargets[i].y = 0;
			slot.x = 0;
			tracker2.slotTargets[i].x = DrawCanvas.readInt(draw2.entryData, draw2.entryOffset);
			draw2.entryOffset += 4;
			tracker2.slotTargets[i].y = DrawCanvas.readInt(draw2.entryData, draw2.entryOffset);
			draw2.entryOffset += 4;
		}
		for (int i = 2; i < 11; i++) {
			for (int k = 0; k < 2; k++) {
				tracker2.layout[i][k] = draw2.gfx.newPoint();
				Sprite slot = tracker2.layout[i][k];
				tracker2.layout[i][k].y = 0;
				slot.x = 0;
				tracker2.layout[i][k].x = DrawCanvas.readInt(draw2.entryData, draw2.entryOffset);
				draw2.entryOffset += 4;
				tracker2.layout[i][k].y = DrawCanvas.readInt(draw2.entryData, draw2.entryOffset);
				draw2.entryOffset += 4;
			}
		}
		for (int i = 0; i < 8; i++) {
			tracker2.drawPositions[i] = draw2.gfx.newPoint();
			Sprite slot = tracker2.drawPositions[i];
			tracker2.drawPositions[i].y = 0;
			slot.x = 0;
		}
		for (int i = 0; i < 6; i++) {
			tracker2.slots[i] = new Animator();
			tracker2.slotPos[i] = draw2.gfx.newPoint();
		}
		tracker2.weights[0] = 400;
		tracker2.weights[1] = 500;
		tracker2.weights[2] = 400;
		tracker2.weights[3] = 500;
		tracker2.weights[4] = 500;
		tracker2.weights[5] = 400;
		tracker2.values[0] = 100;
		tracker2.values[1] = 250;
		tracker2.values[2] = 1000;
		tracker2.values[3] = 500;
		tracker2.values[4] = 50;
		tracker2.values[5] = 100;
		tracker2.values[6] = 250;
		tracker2.values[7] = 50;
		tracker2.values[8] = 200;
		tracker2.values[9] = 500;
		for (int i = 0; i < 3; i++) {
			tracker2.offsets[i] = 0;
		}
		tracker2.offsetLimits[0] = 500;
		tracker2.offsetLimits[1] = 1000;
		tracker2.offsetLimits[2] = 2000;
		tracker2.pointColors[0][0] = 4;
		tracker2.pointColors[0][1] = 5;
		tracker2.pointColors[1][0] = 6;
		tracker2.pointColors[1][1] = 7;
		tracker2.restartPending = false;
		self2.clock.mode = 0;
		self2.actor.init(this.screen);
		MixData boardRef = self2.board;
		for (int i = 0; i < 40; i++) {
			boardRef.tracks[i] = new FrameSet();
		}
		this.lives = 0;
		this.delay = 0;
		this.excludedNotes[0] = 0;
		self2.lastX = -1;
		self2.animStep = -1;
		self2.pendingFlagA = false;
		self2.pendingFlagB = false;
		self2.wasBack = false;
		self2.endY = -1;
		self2.frames = 0;
		self2.cursor3 = 0;
		int[] frameDurations = {64, 256, 16384, 4096};
		for (int i = 0; i < 4; i++) {
			self2.durations[i] = frameDurations[i];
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
			self2.allUnits[i] = new PackedRecord();
			self2.items[i] = new PackedRecord();

			self2.allUnits[i].owner = this.screen.gfx.newPoint();
			self2.items[i].owner = this.screen.gfx.newPoint();

			self2.allUnits[i].kind = (byte) unitData[unitIndex++];
			self2.allUnits[i].level = (byte) unitData[unitIndex++];
			self2.allUnits[i].state = (byte) unitData[unitIndex++];
			self2.items[i].count = (byte) unitData[unitIndex++];
			for (int k = 0; k < 6; k++) {
				self2.allUnits[i].codes[k] = (byte) unitData[unitIndex++];
			}
			self2.allUnits[i].pair[0] = (byte) unitData[unitIndex++];
			self2.allUnits[i].pair[1] = (byte) unitData[unitIndex++];
			self2.allUnits[i].param = (byte) unitData[unitIndex++];
			self2.items[i].step = (byte) unitData[unitIndex++];

			self2.items[i].owner.x = unitData[unitIndex++];
			self2.items[i].owner.y = unitData[unitIndex++];

			for (int k = 0; k < 4; k++) {
				self2.items[i].values[k] = (byte) unitData[unitIndex++];
			}
		}
		self2.copyTemplates();
		int bossIndex = 0;
		for (int i = 0; i < 6; i++) {
			self2.bosses[i] = new PackedRecord();
			self2.bosses[i].owner = this.screen.gfx.newPoint();
			self2.bosses[i].kind = (byte) bossData[bossIndex++];
			self2.bosses[i].level = (byte) bossData[bossIndex++];
			self2.bosses[i].state = (byte) bossData[bossIndex++];
			for (int m = 0; m < 6; m++) {
				self2.bosses[i].codes[m] = (byte) bossData[bossIndex++];
			}
			self2.bosses[i].pair[0] = (byte) bossData[bossIndex++];
			self2.bosses[i].pair[1] = (byte) bossData[bossIndex++];
			self2.bosses[i].param = (byte) bossData[bossIndex++];
		}
		self2.renderer.loadLayout();
		// A result of -1 from reading slot 911 falls back to the default costs.
		if (self2.board.readTracks(this.screen, 911) == -1) {
			self2.assignDefaultCosts();
		}
		// If no saved items can be read, the song is reset to its starting state.
		if (!self2.board.readSaved(this.screen, self2.items)) {
			self2.resetSong();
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
}
