/*
 * Runs one play session for a venue mode. load sets up images, step texts, counters and the card
 * layout in the shared PlayerPanel. update then runs once per frame: it counts the timers down,
 * steps the stage machine, applies pending score and moves or deals cards. handleInput starts a
 * set-list row or resolves the slider. render, drawStats and drawHud draw the session, and
 * releaseResources releases what load acquired. The methods communicate through state (0 to 5),
 * stage (0 to 5), the event stack and timeoutTimer, so load must run before update and the draw
 * calls.
 */
package com;

import com.ea.simsdj.main;

final class Tracker {

	/**
	 * Index of the mode passed to load; selects engine.venues[kind], layout[kind] and the step
	 * texts.
	 */
	int kind;
	/**
	 * 64 when the venue rank has bit 0 set, otherwise the rank's 0x80 bit, so 0 or 128. At 128 the
	 * threshold is multiplied by 100 and score drives elapsed; at 64 other step and hint texts are
	 * used.
	 */
	int level;
	/**
	 * Phase code: 0 while a step text from finish is shown, 1 before the first row, 2 between
	 * rows, 3 during the slider, 4 in the item menu and 5 after an item was used.
	 */
	int state;
	/**
	 * State saved when finish switches to 0 or the menu opens state 4; handleInput restores it
	 * from state 0.
	 */
	int prevPhase;
	/**
	 * Text ids for engine.beginStep, chosen by finish: index 0 at start, 2 when elapsed reaches
	 * threshold, 1 when all rows were started first.
	 */
	private int[] stepTextIds;
	PlayerPanel channelState;
	boolean ready;
	private int progress;
	/**
	 * One flag per set-list row, set to 1 by handleInput once that row has been started; a started
	 * row is not started again and draws frame 6 in drawHud.
	 */
	byte[] levelFlags;
	/**
	 * Bits 0 to 5 mark the six actions offered in the menu; copied from mix.marker and toggled
	 * when an action is used.
	 */
	private byte pendingMask;
	int target;
	int stage;
	/**
	 * pendingScore is moved into score on the next update only when pendingFlag is set, while
	 * pendingDelta is added every update.
	 */
	private int pendingFlag;
	private int pendingDelta;
	private int pendingScore;
	private int totalScore;
	/**
	 * shownScore follows score one change at a time, and lastScore lags shownScore by a 250 ms
	 * scoreAnim so each change can be animated.
	 */
	int score;
	private int shownScore;
	private int lastScore;
	private int scoreAnim;
	private boolean hold;
	/**
	 * Indexed by bonus kind k from 0 to 9: values holds the points that rollBonus returns, counts
	 * how often each kind was awarded, and the event id is 244 + k.
	 */
	int[] counts;
	int[] values;
	/**
	 * Stack of event text ids with room for 40; render shows the newest entry and update drops one
	 * every 2000 ms.
	 */
	int pendingEvents;
	private int[] eventQueue;
	int eventTimer;
	/**
	 * Signed countdown toward zero, shared by the scrolling texts (25 units per pixel), the event
	 * banner slide (240) and the end-of-session wait.
	 */
	int timeoutTimer;
	private int scrollTextX;
	/**
	 * True when countBits finds no action or item left, and set after an item is used; while true
	 * the menu cannot open.
	 */
	boolean perfect;
	/**
	 * When set, load restarts the existing animators with their current sequences instead of
	 * resetting the session.
	 */
	boolean restartPending;
	/**
	 * Goal for elapsed, taken from the venue's kind; reaching it moves stage 0 to stage 2.
	 */
	int threshold;
	int elapsed;
	private int slideX;
	private int slideY;
	private int slideXMax;
	private int slideYMax;
	/**
	 * Slider accuracy points from handleInput: 100, 50, 25 or 0.
	 */
	private int bonus;
	int hintType;
	private int hintValue;
	int hintTimer;
	/**
	 * lastAction is 0 until the current row's slider is resolved; actionToggle alternates between
	 * 1 and 16 through the XOR with 17.
	 */
	private int lastAction;
	private int actionToggle;
	int lastIndex;
	/**
	 * These fields ramp points into pendingDelta over waitLimit ms after a row starts, and hold
	 * blocks the end of rows while the ramp runs.
	 */
	int waitCount;
	private int lastWait;
	private int waitStep;
	private int waitUnit;
	private int waitMax;
	private int waitLimit;
	private int[] rowIds;
	/**
	 * Six animators whose frameIndex is 126 plus their sequence; weights[sequence] gives each
	 * one's base period.
	 */
	Animator[] slots;
	Sprite[] slotPos;
	Sprite[] slotTargets;
	int[] weights;
	/**
	 * Running total of matched pawns added by drawSlots; handleInput caps it at 24 to fill
	 * useCounts.
	 */
	int spawnCount;
	/**
	 * Menu position 0 to 8: 0 to 5 are action bits of pendingMask, 6 to 8 are the item counts
	 * mix.rules[4] to mix.rules[6].
	 */
	int cursor;
	int nextValue;
	private int cursorX;
	int extraCount;
	/**
	 * Matched-pawn count of the last scored row; addSlot uses it to pick a target group and
	 * drawSlots adds it to spawnCount.
	 */
	int pendingCount;
	int slotCount;
	/**
	 * Pawn ids lifted by scoreRow, in match order, read back through takeSlot.
	 */
	private int[] chosenSlots;
	/**
	 * Effect tier 0 to 3 from drawSlots; only tier 3 makes update spawn the random particles.
	 */
	private int activeCount;
	int frameTime;
	/**
	 * Eight counters, each at most 3, that handleInput fills up to min(spawnCount, 24); 8 times 3
	 * is 24, so a free counter always exists.
	 */
	int[] useCounts;
	Sprite[] drawPositions;
	Sprite[][] layout;
	int[] offsets;
	int[] offsetLimits;
	int[][] pointColors;
	/**
	 * While positive it counts down by dt, and on expiry engine.buildMidi(true) runs; setting it
	 * to 1 defers that rebuild to the next update.
	 */
	private int blinkTimer;
	int backdropImageId;

	/**
	 * Only the arrays are allocated here, so the Animator and Sprite elements start null, and load
	 * dereferences slots, drawPositions and layout entries, which must be filled first.
	 */
	Tracker() {
		this.stepTextIds = new int[3];
		this.levelFlags = new byte[12];
		this.counts = new int[10];
		this.values = new int[10];
		this.eventQueue = new int[40];
		this.rowIds = new int[4];
		this.slots = new Animator[6];
		this.slotPos = new Sprite[6];
		this.slotTargets = new Sprite[10];
		this.weights = new int[6];
		this.chosenSlots = new int[4];
		this.useCounts = new int[8];
		this.drawPositions = new Sprite[8];
		this.layout = new Sprite[11][2];
		this.offsets = new int[3];
		this.offsetLimits = new int[3];
		this.pointColors = new int[2][2];
	}

