/*
 * Holds six byte values and two short values as plain mutable fields, with no behaviour.
 */
package com;

final class ByteRecord {
  byte height;
  byte width;
  byte offsetX;
  byte offsetY;
  byte anchorX;
  byte anchorY;
  short sourceX;
  short sourceY;

  ByteRecord() {
  }
}
