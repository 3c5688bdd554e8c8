/*
 * Steps an animation script and draws its frames. start acquires an animation track and a script
 * table from the canvas, setSequence picks a sequence, advance moves one frame once the
 * accumulated time reaches the period, updateFrame reads the frame number from the script, render
 * draws it, and stop releases what start acquired.
 */
package com;

public final class Animator {

    public Animator() {
    }

    final void start(DrawCanvas canvas, int index) {
        owner = canvas;
        frameIndex = index;
        trackIndex = -1;
        animIndex = -1;
        // Each index stays -1 when its load fails, so render, updateFrame and stop skip that part.
        if (owner.prepareAnimation(frameIndex, true)) {
            trackIndex = frameIndex - 122;
        }
        if (owner.loadShortTable(1048)) {
            animIndex = 0;
        }
        elapsed = 0;
        frameOffset = 0;
        period = 100;
    }

    final void setSequence(int value) {
        // Asking again for the current sequence is ignored unless flag 4 marks it as ended, in
        // which case it restarts from offset zero.
        if (sequence == value && (flags & 4) != 4) {
            return;
        } else {
            sequence = value;
            elapsed = 0;
            frameOffset = 0;
            updateFrame();
            return;
        }
    }

    final void setPeriod(int value) {
        period = value;
    }

    final void advance(int delta) {
        elapsed += delta;
        if (elapsed >= period) {
            // Extra whole periods are dropped, yet only one frame is advanced: with period 100,
            // elapsed 90 and delta 250, elapsed becomes 40 and the offset rises by one.
            for (; elapsed >= period; elapsed -= period) {
            }
            frameOffset++;
            updateFrame();
        }
    }

    final void render(DrawCanvas canvas, int x, int y) {
        if (trackIndex > -1) {
            int track = trackIndex;
            int frame;
            // find the animation that holds the current frame
            for (frame = currentFrame; frame >= canvas.animations[track].count; track++) {
                frame -= canvas.animations[track].count;
            }

            canvas.animations[track].placeEntry(x, y, frame, false, canvas);
        }
    }

    private void updateFrame() {
        if (animIndex > -1) {
            // The sequence's short value is its start index into the byte values; a -1 entry also
            // jumps back one frame and leaves flags at 6.
            short start = owner.scripts[animIndex].shortValues[sequence];

            currentFrame = owner.scripts[animIndex].byteValues[start + frameOffset];

            flags = currentFrame == -1 ? 4 : 1;
            // a negative entry jumps back by that many frames
            if (currentFrame < 0) {
                frameOffset += currentFrame;
                currentFrame = owner.scripts[animIndex].byteValues[start + frameOffset];

                flags |= 2;
            }
        }
    }

    final void stop() {
        if (trackIndex > -1) {
            owner.releaseAnimation(trackIndex);
        }
        if (animIndex > -1) {
            owner.releaseScript(animIndex);
        }
    }

    int frameIndex;
    private int flags;
    private int sequence;
    int period;
    private int currentFrame;
    private int frameOffset;
    private int trackIndex;
    private int elapsed;
    private int animIndex;
    private DrawCanvas owner;
}
