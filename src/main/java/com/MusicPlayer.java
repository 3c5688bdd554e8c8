/*
 * Keeps one MIDP Player for background audio: play restarts the current player when asked for the
 * same track type, otherwise reloads from the bytes and starts, and releases the player when there
 * is no data or loading fails. load maps mediaType 1 to 5 onto a MIME type, then realizes and
 * prefetches; start does nothing while main.waitingForKey is set.
 */
package com;

import com.ea.simsdj.main;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
  Player player = null;
  private int currentType = -1;

  final void play(int trackType, byte[] data, int length, int mediaType) {
    if (length > 0 && data != null) {
      // The same type with a live player resumes without reloading.
      if (trackType == this.currentType && this.player != null) {
        this.start();
        return;
      }

      if (this.load(data, length, false, mediaType)) {
        this.currentType = trackType;
        this.start();
        return;
      }
    }

    // Reached only with no data or a failed load.
    if (this.player != null) {
      try {
        this.player.stop();
      } catch (MediaException e) {
      }

      this.player.close();
    }

    this.player = null;
    // While main.instance.hidden is set, currentType survives the release; with no player left, a
    // later play of that type loads the data again.
    if (!main.instance.hidden) {
      this.currentType = -1;
    }

  }

  final boolean load(byte[] data, int length, boolean loop, int mediaType) {
    // Any previous player is stopped and closed first, even when the new data turns out empty.
    if (this.player != null) {
      try {
        this.player.stop();
      } catch (MediaException e) {
      }

      this.player.close();
    }

    this.player = null;
    if (!main.instance.hidden) {
      this.currentType = -1;
    }

    boolean loaded = false;
    if (length > 0 && data != null) {
      try {
        try {
          ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length);
          String contentType;
          if (mediaType == 1) {
            contentType = "audio/midi";
          } else if (mediaType == 2) {
            contentType = "audio/vnd.qcelp";
          } else if (mediaType == 3) {
            contentType = "audio/amr";
          } else if (mediaType == 4) {
            contentType = "audio/x-wav";
          } else {
            if (mediaType != 5) {
              // Any other mediaType ends in the caught IOException, so load returns false.
              throw new IOException(new StringBuffer().append("Invalid MediaType: ").append(mediaType).toString());
            }

            contentType = "audio/mp3";
          }

          this.player = Manager.createPlayer(stream, contentType);
          if (this.player != null) {
            this.player.realize();
            // A loop count of -1 repeats forever and 1 plays once; play always passes false.
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.prefetch();
            loaded = true;
          }

          stream.close();
        } catch (MediaException e) {
        }
      } catch (IOException e) {
      }
    }

    return loaded;
  }

  final boolean start() {
    if (this.player != null && !main.waitingForKey) {
      try {
        this.player.start();
      } catch (MediaException e) {
      }

      // True whenever a start was attempted, even if its MediaException was swallowed.
      return true;
    } else {
      return false;
    }
  }
}