	/**
	 * load either resumes (restartPending) or resets every counter. It then sets up the panel
	 * cards and ends with finish(engine, 0), which leaves state 0 with prevPhase 1.
	 */
	final void load(GameEngine engine, DrawCanvas canvas, MixData mix, int mode) {
		// A selected value of -1 marks panel points that were never allocated; the fresh-start
		// path below sets selected to 0.
		if (this.channelState.selected == -1) {
			for (int i = 0; i < 11; ++i) {
				this.channelState.cardPositions[i] = canvas.gfx.newPoint();
				this.channelState.cardOffsets[i] = canvas.gfx.newPoint();
				this.channelState.cardShadows[i] = canvas.gfx.newPoint();
			}
		}

		canvas.loadImage(97);
		canvas.loadImage(91);
		canvas.loadImage(92);
		this.kind = mode;
		// For example, rank 0x81 gives level 64 and becomes 0x41, while rank 0x80 gives level 128.
		if ((engine.venues[this.kind].rank & 1) == 1) {
			this.level = 64;
			engine.venues[this.kind].rank &= ~0x80;
			engine.venues[this.kind].rank |= 0x40;
		} else {
			this.level = engine.venues[this.kind].rank & 128;
		}

		// Kinds 9 and 10 ignore level, and kinds outside 2 to 10 keep the previous ids.
		switch (this.kind) {
			case 2:
			case 3:
				this.stepTextIds[0] = this.level != 64 ? 542 : 603;
				this.stepTextIds[2] = this.level != 64 ? 544 : 605;
				this.stepTextIds[1] = this.level != 64 ? 549 : 606;
				break;
			case 4:
				this.stepTextIds[0] = this.level != 64 ? 551 : 607;
				this.stepTextIds[2] = this.level != 64 ? 554 : 609;
				this.stepTextIds[1] = this.level != 64 ? 557 : 610;
				break;
			case 5:
				this.stepTextIds[0] = this.level != 64 ? 559 : 611;
				this.stepTextIds[2] = this.level != 64 ? 561 : 613;
				this.stepTextIds[1] = this.level != 64 ? 563 : 614;
				break;
			case 6:
				this.stepTextIds[0] = this.level != 64 ? 565 : 615;
				this.stepTextIds[2] = this.level != 64 ? 567 : 617;
				this.stepTextIds[1] = this.level != 64 ? 569 : 618;
				break;
			case 7:
				this.stepTextIds[0] = this.level != 64 ? 571 : 619;
				this.stepTextIds[2] = this.level != 64 ? 579 : 621;
				this.stepTextIds[1] = this.level != 64 ? 581 : 622;
				break;
			case 8:
				this.stepTextIds[0] = this.level != 64 ? 584 : 623;
				this.stepTextIds[2] = this.level != 64 ? 586 : 624;
				this.stepTextIds[1] = this.level != 64 ? 588 : 625;
				break;
			case 9:
				this.stepTextIds[0] = 590;
				this.stepTextIds[2] = 591;
				this.stepTextIds[1] = 594;
				break;
			case 10:
				this.stepTextIds[0] = 596;
				this.stepTextIds[2] = 600;
				this.stepTextIds[1] = 602;
		}

		// Other modes keep the previous backdropImageId. The same value is loaded here and released in
		// releaseResources.
		switch (mode) {
			case 2:
			case 9:
			case 10:
				this.backdropImageId = 77;
				break;
			case 3:
			case 5:
			case 6:
				this.backdropImageId = 73;
				break;
			case 4:
			case 7:
			case 8:
				this.backdropImageId = 75;
		}

		canvas.loadImage(this.backdropImageId);
		canvas.loadImage(93);
		canvas.loadImage(88);
		canvas.loadImage(-1);
		int i;
		// The resume path keeps each slot's sequence and re-derives it from frameIndex before
		// restarting the animator.
		if (this.restartPending) {
			if (this.state == 2) {
				engine.buildMidi(true);
			}

			this.restartPending = false;
			this.blinkTimer = 0;
			this.ready = false;

			for (i = 0; i < 6; ++i) {
				int seq = this.slots[i].frameIndex - 126;
				this.slots[i].start(canvas, seq + 126);
				this.slots[i].setSequence(seq);
				// A higher engine.tempoIndex shortens the period, and ±10 adds jitter.
				this.slots[i].period = this.weights[seq] / (engine.tempoIndex + 1) + engine.screen.randomBetween(-10, 10);
			}
		} else {
			for (i = 0; i < 6; ++i) {
				this.slots[i].start(canvas, i + 126);
			}

			this.state = 1;
			this.progress = 0;
			// The session ends after target rows have been started (progress == target).
			this.target = mix.unlockedCount;

			for (i = 0; i < 12; ++i) {
				this.levelFlags[i] = 0;
			}

			for (i = 0; i < 10; ++i) {
				this.counts[i] = 0;
			}

			this.pendingMask = mix.marker;
			// countBits also updates perfect, and advanceCursor with direction 0 leaves cursor on
			// the first available entry from 0 upward.
			this.nextValue = this.countBits(mix);
			this.cursor = 0;
			this.advanceCursor(mix, 0);
			this.hold = false;
			this.pendingFlag = 0;
			this.totalScore = 0;
			this.lastScore = 0;
			this.shownScore = 0;
			this.score = 0;
			this.lastAction = 0;
			this.actionToggle = 1;
			this.pendingScore = 0;
			// At level 128 a venue kind of 5 gives a threshold of 500.
			this.threshold = engine.venues[this.kind].kind;
			if (this.level == 128) {
				this.threshold *= 100;
			}

			this.elapsed = 0;
			this.spawnCount = 0;
			this.lastIndex = -1;
			this.stage = 0;
			this.cursorX = 0;
			this.extraCount = 0;
			this.pendingCount = 0;
			this.slotCount = 0;
			this.pendingEvents = 0;
			this.eventTimer = 0;
			this.timeoutTimer = 0;
			this.hintType = 0;
			this.hintTimer = 0;
			this.ready = false;
			this.blinkTimer = 0;
			int x = this.layout[this.kind][0].x;
			int y = this.layout[this.kind][0].y;
			// Eight points with seven gaps span both layout points; for example, x from 10 to 150
			// gives a step of 20.
			int stepX = (this.layout[this.kind][1].x - x) / 7;

			for (int n = 0; n < 8; ++n) {
				this.useCounts[n] = 0;
				this.drawPositions[n].x = x;
				this.drawPositions[n].y = y;
				x += stepX;
			}

			this.frameTime = 0;
			this.drawSlots(canvas);
			PlayerPanel panel = this.channelState;
			byte[] codes = engine.venues[this.kind].codes;
			byte[] pair = engine.venues[this.kind].pair;
			panel.combo = this.kind;
			panel.moves = 0;

			for (i = 0; i < 6; ++i) {
				panel.itemCounts[i] = codes[i];
			}

			panel.pairBuffer[0] = pair[0];
			panel.pairBuffer[1] = pair[1];
			// One card in every penalty dealt cards gets a group. stage counts down to the next
			// marked card, and bonus holds the cards left in the current block. For example, a
			// total of 30 and pairs of 2 and 1 give a penalty of 10.
			panel.turnTimer = panel.pairBuffer[0] + panel.pairBuffer[1];
			if (panel.turnTimer > 0) {
				panel.penalty = panel.getTotal() / panel.turnTimer;
				panel.stage = canvas.randomBelow(panel.penalty);
				panel.bonus = panel.penalty - panel.stage - 1;
			}

			// In cardLayout, "rowHeight + 3 << 1" parses as (rowHeight + 3) * 2 because + binds
			// tighter than <<. With a rowHeight of 20 the column y values from the bottom run 179,
			// 156, 133 and so on.
			int colWidth = canvas.getWidth(97) / 6;
			int rowHeight = canvas.getHeight(98);
			// x, y-from-bottom pairs for the 7 stacked cards and the 4 row cards
			int[] cardLayout = {3, 179, 3, 179 - (rowHeight + 3), 3, 179 - (rowHeight + 3 << 1), 3, 179 - (rowHeight + 3) * 3, 3,
					179 - (rowHeight + 3 << 2), 3, 179 - (rowHeight + 3) * 5, 3, 179 - (rowHeight + 3) * 6, 39, 81,
					39 + (colWidth + 2), 81, 39 + (colWidth + 2 << 1), 81, 39 + (colWidth + 2) * 3, 81};
			panel.selected = 0;
			panel.scrollY = 0;
			panel.changed = false;
			panel.finished = false;
			// Lift limit: scoreRow lifts a matched card, and update raises it up to this height
			// before it fades out.
			panel.scrollX = canvas.getHeight(97);

			int ci = 0;
			for (i = 0; i < 11; ++i) {
				panel.cardIds[i] = -1;
				panel.cardGroups[i] = -1;
				panel.cardPositions[i].x = cardLayout[ci++];
				// Cards 0 to 6 form the column and cards 7 to 10 the row; y is measured from the
				// canvas bottom.
				panel.cardPositions[i].y = canvas.height - cardLayout[ci++];
				panel.cardShadows[i].y = 0;
				panel.cardShadows[i].x = 0;
				panel.cardStates[i] = 0;
			}

			this.finish(engine, 0);
		}
	}

