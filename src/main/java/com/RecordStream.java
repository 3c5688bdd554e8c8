/*
 * Reads or writes named data through MIDP record stores, with the mode fixed at init: 1 reads, 2
 * writes, and 3 makes every open fail. openFromBytes builds "/name" from bytes in an array and
 * tries a record store first; only in read mode does it fall back to a resource stream. Reads take
 * bytes from the first record held in buffer, or from that stream, while writes append whole
 * records. close runs before every new open.
 */
package com;

import com.ea.simsdj.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class RecordStream {

    private main host;
    private InputStream input = null;
    private RecordStore readStore = null;
    private RecordStore writeStore = null;
    private int mode;
    private int position;
    private byte[] buffer = null;
    private byte[] scratch = new byte[4];

    final void init(main host, int mode) {
        this.host = host;
        this.mode = mode;
    }

    final boolean openSlot(int index) {
        return this.openFromBytes(this.host.engine.screen.mainData, this.host.engine.screen.textOffsets[index]);
    }

    final boolean openFromBytes(byte[] data, int offset) {
        // Mode 3 or null data returns false before anything is closed; otherwise the previous
        // store or stream is closed first.
        if(this.mode == 3) {
            return false;
        }
        if(data == null) {
            return false;
        }
        this.close();
        ScreenRenderer.yieldThread();
        // The name runs from offset for the length cStringLength reports, and trim then strips any
        // surrounding spaces or control characters.
        final int length = DrawCanvas.cStringLength(data, offset);

        final ByteArrayOutputStream stream = new ByteArrayOutputStream(length);
        stream.write(data, offset, length);
        String name = "/" + stream.toString();
        name = name.trim();
        if(this.openStore(name)) return true;

        // record store failed, try opening a resource instead
        if(this.mode == 2) {
            return false;
        }
        try {
            this.input = GameEngine.openResource(this.host.getClass(), name);
            this.position = 0;
        } catch (Exception ex) {
        }

        if(this.input != null) return true;
        return false;
    }

    final boolean readBytes(byte[] dest, int offset, int count) {
        // The stream is used whenever no record buffer is loaded. A short read, an IOException or
        // a request past the buffer's end closes everything and returns false; in the buffer case
        // dest is left untouched.
        if(this.mode != 1) return false;
        
        if(this.readStore == null || this.buffer == null) {
            try {
                if(this.input.read(dest, offset, count) == count) {
                    this.position += count;
                    return true;
                }
            } catch (IOException e) {
                
            }
        } else if(this.position + count <= this.buffer.length) {
            for(int i = offset; i < offset + count; ++i) {
                dest[i] = this.buffer[this.position++];
            }
            return true;
        }
        this.close();
        return false;
        
    }

    final int readInto(byte[] dest, int count) {
        // Returns how many bytes were copied into dest from index 0, up to count. This is the
        // stream's read count, with end of stream (-1) turned into 0, or what remains of the
        // buffer. A short result closes nothing.
        if(this.mode != 1) return 0;

        if(this.readStore == null || this.buffer == null) {
            try {
                count = DrawCanvas.max(this.input.read(dest, 0, count), 0);
                this.position += count;
                return count;
            } catch (IOException e) {
                this.close();
                return 0;
            }
        }
        if (count > this.buffer.length - this.position) {
            count = this.buffer.length - this.position;
        }
        for(int i = 0; i < count; ++i) {
            dest[i] = this.buffer[this.position++];
        }

        return count;
    }

    final boolean writeBytes(byte[] data, int length) {
        // Each call adds one record to a store that openStore emptied by deletion; a failure
        // closes the store.
        if(this.mode != 2) return false;

        try {
            this.writeStore.addRecord(data, 0, length);
            return true;
        } catch (RecordStoreException e) {
            this.close();
            return false;
        }
    }

    final void close() {
        // Only the handles of the current mode are closed and cleared; any other mode does
        // nothing.
        try {
            if(this.mode == 1) {
                if(this.input != null) {
                    this.input.close();
                }
                this.input = null;
                if(this.readStore != null) {
                    this.readStore.closeRecordStore();
                }
                this.readStore = null;
                this.buffer = null;
                return;
            }
            if(this.mode == 2) {
                if(this.writeStore != null) {
                    this.writeStore.closeRecordStore();
                }
                this.writeStore = null;
                return;
            }
            
            return;
        } catch (IOException e) {
            
        } catch (RecordStoreException e) {
            return;
        }
    }

    final int readInt() {
        // Little-endian: scratch {0x78, 0x56, 0x34, 0x12} reads as 0x12345678. A failed read is
        // not reported, so whatever scratch still holds is decoded.
        this.readBytes(this.scratch, 0, 4);
        int i = 0;
        i |= (this.scratch[3] & 255) << 24;
        i |= (this.scratch[2] & 255) << 16;
        i |= (this.scratch[1] & 255) << 8;
        i |= this.scratch[0] & 255;
        return i;
    }

    final short readShort() {
        // Same little-endian order over two bytes; the cast makes 0xFF, 0xFF read as -1.
        this.readBytes(this.scratch, 0, 2);
        short s = 0;
        s = (short)(s | (this.scratch[1] & 255) << 8);
        s = (short)(s | this.scratch[0] & 255);
        return s;
    }

    final byte readByte() {
        this.readBytes(this.scratch, 0, 1);
        return this.scratch[0];
    }

    static int writeShort(byte[] dest, int offset, int value) {
        // Low byte first, matching readShort. The returned byte count lets callers advance their
        // offset.
        dest[offset++] = (byte)value;
        dest[offset] = (byte)(value >> 8);
        return 2;
    }

    static int writeInt(byte[] dest, int offset, int value) {
        // Little-endian counterpart of readInt, returning the 4 bytes written.
        dest[offset++] = (byte)value;
        dest[offset++] = (byte)(value >> 8);
        dest[offset++] = (byte)(value >> 16);
        dest[offset] = (byte)(value >> 24);
        return 4;
    }

    private boolean openStore(String name) {
        // Reading loads record 1 whole into buffer and restarts position at 0; a missing store
        // throws and ends in false. Writing deletes any store of that name before creating it, so
        // every save starts empty.
        try {
            if(this.mode == 1) {
                this.buffer = null;
                this.readStore = RecordStore.openRecordStore(name, false);
                if(this.readStore != null) {
                    this.buffer = new byte[this.readStore.getRecordSize(1)];
                    if(this.buffer != null) {
                        this.buffer = this.readStore.getRecord(1);
                    }
                    this.position = 0;
                }
                if(this.readStore == null || this.buffer == null) {
                    return false;
                }
                return true;
            } else if (this.mode == 2) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreNotFoundException e) {
                    
                }
                this.writeStore = RecordStore.openRecordStore(name, true);
                if(this.writeStore != null) {
                    return true;
                }
                return false;
            }
            
            return false;
        } catch (RecordStoreException e) {
            this.close();
            return false;
        }
    }
}
