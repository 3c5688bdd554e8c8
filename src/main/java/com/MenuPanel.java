package com;

/**
 * Menu GUI widget system.
 *
 * <p>Implements a dynamically-built menu with multiple tab types:
 * <ul>
 *   <li>Tab 0 — Rule/setting toggle (enable/disable rules)</li>
 *   <li>Tab 1 — Grid item picker (view and select grid entries)</li>
 *   <li>Tab 2 — Start-level selector (choose starting level)</li>
 * </ul>
 *
 * <p>Each tab displays a cursor list with costs, and the player
 * purchases entries with their available speed currency.
 */
final class MenuPanel {

    // Per-tab cursor memory — saved when switching tabs
    private int ruleCursor;
    /**
     * Each tab keeps its own cursor, so switching tabs returns to the last entry chosen there.
     */
    private int gridCursor;
    private int levelCursor;

    // Current state
    private int cursor;
    private int tab;
    private int entryCount;
    /**
     * This array is shared by all tabs and sized for tab 1's 100 cells. A cost of 0 marks an entry
     * the cursor skips and that cannot be bought.
     */
    private int[] costs = new int[100];
    private int itemCount;
    /**
     * True when the tab has no buyable entry. It blocks cursor moves, buying and the tab 1 sound.
     */
    private boolean locked;
    private boolean previewPlayed;
    private boolean moving;

    /** Smooth scroll accumulator — drives item slide animations. */
    private int scrollOffset;

    /**
     * Initialize the menu display.
     *
     * <p>Loads the background panel image, resets all cursor positions,
     * clears input state, then switches to tab 0.
     */
    final void start(GameEngine engine, DrawCanvas canvas, MixData data) {
        // Load background panel image (resource 0x37 = 55)
        canvas.loadImage(55);

        previewPlayed = false;
        moving = false;
        levelCursor = 0;
        gridCursor = 0;
        ruleCursor = 0;

        // setTab moves the cursor off a zero-cost entry.
        setTab(engine, data, 0);
    }

    /**
     * Release the background panel image.
     */
    static void releaseScreen(DrawCanvas canvas) {
        canvas.stopMusic();
        canvas.releaseImage(55);
    }

    /**
     * Check if the player can afford the currently selected item.
     *
     * <p>Returns true if the item's cost is within the player's speed
     * currency and the menu is not locked.
     */
    final boolean canBuy(MixData data) {
        // A cost of 0 means unavailable, never free.
        return costs[cursor] <= data.funds && costs[cursor] != 0 && !locked;
    }

    /**
     * Update per-frame logic and handle input.
     *
     * <p>Scrolls the list smoothly, handles tab switching,
     * and advances the cursor.
     */
    final void handleKey(GameEngine engine, DrawCanvas canvas,
            MixData data, int dt, int keys) {
        // While sliding, the offset moves toward 0 by dt per call and keys are ignored. For
        // example, 200 with dt 50 takes four calls.
        if (moving) {
            if (scrollOffset > 0) {
                scrollOffset = DrawCanvas.max(scrollOffset - dt, 0);
            } else {
                scrollOffset = DrawCanvas.min(scrollOffset + dt, 0);
            }
            moving = scrollOffset != 0;
            keys = 0;
        }

        // Each pair of codes triggers the same action. keys is compared whole, so combined bits
        // match nothing.
        if (keys == 2 || keys == 8192) {
            tab++;
            // The tab index wraps within 0 to 2 in both directions.
            if (tab == 3) {
                tab = 0;
            }
            setTab(engine, data, tab);
        } else if (keys == 1 || keys == 128) {
            tab--;
            if (tab < 0) {
                tab = 2;
            }
            setTab(engine, data, tab);
        } else if (keys == 8 || keys == 512) {
            moveCursor(-1);
            canvas.playSound(938);
        } else if (keys == 4 || keys == 2048) {
            moveCursor(1);
            canvas.playSound(938);
        }

        // On tab 1 the sound plays once per rest. Any key or slide re-arms it.
        if (keys != 0 || moving) {
            previewPlayed = false;
        } else {
            if (tab == 1 && !previewPlayed && !moving && !locked) {
                // cursor / 25 * 25 + cursor % 25 equals cursor, so cell 37 plays 985.
                canvas.playSound(948 + cursor / 25 * 25 + cursor % 25);
                previewPlayed = true;
            }
        }
    }

