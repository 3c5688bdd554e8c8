package com;

/**
 * Fixed sizes: name holds 13 bytes, key and extra 4 each. All numbers start at 0.
 */
final class RecordBuffer {

    RecordBuffer() {
        type = 0;
        name = new byte[13];
        key = new byte[4];
        offset = 0;
        size = 0;
        id = 0;
        length = 0;
        extra = new byte[4];
    }

    byte type;
    byte name[];
    byte key[];
    byte offset;
    int size;
    int id;
    int length;
    byte extra[];
}
