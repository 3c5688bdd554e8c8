/*
 * Holds the state of eleven card slots and six item counters. Each slot has an id, where negative
 * means empty, a group, three position points, a state and a flag; draw shows slots 0 to 6 and 7
 * to 10 from two different entry sets, and applyAction writes a changed copy of ids and groups
 * into savedIds and savedGroups and raises changed or finished.
 */
package com;

final class PlayerPanel {

    PlayerPanel() {
        selected = -1;
        itemCounts = new int[6];
        pairBuffer = new int[2];
        cardIds = new int[11];
        cardGroups = new int[11];
        cardPositions = new Sprite[cardIds.length];
        cardOffsets = new Sprite[cardIds.length];
        cardShadows = new Sprite[cardIds.length];
        cardStates = new int[cardIds.length];
        cardFlags = new int[cardIds.length];
        prevIds = new int[cardIds.length];
        savedIds = new int[cardIds.length];
        savedGroups = new int[cardIds.length];
    }

    final int getTotal() {
        int total = 0;
        for (int n = 0; n < itemCounts.length; n++) {
            total += itemCounts[n];
        }
        return total;
    }

    final void draw(DrawCanvas canvas, int x, int y) {
        // Two dark background boxes are filled first, placed at the slot 0 and slot 7 positions.
        canvas.fillBox(x + cardPositions[0].x, 0 + cardPositions[0].y, 12, 109, 0x212442, 0x212442);
        canvas.fillBox(x + cardPositions[7].x, 0 + cardPositions[7].y, 90, 21, 0x212442, 0x212442);
        for (int slot = 0; slot < cardIds.length; slot++) {
            if (cardIds[slot] < 0) {
                continue;
            }
            // A slot is drawn at its offset plus its shadow horizontally and its offset minus its
            // shadow vertically; slots with state 2 or more are not drawn.
            int cardX = x + cardOffsets[slot].x + cardShadows[slot].x;
            int cardY = cardOffsets[slot].y - cardShadows[slot].y;
            if (cardStates[slot] < 2) {
                if (slot < 7) {
                    canvas.drawEntry(98, cardIds[slot], 6, cardX, cardY, 9);
                } else {
                    canvas.drawEntry(97, cardIds[slot], 6, cardX, cardY, 9);
                }
            }
        }

    }

    final void resetSlots() {
        // Only slots 7 to 10 are reset.
        for (int n = 7; n < cardStates.length; n++) {
            cardStates[n] = 0;
        }

    }

    final void applyAction(DrawCanvas canvas, int value, int action) {
        int count = 0;
        switch (action) {
            default:
                // Counts non-empty slots not already holding value, capped at 3, then converts
                // that many random ones; with five such slots, three become value. Repeat picks of
                // a converted slot do not count, since it now equals value.
                for (int n = 0; n < cardIds.length; n++) {
                    savedIds[n] = cardIds[n];
                    savedGroups[n] = cardGroups[n];
                    if (savedIds[n] != -1 && savedIds[n] != value) {
                        count++;
                    }
                }

                count = DrawCanvas.min(count, 3);
                while (count > 0) {
                    int pick = canvas.randomBelow(cardIds.length);
                    if (savedIds[pick] != -1 && savedIds[pick] != value) {
                        savedIds[pick] = value;
                        count--;
                    }
                }
                break;

            case 5:
                for (int n = 0; n < cardIds.length; n++) {
                    savedIds[n] = cardIds[n];
                    savedGroups[n] = cardGroups[n];
                    if (savedIds[n] != value && savedIds[n] != -1) {
                        count++;
                    }
                }

                // One random eligible slot's id is chosen and every slot sharing that id becomes
                // value; a count above zero guarantees the retry loop finds one.
                if (count > 0) {
                    int pick;
                    do {
                        pick = canvas.randomBelow(cardIds.length);
                    } while (savedIds[pick] == value || savedIds[pick] == -1);
                    int picked = savedIds[pick];
                    for (int n = 0; n < cardIds.length; n++) {
                        if (savedIds[n] == picked) {
                            savedIds[n] = value;
                        }
                    }

                }
                break;

            case 6:
                // Returns before changed is set, so action 6 only marks the panel finished.
                finished = true;
                return;
        }
        changed = true;
    }

    int selected;
    int scrollX;
    int scrollY;
    int itemCounts[];
    int pairBuffer[];
    int cardIds[];
    int cardGroups[];
    Sprite cardPositions[];
    Sprite cardOffsets[];
    Sprite cardShadows[];
    int cardStates[];
    int cardFlags[];
    int prevIds[];
    int savedIds[];
    int savedGroups[];
    boolean changed;
    boolean finished;
    int turnCount;
    int lastTurn;
    int turnTimer;
    int stage;
    int bonus;
    int penalty;
    int combo;
    int moves;
}