	/**
	 * Must run after load, because it releases the same image ids, including the backdropImageId
	 * that load chose.
	 */
	final void releaseResources(GameEngine engine, DrawCanvas canvas) {
		canvas.releaseImage(97);
		canvas.releaseImage(91);
		canvas.releaseImage(92);
		engine.stopPlayback();
		// This releases what load acquired. It must match the ids loaded there, including the
		// current backdropImageId.
		canvas.cache.clear();

		for (int i = 0; i < 6; ++i) {
			this.slots[i].stop();
		}

		canvas.releaseImage(this.backdropImageId);
		canvas.releaseImage(93);
		canvas.releaseImage(88);
		canvas.releaseImage(-1);
	}

	/**
	 * update returns false only when stage 5 is reached and timeoutTimer has run out, which ends
	 * the session. Otherwise it advances one frame of dt ms.
	 */
	final boolean update(GameEngine engine, DrawCanvas canvas, MixData mix, int dt) {
		int goalX;
		if (this.state == 4) {
			goalX = -10;
		} else {
			goalX = 0;
		}

		// The menu arrows slide toward -10 in state 4 and back to 0 otherwise.
		if (this.cursorX != goalX) {
			this.cursorX = engine.smoothCoord(this.cursorX, goalX, 25);
		}

		if (this.hintTimer > 0) {
			this.hintTimer = DrawCanvas.max(this.hintTimer - dt, 0);
			if (this.hintTimer == 0) {
				this.showHint(canvas);
			}
		}

		// timeoutTimer moves toward zero from either sign and never crosses it.
		if (this.timeoutTimer != 0) {
			if (this.timeoutTimer > 0) {
				this.timeoutTimer = DrawCanvas.max(this.timeoutTimer - dt, 0);
			} else {
				this.timeoutTimer = DrawCanvas.min(this.timeoutTimer + dt, 0);
			}

			// In the menu an expired scroll restarts at the right edge: 25 * (width - scrollTextX)
			// makes render's x equal the width.
			if (this.timeoutTimer == 0) {
				if (this.state == 4) {
					this.timeoutTimer = 25 * (canvas.width - this.scrollTextX);
				} else if (this.hintType != 0) {
					this.showHint(canvas);
				}
			}
		}

		// One queued event is dropped every 2000 ms, and resetting timeoutTimer to 240 starts the
		// next banner's slide.
		if (this.pendingEvents > 0) {
			this.eventTimer += dt;
			if (this.eventTimer > 2000) {
				--this.pendingEvents;
				this.eventTimer = 0;
				this.timeoutTimer = 240;
			}
		}

		// The cheat key completes both goals at once, except in kind 2.
		if (canvas.isPressed(engine.cheatKeyMask & 0x4000) && this.kind != 2) {
			this.elapsed = this.threshold;
			this.spawnCount += this.threshold;
			this.progress = this.target;
			this.drawSlots(canvas);
		}

		// Both slider bars grow by dt; when either one reaches its random maximum, the row is
		// scored with no bonus.
		if (this.state == 3) {
			if (this.lastAction == 0) {
				this.slideX = DrawCanvas.min(this.slideX + dt, this.slideXMax);
				this.slideY = DrawCanvas.min(this.slideY + dt, this.slideYMax);
				if (this.slideX == this.slideXMax || this.slideY == this.slideYMax) {
					engine.stopPlayback();
					this.lastAction = this.actionToggle;
					this.actionToggle = this.actionToggle ^ 17;
					this.scoreRow(engine, canvas, mix, engine.currentMix);
					this.blinkTimer = 1;
					this.queueEvent(237);
				}
			} else if (engine.playTime > 250) {
				this.nextValue = this.countBits(mix);
				this.state = 2;
			}
		} else {
			if (this.state == 4) {
				// Key masks 520 and 2052 move the cursor back and forward, 8194 leaves the menu,
				// and 1040 uses the selected entry.
				if (canvas.isPressed(520)) {
					this.advanceCursor(mix, -1);
					this.scrollTextX = -DrawCanvas.stringWidthOf(263 + this.cursor);
					this.timeoutTimer = 25 * (canvas.width / 2 - this.scrollTextX);
				} else if (canvas.isPressed(2052)) {
					this.advanceCursor(mix, 1);
					this.scrollTextX = -DrawCanvas.stringWidthOf(263 + this.cursor);
					this.timeoutTimer = 25 * (canvas.width / 2 - this.scrollTextX);
				} else if (canvas.isPressed(8194)) {
					this.state = 5;
					this.timeoutTimer = 2 * engine.screen.width;
				} else if (canvas.isPressed(1040)) {
					this.channelState.resetSlots();
					if (this.cursor < 6) {
						// The shift loop recovers the bit index, which always equals cursor.
						int mask = 1 << this.cursor;
						this.pendingMask = (byte) (this.pendingMask ^ mask);
						int slot = 0;

						while (mask != 1) {
							mask >>= 1;
							++slot;
						}

						this.queueEvent(slot + 254);
						this.channelState.applyAction(canvas, slot, 0);
						engine.stopPlayback();
						canvas.playSound(slot + 940);
						if (this.prevPhase == 2) {
							this.blinkTimer = 1;
						}
					} else {
						// Cursor 6 to 8 maps to item 4 to 6, which consumes one of mix.rules[item]
						// and queues event 260 to 262.
						int item = 4 + (this.cursor - 6);
						mix.rules[item]--;
						this.queueEvent(item - 4 + 260);
						if (item == 4) {
							// shuffle all cards into new positions
							PlayerPanel panel = this.channelState;

							for (int n = 0; n < 11; n++) {
								panel.savedIds[n] = -2;
							}

							// Retrying random positions always ends, because exactly eleven -2
							// slots remain for eleven cards.
							for (int n = 0; n < 11; n++) {
								int pos;
								do {
									pos = canvas.randomBelow(11);
								} while (panel.savedIds[pos] != -2);

								panel.savedIds[pos] = panel.cardIds[n];
								panel.savedGroups[pos] = panel.cardGroups[n];
							}

							panel.changed = true;
						} else {
							this.channelState.applyAction(canvas, engine.venues[this.kind].step, item);
							// Item 6 reselects the current row so that the row cards are marked
							// again.
							if (item == 6) {
								this.selectRow(engine, mix, engine.setListRow, 0);
							}
						}

						engine.stopPlayback();
						if (this.prevPhase == 2) {
							this.blinkTimer = 1;
						}
					}

					// Using an entry sets perfect, which blocks reopening the menu until countBits
					// runs again.
					this.perfect = true;
					this.advanceCursor(mix, 0);
					this.state = 5;
					this.timeoutTimer = 2 * engine.screen.width;
				}
			} else if (this.state != 5 && this.state != 0 && this.state != 3 && (this.stage == 0 || this.stage == 3) && !this.perfect && engine.dialogOpen && this.pendingEvents == 0 && canvas.isPressed(129)) {
				this.prevPhase = this.state;
				this.state = 4;
				this.scrollTextX = -DrawCanvas.stringWidthOf(263 + this.cursor);
				this.timeoutTimer = 25 * (canvas.width / 2 - this.scrollTextX);
				this.hintType = 0;
				this.hintTimer = 0;
			}

			// Stage moves run only with an empty event stack, so each queued banner is shown
			// before the next move. Stage 0 becomes 2 at the threshold or 4 when all rows are
			// started, 2 and 3 wait for the rows to finish, and 4 shows step text 1.
			if (this.pendingEvents == 0 && this.state != 0) {
				if (this.stage == 0) {
					if (this.elapsed >= this.threshold) {
						this.stage = 2;
						this.finish(engine, 2);
					} else if (this.progress == this.target && !this.hold) {
						this.stage = 4;
						this.queueEvent(242);
					}
				} else if (this.stage == 2) {
					if (this.progress < this.target) {
						this.stage = 3;
						this.queueEvent(243);
					} else {
						this.stage = 5;
						this.queueEvent(241);
					}
				} else if (this.stage == 3) {
					if (this.progress == this.target) {
						this.stage = 5;
						this.queueEvent(241);
					}
				} else if (this.stage == 4) {
					this.stage = 5;
					this.finish(engine, 1);
					engine.stopPlayback();
				} else if (this.stage == 5 && this.timeoutTimer == 0) {
					// Stage 5 ends the session once the last timeout has run out.
					return false;
				}
			}
		}

		// With waitLimit 3000, gap is 1000 at both ends and 0 in the middle. Updates therefore
		// come most often and rate is highest halfway, for example rate = waitUnit at a waitCount
		// of 1500.
		if (this.state == 2) {
			this.waitCount += dt;
			// Clamping once makes the final ramp step land exactly on waitLimit.
			if (this.lastWait < this.waitLimit && this.waitCount >= this.waitLimit) {
				this.waitCount = this.waitLimit;
			}

			if (this.waitCount <= this.waitLimit && this.waitLimit > 0) {
				int gap = DrawCanvas.abs(this.waitLimit / 2 - this.waitCount) * 1000 / (this.waitLimit / 2);
				if (this.waitCount - this.lastWait >= gap || this.waitCount == this.waitLimit) {
					int rate = this.waitUnit * (1000 - gap) / 1000;
					this.pendingDelta = DrawCanvas.max(this.waitCount * rate / 1000 - this.lastWait * rate / 1000, 0);
					this.lastWait = this.waitCount;
					this.pendingFlag = 1;
				}

				this.hold = true;
				this.state = 2;
			} else if ((this.waitCount - this.waitLimit) / 1000 != (this.lastWait - this.waitLimit) / 1000) {
				this.hold = false;
				this.lastWait = this.waitCount;
			}
		}

		if (this.pendingFlag != 0) {
			this.score += this.pendingScore;
			this.pendingScore = 0;
			this.pendingFlag = 0;
		}

		this.score += this.pendingDelta;
		this.pendingDelta = 0;
		// At level 128 progress is the score itself, so elapsed only rises with it.
		if (this.level == 128 && this.elapsed < this.score) {
			this.elapsed = this.score;
		}

		// A new score waits until the previous 250 ms transition from lastScore to shownScore has
		// finished.
		if (this.shownScore != this.lastScore) {
			if (this.scoreAnim >= 250) {
				this.lastScore = this.shownScore;
			} else {
				this.scoreAnim = DrawCanvas.min(this.scoreAnim + dt, 250);
			}
		} else if (this.shownScore != this.score) {
			this.shownScore = this.score;
			this.scoreAnim = 0;
		}

		// panel.selected serves as a ms clock: cards move one pixel per 4 ms, and scrollY cycles
		// four frames at 62 ms each. For example, going from 0 to 40 ms gives a step of 10.
		if (engine.setListRow != -1) {
			PlayerPanel panel = this.channelState;
			int prevTime = panel.selected;
			panel.selected += dt;
			int step = panel.selected / 4 - prevTime / 4;
			panel.scrollY = panel.selected / 62 % 4;
			panel.lastTurn = panel.turnCount;
			panel.turnCount = 0;
			boolean settled = false;
			boolean swapping = false;
			if (panel.changed) {
				// move one shuffled card per frame
				for (int n = 0; n < 11; n++) {
					if (panel.cardIds[n] != panel.savedIds[n] || panel.cardGroups[n] != panel.savedGroups[n]) {
						panel.cardIds[n] = panel.savedIds[n];
						panel.cardGroups[n] = panel.savedGroups[n];
						swapping = true;
						break;
					}
				}

				// When no card differs, the shuffle is done, and setting lastTurn to 11 forces the
				// settled check below.
				if (!swapping) {
					panel.changed = false;
					panel.lastTurn = 11;
				}
			}

			// The scan runs from slot 10 upward, so a card falls at most one slot per frame. It
			// falls only after the card above has reached its resting point.
			if (!swapping) {
				for (int n = 10; n >= 0; n--) {
					if (panel.cardIds[n] == -1) {
						int above = n - 1;
						if (above == -1) {
							// deal a new card into the top slot
							panel.cardIds[n] = -1;
							panel.cardGroups[n] = -1;
							if (panel.getTotal() != 0) {
								// In combo 2 the first eight deals are scripted as items 0, 0, 0,
								// 0, 1, 0, 1, 0.
								if (panel.combo == 2 && panel.moves < 8) {
									int item = panel.moves < 4 ? 0 : (panel.moves & 1) == 1 ? 0 : 1;
									panel.itemCounts[item]--;
									panel.cardIds[n] = item;
									panel.moves++;
								} else {
									int item;
									do {
										item = canvas.randomBelow(6);
									} while (panel.itemCounts[item] == 0);

									panel.itemCounts[item]--;
									panel.cardIds[n] = item;
									// A card is marked when stage reaches 0. The group is 0 with a
									// chance of pairBuffer[0] out of turnTimer, and the next mark
									// falls at a random place in the next block of penalty cards.
									if (panel.turnTimer > 0 && panel.stage-- == 0) {
										int group = canvas.randomBelow(panel.turnTimer) < panel.pairBuffer[0] ? 0 : 1;
										panel.cardGroups[n] = group;
										panel.pairBuffer[group]--;
										panel.turnTimer--;
										panel.stage = canvas.randomBelow(panel.penalty) + panel.bonus;
										panel.bonus = panel.penalty - (panel.stage - panel.bonus) - 1;
									}
								}
							}

							// A new card enters at x -12 and the height of slot 0, then slides
							// into place.
							panel.cardOffsets[n].x = -12;
							panel.cardOffsets[n].y = panel.cardPositions[0].y;
							if (panel.cardIds[n] >= 0) {
								panel.turnCount++;
							}
						} else if (panel.cardIds[above] >= 0 && panel.cardOffsets[above].x == panel.cardPositions[above].x && panel.cardOffsets[above].y == panel.cardPositions[above].y) {
							panel.cardIds[n] = panel.cardIds[above];
							panel.cardGroups[n] = panel.cardGroups[above];
							panel.cardOffsets[n].x = panel.cardOffsets[above].x;
							panel.cardOffsets[n].y = panel.cardOffsets[above].y;
							panel.cardIds[above] = -1;
							panel.cardGroups[above] = -1;
							panel.turnCount++;
						}
					} else {
						// Cards only move toward larger x and y, by at most step per frame.
						if (panel.cardOffsets[n].x < panel.cardPositions[n].x) {
							panel.cardOffsets[n].x = DrawCanvas.min(panel.cardOffsets[n].x + step, panel.cardPositions[n].x);
							panel.turnCount++;
						}

						if (panel.cardOffsets[n].y < panel.cardPositions[n].y) {
							panel.cardOffsets[n].y = DrawCanvas.min(panel.cardOffsets[n].y + step, panel.cardPositions[n].y);
							panel.turnCount++;
						}

						// A lifted card rises at half speed up to scrollX. On arrival a marked
						// card records its start time, then shows five 62 ms frames before its
						// slot is cleared.
						if (panel.cardShadows[n].y != 0) {
							if (panel.cardShadows[n].y < panel.scrollX) {
								panel.cardShadows[n].y = DrawCanvas.min(panel.cardShadows[n].y + step / 2, panel.scrollX);
							} else if (panel.cardStates[n] == 1) {
								panel.cardStates[n] = 2;
								panel.prevIds[n] = 0;
								panel.cardFlags[n] = panel.selected;
							} else {
								panel.prevIds[n] = (panel.selected - panel.cardFlags[n]) / 62;
								if (panel.prevIds[n] >= 5) {
									panel.cardIds[n] = -1;
									panel.cardGroups[n] = -1;
									panel.cardShadows[n].y = 0;
									panel.cardShadows[n].x = 0;
									panel.cardStates[n] = 0;
								}
							}
						}
					}
				}

				// The row is reselected only when cards moved last frame and none moved in this
				// one.
				settled = panel.lastTurn > 0 && panel.turnCount == 0;
			}

			if (settled) {
				this.selectRow(engine, mix, engine.setListRow, 0);
			}
		}

		// The loop starts at 2, so only tier 3 spawns particles: one per frame, at a random x and
		// a random y above the layout line.
		for (int sn = 2; sn < this.activeCount; ++sn) {
			this.offsets[sn] += dt;
			this.offsets[sn] -= this.offsetLimits[sn];
			int ox = canvas.randomBelow(canvas.width);
			int oy = canvas.randomBetween(0, this.layout[this.kind][0].y);
			canvas.cache.spawn(ox, oy, canvas.randomBetween(this.pointColors[0][0], this.pointColors[0][1]), 100, canvas.randomBetween(5, 10));
		}

		this.frameTime += dt;
		canvas.cache.advance(dt);
		// buildMidi runs in the frame after blinkTimer was set to 1.
		if (this.blinkTimer > 0) {
			this.blinkTimer -= dt;
			if (this.blinkTimer <= 0) {
				engine.buildMidi(true);
				this.blinkTimer = 0;
			}
		}

		return true;
	}

