package com;

/**
 * Plain mutable slot. It starts inactive at index 0 and holds no sprites yet.
 */
final class AnimationSlot {
    boolean active = false;
    int index = 0;

    int width, height;
    int offsetX, offsetY;

    boolean dirty;

    Sprite first, second, third, fourth;
}
