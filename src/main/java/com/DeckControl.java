/*
 * Runs a four-deck sample picker: start loads images and, unless mode is 7, rebuilds the selection
 * from engine.chosenSamples; update turns keys into cursor moves and picks each frame; draw paints
 * the strips; stop releases the images. Per-deck state is split between this class (markers,
 * colours, activeMask) and GameEngine's deckCursors, chosenPositions, chosenSamples and
 * mixSamples, which refreshMask keeps in step. A selection change sets dirty, and update calls
 * engine.buildMidi only after every marker reaches its target. While pendingChange is set, keys
 * are ignored and the decks scroll to pendingTarget before their picks are committed.
 */
package com;

final class DeckControl {
  /**
   * Value 7 makes start keep the current selection and makes draw show every row inactive, without
   * names or arrows; update acts only at 0.
   */
  int mode;
  private int currentDeck;
  /**
   * Bit d is set while deck d has a chosen sample, so 15 means all four decks are chosen.
   */
  int activeMask;
  /**
   * Row highlight y, eased toward currentDeck * 48 in draw rather than update; a wrap sets it
   * straight to 0 or 144 so the highlight jumps instead of sweeping across.
   */
  private int scrollOffset;
  /**
   * Set when the mix needs rebuilding; update holds the rebuild until every marker has settled.
   */
  private boolean dirty;
  private boolean pendingChange;
  /**
   * Entry index each deck scrolls to during a pending change; -1 leaves that deck alone.
   */
  private int[] pendingTarget = new int[4];
  /**
   * markerTargetX is the x offset that markerX eases toward: 100 * 9 / 33 = 27 for a chosen deck
   * and 0 for a cleared one.
   */
  private int[] markerTargetX = new int[4];
  /**
   * Level from engine.levelFor for the chosen sample, used by draw to index its six-colour marker
   * table.
   */
  private int[] deckColor = new int[4];
  private int[] markerX = new int[4];
  /**
   * Strip shift in twenty-fifths of a pixel: a cursor move sets plus or minus 250, update shrinks
   * it toward zero by elapsed without crossing zero, and draw shifts the current deck's side
   * entries by scrollDelta / 25, so 250 shows 10 px and, after 50 ms, 200 shows 8.
   */
  private int scrollDelta;

  DeckControl() {
  }

  /**
   * Loads images 1, 40 and 46, the same three that stop releases, so the two calls must be paired.
   */
  final void start(GameEngine engine, DrawCanvas loader) {
    loader.loadImage(1);
    loader.loadImage(40);
    loader.loadImage(46);
    // Mode 7 resumes with the current selection kept. Any other mode rebuilds every deck from
    // engine.chosenSamples.
    if (this.mode == 7) {
      this.mode = 0;
      this.dirty = this.activeMask != 0;
    } else {
      this.currentDeck = 0;
      this.activeMask = 0;
      this.scrollOffset = 0;
      this.scrollDelta = 0;
      this.pendingChange = false;

      for (int deck = 0; deck < 4; ++deck) {
        // Markers restart at 0, so each chosen deck's marker slides in to its target during
        // update.
        this.markerX[deck] = this.markerTargetX[deck] = 0;
        // mixSamples mirrors chosenSamples, as refreshMask also keeps it.
        engine.mixSamples[deck] = engine.chosenSamples[deck];
        if (engine.chosenSamples[deck] != -1) {
          this.activeMask |= 1 << deck;
          this.markerTargetX[deck] = 100 * 9 / 33;
          this.deckColor[deck] = engine.levelFor(engine.chosenSamples[deck]);
        }
      }

      this.dirty = this.activeMask != 0;
    }
  }

  final void stop(DrawCanvas loader) {
    loader.releaseImage(1);
    loader.releaseImage(40);
    loader.releaseImage(46);
    this.mode = 0;
  }