	/**
	 * selectRow sets the current row and mix, loads the four pawn ids and, for an unstarted row,
	 * marks one matching row card per pawn. A delay of 0 clears timeoutTimer.
	 */
	final void selectRow(GameEngine engine, MixData mix, int rowIdx, int delay) {
		engine.setListRow = rowIdx;
		engine.currentMix = mix.order[engine.setListRow];
		this.timeoutTimer = 2 * engine.screen.width * delay;
		this.hintType = 0;
		this.hintTimer = 0;
		this.channelState.resetSlots();

		for (int i = 0; i < 4; ++i) {
			this.rowIds[i] = engine.levelFor(mix.tracks[engine.currentMix].deckSlots[i]);
			if (this.levelFlags[engine.setListRow] == 0) {
				// mark the first matching row card, preferring higher groups
				PlayerPanel panel = this.channelState;
				int pawn = this.rowIds[i];
				byte strength = mix.tracks[engine.currentMix].tagBytes[i];
				search:
				for (int group = 1; group >= -1; group--) {
					for (int s = 10; s >= 7; s--) {
						if (panel.finished) {
							if (panel.cardStates[s] == 0) {
								panel.cardStates[s] = 1;
								break search;
							}
						} else if (panel.cardIds[s] == pawn && panel.cardStates[s] == 0 && panel.cardGroups[s] == group
								&& (group == -1 || strength >= (group == 0 ? 45 : 85))) {
							panel.cardStates[s] = 1;
							break search;
						}
					}
				}
			}
		}
	}

