/*
 * Holds a saved mix library: up to 40 track records, four decks of sorted sample entries with
 * per-entry flags, funds, level and rule bytes, and an ordered list of unlocked tracks. readSaved
 * and writeSaved move the main record through slot 913, and readTracks and writeTracks move the
 * track list, each record framed by one random value written at both ends and compared on read.
 * pick and pickRandom add entries to a deck and keep it sorted by engine.sampleStars, while
 * canPick rejects duplicates and entries whose level is outside allowedMask.
 */
package com;

final class MixData {
  /**
   * Number of valid entries at the front of tracks; readTracks resets it to 0 when the record
   * fails its check.
   */
  int count;
  RecordBuffer[] tracks = new RecordBuffer[40];
  byte[] entryCounts = new byte[4];
  /**
   * Per deck, the first entryCounts[deck] bytes are sample numbers kept sorted by pick; flags runs
   * parallel to it.
   */
  byte[][] entries = new byte[4][25];
  byte[][] flags = new byte[4][25];
  int funds;
  int totalEarned;
  byte mode;
  byte[] levels = new byte[13];
  byte startLevel;
  byte unlockedCount;
  byte marker;
  /**
   * Bit n allows samples whose engine.levelFor value is n.
   */
  byte allowedMask;
  byte[] rules = new byte[7];
  /**
   * Track indices in unlocked order; -1 marks an empty slot.
   */
  byte[] order = new byte[12];
  /**
   * Encoded as deck * 25 + entry by pick.
   */
  int lastSelected;

  MixData() {
  }

