package com;

/**
 * Position/offset record: a 2D point with integer coordinates.
 */
final class Sprite {
    /**
     * x is set in the constructor and y by its initializer. Both start at 0.
     */
    int x;
    int y = 0;

    Sprite(){
        this.x = 0;
    }
}