	/**
	 * The slider bonus in pendingScore, which handleInput adds before this call, is also counted
	 * into totalScore here.
	 */
	private void scoreRow(GameEngine engine, DrawCanvas canvas, MixData mix, int levelIdx) {
		int[] matches = new int[6];

		for (int f = 0; f < 6; f++) {
			matches[f] = 0;
		}

		// Events 239 and 240 show the rows left; render formats them with target - progress.
		if (this.progress < this.target) {
			this.queueEvent(this.progress == this.target - 1 ? 240 : 239);
		}

		int matchedPawns = 0;
		int doubleScores = 0;

		for (int i = 0; i < 4; ++i) {
			// A tag of 255 counts toward the multi-tag bonus.
			if ((mix.tracks[levelIdx].tagBytes[i] & 0xFF) >= 255) {
				++doubleScores;
			}

			int wantedPawn = this.rowIds[i];

			for (int j = 10; j >= 7; --j) {
				PlayerPanel panel = this.channelState;
				int pawn;
				// Only a marked, unlifted card for the wanted pawn qualifies (or any marked card
				// once finished). Lifting it sets cardShadows.y to 1, which starts the rise
				// animation in update.
				if (panel.cardIds[j] != wantedPawn && !panel.finished || panel.cardShadows[j].y != 0 || panel.cardStates[j] != 1) {
					pawn = -1;
				} else {
					panel.cardShadows[j].x = 0;
					panel.cardShadows[j].y = 1;
					pawn = panel.cardIds[j];
				}

				if (pawn != -1) {
					this.chosenSlots[matchedPawns++] = pawn;
					++matches[pawn];
					break;
				}
			}
		}

		// Bonus kinds: 7 to 9 for two or more full tags, 4 to 6 for two to four matches, 0 to 2
		// for repeats of a pawn, and 3 for four different pawns. For example, pawns 2, 2, 5 and 0
		// all matched give kinds 6 and 0.
		if (doubleScores >= 2) {
			this.pendingScore += this.rollBonus((doubleScores + 7) - 2);
		}

		if (matchedPawns >= 2) {
			this.pendingScore += this.rollBonus((matchedPawns + 4) - 2);
			this.pendingScore += mix.rules[2];
		}

		int unfilledRows = 0;

		for (int pawn = 0; pawn < 6; ++pawn) {
			if (matches[pawn] >= 2) {
				this.pendingScore += this.rollBonus(0 + matches[pawn] - 2);
			} else if (matches[pawn] == 1) {
				++unfilledRows;
			}
		}

		if (unfilledRows == 4) {
			this.pendingScore += this.rollBonus(3);
		}

		// A 10% chance adds mix.rules[1] as well.
		if (canvas.randomBelow(100) < 10) {
			this.pendingScore += mix.rules[1];
		}

		if (this.pendingScore > 0) {
			this.totalScore += this.pendingScore;
			this.pendingFlag = 1;
		}

		// slotCount restarts at 0 so that addSlot refills the animators for this row's matches.
		this.pendingCount = matchedPawns;
		this.slotCount = 0;
		if (this.pendingCount == 0) {
			engine.playTime = 0;
		}
	}

