/*
 * Holds the state behind a score meter. updateSlider moves a cursor, clamped to 0..300, by
 * per-code rates and streak bonuses, and derives a mood from it. settleScore turns the cursor into
 * a per-slot score and meter level, and updateAverages combines the four slots. init fills the
 * tables those methods read, and drawMeter clips the canvas quadrant by quadrant around (70, 72)
 * before drawing a meter image.
 */
package com;

final class BattleState {

    int cursor;
    int lastValue;
    int slot;
    int offset;
    int lastLevel;
    boolean working;
    int[] history = new int[200];
    int[] timings = new int[200];
    int stepCount;
    int delay;
    int extra;
    int total;
    int[] meterLevels = new int[4];
    int[] weights = new int[4];
    int[] scores = new int[4];
    int position;
    int averageScore;
    int averageTotal;
    boolean dirty;
    boolean active;
    boolean paused;
    int target;
    int delayCounter;
    int drift;
    Sprite[] sprites = new Sprite[4];
    int[] startTimes = new int[4];
    int[] heights = new int[4];
    int[] widths = new int[4];
    int[] bonusTimes = new int[4];
    int[] hits = new int[4];
    int[] misses = new int[4];
    int[] cooldowns = new int[4];
    int[] rates = new int[5];
    int streak;
    int comboBonus;
    int pauseTime;
    int streakBonus;
    int cooldown;
    int mood;
    int nextScore;
    int lastBonus;
    int penalty;
    private int[] tableA = new int[6];
    private int[] streakBonuses = new int[5];

    final void init(DrawCanvas canvas) {
        int[] positions = new int[] {30, -1, 38, 9, 44, 18, 55, 24};
        int[] startBase = new int[] {80, 80, 110, 130};
        int[] heightTable = new int[] {88, 132, 176, 220};
        int[] widthTable = new int[] {30, 40, 48, 59};
        int[] bonusTable = new int[] {-5, 15, 15, 15};
        int[] missTable = new int[] {-10, -3, -10, -40};
        int[] cooldownTable = new int[] {-1500, -2500, -3500, -4500};
        int[] hitTable = new int[] {3, 5, 4, 5};

        int i;
        // every sprite uses the same (third) entry of each table
        for(i = 0; i < 4; ++i) {
            this.sprites[i] = canvas.gfx.newPoint();
            // Each sprite sits at (70+44, 72+18) = (114, 90), and startTimes gets 100*110/100 =
            // 110.
            this.sprites[i].x = 70 + positions[4];
            this.sprites[i].y = 72 + positions[5];
            this.startTimes[i] = 100 * startBase[2] / 100;
            this.heights[i] = heightTable[2];
            this.widths[i] = widthTable[2];
            this.bonusTimes[i] = bonusTable[2];
            this.hits[i] = hitTable[2];
            this.misses[i] = missTable[2];
            this.cooldowns[i] = cooldownTable[2];
        }

        this.tableA[0] = 4521998;
        this.tableA[1] = 7209058;
        this.tableA[2] = 4587617;
        this.tableA[3] = 6701056;
        this.tableA[4] = 1402751;
        this.tableA[5] = 86784;
        // Even entries go to rates and odd ones to streakBonuses, giving rates {-15, -15, 2, 5, 5}
        // and streakBonuses {5, 8, 11, 13, 18}.
        int[] rateTable = new int[] {-15, 5, -15, 8, 2, 11, 5, 13, 5, 18};

        for(i = 0; i < 5; ++i) {
            this.rates[i] = rateTable[i << 1];
            this.streakBonuses[i] = rateTable[(i << 1) + 1];
        }

        this.dirty = false;
    }

    final void updateAverages() {
        // averageTotal is the integer mean of the four scores, and averageScore is their sum
        // weighted by percentages; weights of 25 with scores {80, 60, 40, 20} give 50 for both.
        this.averageTotal = 0;
        this.averageScore = 0;

        int i;
        for(i = 0; i < 4; ++i) {
            this.averageTotal += this.scores[i];
            this.averageScore += this.weights[i] * this.scores[i] / 100;
        }

        this.averageTotal /= 4;
    }

    final void updateSlider(GameEngine game, int code) {
        int previous = this.cursor;
        // Code 0 lowers the cursor by rates[2] and then counts as 300. Other codes must lie in
        // 300..304 and add rates[code-300], for example -15 for 300 and 5 for 304 after init.
        if(code == 0) {
            this.cursor = DrawCanvas.min(DrawCanvas.max(this.cursor - this.rates[2], 0), 300);
            code = 300;
        } else {
            this.cursor = DrawCanvas.min(DrawCanvas.max(this.cursor + this.rates[code - 300], 0), 300);
        }

        if(code == 304) {
            ++this.streak;
        }

        // A streak settles at five 304 codes, or when a code of 301 or lower breaks it, which also
        // lowers rates[4] to no less than 1. A streak of 2 or more adds 2*rates[4]*streak/3
        // (2*5*5/3 = 16), tripled in slot 2 when its mixSamples entry is 16. It then raises
        // rates[4] by the streak, up to 5.
        if(this.streak == 5 || code <= 301) {
            if(code <= 301) {
                this.rates[4] = DrawCanvas.max(this.rates[4] - 1, 1);
            }

            if(this.streak >= 2) {
                this.pauseTime = 2000;
                this.streakBonus = this.streak - 2;
                int bonus = 2 * this.rates[4] * this.streak / 3;
                if(this.slot == 2 && game.mixSamples[this.slot] == 16) {
                    bonus *= 3;
                }

                this.cursor = DrawCanvas.min(DrawCanvas.max(this.cursor + bonus, 0), 300);
                this.rates[4] = DrawCanvas.min(this.rates[4] + this.streak, 5);
            }

            this.streak = 0;
        }

        // Mood rises only on an upward crossing: to 2 past 255, or to 1 past 135 from mood 0, each
        // restarting a 2000 cooldown. It falls to 0 below 67, and from 2 to 1 below 195.
        if(previous < 255 && this.cursor >= 255 && this.mood <= 1) {
            this.mood = 2;
            this.cooldown = 2000;
        } else if(previous < 135 && this.cursor >= 135 && this.mood == 0) {
            this.mood = 1;
            this.cooldown = 2000;
        } else if(this.cursor < 67) {
            this.mood = 0;
        } else if(this.cursor < 195 && this.mood == 2) {
            this.mood = 1;
        }

    }

