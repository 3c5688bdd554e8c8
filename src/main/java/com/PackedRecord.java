/*
 * Groups byte fields, two byte arrays, an owning Sprite and four ints, with no behaviour.
 */
package com;

final class PackedRecord {

   byte kind;
   byte level;
   byte state;
   byte count;
   byte[] codes = new byte[6];
   byte[] pair = new byte[2];
   byte rank;
   byte slot;
   byte step;
   Sprite owner;
   int[] values = new int[4];

}
