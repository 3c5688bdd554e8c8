/*
 * Manages a three-layer status icon per type: image 69+type is loaded as is, and images 65+type
 * and 61+type are recolored with palette data picked by an energy level and a shield level. show
 * loads the type's three energy and three shield data entries and builds the images, update
 * rebuilds only what changed, hide releases them, and drawIcon places the layers with per-type
 * offsets from loadLayout, which must run first. The enabled flag tracks whether images are
 * currently loaded.
 */
package com;

final class MenuCursor {

    MenuCursor(GameEngine game) {
        host = game;
        enabled = false;
        energyPos = new Sprite[4];
        shieldPos = new Sprite[4];
        energyPalette = new int[4][3];
        shieldPalette = new int[4][3];
        activeEnergyData = new byte[3][];
        activeShieldData = new byte[3][];
        currentType = -1;
        int n = 0;
        do {
            if (n >= activeEnergyData.length) {
                break;
            }
            activeEnergyData[n] = null;
            n++;
        } while (true);
        n = 0;
        do {
            if (n >= activeShieldData.length) {
                break;
            }
            activeShieldData[n] = null;
            n++;
        } while (true);
        enabled = false;
    }

    final void loadLayout() {
        // Four values per type, consumed in order as energy x, energy y, shield x, shield y; type
        // 0 gets energy (6, 90) and shield (10, 60).
        int offsets[] = {
            6, 90, 10, 60, 5, 82, -6, 73, 12, 82,
            0, 77, 7, 80, -8, 63
        };
        int pos = 0;
        for (int type = 0; type < 4; type++) {
            energyPos[type] = host.screen.gfx.newPoint();
            shieldPos[type] = host.screen.gfx.newPoint();
            energyPos[type].x = offsets[pos++];
            energyPos[type].y = offsets[pos++];
            shieldPos[type].x = offsets[pos++];
            shieldPos[type].y = offsets[pos++];
        }

        // Three colors per type, taken in order, so type 1 receives entries 3 to 5.
        int energyColors[] = {
            16631954, 5681919, 15440218, 16721703, 13265664, 4013373, 16776081, 2706568, 12589597, 7032832,
            26744, 10158098
        };
        int colorPos = 0;
        for (int type = 0; type < 4; type++) {
            for (int n = 0; n < 3; n++) {
                energyPalette[type][n] = energyColors[colorPos++];
            }

        }

        int shieldColors[] = {
            11600643, 223409, 242019, 11213600, 1419543, 1776555, 6140619, 13327712, 6802269, 5185820,
            5989636, 1192281
        };
        int shieldColorPos = 0;
        for (int type = 0; type < 4; type++) {
            for (int n = 0; n < 3; n++) {
                shieldPalette[type][n] = shieldColors[shieldColorPos++];
            }

        }

        currentType = -1;
        enabled = false;
    }

    final void hide(DrawCanvas canvas) {
        // Releasing only happens for a shown icon, so a second call returns at once.
        if (!enabled) {
            return;
        }
        canvas.releaseImage(69 + currentType);
        canvas.releaseImage(65 + currentType);
        canvas.releaseImage(61 + currentType);
        int n = 0;
        do {
            if (n >= activeEnergyData.length) {
                break;
            }
            activeEnergyData[n] = null;
            n++;
        } while (true);
        n = 0;
        do {
            if (n >= activeShieldData.length) {
                break;
            }
            activeShieldData[n] = null;
            n++;
        } while (true);
        currentType = -1;
        enabled = false;
    }

    final void show(DrawCanvas canvas, int type, int energy, int shield) {
        // Identical arguments while shown skip the reload.
        if (enabled && currentType == type && energyLevel == energy && shieldLevel == shield) {
            return;
        }
        // busyCount stays raised while images load and drops back when done.
        canvas.busyCount++;
        hide(canvas);
        currentType = type;
        energyLevel = energy;
        shieldLevel = shield;
        for (int n = 0; n < activeEnergyData.length; n++) {
            // Entry ids run in threes per type: type 2 with n 1 reads 0x419 + 6 + 1 = 0x420.
            // entryData is copied right after each load because the next call replaces it.
            canvas.loadEntryInto(0x419 + currentType * 3 + n, null, true);

            activeEnergyData[n] = canvas.entryData;
        }

        for (int n = 0; n < activeShieldData.length; n++) {
            canvas.loadEntryInto(0x425 + currentType * 3 + n, null, true);

            activeShieldData[n] = canvas.entryData;
        }

        canvas.loadImage(69 + currentType);
        // energy and shield must be 0 to 2, since each indexes one of the three loaded entries.
        canvas.loadPalettedImage(65 + currentType, 0, 16, activeEnergyData[energyLevel], 54);

        canvas.loadPalettedImage(61 + currentType, 0, 16, activeShieldData[shieldLevel], 54);

        enabled = true;
        canvas.busyCount--;
    }

    final void update(DrawCanvas canvas, int type, int energy, int shield) {
        if (!enabled) {
            return;
        }
        // A type change rebuilds everything via show, which itself calls hide.
        if (currentType != type) {
            hide(canvas);
            show(canvas, type, energy, shield);
            return;
        }
        // Only one level is applied per call: when energy and shield both change, the shield image
        // updates on the next call.
        if (energyLevel != energy) {
            energyLevel = energy;
            canvas.releaseImage(65 + currentType);
            canvas.loadPalettedImage(65 + currentType, 0, 16, activeEnergyData[energyLevel], 54);

            return;
        }
        if (shieldLevel != shield) {
            shieldLevel = shield;
            canvas.releaseImage(61 + currentType);
            canvas.loadPalettedImage(61 + currentType, 0, 16, activeShieldData[shieldLevel], 54);

            return;
        } else {
            return;
        }
    }

    final void drawIcon(DrawCanvas canvas, int x, int y, int anchor) {
        if (!enabled) {
            return;
        }
        // With anchor 8 and a negative shield offset, x moves right by that offset's size before
        // anything is drawn.
        if (shieldPos[currentType].x < 0 && anchor == 8) {
            x -= shieldPos[currentType].x;
        }
        canvas.drawAnchored(61 + currentType, x, y, anchor + 4);
        // For anchors 32 and 16, x is moved to the left edge of image 61 so both overlays are
        // offset from that edge.
        if (anchor == 32) {
            x -= canvas.getWidth(61 + currentType);
        } else if (anchor == 16) {
            x -= canvas.getWidth(61 + currentType) / 2;
        }
        // Overlays use anchor 9 and their y offsets are subtracted, so positive values raise them.
        canvas.drawAnchored(65 + currentType, x + energyPos[currentType].x, y - energyPos[currentType].y, 9);

        canvas.drawAnchored(69 + currentType, x + shieldPos[currentType].x, y - shieldPos[currentType].y, 9);

    }

    private final GameEngine host;
    int currentType;
    int energyLevel;
    int shieldLevel;
    boolean enabled;
    private Sprite energyPos[];
    private Sprite shieldPos[];
    int energyPalette[][];
    int shieldPalette[][];
    private byte activeEnergyData[][];
    private byte activeShieldData[][];
}
