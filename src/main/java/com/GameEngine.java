/*
 * Runs a music-mixing game on a MIDP Canvas, and also a short timed splash screen. On the game
 * path, initGame builds the screen, layout and helper objects, loads tables, venue records and
 * saved progress, then opens frame 2. After that, update advances keys, playback time and the
 * layout each frame, and render draws the layout items. The layout calls handleEvent with a screen
 * number, an item index and an event code, so per-screen code can load, update, draw and react to
 * its items. The params array is shared state saved through readHeader and writeHeader, and career
 * holds progress written by writeSaved and writeTracks. buildMidi assembles a MIDI file from
 * per-part resources and, for the part being played, builds timed note steps in performance. On
 * the splash path, the MIDlet constructor decrypts and checks the bundled payload, run counts
 * frames up to durationMs while paint shows the payload image, and then enabled is raised and
 * launchGame is called.
 */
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
 * Extends Canvas so the splash constructor can put it on the Display directly. CommandListener
 * receives the OK and cancel commands of a TextBox overlay, and Runnable supplies the frame loop
 * that startLoop runs on its own thread.
 */
public final class GameEngine extends Canvas implements CommandListener, Runnable {


	/**
	 * Owns resources, fonts, key state, drawing and sound. initGame creates it, and every other
	 * game method reads it, so none of them may run before initGame.
	 */
	public DrawCanvas screen;

	/**
	 * Holds the items of the current screen. Its engine field points back here, so its passes
	 * reach handleEvent, and frameIndex names the screen whose case handleEvent runs.
	 */
	public SpriteLayout state;

	/**
	 * Saved progress: funds, mode, the track list with its order, names and ratings. It is written
	 * back with writeSaved (together with venues) and writeTracks.
	 */
	private MixData career;

	/**
	 * Draws the avatar built from params[7], params[8] and params[9], and is shown or hidden as
	 * screens and dialogs need it.
	 */
	private MenuCursor avatar;

	/**
	 * Shop logic for screen 17, started on entry and released on exit.
	 */
	private MenuPanel shop;

	/**
	 * Mixing desk for screen 11. Its mode 7 and activeMask of 15 decide which buttons handleEvent
	 * shows.
	 */
	private DeckControl mixer;

	/**
	 * Note-timing state for screen 14. buildMidi fills its history and timings, and update and
	 * handleGameplay read and mark them while the part plays.
	 */
	BattleState performance;

	/**
	 * Helper for screens 5 and 10: animators, counters, gig phase (state) and row selection, all
	 * set up in initGame.
	 */
	private Tracker gig;

	/**
	 * Set to true at the end of initGame and cleared by stopGame or when params[15] becomes 1;
	 * update returns it, so false ends the canvas.
	 */
	private boolean gameRunning;

	/**
	 * params slots used here: 1 block id, 3 tutorial section, 5 ready flag, 10 selected record, 11 and
	 * 12 saved scroll start and focus, 14 menu choice, 15 set to 1 after the upload screen
	 * finishes.
	 */
	int[] params;

	/**
	 * Milliseconds since playback started. update adds each frame's time, buildMidi and
	 * stopPlayback reset it to 0, and the gameplay tutorial can hold it at -2000.
	 */
	int playTime;

	/**
	 * True while a built MIDI counts as playing. update ends it when playTime passes duration,
	 * unless fullVelocity asks for a loop.
	 */
	private boolean playing;

	/**
	 * Result of screen.playStream. startLoadedPlayback turns it into playing once the sound
	 * reports it has started.
	 */
	private boolean playPending;

	/**
	 * True only inside buildMidi until the first loadable source has donated its first track as
	 * the tempo map.
	 */
	private boolean tempoMapPending;

	/**
	 * Chosen variant (0 to 24) for each of the four parts. buildMidi loads entry 948 + 25 * part +
	 * variant, and a value of -1 leaves that part out of the file.
	 */
	int[] mixSamples;

	/**
	 * Per-part slot positions from career.findSlot. Screen 14 uses them to pick the name text of
	 * the part being played.
	 */
	int[] deckCursors;

	/**
	 * Copy of mixSamples kept by tutorial sections 2 and 4, used to spot a changed mix and to
	 * restore it.
	 */
	private int[] savedMixSamples;

	/**
	 * Grade code waiting to be shown by item 294 on screen 14: 300 for a note that slipped past,
	 * 301 to 304 from a key press. 0 means nothing is waiting.
	 */
	private int pendingGrade;

	/**
	 * Index into tempos; 2 (115 bpm) unless a track or reset sets it.
	 */
	int tempoIndex;

	/**
	 * The four tempo choices in beats per minute, set in initGame to 70, 95, 115 and 140.
	 */
	int[] tempos;

	/**
	 * The 11 live venue records. Their rank bits hold hint and progress flags: 0x4 a hint is
	 * queued, 0x8 it was seen, 0x10 and 0x20 a second hint queued and seen, 0x1 and 0x2 the record
	 * is finished, 0x80 scaled display values.
	 */
	PackedRecord[] venues;

	/**
	 * Starting values for the live records, restored by copyTemplates; filled once from unitData.
	 */
	private PackedRecord[] venueTemplates;

	/**
	 * Six records from bossData. handleAction copies entry record - 3 over records 3 to 8 the
	 * first time one of them is won.
	 */
	private PackedRecord[] harderVenues;

	/**
	 * Row chosen by keys on screen 10. The screen keeps calling gig.selectRow until setListRow
	 * catches up with it.
	 */
	private int cursorRow;

	/**
	 * Direction of the last row move on screen 10: -1 up, 1 down.
	 */
	private int cursorDir;

	/**
	 * Position in career.order for the entry being edited. -1 means none, and -2, set by reset,
	 * asks for the entry to be appended.
	 */
	int setListRow;

	/**
	 * Index into career.tracks of the entry being viewed or edited; -1 while a new entry has not
	 * been saved.
	 */
	int currentMix;

	/**
	 * Focus index saved when a track is opened on screen 16; -1 once the position has been
	 * restored.
	 */
	private int savedFocusIndex;

	/**
	 * Scroll start saved alongside savedFocusIndex.
	 */
	private int savedFocusStart;

	/**
	 * Slot positions chosen for the four parts, copied into deckCursors when a performance starts.
	 */
	int[] chosenPositions;

	/**
	 * Variant chosen for each part. A performance feeds them one by one into mixSamples as each
	 * slot starts.
	 */
	int[] chosenSamples;

	/**
	 * Running totals of the variant group sizes 5, 6, 4, 3, 4 and 3, which are 5, 11, 15, 18, 22
	 * and 25. Group g covers variants cumulative[g - 1] up to cumulative[g] - 1.
	 */
	private int[] cumulative;

	/**
	 * Star rating of each variant for each part, [part][variant], read from entry 1073.
	 */
	int[][] sampleStars;

	/**
	 * Up to three typed bytes plus a zero end byte, filled by the multi-tap input or the TextBox.
	 */
	private byte[] nameBuffer;

	/**
	 * Text copied into nameBuffer when initInput starts an edit; an empty first byte gives an
	 * empty field.
	 */
	private byte[] presetName;

	/**
	 * Pixel width of each typed character, plus one pixel of gap for every character after the
	 * first.
	 */
	private int[] charWidths;

	/**
	 * Font selected by drawTextField.
	 */
	private int textFieldFont;

	/**
	 * Index of the input cursor, 0 to 3.
	 */
	private int caretIndex;

	/**
	 * Pixel offset where the pending character starts; equal to lineEnd when nothing is pending.
	 */
	private int committedWidth;

	/**
	 * Pixel offset of the end of the text, including any pending character.
	 */
	private int lineEnd;

	/**
	 * Input mode 0 to 3, cycled by key 0x8000. In mode 3 letters are committed at once instead of
	 * staying pending.
	 */
	private int inputMode;

	/**
	 * Key mask of the previous press. A repeat of the same key cycles the pending letter instead
	 * of committing it.
	 */
	private int lastKeyMask;

	/**
	 * Last character produced, the starting point for cycling on the next press of the same key.
	 */
	private int lastChar;

	/**
	 * Milliseconds since the last input key, also the timer for the name marquee on screens 12 and
	 * 16. Starting it at -1000 delays the marquee by a second.
	 */
	private int idleTime;

	/**
	 * Bounds of the text field set by initInput and used by drawTextField.
	 */
	private Rect textFieldRect;

	/**
	 * Running total of update time in ms; smoothCoord measures each frame's step from it and
	 * previousElapsed.
	 */
	int elapsedTotal;

	/**
	 * elapsedTotal as it was before this frame's time was added.
	 */
	private int previousElapsed;

	/**
	 * playTime as it was before this frame's time was added; the miss check in update uses it.
	 */
	private int previousPlayTime;

	/**
	 * Text id currently shown by the dialog box. drawDialog draws nothing while it equals
	 * dialogEndStep.
	 */
	private int dialogStep;

	/**
	 * Exclusive end id of the dialog sequence started by beginStep.
	 */
	private int dialogEndStep;

	/**
	 * Current vertical text offset in the dialog, eased toward targetScrollY.
	 */
	private int textScrollY;

	/**
	 * Scroll target: 0 at the top, and negative to move the text up by whole lines.
	 */
	private int targetScrollY;

	/**
	 * Text column width of the dialog, set to 104 by beginStep.
	 */
	private int dialogTextWidth;

	/**
	 * Visible dialog text height, four line heights.
	 */
	private int visibleTextHeight;

	/**
	 * Measured height of the current dialog text at dialogTextWidth.
	 */
	private int textHeight;

	/**
	 * True while part of the dialog text is still below the visible area.
	 */
	private boolean moreTextBelow;

	/**
	 * x of the dialog text box, eased toward 5 for category 0 and 47 for others.
	 */
	private int slideX;

	/**
	 * x of the dialog portrait or avatar icon, eased in from outside the screen.
	 */
	private int dialogIconX;

	/**
	 * Speaker category drawn last; a change restarts the slide-in positions.
	 */
	private int shownCategory;

	/**
	 * Speaker category whose portrait image is loaded, or -1 for none.
	 */
	private int loadedCategory;

	/**
	 * Dialog animation marker: beginStep and advance set 0, drawDialog turns 0 into 1, and
	 * updateScroll turns 1 into -1; advance sets -1 when a sequence ends.
	 */
	private int animStep;

	/**
	 * Section selector for handleTutorial; 0 makes handleTutorial return false for every event.
	 */
	int tutorialSection;

	/**
	 * Stage within the section chosen by tutorialSection. handleTutorial moves it forward, and some
	 * events reset it or step it back.
	 */
	private int tutorialStage;

	/**
	 * Time in ms of the latest event copied into the current MIDI, used by update to detect the
	 * end of playback.
	 */
	private int duration;

	/**
	 * When true, every part plays at velocity 127 and playback loops at duration; otherwise parts
	 * other than the played one drop to 63.
	 */
	private boolean fullVelocity;

	/**
	 * Notes the player's part ignores: index 0 holds the count and indexes 1 onward the note
	 * numbers, read from a text event in each part.
	 */
	private int[] excludedNotes;

	/**
	 * Minimum gap in ms between note steps, 20 unless the part's text event gives another value.
	 */
	private int minNoteGap;

	/**
	 * params[7], params[8] and params[9] as they were when screen 7 opened, restored when the
	 * cancel item is chosen.
	 */
	private int[] savedAvatar;

	/**
	 * Sine of 256 steps per turn in 16.16 fixed point, filled in initGame; used with cosineTable
	 * to place notes on the circular board.
	 */
	private int[] sineTable;

	/**
	 * Cosine table matching sineTable, starting at 65536 for step 0.
	 */
	private int[] cosineTable;

	/**
	 * Position of the summary list on screens 25, 26 and 27. x slides in, and y moves by whole
	 * lines when the list is scrolled.
	 */
	private Sprite slotListPos;

	/**
	 * Overflow bits from drawSlotList: 1 when the list starts above summaryTop, 2 when it ends
	 * below summaryBottom.
	 */
	private byte summaryOverflow;

	/**
	 * Top of the band the summary list is clipped to.
	 */
	private int summaryTop;

	/**
	 * Bottom of that band.
	 */
	private int summaryBottom;

	/**
	 * Last summary entry drawn; entries up to it are shown, and the one equal to it slides in.
	 */
	private int summaryIndex;

	/**
	 * Ten summary values. Entries 0 to 6 start at 0 and are hidden while 0, entries 7 to 9 start
	 * at -1 and are hidden while negative, and any negative entry is hidden.
	 */
	private int[] summaryValues;

	/**
	 * Part and variant picks listed in the summary, each stored as part * 25 + variant.
	 */
	private int[] summarySamples;

	/**
	 * Rating of each part of the track shown on screen 12, copied from tagBytes.
	 */
	private int[] partScores;

	/**
	 * Variant group of each part of the track shown on screen 12, from levelFor.
	 */
	private int[] partLevels;

	/**
	 * Position reached in the four-key sequence checked by processKeys.
	 */
	private int debugCodeIndex;

	/**
	 * 0 until a screen 29 choice sets 32704. Its 0x4000 bit is the key mask screen 14 tests to
	 * skip a part.
	 */
	int cheatKeyMask;

	/**
	 * The four key masks of the sequence that opens screen 29, filled in initGame with 64, 256,
	 * 16384 and 4096.
	 */
	private int[] debugCodeKeys;

	/**
	 * Set by screen 12 item 227, and consumed by screen 28 to submit the current track.
	 */
	private boolean scoreUploadPending;

	/**
	 * Set on screen 22 when the WAP mode check passes, and consumed by screen 28 to start a
	 * download.
	 */
	private boolean moreGamesPending;

	/**
	 * Whether music was playing when the canvas was hidden, kept by suspendPlayback.
	 */
	private boolean playingWhenHidden;

	/**
	 * Set by resumeAfterHide and handled once by the next update.
	 */
	private boolean resumePending;

	/**
	 * True while the screen 10 panel rests at its middle stop, height - 11.
	 */
	boolean dialogOpen;

	/**
	 * Toggled by key 0x8000 in update; no code here reads it.
	 */
	public boolean showMemory;

	/**
	 * Image drawn at the bottom-left corner under the name field, loaded on first use.
	 */
	private Image selectKeyImage;

	/**
	 * Scratch text taken from the TextBox in commandAction.
	 */
	private String textBoxText;

	/**
	 * OK-type command (type 4) with priority 1, for the TextBox overlay.
	 */
	private Command okCommand;

	/**
	 * Cancel-type command (type 3) with priority 1.
	 */
	private Command cancelCommand;

	/**
	 * Twenty strings built from the payload header by loadResources and decoded one per paint.
	 */
	private static String[] cachedStrings;

	/**
	 * Next entry of cachedStrings that paint decodes; stops at 20.
	 */
	private int decodeIndex = 0;

	/**
	 * Frame length of the splash loop in ms, 64 after the MIDlet constructor.
	 */
	private int frameDelay;

	/**
	 * Length of the splash loop in ms; with 64 ms frames, 2048 gives 32 frames.
	 */
	private long durationMs;

	/**
	 * Splash loop time, counted in whole frameDelay steps whatever the real time. The checksum
	 * checks subtract it.
	 */
	private static long elapsedMs;

	/**
	 * MIDlet given to the splash constructor, used for the Display and to quit.
	 */
	private static MIDlet midlet;

	/**
	 * Image decoded from the payload and drawn centred by paint.
	 */
	private Image buffer2;

	/**
	 * First byte unpackVerified requires in the payload.
	 */
	private byte keyState = (byte)2;

	/**
	 * RC4 permutation of 256 entries, keyed by initRc4Key and stepped by rc4Crypt.
	 */
	private final byte[] buffer3 = new byte[256];

	/**
	 * RC4 index i between rc4Crypt calls.
	 */
	private int dirX;

	/**
	 * RC4 index j between rc4Crypt calls.
	 */
	private int dirY;

	// SHA-1 digest state (see resetHashState)
	private int hashA;

	private int hashB;

	private int hashC;

	private int hashD;

	private int hashE;

	/**
	 * Bits processed so far. processBlock adds 512 per 64-byte block, and finishDigest adds the
	 * buffered bytes times 8.
	 */
	private long byteCount;

	/**
	 * Bytes waiting in blockBuffer for a full 64-byte block.
	 */
	private int bufferedLen;

	/**
	 * 64-byte block being filled; finishDigest sets it to null once the digest is final.
	 */
	private byte[] blockBuffer;

	/**
	 * The 80-word message schedule of one SHA-1 block.
	 */
	private int[] hashWords;

	/**
	 * Payload: first the raw bytes of resource /_bb, then loadPayload's decrypted result, and null
	 * once the image is made.
	 */
	private static byte[] data;

	private static int dataOffset;

	/**
	 * Compared in checkChecksum0 with the hash of cachedStrings[0] minus elapsedMs.
	 */
	private static int checksum0 = -1634563036;

	private static long tag1 = -380046988;

	private static int tag2 = 19526;

	private static long tag3 = 420516988;

	private static int tag4 = 19526;

	private static long tag5 = -664336614;

	private static int tag6 = -1634563036;

	private static long tag7 = -106482985;

	private static int tag8 = 2041371898;

	/**
	 * Compared in checkChecksum9 with the hash of cachedStrings[9] minus elapsedMs.
	 */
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

	/**
	 * Compared in checkChecksum19 with the hash of cachedStrings[19] minus elapsedMs.
	 */
	private static long checksum19 = 1402502940;

	static {
		// Twenty slots for the strings loadResources builds from the payload header.
		cachedStrings = new String[20];
		// Fixed buffer for the payload. A single read call may fill less of it, and anything left
		// over stays zero.
		data = new byte[3213];
		dataOffset = 0;
		Object placeholder = null;
		byte[] scratch = new byte[3213];
		try {
			// The String class only anchors the resource lookup, and the leading slash makes the
			// path absolute. A missing resource or a failed read lands in the empty catch and
			// leaves data as zeros.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception ignored) {}
	}

	/**
	 * Allocates the fixed-size arrays only. The screen, layout and helpers come from initGame,
	 * which must run before any other game method.
	 */
	public GameEngine() {
		this.params = new int[17];
		this.mixSamples = new int[4];
		this.deckCursors = new int[4];
		this.savedMixSamples = new int[4];
		this.tempos = new int[4];
		this.venues = new PackedRecord[11];
		this.venueTemplates = new PackedRecord[11];
		this.harderVenues = new PackedRecord[6];
		this.chosenPositions = new int[4];
		this.chosenSamples = new int[4];
		this.cumulative = new int[6];
		this.sampleStars = new int[4][25];
		this.nameBuffer = new byte[4];
		this.presetName = new byte[4];
		this.charWidths = new int[4];
		this.elapsedTotal = 0;
		this.previousElapsed = 0;
		this.previousPlayTime = 0;
		this.excludedNotes = new int[256];
		this.savedAvatar = new int[10];
		this.sineTable = new int[256];
		this.cosineTable = new int[256];
		this.summaryValues = new int[10];
		this.summarySamples = new int[25];
		this.partScores = new int[4];
		this.partLevels = new int[4];
		this.debugCodeKeys = new int[4];
		this.scoreUploadPending = false;
		this.moreGamesPending = false;
		this.playingWhenHidden = false;
		this.resumePending = false;
		this.dialogOpen = false;
		this.showMemory = false;
		this.textBoxText = "";
		// OK-type command with priority 1; commandAction compares against this instance.
		this.okCommand = new Command("\u786e\u5b9a", 4, 1);
		this.cancelCommand = new Command("\u53d6\u6d88", 3, 1);
	}

	/**
	 * Draws a black caption strip at the bottom of the screen, with frame index of entry 14 beside
	 * the centre.
	 */
	public final void drawCaption(int index) {
		int x = this.screen.width / 2;
		int y = this.screen.height;
		// The strip is as tall as the larger of image 14 and a text line. For example, an 18 px
		// image and a 14 px line give an 18 px strip starting at height - 18.
		int captionHeight = DrawCanvas.max(this.screen.getHeight(14), DrawCanvas.getLineHeight());
		this.screen.fillBox(0, y - captionHeight, this.screen.width, captionHeight, 0, 0);
		int textY = y - captionHeight / 2;
		// While the game runs with a block loaded, the wrapped text is measured and the frame
		// moves right by half the width of string 471.
		if (this.gameRunning && this.screen.loadedBlock != -1) {
			this.screen.measureWrapped(x, textY, 16777215);
			x += DrawCanvas.stringWidth(471) / 2;
		}
		this.screen.drawEntry(14, index, 4, x + 5, textY, 10);
	}

	/**
	 * Builds everything in a fixed order: screen and layout first, then helpers, params from the
	 * header, tables, venues and saved progress, and finally frame 2. Returns false if the screen
	 * cannot load.
	 */
	public final boolean initGame(main app) {
		this.screen = new DrawCanvas();
		this.state = new SpriteLayout();
		// A failed load returns before any helper exists, so the engine must not be updated
		// afterwards.
		if (!this.screen.load(app)) {
			return false;
		}
		// Configures the layout for the full screen, with input unlocked and nothing marked dirty.
		SpriteLayout sprites = this.state;
		sprites.engine = this;
		sprites.frameFlags = 24;
		sprites.layoutMode = 0;
		sprites.viewWidth = this.screen.width;
		sprites.viewHeight = this.screen.height;
		sprites.inputLocked = false;
		sprites.dirty = false;
		// Creates the 60 layout items and 5 style slots the layout reuses for every screen.
		for (int i = 0; i < 60; i++) {
			sprites.items[i] = new Item();
		}
		for (int i = 0; i < 5; i++) {
			sprites.styleSlots[i] = new Item();
		}
		// The frame table is read only while frameData is null. stopGame clears it, so a later
		// initGame reads it again.
		if (sprites.frameData == null && sprites.engine.screen.reader.openSlot(910)) {
			byte[] header = new byte[124];
			sprites.engine.screen.reader.readBytes(header, 0, header.length);
			int total = 0;
			int pos = 0;
			// The 124-byte header holds 31 entries of 4 bytes: a little-endian 16-bit offset and a
			// little-endian 16-bit length.
			for (int k = 0; k < 31; k++) {
				// The offset is stored counting the header, so 124 is subtracted to make it
				// relative to frameData. For example, bytes 0x80 0x00 give 128 - 124 = 4.
				sprites.frameOffsets[k] = (header[pos] & 0xFF) + ((header[pos + 1] & 0xFF) << 8) - 124;
				pos += 2;
				// The lengths add up to the number of frame bytes that follow the header.
				total += (header[pos] & 0xFF) + ((header[pos + 1] & 0xFF) << 8);
				pos += 2;
			}
			sprites.frameData = new byte[total];
			sprites.engine.screen.reader.readBytes(sprites.frameData, 0, total);
			sprites.engine.screen.reader.close();
		}
		// Raises busyCount while loading, so render skips the layout until it drops back at the
		// end of this method.
		this.screen.busyCount++;
		this.career = new MixData();
		this.avatar = new MenuCursor(this);
		this.shop = new MenuPanel();
		this.mixer = new DeckControl();
		this.performance = new BattleState();
		this.gig = new Tracker();
		new EmptyHolder();
		// Clears slots 0 to 15 before the header fills them; slot 16 is left as allocated.
		for (int i = 0; i < 16; i++) {
			this.params[i] = 0;
		}
		// Reads 13 values, which stopGame writes back with the same count. Slot 5 == 1 sets ready,
		// and slots 1, 3 and 4 feed loadedBlock, tutorialSection and tutorialStage.
		this.screen.readHeader(this.params, 13);
		// Slot 5 set to 1 marks the sound as ready, which lets buildMidi start playback at once.
		this.screen.ready = this.params[5] == 1;
		this.screen.loadedBlock = this.params[1];
		this.tutorialSection = this.params[3];
		this.tutorialStage = this.params[4];
		// 16.16 fixed-point sine and cosine tables, 256 steps per full turn
		int[] cosTableA = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516, 65535, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608};
		int[] cosTableB = {65536, 65516, 65457, 65358, 65220, 65043, 64826, 64571, 64276, 63943, 63571, 63162, 62714, 62228, 61705, 61144, 60547, 59913, 59243, 58538, 57797, 57022, 56212, 55368, 54491, 53581, 52639, 51665, 50660, 49624, 48558, 47464, 46340, 45189, 44011, 42806, 41575, 40319, 39039, 37736, 36409, 35061, 33692, 32302, 30893, 29465, 28020, 26557, 25079, 23586, 22078, 20557, 19024, 17479, 15923, 14359, 12785, 11204, 9616, 8022, 6423, 4821, 3215, 1608, 0, -1608, -3215, -4821, -6423, -8022, -9616, -11204, -12785, -14359, -15923, -17479, -19024, -20557, -22078, -23586, -25079, -26557, -28020, -29465, -30893, -32302, -33692, -35061, -36409, -37736, -39039, -40319, -41575, -42806, -44011, -45189, -46340, -47464, -48558, -49624, -50660, -51665, -52639, -53581, -54491, -55368, -56212, -57022, -57797, -58538, -59243, -59913, -60547, -61144, -61705, -62228, -62714, -63162, -63571, -63943, -64276, -64571, -64826, -65043, -65220, -65358, -65457, -65516, -65535, -65516, -65457, -65358, -65220, -65043, -64826, -64571, -64276, -63943, -63571, -63162, -62714, -62228, -61705, -61144, -60547, -59913, -59243, -58538, -57797, -57022, -56212, -55368, -54491, -53581, -52639, -51665, -50660, -49624, -48558, -47464, -46340, -45189, -44011, -42806, -41575, -40319, -39039, -37736, -36409, -35061, -33692, -32302, -30893, -29465, -28020, -26557, -25079, -23586, -22078, -20557, -19024, -17479, -15923, -14359, -12785, -11204, -9616, -8022, -6423, -4821, -3215, -1608, 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52638, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516};
		// Both tables are copied so sineTable starts at 0 and cosineTable at 65536 for step 0.
		for (int i = 0; i < 256; i++) {
			this.sineTable[i] = cosTableA[i];
			this.cosineTable[i] = cosTableB[i];
		}
		this.playTime = 0;
		this.playing = false;
		// Beats per minute for each tempoIndex; buildMidi and the beat pulse on screen 14 divide
		// by these, so they must stay nonzero.
		this.tempos[0] = 70;
		this.tempos[1] = 95;
		this.tempos[2] = 115;
		this.tempos[3] = 140;
		this.tempoIndex = 2;
		this.slotListPos = this.screen.gfx.newPoint();
		this.textFieldRect = this.screen.gfx.newRect();
		// Variant group sizes; the loop below keeps running totals 5, 11, 15, 18, 22, 25.
		int[] spans = {5, 6, 4, 3, 4, 3};
		for (int i = 0; i < 6; i++) {
			this.cumulative[i] = spans[i] + (i > 0 ? this.cumulative[i - 1] : 0);
		}
		// Entry 1073 holds 25 rows of 4 bytes, one byte per part for each variant. They are stored
		// transposed as sampleStars[part][variant], and entryOffset moves one byte per read.
		if (this.screen.loadEntry(1073)) {
			for (int i = 0; i < 25; i++) {
				for (int k = 0; k < 4; k++) {
					this.sampleStars[k][i] = this.screen.entryData[this.screen.entryOffset++];
				}
			}
		}
		this.screen.selectFont(123);
		this.screen.selectFont(124);
		this.screen.selectFont(125);
		// Locks the entries listed here, which every screen keeps using.
		int[] resourceIds = {14, 15, 16, 17, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 23, 24};
		for (int i = 0; i < resourceIds.length; i++) {
			this.screen.lockEntry(resourceIds[i]);
		}
		AnimationPlayer cache = this.screen.cache;
		DrawCanvas draw = this.screen;

        // The shared animation slots are filled only once
        if (cache.count == 0) {
            // Pairs of animation id and opacity percent for the eight shared renderers. Renderer i
            // uses animation id - 122, so id 132 gives index 10.
            int[] b = {132, 100, 133, 100, 134, 100, -1, 100, 135, 80, 136, 80, 137, 65, 138, 65};
            for(int i = 0, m = 0; i < 8; i++) {
                cache.renderers[i] = null;

                // Percent becomes 0 to 255: 100 gives 255, 80 gives 204 and 65 gives 165. Only 255
                // is prepared as opaque.
                int alpha = b[m + 1] * 255 / 100;
                if (draw.prepareAnimation(b[m], alpha == 255)) {
                    cache.renderers[i] = draw.animations[b[m] - 122];
                }

                // A failed preparation leaves the renderer null, and that slot gets no limit.
                if (cache.renderers[i] != null) {
                    cache.renderers[i].limit = alpha;
                }

                m += 2;
            }

            // Twenty animation slots, each with four points, are created once and then reused.
            cache.count = 20;

            for(int i = 0;i < cache.count; i++) {
                cache.slots[i] = new AnimationSlot();
                cache.slots[i].drawPoint = draw.gfx.newPoint();
                cache.slots[i].second = draw.gfx.newPoint();
                cache.slots[i].third = draw.gfx.newPoint();
                cache.slots[i].fourth = draw.gfx.newPoint();
            }
        }

        // Every slot starts inactive on each initGame, even when the slots already existed.
        for(int n = 0; n < cache.count; n++) {
            cache.slots[n].active = false;
        }

		Tracker tracker = this.gig;
		tracker.channelState = new PlayerPanel();
		// Entry 1074 supplies ten slot targets and then layout points for rows 2 to 10, two per
		// row. Each coordinate takes 4 bytes, 224 bytes in all.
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
		// Six animators for the screen 5 and 10 displays, each with its own draw position.
		for (int i = 0; i < 6; i++) {
			tracker.slots[i] = new Animator();
			tracker.slotPos[i] = draw.gfx.newPoint();
		}
		// Base periods per animator source. Screen 5 divides them by tempoIndex + 1, so 500 at
		// tempoIndex 2 gives 166.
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
		this.mixer.mode = 0;
		this.performance.init(this.screen);
		// Forty track buffers; screen 16 hides its new-entry row once career.count reaches 40.
		for (int i = 0; i < 40; i++) {
			this.career.tracks[i] = new RecordBuffer();
		}
		this.elapsedTotal = 0;
		this.previousElapsed = 0;
		// No excluded notes until buildMidi reads a part's text event.
		this.excludedNotes[0] = 0;
		this.savedFocusIndex = -1;
		this.animStep = -1;
		this.scoreUploadPending = false;
		this.moreGamesPending = false;
		this.resumePending = false;
		// -1 marks that no dialog portrait image is loaded.
		this.loadedCategory = -1;
		this.debugCodeIndex = 0;
		this.cheatKeyMask = 0;
		// Key masks of the sequence that opens screen 29, copied into debugCodeKeys.
		int[] frameDurations = {64, 256, 16384, 4096};
		for (int i = 0; i < 4; i++) {
			this.debugCodeKeys[i] = frameDurations[i];
		}
		int[] unitData = {0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 75, 214, 7, 1, -1, 4, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 63, 0, 144, 288, 0, -1, 2, 3, 8, 0, 1, 7, 15, 15, 0, 0, 0, 0, 0, 0, 63, 0, 36, 347, -1, -1, -1, 1, 12, 1, 1, 11, 20, 10, 0, 0, 0, 0, 0, 0, 63, 0, 215, 333, 4, -1, 1, 10, 25, 2, 1, 17, 10, 20, 0, 0, 0, 0, 0, 0, 63, 1, 235, 225, 6, 3, 0, -1, 15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5, 0, 63, 5, 155, 10, -1, 6, 9, 8, 15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 5, 0, 63, 3, 247, 116, 5, 4, 7, 8, 30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 7, 3, 63, 2, 70, 114, 9, 0, -1, 6, 18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7, 3, 63, 4, 325, 21, -1, 6, 5, -1, 22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10, 63, 0, 33, 18, -1, 7, -1, 5, 26, 8, 1, 6, 10, 10, 10, 10, 10, 10, 20, 20, 63, 0, 321, 361, -1, -1, 3, -1};
		// Each boss takes 12 values: kind, level, state, 6 codes, 2 pair values and param. 6
		// harder venues × 12 = 72 entries.
		int[] bossData = {16, 1, 0, 10, 5, 10, 5, 10, 5, 0, 0, 21, 12, 2, 0, 5, 20, 5, 5, 5, 5, 0, 0, 2, 16, 3, 0, 5, 10, 5, 10, 5, 10, 5, 0, 42, 12, 3, 0, 5, 5, 5, 20, 5, 5, 5, 0, 8, 15, 5, 0, 5, 5, 22, 5, 5, 5, 5, 5, 63, 15, 5, 0, 5, 5, 5, 5, 22, 5, 5, 5, 16};
		// unitData is read 20 values per venue. Kind, level, state, the six codes, the pair and
		// slot go into the template, while count, step, the owner point and the four values go
		// straight into the live record, where copyTemplates never overwrites them.
		int unitIndex = 0;
		for (int i = 0; i < 11; i++) {
			this.venueTemplates[i] = new PackedRecord();
			this.venues[i] = new PackedRecord();

			this.venueTemplates[i].owner = this.screen.gfx.newPoint();
			this.venues[i].owner = this.screen.gfx.newPoint();

			this.venueTemplates[i].kind = (byte) unitData[unitIndex++];
			this.venueTemplates[i].level = (byte) unitData[unitIndex++];
			this.venueTemplates[i].state = (byte) unitData[unitIndex++];
			this.venues[i].count = (byte) unitData[unitIndex++];
			for (int k = 0; k < 6; k++) {
				this.venueTemplates[i].codes[k] = (byte) unitData[unitIndex++];
			}
			this.venueTemplates[i].pair[0] = (byte) unitData[unitIndex++];
			this.venueTemplates[i].pair[1] = (byte) unitData[unitIndex++];
			this.venueTemplates[i].slot = (byte) unitData[unitIndex++];
			this.venues[i].step = (byte) unitData[unitIndex++];

			this.venues[i].owner.x = unitData[unitIndex++];
			this.venues[i].owner.y = unitData[unitIndex++];

			for (int k = 0; k < 4; k++) {
				this.venues[i].values[k] = (byte) unitData[unitIndex++];
			}
		}
		// Fills the live records from the templates and sets the starting rank: 128 for records 4
		// and 7 and 0 for the rest.
		this.copyTemplates();
		int bossIndex = 0;
		// Six records of 12 values each; only the template-style fields are set.
		for (int i = 0; i < 6; i++) {
			this.harderVenues[i] = new PackedRecord();
			this.harderVenues[i].owner = this.screen.gfx.newPoint();
			this.harderVenues[i].kind = (byte) bossData[bossIndex++];
			this.harderVenues[i].level = (byte) bossData[bossIndex++];
			this.harderVenues[i].state = (byte) bossData[bossIndex++];
			for (int m = 0; m < 6; m++) {
				this.harderVenues[i].codes[m] = (byte) bossData[bossIndex++];
			}
			this.harderVenues[i].pair[0] = (byte) bossData[bossIndex++];
			this.harderVenues[i].pair[1] = (byte) bossData[bossIndex++];
			this.harderVenues[i].slot = (byte) bossData[bossIndex++];
		}
		this.avatar.loadLayout();
		// When slot 911 holds no tracks, default tracks are read from 912 and given default part
		// choices.
		if (this.career.readTracks(this.screen, 911) == -1) {
			this.assignDefaultCosts();
		}
		// When no saved career can be read, resetSong builds a fresh one and writes it out.
		if (!this.career.readSaved(this.screen, this.venues)) {
			this.resetSong();
		}
		this.screen.busyCount--;
		if (this.screen.loadedBlock == -1) {
			this.params[1] = 0;
			if (this.params[1] != -1) {
				this.screen.loadedBlock = this.params[1];
			}
		}
		// Whatever the header held, loadedBlock and params[1] both leave initGame as 0, so the next
		// stopGame saves 0 in slot 1.
		this.screen.loadedBlock = 0;
		this.params[1] = 0;

		// Opens frame 2 as the first screen, then marks the game as running.
		state.play(2);
		gameRunning = true;

		return this.gameRunning;
	}

