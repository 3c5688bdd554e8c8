package com;

/**
 * Tile data container.
 */
public final class TileData {
    /**
     * Both arrays stay null until a caller assigns them.
     */
    short[] shortValues;
    byte[]  byteValues;
}
