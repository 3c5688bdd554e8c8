package com;

import com.ea.simsdj.main;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/** The main game canvas: per-frame update and render of the current screen layout. */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
	public DrawCanvas screen;
	public SpriteLayout state;
	private GameContext gameContext;
	private MenuCursor charRenderer;
	private MenuPanel guiRenderer;
	BattleState actor;
	private Tracker battle;
	private boolean active;
	int[] counts;
	int counter;
	private boolean playing;
	private boolean playPending;
	private boolean waiting;
	int[] frameValues;
	int[] frameTimes;
	private int[] scratch;
	private int highlightTime;
	int dialogSelection;
	int[] slotValues;
	Element[] elements;
	private Element[] spareElements;
	private Element[] cachedElements;
	private int offsetX;
	private int offsetY;
	int rows;
	int columns;
	private int scrollX;
	private int scrollY;
	int[] levels;
	int[] targets;
	private int[] order;
	int[][] grid;
	private byte[] soundData;
	private byte[] musicData;
	private int[] palette;
	private int stage;
	private int round;
	private int score;
	private int bonus;
	int elapsedTotal;
	private int previousElapsed;
	private int previousCounter;
	private int phase;
	int difficulty;
	private int duration;
	private boolean looping;
	int mode;
	private boolean wasSelect;
	private boolean wasBack;
	boolean ready;
	public boolean exiting;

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
				if (this.looping) {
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
			Tracker battleInstance = this.battle;
			for (int effIdx = 0; effIdx < battleInstance.slotCount; effIdx++) {
				battleInstance.slots[effIdx].tick(elapsedMs);
			}
		} else if (this.state.frameIndex == 14 && this.actor.lastValue == 2) {
			BattleState banner = this.actor;
			DrawCanvas screen = this.screen;
			// Maps cursor onto 0..61 and clamps to 2..61. For example, cursor 150 gives 150*61/300
			// = 30, cursor 600 gives 122 which is clamped to 61, and cursor 0 is raised to 2.
			int staged = banner.cursor * 61 / 300;
			banner.pending[banner.slot] = DrawCanvas.max(DrawCanvas.min(staged, 61), 2);
			banner.total = 301;
			banner.active = false;
			int scanIdx = banner.delay;
			int scanCount = banner.stepCount;
			while (scanIdx < scanCount) {
				// extra is set to the index being examined before the increment, so the timings
				// lookups below read the same entry as history.
				banner.extra = scanIdx++;
				int column = banner.history[banner.extra];
				// Negative history entries are skipped. Scanning stops for the pass while the
				// counter is under 2000.
				if (column < 0) continue;
				if (this.counter < 2000) break;
				boolean hasTiming = banner.timings[banner.extra] >= 2;
				banner.paused = !banner.active && hasTiming;
				banner.active = hasTiming;
				// Distance is measured in 20 ms steps and truncated before abs. For example,
				// column 1250 with counter 1000 gives 12, which is outside the window of 10.
				int distance = DrawCanvas.abs((column - this.counter) / 20);
				if (distance <= 10) {
					banner.total = 304;
					break;
				}
				if (distance <= 10) {
					banner.total = 303;
					break;
				}
				if (distance <= 10) {
					banner.total = 302;
					break;
				}
				if (column > this.counter) {
					banner.total = 301;
					break;
				}
				if (banner.timings[banner.extra] != 2
				    && column >= banner.penalty
				    && (column - this.previousCounter) / 20 + 10 >= 0) {
					this.highlightTime = 300;
				}
			}
			if (!screen.isHeld(1040) || !banner.active) {
				banner.held = false;
			}
			screen.cache.advance(elapsedMs);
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
			if (layout.inputLocked) {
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
				if (layout.edgeKeys) {
					/* action keys react to the press edge, not to holding */
					if ((pressedInput & layout.boundsRight) != 0) pressed |= 0x200;
					if ((pressedInput & layout.boundsBottom) != 0) pressed |= 0x100;
				} else {
					if ((heldMask & layout.boundsRight) != 0) pressed |= 0x200;
					if ((heldMask & layout.boundsBottom) != 0) pressed |= 0x100;
				}
				activeInputMask = pressed;
			}
			layout.loopsPending = 0;
			for (int z = 0; z < layout.itemCount; ++z) {
				Item item = layout.items[z];
				if ((item.flags & 6) == 6) continue;
				if (item.kind == 1 || item.kind == 2) {
					if (layout.inputLocked) {
						item.status &= ~4;
					} else {
						item.status |= 4;
					}
				}
				if (item.kind == 10 && layout.edgeKeys) {
					layout.engine.screen.timer = -1;
				}
				layout.engine.measureText(layout.frameIndex, z, 1);
				if ((item.flags & 16) == 16) {
					item.flags &= ~16;
					layout.placeAnchored(item);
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
				if ((item.mode & 4) == 4) {
					item.frameTime += layout.elapsedTicks;
					if (item.frameTime > item.frameDelay) {
						item.frameTime -= item.frameDelay;
						++item.frameIndex;
						if (item.frameIndex >= item.frameCount) {
							item.frameIndex = 0;
						}
					}
				}
				if ((item.flags & 4) == 4) continue;
				if ((hasInput || (item.effect & 768) != 0) && item.effect != 0 && item.kind != 3) {
					layout.applyEffect(z, activeInputMask, 0);
				}
				layout.itemHeight(z);
			}
			if (hasInput && layout.focusIndex > -1 && layout.layoutMode != 8
			    && layout.items[layout.focusIndex].effect != 0) {
				layout.applyEffect(layout.focusIndex, activeInputMask, 0);
			}
			layout.scrollTimer -= layout.elapsedTicks;
			if (layout.scrollTimer < 0) {
				layout.scrollTimer = 0;
			}
			if (layout.layoutMode == 4) {
				layout.engine.measureText(layout.frameIndex, 0, 8);
			}
			// Layout moves on only once loopsPending is no longer positive after the item loop.
			// Mode 2 either transitions or enters mode 4 with focus on item 0.
			if (layout.loopsPending <= 0) {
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
						if (layout.selectedIndex > -1) {
							Item selected = layout.items[layout.selectedIndex];
							layout.engine.counts[selected.slot] = selected.value;
						}
						for (int z = 0; z < layout.itemCount; ++z) {
							Item item3 = layout.items[z];
							// Images outside 0..121, or marked with mode bit 2, are kept. All
							// others release every frame of their strip.
							if (item3.minIndex < 0 || item3.minIndex > 121 || (item3.mode & 2) != 0) continue;
							for (int k = 0; k < item3.frameCount; ++k) {
								layout.engine.screen.releaseImage(item3.minIndex + k);
							}
						}
						layout.engine.measureText(layout.frameIndex, 0, 16);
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
						layout.placeItem(layout.targetFrame);
					}
				}
			}
		}
		// counts[15] of 1 ends the canvas. Nothing here sets active back to true.
		if (this.counts[15] == 1) {
			this.active = false;
		}
		return this.active;
	}

	/** Draws the current screen layout. */
	public final void render() {
		if (this.state.frameIndex == 10 || this.state.frameIndex == 5) {
			if (this.state.frameIndex == 10) {
				Tracker frameIdx = this.battle;
				DrawCanvas screenRef = this.screen;
				int slotIdx = screenRef.measureWidth(frameIdx.mediaId);
				int colIdx = screenRef.measureHeight(frameIdx.mediaId);
				screenRef.drawImage(frameIdx.mediaId, 0, 0, 9);
				screenRef.clearImage(frameIdx.mediaId, slotIdx, 0);
				screenRef.drawImage(frameIdx.mediaId + 1, 0, colIdx, 9);
				screenRef.clearImage(frameIdx.mediaId + 1, slotIdx, colIdx);
				// The fill starts 2 pixels above the bottom of the second image. For example,
				// image height 100 starts the fill at y 198.
				screenRef.fillArea(0, (colIdx << 1) - 2, screenRef.screenWidth,
						screenRef.screenHeight - (colIdx << 1) + 3, 0, 997713);
				screenRef.cache.render(screenRef);
				for (int zPrimary = 0; zPrimary < 8; zPrimary++) {
					if (frameIdx.counts[zPrimary] > 0) {
						// Three animation frames cycle once per second, offset by slot. For
						// example, frameTime 2500 in slot 1 uses frame (2+1)%3 = 0.
						screenRef.drawFrame(-1 + frameIdx.counts[zPrimary] - 1,
								(frameIdx.frameTime / 1000 + zPrimary) % 3, 3,
								frameIdx.drawPositions[zPrimary].x,
								frameIdx.drawPositions[zPrimary].y, 20);
					}
				}
			}
			Tracker dx = this.battle;
			DrawCanvas screenRef = this.screen;
			for (int i = 0; i < dx.slotCount; i++) {
				dx.slots[i].draw(screenRef, dx.offsets[i].x, dx.offsets[i].y);
			}
		}
		SpriteLayout frameStates = this.state;
		frameStates.clipDirty = false;
		// A nonzero renderLock skips drawing the whole layout.
		if (frameStates.engine.screen.renderLock == 0) {
			frameStates.engine.screen.clipTo(0, 0, 0, 0);
			if ((frameStates.frameFlags & 2) == 2) {
				frameStates.engine.screen.setDrawMode(frameStates.drawMode);
			}
			for (int i = 0; i < frameStates.itemCount; ++i) {
				Item ii = frameStates.items[i];
				if (frameStates.clipDirty) {
					frameStates.engine.screen.clipTo(0, 0, 0, 0);
					frameStates.clipDirty = false;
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
					if ((frameStates.scrollX & 1) == 1) {
						ii.flags &= ~4;
					}
				} else if (ii.kind == 9) {
					ii.flags |= 4;
					if ((frameStates.scrollX & 2) == 2) {
						ii.flags &= ~4;
					}
				}
				if (ii.kind == 7) {
					if (frameStates.focusIndex <= -1) continue;
					/* position relative to the focused item */
					Item nx = frameStates.items[frameStates.focusIndex];
					if ((nx.status & 1) == 1) {
						ii.flags |= 4;
					} else {
						// Anchor bit 8 places the item left of the focused item and bit 32 places
						// it to the right, with bit 64 placing it inside that edge instead. With
						// neither bit it is centred. For example, boxX 50, width 40 and item width
						// 10 give 65.
						if ((ii.anchor & 8) == 8) {
							if ((ii.anchor & 64) == 64) {
								ii.posX = (short)(nx.boxX - ii.offsetX);
							} else {
								ii.posX = (short)(nx.boxX - (ii.offsetX + ii.frameWidth));
							}
						} else if ((ii.anchor & 32) == 32) {
							if ((ii.anchor & 64) == 64) {
								ii.posX = (short)(nx.boxX + ii.offsetX - ii.frameWidth);
							} else {
								ii.posX = (short)(nx.boxX + nx.frameWidth + ii.offsetX);
							}
						} else {
							ii.posX = (short)(nx.boxX + (nx.frameWidth >> 1) - (ii.frameWidth >> 1));
						}
						if ((ii.anchor & 1) == 1) {
							ii.posY = (short)(nx.boxY + ii.offsetY);
						} else if ((ii.anchor & 4) == 4) {
							ii.posY = (short)(nx.boxY + nx.frameHeight + ii.offsetY);
						} else {
							ii.posY = (short)(nx.boxY + (nx.frameHeight >> 1)
									- ((ii.frameHeight >> 1) - ii.offsetY));
						}
						// The scroll offset decays as scrollTimer runs down. A timer of 250 shifts
						// by the full scrollDelta, and timer 125 with delta 8 shifts by 4.
						ii.posY -= frameStates.scrollTimer * frameStates.scrollDelta / 250;
						if (ii.alpha < 0 || ii.alpha >= frameStates.viewWidth) {
							ii.timer = ii.posY;
						}
					}
				}
				if ((ii.flags & 4) == 4) continue;
				// alpha and timer act as inclusive right and bottom edges, hence the +1 on each
				// size.
				if ((ii.flags & 1) == 1) {
					frameStates.engine.measureText(frameStates.frameIndex, i, 1024);
					frameStates.engine.screen.fillArea(ii.posX, ii.posY,
							ii.alpha - ii.posX + 1, ii.timer - ii.posY + 1, 0,
							ii.ammo);
				} else if (ii.minIndex >= 0 && ii.minIndex <= 121) {
					if ((ii.kind == 1 || ii.kind == 2) && (ii.status & 4) == 0)
						continue;
					if (wasDirty) {
						frameStates.placeAnchored(ii);
					}
					if ((ii.status & 1) == 1) continue;
					if ((ii.status & 8) == 8) {
						frameStates.clipDirty = true;
						if (ii.frameWidth == 0
						    || ii.frameHeight == 0
						    || !frameStates.engine.screen.clipTo(
						            ii.boxX, ii.boxY,
						            ii.frameWidth, ii.frameHeight)) {
							continue;
						}
					}
					frameStates.engine.measureText(frameStates.frameIndex, i, 1024);
					if ((ii.flags & 16) == 16) {
						frameStates.placeAnchored(ii);
						ii.flags &= ~16;
					}
					// A multi-frame strip is drawn shifted left by frameIndex*frameWidth. For
					// example, frame 2, width 30 and boxX 100 draw at 40.
					if (ii.frameCount > 1 && (ii.effect & 16384) == 0) {
						frameStates.labelX = ii.minIndex;
						frameStates.labelY = (short)(ii.boxX
								- ii.frameIndex * ii.frameWidth);
						frameStates.labelW = ii.boxY;
					} else {
						frameStates.labelX = (short)(ii.minIndex + ii.frameIndex);
						frameStates.labelY = ii.boxX;
						frameStates.labelW = ii.boxY;
					}
					if (frameStates.labelY == 0
					    && frameStates.labelW >= 308) {
						frameStates.labelY = 209;
					} else if (frameStates.labelY >= 209
					           && frameStates.labelW >= 308) {
						frameStates.labelY = 0;
					}
					if (frameStates.labelX == 79
					    || frameStates.labelX == 85) {
						frameStates.labelW += 8;
					}
					if (frameStates.labelX != 0) {
						frameStates.engine.screen.drawAt(frameStates.labelX,
								frameStates.labelY, frameStates.labelW,
								ii.size, 9, false);
					}
					// Images load on first use. A failed load leaves the field null, and loading
					// is retried on the next render.
					if (frameStates.labelX == 118) {
						if (frameStates.imageC == null) {
							try {
								frameStates.imageC = Image.createImage("/cs_selection_box.png");
							} catch (IOException e) {
							}
						}
						if (frameStates.imageC != null) {
							frameStates.engine.screen.gfx.graphics.drawImage(
									frameStates.imageC, frameStates.labelY,
									frameStates.labelW, 0);
						}
					}
					if (frameStates.labelX == 29) {
						if (frameStates.imageB == null) {
							try {
								frameStates.imageB = Image.createImage("/backdrop.png");
							} catch (IOException e) {
							}
						}
						if (frameStates.imageB != null) {
							frameStates.engine.screen.gfx.graphics.drawImage(
									frameStates.imageB, frameStates.labelY,
									frameStates.labelW, 0);
						}
					} else if (frameStates.labelX == 4) {
						if (frameStates.pad1 == null) {
							try {
								frameStates.pad1 = Image.createImage("/cursor.png");
							} catch (IOException e) {
							}
						}
						if (frameStates.pad1 != null) {
							frameStates.engine.screen.gfx.graphics.setClip(frameStates.labelY,
									frameStates.labelW - 4,
									frameStates.pad1.getWidth(),
									frameStates.pad1.getHeight());
							frameStates.engine.screen.gfx.graphics.drawImage(frameStates.pad1,
									frameStates.labelY,
									frameStates.labelW - 4, 0);
						}
					}
					// Two nested one-pixel rectangles form a two-pixel border.
					if ((ii.mode & 8) == 8 && (ii.status & 2) == 2) {
						frameStates.engine.screen.drawRect(ii.boxX,
								ii.boxY,
								ii.boxX + ii.frameWidth - 1,
								ii.boxY + ii.frameHeight - 1,
								frameStates.defaultSpacing);
						frameStates.engine.screen.drawRect(ii.boxX + 1,
								ii.boxY + 1,
								ii.boxX + ii.frameWidth - 2,
								ii.boxY + ii.frameHeight - 2,
								frameStates.defaultSpacing);
					}
					// A mode 1 image is drawn once, then released and hidden.
					if ((ii.mode & 1) == 1) {
						frameStates.engine.screen.releaseImage(ii.minIndex);
						ii.flags |= 4;
					}
				} else if (ii.minIndex >= 139 && ii.minIndex <= 920) {
					if ((ii.kind == 1 || ii.kind == 2) && (ii.status & 4) == 0) {
						continue;
					}
					short previousFrame = ii.activeFrame;
					if ((ii.flags & 2) == 2) {
						ii.activeFrame = frameStates.defaultLabelX;
					} else if ((ii.status & 2) == 2) {
						ii.activeFrame = frameStates.defaultLabelY;
					} else {
						ii.activeFrame = ii.frameX;
					}
					frameStates.engine.screen.selectFrame(ii.activeFrame);
					// The item is re-anchored when it was dirty or its active frame changed.
					if (wasDirty | (ii.activeFrame != previousFrame)) {
						frameStates.placeAnchored(ii);
					}
					if (ii.kind == 10) {
						/* multi-line text list */
						frameStates.labelX = 0;
						frameStates.labelY = ii.posX;
						frameStates.labelW = ii.posY;
						frameStates.labelZ = frameStates.itemColor(ii);
						int kind_field = 0;
						if (ii.frameIndex > 0) {
							kind_field = 1;
						}
						int index = 0;
						int widthSum = 0;
						// Each line steps by spacing. Moving up by frameIndex lines scrolls
						// earlier lines above posY, and those lines are advanced but not drawn.
						short spacing = (short)(
								frameStates.engine.screen.width
								+ ii.offsetY);
						frameStates.labelW -= spacing * ii.frameIndex;
						if (frameStates.listBottom
						    < frameStates.labelBottom) {
							frameStates.labelBottom = frameStates.listBottom;
						}
						frameStates.engine.measureText(frameStates.frameIndex,
								i, 1024);
						if ((ii.flags & 16) == 16) {
							frameStates.placeAnchored(ii);
							ii.flags &= ~16;
						}
						while (frameStates.labelX < ii.frameCount) {
							int drawIndex;
							// Entries flagged 128, except entry 445, are drawn as entry 918.
							// measureText runs with frameIndex temporarily set to the line index
							// and restored afterwards.
							if ((drawIndex = ii.minIndex
								       + frameStates.labelX)
								    != 445
							    && (frameStates.engine.screen.flags[ii.minIndex
							                            + frameStates.labelX]
							               & 128) == 128) {
								byte saved = ii.frameIndex;
								ii.frameIndex = (byte) frameStates.labelX;
								frameStates.engine.measureText(frameStates.frameIndex,
										i, 128);
								ii.frameIndex = saved;
								drawIndex = 918;
							}
							widthSum = frameStates.engine.screen.measureEntry(
									drawIndex, widthSum,
									ii.frameWidth,
									frameStates.engine.screen.currentIndex);
							// Entries 397..442 always take exactly one line.
							if (ii.minIndex >= 397
							    && ii.minIndex <= 442) {
								widthSum = -1;
							}
							boolean placed = false;
							int nextY = 0;
							if (frameStates.labelW >= ii.posY) {
								if ((ii.align & 48) != 0) {
									int textWidth = DrawCanvas.measureStringWidth(919);
									if ((ii.align & 32) == 32) {
										frameStates.labelY = (short)(ii.posX
												- textWidth);
									} else {
										frameStates.labelY = (short)(ii.posX
												- (textWidth >> 1));
									}
								}
								placed = true;
								int col = ii.minIndex + frameStates.labelX;
								frameStates.engine.screen.gfx.graphics.setClip(0, 0, 240,
										frameStates.labelBottom - spacing);
								if (col >= 445
								    && col <= 449) {
									nextY = frameStates.engine.screen.drawEntry(
											drawIndex, 120,
											frameStates.labelW,
											frameStates.labelZ,
											ii.size, 17, 220);
								} else {
									nextY = frameStates.engine.screen.drawEntry(
											drawIndex,
											frameStates.labelY,
											frameStates.labelW,
											frameStates.labelZ,
											ii.size, 9, 220);
								}
							}
							if (placed) {
								frameStates.labelW = (short) nextY;
								widthSum = -1;
							} else {
								frameStates.labelW += spacing;
							}
							++index;
							// widthSum of -1 marks the entry as finished, so the next pass of the
							// loop moves to the following entry.
							if (widthSum == -1) {
								++frameStates.labelX;
								widthSum = 0;
							}
							// Lines stop at y 280. If entries remain, bit 2 is set so the lower
							// scroll indicator shows.
							if (frameStates.labelW + spacing < 280)
								continue;
							if (frameStates.labelX < ii.frameCount) {
								kind_field |= 2;
							}
							break;
						}
						// Stores how many lines this pass produced.
						frameStates.scrollBuf[frameStates.stackDepth + 1] = (byte) index;
						frameStates.scrollX = kind_field;
					} else {
						frameStates.labelX = (short)(ii.minIndex + ii.frameIndex);
						if ((frameStates.engine.screen.flags[frameStates.labelX]
							       & 128) == 128) {
							frameStates.engine.measureText(frameStates.frameIndex,
									i, 128);
							frameStates.placeAnchored(ii);
							frameStates.labelX = 918;
						}
						if ((ii.status & 1) == 1) continue;
						frameStates.engine.measureText(frameStates.frameIndex,
								i, 1024);
						if ((ii.flags & 16) == 16) {
							frameStates.placeAnchored(ii);
							ii.flags &= ~16;
						}
						if ((ii.kind == 1
						     || ii.kind == 2)
						    && ii.targetIndex > -1) {
							Size fff = frameStates.engine.screen
									.getImage(ii.targetIndex);
							// The shift binds looser than the minus, so this is (image width -
							// frame width) / 2, which centres the image on the box. For example,
							// boxX 100, frameWidth 20 and image width 30 give 95.
							int tempX = ii.boxX
									- (fff.width - ii.frameWidth >> 1);
							int tempY = ii.boxY
									- (fff.height - ii.frameHeight >> 1);
							frameStates.engine.screen.drawAt(ii.targetIndex,
									tempX, tempY + 1, ii.size, 9,
									false);
						}
						if (ii.minIndex == 287) {
							ii.boxY -= 10;
						} else if (ii.minIndex == 288) {
							ii.boxY -= 6;
						} else if (ii.minIndex == 289) {
							ii.boxY -= 2;
						} else if (ii.minIndex == 290) {
							ii.boxY += 2;
						}
						frameStates.labelY = ii.boxX;
						frameStates.labelW = ii.boxY;
						if (frameStates.labelX == 345
						    || frameStates.labelX == 344) {
							frameStates.labelW += 5;
						}
						frameStates.labelZ = frameStates.itemColor(ii);
						if (ii.minIndex == 463) {
							String str = main.strings[frameStates.labelX
									- 139];
							// If there is no space, indexOf gives -1 and the whole string is kept.
							int index = str.indexOf(" ") + 1;
							str = str.substring(index);
							System.out.println((new StringBuffer())
									.append("text[463]:").append(str)
									.toString());
							if (str.indexOf("Ho") > -1) {
								main.strings[frameStates.labelX - 139] =
										"\u6df7\u4e501";
							} else if (str.indexOf("Pop") > -1) {
								main.strings[frameStates.labelX - 139] =
										"\u6df7\u4e502";
							} else {
								// Keeps at most three leading bytes and stops at a zero byte or a
								// space.
								byte da[] = str.getBytes();
								main.strings[frameStates.labelX - 139] =
										"";
								int j1 = da.length > 3 ? 3 : da.length;
								for (int k = 0;
								     k < j1 && da[k] != 0
								     && da[k] != 32; ++k) {
									StringBuffer s = (new StringBuffer())
											.append(main.strings[frameStates.labelX - 139]);
									char c = (char) da[k];
									main.strings[frameStates.labelX - 139] =
											s.append(c).toString();
								}
							}
						}
						if (frameStates.labelX == 917
						    && frameStates.labelW < 70
						    && frameStates.labelW > 40
						    && frameStates.labelZ == 65280) {
							frameStates.labelW -= 3;
						}
						// Colour 0 is drawn as white.
						if (frameStates.labelZ == 0) {
							frameStates.labelZ = 16777215;
						}
						if (frameStates.labelX == 280) {
							frameStates.labelW -= 2;
						}
						boolean skipDraw = false;
						String str;
						// Item 463 is not drawn when its text contains a slash.
						if (ii.minIndex == 463
						    && (str = main.strings[frameStates.labelX
									   - 139]) != null
						    && str.indexOf("/") != -1) {
							skipDraw = true;
						}
						if (!skipDraw) {
							// Align bit 128 switches to the item's own alignment and width.
							if ((ii.align & 128) == 0) {
								frameStates.engine.screen.drawEntry(frameStates.labelX,
										frameStates.labelY,
										frameStates.labelW,
										frameStates.labelZ,
										ii.size, 9, 0);
							} else {
								frameStates.engine.screen.drawEntry(frameStates.labelX,
										frameStates.labelY,
										frameStates.labelW,
										frameStates.labelZ,
										ii.size,
										ii.align,
										ii.frameWidth);
							}
						}
					}
				}
				frameStates.engine.measureText(frameStates.frameIndex, i, 2);
			}
			frameStates.engine.measureText(frameStates.frameIndex,
					0, 32);
		}
	}

	public final void setScroll(int mask, boolean on) {
		this.screen.addKey(mask, on);
	}

	/** Latches the select state, redraws and resets the keys. */
	public final void prepareFrame() {
		// Frame 9 never latches select, so back cannot reopen frame 9 from itself.
		this.wasSelect = (this.playing || this.screen.gfx.mediaState == 2) && this.state.frameIndex != 9;
		this.refresh();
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
}