  /**
   * Returns false when slot 913 cannot be opened, otherwise true only when both ends agree; the
   * fields and the first 11 records are overwritten either way, and busyCount stays raised while
   * the slot is open.
   */
  final boolean readSaved(DrawCanvas loader, PackedRecord[] records) {
    if (!loader.reader.openSlot(913)) {
      return false;
    } else {
      ++loader.busyCount;
      short checksum = loader.reader.readShort();

      for (int level = 0; level < 13; ++level) {
        this.levels[level] = loader.reader.readByte();
      }

      this.funds = loader.reader.readInt();
      this.totalEarned = loader.reader.readInt();
      this.mode = loader.reader.readByte();
      this.startLevel = loader.reader.readByte();
      this.unlockedCount = loader.reader.readByte();
      this.marker = loader.reader.readByte();
      this.allowedMask = loader.reader.readByte();

      int index;
      for (index = 0; index < 12; ++index) {
        this.order[index] = loader.reader.readByte();
      }

      for (index = 0; index < 7; ++index) {
        this.rules[index] = loader.reader.readByte();
      }

      for (index = 0; index < 11; ++index) {
        records[index].kind = loader.reader.readByte();
        records[index].level = loader.reader.readByte();
        records[index].state = loader.reader.readByte();
        records[index].count = loader.reader.readByte();

        int code;
        for (code = 0; code < 6; ++code) {
          records[index].codes[code] = loader.reader.readByte();
        }

        records[index].pair[0] = loader.reader.readByte();
        records[index].pair[1] = loader.reader.readByte();
        records[index].slot = loader.reader.readByte();
        records[index].rank = loader.reader.readByte();
      }

      for (index = 0; index < 4; ++index) {
        this.entryCounts[index] = loader.reader.readByte();

        // Each deck's entries are read only up to its stored count, so the record length depends
        // on how full the decks are.
        for (int entry = 0; entry < this.entryCounts[index]; ++entry) {
          this.entries[index][entry] = loader.reader.readByte();
          this.flags[index][entry] = loader.reader.readByte();
        }
      }

      // The record is valid only when the trailing value matches the leading one.
      short trailer = loader.reader.readShort();
      loader.reader.close();
      --loader.busyCount;
      if (checksum == trailer) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * When GameEngine.checkChecksum0() reports true, nothing is written. Field order must match
   * readSaved exactly.
   */
  final void writeSaved(DrawCanvas loader, PackedRecord[] records) {
    Object unused = null;
    if (GameEngine.checkChecksum0()) {
      return;
    }
    if (loader.writer.openSlot(913)) {
      ++loader.busyCount;
      byte[] buffer = new byte[413];
      int seed = loader.nextRandom();
      // The same random value is written first and last; readSaved accepts the record only when
      // both ends agree.
      RecordStream.writeShort(buffer, 0, seed);
      int pos = 2;

      int index;
      for (index = 0; index < 13; ++index) {
        buffer[pos++] = this.levels[index];
      }

      pos += RecordStream.writeInt(buffer, pos, this.funds);
      pos += RecordStream.writeInt(buffer, pos, this.totalEarned);
      buffer[pos++] = this.mode;
      buffer[pos++] = this.startLevel;
      buffer[pos++] = this.unlockedCount;
      buffer[pos++] = this.marker;
      buffer[pos++] = this.allowedMask;

      int inner;
      for (index = 0; index < 12; ++index) {
        buffer[pos++] = this.order[index];
      }

      for (index = 0; index < 7; ++index) {
        buffer[pos++] = this.rules[index];
      }

      for (index = 0; index < 11; ++index) {
        buffer[pos++] = records[index].kind;
        buffer[pos++] = records[index].level;
        buffer[pos++] = records[index].state;
        buffer[pos++] = records[index].count;

        for (inner = 0; inner < 6; ++inner) {
          buffer[pos++] = records[index].codes[inner];
        }

        buffer[pos++] = records[index].pair[0];
        buffer[pos++] = records[index].pair[1];
        buffer[pos++] = records[index].slot;
        // Bit 4 (value 16) of rank is cleared on save, so it never survives a write and reload.
        buffer[pos++] = (byte) (records[index].rank & -17);
      }

      for (index = 0; index < 4; ++index) {
        buffer[pos++] = this.entryCounts[index];

        for (inner = 0; inner < this.entryCounts[index]; ++inner) {
          buffer[pos++] = this.entries[index][inner];
          buffer[pos++] = this.flags[index][inner];
        }
      }

      pos += RecordStream.writeShort(buffer, pos, seed);
      loader.writer.writeBytes(buffer, pos);
      loader.writer.close();
      --loader.busyCount;
    }
  }

  /**
   * Returns the stored track count when both ends agree, or -1 when the slot can't be opened or
   * they differ; tracks up to the stored count are overwritten in either case.
   */
  final int readTracks(DrawCanvas loader, int slot) {
    if (!loader.reader.openSlot(slot)) {
      return -1;
    } else {
      ++loader.busyCount;
      short checksum = loader.reader.readShort();
      this.count = loader.reader.readByte();

      int track;
      for (track = 0; track < this.count; ++track) {
        this.tracks[track].nameLength = loader.reader.readByte();
        loader.reader.readBytes(this.tracks[track].nameBytes, 0, this.tracks[track].nameLength);
        loader.reader.readBytes(this.tracks[track].deckSlots, 0, 4);
        this.tracks[track].offset = loader.reader.readByte();
        this.tracks[track].size = loader.reader.readInt();
        this.tracks[track].score = loader.reader.readInt();
        loader.reader.readBytes(this.tracks[track].tagBytes, 0, 4);
      }

      short trailer = loader.reader.readShort();
      loader.reader.close();
      --loader.busyCount;
      if (checksum == trailer) {
        return this.count;
      } else {
        this.count = 0;
        return -1;
      }
    }
  }

  /**
   * Builds 40 default tracks named by loader.copyFormatted(464, n) for n = 1 .. 40, each with
   * random deck slots below 25 and fixed size and score; the first unlockedCount tracks, with
   * unlockedCount taken from startLevel, fill order.
   */
  final void initTracks(DrawCanvas loader) {
    byte[] name = new byte[50];
    this.unlockedCount = this.startLevel;

    for (int index = 0; index < 12; ++index) {
      this.order[index] = -1;
    }

    this.count = 40;

    for (int track = 0; track < this.count; ++track) {
      loader.copyFormatted(name, 464, track + 1);
      // nameLength counts the terminating zero, so a five-character name stores 6.
      this.tracks[track].nameLength = (byte) (DrawCanvas.cStringLength(name, 0) + 1);

      for (int pos = 0; pos < this.tracks[track].nameLength; ++pos) {
        this.tracks[track].nameBytes[pos] = name[pos];
      }

      int deck;
      for (deck = 0; deck < 4; ++deck) {
        this.tracks[track].deckSlots[deck] = (byte) loader.randomBelow(25);
      }

      this.tracks[track].offset = 2;
      this.tracks[track].size = 100;
      this.tracks[track].score = 400;

      for (deck = 0; deck < 4; ++deck) {
        this.tracks[track].tagBytes[deck] = 100;
      }

      if (track < this.unlockedCount) {
        this.order[track] = (byte) track;
      }
    }

  }

  final void writeTracks(DrawCanvas loader) {
    Object unused = null;
    if (GameEngine.checkChecksum0()) {
      return;
    }
    if (loader.writer.openSlot(911)) {
      ++loader.busyCount;
      // The constant 5 covers the count byte and the two-byte value at each end.
      byte[] buffer = new byte[5 + 31 * this.count];
      int seed = loader.nextRandom();
      RecordStream.writeShort(buffer, 0, seed);
      int pos = 2;
      buffer[pos++] = (byte) this.count;

      for (int track = 0; track < this.count; ++track) {
        buffer[pos++] = this.tracks[track].nameLength;

        int index;
        for (index = 0; index < this.tracks[track].nameLength; ++index) {
          buffer[pos++] = this.tracks[track].nameBytes[index];
        }

        for (index = 0; index < 4; ++index) {
          buffer[pos++] = this.tracks[track].deckSlots[index];
        }

        buffer[pos++] = this.tracks[track].offset;
        pos += RecordStream.writeInt(buffer, pos, this.tracks[track].size);
        pos += RecordStream.writeInt(buffer, pos, this.tracks[track].score);

        for (index = 0; index < 4; ++index) {
          buffer[pos++] = this.tracks[track].tagBytes[index];
        }
      }

      pos += RecordStream.writeShort(buffer, pos, seed);
      loader.writer.writeBytes(buffer, pos);
      loader.writer.close();
      --loader.busyCount;
    }
  }

  /**
   * Logs the name, then returns a fixed two-byte array when the name contains "ng" and is longer
   * than three characters, and otherwise the first three name bytes followed by a zero.
   */
  final byte[] nameFor(int track) {
    String name = new String(this.tracks[track].nameBytes);
    System.out.println(new StringBuffer().append("mixName No.").append(track).append(":").append(name).toString());
    if (name.indexOf("Che") > -1 && name.length() > 3) {
      byte[] ignored = new byte[]{50, 0};
    }
    byte[] result;
    if (name.indexOf("ng") > -1 && name.length() > 3) {
      result = new byte[]{49, 0};
    } else {
      result = new byte[]{this.tracks[track].nameBytes[0], this.tracks[track].nameBytes[1], this.tracks[track].nameBytes[2], 0};
    }
    return result;
  }

  /**
   * Copies the track's four deck slots into slots[0..3]; slots is left untouched when
   * GameEngine.checkChecksum0() is true.
   */
  final void getSlots(int track, int[] slots) {
    Object unused = null;
    if (GameEngine.checkChecksum0()) {
      return;
    }
    for (int deck = 0; deck < 4; ++deck) {
      slots[deck] = this.tracks[track].deckSlots[deck];
    }
  }

  final void setName(int track, byte[] name) {
    DrawCanvas.copyCString(this.tracks[track].nameBytes, 0, name, 0);
    this.tracks[track].nameLength = (byte) (DrawCanvas.cStringLength(name, 0) + 1);
  }

  /**
   * True only when the entry's level bit is set in allowedMask and the deck doesn't already hold
   * that entry.
   */
  final boolean canPick(GameEngine engine, int deck, int entry) {
    if ((1 << engine.levelFor(entry) & this.allowedMask) == 0) {
      return false;
    } else {
      for (int index = 0; index < this.entryCounts[deck]; ++index) {
        if (this.entries[deck][index] == entry) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Collects every pickable entry from decks in deckMask that hold fewer than 25 entries, encoding
   * each as entry + deck * 25 so all 100 fit the candidates array, then picks one at random.
   * Returns false when no deck is open or nothing qualifies.
   */
  final boolean pickRandom(GameEngine engine, int deckMask) {
    int openMask = 0;

    int deck;
    for (deck = 0; deck < 4; ++deck) {
      if ((deckMask & 1 << deck) != 0 && this.entryCounts[deck] < 25) {
        openMask |= 1 << deck;
      }
    }

    if (openMask == 0) {
      return false;
    } else {
      int candidateCount = 0;
      int[] candidates = new int[100];

      int index;
      int entry;
      for (index = 0; index < 4; ++index) {
        if ((openMask & 1 << index) != 0) {
          for (entry = 0; entry < 25; ++entry) {
            if (this.canPick(engine, index, entry)) {
              candidates[candidateCount++] = entry + index * 25;
            }
          }
        }
      }

      if (candidateCount == 0) {
        return false;
      } else {
        index = engine.screen.randomBelow(candidateCount);
        // Decoding example: candidate 57 gives deck 57 / 25 = 2 and entry 57 % 25 = 7.
        entry = candidates[index] % 25;

        this.pick(engine, candidates[index] / 25, entry);
        return true;
      }
    }
  }

  /**
   * Appends the entry with flag 1, records it in lastSelected, then restores sort order; does
   * nothing when canPick refuses. The caller must ensure the deck holds fewer than 25 entries.
   */
  final void pick(GameEngine engine, int deck, int entry) {
    if (this.canPick(engine, deck, entry)) {
      byte slot = this.entryCounts[deck]++;
      this.entries[deck][slot] = (byte) entry;
      this.flags[deck][slot] = 1;
      this.lastSelected = deck * 25 + entry;

      // Bubble sort the deck by grid value, then by entry number.
      boolean swapped;
      do {
        swapped = false;
        byte prevEntry = this.entries[deck][0];
        byte prevFlag = this.flags[deck][0];
        int prevValue = engine.sampleStars[deck][prevEntry];

        for (int index = 1; index < this.entryCounts[deck]; ++index) {
          byte curEntry = this.entries[deck][index];
          byte curFlag = this.flags[deck][index];
          int curValue = engine.sampleStars[deck][curEntry];
          // Sorts ascending by sampleStars, ties broken by the lower entry number; flags are
          // swapped alongside so each stays with its entry.
          if (prevValue > curValue || prevValue == curValue && prevEntry > curEntry) {
            this.entries[deck][index] = prevEntry;
            this.entries[deck][index - 1] = curEntry;
            this.flags[deck][index] = prevFlag;
            this.flags[deck][index - 1] = curFlag;
            swapped = true;
          } else {
            // After a swap the carried element sits at index, so the prev values stay put and it
            // keeps bubbling right.
            prevEntry = curEntry;
            prevFlag = curFlag;
            prevValue = curValue;
          }
        }
      } while (swapped);

    }
  }

  /**
   * Resets one rule to its fixed default; indexes outside 0 .. 6 leave rules unchanged.
   */
  final void setRule(int rule) {
    switch (rule) {
      case 0:
        this.rules[rule] = 5;
        break;
      case 1:
        this.rules[rule] = -6;
        break;
      case 2:
        this.rules[rule] = 100;
        break;
      case 3:
        this.rules[rule] = 50;
        break;
      case 4:
        this.rules[rule] = 1;
        break;
      case 5:
        this.rules[rule] = 1;
        break;
      case 6:
        this.rules[rule] = 1;
    }

  }

  /**
   * Removes order[position] by shifting later entries left and writing -1 into the freed slot:
   * with three unlocked tracks [0, 1, 2], removeAt(1) leaves [0, 2, -1].
   */
  final void removeAt(int position) {
    if (this.unlockedCount > 0) {
      --this.unlockedCount;
    }

    for (int index = position; index < this.unlockedCount; ++index) {
      this.order[index] = this.order[index + 1];
    }

    this.order[this.unlockedCount] = -1;
  }

  /**
   * Clears every flag but leaves entries and entryCounts as they are.
   */
  final void clearEntries() {
    for (int deck = 0; deck < 4; ++deck) {
      for (int entry = 0; entry < 25; ++entry) {
        this.flags[deck][entry] = 0;
      }
    }

  }

  /**
   * Returns the index in the deck of the track's stored slot value, or 0 when it is absent, which
   * looks the same as a match at index 0.
   */
  final int findSlot(int track, int deck) {
    byte wanted = this.tracks[track].deckSlots[deck];

    for (int index = 0; index < this.entryCounts[deck]; ++index) {
      if (this.entries[deck][index] == wanted) {
        return index;
      }
    }

    return 0;
  }
}
