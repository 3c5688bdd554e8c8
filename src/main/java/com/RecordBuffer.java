/*
 * Data record: a 13-byte name with its length, four deck-slot bytes, four tag bytes and numeric
 * fields, zeroed at creation.
 */
package com;

final class RecordBuffer {

    RecordBuffer() {
        nameLength = 0;
        nameBytes = new byte[13];
        deckSlots = new byte[4];
        offset = 0;
        size = 0;
        score = 0;
        length = 0;
        tagBytes = new byte[4];
    }

    byte nameLength;
    byte nameBytes[];
    byte deckSlots[];
    byte offset;
    int size;
    int score;
    int length;
    byte tagBytes[];
}
