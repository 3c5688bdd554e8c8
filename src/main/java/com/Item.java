package com;

/**
 * Item data record.
 */
final class Item {
    /**
     * Plain field record with no behaviour. Every field starts at zero until a caller sets it.
     */
    short index;
    byte kind;
    byte flags;
    short hp;
    byte anchor;
    short posX;
    short posY;
    byte marginX;
    byte marginY;
    byte level;
    byte valueCount;
    byte placeFlags;
    byte size;
    short font;
    int color;
    byte animMask;
    short fromX;
    short fromY;
    short duration;
    short inDelay;
    short outDelay;
    short actionFlags;
    byte visible;
    byte varIndex;
    int lastIndex;
    short activeFrame;
    byte status;
    short drawX;
    short drawY;
    int timer;
    short width;
    short height;
    short iconId;
    short savedAnchor;
    int total;
    int scrollRange;
}