	/**
	 * Ends the game: saves the 13 header values, hides the avatar, stops the layout pass and frees
	 * the frame table and screen resources.
	 */
	public final void stopGame() {
		this.gameRunning = false;
		// Saves the same 13 values initGame reads, including the tutorial section and stage in
		// slots 3 and 4.
		this.screen.writeHeader(this.params, 13);
		this.avatar.hide(this.screen);
		SpriteLayout layout;
		(layout = this.state).layoutMode = 0;
		// Clearing frameData makes the next initGame read the frame table again.
		layout.frameData = null;
		this.screen.unload();
	}


	/** Advances the current screen by the elapsed milliseconds; returns whether the canvas is still active. */
	public final boolean update(int elapsedMs) {
		// Keys are updated first, so every check below sees this frame's presses.
		this.screen.updateKeys(elapsedMs);
		// Each press of key 0x8000 toggles the memory overlay.
		if (this.screen.isPressed(0x8000)) {
			this.showMemory = !this.showMemory;
		}
		// A back action on frame 4 or 5 rebuilds playback. Otherwise it opens frame 9 and records
		// the current frame in backTargets[9].
		if (this.resumePending) {
			this.resumePending = false;
			// On frame 4 or 5 the music is rebuilt at full velocity instead of opening the pause
			// frame 9.
			if (this.state.frameIndex == 4 || this.state.frameIndex == 5) {
				this.buildMidi(true);
			} else {
				this.state.backTargets[9] = this.state.frameIndex;
				this.state.play(9);
			}
			// Keys are cleared so the press that came with the resume is not handled again.
			this.screen.resetKeys();
		}
		// The old totals are saved before adding this frame's time, so smoothCoord and the miss
		// check measure exactly this frame.
		this.previousElapsed = this.elapsedTotal;
		this.previousPlayTime = this.playTime;
		this.elapsedTotal += elapsedMs;
		this.playTime += elapsedMs;
		// Frame 5 loops: once playing passes duration, the same mix is rebuilt and restarted from
		// 0.
		if (this.state.frameIndex == 5) {
			if (this.playing && this.playTime > this.duration) {
				this.buildMidi(true);
			}
		} else if (this.playTime >= this.duration && this.duration > 0) {
			if (this.playing) {
				// With full velocity the counter restarts, which loops the timing. Otherwise
				// playback stops and the media state drops to 0.
				if (this.fullVelocity) {
					this.playTime = 0;
				} else {
					this.screen.gfx.mediaState = 0;
					this.playing = false;
					this.playTime = 0;
				}
			} else {
				this.screen.gfx.mediaState = 0;
			}
		}
		if (this.state.frameIndex == 10) {
			// Frame 10 advances each active animator by the raw frame time.
			for (int slot = 0; slot < this.gig.slotCount; slot++) {
				this.gig.slots[slot].advance(elapsedMs);
			}
		} else if (this.state.frameIndex == 14 && this.performance.lastValue == 2) {
			// The meter maps cursor 0 to 300 onto 0 to 61, clamped to 2 to 61. For example, cursor
			// 150 gives 150 * 61 / 300 = 30.
			int staged = this.performance.cursor * 61 / 300;
			this.performance.meterLevels[this.performance.slot] = DrawCanvas.max(DrawCanvas.min(staged, 61), 2);
			// The grade starts at 301 each frame; the scan below can raise it to 304 when a note
			// sits inside the window.
			this.performance.total = 301;
			this.performance.active = false;
			// Scans from the first step not yet passed (delay) to the last built step.
			int scanIdx = this.performance.delay;
			int scanCount = this.performance.stepCount;
			while (scanIdx < scanCount) {
				this.performance.extra = scanIdx++;
				int column = this.performance.history[this.performance.extra];
				// Negative history entries are skipped. Scanning stops for the pass while the
				// playTime is under 2000.
				if (column < 0) continue;
				if (this.playTime < 2000) break;
				boolean hasTiming = this.performance.timings[this.performance.extra] >= 2;
				// paused is true only on the scan step where a hold step (timing 2 or more)
				// follows a step that was not a hold; active keeps whether the latest scanned step
				// is a hold.
				this.performance.paused = !this.performance.active && hasTiming;
				this.performance.active = hasTiming;
				// Distance is measured in 20 ms steps and truncated before abs. For example,
				// column 1250 with playTime 1000 gives 12, which is outside the window of 10.
				int distance = DrawCanvas.abs((column - this.playTime) / 20);
				if (distance <= 10) {
					this.performance.total = 304;
					break;
				}
				if (distance <= 10) {
					this.performance.total = 303;
					break;
				}
				if (distance <= 10) {
					this.performance.total = 302;
					break;
				}
				if (column > this.playTime) {
					this.performance.total = 301;
					break;
				}
				// A plain note that is not a hold middle, is not hidden by penalty, and was still
				// no more than about 10 steps ahead of the previous frame's time has just slipped
				// out of the window. It queues grade 300, and the scan goes on to later steps.
				if (this.performance.timings[this.performance.extra] != 2
				    && column >= this.performance.penalty
				    && (column - this.previousPlayTime) / 20 + 10 >= 0) {
					this.pendingGrade = 300;
				}
			}
			// Work on a hold stops when key 1040 is released or the scan is no longer inside a
			// hold.
			if (!screen.isHeld(1040) || !this.performance.active) {
				this.performance.working = false;
			}
			// Advances the shared effect animations only on this screen.
			this.screen.cache.advance(elapsedMs);
		}
		SpriteLayout layout = this.state;
		int clampedElapsed = elapsedMs;
		/*  ---- layout pass: items, input and scrolling  ----  */
		if (layout.layoutMode != 0) {
			// The layout pass sees at most 100 ms per frame, so a stall does not jump animations
			// forward.
			if (elapsedMs > 100) {
				clampedElapsed = 100;
			}
			layout.elapsedTicks = clampedElapsed;
			// Mode 1 spends one pass with zero time and then becomes mode 2, the entry animation.
			if (layout.layoutMode == 1) {
				layout.elapsedTicks = 0;
				layout.layoutMode = 2;
			}
			// Items get key input only in mode 4 and only on frames with a new press.
			boolean hasInput = layout.layoutMode == 4 && layout.engine.screen.pressedKeys != 0;
			int activeInputMask;
			// beginStep locks input while a dialog runs, so no item reacts to keys until advance
			// unlocks it.
			if (layout.inputLocked) {
				activeInputMask = 0;
			} else {
				int pressed = 0;
				int pressedInput = layout.engine.screen.pressedKeys;
				int heldMask = layout.engine.screen.heldKeys;
				// Builds the item action mask: 0x1 primary, 0x2 secondary, 0x4 next, 0x8 previous,
				// 0x10 increment, 0x20 decrement. The repeatable 0x100 and 0x200 bits are added
				// below.
				if ((pressedInput & layout.primaryKeyMask) != 0) pressed = 0x001;
				if ((pressedInput & layout.secondaryKeyMask) != 0) pressed |= 0x002;
				if ((pressedInput & layout.nextKeyMask) != 0) pressed |= 0x004;
				if ((pressedInput & layout.prevKeyMask) != 0) pressed |= 0x008;
				if ((pressedInput & layout.incrementKeyMask) != 0) pressed |= 0x010;
				if ((pressedInput & layout.decrementKeyMask) != 0) pressed |= 0x020;
				// With layout.firstPass, the action bits 0x200 and 0x100 fire only on the press. Otherwise
				// they fire while the key is held.
				if (layout.firstPass) {
					/* action keys react to the press edge, not to holding */
					if ((pressedInput & layout.nextKeyMask) != 0) pressed |= 0x200;
					if ((pressedInput & layout.prevKeyMask) != 0) pressed |= 0x100;
				} else {
					if ((heldMask & layout.nextKeyMask) != 0) pressed |= 0x200;
					if ((heldMask & layout.prevKeyMask) != 0) pressed |= 0x100;
				}
				activeInputMask = pressed;
			}
			layout.animatingCount = 0;
			for (int z = 0; z < layout.itemCount; ++z) {
				Item item = layout.items[z];
				// handleEvent sets flags 6 to remove an item from a screen; such items get no
				// events, updates or drawing.
				if ((item.flags & 6) == 6) continue;
				// Buttons of kind 1 and 2 carry status bit 4 while input is unlocked; render skips
				// them without it.
				if (item.kind == 1 || item.kind == 2) {
					if (layout.inputLocked) {
						item.status &= ~4;
					} else {
						item.status |= 4;
					}
				}
				// On the first pass a text list stops the screen's key repeat.
				if (item.kind == 10 && layout.firstPass) {
					layout.engine.screen.repeatTimer = -1;
				}
				// Event 1 runs for every item every frame before the item updates; handlers use it
				// to show or hide items through flag 4.
				layout.engine.handleEvent(layout.frameIndex, z, 1);
				// Flag 16 asks for the item to be placed again, and is cleared once that is done.
				if ((item.flags & 16) == 16) {
					item.flags &= ~16;
					layout.positionItem(item);
				}
				// The focus marker (kind 7) is shown only in mode 4, with a focused item, and
				// while the marker is not disabled (flag 2).
				if (item.kind == 7) {
					if (layout.layoutMode == 4 && layout.focusIndex > -1 && (item.flags & 2) == 0) {
						item.flags &= ~4;
					} else {
						item.flags |= 4;
					}
				}
				if ((item.status & 4) == 4 && (layout.frameFlags & 4) == 0) {
					item.status &= ~4;
				}
				// Items with placeFlags 4 cycle their frame: every scrollRange ms valueIndex moves
				// on and wraps to 0. For example, scrollRange 200 and three frames show 0, 1, 2,
				// 0.
				if ((item.placeFlags & 4) == 4) {
					item.scrollPos += layout.elapsedTicks;
					if (item.scrollPos > item.scrollRange) {
						item.scrollPos -= item.scrollRange;
						++item.valueIndex;
						if (item.valueIndex >= item.valueCount) {
							item.valueIndex = 0;
						}
					}
				}
				// Hidden items (flag 4) still cycle above, but get no input or update.
				if ((item.flags & 4) == 4) continue;
				// 768 covers the 0x100 and 0x200 repeat bits, so items using held keys also react
				// without a new press.
				if ((hasInput || (item.actionFlags & 768) != 0) && item.actionFlags != 0 && item.kind != 3) {
					layout.applyEffect(z, activeInputMask, 0);
				}
				layout.updateItem(z);
			}
			// The focused item also gets the keys, unless the layout is leaving (mode 8).
			if (hasInput && layout.focusIndex > -1 && layout.layoutMode != 8
			    && layout.items[layout.focusIndex].actionFlags != 0) {
				layout.applyEffect(layout.focusIndex, activeInputMask, 0);
			}
			// The scroll easing timer counts down and stops at 0.
			layout.scrollTimer -= layout.elapsedTicks;
			if (layout.scrollTimer < 0) {
				layout.scrollTimer = 0;
			}
			// Event 8 is the once-per-frame screen update, sent only while the screen is
			// interactive (mode 4).
			if (layout.layoutMode == 4) {
				layout.engine.handleEvent(layout.frameIndex, 0, 8);
			}
			// Layout moves on only once animatingCount is no longer positive after the item loop.
			// Mode 2 either transitions or enters mode 4 with focus on item 0.
			if (layout.animatingCount <= 0) {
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
						if (layout.selectedItemIndex > -1) {
							Item lastItem = layout.items[layout.selectedItemIndex];
							// The selected item's value goes into the params slot named by its
							// varIndex.
							layout.engine.params[lastItem.varIndex] = lastItem.valueIndex;
						}
						for (int z = 0; z < layout.itemCount; ++z) {
							Item item = layout.items[z];
							// Only image items (ids 0 to 121) not marked to keep their image
							// (placeFlags 2) release their frames.
							if (item.resourceId < 0 || item.resourceId > 121 || (item.placeFlags & 2) != 0) continue;
							for (int k = 0; k < item.valueCount; ++k) {
								layout.engine.screen.releaseImage(item.resourceId + k);
							}
						}
						layout.engine.handleEvent(layout.frameIndex, 0, 16);
						// If the handler cleared the mode or there is no target, the layout stays
						// stopped instead of building the next frame.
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
		// params[15] of 1 ends the canvas. Nothing here sets gameRunning back to true.
		if (this.params[15] == 1) {
			this.gameRunning = false;
		}
		return this.gameRunning;
	}

	/** Draws the current screen layout. */
	public final void render() {
		// Frames 5 and 10 draw their animators before the layout; frame 10 also draws its backdrop
		// and counters.
		if (this.state.frameIndex == 10 || this.state.frameIndex == 5) {
			if (this.state.frameIndex == 10) {
				Tracker tracker = this.gig;
				DrawCanvas screenRef = this.screen;
				// The backdrop is two images, each drawn and then mirrored beside itself. The rest
				// of the screen below them is filled: with images 100 px tall, the fill starts at
				// y 198.
				int imageWidth = screenRef.getWidth(tracker.backdropImageId);
				int imageHeight = screenRef.getHeight(tracker.backdropImageId);
				screenRef.drawAnchored(tracker.backdropImageId, 0, 0, 9);
				screenRef.drawMirrored(tracker.backdropImageId, imageWidth, 0);
				screenRef.drawAnchored(tracker.backdropImageId + 1, 0, imageHeight, 9);
				screenRef.drawMirrored(tracker.backdropImageId + 1, imageWidth, imageHeight);
				screenRef.fillBox(0, (imageHeight << 1) - 2, screenRef.width,
						screenRef.height - (imageHeight << 1) + 3, 0, 997713);
				screenRef.cache.render(screenRef);
				// Each counter with a positive count picks one of three frames, changing every
				// second and staggered by slot.
				for (int slot = 0; slot < 8; slot++) {
					if (tracker.counts[slot] > 0) {
						screenRef.drawEntry(-1 + tracker.counts[slot] - 1,
								(tracker.frameTime / 1000 + slot) % 3, 3,
								tracker.drawPositions[slot].x,
								tracker.drawPositions[slot].y, 20);
					}
				}
			}
			Tracker tracker = this.gig;
			DrawCanvas screenRef = this.screen;
			for (int i = 0; i < tracker.slotCount; i++) {
				tracker.slots[i].render(screenRef, tracker.slotPos[i].x, tracker.slotPos[i].y);
			}
		}
		SpriteLayout layout = this.state;
		// clipDirty records that an item changed the clip, so it is reset before the next item.
		layout.clipDirty = false;
		// A nonzero screen.busyCount skips drawing the whole layout.
		if (layout.engine.screen.busyCount == 0) {
			// This file calls clipTo(0, 0, 0, 0) to undo an earlier clip, as here before the item
			// loop.
			layout.engine.screen.clipTo(0, 0, 0, 0);
			// Frame flag 2 asks for a background fill before the items.
			if ((layout.frameFlags & 2) == 2) {
				layout.engine.screen.fillBackground(layout.backdropColor);
			}
			for (int i = 0; i < layout.itemCount; ++i) {
				Item item = layout.items[i];
				if (layout.clipDirty) {
					layout.engine.screen.clipTo(0, 0, 0, 0);
					layout.clipDirty = false;
				}
				// Items with flag 8 and no pending reposition (flag 16) are skipped entirely.
				if ((item.flags & 0x18) == 8) continue;
				// The pending-reposition flag is read and cleared here, and the item is placed
				// again below once its kind is known.
				boolean wasDirty = (item.flags & 16) == 16;
				item.flags &= ~16;
				// Kind 8 and 9 items are hidden unless bit 1 or bit 2 of scrollArrowFlags is set. The text
				// list sets bit 1 when it is scrolled past its first line and bit 2 when lines
				// remain below. Items ordered before the list see the value from the previous
				// render.
				if (item.kind == 8) {
					item.flags |= 4;
					if ((layout.scrollArrowFlags & 1) == 1) {
						item.flags &= ~4;
					}
				} else if (item.kind == 9) {
					item.flags |= 4;
					if ((layout.scrollArrowFlags & 2) == 2) {
						item.flags &= ~4;
					}
				}
				if (item.kind == 7) {
					if (layout.focusIndex <= -1) continue;
					/* position relative to the focused item */
					Item focused = layout.items[layout.focusIndex];
					if ((focused.status & 1) == 1) {
						item.flags |= 4;
					} else {
						// Anchor bit 8 places the item left of the focused item and bit 32 places
						// it to the right, with bit 64 placing it inside that edge instead. With
						// neither bit it is centred. For example, focused drawX 50, width 40 and item width
						// 10 give 65.
						if ((item.savedAnchor & 8) == 8) {
							if ((item.savedAnchor & 64) == 64) {
								item.posX = (short)(focused.drawX - item.marginX);
							} else {
								item.posX = (short)(focused.drawX - (item.marginX + item.width));
							}
						} else if ((item.savedAnchor & 32) == 32) {
							if ((item.savedAnchor & 64) == 64) {
								item.posX = (short)(focused.drawX + item.marginX - item.width);
							} else {
								item.posX = (short)(focused.drawX + focused.width + item.marginX);
							}
						} else {
							item.posX = (short)(focused.drawX + (focused.width >> 1) - (item.width >> 1));
						}
						if ((item.savedAnchor & 1) == 1) {
							item.posY = (short)(focused.drawY + item.marginY);
						} else if ((item.savedAnchor & 4) == 4) {
							item.posY = (short)(focused.drawY + focused.height + item.marginY);
						} else {
							item.posY = (short)(focused.drawY + (focused.height >> 1)
									- ((item.height >> 1) - item.marginY));
						}
						// Markers follow the scroll ease. For example, scrollTimer 125 and
						// scrollDelta 20 lift the marker 10 px.
						item.posY -= layout.scrollTimer * layout.scrollDelta / 250;
						// When fromX lies outside the view, fromY copies posY so the marker's
						// lower edge moves with it.
						if (item.fromX < 0 || item.fromX >= layout.viewWidth) {
							item.fromY = item.posY;
						}
					}
				}
				if ((item.flags & 4) == 4) continue;
				// fromX and fromY act as inclusive right and bottom edges, hence the +1 on each
				// size.
				if ((item.flags & 1) == 1) {
					layout.engine.handleEvent(layout.frameIndex, i, 1024);
					layout.engine.screen.fillBox(item.posX, item.posY,
							item.fromX - item.posX + 1, item.fromY - item.posY + 1, 0,
							item.color);
				} else if (item.resourceId >= 0 && item.resourceId <= 121) {
					// Buttons are not drawn while input is locked (status bit 4 clear).
					if ((item.kind == 1 || item.kind == 2) && (item.status & 4) == 0)
						continue;
					if (wasDirty) {
						layout.positionItem(item);
					}
					// Status bit 1 hides the image.
					if ((item.status & 1) == 1) continue;
					// Status bit 8 clips the image to its own box; a zero-sized box or a failed
					// clip skips it.
					if ((item.status & 8) == 8) {
						layout.clipDirty = true;
						if (item.width == 0
						    || item.height == 0
						    || !layout.engine.screen.clipTo(
						            item.drawX, item.drawY,
						            item.width, item.height)) {
							continue;
						}
					}
					// Event 1024 runs just before drawing, so a handler can move the item or set a
					// clip for it.
					layout.engine.handleEvent(layout.frameIndex, i, 1024);
					if ((item.flags & 16) == 16) {
						layout.positionItem(item);
						item.flags &= ~16;
					}
					// A multi-frame strip is drawn shifted left by valueIndex*width. For
					// example, frame 2, width 30 and drawX 100 draw at 40.
					if (item.valueCount > 1 && (item.actionFlags & 16384) == 0) {
						layout.drawId = item.resourceId;
						layout.drawLeft = (short)(item.drawX
								- item.valueIndex * item.width);
						layout.drawTop = item.drawY;
					} else {
						layout.drawId = (short)(item.resourceId + item.valueIndex);
						layout.drawLeft = item.drawX;
						layout.drawTop = item.drawY;
					}
					// Items at or below y 308 swap sides: one at x 0 moves to 209, and one at 209
					// or more moves to 0.
					if (layout.drawLeft == 0
					    && layout.drawTop >= 308) {
						layout.drawLeft = 209;
					} else if (layout.drawLeft >= 209
					           && layout.drawTop >= 308) {
						layout.drawLeft = 0;
					}
					// Images 79 and 85 are drawn 8 px lower than their layout place.
					if (layout.drawId == 79
					    || layout.drawId == 85) {
						layout.drawTop += 8;
					}
					if (layout.drawId != 0) {
						layout.engine.screen.drawAt(layout.drawId,
								layout.drawLeft, layout.drawTop,
								item.size, 9, false);
					}
					// Image 118 gets an overlay image loaded on first use. A failed load leaves it
					// null, so loading is tried again on later frames.
					if (layout.drawId == 118) {
						if (layout.selectionBoxImage == null) {
							try {
								layout.selectionBoxImage = Image.createImage("/cs_selection_box.png");
							} catch (IOException e) {
							}
						}
						if (layout.selectionBoxImage != null) {
							layout.engine.screen.gfx.graphics.drawImage(
									layout.selectionBoxImage, layout.drawLeft,
									layout.drawTop, 0);
						}
					}
					if (layout.drawId == 29) {
						if (layout.backdropImage == null) {
							try {
								layout.backdropImage = Image.createImage("/backdrop.png");
							} catch (IOException e) {
							}
						}
						if (layout.backdropImage != null) {
							layout.engine.screen.gfx.graphics.drawImage(
									layout.backdropImage, layout.drawLeft,
									layout.drawTop, 0);
						}
					} else if (layout.drawId == 4) {
						if (layout.cursorImage == null) {
							try {
								layout.cursorImage = Image.createImage("/cursor.png");
							} catch (IOException e) {
							}
						}
						if (layout.cursorImage != null) {
							layout.engine.screen.gfx.graphics.setClip(layout.drawLeft,
									layout.drawTop - 4,
									layout.cursorImage.getWidth(),
									layout.cursorImage.getHeight());
							layout.engine.screen.gfx.graphics.drawImage(layout.cursorImage,
									layout.drawLeft,
									layout.drawTop - 4, 0);
						}
					}
					// A focused item with placeFlags 8 gets a two-pixel border in the focus
					// colour.
					if ((item.placeFlags & 8) == 8 && (item.status & 2) == 2) {
						layout.engine.screen.drawBox(item.drawX,
								item.drawY,
								item.drawX + item.width - 1,
								item.drawY + item.height - 1,
								layout.focusBorderColor);
						layout.engine.screen.drawBox(item.drawX + 1,
								item.drawY + 1,
								item.drawX + item.width - 2,
								item.drawY + item.height - 2,
								layout.focusBorderColor);
					}
					// placeFlags 1 marks an image drawn once: its frame is released and the item
					// hidden after this draw.
					if ((item.placeFlags & 1) == 1) {
						layout.engine.screen.releaseImage(item.resourceId);
						item.flags |= 4;
					}
				} else if (item.resourceId >= 139 && item.resourceId <= 920) {
					if ((item.kind == 1 || item.kind == 2) && (item.status & 4) == 0) {
						continue;
					}
					// A text item uses the disabled font, the focus font or its own font. A change
					// of font, like a pending reposition, places it again.
					short previousFrame = item.activeFont;
					if ((item.flags & 2) == 2) {
						item.activeFont = layout.disabledFont;
					} else if ((item.status & 2) == 2) {
						item.activeFont = layout.focusFont;
					} else {
						item.activeFont = item.font;
					}
					layout.engine.screen.selectFont(item.activeFont);
					if (wasDirty | (item.activeFont != previousFrame)) {
						layout.positionItem(item);
					}
					// Kind 10 draws a scrolling list of text entries from resourceId up to
					// resourceId + valueCount - 1, starting at entry valueIndex.
					if (item.kind == 10) {
						/* multi-line text list */
						layout.drawId = 0;
						layout.drawLeft = item.posX;
						layout.drawTop = item.posY;
						layout.drawColor = layout.itemColor(item);
						int scrollFlags = 0;
						if (item.valueIndex > 0) {
							scrollFlags = 1;
						}
						int index = 0;
						int widthSum = 0;
						short spacing = (short)(
								layout.engine.screen.width
								+ item.marginY);
						// drawTop starts valueIndex line steps above posY, so entries above the
						// scroll position are skipped and only their height is added.
						layout.drawTop -= spacing * item.valueIndex;
						// layoutBottom is lowered to scrollY when scrollY is smaller, which bounds
						// the clip used below.
						if (layout.scrollY
						    < layout.layoutBottom) {
							layout.layoutBottom = layout.scrollY;
						}
						layout.engine.handleEvent(layout.frameIndex,
								i, 1024);
						if ((item.flags & 16) == 16) {
							layout.positionItem(item);
							item.flags &= ~16;
						}
						while (layout.drawId < item.valueCount) {
							int drawIndex;
							// Entries flagged with table bit 128 are formatted by event 128 into
							// text 918 and drawn from there; entry 445 is never treated this way.
							if ((drawIndex = item.resourceId
								       + layout.drawId)
								    != 445
							    && (layout.engine.screen.entryTable[item.resourceId
							                            + layout.drawId]
							               & 128) == 128) {
								// valueIndex briefly holds the entry number so the event 128
								// handler formats the right line, then it is restored.
								byte saved = item.valueIndex;
								item.valueIndex = (byte) layout.drawId;
								layout.engine.handleEvent(layout.frameIndex,
										i, 128);
								item.valueIndex = saved;
								drawIndex = 918;
							}
							widthSum = layout.engine.screen.measureEntry(
									drawIndex, widthSum,
									item.width,
									layout.engine.screen.currentFont);
							// Entries 397 to 442 are always drawn as a single piece, with no
							// width-based continuation.
							if (item.resourceId >= 397
							    && item.resourceId <= 442) {
								widthSum = -1;
							}
							boolean placed = false;
							int nextY = 0;
							// Only lines at or below the list top are drawn; earlier lines just
							// move drawTop down by one step.
							if (layout.drawTop >= item.posY) {
								if ((item.anchor & 48) != 0) {
									int textWidth = DrawCanvas.stringWidthOf(919);
									if ((item.anchor & 32) == 32) {
										layout.drawLeft = (short)(item.posX
												- textWidth);
									} else {
										layout.drawLeft = (short)(item.posX
												- (textWidth >> 1));
									}
								}
								placed = true;
								int col = item.resourceId + layout.drawId;
								// The list is clipped to 240 px wide and to one line step above
								// layoutBottom.
								layout.engine.screen.gfx.graphics.setClip(0, 0, 240,
										layout.layoutBottom - spacing);
								// Entries 445 to 449 are centred at x 120; the others start at
								// drawLeft.
								if (col >= 445
								    && col <= 449) {
									nextY = layout.engine.screen.layoutTextFull(
											drawIndex, 120,
											layout.drawTop,
											layout.drawColor,
											item.size, 17, 220);
								} else {
									nextY = layout.engine.screen.layoutTextFull(
											drawIndex,
											layout.drawLeft,
											layout.drawTop,
											layout.drawColor,
											item.size, 9, 220);
								}
							}
							// A drawn entry continues from the y its text layout returns, and the
							// next entry follows.
							if (placed) {
								layout.drawTop = (short) nextY;
								widthSum = -1;
							} else {
								layout.drawTop += spacing;
							}
							++index;
							if (widthSum == -1) {
								++layout.drawId;
								widthSum = 0;
							}
							// Drawing stops once the next line would reach y 280. If entries
							// remain, scroll bit 2 is set so the down arrow shows.
							if (layout.drawTop + spacing < 280)
								continue;
							if (layout.drawId < item.valueCount) {
								scrollFlags |= 2;
							}
							break;
						}
						// The number of lines handled is kept just above the current stack depth.
						layout.stack[layout.stackDepth + 1] = (byte) index;
						layout.scrollArrowFlags = scrollFlags;
					} else {
						layout.drawId = (short)(item.resourceId + item.valueIndex);
						// A single text entry flagged with bit 128 is formatted into 918 by event
						// 128, placed again and drawn from 918.
						if ((layout.engine.screen.entryTable[layout.drawId]
							       & 128) == 128) {
							layout.engine.handleEvent(layout.frameIndex,
									i, 128);
							layout.positionItem(item);
							layout.drawId = 918;
						}
						if ((item.status & 1) == 1) continue;
						layout.engine.handleEvent(layout.frameIndex,
								i, 1024);
						if ((item.flags & 16) == 16) {
							layout.positionItem(item);
							item.flags &= ~16;
						}
						// Buttons with an icon draw it centred on their box, one pixel lower.
						if ((item.kind == 1
						     || item.kind == 2)
						    && item.iconId > -1) {
							ImageEntry icon = layout.engine.screen
									.getImage(item.iconId);
							// The shift binds looser than the minus, so this is (image width -
							// frame width) / 2, which centres the image on the box. For example,
							// drawX 100, item width 20 and image width 30 give 95.
							int imageX = item.drawX
									- (icon.width - item.width >> 1);
							int imageY = item.drawY
									- (icon.height - item.height >> 1);
							layout.engine.screen.drawAt(item.iconId,
									imageX, imageY + 1, item.size, 9,
									false);
						}
						// Texts 287 to 290 are nudged vertically by -10, -6, -2 and +2.
						if (item.resourceId == 287) {
							item.drawY -= 10;
						} else if (item.resourceId == 288) {
							item.drawY -= 6;
						} else if (item.resourceId == 289) {
							item.drawY -= 2;
						} else if (item.resourceId == 290) {
							item.drawY += 2;
						}
						layout.drawLeft = item.drawX;
						layout.drawTop = item.drawY;
						// Texts 344 and 345 are drawn 5 px lower.
						if (layout.drawId == 345
						    || layout.drawId == 344) {
							layout.drawTop += 5;
						}
						layout.drawColor = layout.itemColor(item);
						if (item.resourceId == 463) {
							// The name row text is cut at its first space, and the rest replaces
							// the shared label. A text containing "Ho" or "Pop" gets a fixed
							// label; otherwise up to three bytes are kept, stopping at a zero or a
							// space.
							String str = main.strings[layout.drawId
									- 139];
							// The label goes to 918, so the item's own text stays as it was.
							layout.drawId = 918;
							int index = str.indexOf(" ") + 1;
							str = str.substring(index);
							System.out.println((new StringBuffer())
									.append("text[463]:").append(str)
									.toString());
							if (str.indexOf("Ho") > -1) {
								main.strings[layout.drawId - 139] =
										"\u6df7\u4e501";
							} else if (str.indexOf("Pop") > -1) {
								main.strings[layout.drawId - 139] =
										"\u6df7\u4e502";
							} else {
								byte nameBytes[] = str.getBytes();
								main.strings[layout.drawId - 139] =
										"";
								// At most three bytes of the name are kept. For example, "Track
								// Abcd" keeps "Abc".
								int maxChars = nameBytes.length > 3 ? 3 : nameBytes.length;
								for (int k = 0;
								     k < maxChars && nameBytes[k] != 0
								     && nameBytes[k] != 32; ++k) {
									StringBuffer s = (new StringBuffer())
											.append(main.strings[layout.drawId - 139]);
									char c = (char) nameBytes[k];
									main.strings[layout.drawId - 139] =
											s.append(c).toString();
								}
							}
						}
						// Text 917 drawn green between y 40 and 70 moves up 3 px.
						if (layout.drawId == 917
						    && layout.drawTop < 70
						    && layout.drawTop > 40
						    && layout.drawColor == 65280) {
							layout.drawTop -= 3;
						}
						// Colour 0 is drawn as white.
						if (layout.drawColor == 0) {
							layout.drawColor = 16777215;
						}
						if (layout.drawId == 280) {
							layout.drawTop -= 2;
						}
						boolean skipDraw = false;
						String str;
						// A name row whose label contains "/" is not drawn.
						if (item.resourceId == 463
						    && (str = main.strings[layout.drawId
									   - 139]) != null
						    && str.indexOf("/") != -1) {
							skipDraw = true;
						}
						if (!skipDraw) {
							// Without anchor bit 128 the text is drawn at its top-left corner with
							// no wrap width; with it, the item's anchor and width apply.
							if ((item.anchor & 128) == 0) {
								layout.engine.screen.layoutTextFull(layout.drawId,
										layout.drawLeft,
										layout.drawTop,
										layout.drawColor,
										item.size, 9, 0);
							} else {
								layout.engine.screen.layoutTextFull(layout.drawId,
										layout.drawLeft,
										layout.drawTop,
										layout.drawColor,
										item.size,
										item.anchor,
										item.width);
							}
						}
					}
				}
				// Event 2 runs after each item is drawn, so handlers draw over the item.
				layout.engine.handleEvent(layout.frameIndex, i, 2);
			}
			// Event 32 runs once after the whole layout is drawn.
			layout.engine.handleEvent(layout.frameIndex,
					0, 32);
		}
	}

	/**
	 * Forwards a key mask change from the platform to the screen's key state.
	 */
	public final void setKey(int mask, boolean on) {
		this.screen.addKey(mask, on);
	}

	/** Remembers whether music was playing, stops playback and resets the keys. */
	public final void suspendPlayback() {
		// Frame 9 never remembers playing, so a resume cannot reopen frame 9 from itself.
		this.playingWhenHidden = (this.playing || this.screen.gfx.mediaState == 2) && this.state.frameIndex != 9;
		// Stops and rewinds playback after noting whether it was playing.
		this.stopPlayback();
		this.screen.resetKeys();
	}

	/** Turns the remembered playing state into a pending resume and resets the keys. */
	public final void resumeAfterHide() {
		// The remembered value is consumed once by the next update.
		this.resumePending = this.playingWhenHidden;
		// Clears keys so the press that brought the canvas back is not handled.
		this.screen.resetKeys();
	}

	/** Restarts playTime once the sound is ready, starting any pending playback. */
	public final void startLoadedPlayback() {
		// Starts only when the screen is not 14 or a part is playing there, the time is not held
		// negative by the tutorial countdown, and the sound reports it has started.
		if ((this.state.frameIndex != 14
		     || this.performance.lastValue == 2)
		    && this.playTime >= 0
		    && this.screen.startLoadedSound()) {
			// A pending request from buildMidi becomes real playback only now.
			if (this.playPending) {
				this.playing = true;
				this.playPending = false;
			}
			this.playTime = 0;
		}
	}


    // Dispatches an event code of the screen with the given id to element i of the layout.
    final void handleEvent(int group, int i, int event) {
        // Event codes used by the handlers: 1 each frame per item, 2 after an item is drawn, 4 on
        // entering a screen, 8 once per frame while interactive, 16 on leaving, 64 when an item is
        // activated, 128 to format an entry's text into 918, 256 when items are set up, 512 for
        // the screen 14 board, 1024 just before an item is drawn, and 4096 after layout.
        Item item = state.items[i];
        switch (group) {
            // Screen 1: on leaving, a changed block choice in params[1] is loaded and the header
            // saved; during setup, params[1] of -1 redirects the kind 3 item to frame 2 and
            // removes kind 2 items.
            case 1:
                if (event == 16) {
                    if (screen.loadedBlock != params[1]) {
                        screen.loadBlock(params[1]);
                    }
                    screen.writeHeader(params, 13);
                    return;
                }
                if (event == 256) {
                    if (item.kind == 3) {
                        if (params[1] == -1) {
                            item.transitionTarget = 2;
                            return;
                        }
                        item.transitionTarget = -1;
                        return;
                    }
                    if (item.kind == 2 && params[1] == -1) {
                        item.flags |= 6;
                        return;
                    }
                }
                break;
            case 2:
                // Screen 2 opens the frame number stored in params[0] as soon as it is entered.
                if (event == 4) {
                    state.play(params[0]);
                    return;
                }
                break;
            case 3:
                if (event == 16) {
                    // Screen 3 takes the ready flag from params[5] when it closes.
                    screen.ready = params[5] == 1;
                    return;
                }
                break;
            case 4:
                if (event == 4) {
                    // Screen 4 plays variant 10 of every part at full velocity on entry.
                    mixSamples[0] = 10;
                    mixSamples[1] = 10;
                    mixSamples[2] = 10;
                    mixSamples[3] = 10;
                    buildMidi(true);
                    return;
                }
                // This test reduces to event 256 on item 2, which gets its animation mask cleared.
                if (event != 16 && event == 256 && item.resourceId == 2) {
                    item.animMask = 0;
                    return;
                }
                break;
            case 5:
                if (event == 4) {
                    int[] order = {0, 3, 4, 1, 2, 5};
                    for (int slot = 0; slot < 6; slot++) {
                        // Slot k shows source order[k], so the display order is 0, 3, 4, 1, 2, 5.
                        // Each slot's speed is its source weight divided by tempoIndex + 1:
                        // tempoIndex 2 runs at a third of the weight. Slots are spaced width / 7
                        // apart: with width 240, x is 34, 68 and so on up to 204.
                        int source = order[slot];
                        gig.slots[slot].start(screen, source + 126);
                        gig.slots[slot].setSequence(source);
                        gig.slots[slot].setPeriod(gig.weights[source] / (tempoIndex + 1));
                        gig.slotPos[slot].x = (slot + 1) * (screen.width / 7);
                        gig.slotPos[slot].y = screen.height - 20;
                    }
                    return;
                }
                // Leaving stops all six animators; each frame advances them with the layout's
                // clamped time.
                if (event == 16) {
                    for (int slot = 0; slot < 6; slot++) {
                        gig.slots[slot].stop();
                    }
                    break;
                }
                if (event == 8) {
                    for (int slot = 0; slot < 6; slot++) {
                        gig.slots[slot].advance(state.elapsedTicks);
                    }
                    break;
                }
                if (event == 2) {
                    // Item 3 draws the even animators first and the odd ones after, so the odd
                    // ones end up on top.
                    if (item.resourceId == 3) {
                        for (int slot = 0; slot < 6; slot += 2) {
                            gig.slots[slot].render(screen, gig.slotPos[slot].x, gig.slotPos[slot].y);
                        }
                        for (int slot = 1; slot < 6; slot += 2) {
                            gig.slots[slot].render(screen, gig.slotPos[slot].x, gig.slotPos[slot].y);
                        }
                    }
                    break;
                }
                if (event == 1 && item.resourceId == 150) {
                    if (state.layoutMode == 4) {
                        // The 0x4 flag toggles every 500 ms of elapsedTotal: 0 to 499 clears it and
                        // 500 to 999 sets it. Outside layoutMode 4, elapsedTotal is reset to 0
                        // instead.
                        if (elapsedTotal / 500 % 2 == 0) {
                            item.flags &= ~4;
                        } else {
                            item.flags |= 4;
                        }
                        // Any key stops the music and opens frame 6.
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
                // Screen 7 is the avatar editor, handled entirely by handleOptions.
                handleOptions(i, event);
                return;
            case 8:
                // Screen 8 lists the venue records. Tutorial handling runs first and, when it
                // handles the event, replaces everything below.
                if (!handleTutorial(group, i, event)) {
                    if (event == 4) {
                        state.dirty = true;
                        debugCodeIndex = 0;
                        // The selected record falls back to 0 when it was unset or when no scroll
                        // start was saved.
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
                        avatar.hide(screen);
                        return;
                    }
                    if (event == 256) {
                        if (item.kind == 3) {
                            // A record above career.mode shows text 165 and a finished record
                            // (rank bit 0x2) shows 164. The level check comes first.
                            int record = item.variableValue;
                            // A record above career.mode shows text 165. A record with rank bit 0x2
                            // shows 164. The level check comes first.
                            if (career.mode < venues[record].level) {
                                item.resourceId = 165;
                                return;
                            }
                            if ((venues[record].rank & 2) == 2) {
                                item.resourceId = 164;
                                return;
                            }
                        }
                        break;
                    }
                    if (event == 4096) {
                        // A saved focus in params[12] restores the scroll position saved on the
                        // last activation.
                        if (params[12] > -1) {
                            state.scrollTo(params[11], params[12]);
                            return;
                        }
                        break;
                    }
                    if (event == 8) {
                        Item focused = state.items[state.focusIndex];
                        // The focused row's record number is kept in params[10] every frame; any
                        // press is also checked against the four-key sequence.
                        params[10] = focused.variableValue;
                        if (screen.isPressed(-1)) {
                            processKeys();
                        }
                        return;
                    }
                    if (event == 1) {
                        if (item.kind == 1) {
                            int record = params[10];
                            // The item's flag 0x4 is cleared only when the focused record is
                            // within career.mode and rank bit 0x2 is clear; any other record sets
                            // it.
                            if (career.mode >= venues[record].level && (venues[record].rank & 2) != 2) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.resourceId == -2) {
                            int record;
                            // Records 0 and 1 never show a hint dialog here; any other record
                            // shows the hint its rank bits ask for.
                            if ((record = params[10]) != 0 && record != 1) {
                                // With no tracks in the order list, a queued 0x4 hint shows dialog
                                // 832, and confirming it clears bit 0x4 only.
                                if (career.unlockedCount == 0) {
                                    if ((venues[record].rank & 4) == 4) {
                                        if ((item.flags & 4) == 4) {
                                            item.scrollPos = 0;
                                            beginStep(832, -1);
                                            item.flags &= ~4;
                                            return;
                                        }
                                        if (screen.isPressed(1040)) {
                                            if (advance()) {
                                                venues[record].rank ^= 4;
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
                                // A queued track hint (bit 0x4) shows the record's hint dialog.
                                // Confirming it sets rank ^= 0xc, which clears 0x4 and sets 0x8,
                                // and the result is saved.
                                if ((venues[record].rank & 4) == 4) {
                                    if ((item.flags & 4) == 4) {
                                        item.scrollPos = 0;
                                        showTrackHint(record);
                                        // timer is stored as a byte, so the difference between
                                        // dialogEndStep and dialogStep is kept only modulo 256.
                                        item.variableValue = dialogEndStep;
                                        item.animTime = (byte) (item.variableValue - dialogStep);
                                        item.flags &= ~4;
                                        return;
                                    }
                                    if (screen.isPressed(1040)) {
                                        if (advance()) {
                                            venues[record].rank ^= 0xc;
                                            item.flags |= 4;
                                            career.writeSaved(screen, venues);
                                            return;
                                        }
                                        break;
                                    }
                                    updateScroll();
                                    return;
                                }
                                if ((venues[record].rank & 0x10) == 16) {
                                    if ((item.flags & 4) == 4) {
                                        item.scrollPos = 0;
                                        item.flags &= ~4;
                                        showTempoHint(record);
                                        item.variableValue = dialogEndStep;
                                        item.animTime = (byte) (item.variableValue - dialogStep);
                                        return;
                                    }
                                    // Once the 0x10 hint is confirmed, rank ^= 0x30 clears 0x10
                                    // and sets 0x20. Record 10 instead marks record 0's hints
                                    // done. Any other record moves the selection to the next
                                    // record. If the next record is still above career.mode it
                                    // steps back one; if its rank has 0x1 or 0x2 set it skips one
                                    // further. For example, from record 5: 6 if open, 4 if 6 is
                                    // level-locked, 7 if 6 is flagged.
                                    if (screen.isPressed(1040)) {
                                        if (advance()) {
                                            venues[record].rank ^= 0x30;
                                            item.flags |= 4;
                                            if (record == 10) {
                                                venues[0].rank &= ~0x14;
                                                venues[0].rank |= 0x28;
                                            } else {
                                                record++;
                                                if (career.mode < venues[record].level) {
                                                    record -= 2;
                                                } else if ((venues[record].rank & 3) != 0) {
                                                    record++;
                                                }
                                                params[10] = record;
                                            }
                                            career.writeSaved(screen, venues);
                                            return;
                                        }
                                        break;
                                    }
                                    updateScroll();
                                    return;
                                }
                                // With no hint queued, the dialog item stays hidden.
                                item.flags |= 4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (event == 128) {
                        // Formats the selected record's kind into text 918 for entries that ask
                        // for it.
                        screen.formatInt(918, item.resourceId, venues[params[10]].kind);
                        return;
                    }
                    if (event == 2) {
                        if (item.kind == 3) {
                            int record = item.variableValue;
                            // An open, unfinished, unlocked record with a positive count gets a
                            // marker icon 3 px right of its row.
                            if (state.layoutMode == 4 && (venues[record].rank & 3) == 0
                                    && career.mode >= venues[record].level && venues[record].count > 0) {
                                int iconX = item.drawX + item.width + 3;
                                screen.drawEntry(12, 1, 2, iconX, item.drawY, 9);
                            }
                        }
                        if (item.resourceId == -2) {
                            drawDialog(item.drawX, item.drawY, item.posX);
                            return;
                        }
                        break;
                    }
                    if (event == 64 && item.kind == 1) {
                        params[12] = state.focusIndex;
                        params[11] = state.focusStart;
                        int record;
                        // Records 0 and 1 have their own hint rules. Record 0 queues the 0x10 hint
                        // once career.mode reaches 8, unless 0x20 is already set. Otherwise it
                        // queues the 0x4 hint from mode 3, unless 0x8 is set. Record 1 queues the
                        // 0x4 hint while money is above 0.
                        if ((record = params[10]) == 0) {
                            item.transitionTarget = 16;
                            if (career.mode >= 8 && (venues[record].rank & 0x20) == 0) {
                                venues[record].rank |= 0x10;
                                return;
                            }
                            if (career.mode >= 3 && (venues[record].rank & 8) == 0) {
                                venues[record].rank |= 4;
                                return;
                            }
                            break;
                        }
                        if (record == 1) {
                            item.transitionTarget = 17;
                            if (career.funds > 0 && (venues[record].rank & 8) == 0) {
                                venues[record].rank |= 4;
                                return;
                            }
                            break;
                        }
                        // Other records open screen 10 only when unlocked and unfinished, with
                        // tracks in the order list, and once their 0x4 hint has been seen (or for
                        // record 2). Otherwise the 0x4 hint is queued and the screen stays.
                        if (career.mode >= venues[record].level && (venues[record].rank & 0x12) == 0) {
                            if (career.unlockedCount == 0) {
                                venues[record].rank |= 4;
                                item.transitionTarget = 0;
                                return;
                            }
                            if ((venues[record].rank & 8) != 8 && record != 2) {
                                venues[record].rank |= 4;
                                item.transitionTarget = 0;
                                return;
                            }
                            career.writeSaved(screen, venues);
                            item.transitionTarget = 10;
                            return;
                        }
                        item.transitionTarget = 0;
                        return;
                    }
                }
                break;
            // Screen 9 is the pause menu. backTargets[9] holds the screen that opened it, and the
            // options below depend on that.
            case 9:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    // Returning to screen 10 marks a restart, so that screen keeps its cursor rows
                    // on entry; returning to 14 marks the performance for redraw.
                    if (state.targetFrame == 10) {
                        gig.restartPending = true;
                        return;
                    }
                    if (state.targetFrame == 14) {
                        performance.dirty = true;
                        return;
                    }
                    break;
                }
                if (event == 256) {
                    if (item.resourceId == 202) {
                        // Item 202 is removed unless the screen allows the more-games option.
                        if (!screen.moreGamesEnabled) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 217) {
                        // The 217 option stays visible only when tutorialSection is not 2 and the
                        // return label is 11.
                        if (tutorialSection != 2 && state.backTargets[state.frameIndex] == 11) {
                            break;
                        }
                        item.flags |= 6;
                        return;
                    }
                    if (item.resourceId == 391) {
                        if (state.backTargets[state.frameIndex] != 11
                                && state.backTargets[state.frameIndex] != 10
                                && state.backTargets[state.frameIndex] != 14) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 206) {
                        // The 206 option is hidden when the return label is not 10, or when
                        // tutorialSection is 4 and tutorialStage is below 8.
                        if (tutorialSection == 4 && tutorialStage < 8 || state.backTargets[state.frameIndex] != 10) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 204) {
                        if (state.backTargets[state.frameIndex] != 10) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 205 && state.backTargets[state.frameIndex] != 14) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                // Item activations that lead to frame 8 clear the career entries first.
                if (event == 64 && item.transitionTarget == 8) {
                    career.clearEntries();
                    return;
                }
                break;
            case 10:
                if (!handleTutorial(group, i, event)) {
                    if (event == 4) {
                        // Reloads the short tables before the gig screen starts.
                        closeDialog();
                        if (!gig.restartPending) {
                            setListRow = -1;
                            cursorRow = 0;
                        }
                        // Record 3 ends the tutorial: section and stage become 0 and are saved.
                        if (params[10] == 3) {
                            setTutorialStage(0, 0);
                        }
                        gig.load(this, screen, career, params[10]);
                        return;
                    }
                    if (event == 16) {
                        avatar.hide(screen);
                        gig.releaseResources(this, screen);
                        return;
                    }
                    if (event == 8) {
                        // When the gig update reports the end, control moves to screen 25 and
                        // the rest of the frame is skipped.
                        if (!gig.update(this, screen, career, state.elapsedTicks)) {
                            state.play(25);
                            return;
                        }
                        if (gig.pendingCount > 0) {
                            gig.clearFinished();
                            for (int pending = 0; pending < gig.pendingCount; pending++) {
                                int slot = gig.takeSlot(this, pending);
                                gig.addSlot(this, slot);
                            }
                            gig.drawSlots(screen);
                            return;
                        }
                        // A row change stored in cursorRow is handed to gig.selectRow and the
                        // frame ends there, so key handling below resumes only after setListRow has
                        // caught up.
                        if (setListRow != cursorRow) {
                            gig.selectRow(this, career, cursorRow, cursorDir);
                            return;
                        }
                        if (gig.state != 4 && gig.state != 0) {
                            // Keys 2572 clear pending gig events and timers at once.
                            if (screen.isPressed(2572)) {
                                gig.pendingEvents = 0;
                                gig.eventTimer = 0;
                                gig.timeoutTimer = 0;
                            }
                            // Moves the cursor in the pressed direction, wrapping at both ends. It
                            // keeps stepping in the same direction past rows whose levelFlags
                            // entry is nonzero, stopping early on gig.lastIndex.
                            do {
                                if (screen.isPressed(520)) {
                                    cursorRow--;
                                    cursorDir = -1;
                                    if (cursorRow < 0) {
                                        cursorRow = gig.target - 1;
                                    }
                                } else if (screen.isPressed(2052)) {
                                    cursorRow++;
                                    cursorDir = 1;
                                    if (cursorRow >= gig.target) {
                                        cursorRow = 0;
                                    }
                                }
                            } while (cursorRow != gig.lastIndex && gig.levelFlags[cursorRow] != 0);
                            return;
                        }
                        break;
                    }
                    if (event == 256) {
                        if (item.resourceId == -2 && tutorialSection == 0) {
                            // Outside the tutorial, the dialog item starts at the top of its text.
                            textScrollY = 0;
                            targetScrollY = 0;
                            item.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        // The back button (kind 2) is hidden while the gig is in phase 4.
                        if (item.kind == 2) {
                            if (gig.state == 4) {
                                item.flags |= 4;
                                return;
                            }
                            item.flags &= ~4;
                            return;
                        }
                        if (item.kind == 1) {
                            // The confirm button shows only outside phase 4, with no pending
                            // events, and when the cursor is not on the last row unless the gig is
                            // in phase 3.
                            if (gig.state != 4 && gig.pendingEvents <= 0
                                    && (setListRow != gig.lastIndex || gig.state == 3)) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.resourceId == 85) {
                            int panelHeight = screen.getHeight(85);
                            // atStop is 1 when the panel sits where the current phase says it
                            // should leave from. The panel then gets a new target: the middle stop
                            // (height - 11), the raised stop (height - panelHeight) in phase 4, or
                            // fully off screen (height). Its old y is kept in fromY.
                            int atStop;
                            if (gig.state == 5) {
                                atStop = item.posY == screen.height - panelHeight ? 1 : 0;
                            } else if (gig.state == 4) {
                                atStop = item.posY == screen.height - 1 - 10 ? 1 : 0;
                                item.flags &= ~4;
                            } else if (!gig.perfect) {
                                if (gig.state != 3 && gig.pendingEvents <= 0) {
                                    atStop = item.posY == screen.height ? 1 : 0;
                                } else {
                                    atStop = item.posY < screen.height ? 1 : 0;
                                }
                                item.flags &= ~4;
                            } else {
                                atStop = item.posY < screen.height ? 1 : 0;
                            }
                            this.dialogOpen = item.posY == screen.height - 1 - 10;
                            if (atStop != 0) {
                                item.scrollPos = 0;
                                // Leaving phase 5 also restores gig.state to gig.prevPhase,
                                // so phase 5 is always left by this panel move.
                                if (gig.state == 5) {
                                    item.fromY = item.posY;
                                    item.posY = (short) (screen.height - 1 - 10);
                                    gig.state = gig.prevPhase;
                                } else if (gig.state == 4) {
                                    item.fromY = item.posY;
                                    item.posY = (short) (screen.height - panelHeight);
                                } else if (!gig.perfect && gig.state != 3 && gig.pendingEvents <= 0) {
                                    item.fromY = item.posY;
                                    item.posY = (short) (screen.height - 1 - 10);
                                } else {
                                    item.fromY = item.posY;
                                    item.posY = (short) screen.height;
                                }
                            }
                            // In phase 4, with more than one value left and the panel raised,
                            // waitCount eases toward 5 at one pixel per 25 ms. Any other case puts
                            // it back to -10, so the side markers slide in again next time.
                            if (gig.state == 4 && gig.nextValue > 1 && item.drawY == screen.height - panelHeight) {
                                if (gig.waitCount < 5) {
                                    gig.waitCount = smoothCoord(gig.waitCount, 5, 25);
                                    return;
                                }
                            } else {
                                gig.waitCount = -10;
                            }
                            return;
                        }
                        if (item.resourceId == -2) {
                            if (tutorialSection == 0) {
                                if (gig.state == 0) {
                                    if ((item.flags & 4) == 4) {
                                        textScrollY = 0;
                                        targetScrollY = 0;
                                        item.scrollPos = 0;
                                        item.flags &= ~4;
                                    }
                                    // The confirm key passes input 1 to the gig during phase 0.
                                    if (screen.isPressed(1040)) {
                                        gig.handleInput(this, screen, career, 1);
                                    }
                                    updateScroll();
                                    // Once the dialog item sits in place, variableValue eases to
                                    // 0; until then it stays at the screen width.
                                    if (item.drawX == item.posX) {
                                        item.variableValue = smoothCoord(item.variableValue, 0, 3);
                                        return;
                                    }
                                    item.variableValue = screen.width;
                                    return;
                                }
                                item.flags |= 4;
                                return;
                            }
                            break;
                        }
                        // Item 80 appears once the gig leaves phase 0.
                        if (item.resourceId == 80 && gig.state != 0) {
                            item.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        // Activations go to the gig with the item's kind as the input code.
                        gig.handleInput(this, screen, career, item.kind);
                        return;
                    }
                    if (event == 1024) {
                        if (item.resourceId == 80) {
                            gig.channelState.draw(screen, item.drawX, 0);
                            return;
                        }
                        if (item.resourceId == 79) {
                            gig.render(this, screen, career, item.drawX, item.drawY - 10);
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        if (item.resourceId == 85) {
                            // In phase 4 the panel shows the cursor's picture (frame 0 below
                            // cursor 6, 1 from 6 on), text 254 + cursor, a title frame and two
                            // side markers at waitCount from each edge.
                            if (gig.state == 4) {
                                int panelHeight = screen.getHeight(85);
                                int centerX = screen.width / 2;
                                int centerY = item.drawY + panelHeight / 2;
                                int charType = gig.cursor < 6 ? 0 : 1;
                                screen.selectFont(124);
                                screen.drawEntry(87, charType, 2, centerX - 50, centerY + 1, 34);
                                screen.layoutText(254 + gig.cursor, centerX, centerY + 3, 16777215, 18);
                                screen.drawEntry(86, 1, 6, centerX, item.drawY, 17);
                                screen.drawEntry(86, 4, 6, gig.waitCount, centerY + 3, 10);
                                screen.drawEntry(86, 5, 6, screen.width - gig.waitCount, centerY + 3, 34);
                                return;
                            }
                            screen.drawEntry(86, 0, 6, screen.width / 2, item.drawY, 17);
                            return;
                        }
                        if (item.resourceId == 79) {
                            screen.drawMirrored(79, item.drawX + screen.getWidth(79) - 1, item.drawY + 5);
                            gig.drawHud(this, screen, career, item.drawX, item.drawY - 6);
                            return;
                        }
                        if (item.resourceId == 80) {
                            screen.drawAnchored(81, item.drawX, item.drawY + 16, 12);
                            // Gig level 128 picks backdrop 83; any other level picks 84.
                            if (gig.level == 128) {
                                screen.drawAnchored(83, item.drawX, 0, 9);
                            } else {
                                screen.drawAnchored(84, item.drawX, 0, 9);
                            }
                            gig.drawStats(screen, item.drawX, item.drawY);
                            return;
                        }
                        if (item.resourceId == -2 && tutorialSection == 0) {
                            drawDialog(item.drawX, item.drawY, item.posX);
                            return;
                        }
                    }
                }
                break;
            // Screen 11 is the mixing desk. Tutorial section 2 gets the first look at every event.
            case 11:
                if (!handleTutorial(group, i, event)) {
                    if (event == 4) {
                        // The frame-122 data is freed and music stopped before the mixer starts.
                        screen.releaseFrame(122);
                        screen.gfx.stopMusic();
                        mixer.start(this, screen);
                        return;
                    }
                    if (event == 16) {
                        mixer.stop(screen);
                        return;
                    }
                    if (event == 8) {
                        mixer.update(this, screen, career, state.elapsedTicks);
                        return;
                    }
                    if (event == 2) {
                        if (item.resourceId == -1) {
                            mixer.draw(this, screen, career, 32, 50);
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        if (item.kind == 3) {
                            // Kind 3 items appear only in mixer mode 7. The first frame they are
                            // shown resets their scroll and asks for placement.
                            if (mixer.mode == 7) {
                                if ((item.flags & 4) == 4) {
                                    item.flags &= ~4;
                                    item.scrollPos = 0;
                                    item.flags |= 0x10;
                                    return;
                                }
                                break;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.kind == 1) {
                            // The confirm button shows only when all four activeMask bits are set,
                            // and blinks with valueIndex.
                            if (mixer.activeMask == 15) {
                                item.flags &= ~4;
                                // level alternates between 0 and 1 every 1000 ms of elapsedTotal.
                                item.valueIndex = (byte) (elapsedTotal / 1000 & 1);
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        stopPlayback();
                        // The test reduces to kind 2. With no record selected the layout goes to
                        // frame 8; otherwise the mixer enters mode 7.
                        if (item.kind != 1 && item.kind == 2) {
                            screen.playSound(939);
                            if (params[10] == -1) {
                                item.transitionTarget = 8;
                                return;
                            }
                            mixer.mode = 7;
                            return;
                        }
                    }
                }
                break;
            // Screen 12 shows one saved track. Entering plays it through loadSlot.
            case 12:
                if (event == 4) {
                    screen.loadImage(20);
                    loadSlot(currentMix);
                    return;
                }
                if (event == 16) {
                    stopPlayback();
                    screen.releaseImage(20);
                    return;
                }
                if (event == 256) {
                    // Each setup delays the name marquee by one second.
                    idleTime = -1000;
                    if (item.resourceId == 223) {
                        // Item 223 shows frame 1 when the track is in the order list. It is
                        // removed when the list is full, because unlockedCount equals startLevel.
                        if (indexOfSlot(currentMix) != -1) {
                            item.valueIndex = 1;
                            return;
                        }
                        if (career.unlockedCount == career.startLevel) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 221) {
                        // Item 221 keeps the order-list count and copies the four part ratings.
                        item.variableValue = career.unlockedCount;
                        for (int n = 0; n < 4; n++) {
                            partScores[n] = career.tracks[currentMix].tagBytes[n];
                        }
                        break;
                    }
                    if (item.resourceId == 463) {
                        // Item 463 keeps the track's order position, puts its name into text 920
                        // and works out each part's variant group.
                        item.variableValue = indexOfSlot(currentMix);
                        DrawCanvas.setString(920, career.nameFor(currentMix));
                        for (int n = 0; n < 4; n++) {
                            partLevels[n] = levelFor(career.tracks[currentMix].deckSlots[n]);
                        }
                        break;
                    }
                    // Item 227 is removed when ringtones are not supported.
                    if (item.resourceId == 227 && !screen.ringtoneEnabled) {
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
                    if (item.resourceId == 221) {
                        // Formats the count of ordered tracks and the list capacity into text 918.
                        screen.formatIntTwo(918, item.resourceId, item.variableValue, career.startLevel);
                        return;
                    }
                    if (item.resourceId == 463) {
                        screen.copyStatusToTemp();
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    // For a new entry (currentMix -1), item 228 shows, item 5 hides, and kinds 3
                    // and 7 are removed.
                    if (item.kind != 3 && item.kind != 7) {
                        if (item.resourceId == 228) {
                            if (currentMix == -1) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.resourceId == 5 && currentMix == -1) {
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (currentMix == -1) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 1024) {
                    if (item.resourceId == 463) {
                        int top;
                        // The row box runs from half a margin above drawY to one line plus the
                        // margin below it.
                        int bottom = (top = item.drawY - item.marginY / 2) + screen.lineHeight + item.marginY;
                        screen.fillBox(10, top, screen.width - 18, bottom - top + 1, 47165, 1778262);
                        int lineX = 0;
                        // Column dividers sit at x 30 and at four steps in from the right edge.
                        // For example, width 240 and a 60 px image 21 give a step of 11, dividers
                        // at 220, 209, 198 and 187, and a name column 156 px wide.
                        int step = screen.getWidth(21) / 6 + 1;
                        screen.drawBox(30, top, 30, bottom, 1778262);
                        for (int n = 1; n <= 4; n++) {
                            lineX = screen.width - 9 - step * n;
                            screen.drawBox(lineX, top, lineX, bottom, 1778262);
                        }
                        int clipWidth = lineX - 31;
                        int textWidth;
                        // scroll names wider than the column back and forth
                        if (idleTime >= 0 && (textWidth = DrawCanvas.stringWidthOf(920)) >= clipWidth) {
                            int offset;
                            // offset grows by 1 px per 25 ms. Past textWidth it goes negative by
                            // twice textWidth, so the name slides out left and comes back in from
                            // the right. After 2 * textWidth px the timer restarts.
                            if ((offset = idleTime / 25) > textWidth << 1) {
                                idleTime = 0;
                            }
                            if (offset > textWidth) {
                                offset -= textWidth << 1;
                            }
                            item.drawX -= offset;
                        }
                        // Clips the name to its column between x 31 and the first divider.
                        screen.clipTo(31, 0, clipWidth, 0);
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if (item.resourceId == 221) {
                        // Ratings below 45 draw frame 0, below 85 frame 1, otherwise frame 2. Part
                        // 3 is drawn rightmost and part 0 leftmost.
                        int step = screen.getWidth(20) / 3 + 1;
                        screen.layoutText(222, screen.width / 4, item.drawY, 16776960, 17);
                        for (int n = 0; n < 4; n++) {
                            int rating;
                            int frame = (rating = partScores[3 - n]) < 45 ? 0 : rating < 85 ? 1 : 2;
                            screen.drawEntry(20, frame, 3, screen.width - 9 - step * n, item.drawY + screen.lineHeight, 36);
                        }
                        return;
                    }
                    if (item.resourceId == 463) {
                        screen.clipTo(0, 0, 0, 0);
                        // The order-list icon shows frame 1 when the track is in the list.
                        int frame = item.variableValue == -1 ? 0 : 1;
                        screen.drawEntry(22, frame, 2, 13, item.drawY + screen.lineHeight / 2, 10);
                        int step = screen.getWidth(21) / 6 + 1;
                        for (int n = 0; n < 4; n++) {
                            int level = partLevels[3 - n];
                            screen.drawEntry(21, level, 6, screen.width - 9 - step * n, item.drawY + screen.lineHeight / 2, 34);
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
                    if (item.resourceId == 223) {
                        int slot;
                        // Item 223 toggles list membership: a track not in the list is appended at
                        // unlockedCount, and one in the list is removed from its position.
                        if ((slot = indexOfSlot(currentMix)) == -1) {
                            career.order[career.unlockedCount++] = (byte) currentMix;
                            return;
                        }
                        career.removeAt(slot);
                        return;
                    }
                    if (item.resourceId == 277) {
                        // Loads the editor state for the current entry: its position in the order
                        // list, its four slot lookups (kept twice, in deckCursors and
                        // chosenPositions), its scores, and its tempo.
                        setListRow = indexOfSlot(currentMix);
                        for (int n = 0; n < 4; n++) {
                            deckCursors[n] = career.findSlot(currentMix, n);
                            chosenPositions[n] = deckCursors[n];
                            chosenSamples[n] = career.tracks[currentMix].deckSlots[n];
                        }
                        tempoIndex = career.tracks[currentMix].offset;
                        return;
                    }
                    if (item.resourceId == 225) {
                        // Item 225 deletes the track and shifts the later tracks down.
                        removeSlot(currentMix);
                        return;
                    }
                    if (item.resourceId == 226) {
                        // Item 226 renames: it keeps the list position and puts the current name
                        // into the input field.
                        setListRow = indexOfSlot(currentMix);
                        DrawCanvas.copyString(presetName, career.nameFor(currentMix));
                        return;
                    }
                    if (item.resourceId == 227) {
                        // Copies the four scores and the tempo into mixSamples and tempoIndex, then
                        // marks a track upload as pending for the upload screen.
                        for (int n = 0; n < 4; n++) {
                            mixSamples[n] = career.tracks[currentMix].deckSlots[n];
                        }
                        tempoIndex = career.tracks[currentMix].offset;
                        scoreUploadPending = true;
                        return;
                    }
                }
                break;
            // Screen 13 confirms a restart: the career is reset and tutorial section 1 begins at
            // stage 0.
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
                    setTutorialStage(1, 0);
                    return;
                }
                break;
            case 14:
                if (!handleTutorial(group, i, event)) {
                    // Screen 14 plays the performance through handleGameplay unless the tutorial
                    // handles the event.
                    handleGameplay(i, event);
                    return;
                }
                break;
            // Screen 15 shows the performance results, with music stopped on entry and exit.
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
                    if (item.resourceId != 23 && item.resourceId != 281 && item.resourceId != 284) {
                        break;
                    }
                    // The rating icons pick frame 0 below 45, 1 below 85 and 2 otherwise.
                    item.valueIndex = (byte) (performance.averageTotal < 45 ? 0 : performance.averageTotal < 85 ? 1 : 2);
                    item.flags |= 0x10;
                    return;
                }
                if (event == 4096) {
                    int widest = 0;
                    for (int n = 0; n < state.itemCount; n++) {
                        Item other;
                        if ((other = state.items[n]).resourceId >= 287 && other.resourceId <= 290) {
                            int textId = 294 + performance.scores[other.resourceId - 287] / 17;
                            screen.formatPair(other.resourceId, performance.scores[other.resourceId - 287], textId);
                            int width;
                            if ((width = DrawCanvas.stringWidthOf(918)) > widest) {
                                widest = width;
                            }
                        }
                    }
                    // Every score line starts at the same x, which centres the widest one. For
                    // example, width 240 and widest 100 give 70.
                    int left = screen.width / 2 - widest / 2;
                    for (int n = 0; n < state.itemCount; n++) {
                        Item other;
                        if ((other = state.items[n]).resourceId >= 287 && other.resourceId <= 290) {
                            other.variableValue = left;
                        }
                    }
                    return;
                }
                if (event == 128) {
                    int score = performance.scores[item.resourceId - 287];
                    int textId = 294 + score / 17;
                    screen.formatPair(item.resourceId, score, textId);
                    return;
                }
                if (event == 1024) {
                    if (item.resourceId >= 287 && item.resourceId <= 290) {
                        item.drawX = (short) item.variableValue;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1) {
                    // Activation sets the name field to empty for a new entry, or to the current
                    // name otherwise.
                    if (currentMix == -1) {
                        presetName[0] = 0;
                        return;
                    }
                    DrawCanvas.copyString(presetName, career.nameFor(currentMix));
                    return;
                }
                break;
            // Screen 16 lists the saved tracks.
            case 16:
                if (!handleTutorial(group, i, event)) {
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
                            if (item.resourceId == 280) {
                                // The "new entry" row (resourceId 280) is hidden once career.count
                                // reaches 40, so this screen never creates a 41st entry.
                                if (career.count == 40) {
                                    item.flags |= 6;
                                }
                            } else {
                                // For name rows, resourceId arrives as 463 plus a record index. The
                                // index moves into variableValue and resourceId goes back to 463,
                                // so later events can test resourceId == 463. For example, hp 466
                                // becomes record 3. An index at or past career.count hides the row
                                // instead.
                                item.resourceId -= 463;
                                if (item.resourceId < career.count) {
                                    item.variableValue = item.resourceId;
                                    item.resourceId = 463;
                                } else {
                                    item.flags |= 6;
                                }
                            }
                            // The list stops 20 px above the screen bottom.
                            state.layoutBottom = screen.height - 20;
                            return;
                        }
                        break;
                    }
                    if (event == 4096) {
                        // A position saved when an entry was opened (event 64, resourceId 463) is
                        // restored once; savedFocusIndex then goes back to -1 so later layouts keep
                        // the current scroll.
                        if (savedFocusIndex > -1) {
                            state.scrollTo(savedFocusStart, savedFocusIndex);
                            savedFocusIndex = -1;
                        }
                        idleTime = -1000;
                        return;
                    }
                    if (event == 8) {
                        // The name marquee timer runs here and restarts on any of the 8323 keys.
                        idleTime += state.elapsedTicks;
                        if (screen.isPressed(8323)) {
                            idleTime = -1000;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        // Hint bits 0x4 and 0x10 of record 0 drive this screen's dialog: 0x4 shows
                        // 713 and anything else pending shows 725.
                        int pending = venues[0].rank & 0x14;
                        if (item.resourceId == -2) {
                            if (state.layoutMode == 4 && pending != 0) {
                                if ((item.flags & 4) == 4) {
                                    item.scrollPos = 0;
                                    beginStep(pending == 4 ? 713 : 725, -1);
                                    // beginStep has just set dialogStep to the chosen id, so this
                                    // is true when 725 was picked; record 10 then marks its 0x4
                                    // hint as seen.
                                    if (dialogStep == 725) {
                                        venues[10].rank &= ~4;
                                        venues[10].rank |= 8;
                                    }
                                    item.flags &= ~4;
                                    return;
                                }
                                if (!screen.isPressed(1040)) {
                                    updateScroll();
                                    return;
                                }
                                if (advance()) {
                                    // Confirming turns 0x4 into 0x8, or 0x10 into 0x20, then
                                    // saves.
                                    if (pending == 4) {
                                        venues[0].rank ^= 0xc;
                                    } else {
                                        venues[0].rank ^= 0x30;
                                    }
                                    item.flags |= 4;
                                    avatar.hide(screen);
                                    career.writeSaved(screen, venues);
                                    return;
                                }
                            }
                        } else if (item.kind == 1 || item.kind == 2) {
                            // Buttons are hidden while a hint is pending in interactive mode.
                            if (state.layoutMode == 4 && pending != 0) {
                                item.flags |= 4;
                                return;
                            }
                            item.flags &= ~4;
                        }
                        return;
                    }
                    if (event == 128) {
                        if (item.resourceId == 221) {
                            screen.formatIntTwo(918, item.resourceId, career.unlockedCount, career.startLevel);
                            return;
                        }
                        if (item.resourceId == 463) {
                            DrawCanvas.setString(918, career.nameFor(item.variableValue));
                            return;
                        }
                        break;
                    }
                    if (event == 1024) {
                        if (item.kind == 3) {
                            int top;
                            int bottom = (top = item.drawY - item.marginY / 2) + screen.lineHeight + item.marginY + 4;
                            if (i == state.focusIndex || item.resourceId == 463) {
                                // The focused row uses colour 47165. Other name rows alternate by
                                // record parity, and rows starting above y 90 grow 2 px upward.
                                int color = i == state.focusIndex ? 47165 : (item.variableValue & 1) == 0 ? 21657 : 6715842;
                                if (top < 90) {
                                    screen.fillBox(10, top - 2, screen.width - 18, bottom - top + 1 + 2, color, 1778262);
                                } else {
                                    screen.fillBox(10, top, screen.width - 18, bottom - top + 1, color, 1778262);
                                }
                            }
                            if (item.resourceId == 463) {
                                int lineX = 0;
                                int step = screen.getWidth(21) / 6 + 1;
                                screen.drawBox(30, top, 30, bottom, 1778262);
                                for (int n = 1; n <= 4; n++) {
                                    lineX = screen.width - 9 - step * n;
                                    screen.drawBox(lineX, top, lineX, bottom, 1778262);
                                }
                                int clipWidth = lineX - 31;
                                int textWidth;
                                // scroll the focused name back and forth when it is wider than the column
                                if (i == state.focusIndex && idleTime >= 0
                                        && (textWidth = screen.measureBytes(career.nameFor(item.variableValue), 0)) >= clipWidth) {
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
                        if (item.resourceId == 221) {
                            // The ratings shown are those of the focused row's record, and are not
                            // drawn when the focused row is the one right after this item.
                            int record = state.items[state.focusIndex].variableValue;
                            int step = screen.getWidth(20) / 3 + 1;
                            screen.layoutText(222, screen.width / 4 + 10, item.drawY, 16776960, 17);
                            if (state.focusIndex != i + 1) {
                                for (int n = 0; n < 4; n++) {
                                    byte rating;
                                    int frame = (rating = career.tracks[record].tagBytes[3 - n]) < 45 ? 0 : rating < 85 ? 1 : 2;
                                    screen.drawEntry(20, frame, 3, screen.width - 9 - step * n, item.drawY + screen.lineHeight, 36);
                                }
                            }
                            return;
                        }
                        if (item.resourceId == 463) {
                            screen.clipTo(0, 0, 0, 0);
                            int frame = indexOfSlot(item.variableValue) == -1 ? 0 : 1;
                            screen.drawEntry(22, frame, 2, 13, item.drawY + screen.lineHeight / 2, 10);
                            int record = item.variableValue;
                            int step = screen.getWidth(21) / 6 + 1;
                            for (int n = 0; n < 4; n++) {
                                int level = levelFor(career.tracks[record].deckSlots[3 - n]);
                                screen.drawEntry(21, level, 6, screen.width - 9 - step * n, item.drawY + screen.lineHeight / 2, 34);
                            }
                            return;
                        }
                        if (item.resourceId == -2) {
                            drawDialog(item.drawX, item.drawY, item.posX);
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        if (item.kind == 3) {
                            if (item.resourceId == 280) {
                                // The new-entry row resets the edit state, so the next screens
                                // create a track.
                                reset();
                                return;
                            }
                            if (item.resourceId == 463) {
                                // Opening a track keeps the list position for event 4096 to
                                // restore.
                                currentMix = item.variableValue;
                                savedFocusIndex = state.focusIndex;
                                savedFocusStart = state.focusStart;
                                return;
                            }
                            break;
                        }
                        if (item.kind == 2) {
                            // The back button saves tracks and career.
                            career.writeTracks(screen);
                            career.writeSaved(screen, venues);
                            return;
                        }
                    }
                }
                break;
            // Screen 17 is the shop. Record 1's rank bit 0x4 marks a pending shop hint, which
            // hides the shop controls until it is confirmed.
            case 17:
                if (event == 4) {
                    closeDialog();
                    shop.start(this, screen, career);
                    return;
                }
                if (event == 16) {
                    MenuPanel.releaseScreen(screen);
                    career.writeSaved(screen, venues);
                    return;
                }
                if (event == 1) {
                    if (item.kind == 1) {
                        // The buy button shows only when the shop reports a purchase is possible.
                        if (shop.canBuy(career)) {
                            item.flags &= ~4;
                            return;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.kind == 2) {
                        if ((venues[1].rank & 4) == 0) {
                            item.flags &= ~4;
                            return;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.resourceId == 53) {
                        if ((venues[1].rank & 4) == 0) {
                            if ((item.flags & 4) == 4) {
                                item.scrollPos = 0;
                                item.flags &= ~4;
                                return;
                            }
                            break;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.resourceId == -2 && state.layoutMode == 4 && (venues[1].rank & 4) == 4) {
                        if ((item.flags & 4) == 4) {
                            item.scrollPos = 0;
                            // The hint shows dialog 383 with image 39. Confirming turns 0x4 into
                            // 0x8, frees the image and saves.
                            beginStep(383, -1);
                            screen.loadImage(39);
                            item.flags &= ~4;
                            return;
                        }
                        if (screen.isPressed(1040)) {
                            if (advance()) {
                                venues[1].rank ^= 0xc;
                                item.flags |= 4;
                                avatar.hide(screen);
                                screen.releaseImage(39);
                                career.writeSaved(screen, venues);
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
                    if ((venues[1].rank & 4) == 0) {
                        // The shop gets the 10895 key presses and the frame time while no hint is
                        // pending.
                        int value = screen.pressedMask(10895);
                        shop.handleKey(this, screen, career, state.elapsedTicks, value);
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if (item.resourceId == 52) {
                        if ((venues[1].rank & 4) == 0) {
                            shop.draw(this, screen, career, item.drawX, item.drawY);
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 54) {
                        // The funds panel draws label 168 and the formatted funds, both
                        // right-aligned near the panel's right edge.
                        int panelWidth = screen.getWidth(54);
                        screen.selectFont(123);
                        screen.layoutText(168, item.drawX + panelWidth - 65, item.drawY + 15, 16777215, 18);
                        screen.formatInt(918, 354, career.funds);
                        screen.layoutText(918, item.drawX + panelWidth - 14, item.drawY + 36, 16777215, 34);
                        return;
                    }
                    if (item.resourceId == -2) {
                        drawDialog(item.drawX, item.drawY, item.posX);
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.kind == 1) {
                        if ((venues[1].rank & 4) == 0) {
                            shop.confirm(this, career);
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
            // Screen 18 is settings; items 210 and 149 are always removed.
            case 18:
                if (item.resourceId == 210) {
                    item.flags |= 6;
                }
                if (item.resourceId == 210) {
                    item.flags |= 6;
                }
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    // Leaving saves the header.
                    screen.writeHeader(params, 13);
                    return;
                }
                if (event == 256) {
                    if (item.resourceId == 149) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.resourceId == 208) {
                        // Item 208 re-reads the ready flag from params[5].
                        screen.ready = params[5] == 1;
                        return;
                    }
                    if (item.resourceId == 210) {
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
                    // The help text list starts at a text id chosen by params[14].
                    if (item.kind == 10) {
                        // params[14] values 0 to 5 select the text id; any other value leaves
                        // resourceId as it is.
                        if (params[14] == 0) {
                            item.resourceId = 397;
                        }
                        if (params[14] == 1) {
                            item.resourceId = 403;
                        }
                        if (params[14] == 2) {
                            item.resourceId = 408;
                        }
                        if (params[14] == 3) {
                            item.resourceId = 417;
                        }
                        if (params[14] == 4) {
                            item.resourceId = 425;
                        }
                        if (params[14] == 5) {
                            item.resourceId = 432;
                            return;
                        }
                    }
                    break;
                }
                if (event == 1 && item.resourceId == 5) {
                    item.flags &= ~4;
                    int layout;
                    // The scroll arrow reads layoutFlags bits 0 and 1: none hides it, 2 alone
                    // gives frame 1, 1 alone gives frame 2 and both give frame 0.
                    if ((layout = state.layoutFlags & 3) == 0) {
                        item.flags |= 4;
                        return;
                    }
                    if (layout == 2) {
                        item.valueIndex = 1;
                        return;
                    }
                    if (layout == 1) {
                        item.valueIndex = 2;
                        return;
                    }
                    item.valueIndex = 0;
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
                    if (item.resourceId == 5) {
                        item.flags &= ~4;
                        int layout;
                        if ((layout = state.layoutFlags & 3) == 0) {
                            item.flags |= 4;
                            return;
                        }
                        if (layout == 2) {
                            item.valueIndex = 1;
                            return;
                        }
                        if (layout == 1) {
                            item.valueIndex = 2;
                            return;
                        }
                        item.valueIndex = 0;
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
                    // Up (520) and down (2052) move the choice through 0 to 2 and wrap at both
                    // ends.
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
                    if (item.resourceId == 837) {
                        // Item 837 starts hidden through status bit 1.
                        item.status = 1;
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    int choice = params[14];
                    // Items 834 and 837 follow the choice and ask for placement when it changes.
                    if (item.resourceId == 834) {
                        if (item.valueIndex != choice) {
                            item.valueIndex = (byte) choice;
                            item.flags |= 0x10;
                            return;
                        }
                        break;
                    }
                    if (item.resourceId == 837 && item.valueIndex != choice) {
                        item.valueIndex = (byte) choice;
                        item.flags |= 0x10;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.resourceId == 833) {
                    // Item 833 opens frame 28 when the WAP mode check passes, leaving the download
                    // pending there.
                    moreGamesPending = screen.gfx.isWapMode();
                    if (moreGamesPending) {
                        item.transitionTarget = 28;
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
            // Screen 24 edits a track name.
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
                        // The rectangle's edges are inclusive, so the field is one pixel smaller
                        // than the drawn box on each axis.
                        int width = item.fromX - item.posX;
                        int height = item.fromY - item.posY;
                        initInput(item.posX, item.posY, width, height, 122);
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind == 1) {
                        // The confirm button shows and leads to frame 16 only once the name has a
                        // character.
                        if (DrawCanvas.stringLength(nameBuffer) > 0) {
                            item.flags &= ~4;
                            item.transitionTarget = 16;
                            return;
                        }
                        item.flags |= 4;
                        item.transitionTarget = 0;
                        return;
                    }
                    if (item.resourceId == 453) {
                        // Item 453 runs the multi-tap input every frame and shows the input mode
                        // as its frame.
                        processKeys(state.elapsedTicks);
                        item.valueIndex = (byte) inputMode;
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
                if (event == 64 && item.kind == 1 && DrawCanvas.stringLength(nameBuffer) > 0) {
                    if (currentMix == -1) {
                        // A new entry takes the next free index, and career.count grows, before the
                        // name is stored, so setName and the save below always get a valid index.
                        currentMix = career.count++;
                    }
                    // setListRow of -2 asks for the entry to be appended to the order list, but
                    // only while unlockedCount is below startLevel. Otherwise the entry is named
                    // and saved without a place in the list.
                    if (setListRow == -2 && career.unlockedCount < career.startLevel) {
                        setListRow = career.unlockedCount++;
                    }
                    if (setListRow > -1) {
                        career.order[setListRow] = (byte) currentMix;
                    }
                    career.setName(currentMix, nameBuffer);
                    // Coming from screen 12 only renames, so just the track list is saved;
                    // otherwise the performance just played is stored into the entry.
                    if (state.backTargets[24] == 12) {
                        career.writeTracks(screen);
                    } else {
                        saveSlot(currentMix);
                    }
                    stopPlayback();
                    return;
                }
                break;
            case 25:
                if (!handleTutorial(group, i, event)) {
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
            // Screen 28 handles an upload or download, or quits.
            case 28:
                if (event == 4) {
                    state.dirty = true;
                    screen.loadImage(20);
                    return;
                }
                if (event == 16) {
                    scoreUploadPending = false;
                    moreGamesPending = false;
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if (item.resourceId == 154 && (scoreUploadPending || moreGamesPending)) {
                        item.valueIndex = 1;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1) {
                    // Only one pending upload runs per press. The track upload (scoreUploadPending,
                    // set on screen 12) goes before the queued one (moreGamesPending, set on screen
                    // 22). app.quit runs whether or not the send succeeded.
                    if (scoreUploadPending) {
                        scoreUploadPending = false;
                        int rating;
                        // The rating sent is 1, 2 or 3, from the track's size: below 45, below 85,
                        // or higher.
                        int frame = (rating = career.tracks[currentMix].size) < 45 ? 0 : rating < 85 ? 1 : 2;
                        if (screen.gfx.submitScore(career.nameFor(currentMix), mixSamples, frame + 1)) {
                            stopPlayback();
                        }
                        screen.gfx.app.quit();
                        return;
                    }
                    if (moreGamesPending) {
                        moreGamesPending = false;
                        if (screen.gfx.startDownload()) {
                            stopPlayback();
                        }
                        screen.gfx.app.quit();
                        return;
                    }
                    // With nothing pending, the game ends: params[15] makes the next update return
                    // false.
                    item.transitionTarget = -2;
                    params[15] = 1;
                    return;
                }
                break;
            // Screen 29 is the debug menu reached by the four-key sequence.
            case 29:
                if (event == 64) {
                    if (item.resourceId == 457) {
                        // Item 457 gives full funds, unlocks every channel and rule, sets mode 9
                        // and list capacity 12, rebuilds the tracks, enables the skip key, ends
                        // the tutorial and saves all.
                        career.funds = 1000000;
                        career.totalEarned = career.funds;
                        copyTemplates();
                        career.mode = 9;
                        applyChannelMask(63, 3);
                        for (int n = 0; n < 7; n++) {
                            career.setRule(n);
                        }
                        career.allowedMask |= 0x3f;
                        career.startLevel = 12;
                        career.initTracks(screen);
                        career.writeTracks(screen);
                        cheatKeyMask = 32704;
                        tutorialSection = 0;
                        params[3] = tutorialSection;
                        screen.writeHeader(params, 13);
                        venues[0].rank &= ~0x14;
                        venues[0].rank |= 0x28;
                        career.writeSaved(screen, venues);
                        return;
                    }
                    if (item.resourceId == 458) {
                        // Item 458 skips the tutorial at mode 1 with record 2 open.
                        career.mode = 1;
                        venues[2].level = 0;
                        tutorialSection = 0;
                        params[3] = tutorialSection;
                        screen.writeHeader(params, 13);
                        venues[0].rank &= ~0x14;
                        venues[0].rank |= 0x28;
                        career.writeSaved(screen, venues);
                        return;
                    }
                    if (item.resourceId == 459) {
                        // Item 459 only enables the skip key mask.
                        cheatKeyMask = 32704;
                        return;
                    }
                    if (item.resourceId == 460) {
                        career.funds = 1000000;
                        career.totalEarned = career.funds;
                        career.writeSaved(screen, venues);
                        return;
                    }
                    if (item.resourceId == 461) {
                        copyTemplates();
                        career.mode = 9;
                        applyChannelMask(63, 3);
                        for (int n = 0; n < 7; n++) {
                            career.setRule(n);
                        }
                        career.allowedMask |= 0x3f;
                        career.startLevel = 12;
                        career.writeSaved(screen, venues);
                        return;
                    }
                    if (item.resourceId == 462) {
                        career.initTracks(screen);
                        career.writeTracks(screen);
                    }
                }
                break;
            default:
                break;
        }
    }

    
    /**
     * Starts a dialog running from text id index to just before the end id. rows of -1 takes the
     * end from the group size. For example, beginStep(472, 474) shows 472 and then 473.
     */
    final void beginStep(int index, int rows) {
        dialogEndStep = dialogStep;
        int jump = rows;
        if(rows == -1) {
            jump = index + screen.groupSize(index);
        }
        // Each step starts at the top of its text.
        textScrollY = 0;
        targetScrollY = 0;
        animStep = 0;
        dialogTextWidth = 104;
        // The visible text is four lines high.
        visibleTextHeight = DrawCanvas.getLineHeight() << 2;
        // Texts that need the player name or a record value are formatted into 920 first and
        // measured from there.
        int mapped = mapSoftKey(index, 920);
        textHeight = screen.measureText(mapped, 124, dialogTextWidth);
        moreTextBelow = textHeight > visibleTextHeight;
        // Loads the speaker portrait for the step.
        loadPortrait(index);
        dialogStep = index;
        dialogEndStep = jump;
        // Locks layout input until advance ends the sequence.
        state.inputLocked = true;
    }
    
    /**
     * Moves the dialog on after a confirm press and returns true only when the sequence has ended.
     */
    final boolean advance() {
        if(moreTextBelow) {
            // Scrolls the text up by the overflow and keeps this step; the next call moves on.
            targetScrollY = visibleTextHeight - textHeight;
            moreTextBelow = false;
            return false;
        }
        // When not playing, and except on screen 14, each step stops the music.
        if(! playing) {
            if(state.frameIndex != 14) {
                screen.stopMusic();
            }
        }
        // The step ends once next reaches the end index kept in dialogEndStep.
        int next = dialogStep + 1;
        // dialogStep briefly equals the end id, so drawDialog stops drawing if the sequence ends
        // here.
        dialogStep = dialogEndStep;
        if(next >= dialogEndStep) {
            animStep = -1;
            state.inputLocked = false;
            // Frees the portrait image of the ended dialog.
            if(loadedCategory != -1) {
                // loadedCategory holds the image offset plus one, and -1 when no image is loaded;
                // it is reset so the image is released once.
                screen.releaseImage(30 + loadedCategory - 1);
            }
            loadedCategory = -1;
            return true;
        }
        textScrollY = 0;
        targetScrollY = 0;
        animStep = 0;
        int mapped = mapSoftKey(next, 920);
        textHeight = screen.measureText(mapped, 124, dialogTextWidth);
        moreTextBelow = textHeight > visibleTextHeight;
        // Loads the portrait of the next step and shows it from the top.
        loadPortrait(next);
        dialogStep = next;
        return false;
    }
    
    // Matches the key sequence one key per call; a full match of four keys plays sound 29.
    private boolean processKeys() {
        // The index moves on as part of the check. A different key restarts the sequence, and a
        // match is reported as handled, so the caller skips its own use of the press.
        if(screen.isPressed(debugCodeKeys[debugCodeIndex++])) {
            if(debugCodeIndex == 4) {
                debugCodeIndex = 0;
                state.play(29);
            }
            return true;
        }else {
            debugCodeIndex = 0;
            return false;
        }
    }
    
    /**
     * Screen 25 shows a gig result: rewards, progress and picked variants, one entry at a time.
     */
    private void handleAction(int itemIndex, int event) {
        Item item = this.state.items[itemIndex];
        if(event == 4) {
            state.dirty = true;
            // Entering loads image 24, shows the avatar and fills the summary entries.
            screen.loadImage(24);
            avatar.show(screen, params[7], params[8], params[9]);
            for(int l = 0; l < 10; l ++) {
                summaryValues[l] = l <= 6 ? 0 : -1;
            }
            // Counters 4 to 6 add up into entry 3. Counters 1 to 3, 6 and 9 each try one random
            // pick per count, with limits 10, 5 and -1.
            for(int i1 = 0; i1 < 10; i1 ++) {
                if(i1 >= 4 && i1 <= 6) {
                    summaryValues[3] += gig.counts[i1];
                }
                switch(i1) {
                    case 1:
                    case 2:
                    case 3:
                        for(int idx = 0; idx < gig.counts[i1]; idx++) {
                            if(career.pickRandom(this, 10)) {
                                // summaryValues[4] doubles as the fill count of summarySamples.
                                summarySamples[summaryValues[4] ++] = career.lastSelected;
                            }
                        }
                        break;

                    case 6:
                        for(int idx = 0; idx < gig.counts[i1]; idx++) {
                            if(career.pickRandom(this, 5)) {
                                summarySamples[summaryValues[4] ++] = career.lastSelected;
                            }
                        }
                        break;
                    case 9:
                        for(int idx = 0; idx < gig.counts[i1]; idx++) {
                            if(career.pickRandom(this, -1)) {
                                summarySamples[summaryValues[4] ++] = career.lastSelected;
                            }
                        }
                        break;
                }
            }
            // Gig earnings go into funds and the earned total.
            career.funds += gig.spawnCount;
            career.totalEarned += gig.spawnCount;
            // Entry 0 is the target, entry 1 the mode before (turned into the gain below), entry 5
            // the earnings and entry 6 the new funds.
            summaryValues[0] = gig.threshold;
            summaryValues[1] = career.mode;
            summaryValues[5] = gig.spawnCount;
            summaryValues[6] = career.funds;
            int record = params[10];
            // Reaching the target unlocks variant groups for some records: record 4 groups 3 and
            // 5, record 5 group 2, record 6 group 4, and record 10 groups 0 to 5 up to 3 stars.
            if(gig.elapsed >= gig.threshold) {
                if(record == 4) {
                    applyChannelMask(40, 1);
                }
                if(record == 5) {
                    applyChannelMask(4, 1);
                }
                if(record == 6) {
                    applyChannelMask(16, 1);
                }
                if(record == 10) {
                    applyChannelMask(63, 3);
                }
                // The record's state value is added to career.mode, capped at 9, and cleared so it
                // is added only once.
                career.mode = (byte) DrawCanvas.min(career.mode + venues[record].state, 9);
                venues[record].state = 0;
                // Only a record not yet finished (rank bits 0x1 and 0x2 clear) changes on this
                // win.
                if((venues[record].rank & 3) == 0) {
                    // Record 2 is marked finished and the selection moves to record 3.
                    if(record == 2) {
                        venues[record].rank |= 2;
                        params[10] ++;
                    }else if(record == 9 ||record == 10) {
                        venues[record].rank |= 2;
                        venues[record].rank |= 0x10;
                    }else {
                        if((venues[record].rank & 0x20) == 0) {
                            // Records 7 and 8 at mode 7 queue the 0x10 hint; otherwise the
                            // selection swaps to the other record of the pair. Both get rank bit
                            // 0x1.
                            if(record == 7 || record == 8) {
                                if(career.mode == 7) {
                                    venues[record].rank |= 0x10;
                                }else {
                                    // XOR with 0xf swaps 7 and 8 (7 ^ 15 = 8), so the other of the
                                    // pair becomes the next record.
                                    params[10] ^= 0xf;
                                }
                                venues[record].rank |= 1;
                                
                            }else if(record == 5 || record == 6) {
                                // Records 5 and 6 below mode 5 are marked finished. From mode 5,
                                // records 3 to 6 all change from bit 0x2 to bit 0x1. Both paths
                                // queue the 0x10 hint.
                                if(career.mode < 5) {
                                    venues[record].rank |= 2;
                                }else {
                                    for(int i1 = 3; i1 <= 6; i1 ++) {
                                        venues[i1].rank &= ~2;
                                        venues[i1].rank |= 1;
                                    }

                                }
                                venues[record].rank |= 0x10;
                            }else {
                                venues[record].rank |= 0x10;
                                venues[record].rank |= 2;
                            }
                        }
                        // Reset the record from its stored original.
                        PackedRecord original = harderVenues[record - 3];
                        venues[record].kind = original.kind;
                        venues[record].level = original.level;
                        venues[record].state = original.state;
                        for(int k = 0; k < 6; k ++) {
                            venues[record].codes[k] = original.codes[k];

                        }

                        venues[record].pair[0] = original.pair[0];
                        venues[record].pair[1] = original.pair[1];
                        venues[record].slot = original.slot;
                        // Entry 2 picks the step text: 319 + step + 1.
                        summaryValues[2] = venues[record].step + 1;
                    }
                }
            }
            // Each finished record 3 to 8 sets the marker bit numbered by its step.
            for(int l = 3; l <= 8; l++) {
                if((venues[l].rank & 3) != 0) {
                    career.marker |= 1 << venues[l].step;
                }
            }
            career.writeSaved(screen, venues);
            summaryOverflow = 0;
            slotListPos.x = screen.width + 10;
            slotListPos.y = 40;
            // Turns entry 1 into the mode gained. For example, 3 before and 5 after gives 2.
            summaryValues[1] = career.mode - summaryValues[1];
            summaryIndex = -1;
            summaryTop = 45;
            // The list is clipped between y 45 and 33 px above the screen bottom.
            summaryBottom = screen.height - 18 - 15;

        }else if(event == 16) {
            state.dirty = false;
            avatar.hide(screen);

            screen.releaseImage(24);
        }else if(event == 256) {
            // A win on record 10 sends the continue button to frame 27.
            if(item.kind == 1 && params[10] == 10 && gig.elapsed >= gig.threshold) {
                item.transitionTarget = 27;
                return;
            }
        }else if(event == 8) {
            if(state.layoutMode == 4) {
                // The first interactive frame plays sound 947 for a win or 946 otherwise.
                if(summaryIndex < 0) {
                    if(gig.elapsed >= gig.threshold) {
                        screen.playSound(947);
                    }else {
                        screen.playSound(946);
                    }
                    summaryIndex = 0;
                }
                int x = screen.getWidth(28) + 20;
                // Once the sliding entry has reached its stop, the next positive entry starts from
                // the right edge; after entry 9 nothing slides.
                if(slotListPos.x <= x) {
                    // Move on to the next non-empty slot and restart the cursor from the right.
                    while(summaryIndex < 10) {
                        summaryIndex ++;
                        if(summaryIndex < 10 && summaryValues[summaryIndex] > 0) {
                            slotListPos.x = screen.width + 10;
                            break;
                        }
                    }
                }else {
                    slotListPos.x = smoothCoord(slotListPos.x, x, 3);
                }
                // Outside the tutorial, keys 1 or 0x80 move the list down and 2 or 0x2000 move it
                // up, only while it overflows that way.
                if(tutorialSection == 0) {
                    int pressed =  screen.pressedMask(8323);
                    if((summaryOverflow & 1) == 1) {
                        if(pressed == 1 || pressed == 0x80) {
                            slotListPos.y += screen.lineHeight;

                        }
                    }
                    if((summaryOverflow & 2) == 2) {
                        if(pressed == 2 || pressed == 0x2000) {
                            slotListPos.y -= screen.lineHeight;
                        }
                    }

                }
            }

        }else if(event == 1) {
            if(item.kind == 10) {
                if(state.layoutMode == 4) {
                    item.flags &= ~4;
                }
                return;
            }
            if(item.resourceId == 18) {
                // animTime grows to 1000 ms and drives the mode bar drawn below.
                item.animTime = DrawCanvas.min(item.animTime + state.elapsedTicks, 1000);

            }else if(item.resourceId == 5) {
                // The scroll arrow hides when the list fits. Otherwise it picks frame 1 for
                // overflow at the bottom only, 2 for the top only and 0 for both.
                if(summaryOverflow == 0) {
                    item.flags |= 4;
                    return;
                }
                if((item.flags & 4) == 4) {
                    item.flags &= ~4;
                    item.scrollPos = 0;
                }

                if(summaryOverflow == 2) {
                    item.valueIndex = 1;
                    
                }else if(summaryOverflow == 1) {
                    item.valueIndex = 2;
                }else {
                    item.valueIndex = 0;
                }
            }
        }else if(event == 2) {
            if(item.resourceId == 18) {
                avatar.drawIcon(screen, 8, 107, 8);
                if(state.layoutMode == 4 || state.layoutMode == 8) {
                    drawSlotList(slotListPos.x, slotListPos.y, screen.getWidth(28) + 20);
                }
                if(career.mode > 0 && item.posX == item.drawX) {
                    // The bar's clip top eases from 68 to (9 - mode) * 7 + 5 over one second. For
                    // example, mode 9 at 500 ms gives (5 - 68) * 500 / 1000 + 68 = 37.
                    int y = ((9 - career.mode) * 7 + 5 - 68) * item.animTime / 1000 + 68;
                    screen.clipTo(0, item.posY + y, 0, 0);
                    screen.drawAnchored(19, item.posX + 13, item.posY + 6, 9);
                }
                state.ready = true;
            }
        }
    }



    /**
     * Screen 14 gameplay. performance.lastValue is the phase: 1 before a part starts, 2 while it
     * plays, 3 between parts.
     */
    private void handleGameplay(int i, int e) {
        Item item = state.items[i];
        if (e == 4) {
            // Entering reloads tables and clears any waiting grade.
            closeDialog();
            state.dirty = true;
            pendingGrade = 0;
            return;
        }
        if (e == 16) {
            state.dirty = false;
            stopPlayback();
            BattleState bs = performance;
            DrawCanvas s = screen;
            // Leaving stops playback, updates the averages and frees the board images.
            bs.updateAverages();
            s.cache.clear();
            s.releaseImage(23);
            s.releaseImage(113);
            s.releaseImage(115);
            s.releaseImage(105);
            return;
        }
        if (e == 8) {
            BattleState bs = performance;
            DrawCanvas s = screen;
            int elapsed = state.elapsedTicks;
            // Both timers count down to 0 each frame.
            bs.pauseTime = DrawCanvas.max(bs.pauseTime - elapsed, 0);
            bs.cooldown = DrawCanvas.max(bs.cooldown - elapsed, 0);
            boolean stay;
            switch (bs.lastValue) {
                case 1:
                    // When the lead-in counters finish, the part starts: its bit is added to
                    // comboBonus, playTime jumps to the part's start time and phase 2 begins.
                    if (bs.checkCode(elapsed, 192) && bs.tickCounter(elapsed, 2)) {
                        bs.cursor = 0;
                        pendingGrade = 0;
                        bs.comboBonus |= 1 << bs.slot;
                        bs.lastValue = 2;
                        playTime = bs.startTimes[bs.slot];
                        bs.rates[4] = 5;
                        s.cache.clear();
                    }
                    stay = true;
                    break;
                case 2:
                    if (s.isPressed(1040)) {
                        // A press takes the grade from update's scan. Grade 301 spawns a miss
                        // effect; anything else counts as a hit.
                        pendingGrade = bs.total;
                        if (pendingGrade == 301) {
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 1, 50, 1);
                        } else {
                            // A hit inside an ongoing hold is graded 302.
                            if (bs.active && !bs.paused) {
                                pendingGrade = 302;
                            }
                            bs.working = true;
                            // The hit step is negated so the scan and the note drawing treat it as
                            // taken; 0 becomes -1 so it still reads as negative.
                            bs.history[bs.extra] = -bs.history[bs.extra];
                            if (bs.history[bs.extra] == 0) {
                                bs.history[bs.extra] = -1;
                            }
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 0, 50, 1);
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.nextScore + bs.sprites[bs.slot].y, 2, 50, 1);
                        }
                    }
                    // While not playing, the slot ends once playTime passes 1000. offset then names
                    // the next slot and case 3 takes over.
                    if (playTime > 1000 && !playing) {
                        bs.settleScore(s, career.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                    } else if (bs.active) {
                        // During a hold the slider is pushed at 302 while the grade stays 303 or
                        // higher; once the hold stops, the slider drops to 0 with a miss effect.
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
                    } else if (s.isPressed(cheatKeyMask & 0x4000)) {
                        bs.streak = 0;
                        bs.comboBonus |= 1 << bs.slot;
                        bs.cursor = s.randomBetween(0, 300);
                        bs.settleScore(s, career.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                        playTime = 0;
                    }
                    // A cursor of 255 or more with no cooldown ends the part early.
                    if (playing && bs.cursor >= 255 && bs.cooldown == 0) {
                        bs.settleScore(s, career.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                    }
                    stay = true;
                    break;
                case 3:
                    // When the counters finish and more than a second has passed, the next part
                    // starts in phase 1; after the fourth part the results open.
                    if (bs.tickCounter(elapsed, 0) && bs.checkCode(elapsed, 128) && playTime > 1000) {
                        // all four slots played
                        if (bs.offset == 4) {
                            stay = false;
                            break;
                        }
                        bs.slot = bs.offset;
                        bs.updateIcon(this, s, bs.slot);
                        bs.lastValue = 1;
                        // The next part's variant joins the mix and the music is rebuilt, at full
                        // velocity for that part only.
                        mixSamples[bs.slot] = chosenSamples[bs.slot];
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
            if (item.resourceId == 101) {
                BattleState bs = performance;
                DrawCanvas s = screen;
                s.loadImage(105);
                s.loadImage(23);
                s.loadImageSlot(113, false);
                // Coming back from the pause screen keeps all progress; otherwise every part is
                // reset.
                if (bs.dirty) {
                    bs.dirty = false;
                } else {
                    bs.comboBonus = 0;
                    bs.cursor = 0;
                    bs.lastBonus = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        // Only part 0 is heard at first; the others join as their turn starts.
                        if (slot == 0) {
                            mixSamples[0] = chosenSamples[0];
                        } else {
                            mixSamples[slot] = -1;
                        }
                        deckCursors[slot] = chosenPositions[slot];
                        // Each part's weight grows with its stars: level = stars - 1 and weight =
                        // level * 50 + 100, so 3 stars give 200. lastBonus sums the weights.
                        int level = sampleStars[slot][chosenSamples[slot]] - 1;
                        bs.weights[slot] = level * 50 + 100;
                        bs.scores[slot] = 0;
                        bs.lastBonus += bs.weights[slot];
                        bs.meterLevels[slot] = 0;
                    }
                    bs.averageTotal = 0;
                    bs.slot = 0;
                    bs.offset = bs.slot;
                    // A positive rule 3 lowers the first two rates by 15 percent of it. For
                    // example, 40 gives -6.
                    if (career.rules[3] > 0) {
                        bs.rates[0] = -15 * career.rules[3] / 100;
                        bs.rates[1] = -15 * career.rules[3] / 100;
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
                bs.checkCode(0, 128);
                bs.lastValue = 1;
                // Notes below 2000 ticks are hidden, except on tutorial section 3 with
                // tutorialStage at most 1.
                bs.penalty = tutorialSection == 3 && tutorialStage <= 1 ? 0 : 2000;
                bs.lastLevel = -1;
                buildMidi(false);
                bs.updateIcon(this, s, bs.slot);
                return;
            }
        } else if (e != 1024) {
            if (e == 2) {
                if (item.resourceId == 101) {
                    int w = screen.getWidth(101);
                    int h = screen.getHeight(101);
                    // Images 102, 103 and 104 complete the board around item 101, to the right,
                    // below and diagonally.
                    screen.drawAnchored(102, item.drawX + w, item.drawY, 9);
                    screen.drawAnchored(103, item.drawX, item.drawY + h, 9);
                    screen.drawAnchored(104, item.drawX + w, item.drawY + h, 9);
                    BattleState bs = performance;
                    DrawCanvas s = screen;
                    short left = item.drawX;
                    short top = item.drawY;
                    bs.position = left;
                    bs.nextScore = top;
                    // Outside phase 2 only the centre image is drawn.
                    if (bs.lastValue != 2) {
                        s.drawAnchored(105, left + 70 - 29, top + 72 + 23, 9);
                        return;
                    }
                    int meanX = 0;
                    int tipX = 0;
                    int tipY = 0;
                    // Image 106 blinks with a period of cooldowns[slot] ms.
                    if (DrawCanvas.abs(playTime) / bs.cooldowns[bs.slot] % 2 == 1) {
                        s.drawAnchored(106, left + 70 - 70, top + 72 - 60, 9);
                    }
                    int meanY = 147;
                    int slot = bs.slot;
                    // Per-part board geometry: length is how many 20 ms steps are visible, radius
                    // and amplitude shape the path, turns rotates it and cutoff drops passed
                    // notes.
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
                        // A step's board position is 20 plus its distance from now in 20 ms units,
                        // so a note due now sits at 20 and notes ahead are larger.
                        if ((pos = 20 + (DrawCanvas.abs(bs.history[step++]) - playTime) / 20) < length) {
                            if (pos - 20 >= 0 && bs.history[step - 1] > 0) {
                                if (bs.timings[step - 1] >= 2) {
                                    if ((drawn & 1) == 0) {
                                        int prev;
                                        if (DrawCanvas.abs(prev = bs.history[step - 2]) < 2000) {
                                            bs.timings[step - 2] = 0;
                                            continue;
                                        }
                                        startTime = prev;
                                        int p = 20 + (DrawCanvas.abs(prev) - playTime) / 20;
                                        p -= 20;
                                        int span = length - 20;
                                        int mid = span / 2;
                                        // The angle spreads the visible span over 192 of the 256
                                        // table steps, minus turns. The & applies after the
                                        // subtraction, so negative angles wrap into 0 to 255.
                                        int angle = p * 192 / span - turns & 0xff;
                                        // The radius dips toward the middle of the path: radius at
                                        // both ends and radius - 5 at the centre for a hold's
                                        // start point.
                                        int r = radius - (mid - DrawCanvas.abs(p - mid)) * 5 / mid;
                                        if (p >= 0) {
                                            meanX = 70 + (cosineTable[angle] * r >> 16);
                                            meanY = 72 - (sineTable[angle] * r >> 16);
                                        } else {
                                            meanX = bs.sprites[bs.slot].x;
                                            meanY = bs.sprites[bs.slot].y;
                                        }
                                        drawn++;
                                    }
                                    int p = 20 + (DrawCanvas.abs(bs.history[step - 1]) - playTime) / 20;
                                    p -= 20;
                                    int span = length - 20;
                                    int mid = span / 2;
                                    int angle = p * 192 / span - turns & 0xff;
                                    // Notes dip by amplitude at mid-path. For example, radius 50,
                                    // amplitude 10 and p equal to mid give 40.
                                    int r = radius - (mid - DrawCanvas.abs(p - mid)) * amplitude / mid;
                                    // x and y come from 16.16 fixed point around the board centre
                                    // (70, 72); y is subtracted because screen y grows downward.
                                    tipX = 70 + (cosineTable[angle] * r >> 16);
                                    tipY = 72 - (sineTable[angle] * r >> 16);
                                    continue;
                                }
                                if ((drawn & 1) == 1) {
                                    // A finished hold segment is drawn from its start to its tip,
                                    // highlighted when the player is working the hold and it
                                    // started within 200 ms.
                                    BattleState.drawMeter(s, meanX, meanY, tipX, tipY, left, top, radius,
                                            bs.active && bs.working && startTime - playTime <= 200);
                                    drawn++;
                                }
                            }
                            continue;
                        }
                        // A hold still running past the visible span ends its line at the bottom
                        // centre of the board.
                        if (bs.timings[step - 1] >= 2) {
                            tipX = 70;
                            tipY = radius + 72;
                            if ((drawn & 1) == 0 && step - 1 != bs.delay) {
                                int prev;
                                if (DrawCanvas.abs(prev = bs.history[step - 2]) < 2000) {
                                    bs.timings[step - 2] = 0;
                                } else {
                                    startTime = prev;
                                    int p = 20 + (DrawCanvas.abs(startTime) - playTime) / 20;
                                    p -= 20;
                                    int span = length - 20;
                                    int mid = span / 2;
                                    int angle = p * 192 / span - turns & 0xff;
                                    int r = radius - (mid - DrawCanvas.abs(p - mid)) * 5 / mid;
                                    if (p >= 0) {
                                        meanX = 70 + (cosineTable[angle] * r >> 16);
                                        meanY = 72 - (sineTable[angle] * r >> 16);
                                    } else {
                                        meanX = bs.sprites[bs.slot].x;
                                        meanY = bs.sprites[bs.slot].y;
                                    }
                                    drawn++;
                                    bs.timings[step - 2] = 1;
                                }
                            }
                        }
                        break;
                    }
                    // A hold whose start was found but not yet drawn is drawn here.
                    if ((drawn & 1) == 1) {
                        BattleState.drawMeter(s, meanX, meanY, tipX, tipY, left, top, radius,
                                bs.active && bs.working && startTime - playTime <= 200);
                    }
                    s.clipTo(0, 0, 0, 0);
                    // note heads
                    int idx = bs.delay;
                    int count = bs.stepCount;
                    while (idx < count) {
                        int time = bs.history[idx++];
                        int pos;
                        // Note heads stop at the first step beyond the visible span.
                        if ((pos = 20 + (DrawCanvas.abs(time) - playTime) / 20) >= length) {
                            break;
                        }
                        // Steps that fell behind cutoff move delay on, so neither this loop nor
                        // update's scan looks at them again.
                        if (pos < cutoff) {
                            bs.delay++;
                            continue;
                        }
                        // Heads are drawn for steps not yet taken and not in a hold's middle, when
                        // they are not hidden by penalty or when they start a hold.
                        if (bs.history[idx - 1] >= 0 && (bs.timings[idx - 1] != 2
                                && (DrawCanvas.abs(time) >= bs.penalty || bs.timings[idx - 1] == 1))) {
                            pos -= 20;
                            int span = length - 20;
                            int mid = span / 2;
                            int angle = pos * 192 / span - turns & 0xff;
                            int r = radius - (mid - DrawCanvas.abs(pos - mid)) * amplitude / mid;
                            // Frame 0 is used from 10 steps (200 ms) before now onward; taken or
                            // older notes use frame 1.
                            int frame = pos >= -10 && time >= 0 ? 0 : 1;
                            int x = 70 + (cosineTable[angle] * r >> 16);
                            int y = 72 - (sineTable[angle] * r >> 16);
                            s.drawImage(frame + 113, bs.lastLevel, 6, left + x, top + y, frame, 18);
                        }
                    }
                    s.cache.render(s);
                    s.drawAnchored(105, left + 70 - 29, top + 72 + 23, 9);
                    // The player marker cycles 12 frames, one every 100 ms.
                    s.drawEntry(112, DrawCanvas.abs(playTime) / 100 % 12, 12, left + bs.sprites[bs.slot].x,
                            top + bs.sprites[bs.slot].y, 18);
                    s.clipTo(0, 0, 0, 0);
                    return;
                }
                if (item.resourceId == 109) {
                    BattleState bs = performance;
                    DrawCanvas s = screen;
                    short left = item.drawX;
                    short top = item.drawY;
                    int ypos = top + 9;
                    // Until all four parts are done, the current part marker sits 6 px per part
                    // along the panel, and flashes the mood frame every other 200 ms of cooldown.
                    if (bs.offset < 4) {
                        int frame = 6;
                        if (bs.cooldown > 0 && (bs.cooldown / 200 & 1) == 0) {
                            frame = 6 + bs.mood;
                        }
                        s.drawEntry(108, frame, 9, left + 6 + bs.offset * 6, ypos, 9);
                    }
                    // tempos[tempoIndex] must be non-zero. A value of 120 gives a beat of 500, and
                    // last counts from 10 down to 1 within each beat: counter 1250 gives 10 - 250
                    // * 10 / 500 = 5.
                    int beat = 60000 / tempos[tempoIndex];
                    int last = 10 - playTime % beat * 10 / beat;
                    for (int slot = 0; slot < 4; slot++) {
                        if (bs.lastValue != 2) {
                            last = 10;
                        }
                        // Each part's meter shows its level plus the beat pulse, up to 61 px,
                        // drawn from the bottom of the meter up. For example, level 30 with pulse
                        // 5 leaves a gap of 26 and draws 35 px.
                        int gap = 61 - (bs.meterLevels[slot] + last);
                        if (61 - gap > 0) {
                            int frame = levelFor(chosenSamples[slot]);
                            // The part being played uses image 108, and the others 107.
                            int image = 107 + (slot == bs.offset ? 1 : 0);
                            s.clipTo(0, ypos + 10 + gap, s.width, 61 - gap);
                            s.drawEntry(image, frame, 9, left + 6 + slot * 6, ypos, 9);
                        }
                    }
                    s.clipTo(0, 0, 0, 0);
                    if (bs.streak >= 2) {
                        s.selectFont(124);
                        // A streak of 2 or more shows text 306 + streak - 2.
                        s.layoutText(306 + bs.streak - 2, left + 17, top + 108, 16777215, 18);
                    }
                    if (bs.pauseTime > 0) {
                        // The bonus text rises from y 100 to 70 as pauseTime falls from 2000 to 0.
                        int y = 70 + 30 * bs.pauseTime / 2000;
                        s.selectFont(123);
                        s.layoutText(306 + bs.streakBonus, left + 17, top + y, 16777215, 18);
                    }
                    if (bs.cooldown > 0 && (bs.cooldown / 200 & 1) == 0) {
                        s.drawEntry(23, bs.mood, 3, bs.position + 70, bs.nextScore + 72 + 2, 18);
                    }
                    return;
                }
                if (item.resourceId == 111) {
                    BattleState bs = performance;
                    DrawCanvas s = screen;
                    MixData mix = career;
                    int y = screen.height - 28;
                    if (bs.lastValue == 2) {
                        int slot = bs.slot;
                        s.selectFont(124);
                        // The part name text id is entry * 4 + part + 730, the same encoding as
                        // the summary picks.
                        s.formatStringEntry(918, 830, (mix.entries[slot][deckCursors[slot]] << 2) + slot + 730);
                        s.layoutText(918, s.width / 2 - 13, y + 3, 16777215, 18);
                    }
                    return;
                }
            } else if (e == 1) {
                if (item.resourceId == 312) {
                    // Item 312 stays as set up while a part is pending (phase 1); in any other
                    // phase it loses placeFlags and is hidden.
                    switch (performance.lastValue) {
                        case 1:
                            return;
                        default:
                            item.placeFlags = 0;
                            break;
                    }
                } else if (item.resourceId == 294) {
                    switch (performance.lastValue) {
                        case 1:
                            // With resourceId 294, 312 - resourceId is 18, so level tracks 18 +
                            // slot. It is rewritten only when the slot changes.
                            if (item.valueIndex != 312 + performance.slot - item.resourceId) {
                                item.valueIndex = (byte) (312 + performance.slot - item.resourceId);
                                item.scrollPos = 0;
                                item.flags &= ~4;
                                item.flags |= 0x10;
                                return;
                            }
                            return;
                        case 2:
                            if (pendingGrade != 0) {
                                // pendingGrade 301 or 302 gives level 7 or 8.
                                item.valueIndex = (byte) (pendingGrade - item.resourceId);
                                performance.updateSlider(this, pendingGrade);
                                item.placeFlags = 0;
                                item.scrollPos = 500;
                                item.flags &= ~4;
                                item.flags |= 0x10;
                                pendingGrade = 0;
                                return;
                            }
                            // After a grade appears, scrollPos counts down from 500 ms; reaching 0
                            // breaks out and hides the grade.
                            if (item.scrollPos != 0 && item.placeFlags == 0) {
                                item.scrollPos -= state.elapsedTicks;
                                if (item.scrollPos <= 0) {
                                    item.scrollPos = 0;
                                    break;
                                }
                            }
                            return;
                        case 3:
                            // Here 300 - resourceId is 6. The end level maps cursor 0..300 to 0..5,
                            // e.g. 255 gives 85 / 17 = 5.
                            if (item.valueIndex >= 300 - item.resourceId) {
                                item.valueIndex = (byte) (performance.cursor * 100 / 300 / 17);
                                item.placeFlags = 4;
                                item.scrollPos = 0;
                                item.flags &= ~4;
                                item.flags |= 0x10;
                                return;
                            }
                            return;
                        default:
                            item.valueIndex = 0;
                            break;
                    }
                } else {
                    if (item.kind != 1) {
                        return;
                    }
                    // Other kind 1 items show only in phase 1 after all four parts have started
                    // (comboBonus 15); kinds other than 1 are left alone.
                    if (performance.lastValue == 1 && performance.comboBonus == 15) {
                        item.flags &= ~4;
                        return;
                    }
                }
                item.flags |= 4;
            }
        }
    }

    /**
     * Screen 7 avatar editor. params[7] (type, 0 to 3), params[8] and params[9] (0 to 2 each)
     * define the avatar.
     */
    private void handleOptions(int i, int e) {
        Item item = state.items[i];
        if (e == 4) {
            // An unset type starts at 0 before the values are saved for cancel.
            if (params[7] == -1) {
                params[7] = 0;
            }
            savedAvatar[0] = params[7];
            savedAvatar[1] = params[8];
            savedAvatar[2] = params[9];
            avatar.show(screen, params[7], params[8], params[9]);
            return;
        }
        if (e == 16) {
            avatar.hide(screen);
            // Leaving hides the avatar and saves the header with the chosen values.
            screen.writeHeader(params, 13);
            return;
        }
        if (e == 8) {
            // Key 65536 picks a random avatar.
            if (screen.isPressed(65536)) {
                params[7] = screen.randomBelow(4);
                params[8] = screen.randomBelow(3);
                params[9] = screen.randomBelow(3);
                avatar.update(screen, params[7], params[8], params[9]);
                return;
            }
        } else if (e == 256) {
            if (item.resourceId == 917) {
                // Item 917 shows the player name kept in career.levels.
                DrawCanvas.setString(917, career.levels);
                return;
            }
        } else if (e == 1) {
            if (item.resourceId == 13) {
                state.scrollDelta = 0;
                return;
            }
        } else if (e == 1024) {
            if (item.resourceId == 13) {
                screen.clipTo(0, 0, 0, 0);
                // Item 13 is placed 103 px from the right edge and clipped to its own box.
                item.posX = (short) (screen.width - 103);
                item.drawX = item.posX;
                screen.clipTo(item.drawX, item.drawY, item.width, item.height);
                return;
            }
        } else if (e == 2) {
            if (item.resourceId == 117) {
                avatar.drawIcon(screen, item.drawX + 3, item.drawY + 86, 8);
                return;
            }
            if (item.resourceId == 341) {
                if (state.layoutMode == 4) {
                    int value = params[7];
                    int x = screen.width - 53;
                    int y = item.drawY + screen.lineHeight - 3;
                    screen.selectFont(124);
                    // The type text is 342 + value / 2 with number value % 2 + 1. For example,
                    // value 3 gives text 343 with 2.
                    screen.formatInt(918, 342 + value / 2, value % 2 + 1);
                    screen.layoutText(918, x, y, 16777215, 17);
                    return;
                }
            } else if (item.resourceId == 344) {
                if (state.layoutMode == 4) {
                    int x = screen.width - 53 - 7;
                    int y = item.drawY + screen.lineHeight - 3;
                    MenuCursor menu = avatar;
                    // Items 344 and 345 draw a 15 px swatch of the current energy or shield
                    // colour, black while the avatar is off.
                    screen.fillBox(x, y, 15, 15, menu.enabled ? menu.energyPalette[menu.currentType][menu.energyLevel] : 0,
                            8421504);
                    return;
                }
            } else if (item.resourceId == 345 && state.layoutMode == 4) {
                int x = screen.width - 53 - 7;
                int y = item.drawY + screen.lineHeight - 3;
                MenuCursor menu = avatar;
                screen.fillBox(x, y, 15, 15, menu.enabled ? menu.shieldPalette[menu.currentType][menu.shieldLevel] : 0,
                        8421504);
                return;
            }
        } else if (e == 64) {
            if (item.resourceId != 341 && item.resourceId != 344 && item.resourceId != 345) {
                // The back button restores the values saved on entry.
                if (item.kind == 2) {
                    params[7] = savedAvatar[0];
                    params[8] = savedAvatar[1];
                    params[9] = savedAvatar[2];
                }
            } else if (screen.isPressed(2572)) {
                // Left or right changes the value row's setting and wraps: type within 0 to 3, the
                // other two within 0 to 2.
                int dir = screen.isPressed(2052) ? 1 : -1;
                int slot = item.resourceId == 341 ? 7 : item.resourceId == 344 ? 8 : 9;
                int limit = item.resourceId == 341 ? 4 : 3;
                params[slot] += dir;
                if (params[slot] >= limit) {
                    params[slot] = 0;
                }
                if (params[slot] < 0) {
                    params[slot] = limit - 1;
                }
                avatar.update(screen, params[7], params[8], params[9]);
                return;
            }
        }
    }

    /**
     * Menu handler. It slides in the positive entries of summaryValues one at a time from the right
     * edge.
     */
    private void handleMenu(int i, int e) {
        // Screen 26 lists the threshold, score and funds after the score.
        Item item = state.items[i];
        if (e == 4) {
            state.dirty = true;
            screen.loadImage(24);
            avatar.show(screen, params[7], params[8], params[9]);
            for (int slot = 0; slot < 10; slot++) {
                summaryValues[slot] = slot <= 6 ? 0 : -1;
            }
            summaryValues[0] = gig.threshold;
            summaryValues[5] = gig.score;
            // Entry 6 shows the funds with the score added, without changing funds.
            summaryValues[6] = career.funds + summaryValues[5];
            summaryOverflow = 0;
            slotListPos.x = screen.width + 10;
            slotListPos.y = 40;
            summaryIndex = 0;
            summaryTop = 45;
            summaryBottom = screen.height - 18 - 15;
            return;
        }
        if (e == 16) {
            state.dirty = false;
            avatar.hide(screen);
            screen.releaseImage(24);
            return;
        }
        if (e == 8) {
            scroll:
            {
                if (state.layoutMode == 4) {
                    int stop = screen.getWidth(28) + 20;
                    if (slotListPos.x <= stop) {
                        // move on to the next non-empty slot and slide it in from the right edge
                        do {
                            if (summaryIndex >= 10) {
                                break scroll;
                            }
                            summaryIndex++;
                        } while (summaryIndex >= 10 || summaryValues[summaryIndex] <= 0);
                        slotListPos.x = screen.width + 10;
                    } else {
                        slotListPos.x = smoothCoord(slotListPos.x, stop, 3);
                    }
                }
            }
            // Scrolling uses the same keys as screen 25, but also runs during the tutorial.
            int keys = screen.pressedMask(8323);
            if ((summaryOverflow & 1) == 1 && (keys == 1 || keys == 128)) {
                slotListPos.y += screen.lineHeight;
            }
            if ((summaryOverflow & 2) == 2 && (keys == 2 || keys == 8192)) {
                slotListPos.y -= screen.lineHeight;
            }
            return;
        }
        if (e == 1) {
            if (item.kind == 10 && state.layoutMode == 4) {
                item.flags &= ~4;
                return;
            }
        } else if (e == 2 && item.resourceId == 18) {
            avatar.drawIcon(screen, 8, 107, 8);
            if (state.layoutMode == 4 || state.layoutMode == 8) {
                drawSlotList(slotListPos.x, slotListPos.y, screen.getWidth(28) + 20);
            }
            if (career.mode > 0) {
                // Each mode step moves the clip top by 7: mode 9 gives drawY + 5 and mode 1 gives
                // drawY + 61.
                screen.clipTo(0, item.drawY + 5 + (9 - career.mode) * 7, 0, 0);
                screen.drawAnchored(19, item.drawX + 13, item.drawY + 6, 9);
            }
            state.ready = true;
        }
    }


    /**
     * Screen 27 shows career totals, the best track and the most used variants.
     */
    private void handleResultsScreen(int itemIndex, int event) {
        Item item = state.items[itemIndex];
        if (event == 4) {
            state.dirty = true;
            screen.loadImage(24);
            screen.loadImage(20);
            avatar.show(screen, params[7], params[8], params[9]);
            for (int i = 0; i < 10; i++) {
                this.summaryValues[i] = i <= 6 ? 0 : -1;
            }
            // Entry 7 is the total ever earned.
            this.summaryValues[7] = this.career.totalEarned;
            int[] slots = summaryValues;
            MixData mix = career;
            int bestIndex = 0;
            int bestScore = -1;
            // The best track is the first one with the highest score; with no tracks it stays 0.
            for (int i = 0; i < mix.count; i++) {
                if (mix.tracks[i].score > bestScore) {
                    bestIndex = i;
                    bestScore = mix.tracks[i].score;
                }
            }
            slots[8] = bestIndex;
            int[] picks = summarySamples;
            int[][] tally = new int[4][25];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 25; j++) {
                    tally[i][j] = 0;
                }
            }
            for (int i = 0; i < career.count; i++) {
                for (int j = 0; j < 4; j++) {
                    // Counts how often each part and variant pair is used across all saved tracks.
                    tally[j][career.tracks[i].deckSlots[j]]++;
                }
            }
            int best1 = 0;
            int best2 = 0;
            int best3 = 0;
            int found = 0;
            // Keeps the three most frequent pairs, encoded as row * 25 + col (row 2, col 7 gives
            // 57), and shifts lower ranks down. Ties keep the earlier pair, zero tallies are never
            // summarySamples, and unfilled picks keep their old values.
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
            // found counts every ranking change, and each one places one more valid pick, so
            // capping at 3 gives the number of valid picks.
            if (found > 3) {
                found = 3;
            }
            summaryValues[9] = found;
            summaryOverflow = 0;
            // This list starts in place at x 15 with entries up to 6 visible at once; only entries
            // 7 to 9 slide in.
            slotListPos.x = 15;
            slotListPos.y = 70;
            summaryTop = 80;
            summaryBottom = screen.height - 18 - 15;
            summaryIndex = 6;
            // Plays the best track.
            loadSlot(this.summaryValues[8]);
            return;
        }
        if (event == 16) {
            state.dirty = false;
            stopPlayback();
            screen.cache.clear();
            screen.releaseImage(24);
            screen.releaseImage(20);
            avatar.hide(screen);
            return;
        }
        if (event == 8) {
            search: {
                // summaryIndex is 6 after setup. So while the cache has no live entries, the cursor
                // is sent to minus half the screen width three times (6 to 9), and it stays once
                // the count reaches 10. Left of 15, the cursor eases back toward 15.
                if (slotListPos.x >= 15) {
                    do {
                        if (summaryIndex >= 10) {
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
                        summaryIndex++;
                    } while (summaryIndex >= 10);
                    slotListPos.x = -screen.width / 2;
                } else {
                    slotListPos.x = smoothCoord(slotListPos.x, 15, 3);
                }
            }
            // Effect animations run on this screen too, and the cursor waits for them to finish.
            screen.cache.advance(state.elapsedTicks);
            int pressed = screen.pressedMask(8323);
            if ((summaryOverflow & 1) == 1 && (pressed == 1 || pressed == 128)) {
                slotListPos.y += DrawCanvas.getLineHeight();
            }
            if ((summaryOverflow & 2) == 2 && (pressed == 2 || pressed == 8192)) {
                slotListPos.y -= DrawCanvas.getLineHeight();
            }
            return;
        }
        if (event == 1) {
            // For resourceId 5 with flags 0, the item is marked with bit 4. Otherwise the mark and
            // total are cleared and level is set from flags: 2 gives 1, 1 gives 2, anything else
            // gives 0.
            if (item.resourceId == 5) {
                if (summaryOverflow == 0) {
                    item.flags |= 4;
                    return;
                }
                if ((item.flags & 4) == 4) {
                    item.flags &= ~4;
                    item.scrollPos = 0;
                }
                if (summaryOverflow == 2) {
                    item.valueIndex = 1;
                    return;
                }
                if (summaryOverflow == 1) {
                    item.valueIndex = 2;
                    return;
                }
                item.valueIndex = 0;
                return;
            }
        } else if (event == 2 && item.resourceId == 158) {
            // Draws the effects, the avatar icon at the bottom right and then the summary list.
            screen.cache.render(screen);
            avatar.drawIcon(screen, screen.width - 8, screen.height - 19, 32);
            if (state.layoutMode == 4 || state.layoutMode == 8) {
                drawSlotList(slotListPos.x, slotListPos.y, 15);
            }
        }
    }

    /**
     * Position of a track in career.order among the first unlockedCount entries, or -1 when it is
     * not listed.
     */
    private int indexOfSlot(int slot) {
        for (int i = 0; i < career.unlockedCount; i++) {
            if (career.order[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    private void reset() {
        // Starts a new entry: no track, an append request and empty part choices at tempo index 2.
        currentMix = -1;
        setListRow = -2;
        for (int i = 0; i < 4; i++) {
            deckCursors[i] = 0;
            chosenPositions[i] = -1;
            chosenSamples[i] = -1;
        }
        tempoIndex = 2;
    }

    /**
     * Tracks outside 3 to 10 leave dialogStep unchanged, so the previous hint is shown again.
     */
    private void showTrackHint(int track) {
        // Picks the hint text of records 3 to 10 and starts it as a dialog group.
        switch (track) {
            case 3:
                dialogStep = 626;
                break;
            case 4:
                dialogStep = 631;
                break;
            case 5:
                dialogStep = 637;
                break;
            case 6:
                dialogStep = 644;
                break;
            case 7:
                dialogStep = 649;
                break;
            case 8:
                dialogStep = 653;
                break;
            case 9:
                dialogStep = 658;
                break;
            case 10:
                dialogStep = 668;
                break;
            default:
                break;
        }
        beginStep(dialogStep, -1);
    }

    /**
     * Tempos outside 3 to 10 reuse the previous hint; 5 and 6 depend on career.mode being below 5.
     */
    private void showTempoHint(int tempo) {
        // Picks the second hint of each record and starts it as a dialog group.
        switch (tempo) {
            case 3:
                dialogStep = 669;
                break;
            case 4:
                dialogStep = 673;
                break;
            case 5:
            case 6:
                if (career.mode < 5) {
                    dialogStep = 676;
                    break;
                }
                dialogStep = 679;
                break;
            case 7:
            case 8:
                dialogStep = 683;
                break;
            case 9:
                dialogStep = 702;
                break;
            case 10:
                dialogStep = 705;
                break;
            default:
                break;
        }
        beginStep(dialogStep, -1);
    }

    /**
     * Linear search through the excludedNotes[0] notes stored from index 1.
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
     * Finds the lowest-rated variant of a part within one variant group, skipping one index. Only
     * ratings below 4 count, ties keep the earlier one, and with none found index 0 is used. The
     * choice is recorded through career.pick.
     */
    private int findCheapestSlot(int group, int row, int skip) {
        int best = 4;
        int bestIndex = 0;
        // Group g covers cumulative[g - 1] to cumulative[g] - 1. For example, group 1 covers
        // variants 5 to 10.
        for (int i = group > 0 ? cumulative[group - 1] : 0; i < cumulative[group]; i++) {
            if (sampleStars[row][i] < best && i != skip) {
                best = sampleStars[row][i];
                bestIndex = i;
            }
        }
        career.pick(this, row, bestIndex);
        return bestIndex;
    }

    /**
     * Reads the default tracks from slot 912 and gives tracks 0 and 1 the cheapest variants. Track
     * 1 takes parts 0 and 2 from group 1, and parts 1 and 3 from group 0 but different from track
     * 0's.
     */
    private void assignDefaultCosts() {
        career.readTracks(screen, 912);
        career.tracks[0].deckSlots[0] = (byte) findCheapestSlot(0, 0, -1);
        career.tracks[0].deckSlots[1] = (byte) findCheapestSlot(0, 1, -1);
        career.tracks[0].deckSlots[2] = (byte) findCheapestSlot(0, 2, -1);
        career.tracks[0].deckSlots[3] = (byte) findCheapestSlot(0, 3, -1);
        career.tracks[1].deckSlots[0] = (byte) findCheapestSlot(1, 0, -1);
        career.tracks[1].deckSlots[1] = (byte) findCheapestSlot(0, 1, career.tracks[0].deckSlots[1]);
        career.tracks[1].deckSlots[2] = (byte) findCheapestSlot(1, 2, -1);
        career.tracks[1].deckSlots[3] = (byte) findCheapestSlot(0, 3, career.tracks[0].deckSlots[3]);
        career.clearEntries();
    }

    /**
     * Starts a fresh career: zero funds and mode, list capacity 6, no rules, starting records,
     * groups 0 and 1 unlocked up to 1 star, default tracks all listed in order. Everything is
     * saved.
     */
    private void resetSong() {
        MixData mix;
        (mix = career).levels[0] = 0;
        mix.funds = 0;
        mix.mode = 0;
        mix.totalEarned = 0;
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
        this.career.clearEntries();
        // Lists every track in its own order, so all default tracks start in the order list.
        for (int i = 0; i < this.career.count; i++) {
            this.career.order[i] = (byte) i;
        }
        this.career.unlockedCount = (byte) this.career.count;
        this.career.writeSaved(screen, venues);
        this.career.writeTracks(screen);
    }

    /**
     * Adds channel bits to allowedMask and picks every variant rated at most limit in each chosen
     * group. For example, mask 40 covers groups 3 (variants 15 to 17) and 5 (22 to 24).
     */
    private void applyChannelMask(int mask, int limit) {
        career.allowedMask |= mask;
        for (int ch = 0; ch < 6; ch++) {
            if ((1 << ch & mask) != 0) {
                for (int row = 0; row < 4; row++) {
                    for (int col = ch > 0 ? cumulative[ch - 1] : 0; col < cumulative[ch]; col++) {
                        if (sampleStars[row][col] <= limit) {
                            career.pick(this, row, col);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores kind, level, state, codes, pair and slot of each record; count, step, owner and
     * values are kept. Rank restarts at 128 for records 4 and 7 and at 0 for the rest.
     */
    private void copyTemplates() {
        for (int i = 0; i < 11; i++) {
            venues[i].kind = venueTemplates[i].kind;
            venues[i].level = venueTemplates[i].level;
            venues[i].state = venueTemplates[i].state;
            for (int j = 0; j < 6; j++) {
                venues[i].codes[j] = venueTemplates[i].codes[j];
            }
            venues[i].pair[0] = venueTemplates[i].pair[0];
            venues[i].pair[1] = venueTemplates[i].pair[1];
            venues[i].slot = venueTemplates[i].slot;
            venues[i].rank = (byte) (i != 4 && i != 7 ? 0 : 128);
        }
    }

    /**
     * Stores the current mix, part scores, tempo and performance averages into track slot, then
     * saves tracks and career.
     */
    private void saveSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            career.tracks[slot].deckSlots[i] = (byte) mixSamples[i];
            career.tracks[slot].tagBytes[i] = (byte) performance.scores[i];
        }
        career.tracks[slot].offset = (byte) tempoIndex;
        career.tracks[slot].size = performance.averageTotal;
        career.tracks[slot].score = performance.averageScore;
        career.writeTracks(screen);
        career.writeSaved(screen, venues);
    }

    /**
     * Deletes track slot: drops it from the order list, lowers higher indexes in the list by one
     * and shifts later tracks down one place.
     */
    private void removeSlot(int slot) {
        int found;
        if ((found = indexOfSlot(slot)) != -1) {
            career.removeAt(found);
        }
        for (int i = 0; i < career.unlockedCount; i++) {
            if (career.order[i] > slot) {
                career.order[i]--;
            }
        }
        for (int i = slot + 1; i < career.count; i++) {
            career.tracks[i - 1].nameLength = career.tracks[i].nameLength;
            career.tracks[i - 1].offset = career.tracks[i].offset;
            career.tracks[i - 1].size = career.tracks[i].size;
            career.tracks[i - 1].score = career.tracks[i].score;
            career.tracks[i - 1].length = career.tracks[i].length;
            for (int k = 0; k < 4; k++) {
                career.tracks[i - 1].deckSlots[k] = career.tracks[i].deckSlots[k];
                career.tracks[i - 1].tagBytes[k] = career.tracks[i].tagBytes[k];
            }
            for (int k = 0; k < 4; k++) {
                career.tracks[i - 1].nameBytes[k] = career.tracks[i].nameBytes[k];
            }
        }
        career.count--;
    }

    /**
     * Stops the music and clears playing and playTime.
     */
    final void stopPlayback() {
        screen.stopMusic();
        playing = false;
        playTime = 0;
    }

    /**
     * Restores the track's choices and its tempo index, then rebuilds with full velocity for
     * every part.
     */
    private void loadSlot(int slot) {
        // Copies the track's four part variants into mixSamples.
        for (int i = 0; i < 4; i++) {
            mixSamples[i] = career.tracks[slot].deckSlots[i];
        }
        tempoIndex = career.tracks[slot].offset;
        buildMidi(true);
    }

    /**
     * Writes a format 1 MIDI file into screen.streamBuffer: a header, the tempo map of the first
     * loadable part, then one track per part in mixSamples, with times rescaled to 100 ticks per
     * quarter. For the part in performance.slot it also builds the timed note steps.
     */
    final void buildMidi(boolean fullVelocity) {
        int length = 0;
        int trackCount = 0;
        byte[] midi = screen.streamBuffer;
        // Playback state is cleared before anything is built, so a failed build leaves nothing
        // playing.
        playing = false;
        duration = 0;
        this.fullVelocity = fullVelocity;
        // Standard MIDI file header: "MThd", length 6, format 1, track count, division 100
        midi[0] = 77;
        midi[1] = 84;
        midi[2] = 104;
        midi[3] = 100;
        // Header: chunk length 6, format 1, track count patched at the end, 100 ticks per quarter.
        writeBigEndian(midi, 4, 6, 4);
        writeBigEndian(midi, 8, 1, 2);
        writeBigEndian(midi, 10, 0, 2);
        writeBigEndian(midi, 12, 100, 2);
        length += 14;
        // The Set Tempo value is microseconds per quarter note, with tempos[tempoIndex] used as
        // beats per minute, so 120 gives 500000. tempos[tempoIndex] must be nonzero, and at least 4
        // for the result to fit the 3 bytes written for Set Tempo.
        int tempo = 60000000 / tempos[tempoIndex];
        tempoMapPending = true;
        // This counts the tempo-map track, copied from the first source that loads; tempoMapPending
        // stays true until then.
        trackCount++;
        for (int slot = 0; slot < 4; slot++) {
            if (mixSamples[slot] != -1) {
                // The resource id is 948 + 25 per part + the chosen variant. A mixSamples value of
                // -1 leaves the part out.
                int entry = 948 + slot * 25 + mixSamples[slot];
                // The playing part is compared against this part below to choose velocities and to
                // build note steps.
                int part = slot;
                int start = length;
                int trackStart = start;
                int written;
                if (this.screen.loadEntry(entry)) {
                    int pos = this.screen.entryOffset;
                    int format = readBigEndian(this.screen.entryData, pos + 10, 2);
                    int division = readBigEndian(this.screen.entryData, pos + 12, 2);
                    // Sources whose header format word is not 3 add nothing.
                    if (format != 3) {
                        written = 0;
                    } else {
                        // Skips the 14-byte source header; the first chunk ends 8 bytes past its
                        // start plus its stated length.
                        pos += 14;
                        int trackEnd = readBigEndian(this.screen.entryData, pos + 4, 4) + pos + 8;
                        // The first source track (tempo map) is copied only once
                        if (this.tempoMapPending) {
                            while (pos < trackEnd) {
                                midi[start++] = this.screen.entryData[pos++];
                            }
                            this.tempoMapPending = false;
                        } else {
                            // Later sources skip their first chunk, since the tempo map is needed
                            // once.
                            pos = trackEnd;
                        }
                        // Each part starts with no excluded notes and a 20 ms minimum gap.
                        this.excludedNotes[0] = 0;
                        this.minNoteGap = 20;
                        int chunk = pos;
                        int runStatus = 0;
                        int scanPos = chunk;
                        // The second chunk is scanned only for a text event with the part's
                        // settings.
                        int chunkEnd = readBigEndian(this.screen.entryData, chunk + 4, 4) + chunk + 8;
                        scanPos += 8;
                        int[] varLen = new int[1];
                        // Read the text meta event listing excluded notes and the minimum note gap
                        while (scanPos < chunkEnd) {
                            scanPos += readPackedInt(this.screen.entryData, scanPos, varLen);
                            int status;
                            if ((status = readBigEndian(this.screen.entryData, scanPos++, 1)) == 255) {
                                int metaType = readBigEndian(this.screen.entryData, scanPos++, 1);
                                int eventEnd = scanPos + readPackedInt(this.screen.entryData, scanPos, varLen);
                                // A text event (type 1) lists a count of excluded notes after
                                // marker 915, then the notes each after a comma, then the minimum
                                // gap after marker 916.
                                if (metaType == 1) {
                                    int textPos = this.screen.findAt(this.screen.entryData, eventEnd, 915)
                                            + this.screen.measureEntryLength(915);
                                    this.excludedNotes[0] = parseDecimal(this.screen.entryData, textPos);
                                    for (int k = 0; k < this.excludedNotes[0]; k++) {
                                        for (; this.screen.entryData[textPos] != 44; textPos++) {
                                        }
                                        int note = parseDecimal(this.screen.entryData, ++textPos);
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
                            // System messages are skipped by their stated length and clear running
                            // status.
                            if (status >= 240) {
                                scanPos = scanPos + readPackedInt(this.screen.entryData, scanPos, varLen) + varLen[0];
                                runStatus = 0;
                                continue;
                            }

                            if (status >= 128) {
                                runStatus = status;
                                scanPos++;
                            }
                            // The first data byte is already passed. Messages 0xC0 to 0xDF have no
                            // second byte, and any other channel message skips its second byte
                            // here.
                            if (runStatus >= 192 && runStatus < 224 || runStatus == 0) {
                                continue;
                            }
                            varLen[0] = readBigEndian(this.screen.entryData, scanPos++, 1);
                        }
                        // The third chunk, the note track, starts where the second ends.
                        int sectionEnd = chunkEnd;
                        // Build the timed note steps for the player's own part
                        if (part == this.performance.slot) {
                            int p = sectionEnd;
                            int running = 0;
                            int elapsed = 0;
                            int pendingNote = -1;
                            int holdStart = 0;
                            int lastNoteTick = -10000;
                            this.performance.stepCount = 0;
                            this.performance.delay = 0;
                            int stepEnd = readBigEndian(this.screen.entryData, p + 4, 4) + p + 8;
                            p += 8;
                            int[] slotLen = new int[1];
                            while (p < stepEnd) {
                                p += readPackedInt(this.screen.entryData, p, slotLen);
                                int tick;
                                // Converts the running tick count to ms: ticks are rescaled to 100
                                // per quarter, and whole bars, quarters and hundredths are
                                // multiplied by tempo separately to keep the product small. For
                                // example, division 480 and 960 ticks give tick 200, and with
                                // tempo 500000 that is 1000 ms.
                                int ms = (((tick = (elapsed += slotLen[0]) * 100 / division) / 400 << 2) * tempo + tick / 100 % 4 * tempo
                                        + tick % 100 * tempo / 100) / 1000;
                                int status;
                                // Meta events are skipped by their stated length.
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
                                // Program change and channel pressure carry no second data byte.
                                if (running >= 192 && running < 224 || running == 0) {
                                    continue;
                                }
                                slotLen[0] = readBigEndian(this.screen.entryData, p++, 1);
                                // A note-on with velocity above 0 for a note that is not excluded
                                // first closes any hold still open.
                                if ((running & 0xF0) == 144 && slotLen[0] > 0 && !isExcluded(note)) {
                                    if (pendingNote != -1) {
                                        pendingNote = -1;
                                        int n = this.performance.stepCount;
                                        // A note held 600 ms or more becomes a hold: its start
                                        // step gets timing 1, middle steps every 200 ms get 2, and
                                        // the last gets 3. At most 200 steps are kept.
                                        if (ms - holdStart >= 600) {
                                            this.performance.timings[n - 1] = 1;
                                            for (holdStart = this.performance.history[n - 1] + 200; holdStart < ms - 200 && this.performance.stepCount < 200; holdStart += 200) {
                                                this.performance.history[n] = holdStart;
                                                this.performance.timings[n++] = 2;
                                                this.performance.stepCount++;
                                            }
                                            this.performance.timings[n - 1] = 3;
                                            lastNoteTick = ms - 200;
                                            if (this.performance.stepCount >= 200) {
                                                break;
                                            }
                                        }
                                    }
                                    int n;
                                    int nNew = n = this.performance.stepCount;
                                    // A new step is added only when the gap since the last step
                                    // reaches minNoteGap and exceeds 50 ms; the note is then
                                    // tracked for hold detection.
                                    if (ms - lastNoteTick >= this.minNoteGap) {
                                        if (ms - lastNoteTick > 50) {
                                            this.performance.history[nNew] = ms;
                                            this.performance.timings[nNew++] = 0;
                                            lastNoteTick = ms;
                                        }
                                        if (pendingNote == -1) {
                                            pendingNote = note;
                                            holdStart = lastNoteTick;
                                        }
                                    }
                                    if (n != nNew) {
                                        this.performance.stepCount++;
                                        if (this.performance.stepCount < 200) {
                                            continue;
                                        }
                                        break;
                                    }
                                } else if (((running & 0xF0) == 144 && slotLen[0] == 0 || (running & 0xF0) == 128) && !isExcluded(note)
                                        && note == pendingNote) {
                                    pendingNote = -1;
                                    int n = this.performance.stepCount;
                                    if (ms - holdStart >= 600) {
                                        this.performance.timings[n - 1] = 1;
                                        for (holdStart = this.performance.history[n - 1] + 200; holdStart < ms - 200 && this.performance.stepCount < 200; holdStart += 200) {
                                            this.performance.history[n] = holdStart;
                                            this.performance.timings[n++] = 2;
                                            this.performance.stepCount++;
                                        }
                                        this.performance.timings[n - 1] = 3;
                                        lastNoteTick = holdStart - 200;
                                        if (this.performance.stepCount < 200) {
                                            continue;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Copy the note track, rescaling times to division 100 and adjusting tempo and velocity
                        int readPos = sectionEnd;
                        // The copy keeps the 8-byte chunk header and patches its length once the
                        // track is written.
                        int copyEnd = readBigEndian(this.screen.entryData, sectionEnd + 4, 4) + sectionEnd + 8;
                        int outPos = start;
                        for (int i = 0; i < 8; i++) {
                            midi[outPos++] = this.screen.entryData[readPos++];
                        }
                        int channel = 0;
                        int total = 0;
                        int prevTick = 0;
                        int[] copyValue = new int[1];
                        while (readPos < copyEnd) {
                            readPos += readPackedInt(this.screen.entryData, readPos, copyValue);
                            int beat;
                            int eventMs;
                            // duration ends as the latest event time in ms over all copied parts.
                            if ((eventMs = (((beat = (total += copyValue[0]) * 100 / division) / 400 << 2) * tempo + beat / 100 % 4 * tempo
                                    + beat % 100 * tempo / 100) / 1000) > this.duration) {
                                this.duration = eventMs;
                            }
                            int outStart = outPos;
                            // Deltas are recomputed in the rescaled ticks, so each event's delta
                            // follows the rounded time of the previous one.
                            int delta = beat - prevTick;
                            int deltaPos = outPos;
                            int j = 0;
                            // Packs the delta as a MIDI variable-length value, last byte first,
                            // and writes it out in order. For example, 200 becomes 0x81 0x48.
                            int packedDelta = delta & 0x7F;
                            while ((delta >>= 7) != 0) {
                                packedDelta = packedDelta << 8 | (delta & 0x7F | 0x80);
                            }
                            while (true) {
                                midi[deltaPos + j++] = (byte) packedDelta;
                                if ((packedDelta & 0x80) == 0) {
                                    break;
                                }
                                packedDelta >>= 8;
                            }
                            outPos = outStart + j;
                            prevTick = beat;

                            int copyStatus = readBigEndian(this.screen.entryData, readPos, 1);
                            midi[outPos++] = this.screen.entryData[readPos++];
                            if (copyStatus == 255) {
                                int copyMetaType = readBigEndian(this.screen.entryData, readPos, 1);
                                midi[outPos++] = this.screen.entryData[readPos++];
                                int metaLen = readPackedInt(this.screen.entryData, readPos, copyValue) + copyValue[0];
                                // Set Tempo events (type 81) are replaced by length 3 and the
                                // tempo chosen from tempos[tempoIndex].
                                if (copyMetaType == 81) {
                                    while (metaLen-- > 0) {
                                        readPos++;
                                    }
                                    midi[outPos++] = 3;
                                    outPos += writeBigEndian(midi, outPos, tempo, 3);
                                } else {
                                    while (metaLen-- > 0) {
                                        midi[outPos++] = this.screen.entryData[readPos++];
                                    }
                                }

                                // Meta and system events clear running status, as in the scan
                                // above.
                                channel = 0;
                            } else {
                                if (copyStatus >= 240) {
                                    int len = readPackedInt(this.screen.entryData, readPos, copyValue) + copyValue[0];
                                    while (len-- > 0) {
                                        midi[outPos++] = this.screen.entryData[readPos++];
                                    }

                                    channel = 0;
                                    continue;
                                }

                                if (copyStatus >= 128) {
                                    channel = copyStatus;
                                    midi[outPos++] = this.screen.entryData[readPos++];
                                }
                                if (channel >= 192 && channel < 224 || channel == 0) {
                                    continue;
                                }
                                copyValue[0] = readBigEndian(this.screen.entryData, readPos++, 1);
                                // Note-on velocities become 127 for the played part and for every
                                // part at full velocity, and 63 otherwise.
                                if ((channel & 0xF0) == 144 && copyValue[0] > 0) {
                                    if (!fullVelocity && part != performance.slot) {
                                        copyValue[0] = 63;
                                    } else {
                                        copyValue[0] = 127;
                                    }
                                }

                                outPos += writeBigEndian(midi, outPos, copyValue[0], 1);
                            }
                        }
                        // Ends the track with the End of Track meta event.
                        midi[outPos++] = 0;
                        midi[outPos++] = -1;
                        midi[outPos++] = 47;
                        midi[outPos++] = 0;
                        int endPos = outPos;
                        // Patches the chunk length: everything after its 8-byte header.
                        writeBigEndian(midi, start + 4, outPos - start - 8, 4);
                        written = endPos - trackStart;
                    }
                } else {
                    written = 0;
                }
                // written includes any tempo map copied for this part, so the next part starts
                // after both.
                if (written > 0) {
                    length += written;
                    ++trackCount;
                }
            }
        }
        writeBigEndian(midi, 10, trackCount, 2);
        // More than one track means at least one part made it in besides the tempo map.
        if (trackCount > 1) {
            // When screen is not ready, playing is set instead of starting the stream; playPending
            // takes the result of playStream.
            if (this.screen.ready) {
                this.playPending = this.screen.playStream(length, this.fullVelocity, 1);
            } else {
                this.playing = true;
            }
        } else {
            // With no part built, playback is stopped.
            stopPlayback();
        }
        playTime = 0;
    }

    /**
     * Reads count bytes as a big-endian unsigned value. For example, 0x01 0x2C with count 2 gives
     * 300.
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
     * Writes the low count bytes of value in big-endian order and returns count.
     */
    private static int writeBigEndian(byte[] data, int offset, int value, int count) {
        int index = 0;
        while (count-- > 0) {
            data[offset + index++] = (byte) (value >> (count << 3));
        }
        return index;
    }


    /**
     * Scripted canvas logic: in handleTutorial, tutorialSection selects the section and
     * tutorialStage the stage inside it. Most stages move forward one at a time, but some paths
     * reset a stage or step it back.
     */

    // Reads a 7-bit variable-length integer into out[0] and returns the number of bytes read.
    private static int readPackedInt(byte[] data, int offset, int[] out) {
        // Each byte gives 7 bits, and the top bit marks that another byte follows. For example,
        // 0x81 0x48 gives 200 and returns 2.
        int length = 1;
        if (((out[0] = data[offset] & 0xff) & 0x80) != 0) {
            out[0] &= 0x7f;
            byte b;
            do {
                out[0] = (out[0] << 7) + ((b = data[offset + length++]) & 0x7f);
            } while ((b & 0x80) != 0);
        }
        return length;
    }

    // Parses the run of decimal digits starting at offset.
    private static int parseDecimal(byte[] data, int offset) {
        // Reads ASCII digits until the first other byte; a sign is not read, and no digits give 0.
        int value = 0;
        for (; data[offset] >= 48 && data[offset] <= 57; offset++) {
            value = value * 10 + (data[offset] - 48);
        }
        return value;
    }

    // Moves value towards target by the step elapsed since the last update.
    final int smoothCoord(int value, int target, int msPerStep) {
        // msPerStep is the number of ms per unit of movement; values below 1 count as 1.
        int divisor = DrawCanvas.max(msPerStep, 1);
        // Subtracting two floored quotients counts the multiples of divisor crossed between
        // previousElapsed and elapsedTotal, instead of dividing their difference. Example: duration
        // 100, previousElapsed 250, elapsedTotal 420 gives 4 - 2 = 2.
        int step = this.elapsedTotal / divisor - this.previousElapsed / divisor;
        if (value < target) {
            value = DrawCanvas.min(value + step, target);
        } else if (value > target) {
            value = DrawCanvas.max(value - step, target);
        }
        return value;
    }

    /**
     * Returns the variant group of an index using cumulative. For example, 12 gives 2 because 11
     * <= 12 < 15; values of 25 or more give 5 and negative ones give 0.
     */
    final int levelFor(int stars) {
        for (int i = 0; i < 6; ++i) {
            if (stars < this.cumulative[i]) return i;
        }
        return 5;
    }

    /**
     * Runs the current tutorial section for a screen event and returns true when it handled the
     * event, so the screen's own code is skipped.
     */
    private boolean handleTutorial(int group, int itemIdx, int event) {
        if (this.tutorialSection == 0) return false;
        // On screen 8 a key that matches the next step of the four-key sequence is taken, even
        // during the tutorial.
        if (group == 8 && event == 8 && this.screen.isPressed(-1) && this.processKeys()) return true;
        // item is read before the switch for every event, so the item index must always be valid
        // for state.items, even for events that ignore item.
        Item item = this.state.items[itemIdx];
        switch (this.tutorialSection) {
            case 1: {
                // Section 1 runs only on screen 8. Its stages show dialogs, take the player name
                // in stage 2 and send the player to screen 7 after stage 3.
                if (group != 8) return false;
                if (this.tutorialStage == 0) {
                    if (event == 4) {
                        // This stage-0 entry resets presetName[0] and default costs and sets
                        // items[2].level to 1. Returning false passes the event on.
                        this.presetName[0] = 0;
                        this.assignDefaultCosts();
                        this.venues[2].level = 1;
                        return false;
                    }
                    if (event == 256) {
                        // The checks apply in order: type 1 or 2 sets bit 4, resource 178 clears
                        // it, and only then is type 3 given resource 165 (venue level above
                        // career.mode) or 164 (venue rank bit 2 set).
                        if (item.kind != 1 && item.kind != 2) {
                            if (item.resourceId == 178) {
                                item.flags &= -5;
                            } else if (item.kind == 3) {
                                int itemIndex = item.variableValue;
                                if (this.career.mode < this.venues[itemIndex].level) {
                                    item.resourceId = 165;
                                } else if ((this.venues[itemIndex].rank & 2) == 2) {
                                    item.resourceId = 164;
                                }
                            }
                        } else {
                            item.flags |= 4;
                        }
                    } else if (event == 8) {
                        // Stage 0 moves to stage 1 on the first frame update.
                        Item activeItem = this.state.items[this.state.focusIndex];
                        // params[10] records the focused item's variableValue. Stage 7 event 64 and
                        // case 4 stage 0 later branch on it.
                        this.params[10] = activeItem.variableValue;
                        ++this.tutorialStage;
                    } else if (event == 1024) {
                        if (item.resourceId == 178) {
                            // The band starts halfHeight + 5 above item.drawY and is 4 * halfHeight
                            // + 11 tall. With a line height of 20, halfHeight is 10, giving top
                            // drawY - 15 and height 51.
                            int halfHeight = DrawCanvas.getLineHeight() / 2;
                            this.screen.fillBox(0, item.drawY - halfHeight - 5, this.screen.width, 4 * halfHeight + 11, 0, 0);
                        }
                    }
                    return true;
                }
                if (this.tutorialStage == 1) {
                    if (event == 1) {
                        if (item.resourceId == 178) {
                            item.flags |= 4;
                        } else if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                // Stage 1 shows texts 472 and 473, then 474 with a name field
                                // under the dialog.
                                this.beginStep(472, 474);
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    this.beginStep(474, 475);
                                    this.initInput(59, this.screen.height / 2 - 50 + 25 + (DrawCanvas.getLineHeight() << 1), 100, 20, 123);
                                    ++this.tutorialStage;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.variableValue;
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.tutorialStage == 2) {
                    if (event == 1) {
                        if (item.resourceId == -2) {
                            this.processKeys(this.state.elapsedTicks);
                            // Key 67108864 confirms the name once it has a character and the
                            // dialog can end.
                            if (this.screen.isPressed(67108864)) {
                                if (DrawCanvas.stringLength(this.nameBuffer) > 0 && this.advance()) {
                                    // Trailing zero and space bytes are trimmed before the name is
                                    // copied into career.levels.
                                    int last = this.nameBuffer.length - 1;
                                    while ((this.nameBuffer[last] == 0 || this.nameBuffer[last] == 32) && last > 0) {
                                        --last;
                                    }
                                    for (int j = 0; j < this.career.levels.length; ++j) {
                                        this.career.levels[j] = 0;
                                    }
                                    for (int j = 0; j <= last; ++j) {
                                        this.career.levels[j] = this.nameBuffer[j];
                                    }
                                    // The name is saved before tutorialStage advances, so a throw
                                    // here leaves the stage unchanged.
                                    this.career.writeSaved(this.screen, this.venues);
                                    ++this.tutorialStage;
                                    this.beginStep(475, 478);
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.variableValue;
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                            // The cursor rectangle is drawn over the dialog before drawTextField,
                            // so the input is drawn on top of it.
                            this.screen.fillBox(this.textFieldRect.x, this.textFieldRect.y, this.textFieldRect.width, this.textFieldRect.height, 0, 0xFFFFFF);
                            this.drawTextField();
                        }
                    }
                    return true;
                }
                if (this.tutorialStage == 3) {
                    if (event == 1) {
                        if (item.resourceId == -2) {
                            if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.tutorialStage;
                                    // Stage 3 ends by opening screen 7; the stage is already 4, so
                                    // leaving screen 8 next runs stage 4.
                                    this.state.play(7);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.variableValue;
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.tutorialStage == 4) {
                    // Stage 4 moves to 5 and saves as screen 8 closes, passing the event on.
                    if (event == 16) {
                        ++this.tutorialStage;
                        this.setTutorialStage(this.tutorialSection, this.tutorialStage);
                        return false;
                    }
                    break;
                }
                if (this.tutorialStage == 5) {
                    if (event == 4) {
                        return false;
                    }
                    if (event == 256) {
                        if (item.kind != 1 && item.kind != 2) {
                            if (item.kind == 3) {
                                int itemIndex = item.variableValue;
                                if (this.career.mode < this.venues[itemIndex].level) {
                                    item.resourceId = 165;
                                } else if ((this.venues[itemIndex].rank & 2) == 2) {
                                    item.resourceId = 164;
                                }
                            }
                        } else {
                            item.flags |= 4;
                        }
                    } else if (event == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.variableValue;
                    } else if (event == 1) {
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                // Stage 5 shows texts 478 to 480, then the group starting at 481.
                                this.beginStep(478, 481);
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    this.beginStep(481, -1);
                                    ++this.tutorialStage;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.tutorialStage == 6) {
                    if (event == 16) {
                        return false;
                    }
                    if (event == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.variableValue;
                    } else if (event == 1) {
                        if (item.resourceId == -2) {
                            if (this.screen.isPressed(1040)) {
                                // Stage 6 saves stage 7 once its dialog ends.
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.tutorialStage;
                                    this.setTutorialStage(this.tutorialSection, this.tutorialStage);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    return true;
                }
                if (this.tutorialStage != 7) break;
                if (event == 16) {
                    // Section 2 is entered only when event 16 arrives with targetFrame 11. Leaving
                    // section 2 with key 8 returns to section 1, stage 7.
                    if (this.state.targetFrame == 11) {
                        this.setTutorialStage(2, 0);
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind == 2) {
                        item.flags &= -5;
                    }
                    break;
                }
                // Stage 7 sends record 0 to screen 11 and record 1 to screen 17; other records
                // keep their current target.
                if (event != 64 || item.kind != 1) break;
                this.params[12] = this.state.focusIndex;
                this.params[11] = this.state.focusStart;
                if (this.params[10] == 0) {
                    item.transitionTarget = 11;
                } else if (this.params[10] == 1) {
                    item.transitionTarget = 17;
                }
                return true;
            }
            case 2: {
                // Section 2 runs on screen 11; reaching screen 8 instead puts the tutorial back to
                // section 1 stage 7.
                if (group != 11) {
                    if (group == 8) {
                        this.setTutorialStage(1, 7);
                    }
                    return false;
                }
                if (event == 4) {
                    // Entering at stage 0 or 1 starts a fresh entry; entering at stage 3 steps
                    // back to 2 and clears the saved mix.
                    if (this.tutorialStage == 0) {
                        this.reset();
                    }
                    switch (this.tutorialStage) {
                        case 1: {
                            this.tutorialStage = 0;
                            this.reset();
                            break;
                        }
                        case 3: {
                            this.tutorialStage = 2;
                            for (int j = 0; j < 4; ++j) {
                                this.savedMixSamples[j] = -1;
                            }
                        }
                    }
                    break;
                }
                if (event == 16) {
                    // Leaving for screen 14 starts section 3.
                    if (this.state.targetFrame == 14) {
                        this.setTutorialStage(3, 0);
                    }
                    break;
                }
                if (event == 8) {
                    // Keys are reset on event 8 in every stage except 2.
                    if (this.tutorialStage != 2) {
                        this.screen.resetKeys();
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind == 1 || item.kind == 2) {
                        // Outside stage 2 the buttons are hidden; in stage 2 the back button is
                        // shown.
                        if (this.tutorialStage != 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.kind == 2) {
                            item.flags &= -5;
                        }
                        break;
                    }
                    if (item.resourceId == -2) {
                        if ((item.flags & 4) == 4) {
                            if (this.tutorialStage == 0) {
                                // Stage 0 shows texts 482 and 483.
                                this.beginStep(482, 484);
                                item.flags &= -5;
                            } else if (this.tutorialStage == 2 && this.mixer.activeMask == 15) {
                                int same = 0;
                                // The loop stops at the first slot where mixSamples equals
                                // savedMixSamples, so same stays 0 only when all four slots differ.
                                // Clearing savedMixSamples to -1 beforehand makes the first
                                // comparison pass unless mixSamples holds -1.
                                for (int j = 0; j < 4 && same == 0; ++j) {
                                    same = this.mixSamples[j] == this.savedMixSamples[j] ? 1 : 0;
                                }
                                if (same == 0) {
                                    for (int j = 0; j < 4; ++j) {
                                        this.savedMixSamples[j] = this.mixSamples[j];
                                    }
                                    item.flags &= -5;
                                    // dialogStep keeps its current value only when dialogEndStep is
                                    // 491; in every other case it becomes 496 before beginStep.
                                    if (this.dialogEndStep != 491) {
                                        this.dialogStep = 496;
                                    }
                                    this.beginStep(this.dialogStep, -1);
                                    item.animTime = 0;
                                    ++this.tutorialStage;
                                }
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                // The branch taken here depends on dialogEndStep and dialogStep. At
                                // 484, clock.update runs once and the stage moves on. At 485, 491
                                // is chained without changing tutorialStage. A dialogStep of 491
                                // clears savedMixSamples and moves forward. Anything else moves
                                // tutorialStage back one stage.
                                if (this.dialogEndStep == 484) {
                                    this.mixer.update(this, this.screen, this.career, this.state.elapsedTicks);
                                    this.beginStep(484, 485);
                                    ++this.tutorialStage;
                                } else if (this.dialogEndStep == 485) {
                                    this.beginStep(485, 491);
                                } else if (this.dialogStep == 491) {
                                    for (int j = 0; j < 4; ++j) {
                                        this.savedMixSamples[j] = -1;
                                    }
                                    item.flags |= 4;
                                    this.screen.resetKeys();
                                    ++this.tutorialStage;
                                } else {
                                    item.flags |= 4;
                                    this.screen.resetKeys();
                                    --this.tutorialStage;
                                }
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                // Draws the dialog over the mixer.
                if (event != 2) break;
                if (item.resourceId != -2) break;
                this.drawDialog(item.drawX, item.drawY, item.height);
                break;
            }
            case 3: {
                // Section 3 runs on screens 14 and 16; screen 8 starts section 4 after stage 3, or
                // returns to section 1 stage 7.
                if (group != 14 && group != 16) {
                    if (group == 8) {
                        if (this.tutorialStage == 3) {
                            this.setTutorialStage(4, 0);
                            this.venues[2].level = 0;
                        } else {
                            this.setTutorialStage(1, 7);
                        }
                    }
                    return false;
                }
                if (event == 4) {
                    // Entering at stage 1 goes back to 0; entering at stage 2 or 3 saves career
                    // and header.
                    switch (this.tutorialStage) {
                        case 1: {
                            this.tutorialStage = 0;
                            break;
                        }
                        case 3:
                        case 2: {
                            this.career.writeSaved(this.screen, this.venues);
                            this.screen.writeHeader(this.params, 13);
                        }
                    }
                    break;
                }
                if (event == 16) {
                    if (this.tutorialStage == 3) {
                        this.setTutorialStage(4, 0);
                    }
                    break;
                }
                if (event == 8) {
                    // In stage 0 the gameplay update is held back entirely.
                    if (this.tutorialStage == 0) {
                        return true;
                    }
                    // In stage 1, once a part has started, time is held at -2000 and the update is
                    // held back until the dialog ends.
                    if (this.tutorialStage == 1 && this.performance.comboBonus != 0 && this.playTime > -2000) {
                        this.playTime = -2000;
                        this.state.ready = true;
                        return true;
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind == 1 || item.kind == 2) {
                        // Before the layout is ready, buttons are hidden unless this is screen 16
                        // and the focus is item 8 or 9.
                        if (!this.state.ready) {
                            if (this.tutorialStage >= 2) {
                                item.flags &= -5;
                            }
                            // && binds tighter than ||, so execution falls through to set bit 4
                            // only for key 16, type 1 and focusIndex 8 or 9. Otherwise it returns
                            // true.
                            if (group != 16 || item.kind != 1 || this.state.focusIndex != 8 && this.state.focusIndex != 9) {
                                return true;
                            }
                        }
                        item.flags |= 4;
                        return true;
                    }
                    if (item.resourceId == -2) {
                        if ((item.flags & 4) == 4) {
                            if (this.tutorialStage == 0) {
                                // Stage 0 shows texts 497 to 499, stage 1 shows 500 to 508 once
                                // ready, and stage 2 on screen 16 starts group 511.
                                this.beginStep(497, 500);
                                item.flags &= -5;
                            } else if (this.tutorialStage == 1) {
                                if (this.state.ready) {
                                    item.flags &= -5;
                                    this.beginStep(500, 509);
                                    item.animTime = 0;
                                }
                            } else if (this.tutorialStage == 2 && group == 16) {
                                item.flags &= -5;
                                this.beginStep(511, -1);
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                item.flags |= 4;
                                if (this.tutorialStage == 1) {
                                    // Ending the stage 1 dialog puts the 2000 ms note threshold
                                    // back and restarts the part's music.
                                    this.performance.penalty = 2000;
                                    this.performance.lastValue = 1;
                                    this.buildMidi(false);
                                }
                                ++this.tutorialStage;
                                // Reaching stage 3 is saved.
                                if (this.tutorialStage == 3) {
                                    this.setTutorialStage(this.tutorialSection, this.tutorialStage);
                                }
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (event == 2) {
                    if (item.resourceId != -2) break;
                    this.drawDialog(item.drawX, item.drawY, item.height);
                    break;
                }
                // && binds tighter than ||; this continues only for event 64, group 16, type 3 and
                // focusIndex 8 or 9.
                if (event != 64 || group != 16 || item.kind != 3 || this.state.focusIndex != 8 && this.state.focusIndex != 9) break;
                // On screen 16 the new-entry row (focus 8 or 9) stays on this screen.
                item.transitionTarget = 0;
                return true;
            }
            case 4: {
                // Section 4 runs on screens 8, 10 and 25; screen 16 instead returns to section 3
                // stage 3.
                if (group != 8 && group != 10 && group != 25) {
                    if (group == 16) {
                        this.setTutorialStage(3, 3);
                    }
                    return false;
                }
                if (event == 4) {
                    // On screen 8, stage 9 ends the tutorial; other stages restart at 0 with
                    // record 2 open.
                    if (group == 8) {
                        if (this.tutorialStage == 9) {
                            this.setTutorialStage(0, 0);
                            return false;
                        }
                        this.tutorialStage = 0;
                        this.venues[2].level = 0;
                    } else if (group == 10) {
                        // Entering screen 10 puts earlier stages back a step or sets the gig to
                        // phase 2.
                        switch (this.tutorialStage) {
                            case 3: {
                                this.tutorialStage = 2;
                                break;
                            }
                            case 5: {
                                // A dialogStep below 530 is pulled back to 526, so the next
                                // stage-5 trigger starts step 526 again.
                                if (this.dialogStep < 530) {
                                    this.dialogStep = 526;
                                    this.state.ready = true;
                                }
                                this.gig.state = 2;
                                break;
                            }
                            case 6: {
                                // Leaving stage 6 with key 10 restores mixSamples from the copy
                                // taken when stage 4 completed.
                                for (int j = 0; j < 4; ++j) {
                                    this.mixSamples[j] = this.savedMixSamples[j];
                                }
                                this.gig.state = 2;
                                break;
                            }
                            case 7: {
                                this.gig.state = 2;
                            }
                        }
                    }
                    break;
                }
                if (event == 16) {
                    break;
                }
                if (this.tutorialStage == 0) {
                    // Section 4 starts its dialog only when params[10] is 2, which is the
                    // variableValue recorded on an earlier event 8.
                    if (event == 64 && item.kind == 1 && this.params[10] == 2) {
                        ++this.tutorialStage;
                        return true;
                    }
                    break;
                }
                if (this.tutorialStage == 1) {
                    if (event == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                // Stage 1 shows texts 513 and 514, then opens screen 10.
                                this.beginStep(513, 515);
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.tutorialStage;
                                    this.state.play(10);
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    } else if (event == 8) {
                        Item activeItem = this.state.items[this.state.focusIndex];
                        this.params[10] = activeItem.variableValue;
                    }
                    return true;
                }
                if (this.tutorialStage == 2) {
                    if (event == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                // Stage 2 shows texts 515 to 521 with the gig held in phase 0,
                                // then sets phase 1.
                                this.beginStep(515, 522);
                                this.gig.state = 0;
                                this.gig.hintType = 0;
                                this.gig.hintTimer = 0;
                                item.flags &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.tutorialStage;
                                    this.gig.state = 1;
                                    this.state.ready = true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                if (this.tutorialStage == 3) {
                    if (event == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            item.flags |= 4;
                            return true;
                        }
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                // The step starts only once gig.ready holds. Until then bit 4
                                // stays set and the check repeats every update.
                                if (this.gig.ready) {
                                    item.animTime = 0;
                                    // Stage 3 shows texts 522 to 524 once the gig is ready.
                                    this.beginStep(522, 525);
                                    this.gig.state = 0;
                                    this.gig.hintType = 0;
                                    this.gig.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    ++this.tutorialStage;
                                    this.gig.state = 1;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                if (this.tutorialStage == 4) {
                    if (event == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            if (this.state.ready) {
                                item.flags |= 4;
                            } else {
                                item.flags &= -5;
                            }
                            break;
                        }
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                if (this.state.ready && this.gig.ready) {
                                    item.animTime = 0;
                                    // Stage 4 shows text 525 when both the layout and the gig are
                                    // ready.
                                    this.beginStep(525, 526);
                                    this.gig.state = 0;
                                    this.gig.hintType = 0;
                                    this.gig.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.flags |= 4;
                                    this.gig.state = 1;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    } else if (event == 64 && item.kind == 1) {
                        this.state.ready = true;
                        // Picking a row loads that track's parts. Any part outside group 0 keeps
                        // the stage; all parts in group 0 save the mix and move to stage 5.
                        this.currentMix = this.career.order[this.setListRow];
                        this.career.getSlots(this.currentMix, this.mixSamples);
                        for (int j = 0; j < 4; ++j) {
                            if (this.levelFor(this.mixSamples[j]) == 0) continue;
                            return true;
                        }
                        for (int j = 0; j < 4; ++j) {
                            this.savedMixSamples[j] = this.mixSamples[j];
                        }
                        ++this.tutorialStage;
                    }
                    break;
                }
                if (this.tutorialStage == 5) {
                    if (event == 1) {
                        if (item.kind == 1 || item.kind == 2) {
                            if (this.state.ready) {
                                item.flags |= 4;
                            } else {
                                item.flags &= -5;
                            }
                            break;
                        }
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                if (this.state.ready && this.gig.ready) {
                                    // With pending gig events, the first dialog of stage 5 waits.
                                    if (this.dialogStep <= 526 && this.gig.pendingEvents > 0) {
                                        return false;
                                    }
                                    // The first trigger shows texts 526 to 529, and later ones
                                    // show 530.
                                    if (this.dialogStep <= 526) {
                                        this.beginStep(526, 530);
                                    } else {
                                        this.beginStep(530, 531);
                                    }
                                    this.textScrollY = 0;
                                    this.targetScrollY = 0;
                                    item.animTime = 0;
                                    this.gig.state = 0;
                                    this.gig.hintType = 0;
                                    this.gig.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    // 531 is mapped back to 530 before beginStep(dialogEndStep,
                                    // -1). Setting ready to false makes the stage wait for another
                                    // ref 64 completion, which sets it again.
                                    if (this.dialogEndStep == 531) {
                                        this.dialogEndStep = 530;
                                    }
                                    this.beginStep(this.dialogEndStep, -1);
                                    this.state.ready = false;
                                    item.flags |= 4;
                                    this.gig.state = 2;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    } else if (event == 64 && item.kind == 1 && this.gig.levelFlags[this.setListRow] == 0) {
                        int level0Left = 2;
                        int level1Left = 2;
                        this.state.ready = true;
                        this.currentMix = this.career.order[this.setListRow];
                        this.career.getSlots(this.currentMix, this.mixSamples);
                        // level0Left reaches 0 only with exactly two level-0 slots, and
                        // level1Left only with exactly two level-1 slots. Over four
                        // slots, {0,1,0,1} advances the stage, while {0,0,0,1} gives -1 and 1 and
                        // does not.
                        for (int j = 0; j < 4; ++j) {
                            int level = this.levelFor(this.mixSamples[j]);
                            if (level == 0) {
                                level0Left--;
                            }
                            if (level != 1) continue;
                            level1Left--;
                        }
                        // Only a mix of exactly two group-0 and two group-1 parts moves to stage
                        // 6.
                        if (level0Left == 0 && level1Left == 0) {
                            ++this.tutorialStage;
                        }
                        return true;
                    }
                    break;
                }
                if (this.tutorialStage == 6) {
                    if (event == 1) {
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                if (this.gig.ready) {
                                    // Stage 6 shows texts 531 to 533 with gig stage 1, then passes
                                    // input 1 to the gig.
                                    this.beginStep(531, 534);
                                    item.animTime = 0;
                                    this.gig.state = 0;
                                    this.gig.stage = 1;
                                    this.gig.hintType = 0;
                                    this.gig.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.tutorialStage;
                                    item.flags |= 4;
                                    this.gig.state = 2;
                                    this.gig.handleInput(this, this.screen, this.career, 1);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                if (this.tutorialStage == 7) {
                    if (event == 1) {
                        if (item.resourceId == -2) {
                            if ((item.flags & 4) == 4) {
                                // The step starts only when gig.state is 2, no events are
                                // pending and the gig is ready.
                                if (this.gig.state == 2 && this.gig.pendingEvents == 0 && this.gig.ready) {
                                    // Stage 7 shows texts 535 to 538 with gig stage 2 and saves
                                    // stage 8.
                                    this.beginStep(535, 539);
                                    item.animTime = 0;
                                    this.gig.state = 0;
                                    this.gig.stage = 2;
                                    this.gig.hintType = 0;
                                    this.gig.hintTimer = 0;
                                    item.flags &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.tutorialStage;
                                    this.setTutorialStage(this.tutorialSection, this.tutorialStage);
                                    item.flags |= 4;
                                    this.gig.state = 2;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (event == 2) {
                        if (item.resourceId == -2) {
                            this.drawDialog(item.drawX, item.drawY, item.height);
                        }
                    }
                    break;
                }
                // Stage 8 and later run only on screen 25.
                if (this.tutorialStage < 8 || group != 25) break;
                if (event == 1) {
                    if (item.resourceId == -2) {
                        this.state.ready = true;
                        if ((item.flags & 4) == 4) {
                            // Stage 8 jumps straight to 9 only when summaryIndex is 10. The view is
                            // repositioned at the same time.
                            if (this.summaryIndex == 10) {
                                this.beginStep(539, -1);
                                item.flags &= -5;
                                this.tutorialStage = 9;
                                this.setTutorialStage(this.tutorialSection, this.tutorialStage);
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                item.flags |= 4;
                                // The last dialog ends the tutorial.
                                this.setTutorialStage(0, 0);
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (event != 2 || item.resourceId != -2) break;
                this.drawDialog(item.drawX, item.drawY, item.height);
            }
        }
        return false;
    }

    /**
     * Scrolls the dialog text while a scroll key is held; key 129 scrolls up and 8194 down.
     */
    private void updateScroll() {
        if (this.screen.isHeld(129)) {
            // Scrolling with 129 stops once targetScrollY is no longer negative, so targetScrollY
            // stays at or below one line height above 0.
            if (this.targetScrollY < 0) {
                this.targetScrollY += DrawCanvas.getLineHeight();
            }
        } else if (this.screen.isHeld(8194)) {
            // Scrolling with 8194 uses moreTextBelow from the previous call, so one more line may
            // scroll after the content end is reached.
            if (this.moreTextBelow) {
                this.targetScrollY -= DrawCanvas.getLineHeight();
            }
        }
        // moreTextBelow records whether targetScrollY + textHeight still exceeds visibleTextHeight,
        // which gates the next 8194 scroll.
        this.moreTextBelow = this.targetScrollY + this.textHeight > this.visibleTextHeight;
        // An animStep of 1 is turned into -1 on every call; other values are left as they are.
        if (this.animStep == 1) {
            this.animStep = -1;
        }
    }

    /**
     * Raised once by advanceStage after the splash loop. While it is 0, timeMillis returns 0,
     * openResource and currentDisplayable return null, and paint draws the splash.
     */
    private static int enabled;

    /**
     * Formats texts that need a value into targetSlot and returns that slot; other texts return
     * unchanged.
     */
    private int mapSoftKey(int textId, int targetSlot) {
        // These texts get the player name from career.levels, trimmed of trailing zero and space
        // bytes.
        if (textId == 475 || textId == 545 || textId == 546 || textId == 632 || textId == 551 || textId == 556 || textId == 640 || textId == 559 || textId == 563 || textId == 565 || textId == 568 || textId == 680 || textId == 682 || textId == 653 || textId == 584 || textId == 589 || textId == 666 || textId == 593 || textId == 709 || textId == 603) {
            int last;
            for (last = this.career.levels.length - 1; (this.career.levels[last] == 0 || this.career.levels[last] == 32) && last > 0; last--) {
            }
            byte[] arr = new byte[last + 1];
            for (int i = 0; i <= last; ++i) {
                arr[i] = this.career.levels[i];
            }
            this.screen.formatBytes(targetSlot, textId, arr);
            textId = targetSlot;
        }
        // These texts get the selected record's kind, times 100 when its rank has bit 128.
        if (textId == 543 || textId == 604 || textId == 608 || textId == 552 || textId == 616 || textId == 566 || textId == 560 || textId == 612 || textId == 577 || textId == 620 || textId == 585 || textId == 623 || textId == 590 || textId == 599) {
            int pidx = this.params[10];
            if ((this.venues[pidx].rank & 128) == 128) {
                this.screen.formatInt(targetSlot, textId, this.venues[pidx].kind * 100);
            } else {
                this.screen.formatInt(targetSlot, textId, this.venues[pidx].kind);
            }
            textId = targetSlot;
        }
        return textId;
    }

    private void loadPortrait(int textId) {
        int category;
        // busyCount is raised for the length of this call and lowered again at the end.
        this.screen.busyCount++;
        // Hint texts show the avatar when it is not already showing.
        if ((textId == 383 || textId == 713 || textId == 478 || textId == 513 || textId == 515 || textId == 544 || textId == 551 || textId == 571 || textId == 581 || textId == 596 || textId == 626 || textId == 631 || textId == 637 || textId == 644 || textId == 658 || textId == 668 || textId == 676 || textId == 679 || textId == 683 || textId == 702 || textId == 705) && !avatar.enabled) {
            this.avatar.show(this.screen, this.params[7], this.params[8], this.params[9]);
        }
        // Category 0 loads nothing. Any other category loads image 29 + category, so category 2
        // loads 31. loadedCategory records the loaded image (-1 for none) so a switch releases the
        // old one first.
        if ((category = this.screen.mainData[this.screen.textOffsets[textId]] - 11) != 0) {
            if (category != this.loadedCategory) {
                if (this.loadedCategory != -1) {
                    this.screen.releaseImage(30 + this.loadedCategory - 1);
                }
                this.loadedCategory = category;
            }
            this.screen.loadImage(category + 30 - 1);
        }
        // busyCount is lowered so render draws the layout again.
        this.screen.busyCount--;
    }

    /**
     * Draws the dialog band: speaker label, portrait or avatar sliding in, the text box with
     * scrolling text, and arrows when more text exists.
     */
    private void drawDialog(int xx, int yy, int game) {
        if (this.dialogStep == this.dialogEndStep) {
            return;
        }
        int targetX = 0;
        // The band sits at y 20 on screens 10 and 17 and is centred vertically elsewhere.
        int top = this.state.frameIndex == 10 || this.state.frameIndex == 17 ? 20 : this.screen.height / 2 - 50;
        this.screen.fillBox(0, top, this.screen.width, 100, 2171970, 0xFFFFFF);
        // The speaker category is the first data byte of the text minus 11; 0 is the player.
        int category = this.screen.mainData[this.screen.textOffsets[this.dialogStep]] - 11;
        int msgIdx = category + 179;
        this.screen.selectFont(123);
        // The player's label is the player name; other speakers use label 179 + category.
        if (category == 0) {
            DrawCanvas.setString(917, this.career.levels);
            msgIdx = 917;
        }
        this.screen.clipTo(0, 0, 160, 0);
        this.screen.layoutText(msgIdx, 6, top + 9 + 4, 0xFFFF00, 10);
        this.screen.clipTo(0, 0, 0, 0);
        // A new speaker slides in from the opposite side: the player's box from the left and icon
        // from the right, and others the other way.
        if (category != this.shownCategory) {
            if (category == 0) {
                this.slideX = -this.screen.width;
                this.dialogIconX = this.screen.width << 1;
            } else {
                this.slideX = this.screen.width;
                this.dialogIconX = -this.screen.width;
            }
            this.shownCategory = category;
        }
        msgIdx = this.mapSoftKey(this.dialogStep, 917);
        // Marks that this step has been drawn once.
        if (this.animStep == 0) {
            this.animStep = 1;
        }
        top += 20;
        this.screen.selectFont(123);
        if (category == 0) {
            targetX += 5;
            this.screen.layoutText(190, 15, top + 71, 0xFFFF00, 10);
        } else {
            targetX += 47;
            this.screen.layoutText(190, 72, top + 71, 0xFFFF00, 10);
        }
        if (category == 0) {
            this.dialogIconX = this.smoothCoord(this.dialogIconX, 0 + this.screen.width - 28, 1);
            this.avatar.drawIcon(this.screen, this.dialogIconX, top + 76, 16);
        } else {
            this.dialogIconX = this.smoothCoord(this.dialogIconX, 3, 1);
            if (msgIdx == 527 && category == -71) {
                category = 2;
            }
            this.screen.drawAnchored(category + 30 - 1, this.dialogIconX, top + 76, 12);
        }
        this.slideX = this.smoothCoord(this.slideX, targetX, 1);
        // textScrollY eases toward targetScrollY and is added to the text y. A negative textScrollY
        // moves the text up inside the clip.
        this.textScrollY = this.smoothCoord(this.textScrollY, this.targetScrollY, 6);
        this.screen.fillBox(this.slideX, top, 124, 76, 0, 0xFFFFFF);
        this.screen.selectFont(124);
        this.screen.clipTo(this.slideX + (category == 0 ? 6 : 8), top + 3, this.dialogTextWidth, this.visibleTextHeight);
        // The text is drawn white, starting textScrollY px above the box top, inside the clipped
        // column.
        this.screen.layoutTextFull(msgIdx, this.slideX + (category == 0 ? 6 : 8), top + 3 + this.textScrollY, 0xFFFFFF, 255, 9, this.dialogTextWidth);
        this.screen.clipTo(0, 0, 0, 0);
        // An up arrow shows while the text is scrolled; a down arrow shows while more text is
        // below.
        if (this.textScrollY < 0) {
            this.screen.drawEntry(17, 0, 2, this.slideX + 121, top + 5, 33);
        }
        if (this.moreTextBelow) {
            this.screen.drawEntry(17, 1, 2, this.slideX + 121, top + 5 + this.visibleTextHeight - ScreenRenderer.fontHeight - 2, 36);
        }
    }

    /**
     * Changes section and stage and saves them into header slots 3 and 4 at once.
     */
    private void setTutorialStage(int section, int stage) {
        this.tutorialSection = section;
        this.tutorialStage = stage;
        this.params[3] = this.tutorialSection;
        this.params[4] = this.tutorialStage;
        this.screen.writeHeader(this.params, 13);
    }

    /**
     * Draws up to ten summary entries. The entry at index summaryIndex is drawn last, at lastpos,
     * and earlier entries are drawn at xofs. flags gets bit 0 when the list starts above bonus and
     * bit 1 when any entry ends below bonusTimer.
     */
    private void drawSlotList(int lastpos, int ypos, int xofs) {
        // Each entry's text starts where the previous entry ended, plus 4 px.
        int y = ypos;
        this.screen.clipTo(0, this.summaryTop, 0, this.summaryBottom - this.summaryTop);
        // bit 0: list starts above the view, bit 1: list runs past its bottom
        byte overflow = 0;
        if (ypos < this.summaryTop) {
            overflow = 1;
        }
        for (int k = 0; k <= this.summaryIndex && k != 10; k++) {
            if (this.summaryValues[k] >= 0 && (this.summaryValues[k] != 0 || k > 6)) {
                // The drawing clip is set to the band from y 30, 260 px tall, on a 240 px wide
                // screen.
                this.screen.gfx.graphics.setClip(0, 30, 240, 260);
                // The entry equal to summaryIndex is drawn at the sliding x; earlier ones sit at
                // xofs.
                int x = k == this.summaryIndex ? lastpos : xofs;
                this.screen.drawAnchored(24, x, y, 18);
                if (k < this.summaryIndex) {
                    // Entry 0 gets the failed icon while the gig's elapsed value is below the
                    // target; others get the done icon.
                    if (k == 0 && this.gig.elapsed < this.summaryValues[k]) {
                        this.screen.drawAnchored(26, x, y, 18);
                    } else {
                        this.screen.drawAnchored(25, x + 2, y - 4, 18);
                    }
                }
                x += 10;
                // Entries left of image 28's width wrap at half the screen width; others wrap 20
                // px before the right edge.
                int textWidth = x < this.screen.getWidth(28) ? this.screen.width / 2 - x : this.screen.width - xofs - 10 - 10;
                this.screen.gfx.graphics.setClip(0, 30, 240, 260);
                switch (k) {
                    case 0: {
                        int msgIdx = 191;
                        // The target text is 191, or 192 for records with rank bit 128, or 191 +
                        // kind - 1 for rank bit 64, so kind 5 gives 195.
                        if ((this.venues[this.gig.kind].rank & 128) == 128) {
                            msgIdx++;
                        } else if ((this.venues[this.gig.kind].rank & 64) == 64) {
                            msgIdx = 191 + (this.gig.kind - 2 + 1);
                        }
                        this.screen.selectFont(124);
                        this.screen.formatInt(917, msgIdx, this.summaryValues[k]);
                        y = this.screen.layoutTextFull(917, x, y, 0xFFFFFF, 255, 10, textWidth);
                        break;
                    }
                    case 1: {
                        this.screen.selectFont(123);
                        this.screen.formatInt(917, 318, this.summaryValues[k]);
                        y = this.screen.layoutTextFull(917, x, y, 0xFF00, 255, 10, textWidth);
                        break;
                    }
                    case 2: {
                        this.screen.selectFont(123);
                        int lineY = this.screen.layoutTextFull(319, x, y, 0xFF00, 255, 10, textWidth);
                        this.screen.selectFont(124);
                        // The step text follows label 319 at 319 + entry value.
                        y = this.screen.layoutTextFull(319 + this.summaryValues[k], x, lineY, 0xFFFFFF, 255, 10, textWidth);
                        break;
                    }
                    case 3: {
                        this.screen.selectFont(123);
                        y = this.screen.layoutTextFull(326, x, y, 0xFF00, 255, 10, textWidth);
                        this.screen.selectFont(124);
                        // Lists the texts of counters 4 to 6 that are positive.
                        for (int slot = 4; slot <= 6; ++slot) {
                            if (this.gig.counts[slot] > 0) {
                                y = this.screen.layoutTextFull(slot + 326 - 4 + 1, x, y, 0xFFFFFF, 255, 10, textWidth);
                            }
                        }
                        break;
                    }
                    case 4: {
                        this.screen.selectFont(123);
                        y = this.screen.layoutTextFull(330, x, y, 0xFF00, 255, 10, textWidth);
                        this.screen.selectFont(124);
                        for (int m = 0; m < this.summaryValues[k]; ++m) {
                            // Splits summarySamples into quotient and remainder by 25, and the
                            // string index is remainder * 4 + quotient. Example: 53 gives 2 and 3,
                            // so textIndex = 14 and the string is 744.
                            int quotient = this.summarySamples[m] / 25;
                            int remainder = this.summarySamples[m] % 25;
                            int textIndex = (remainder << 2) + quotient;
                            int level = this.levelFor(remainder);
                            this.screen.formatStringEntry(917, 830, textIndex + 730);
                            this.screen.formatTwo(918, 339, 917, level + 333);
                            y = this.screen.layoutTextFull(918, x, y, 0xFFFFFF, 255, 10, textWidth);
                        }
                        break;
                    }
                    case 5: {
                        this.screen.selectFont(124);
                        this.screen.formatInt(917, 331, this.summaryValues[k]);
                        y = this.screen.layoutTextFull(917, x, y, 0xFFFFFF, 255, 10, textWidth);
                        break;
                    }
                    case 6: {
                        this.screen.selectFont(124);
                        this.screen.formatInt(917, 332, this.summaryValues[k]);
                        y = this.screen.layoutTextFull(917, x, y, 0xFFFFFF, 255, 10, textWidth);
                        break;
                    }
                    case 7: {
                        this.screen.selectFont(123);
                        this.screen.formatInt(917, 160, this.summaryValues[k]);
                        y = this.screen.layoutText(917, x, y, 0xFFFF00, 10);
                        break;
                    }
                    case 8: {
                        this.screen.selectFont(123);
                        int lineY = this.screen.layoutText(161, x, y, 0xFFFF00, 10);
                        // Entry 8 shows the best track's rating icon and name.
                        int rating = this.career.tracks[this.summaryValues[k]].size;
                        int frame = rating < 45 ? 0 : (rating < 85 ? 1 : 2);
                        this.screen.drawEntry(20, frame, 3, x, lineY, 10);
                        int textX = x + (this.screen.getWidth(20) / 3 + 5);
                        this.screen.selectFont(124);
                        this.screen.formatBytes(917, 830, this.career.nameFor(this.summaryValues[k]));
                        y = this.screen.layoutText(917, textX, lineY, 0xFFFFFF, 10);
                        break;
                    }
                    case 9: {
                        this.screen.selectFont(123);
                        int lineY = this.screen.layoutText(162, x, y, 0xFFFF00, 10);
                        this.screen.selectFont(124);
                        // Entry 9 lists the top picks, each with its group icon and name; y ends
                        // at the last row.
                        for (int m = 0; m < this.summaryValues[k]; ++m) {
                            int quotient = this.summarySamples[m] / 25;
                            int remainder = this.summarySamples[m] % 25;
                            int textIndex = (remainder << 2) + quotient;
                            int level = this.levelFor(remainder);
                            this.screen.drawEntry(21, level, 6, x, lineY, 10);
                            this.screen.formatStringEntry(917, 830, textIndex + 730);
                            this.screen.layoutText(917, x + this.screen.getWidth(21) / 6 + 5, lineY, 0xFFFFFF, 10);
                            lineY += this.screen.getHeight(21) + 2;
                        }
                        y = lineY - (this.screen.getHeight(21) + 2);
                        break;
                    }
                    default:
                        break;
                }
                // Any entry ending below the band sets the bottom overflow bit.
                if (y > this.summaryBottom) {
                    overflow |= 2;
                }
                y += 4;
            }
        }
        this.summaryOverflow = overflow;
        this.state.ready = true;
    }

    /**
     * Clears the first four bytes, copies the preset text from presetName, and puts the cursor at
     * the start with nothing pending. font becomes the font used for drawing.
     */
    private void initInput(int x, int y, int width, int height, int font) {
        // Starts a text field edit at the given box with the given font.
        int i = 0;
        while (i < 4) {
            this.nameBuffer[i] = 0;
            ++i;
        }
        i = 0;
        // Only the preset's characters are copied; the rest stay zero.
        while (i < DrawCanvas.stringLength(this.presetName)) {
            this.nameBuffer[i] = this.presetName[i];
            this.charWidths[i] = this.screen.measureChar(this.nameBuffer[i]) + (i > 0 ? 1 : 0);
            ++i;
        }
        this.textFieldFont = font;
        this.caretIndex = 0;
        this.committedWidth = 0;
        this.lineEnd = 0;
        this.inputMode = 0;
        this.lastKeyMask = 0;
        this.lastChar = 0;
        this.idleTime = 0;
        this.textFieldRect.x = x;
        this.textFieldRect.y = y;
        this.textFieldRect.width = width;
        this.textFieldRect.height = height;
    }

    /**
     * Multi-tap entry into a three-character field. caretIndex is the cursor index, while
     * committedWidth and lineEnd are pixel positions. While those two differ, the letter at
     * caretIndex is pending and can still be cycled. It is committed when another key is pressed or
     * after 2000 ms without a press.
     */
    private void processKeys(int elapsed) {
        // Reads one frame of multi-tap input into nameBuffer and commits a pending letter after
        // 2000 ms without a key.
        boolean pendingCommitted;
        screen.repeatTimer = -1;
        if (screen.isPressed(-1)) {
            // A different key while a letter is pending commits it and moves the cursor on.
            pendingCommitted = this.lastKeyMask != screen.pressedKeys && this.committedWidth != this.lineEnd;
            if (pendingCommitted) {
                ++this.caretIndex;
                this.lastKeyMask = 0;
                this.committedWidth = this.lineEnd;
            }
            if (this.screen.pressedKeys >= 32 && this.screen.pressedKeys <= 16384 || this.screen.pressedKeys == 65536) {
                int mask = this.screen.pressedKeys;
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
                            cycled = this.lastChar;
                            boolean same = mask == this.lastKeyMask;
                            // Repeats of the same key go through the letters, then the digit, then
                            // back to the first letter. For example, key 0x80 pressed five times
                            // gives A, B, C, 2, A.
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
                byte ch = (byte) keyChar;
                System.out.println("Enter key:" + (char) ch);
                if (ch == 0) {
                    return;
                }
                if (this.caretIndex < 3) {
                    // With nothing pending and the cursor inside the text, the characters from the
                    // cursor on shift right; the third one falls off.
                    if (this.caretIndex < DrawCanvas.stringLength(this.nameBuffer) && this.committedWidth == this.lineEnd) {
                        for (int j = 2; j > this.caretIndex; j--) {
                            this.nameBuffer[j] = this.nameBuffer[j - 1];
                            this.charWidths[j] = this.charWidths[j - 1];
                        }
                    }
                    // Letters stay pending unless inputMode is 3. Digits 0 and 1, space, and
                    // every letter in inputMode 3 are committed at once and advance the cursor.
                    if (this.inputMode != 3 && this.screen.pressedKeys >= 128 && this.screen.pressedKeys <= 16384) {
                        this.nameBuffer[this.caretIndex] = ch;
                        int width = this.screen.measureChar(ch) + (this.caretIndex > 0 ? 1 : 0);
                        this.charWidths[this.caretIndex] = width;
                        this.lineEnd = this.committedWidth + width;
                    } else {
                        this.nameBuffer[this.caretIndex] = ch;
                        int width = this.screen.measureChar(ch) + (this.caretIndex > 0 ? 1 : 0);
                        this.charWidths[this.caretIndex++] = width;
                        this.lineEnd = this.committedWidth + width;
                        this.committedWidth = this.lineEnd;
                        this.lastKeyMask = 0;
                    }
                }
                this.lastChar = ch;
            } else if (this.screen.pressedKeys == 32768) {
                ++this.inputMode;
                // The 0x8000 key cycles inputMode through 0, 1, 2 and 3.
                this.inputMode %= 4;
            } else if (this.screen.pressedKeys == 2) {
                // cursor left
                if (this.caretIndex > 0) {
                    // Left moves the cursor back over one character and commits.
                    this.caretIndex--;
                    this.lineEnd -= this.charWidths[this.caretIndex];
                    this.committedWidth = this.lineEnd;
                    this.lastKeyMask = 0;
                }
            } else if (this.screen.pressedKeys == 4 || this.screen.pressedKeys == 1) {
                // cursor right, or append a space at the end
                if (this.caretIndex < DrawCanvas.stringLength(this.nameBuffer)) {
                    this.lineEnd += this.charWidths[this.caretIndex];
                    ++this.caretIndex;
                    this.committedWidth = this.lineEnd;
                    this.lastKeyMask = 0;
                } else if (this.caretIndex < 3 && !pendingCommitted && (this.caretIndex == 0 || this.nameBuffer[this.caretIndex - 1] != 32)) {
                    this.nameBuffer[this.caretIndex] = 32;
                    int spW = this.screen.measureChar((byte) 32);
                    this.charWidths[this.caretIndex++] = spW;
                    this.lineEnd = this.committedWidth + spW;
                    this.committedWidth = this.lineEnd;
                    this.lastKeyMask = 0;
                }
            } else if (this.screen.pressedKeys == 16777216 || this.screen.pressedKeys == 8) {
                // delete the character left of the cursor
                if (this.caretIndex > 0) {
                    // Delete removes the character left of the cursor and shifts the rest left.
                    this.caretIndex--;
                    this.lineEnd -= this.charWidths[this.caretIndex];
                    this.committedWidth = this.lineEnd;
                    this.lastKeyMask = 0;
                    for (int j = this.caretIndex; j < 3; j++) {
                        this.nameBuffer[j] = this.nameBuffer[j + 1];
                        this.charWidths[j] = this.charWidths[j + 1];
                    }
                }
            }
            this.idleTime = 0;
            this.lastKeyMask = this.screen.pressedKeys;
            if (this.screen.pressedKeys >= 128 && this.screen.pressedKeys <= 16384) {
                // Letter keys are consumed so no other handler sees them this frame.
                this.screen.pressedKeys = 0;
            }
        }
        this.idleTime += elapsed;
        // After 2000 ms without a key, a pending letter is committed.
        if (this.idleTime >= 2000 && this.committedWidth != this.lineEnd) {
            ++this.caretIndex;
            this.lastKeyMask = 0;
            this.committedWidth = this.lineEnd;
        }
    }

    /**
     * Draws the name field: text in yellow with 2 px extra spacing, a blinking box around the
     * pending letter or cursor, and the select key image when there is text.
     */
    private void drawTextField() {
        this.screen.selectFont(this.textFieldFont);
        int textX = this.textFieldRect.x + 3;
        int textY = this.textFieldRect.y + 1 - 2;
        this.screen.clipTo(textX, textY, this.textFieldRect.width - 6, this.textFieldRect.height - 2);
        // While the text end would pass the right edge, the text start moves left by half the
        // field width.
        while (textX + this.lineEnd >= this.textFieldRect.x + 3 + this.textFieldRect.width - 6) {
            textX -= this.textFieldRect.width / 2;
        }
        textY += (this.textFieldRect.height - 2 - this.screen.lineHeight) / 2;
        int bufTrimEnd;
        for (bufTrimEnd = this.nameBuffer.length - 1; (this.nameBuffer[bufTrimEnd] == 0 || this.nameBuffer[bufTrimEnd] == 32) && bufTrimEnd > 0; bufTrimEnd--) {
        }
        byte[] bufTrimmed = new byte[bufTrimEnd + 1];
        for (int i = 0; i <= bufTrimEnd; ++i) {
            bufTrimmed[i] = this.nameBuffer[i];
        }
        // Puts the trimmed name into text 917.
        DrawCanvas.setString(917, bufTrimmed);
        int textLength = 0;
        while (this.nameBuffer[textLength] != 0 && textLength < this.nameBuffer.length) {
            ++textLength;
        }
        String str = new String(this.nameBuffer, 0, textLength);
        int len = str.length();
        int x = this.textFieldRect.x + 3;
        this.screen.gfx.graphics.setColor(0xFFFF00);
        int drawnWidth = 0;
        int glyphWidth = 0;
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                char ch = str.charAt(i);
                glyphWidth = ScreenRenderer.font.charWidth(ch) + 2;
                this.screen.gfx.graphics.drawString("" + str.charAt(i), x + drawnWidth + 1, textY, 0);
                drawnWidth += glyphWidth;
            }
        }
        if (len == 0) {
            this.lineEnd = 0;
            this.committedWidth = 0;
        }
        // Widths are rebuilt from the drawn glyphs. A pending letter keeps its box over the last
        // glyph; otherwise the box sits at the end.
        if (this.committedWidth != this.lineEnd) {
            this.committedWidth = drawnWidth - glyphWidth - 1;
            this.lineEnd = drawnWidth;
        } else {
            this.lineEnd = drawnWidth;
            this.committedWidth = drawnWidth;
        }
        // The cursor box shows during the first 500 ms of each second of idle time.
        if ((this.idleTime / 500 & 1) == 0) {
            this.screen.drawBox(textX + this.committedWidth, textY, textX + this.lineEnd, textY + this.screen.lineHeight + 2, 0xFFFFFF);
        }
        this.state.ready = true;
        this.screen.gfx.graphics.setClip(0, 0, 240, 320);
        this.screen.gfx.graphics.setColor(0xFFFFFF);
        // The select key image is anchored by its bottom-left corner at the screen's bottom-left.
        if (DrawCanvas.stringLength(this.nameBuffer) > 0) {
            if (this.selectKeyImage == null) {
                try {
                    this.selectKeyImage = Image.createImage("/select.png");
                }
                catch (IOException e) {
                    this.selectKeyImage = null;
                }
            }
            if (this.selectKeyImage != null) {
                this.screen.gfx.graphics.drawImage(this.selectKeyImage, 0, 320, 36);
            }
        }
    }

    /**
     * Reloads short tables 122 and 125 and updates the free memory estimate.
     */
    private void closeDialog() {
        this.screen.loadShortTable(122);
        this.screen.loadShortTable(125);
        this.screen.gfx.estimateFreeMemory();
    }

    /**
     * Handle menu choices from the TextBox overlay.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // OK copies the TextBox text into nameBuffer, one byte per character, and both commands
        // return to the game canvas.
        if (displayable instanceof TextBox) {
            if (command.equals(this.okCommand)) {
                this.textBoxText = ((TextBox) displayable).getString();
                for (int i = 0; i < this.nameBuffer.length; i++) {
                    this.nameBuffer[i] = 0;
                }
                if (this.textBoxText.length() > 0) {
                    for (int i = 0; i < this.textBoxText.length(); i++) {
                        this.nameBuffer[i] = (byte) this.textBoxText.charAt(i);
                    }
                }
                this.textBoxText = "";
                main.instance.display.setCurrent(main.instance.canvas);
            } else if (command.equals(this.cancelCommand)) {
                main.instance.display.setCurrent(main.instance.canvas);
            }
        }
    }

    // --- RC4 cipher (alleged-RC4 / ARCFOUR) ---
    private void initRc4Key(byte[] key) {
        // RC4 key schedule: starts buffer3 as 0 to 255, then swaps entries under the key, and
        // resets both indexes.
        int i;
        for (i = 0; i < 256; i++) {
            this.buffer3[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; i++) {
            j = ((this.buffer3[i] + j) + key[i % key.length]) & 255;
            byte t = this.buffer3[i];
            this.buffer3[i] = this.buffer3[j];
            this.buffer3[j] = t;
        }
        this.dirX = 0;
        this.dirY = 0;
    }

    /**
     * Hashes a string's bytes from last to first: each step multiplies by 147 and XORs the byte,
     * starting from 147. For example, "a" gives 147 * 147 ^ 97 = 21512.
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
        // Returns 0 until the splash loop has finished.
        if (enabled >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Opens a resource stream through the given class, or from the root when no class is given.
     */
    public static InputStream openResource(Class c, String s) {
        // Returns null until the splash loop has finished. Without a class, a relative name
        // becomes absolute so the lookup starts at the root.
        if (enabled >= 1) {
            if (c != null) {
                return c.getResourceAsStream(s);
            }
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
        // Decodes character by character, with the key rising by 1 for each position.
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char key = (char)0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)((chars[i] - 1) ^ key++);
        }

        return new String(chars);
    }

    /**
     * RC4 keystream: for each byte, steps the indexes, swaps, and XORs the input with the selected
     * entry. The indexes are kept for the next call.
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
            int cipher = this.buffer3[(this.buffer3[x] + this.buffer3[y]) & 255];
            out[ofs_out + i] = (byte)(in[ofs + i] ^ cipher);
        }
        this.dirX = x;
        this.dirY = y;
    }

    // --- SHA-1 digest ---
    private final void resetHashState() {
        // Loads the standard SHA-1 starting words and empties the message buffers; hashE ends as
        // the fifth starting word.
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.byteCount = 0;
        this.bufferedLen = 0;
        this.hashE = -1009589776;
        this.blockBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    /**
     * Writes v as four big-endian bytes.
     */
    private static void writeIntBigEndian(byte[] b, int offset, int v) {
        b[offset] = (byte)(v >>> 24);
        b[offset + 1] = (byte)(v >>> 16);
        b[offset + 2] = (byte)(v >>> 8);
        b[offset + 3] = (byte)v;
    }


    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        // Reads 16 big-endian words, extends them to 80 with a one-bit left rotation, and runs the
        // four SHA-1 rounds of 20 steps each.
        int i = 0;
        while (i < 16) {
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

        // Adds the round results into the running hash, and counts 512 more bits.
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512L;
    }

    /**
     * Tops up a partly filled block first, then hashes whole 64-byte blocks straight from the
     * input and keeps the rest.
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

    /**
     * Finishes the hash and returns its 20 bytes.
     */
    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void finishDigest(byte[] output, int outputOffset) {
        // Pads with 0x80, zeros and the 64-bit bit length, using a second block when fewer than 8
        // bytes remain. After this, further calls only copy out the same hash.
        if (blockBuffer != null) {
            int bits = bufferedLen;
            long bitLen = byteCount + (bits << 3);
            blockBuffer[bits++] = (byte) -128;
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
            blockBuffer = null;
            hashWords = null;
        }

        writeIntBigEndian(output, outputOffset, hashA);
        writeIntBigEndian(output, outputOffset + 4, hashB);
        writeIntBigEndian(output, outputOffset + 8, hashC);
        writeIntBigEndian(output, outputOffset + 12, hashD);
        writeIntBigEndian(output, outputOffset + 16, hashE);
    }

    /**
     * Returns the current Displayable once the splash loop has finished, and null before that or
     * when nothing is shown.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : (enabled < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void advanceStage() {
        // Ends the splash stage for every gated method.
        enabled++;
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Decrypts and checks the payload. Byte 0 must equal keyState, and bytes 1 to 7 with the seed
     * are hashed into the RC4 key. The rest is decrypted, and its last 20 bytes must equal a hash
     * of the first 8 bytes plus the decrypted data before them. Then the decrypted length word and
     * a -1 marker word must follow, and the data after them is returned. Any failure throws
     * IllegalArgumentException.
     */
    private byte[] unpackVerified(byte[] seed, byte[] encrypted) {
        int len = encrypted.length;
        // At least 36 bytes are needed: 8 header bytes, 8 length and marker bytes and the 20-byte
        // check.
        if (len >= 36 && encrypted[0] == keyState) {
            resetHashState();
            updateDigest(encrypted, 1, 7);
            updateDigest(seed, 0, seed.length);
            initRc4Key(digest());

            byte[] decrypted = new byte[len - 8];
            rc4Crypt(encrypted, 8, decrypted, 0, len - 8);

            resetHashState();
            updateDigest(encrypted, 0, 8);
            updateDigest(decrypted, 0, len - 28);
            byte[] digest = digest();

            for (int i = 0; i < 20; i++) {
                if (digest[i] != decrypted[len - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int totalLen = readInt(decrypted, 0);
            int header = readInt(decrypted, 4);
            // The result has the stated length, and only len - 36 bytes are copied into it.
            byte[] result = new byte[totalLen];

            if (header == -1) {
                System.arraycopy(decrypted, 8, result, 0, len - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and unpacks the payload; any
     * failure returns null.
     */
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("cag7g1?d").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("efh<34?3").getBytes(), 0, key, 8, 8);
            return unpackVerified(key, data);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Unpacks the payload: its first 80 bytes are 20 big-endian ints turned into decimal strings
     * in cachedStrings, and the rest is an image.
     */
    private void loadResources() {
        try {
            data = loadPayload();

            // Parse header
            int headerOffset = 0;
            for (int i = 0; i < cachedStrings.length; i++) {
                cachedStrings[i] = (String.valueOf(((data[headerOffset] & 0xff) << 24) | ((data[headerOffset + 1] & 0xff) << 16) | ((data[headerOffset + 2] & 0xff) << 8) | (data[headerOffset + 3] & 0xff)));
                headerOffset += 4;
            }

            // Create image starting after complete header (80 bytes)
            buffer2 = Image.createImage(data, 80, data.length - 80);
            // The payload bytes are dropped once the image exists.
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
     * Draws text with a black outline: four copies one pixel away, then white on top, anchored at
     * the top-left corner.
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

    /**
     * Hands control back to the MIDlet to restart the game and reload its resources.
     */
    public void launchGame() throws Exception {
        ((main)midlet).restartGame();
        ((main)midlet).reloadResources();
    }

    private void tick() {
    }

    /**
     * Splash constructor: 64 ms frames for 2048 ms, with the counted time reset. It unpacks the
     * payload and shows this canvas; startLoop must be called to run the timing loop.
     */
    public GameEngine(MIDlet midlet) {
        frameDelay = 64;
        durationMs = 2048L;
        elapsedMs = 0L;
        GameEngine.midlet = midlet;
        loadResources();
        Display.getDisplay(GameEngine.midlet).setCurrent(this);
    }

    public void run() {
        // Counts whole frames only while the canvas is shown; while hidden the loop spins without
        // sleeping or counting.
        while (elapsedMs < durationMs) {
            if (!isShown()) {
                continue;
            }

            long startTime = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - startTime);

            // Each frame adds frameDelay whether or not it ran long, so 2048 ms is always 32 shown
            // frames.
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

        // Enables the gated methods and hands over to the game; any exception from the restart is
        // ignored.
        advanceStage();
        try {
            launchGame();
        } catch (Exception exception) {
        }
    }

    /**
     * Runs the splash loop on a new thread.
     */
    public void startLoop() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        // Draws only during the splash stage; after that the canvas paints nothing.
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
                graphics.drawImage(buffer2, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    /**
     * Returns true when the hash of decoded string 9, minus the counted loop time, differs from
     * its stored value.
     */
    public static boolean checkChecksum9() {
        return checksum9 != hashString(cachedStrings[9]) - elapsedMs;
    }

    /**
     * Returns true when the hash of decoded string 0, minus the counted loop time, differs from
     * its stored value.
     */
    public static boolean checkChecksum0() {
        return checksum0 != hashString(cachedStrings[0]) - elapsedMs;
    }

    /**
     * Returns true when the hash of decoded string 19, minus the counted loop time, differs from
     * its stored value.
     */
    public static boolean checkChecksum19() {
        return checksum19 != hashString(cachedStrings[19]) - elapsedMs;
    }
}