  final void update(GameEngine engine, DrawCanvas loader, MixData mix, int elapsed) {
    if (this.mode == 0) {
      if (this.scrollDelta != 0) {
        if (this.scrollDelta > 0) {
          this.scrollDelta = DrawCanvas.max(this.scrollDelta - elapsed, 0);
        } else {
          this.scrollDelta = DrawCanvas.min(this.scrollDelta + elapsed, 0);
        }
      }

      // Slide each deck marker toward its target position.
      for (int track = 0; track < 4; ++track) {
        if (this.markerX[track] != this.markerTargetX[track]) {
          this.markerX[track] = engine.smoothCoord(this.markerX[track], this.markerTargetX[track], 3);
        }
      }

      // Keys are matched with == below, so a move happens only when exactly one mapped bit is
      // down; two mapped keys held together move nothing.
      int keys = loader.pressedMask(10895);
      if (this.pendingChange || this.mode == 7) {
        keys = 0;
      }

      int deck = this.currentDeck;
      if (keys == 2 || keys == 8192) {
        ++deck;
      }

      if (keys == 1 || keys == 128) {
        --deck;
      }

      int entry;
      if (deck != this.currentDeck) {
        // Wraps past deck 3 to 0 and before 0 to 3, setting scrollOffset to the new row's y (3 *
        // 48 = 144) so draw does not animate across.
        if (deck >= 4) {
          deck = 0;
          this.scrollOffset = 0;
        } else if (deck < 0) {
          deck = 3;
          this.scrollOffset = 144;
        }

        this.currentDeck = deck;
        this.scrollDelta = 0;
      }

      entry = engine.deckCursors[this.currentDeck];
      if (keys == 4 || keys == 2048) {
        ++entry;
      }

      if (keys == 8 || keys == 512) {
        --entry;
      }

      // Clamps to 0 .. entryCounts - 1; for an empty deck the first clamp gives -1 and the second
      // lifts it to 0.
      if (entry >= mix.entryCounts[this.currentDeck]) {
        entry = mix.entryCounts[this.currentDeck] - 1;
      }

      if (entry < 0) {
        entry = 0;
      }

      if (entry != engine.deckCursors[this.currentDeck]) {
        this.scrollDelta = entry < engine.deckCursors[this.currentDeck] ? -10 * 25 : 10 * 25;
        engine.deckCursors[this.currentDeck] = entry;
      }

      if (this.pendingChange) {
        // Scroll the decks toward their chosen entries until all have arrived.
        boolean arrived = true;

        for (int track = 0; track < 4; ++track) {
          if (this.pendingTarget[track] != -1) {
            engine.deckCursors[track] = engine.smoothCoord(engine.deckCursors[track], this.pendingTarget[track], 3);
            if (engine.deckCursors[track] == this.pendingTarget[track]) {
              // Only decks whose activeMask bit is clear are committed on arrival; decks still
              // marked active keep their earlier pick.
              if ((this.activeMask & 1 << track) == 0) {
                engine.chosenPositions[track] = engine.deckCursors[track];
                engine.chosenSamples[track] = mix.entries[track][engine.chosenPositions[track]];
                this.deckColor[track] = engine.levelFor(engine.chosenSamples[track]);
                this.activeMask |= 1 << track;
                this.markerX[track] = 0;
                this.markerTargetX[track] = 100 * 9 / 33;
              }
            } else {
              arrived = false;
            }
          }
        }

        if (arrived) {
          // refreshMask copies the picks into mixSamples and sets dirty; keys are read again from
          // the next update.
          this.refreshMask(engine);
          this.pendingChange = false;
        }
      } else if (loader.isPressed(engine.cheatKeyMask & 64) || loader.isPressed(65536)) {
        this.pendingChange = true;

        for (int track = 0; track < 4; ++track) {
          engine.chosenPositions[track] = -1;
          engine.chosenSamples[track] = -1;

          int target;
          do {
            // Redraws until the target differs from the cursor so every deck visibly moves, which
            // needs at least two entries in the deck.
            target = loader.randomBelow(mix.entryCounts[track]);
          } while (target == engine.deckCursors[track]);

          this.pendingTarget[track] = target;
        }

        this.activeMask = 0;
      } else {
        // Rerolls only the current deck; other active decks target their own cursor and hold
        // still, and inactive ones get -1.
        if (loader.isPressed(engine.cheatKeyMask & 128)) {
          this.pendingChange = true;

          for (int track = 0; track < 4; ++track) {
            if (track == this.currentDeck) {
              engine.chosenPositions[track] = -1;
              engine.chosenSamples[track] = -1;

              int target;
              do {
                target = loader.randomBelow(mix.entryCounts[track]);
              } while (target == engine.deckCursors[track]);

              this.pendingTarget[track] = target;
              this.activeMask &= ~(1 << track);
            } else if ((this.activeMask & 1 << track) != 0) {
              this.pendingTarget[track] = engine.deckCursors[track];
            } else {
              this.pendingTarget[track] = -1;
            }
          }
        } else if (loader.isPressed(engine.cheatKeyMask & 256)) {
          this.pendingChange = true;
          // Every deck scrolls to the entry holding the sample under the current cursor; when
          // several match, the last index found wins.
          int wanted = mix.entries[this.currentDeck][engine.deckCursors[this.currentDeck]];

          for (int track = 0; track < 4; ++track) {
            engine.chosenPositions[track] = -1;
            engine.chosenSamples[track] = -1;

            for (int index = 0; index < mix.entryCounts[track]; ++index) {
              if (mix.entries[track][index] == wanted) {
                this.pendingTarget[track] = index;
              }
            }
          }

          this.activeMask = 0;
        } else if (loader.isPressed(engine.cheatKeyMask & 1024)) {
          this.pendingChange = true;

          for (int track = 0; track < 4; ++track) {
            if (track != this.currentDeck) {
              engine.chosenPositions[track] = -1;
              engine.chosenSamples[track] = -1;

              int target;
              do {
                target = loader.randomBelow(mix.entryCounts[track]);
              } while (target == engine.deckCursors[track]);

              this.pendingTarget[track] = target;
              this.activeMask &= ~(1 << track);
            } else if ((this.activeMask & 1 << track) != 0) {
              this.pendingTarget[track] = engine.deckCursors[track];
            } else {
              this.pendingTarget[track] = -1;
            }
          }
        } else if (loader.isPressed(engine.cheatKeyMask & 2048)) {
          // Toggles all decks: if the current deck has a pick, every deck is cleared, otherwise
          // each deck picks the entry under its cursor. The mask becomes 0 or 15 and dirty is set
          // directly, without refreshMask.
          boolean clear = engine.chosenSamples[this.currentDeck] != -1;

          for (int track = 0; track < 4; ++track) {
            engine.chosenPositions[track] = clear ? -1 : engine.deckCursors[track];
            engine.chosenSamples[track] = clear ? -1 : mix.entries[track][engine.chosenPositions[track]];
            engine.mixSamples[track] = clear ? -1 : engine.chosenSamples[track];
            this.markerTargetX[track] = clear ? 0 : 100 * 9 / 33;
            if (!clear) {
              this.deckColor[track] = engine.levelFor(engine.chosenSamples[track]);
            }
          }

          this.activeMask = clear ? 0 : 15;
          this.dirty = true;
        } else if (loader.isPressed(engine.cheatKeyMask & 16384)) {
          // Acts only when all four decks are chosen.
          if (this.activeMask == 15) {
            for (int track = 0; track < 4; ++track) {
              // Integer scaling by 100 / 300, so 150 becomes 50 and 299 becomes 99.
              int percent = loader.randomBetween(0, 300);
              percent = percent * 100 / 300;
              engine.performance.scores[track] = percent;
            }

            engine.performance.updateAverages();
            engine.state.play(15);
          }
        } else if (loader.isPressed(1040) && this.mode == 0) {
          int selected = this.currentDeck;
          // Deselects when the cursor is on the chosen entry; otherwise picks the entry under the
          // cursor and restarts its marker from 0.
          if (engine.chosenPositions[selected] == engine.deckCursors[selected]) {
            engine.chosenPositions[selected] = -1;
            engine.chosenSamples[selected] = -1;
            this.markerTargetX[selected] = 0;
          } else {
            engine.chosenPositions[selected] = engine.deckCursors[selected];
            engine.chosenSamples[selected] = mix.entries[selected][engine.chosenPositions[selected]];
            this.deckColor[selected] = engine.levelFor(engine.chosenSamples[selected]);
            this.markerTargetX[selected] = 100 * 9 / 33;
            this.markerX[selected] = 0;
          }

          this.refreshMask(engine);
        }
      }

      // Rebuild the mix once every marker has finished moving.
      if (this.dirty) {
        // dirty doubles as the loop flag and stays true only while every markerX equals its
        // markerTargetX.
        for (int track = 0; track < 4 && this.dirty; ++track) {
          this.dirty = this.markerX[track] == this.markerTargetX[track];
        }

        if (this.dirty) {
          engine.buildMidi(true);
          this.dirty = false;
        } else {
          // The loop cleared dirty at the first unsettled marker, so the request is restored and
          // checked again on the next update.
          this.dirty = true;
        }
      }

    }
  }

