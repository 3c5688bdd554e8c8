/*
 * Plain mutable record of narrow-typed fields with no methods or initializers, so every field
 * starts at zero, false or null.
 */
package com;

/**
 * Item data record.
 */
final class Item {
    short index;
    byte kind;
    byte flags;
    short resourceId;
    byte anchor;
    short posX;
    short posY;
    byte marginX;
    byte marginY;
    /**
     * valueIndex and valueCount are signed bytes, so any value above 127 stored here reads back
     * negative.
     */
    byte valueIndex;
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
    byte transitionTarget;
    byte varIndex;
    int variableValue;
    short activeFont;
    byte status;
    short drawX;
    short drawY;
    int animTime;
    short width;
    short height;
    short iconId;
    short savedAnchor;
    int scrollPos;
    int scrollRange;
}