    /**
     * Render the menu panel.
     *
     * <p>Draws a tab bar, item preview, cost indicator, and cursor
     * highlighting based on the active tab.
     */
    final void draw(GameEngine engine, DrawCanvas canvas, MixData data,
            int x, int y) {
        int halfW = canvas.getWidth(55) / 2;
        int halfH = canvas.getHeight(55) / 2;

        // --- 3 tab headers ---
        for (int i = 0; i < 3; i++) {
            // Headers are 24 pixels apart, at y + 13, y + 37 and y + 61.
            canvas.drawAnchored(
                    i == tab ? 55 : 56,
                    x, y + 13 + i * 24, 9);

            if (i == tab) {
                canvas.selectFont(123);
            } else {
                canvas.selectFont(124);
            }
            // Text ids 347 to 349 match tabs 0 to 2.
            canvas.layoutText(i + 347,
                    x + halfW, y + 13 + i * 24 + halfH + 2,
                    16777215, 18);
        }

        // The labelOffset below centres on the area right of the 49-pixel margin, less 5. For
        // example, panelWidth 151 gives 95.
        int panelWidth = canvas.getWidth(52);

        // --- Lock indicator (all tabs) ---
        int labelOffset = (panelWidth + 49) / 2 - 5;
        if (locked) {
            canvas.selectFont(123);
            canvas.layoutText(355,
                    x + labelOffset, y + 30, 16777215, 18);
        } else {
            canvas.clipTo(109, 0,
                    2 * (panelWidth - 59 - 60),
                    0);

            canvas.selectFont(124);

            // Image 58 is split into entryCount equal slots, for example a width of 140 over 7
            // gives slots of 20.
            if (tab == 0) {
                // Rule toggle — slot-based display
                int slotWidth = canvas.getWidth(58) / entryCount;
                int textWidth = panelWidth - 49 - 20 - slotWidth;

                canvas.drawEntry(58, cursor, entryCount,
                        x + 49 + 5, y + 30, 10);
                canvas.formatStringEntry(918, 350, 356 + cursor);
                canvas.layoutTextFull(918,
                        x + 49 + 5 + slotWidth + 5,
                        y + 30 + (DrawCanvas.stringWidthOf(918) > textWidth
                                ? -(canvas.lineHeight / 2) : 0),
                        16777215, 255, 10, textWidth);
            } else if (tab == 1) {
                // Grid item picker — smooth scrolling preview
                int shownBefore = 0;
                int prev = cursor;
                // The slide offset of 200 maps to 25 pixels, one item slot. For example, 80 gives
                // 10.
                int centerX = labelOffset + scrollOffset * 25 / 200;

                // Up to three buyable neighbours are drawn on each side, 25 pixels apart, and
                // zero-cost entries are skipped.
                while (prev-- > 0 && shownBefore < 3) {
                    if (costs[prev] != 0) {
                        canvas.drawEntry(60,
                                engine.levelFor(prev % 25),
                                6,
                                x + centerX - (shownBefore * 25 + 25), y + 30, 18);
                        shownBefore++;
                    }
                }

                canvas.drawEntry(59, engine.levelFor(cursor % 25),
                        6, x + centerX, y + 30, 18);

                int shownAfter = 0;
                int next = cursor;

                // The pre-increment test keeps next at most entryCount - 1.
                while (next++ < entryCount - 1 && shownAfter < 3) {
                    if (costs[next] != 0) {
                        canvas.drawEntry(60,
                                engine.levelFor(next % 25),
                                6,
                                x + centerX + (shownAfter * 25 + 25), y + 30, 18);
                        shownAfter++;
                    }
                }
            } else {
                // Start level selector
                canvas.formatInt(918, 382, data.startLevel + cursor + 1);
                canvas.layoutText(918,
                        x + labelOffset, y + 30, 16777215, 18);
            }

            canvas.clipTo(0, 0, 0, 0);

            // --- Navigation arrows ---
            if (itemCount > 1) {
                // Arrows appear only when there is another entry to move to.
                canvas.drawEntry(57, 0, 2, x + 49, y + 30, 18);
                canvas.drawEntry(57, 1, 2,
                        x + panelWidth - 5, y + 30, 18);
            }

            // --- Item label (tab-specific) ---
            canvas.gfx.graphics.setClip(0, 0, 240, 320);
            if (tab == 0) {
                int wrapWidth = panelWidth - 54;
                // The shift is (measure / lineHeight - 1) * lineHeight / 2. For example, 36 and 12
                // give 12.
                int textShift = (canvas.measureText(363 + cursor, 124,
                        wrapWidth) / canvas.lineHeight - 1)
                        * canvas.lineHeight / 2;
                canvas.layoutTextFull(363 + cursor,
                        x + 49 + 5,
                        y + 73 - textShift + 8 + 4,
                        16777215, 255, 10, wrapWidth);
            } else if (tab == 1) {
                // The cursor maps to a row and column of 25. For example, 57 is row 2, column 7.
                int col = cursor % 25;
                int row = cursor / 25;

                // The text id is 730 + col * 4 + row. For example, column 7, row 2 gives 760.
                canvas.formatTwo(918,
                        engine.sampleStars[row][col] - 2 + 352,
                        730 + (col << 2) + row,
                        row + 376);
                canvas.layoutText(918,
                        x + 49 + 5,
                        y + 73 - canvas.lineHeight / 2 - 1,
                        16777215, 10);
            } else {
                canvas.formatInt(918, 381, data.startLevel);
                canvas.layoutText(918,
                        x + 49 + 5, y + 73, 16777215, 10);
            }

            // --- Cost display ---
            if (canBuy(data)) {
                canvas.selectFont(123);
            } else {
                canvas.selectFont(124);
            }

            canvas.formatInt(918, 351, costs[cursor]);
            canvas.layoutText(918,
                    x + 49 + 5, y + 108, 16777215, 10);
        }
    }