	/**
	 * rollBonus records the bonus kind, queues its banner and returns its points.
	 */
	private int rollBonus(int k) {
		counts[k]++;
		queueEvent(k + 244);
		return values[k];
	}

	/**
	 * render draws the scrolling menu text in state 4, the newest event banner while events are
	 * queued, and otherwise the slider prompt, the hint or the row title. '\b' is char 8, so the
	 * texts sit at canvasHeight + 11.
	 */
	final void render(GameEngine engine, DrawCanvas canvas, MixData mix, int y, int canvasHeight) {
		if (state == 4) {
			canvas.selectFont(124);
			// The text scrolls from x = scrollTextX + timeoutTimer/25 down to scrollTextX, which is minus
			// its width and so fully off the left edge. For example, width 176 and text 60 give a
			// timeout of 25*236 and a start x of 176.
			int x = this.scrollTextX + this.timeoutTimer / 25;
			canvas.layoutText(263 + cursor, x, canvasHeight + '\b' + 3, 0xFFFFFF, 10);
		} else if (pendingEvents <= 0) {
			if (canvasHeight < canvas.height && engine.setListRow != -1) {
				if (state == 3) {
					canvas.selectFont(123);
					canvas.layoutText(234, canvas.width / 2, canvasHeight + '\b' + 3, 0xFFFFFF, 18);
				} else if (hintType != 0) {
					canvas.selectFont(124);
					int x1 = this.scrollTextX + this.timeoutTimer / 25;
					canvas.formatInt(918, hintType, this.hintValue);
					canvas.layoutText(918, x1, canvasHeight + '\b' + 3, 0xFFFFFF, 10);
				} else if (stage != 5) {
					// The first title draw starts the 5000 ms hint countdown.
					if (hintTimer == 0 && state != 0) {
						hintTimer = 5000;
					}

					canvas.selectFont(124);
					canvas.formatBytes(918, levelFlags[engine.setListRow] == 0 ? 232 : 233, mix.nameFor(engine.currentMix));
					DrawCanvas.setTitle(mix.nameFor(engine.currentMix));
					int centerX = canvas.width / 2 + this.timeoutTimer / 2;
					String label = main.strings[779];
					// strings[779] is cut to at most three characters after its first space. Later
					// calls find no space and keep the same text.
					int startIdx = label.indexOf(" ") + 1;
					byte[] bytes = label.substring(startIdx).getBytes();
					main.strings[779] = "";
					int len = bytes.length > 3 ? 3 : bytes.length;

					for (int i = 0; i < len && bytes[i] != 0 && bytes[i] != 32; ++i) {
						main.strings[779] = (new StringBuffer()).append(main.strings[779]).append((char) bytes[i]).toString();
					}

					canvas.layoutText(918, centerX, canvasHeight + '\b' + 3, 0xFFFFFF, 18);
				}

				if (this.progress < this.target && state != 0) {
					canvas.drawEntry(86, 2, 6, this.cursorX, canvasHeight + 8, 10);
					canvas.drawEntry(86, 3, 6, canvas.width - this.cursorX, canvasHeight + 8, 34);
				}
			}
		} else {
			canvas.selectFont(123);
			// Kinds 244 to 253 show their bonus points, 235 shows the slider bonus (text 236 when
			// it is 100), and 239 or 240 show the rows left.
			int eventId = this.eventQueue[this.pendingEvents - 1];
			if (eventId >= 244 && eventId < 254) {
				canvas.formatInt(918, eventId, this.values[eventId - 244]);
				eventId = 918;
			} else if (eventId != 239 && eventId != 240) {
				if (eventId == 235) {
					if (this.bonus == 100) {
						eventId = 236;
					}

					canvas.formatInt(918, eventId, this.bonus);
					eventId = 918;
				}
			} else {
				canvas.formatInt(918, eventId, this.target - this.progress);
				eventId = 918;
			}

			// timeoutTimer / 12 slides the banner from 20 px below into place as the timer falls
			// from 240.
			int textY = canvasHeight + (8 + this.timeoutTimer / 12 + 3);
			canvas.layoutText(eventId, canvas.width / 2, textY, 0xFFFFFF, 18);
		}
	}

	/**
	 * drawStats draws the elapsed/threshold text and all dealt cards at offset x, with lifted
	 * cards raised by cardShadows.y.
	 */
	final void drawStats(DrawCanvas canvas, int x, int y) {
		canvas.selectFont(124);
		canvas.formatIntTwo(918, 231, this.elapsed, threshold);
		// The level 128 text is placed 32 px further right.
		if (level == 128) {
			canvas.layoutText(918, x + 64 + 5, 12, 16777215, 18);
		} else {
			canvas.layoutText(918, x + 32 + 5, 12, 16777215, 18);
		}

		PlayerPanel panel = this.channelState;
		int fw = canvas.getWidth(98) / 6;
		for (int i = 0; i < 11; i++) {
			if (panel.cardIds[i] >= 0) {
				int realX = x + panel.cardOffsets[i].x + panel.cardShadows[i].x;
				int realY = panel.cardOffsets[i].y - panel.cardShadows[i].y;
				if (panel.cardGroups[i] != -1 && panel.cardShadows[i].y == 0) {
					if (i < 7) {
						canvas.drawEntry(100, panel.cardGroups[i], 2, realX + fw + 5, realY, 9);
					} else {
						canvas.drawEntry(99, panel.cardGroups[i], 2, realX, realY - 3, 12);
					}
				}
				// Marked row cards show the four-frame scrollY cursor; when lifted and finished
				// (state 2) they show one of five fade frames from prevIds.
				if (i >= 7 && panel.cardStates[i] > 0) {
					canvas.drawEntry(91, panel.scrollY, 4, realX, realY, 9);
					if (panel.cardStates[i] == 2) {
						canvas.drawEntry(92, panel.prevIds[i], 5, realX + 10, realY + 5, 18);
					}
				}
			}
		}
		// handleInput starts a row only after the cards have been drawn at x 0.
		this.ready = (x == 0);
	}