    /**
     * Settles an open streak through streakBonuses, then stores this slot's score and meter level;
     * nothing is drawn.
     */
    final void settleScore(DrawCanvas canvas, int extraScore) {
        if(this.streak >= 2) {
            // A streak of 2 adds streakBonuses[0] and a streak of 4 adds streakBonuses[2].
            this.cursor = DrawCanvas.min(DrawCanvas.max(this.cursor + this.streakBonuses[this.streak - 2], 0), 300);
        }

        this.streak = 0;
        // A percentage of the cursor plus extraScore, capped at 100 but not floored: cursor 150
        // with extraScore 10 gives 60.
        int score = this.cursor * 100 / 300 + extraScore;
        if(score > 100) {
            score = 100;
        }

        this.scores[this.slot] = score;
        // Maps 0..300 onto 0..61, so cursor 150 gives 30.
        int level = this.cursor * 61 / 300;
        this.meterLevels[this.slot] = DrawCanvas.max(DrawCanvas.min(level, 61), 0);
    }

    static void drawMeter(DrawCanvas canvas, int fromX, int fromY, int toX, int toY, int originX, int originY, int radius, boolean alternate) {
        int[] padding = new int[] {0, 2, 3, 4};
        // quadrant of the start and end points around the centre (70, 72)
        int quadrant = fromX > 70?(fromY > 72?0:1):(fromY < 72?2:3);
        int endQuadrant = toX > 70?(toY > 72?0:1):(toY < 72?2:3);
        if(endQuadrant < quadrant) {
            endQuadrant = 3;
        }

        for(; quadrant <= endQuadrant; ++quadrant) {
            int nextX = toX;
            int nextY = toY;
            if(quadrant < endQuadrant) {
                nextX = quadrant == 0?radius + 70:(quadrant == 2?70 - radius:70);
                nextY = quadrant == 1?72 - radius:(quadrant == 3?radius + 72:72);
            }

            canvas.clipTo(originX + (DrawCanvas.min(fromX, nextX) - 3), originY + (DrawCanvas.min(fromY, nextY) - 3), DrawCanvas.abs(nextX - fromX) + 6, DrawCanvas.abs(nextY - fromY) + 6 + padding[2]);
            if(!alternate) {
                canvas.drawAt(115, originX + 70, originY + 72 + padding[2], 229, 18, false);
            } else {
                canvas.drawAt(116, originX + 70, originY + 72 + padding[2], 229, 18, false);
            }

            fromX = nextX;
            fromY = nextY;
        }

    }

    final boolean checkCode(int amount, int code) {
        // Code 128 lowers drift toward 0 and any other code raises it toward 500. The result is
        // true when 64*drift/500+128 equals code; drift 250 maps to 160.
        if(code == 128) {
            this.drift = DrawCanvas.max(this.drift - amount, 0);
        } else {
            this.drift = DrawCanvas.min(this.drift + amount, 500);
        }

        int value = 64 * this.drift / 500 + 128;
        if(value == code) {
            return true;
        } else {
            return false;
        }
    }

    final boolean tickCounter(int step, int goal) {
        // Target moves one unit toward goal each time the accumulated step exceeds 100, keeping
        // the remainder, so steps of 60 move it on the second call and leave 20. The result is
        // true only once target already equals goal, which also resets the accumulator.
        if(this.target == goal) {
            this.delayCounter = 0;
            return true;
        } else {
            this.delayCounter += step;
            if(this.delayCounter > 100) {
                this.delayCounter -= 100;
                if(this.target < goal) {
                    ++this.target;
                } else {
                    --this.target;
                }
            }

            return false;
        }
    }

    final void updateIcon(GameEngine game, DrawCanvas canvas, int index) {
        // Images 115 and 116, which drawMeter draws, are re-tinted only when the chosen sample's
        // level differs from lastLevel, which starts at 0. Level L takes the three tint bytes at
        // 3L..3L+2.
        if(this.lastLevel != game.levelFor(game.chosenSamples[index])) {
            this.lastLevel = game.levelFor(game.chosenSamples[index]);
            canvas.releaseImage(115);
            byte[] tint = new byte[3];
            byte[] tints = new byte[] {1, 0, 0, 1, 0, 1, 2, 0, 1, 1, 1, 0, 8, 1, 1, 8, 1, 0};

            for(int i = 0; i < 3; ++i) {
                tint[i] = tints[this.lastLevel * 3 + i];
            }

            canvas.loadTintedImage(115, 1, 15, tint);
            canvas.loadTintedImage(116, 1, 15, tint);
        }

    }

}