    // --- Private helpers ---

    /**
     * Confirm purchase / selection of the currently focused item.
     *
     * <p>Deducts the cost from the player's speed currency and applies
     * the item's effect based on the active tab:
     * <ul>
     *   <li>Tab 0: Set rule via {@link MixData#setRule(int)}</li>
     *   <li>Tab 1: Pick grid item via {@link MixData#pick(GameEngine, int, int)}</li>
     *   <li>Tab 2: Update start level</li>
     * </ul>
     */
    final void confirm(GameEngine engine, MixData data) {
        if (canBuy(data)) {
            engine.screen.playSound(938);
            // canBuy ensured the cost is at most speed, so the balance never goes negative here.
            data.funds -= costs[cursor];

            switch (tab) {
                case 0:
                    data.setRule(cursor);
                    break;
                case 1:
                    data.pick(engine, cursor / 25, cursor % 25);
                    engine.screen.stopMusic();
                    previewPlayed = false;
                    break;
                case 2:
                    // Cursor k adds k + 1 levels. The cursor resets because the list is rebuilt
                    // for the new start level.
                    data.startLevel += cursor + 1;
                    levelCursor = 0;
                    break;
            }
            // The rebuild makes the costs reflect what was just bought.
            setTab(engine, data, tab);
        }
    }

    /**
     * Switch to a tab and rebuild its item list.
     *
     * <p>Each tab type collects available items with costs and availability:
     * <ul>
     *   <li>Tab 0 — Rule list (cost varies by rule index, disabled if already set)</li>
     *   <li>Tab 1 — Grid items (disabled per {@link MixData#canPick})</li>
     *   <li>Tab 2 — Start level choices with cumulative cost</li>
     * </ul>
     *
     * <p>Automatically skips non-purchasable items by calling {@link #moveCursor(int)}.
     */
    private void setTab(GameEngine engine, MixData data, int index) {
        tab = index;
        switch (tab) {
            case 0:
                itemCount = 0;
                locked = true;
                cursor = ruleCursor;
                entryCount = 7;

                // Costs are indexed by rule, one for each of the 7 entries.
                int[] ruleCosts = {500, 1500, 4000, 4000, 500, 500, 1500};

                for (int i = 0; i < entryCount; i++) {
                    // Rules already set get cost 0 and are skipped.
                    if (data.rules[i] == 0) {
                        costs[i] = ruleCosts[i];
                        locked = false;
                        itemCount++;
                    } else {
                        costs[i] = 0;
                    }
                }
                break;

            case 1:
                itemCount = 0;
                locked = true;
                cursor = gridCursor;
                entryCount = 100;

                for (int i = 0; i < entryCount; i++) {
                    int row = i / 25;
                    int col = i % 25;

                    if (data.canPick(engine, row, col)) {
                        // The cost scales with the grid value. For example, a value of 3 costs
                        // 2000.
                        costs[i] = (engine.sampleStars[row][col] - 1) * 1000;
                        locked = false;
                        itemCount++;
                    } else {
                        costs[i] = 0;
                    }
                }
                break;

            case 2:
            {
                itemCount = 0;
                locked = true;
                cursor = levelCursor;
                entryCount = DrawCanvas.max(12 - data.startLevel, 0);
                int total = 0;
                int[] sCosts = {500, 1000, 2000, 3000, 4000, 5000};

                for (int i = 0; i < entryCount; i++) {
                    // Costs accumulate over the entries. Levels from 5 up use the last price. For
                    // example, startLevel 8 and i 0 gives level 2, cost 2000.
                    int level = data.startLevel - 6 + i;
                    total += level < 6 ? sCosts[level] : sCosts[5];
                    costs[i] = total;
                    locked = false;
                    itemCount++;
                }
            }
        }

        // This moves onto a buyable entry. When locked, moveCursor returns at once.
        if (costs[cursor] == 0) {
            moveCursor(1);
        }
    }

    /**
     * Move the cursor and wrap around, skipping unpurchasable items.
     *
     * <p>Stores the new cursor position in the per-tab cursor variable
     * and triggers a smooth scroll animation if the position changed.
     */
    private void moveCursor(int delta) {
        // Locked means every cost is 0, and the loop below would then never end.
        if (locked) return;

        int old = cursor;
        // The cursor wraps at both ends and stops only on a non-zero cost.
        do {
            cursor += delta;
            if (cursor < 0) {
                cursor = entryCount - 1;
            } else if (cursor >= entryCount) {
                cursor = 0;
            }
        } while (costs[cursor] == 0);

        // The new position is stored per tab so setTab can restore it.
        if (tab == 0) ruleCursor = cursor;
        if (tab == 1) gridCursor = cursor;
        if (tab == 2) levelCursor = cursor;

        moving = cursor != old;
        if (moving) {
            // The slide starts at ±200 and decays to 0 in handleKey.
            scrollOffset = delta * 200;
        }
    }
}
