package com;

/**
 * Item data record.
 */
final class Item {
    /**
     * Plain field record with no behaviour. Every field starts at zero until a caller sets it.
     */
    byte kind;
    byte flags;
    short hp;
    short attack;
    short defense;
    byte speed;
    byte level;
    byte rank;
    byte status;
    byte lineCount;
    byte unitCount;
    byte lastIndex;
    short frameWidth;
    int totalExp;
    byte stance;
    short posX;
    short posY;
    short centerX;
    short centerY;
    short offsetX;
    short offsetY;
    byte visible;
    byte alpha;
    int timer;
    short ammo;
    byte mode;
    short startX, startY;
    short endX, endY;
    int total;
    short maxX, maxY;
    short minY;
    int seed;
    int count;
}
