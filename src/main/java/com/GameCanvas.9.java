package com;

import com.ea.simsdj.main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    private int counter;
    private int decodeIndex = 0;
    private int frameDelay;
    private long durationMs;
    private static long elapsedMs;
    private static MIDlet midlet;
    private static int enabled;

    private static long checksum9 = -39796443;
    private static int checksum0 = -1634563036;
    private static long checksum19 = 1402502940;

    private Image buffer2;
    private byte keyState = 2;
    private static String[] cachedStrings;
    private static byte[] data;
    private final byte[] buffer3 = new byte[256];
    private int dirX;
    private int dirY;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long byteCount;
    private int bufferedLen;
    private byte[] blockBuffer;
    private int[] hashWords;

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int i = 0;
        while (i < 16) {
            // The first byte needs no mask because shifting by 24 drops its sign extension.
            hashWords[i] = (block[offset] << 24) | ((block[offset + 1] & 0xff) << 16) | ((block[offset + 2] & 0xff) << 8) | (block[offset + 3] & 0xff);
            i++;
            offset += 4;
        }

        for (i = 16; i < 80; i++) {
            int x = hashWords[i - 3] ^ hashWords[i - 8] ^ hashWords[i - 14] ^ hashWords[i - 16];
            hashWords[i] = (x << 1) | (x >>> 31);
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;

        for (i = 0; i < 20; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = (b & c) | ((~b) & d);
            int k = 1518500249;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        for (; i < 40; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = b ^ c ^ d;
            int k = 1859775393;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        for (; i < 60; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = (b & c) | (b & d) | (c & d);
            int k = -1894007588;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        for (; i < 80; i++) {
            int temp = (a << 5) | (a >>> 27);
            int f = b ^ c ^ d;
            int k = -899497514;
            int newA = temp + f + e + hashWords[i] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = newA;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // byteCount counts bits, 512 per 64-byte block, despite its name.
        byteCount += 512L;
    }

    /**
     * Fills blockBuffer first, hashes whole blocks straight from input, then buffers the tail.
     * bufferedLen stays below 64.
     */
    private final void updateDigest(byte[] input, int offset, int len) {
        if (bufferedLen > 0) {
            int remaining = 64 - bufferedLen;
            if (len >= remaining) {
                System.arraycopy(input, offset, blockBuffer, bufferedLen, remaining);
                processBlock(blockBuffer, 0);
                bufferedLen = 0;
                offset += remaining;
                len -= remaining;
            }
        }

        while (len >= 64) {
            processBlock(input, offset);
            offset += 64;
            len -= 64;
        }

        System.arraycopy(input, offset, blockBuffer, bufferedLen, len);
        bufferedLen += len;
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishDigest(result, 0);
        return result;
    }

    private final void finishDigest(byte[] output, int outputOffset) {
        if (blockBuffer != null) {
            int bits = bufferedLen;
            // Message length in bits. Example: 3 bytes buffered, nothing hashed yet, gives 24.
            long bitLen = byteCount + (bits << 3);
            blockBuffer[bits++] = (byte) -128;
            // With 56 or more bytes buffered, the 0x80 marker leaves no room for the 8-byte
            // length, so an extra block is hashed.
            if (bits > 56) {
                while (bits < 64) {
                    blockBuffer[bits++] = 0;
                }
                processBlock(blockBuffer, 0);
                bits = 0;
            }
            while (bits < 56) {
                blockBuffer[bits++] = 0;
            }
            writeIntBigEndian(blockBuffer, 56, (int)(bitLen >> 32));
            writeIntBigEndian(blockBuffer, 60, (int)bitLen);
            processBlock(blockBuffer, 0);
            // Clearing blockBuffer makes later calls only re-emit the finished hash words.
            blockBuffer = null;
            hashWords = null;
        }

        writeIntBigEndian(output, outputOffset, hashA);
        writeIntBigEndian(output, outputOffset + 4, hashB);
        writeIntBigEndian(output, outputOffset + 8, hashC);
        writeIntBigEndian(output, outputOffset + 12, hashD);
        writeIntBigEndian(output, outputOffset + 16, hashE);
    }

    public static Displayable currentDisplayable() {
        // Returns null until advanceStage has run once, which happens only after the splash loop
        // ends.
        return Display.getDisplay(midlet).getCurrent() == null ? null : (enabled < 1 ? null : Display.getDisplay(midlet).getCurrent());
    }

    private void advanceStage() {
        enabled++;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * Layout: byte 0 must equal keyState, bytes 1..7 salt the key, the rest is decrypted.
     * Decrypted: int total length, int marker -1, body, 20-byte SHA-1. Any mismatch throws
     * IllegalArgumentException.
     */
    private byte[] unpackVerified(byte[] seed, byte[] encrypted) {
        int len = encrypted.length;
        // 36 is the minimum: 8 outer header bytes, 8 inner header bytes and a 20-byte digest.
        if (len >= 36 && encrypted[0] == keyState) {
            resetHashState();
            updateDigest(encrypted, 1, 7);
            updateDigest(seed, 0, seed.length);
            initRc4Key(digest());

            byte[] decrypted = new byte[len - 8];
            rc4Crypt(encrypted, 8, decrypted, 0, len - 8);

            resetHashState();
            updateDigest(encrypted, 0, 8);
            // The digest covers the 8 clear header bytes plus all decrypted bytes before the
            // trailing 20. For len 100: 92 decrypted bytes, digest over 72 of them, stored at
            // decrypted[72..92).
            updateDigest(decrypted, 0, len - 28);
            byte[] digest = digest();

            for (int i = 0; i < 20; i++) {
                if (digest[i] != decrypted[len - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int totalLen = readInt(decrypted, 0);
            int header = readInt(decrypted, 4);
            // A negative total throws, and a total below len - 36 makes the copy throw. A larger
            // total leaves trailing zeros.
            byte[] result = new byte[totalLen];

            if (header == -1) {
                // Body is len - 36 bytes; for len 100 that is 64 bytes from decrypted[8].
                System.arraycopy(decrypted, 8, result, 0, len - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes, or the copy throws and the payload
            // becomes null.
            System.arraycopy(decodeString("cag7g1?d").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("efh<34?3").getBytes(), 0, key, 8, 8);
            return unpackVerified(key, data);
        } catch (Exception exception) {
            return null;
        }
    }

    private void loadResources() {
        try {
            // A null payload makes the header parse throw, which ends in notifyDestroyed.
            data = loadPayload();

            // Parse header
            int headerOffset = 0;
            for (int i = 0; i < cachedStrings.length; i++) {
                // Each 4-byte big-endian int becomes decimal text. paint decodes it later in
                // place.
                cachedStrings[i] = (String.valueOf(((data[headerOffset] & 0xff) << 24) | ((data[headerOffset + 1] & 0xff) << 16) | ((data[headerOffset + 2] & 0xff) << 8) | (data[headerOffset + 3] & 0xff)));
                headerOffset += 4;
            }

            // Create image starting after complete header (80 bytes)
            buffer2 = Image.createImage(data, 80, data.length - 80);
            data = null;

            if (buffer2 == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception exception) {
            data = null;
            midlet.notifyDestroyed();
            return;
        }
    }

    /**
     * Draws four black copies offset by one pixel under a white one to outline the text. Anchor 20
     * is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String str, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(str, x, y - 1, 20);
        graphics.drawString(str, x - 1, y, 20);
        graphics.drawString(str, x + 1, y, 20);
        graphics.drawString(str, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(str, x, y, 20);
    }

    public void launchGame() throws Exception {
        ((main)midlet).restartGame();
        ((main)midlet).reloadResources();
    }

    private void tick() {
    }

    public GameCanvas(MIDlet midlet) {
        frameDelay = 64;
        durationMs = 2048L;
        elapsedMs = 0L;
        GameCanvas.midlet = midlet;
        loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void run() {
        // elapsedMs advances by frameDelay per shown frame, not by wall time. 2048 / 64 gives 32
        // frames. While hidden it does not advance.
        while (elapsedMs < durationMs) {
            if (!isShown()) {
                continue;
            }

            long startTime = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - startTime);

            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception exception) {
                }
                elapsedMs += (long)frameDelay;
            } else {
                elapsedMs += (long)frameDelay;
            }
        }

        advanceStage();
        try {
            // Exceptions from starting the game are dropped, so the thread just ends.
            launchGame();
        } catch (Exception exception) {
        }
    }

    public void startLoop() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (enabled < 1) {
            // Decodifica uma string por quadro
            if (decodeIndex < 20) {
                cachedStrings[decodeIndex] = decodeString(cachedStrings[decodeIndex]);
                decodeIndex++;
            }

            // Preencher tudo de preto
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());

            // Desenhar o logo centralizado
            graphics.setColor(16777215);
            if (buffer2 != null) {
                // Anchor 3 is HCENTER | VCENTER.
                graphics.drawImage(buffer2, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    public static boolean checkChecksum9() {
        // elapsedMs enters the comparison, so the result depends on how far the splash loop ran.
        return checksum9 != hashString(cachedStrings[9]) - elapsedMs;
    }

    public static boolean checkChecksum0() {
        return checksum0 != hashString(cachedStrings[0]) - elapsedMs;
    }

    public static boolean checkChecksum19() {
        return checksum19 != hashString(cachedStrings[19]) - elapsedMs;
    }
}
