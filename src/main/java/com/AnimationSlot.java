/*
 * Mutable per-slot record that starts inactive with a zero tick count.
 */
package com;

final class AnimationSlot {
    boolean active = false;
    int tickCount = 0;

    int frameTicks, rendererIndex;
    int frameCount, loopsLeft;

    boolean reversed;

    Sprite drawPoint, second, third, fourth;
}
