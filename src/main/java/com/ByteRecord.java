package com;

/**
 * All fields start at zero. length and offset are shorts, and the rest are signed bytes.
 */
final class ByteRecord {
  byte flags;
  byte volume;
  byte pan;
  byte pitch;
  byte attack;
  byte release;
  short length;
  short offset;

  ByteRecord() {
  }
}
