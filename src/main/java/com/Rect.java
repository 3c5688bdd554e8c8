/*
 * Mutable rectangle of position and size, all starting at zero.
 */
package com;

final class Rect {

    Rect() {
        height = 0;
        width = height;
        y = height;
        x = height;
    }

    int x;
    int y;
    int width;
    int height;
}