	final void drawHud(GameEngine engine, DrawCanvas canvas, MixData mix, int x, int y) {
		Object placeholder = null;
		// Nothing is drawn when GameEngine.checkChecksum9() returns true.
		if (GameEngine.checkChecksum9()) {
			return;
		}
		if (y < canvas.height && engine.setListRow != -1) {
			// beat is ms per beat, so a tempo of 120 gives 500 ms, and pulse falls from 10 to 1
			// within each beat.
			int beat = 60000 / engine.tempos[mix.tracks[engine.currentMix].offset];
			int barOy = 10;
			int pulse = 10 - engine.playTime % beat * 10 / beat;
			int barHeight = canvas.getHeight(93) - 10;
			int hl = x + (canvas.getWidth(79) - 16);
			// Before the row starts and during the slider, the bars show a fixed pulse of 5 with
			// no offset.
			if (engine.setListRow != this.lastIndex || state == 3) {
				barHeight += 10;
				pulse = 5;
				barOy = 0;
			}

			for (int index = 0; index < 4; ++index) {
				int slotHeight = mix.tracks[engine.currentMix].tagBytes[index] * barHeight / 100;
				int segWidth = canvas.getWidth(index + 93) / 7;
				// Each bar's clip keeps its bottom slotHeight + pulse pixels, where slotHeight is
				// the tag byte's percentage of barHeight.
				int end = barHeight - (slotHeight + pulse);
				canvas.clipTo(hl, y + 19 + barOy + end, segWidth, barHeight - end);
				canvas.drawEntry(index + 93, this.levelFlags[engine.setListRow] == 0 ? this.rowIds[index] : 6, 7, hl, y + 18, 9);
				hl += segWidth;
			}

			canvas.clipTo(0, 0, 0, 0);
		}

		if (state == 3) {
			int center = canvas.width / 2;
			int middle = canvas.height / 2 - 40;
			// pl and pr are the two slider bars' fill in percent; the top marker sits at -50 + pl
			// and the bottom marker at 50 - pr from the center.
			int pl = 100 * slideX / slideXMax;
			int pr = 100 * slideY / slideYMax;
			canvas.drawAnchored(88, center, middle, 18);
			canvas.clipTo(center - 50, 0, pl, 0);
			canvas.drawAnchored(89, center, middle - 3, 18);
			canvas.clipTo(center - 50, 0, 100 - pr, 0);
			canvas.drawAnchored(89, center, middle + 3, 18);
			canvas.clipTo(0, 0, 0, 0);
			canvas.drawAnchored(90, center - 50 + pl, middle - 3, 18);
			canvas.drawAnchored(90, center + 50 - pr, middle + 3, 18);
		}
	}

	/**
	 * Action 1 advances a step text in state 0, resolves the slider in state 3, or starts the
	 * selected row in states 1 and 2.
	 */
	final void handleInput(GameEngine engine, DrawCanvas canvas, MixData mix, int action) {
		if (action == 1) {
			if (this.state == 0) {
				if (engine.tutorialSection == 0 && engine.advance()) {
					this.state = this.prevPhase;
				}

			} else if (this.state != 1 && this.state != 2) {
				if (this.state == 3) {
					if (this.lastAction != 0) {
						return;
					}

					int dx = 100 * this.slideX / this.slideXMax;
					int dy = 100 * this.slideY / this.slideYMax;
					// The value equals |dx + dy - 100|, so the markers line up when the fills sum
					// to 100. For example, 60 and 42 give 2 and a bonus of 50.
					int diff = DrawCanvas.abs(dx - 50 - (50 - dy));
					this.bonus = 0;
					if (diff == 0) {
						this.bonus = 100;
					} else if (diff < 5) {
						this.bonus = 50;
					} else if (diff < 10) {
						this.bonus = 25;
					}

					this.pendingScore += this.bonus;
					this.pendingFlag = 1;
					this.scoreRow(engine, canvas, mix, engine.currentMix);
					engine.stopPlayback();
					this.lastAction = this.actionToggle;
					this.actionToggle = this.actionToggle ^ 17;
					this.blinkTimer = 1;
					if (this.bonus > 0) {
						this.queueEvent(235);
						return;
					}

					this.queueEvent(237);
					return;
				}
			} else {
				// While stage is 2 and a goal is still open, or all rows are started, only sound
				// 25 plays.
				if (this.stage == 2 && (this.elapsed < this.threshold || this.progress == this.target)) {
					engine.state.play(25);
					return;
				}

				if (this.levelFlags[engine.setListRow] == 0 && this.ready) {
					this.lastAction = 0;
					engine.currentMix = mix.order[engine.setListRow];
					mix.getSlots(engine.currentMix, engine.mixSamples);
					engine.tempoIndex = mix.tracks[engine.currentMix].offset;
					this.levelFlags[engine.setListRow] = 1;
					++this.progress;
					this.lastIndex = engine.setListRow;
					int song = engine.currentMix;
					this.waitCount = 0;
					this.lastWait = -1;
					// With size 10, waitMax is 3 and waitLimit 3000 ms; with size 5 it is 1000 ms.
					// A score of 300 gives a waitUnit of 10.
					this.waitStep = 30;
					this.waitUnit = mix.tracks[song].score / this.waitStep;
					this.waitMax = mix.tracks[song].size * this.waitStep / 100;
					this.waitLimit = this.waitMax * 1000;
					this.waitLimit = DrawCanvas.min(this.waitLimit, 3000);
					// The first row is scored at once without a slider, and playback starts with
					// playTime at -1000.
					if (this.state == 1) {
						this.scoreRow(engine, canvas, mix, engine.currentMix);
						this.lastAction = this.actionToggle;
						this.actionToggle = this.actionToggle ^ 17;
						this.nextValue = this.countBits(mix);
						engine.buildMidi(true);
						engine.playTime = -1000;
						this.state = 2;
						return;
					}

					this.slideY = 0;
					this.slideX = 0;
					this.slideXMax = canvas.randomBetween(2000, 3000);
					this.slideYMax = canvas.randomBetween(2000, 3000);
					this.state = 3;
					this.hintType = 0;
					this.hintTimer = 0;
					// Usage counters only grow, toward min(spawnCount, 24).
					int goal = DrawCanvas.min(this.spawnCount, 24);
					int used = 0;

					for (int n = 0; n < 8; ++n) {
						used += this.useCounts[n];
					}

					// Kind 2 uses a fixed pattern on the two end points: 3 each once the threshold
					// is met, otherwise 2 each.
					if (this.kind == 2) {
						if (goal >= this.threshold) {
							this.useCounts[0] = 3;
							this.useCounts[7] = 3;
							return;
						}

						if (goal > 0) {
							this.useCounts[0] = 2;
							this.useCounts[7] = 2;
							return;
						}
					} else {
						while (used < goal) {
							int n;
							do {
								n = canvas.randomBelow(8);
							} while (this.useCounts[n] == 3);

							this.useCounts[n]++;
							used++;
						}
					}
					return;
				}
			}

		} else if (action == 2) {
			// Action 2 only plays a sound.
			canvas.playSound(939);
		}
	}

	/**
	 * takeSlot returns the pawn that scoreRow lifted at index, and outside level 128 it may raise
	 * elapsed by one.
	 */
	final int takeSlot(GameEngine engine, int index) {
		if (this.level != 128) {
			// Outside level 128, elapsed counts the chosen pawns whose bit is set in the venue's
			// crowd mask.
			int bit = 1 << this.chosenSlots[index];
			if ((engine.venues[this.kind].slot & bit) == bit) {
				++this.elapsed;
			}
		}

		return this.chosenSlots[index];
	}

	/**
	 * For example, mask 0b000101 and item counts 1, 0 and 2 give 5.
	 */
	private int countBits(MixData mix) {
		int count = 0;

		for (int pending = 0; pending < 9; ++pending) {
			if (pending < 6) {
				if ((this.pendingMask & 1 << pending) != 0) {
					++count;
				}
			} else {
				count += mix.rules[4 + (pending - 6)];
			}
		}

		this.perfect = count == 0;
		return count;
	}