  final void draw(GameEngine engine, DrawCanvas loader, MixData mix, int originX, int originY) {
    int selectedY = this.currentDeck * 48;
    int stripWidth = loader.getWidth(40) - 62;
    int centerWidth = loader.getWidth(42) / 6;
    int centerX = stripWidth / 2 - centerWidth / 2;
    int sideWidth = loader.getWidth(44) / 6;

    for (int deck = 0; deck < 4; ++deck) {
      // A row is active when its deck has a pick, when it is the current deck and the highlight
      // has reached it, or when a pending change targets it.
      int active = engine.chosenSamples[deck] == -1 && (deck != this.currentDeck || this.scrollOffset != selectedY) && (!this.pendingChange || this.pendingTarget[deck] == -1) ? 0 : 1;
      int rowY = deck * 48;
      if (this.mode == 7) {
        active = 0;
      }

      loader.drawAnchored(40 + (active != 0 ? 1 : 0), 32, 0 + 100 * 50 / 100 + rowY, 8 + 1);
      int frame = active;

      // Entries more than 7 before the cursor are skipped, and the loop stops at the first entry
      // more than 7 after it.
      for (int entry = 0; entry < mix.entryCounts[deck]; ++entry) {
        int distance;
        if ((distance = entry - engine.deckCursors[deck]) >= -7) {
          if (distance > 7) {
            break;
          }

          int left = 0 + 100 * 88 / 100;
          int top = 0 + 100 * 50 / 100 + rowY;
          loader.clipTo(left, top, stripWidth, 48);
          int entryLevel = engine.levelFor(mix.entries[deck][entry]);
          int x;
          if (distance < 0) {
            // Traced: distance -1 lands at centerX + 88 - 2 * sideWidth, and each further step
            // back moves one sideWidth left; only the current deck gets the scroll shift.
            x = centerX + 88 - sideWidth + distance * sideWidth + (deck == this.currentDeck ? this.scrollDelta / 25 : 0);
            int y = 0 + 100 * 50 / 100 + rowY;
            loader.drawEntry(frame + 44, entryLevel, 3 * 33 / 16, x, y + 5, 8 + 1);
          } else if (distance == 0) {
            left = centerX + 88;
            top = 0 + 100 * 50 / 100 + rowY;
            loader.drawEntry(frame + 42, entryLevel, 3 * 33 / 16, left, top + 5, 8 + 1);
            // Flag 1, which MixData.pick sets on newly added entries, adds an overlay to the
            // centre entry.
            if (mix.flags[deck][entry] == 1) {
              loader.drawEntry(51, frame, 1 * 33 / 16, left, top + 5, 8 + 1);
            }
          } else {
            x = centerX + 88 + centerWidth + distance * sideWidth + (deck == this.currentDeck ? this.scrollDelta / 25 : 0);
            int y = 0 + 100 * 50 / 100 + rowY;
            loader.drawEntry(frame + 46, entryLevel, 3 * 33 / 16, x, y + 5, 8 + 1);
          }

          if (distance == 0) {
            loader.clipTo(0 + 100 * 32 / 100, 0, 0, 0);
            int stars = engine.sampleStars[deck][mix.entries[deck][entry]];

            while (stars-- > 0) {
              // stars is already decremented here, so three stars sit 12, 6 and 0 pixels left of
              // the strip's right edge.
              int starX = 0 + 100 * 88 / 100 + stripWidth - stars * 6;
              loader.drawEntry(50, frame, 1 * 33 / 16, starX, 0 + 100 * 50 / 100 + rowY + 36, 33);
            }

            // The marker shows while it is still moving, or when the row is active and the deck
            // has a chosen position.
            if (this.markerX[deck] != this.markerTargetX[deck] || active != 0 && engine.chosenPositions[deck] != -1) {
              int blink = 0;
              if (this.markerX[deck] == this.markerTargetX[deck] && !this.pendingChange) {
                // Cycles 0 to 4 on engine.elapsedTotal, since 332 / 83 = 4.
                blink = engine.elapsedTotal % 333 / 83;
              }

              // Marker colour for each level.
              int[] colors = new int[]{16711680, 16711935, 8388736, 8421376, 65535, 28672};
              // deckColor must stay within 0 .. 5 to index the table; the 12 by 12 box is centred
              // on the marker.
              loader.fillBox(0 + 100 * 32 / 100 + this.markerX[deck] - 6, 0 + 100 * 50 / 100 + rowY + 25 - 6, 12, 12, colors[this.deckColor[deck]], colors[this.deckColor[deck]]);
              loader.drawEntry(48, blink, 2 * 33 / 16, 0 + 100 * 32 / 100 + this.markerX[deck], 0 + 100 * 50 / 100 + rowY + 25, 16 + 1 + 1);
            }
          }

          loader.clipTo(0, 0, 0, 0);
        }
      }

      if (this.mode != 7) {
        loader.selectFont(active != 0 ? 124 : 125);
        // Text index is entry * 4 + deck: entry 5 on deck 2 gives 22, so string 752 is formatted
        // and joined with level string 333 + level.
        int nameIndex = (mix.entries[deck][engine.deckCursors[deck]] << 2) + deck;
        int nameLevel = engine.levelFor(mix.entries[deck][engine.deckCursors[deck]]);
        loader.formatStringEntry(917, 830, nameIndex + 730);
        loader.formatTwo(918, 339, 917, nameLevel + 333);
        loader.layoutText(918, 100 * 88 / 100, 0 + 100 * 50 / 100 + rowY + 41, 16777215, 10);
      }
    }

    if (this.mode != 7) {
      int cursorY = this.currentDeck * 48;
      // The left arrow needs an earlier entry and the highlight settled on the current row; the
      // right arrow below needs a later entry under the same rule.
      if (engine.deckCursors[this.currentDeck] > 0 && this.scrollOffset == cursorY) {
        loader.drawEntry(49, 0, 1 * 33 / 16, 0 + 100 * 88 / 100 + centerX, 0 + 100 * 50 / 100 + cursorY + 18, 2 * 16 + 2);
      }

      if (engine.deckCursors[this.currentDeck] < mix.entryCounts[this.currentDeck] - 1 && this.scrollOffset == cursorY) {
        loader.drawEntry(49, 1, 1 * 33 / 16, 0 + 100 * 88 / 100 + centerX + centerWidth, 0 + 100 * 50 / 100 + cursorY + 18, 8 + 1 + 1);
      }

      this.scrollOffset = engine.smoothCoord(this.scrollOffset, cursorY, 3);
      loader.drawEntry(1, this.currentDeck, 2 * 33 / 16, 0 + 100 * 32 / 100, 0 + 100 * 50 / 100 + this.scrollOffset, 8 + 1);
    }
  }

  /**
   * Recomputes activeMask and mixSamples from chosenSamples and requests a rebuild.
   */
  private void refreshMask(GameEngine engine) {
    this.activeMask = 0;

    for (int deck = 0; deck < 4; ++deck) {
      engine.mixSamples[deck] = engine.chosenSamples[deck];
      if (engine.chosenSamples[deck] != -1) {
        this.activeMask |= 1 << deck;
      }
    }

    // buildMidi is not called here; update runs it once every marker has settled.
    this.dirty = true;
  }
}