	/**
	 * advanceCursor moves in direction dir, wrapping over 0 to 8, until it reaches an available
	 * action bit or item. It returns at once when nothing is available.
	 */
	private void advanceCursor(MixData mix, int dir) {
		while (true) {
			if (this.pendingMask == 0) {
				boolean anyItem = false;

				for (int i = 4; i < 7; ++i) {
					if (mix.rules[i] != 0) {
						anyItem = true;
						break;
					}
				}

				if (!anyItem) {
					return;
				}
			}

			// A direction of 0 checks the current entry first, then continues forward.
			this.cursor += dir;
			if (dir == 0) {
				dir = 1;
			}

			if (this.cursor < 0) {
				this.cursor = 8;
			}

			if (this.cursor >= 9) {
				this.cursor = 0;
			}

			if (this.cursor < 6) {
				int bit = 1 << this.cursor;
				if ((this.pendingMask & bit) == 0) {
					continue;
				}
			} else {
				int idx = 4 + (this.cursor - 6);
				if (mix.rules[idx] == 0) {
					continue;
				}
			}

			return;
		}
	}

	/**
	 * clearFinished always returns true.
	 */
	final boolean clearFinished() {
		channelState.finished = false;
		return true;
	}

	final void drawSlots(DrawCanvas canvas) {
		// elapsed at 50% of threshold gives tier 1, and 100% or more gives tier 3.
		this.activeCount = DrawCanvas.min(this.elapsed, this.threshold) * 100 / this.threshold / 33;
		canvas.cache.clear();

		int c = 1;
		for (int j = 0; j < this.slotCount; ++j) {
			int x = this.slotPos[j].x;
			int y = this.slotPos[j].y;
			if (this.activeCount == 1) {
				int n = canvas.cache.spawn(x, y, this.pointColors[1][0], 100, -1);
				canvas.cache.seekFrame(n, c, j);
			}

			if (this.activeCount > 1) {
				if (this.stage == 3) {
					for (int n = 0; n < 4; ++n) {
						int offX = n == 1 ? 20 : (n == 3 ? -20 : 0);
						int offY = n == 0 ? 10 : (n == 2 ? -10 : 0);
						int id = canvas.cache.spawn(x + offX, y + offY, this.pointColors[1][1], 300, -1);
						canvas.cache.seekFrame(id, c, j);
					}
				} else {
					int n = canvas.cache.spawn(x, y, this.pointColors[1][1], 100, -1);
					canvas.cache.seekFrame(n, c, j);
				}
			}

			// c alternates between 1 and -1 per slot.
			c = -c;
		}

		// pendingCount is 0 after this call.
		this.spawnCount += this.pendingCount;
		this.pendingCount = 0;
	}

	/**
	 * addSlot starts the next animator with weightIdx and gives it a free target from the group
	 * for pendingCount, then sorts all slots by y.
	 */
	final void addSlot(GameEngine engine, int weightIdx) {
		int idx = this.slotCount++;
		this.slots[idx].start(engine.screen, weightIdx + 126);
		this.slots[idx].setSequence(weightIdx);
		this.slots[idx].period = this.weights[weightIdx] / (engine.tempoIndex + 1) + engine.screen.randomBetween(-10, 10);
		boolean clash = true;

		// Targets are grouped by count: start is 0 for one match, 1 for two, 3 for three and 6 for
		// four, which fills the ten slotTargets.
		int start = 0;
		for (int n = 1; n < this.pendingCount; ++n) {
			start += n;
		}

		// pick a free target position
		while (clash) {
			int n = start + engine.screen.randomBelow(this.pendingCount);
			this.slotPos[idx].x = this.slotTargets[n].x;
			this.slotPos[idx].y = this.slotTargets[n].y;
			clash = false;

			for (int j = 0; j < idx && !clash; ++j) {
				clash = this.slotPos[idx].x == this.slotPos[j].x && this.slotPos[idx].y == this.slotPos[j].y;
			}
		}

		// sort slots by y so lower ones are drawn last
		boolean swapped = true;

		// Each swap exchanges both sequence and position, so each pairing is kept, and the scan
		// restarts after every swap.
		while (swapped) {
			swapped = false;

			for (int pi = 0; pi < this.slotCount - 1; ++pi) {
				if (this.slotPos[pi].y > this.slotPos[pi + 1].y) {
					int seqA = this.slots[pi].frameIndex - 126;
					int seqB = this.slots[pi + 1].frameIndex - 126;
					this.slots[pi].start(engine.screen, seqB + 126);
					this.slots[pi + 1].start(engine.screen, seqA + 126);
					this.slots[pi].setSequence(seqB);
					this.slots[pi + 1].setSequence(seqA);
					this.slots[pi].period = this.weights[seqB] / (engine.tempoIndex + 1) + engine.screen.randomBetween(-10, 10);
					this.slots[pi + 1].period = this.weights[seqA] / (engine.tempoIndex + 1) + engine.screen.randomBetween(-10, 10);
					int px = this.slotPos[pi].x;
					int py = this.slotPos[pi].y;
					this.slotPos[pi].x = this.slotPos[pi + 1].x;
					this.slotPos[pi].y = this.slotPos[pi + 1].y;
					this.slotPos[pi + 1].x = px;
					this.slotPos[pi + 1].y = py;
					swapped = true;
					break;
				}
			}
		}
	}

	/**
	 * finish shows the step text through engine.beginStep and enters state 0; handleInput restores
	 * prevPhase after the step advances.
	 */
	private void finish(GameEngine engine, int i) {
		engine.beginStep(this.stepTextIds[i], -1);
		this.prevPhase = this.state;
		this.state = 0;
		this.hintType = 0;
		this.hintTimer = 0;
	}

	/**
	 * Each pushed event starts its banner slide with a timeout of 240.
	 */
	private void queueEvent(int type) {
		this.eventQueue[this.pendingEvents++] = type;
		this.timeoutTimer = 240;
	}

	private void showHint(DrawCanvas canvas) {
		int nextType;
		// Hints cycle from 238 (score) to 191 (threshold) to 239 (rows left) and back, skipping
		// 238 in state 1, 191 once stage leaves 0, and 239 when all rows are started.
		if (this.hintType != 0) {
			nextType = this.hintType;
			if (nextType == 238) {
				nextType = 191;
			} else if (nextType >= 191 && nextType <= 200) {
				nextType = 239;
			} else if (nextType == 239 || nextType == 240) {
				nextType = 238;
			}
		} else {
			nextType = 238;
		}

		if (nextType == 238 && this.state == 1) {
			nextType = 191;
		}

		if (nextType == 191 && this.stage != 0) {
			nextType = 239;
		}

		if (nextType == 239 && this.progress == this.target) {
			nextType = 238;
		}

		this.hintValue = 0;
		this.hintType = nextType;
		if (this.hintType == 238) {
			this.hintValue = this.score;
		} else if (this.hintType == 191) {
			// The threshold hint uses 192 at level 128 and 191 + kind - 1 at level 64.
			if (this.level == 128) {
				++this.hintType;
			} else if (this.level == 64) {
				this.hintType += this.kind - 2 + 1;
			}

			this.hintValue = this.threshold;
		} else if (this.hintType == 239) {
			if (this.progress == this.target - 1) {
				this.hintType = 240;
			}

			this.hintValue = this.target - this.progress;
		}

		canvas.formatInt(918, this.hintType, this.hintValue);
		this.scrollTextX = -DrawCanvas.stringWidthOf(918);
		// The hint scrolls in from the right edge, as in the menu.
		this.timeoutTimer = 25 * (canvas.width - this.scrollTextX);
	}
}
