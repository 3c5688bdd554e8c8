/*
 * Wraps the device graphics, font, music player and application properties for the rest of the
 * game. init must run first to read the screen size and fill the key table; the public graphics
 * field must be assigned by the caller before any drawing call, since each one sets color and clip
 * on it and leaves them changed. Text uses one static font, music moves through mediaState, and
 * score submission and downloads hand work to short-lived threads.
 */
package com;

import com.ea.simsdj.main;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class ScreenRenderer {

    /**
     * keyMap holds [key code, mask] pairs with room for 40 rows; init fills 32.
     */
    public ScreenRenderer() {
        graphics = null;
        mediaState = 0;
        player = new MusicPlayer();
        clipRect = new Rect();
        keyMap = new int[40][2];
    }

    final void init(main midlet) {
        app = midlet;
        screenWidth = app.canvas.getWidth();
        screenHeight = app.canvas.getHeight();
        mediaState = 0;
        // digits: key codes 48..57 -> masks 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000
        for (int i = 0; i < 10; i++) {
            keyMap[i][0] = 48 + i;
            keyMap[i][1] = 1 << (5 + i);
        }
        // key codes -1000..-6000 map to the masks 1, 2, 4, 8, 0x10, 0x2000000
        keyMap[10][0] = -1000;
        keyMap[10][1] = 1;
        keyMap[11][0] = -2000;
        keyMap[11][1] = 2;
        keyMap[12][0] = -4000;
        keyMap[12][1] = 4;
        keyMap[13][0] = -3000;
        keyMap[13][1] = 8;
        keyMap[14][0] = -5000;
        keyMap[14][1] = 16;
        keyMap[15][0] = -6000;
        keyMap[15][1] = 1 << 25;
        // device key codes
        keyMap[16][0] = -7;
        keyMap[16][1] = 1 << 26;
        keyMap[17][0] = -1;
        keyMap[17][1] = 1;
        keyMap[18][0] = -2;
        keyMap[18][1] = 2;
        keyMap[19][0] = -4;
        keyMap[19][1] = 4;
        keyMap[20][0] = -3;
        keyMap[20][1] = 8;
        keyMap[21][0] = -5;
        keyMap[21][1] = 16;
        keyMap[22][0] = -8;
        keyMap[22][1] = 1 << 24;
        keyMap[23][0] = 23;        // 0x17
        keyMap[23][1] = 1 << 18;
        keyMap[24][0] = -6;
        keyMap[24][1] = 1 << 25;
        keyMap[25][0] = -7;
        keyMap[25][1] = 1 << 26;
        keyMap[26][0] = -14;
        keyMap[26][1] = 1 << 20;
        keyMap[27][0] = -51;
        keyMap[27][1] = 1 << 21;
        keyMap[28][0] = -52;
        keyMap[28][1] = 1 << 22;
        keyMap[29][0] = -53;
        keyMap[29][1] = 1 << 23;
        keyMap[30][0] = 42;        // '*'
        keyMap[30][1] = 1 << 15;
        keyMap[31][0] = 35;        // '#'
        keyMap[31][1] = 1 << 16;
        // Lookups should stop at keyMapCount; rows 16 and 25 both map code -7 to the same mask.
        keyMapCount = 32;
    }

    final void stopMedia() {
        // Does nothing without a player. The reference is dropped even when stopping fails, so the
        // same instance is never touched again here.
        if (player == null) {
            return;
        }
        if (player.player == null) {
            return;
        }
        try {
            player.player.stop();
            player.player.close();
            player.player = null;
            System.gc();
        } catch (MediaException e) {
            player.player = null;
        }
    }

    static int getFontHeight() {
        return fontHeight;
    }

    final void fillScreen(int color) {
        // The clip is widened to the whole screen first, since earlier calls leave smaller clips
        // behind.
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    final void drawText(int x, int y, byte text[], int length, int color) {
        graphics.setColor(color);
        // The clip is a fixed 240 by 320 area, and bytes are decoded with the platform default
        // charset; anchor 20 is top-left.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        try {
            String s = new String(text, 0, length);
            // When a debug index is set, the decoded string is printed and stored in main.names at
            // that index minus 139.
            if (DrawCanvas.debugIndex >= 0) {
                System.out.println(new StringBuffer().append("No.").append(DrawCanvas.debugIndex).append(":").append(s).toString());
                main.names[DrawCanvas.debugIndex - 139] = s;
                System.out.println();
            }
            graphics.drawString(s, x, y, 20);
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("DrawPhoneText error:").append(e.toString()).toString());
        }
    }

    /**
     * Draws string id and returns the y just below it: one line gives y + fontHeight + 1, and
     * wrapped text adds fontHeight per line plus a final fontHeight + 1, so three lines from 100
     * end at 100 + 4 * fontHeight + 1.
     */
    final int drawItem(int x, int y, int id, int wrapWidth, int anchor, int color) {
        // A few ids get fixed tweaks: 135 and 136 rise 5 pixels, 26 is red, 11 rises half a line
        // and 73 resets the clip to 240 by 320.
        if (id == 135) {
            y -= 5;
        }
        if (id == 136) {
            y -= 5;
        }
        graphics.setColor(color);
        if (wrapWidth <= 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.setFont(font);
        if (id == 26) {
            graphics.setColor(0xff0000);
        }
        if (id == 11) {
            y -= fontHeight >> 1;
        }
        // Bit 4 of anchor lifts the text by a full line, otherwise bit 2 lifts it by half a line.
        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                y -= fontHeight;
            } else {
                y -= fontHeight >> 1;
            }
        }
        if (id == 73) {
            graphics.setClip(0, 0, 240, 320);
        }
        if (wrapWidth <= 0) {
            String s = main.strings[id];
            // trailing zero bytes and spaces are cut from string 778
            if (id == 778 && s.length() == 13) {
                // The trim only runs when every character is one byte, and it always keeps the
                // first byte: thirteen bytes of "ABC" followed by ten zeros become "ABC".
                byte bytes[] = s.getBytes();
                if (bytes.length == s.length()) {
                    int last = bytes.length - 1;
                    while ((bytes[last] == 0 || bytes[last] == ' ') && last > 0) {
                        last--;
                    }
                    s = new String(bytes, 0, last + 1);
                }
            }
            drawLines(graphics, s, x, y, wrapWidth, anchor);
            y += fontHeight;
            y++;
            return y;
        }
        String lines[];
        lines = main.loadStrings(id, wrapWidth);
        if (lines == null) {
            y += fontHeight;
            y++;
            return y;
        }
        if (lines.length > 0) {
            int count = lines.length;
            for (int n = 0; n < count; n++) {
                // Lines outside the band from -25 to 320 are skipped but still advance y, so the
                // returned position stays correct.
                if (y > -25 && y < 320) {
                    drawLines(graphics, lines[n], x, y, wrapWidth, anchor);
                }
                y += fontHeight;
            }
        }
        y += fontHeight;
        y++;
        return y;
    }

    private static void drawLines(Graphics g, String text, int x, int y, int wrapWidth, int anchor) {
        // Flag 0x20 draws right-aligned and 0x10 horizontally centered, both at the top and
        // without splitting on '|'.
        if ((anchor & 0x20) == 32) {
            g.drawString(text, x, y, 24);
            return;
        }
        if ((anchor & 0x10) == 16) {
            g.drawString(text, x, y, 17);
            return;
        }
        if (wrapWidth <= 0) {
            String rest = text;
            g.getFont();
            int lineHeight = g.getFont().getHeight();
            g.getClipWidth();
            rest.length();
            int lineY = y;
            // '|' separates lines
            if (rest.indexOf('|') != -1) {
                // Each piece is drawn lineHeight + 1 below the previous, so "A|B|C" puts B at y +
                // h + 1 and C at y + 2h + 2; an empty last piece, as in "A|", is not drawn.
                int split = rest.indexOf('|');
                int end = rest.length();
                g.drawString(rest.substring(0, split), x, lineY, 20);
                lineY += lineHeight;
                lineY++;
                for (rest = rest.substring(split + 1, end); rest.indexOf('|') != -1; rest = rest.substring(split + 1, end)) {
                    split = rest.indexOf('|');
                    end = rest.length();
                    g.drawString(rest.substring(0, split), x, lineY, 20);
                    lineY += lineHeight;
                    lineY++;
                }

                if (rest != null && rest.length() > 0) {
                    g.drawString(rest, x, lineY, 20);
                }
            } else {
                g.drawString(rest, x, y, 20);
            }
            return;
        } else {
            g.drawString(text, x, y, 20);
            return;
        }
    }

    static int measureText(byte text[], int offset, int length) {
        String s = new String(text, offset, length);
        return font.stringWidth(s);
    }

    final void drawFrame(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        // The clip covers the box inclusively: x1 10 and x2 20 give a width of 11. Equal
        // coordinates on either axis draw a single line instead of four edges.
        graphics.setClip(x1, y1, (x2 - x1) + 1, (y2 - y1) + 1);
        if (x1 == x2 || y1 == y2) {
            graphics.drawLine(x1, y1, x2, y2);
        } else {
            graphics.drawLine(x1, y1, x2, y1);
            graphics.drawLine(x2, y1, x2, y2);
            graphics.drawLine(x1, y2, x2, y2);
            graphics.drawLine(x1, y1, x1, y2);
        }
    }

    final void fillArea(int x, int y, int width, int height, int fillColor, int borderColor) {
        // Nothing is drawn while GameEngine.checkChecksum9() returns true.
        if (GameEngine.checkChecksum9()) {
            return;
        }
        // The whole area is filled with the border color and, when the colors differ, an area
        // inset by one pixel on each side with the fill color, leaving a one-pixel border.
        graphics.setColor(borderColor);
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        if (borderColor != fillColor) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
    }

    /**
     * Draws part of an image inside clipRect. Both rect and point are changed in place: rect is
     * cut down to clipRect, and when not mirrored point becomes the image's top-left on screen,
     * the rect position minus point.
     */
    final void drawClipped(ImageEntry entry, Rect rect, Sprite point, boolean mirrored) {
        if (!mirrored) {
            point.x = rect.x - point.x;
            point.y = rect.y - point.y;
        }
        // Example: clipRect x 0 width 240 and rect x -10 width 50 leave rect at x 0 width 40.
        int excess = clipRect.x - rect.x;
        if (excess > 0) {
            rect.width -= excess;
            rect.x = clipRect.x;
        }
        if ((rect.x + rect.width) > (clipRect.x + clipRect.width)) {
            rect.width = (clipRect.x + clipRect.width) - rect.x;
        }
        excess = clipRect.y - rect.y;
        if (excess > 0) {
            rect.height -= excess;
            rect.y = clipRect.y;
        }
        if ((rect.y + rect.height) > (clipRect.y + clipRect.height)) {
            rect.height = (clipRect.y + clipRect.height) - rect.y;
        }
        if (rect.width <= 0 || rect.height <= 0) {
            return;
        }
        // set the clip to the part of rect inside clipRect
        boolean visible = false;
        int rx = rect.x;
        int ry = rect.y;
        int cw = rect.width;
        int ch = rect.height;
        if (clipRect.width > 0 && clipRect.height > 0) {
            if (rx < clipRect.x + clipRect.width && ry < clipRect.y + clipRect.height) {
                if (cw == 0) {
                    cw = screenWidth;
                }
                if (ch == 0) {
                    ch = screenHeight;
                }
                if (rx + cw >= clipRect.x && ry + ch >= clipRect.y) {
                    if (rx < clipRect.x) {
                        cw += rx - clipRect.x;
                        rx = 0;
                    }
                    if (ry < clipRect.y) {
                        ch += ry - clipRect.y;
                        ry = 0;
                    }
                    if (rx + cw >= clipRect.x + clipRect.width) {
                        cw -= (rx + cw - (clipRect.x + clipRect.width));
                    }
                    if (ry + ch >= clipRect.y + clipRect.height) {
                        ch -= (ry + ch - (clipRect.y + clipRect.height));
                    }
                    graphics.setClip(rx, ry, cw, ch);
                    visible = true;
                }
            }
        }
        if (!visible) {
            return;
        }
        if (!mirrored) {
            graphics.drawImage(entry.image, point.x, point.y, 20);
        } else {
            // Mirrored drawing copies a region of the clipped rect's size from point, applies
            // transform 2, a horizontal mirror, and places it at the rect's corner.
            graphics.drawRegion(entry.image, point.x, point.y, rect.width, rect.height, 2, rect.x, rect.y, 20);
        }
    }

    static void clearImage(ImageEntry entry) {
        entry.image = null;
    }

    static boolean loadImage(byte data[], int offset, int length, ImageEntry entry) {
        // Null data returns false and leaves entry untouched; on success its width and height are
        // cached from the image.
        if (data == null) {
            return false;
        }
        entry.image = Image.createImage(data, offset, length);
        if (entry.image == null) {
            return false;
        } else {
            entry.width = entry.image.getWidth();
            entry.height = entry.image.getHeight();
            return true;
        }
    }

    public final void stopMusic() {
        // Asks the player to play id -1 with no data; mediaState is reset even without a player.
        if (player != null) {
            player.play(-1, null, 0, 0);
        }
        mediaState = 0;
    }

    final boolean playMusic(int id, byte data[], int length, int mediaType) {
        if (player != null) {
            player.play(id, data, length, mediaType);
            return true;
        } else {
            return false;
        }
    }

    /**
     * mediaState becomes 2 only when load succeeds, yet the result is true whenever a player
     * exists; startLoadedMusic tells the two apart.
     */
    final boolean loadMusic(byte data[], int length, boolean loop, int mediaType) {
        mediaState = 0;
        if (player != null) {
            if (player.load(data, length, loop, mediaType)) {
                mediaState = 2;
            }
            return true;
        } else {
            return false;
        }
    }

    final boolean startLoadedMusic() {
        // Only starts after a successful load; success returns mediaState to 0, so a second call
        // returns false until the next load, while a failed start keeps state 2 for another try.
        if (player != null && mediaState == 2) {
            if (player.start()) {
                mediaState = 0;
                return true;
            }
        }
        return false;
    }

    static int timeMillis() {
        // Truncated to int, so values wrap; subtracting two readings still gives the elapsed time
        // for gaps under about 24 days.
        return (int) System.currentTimeMillis();
    }

    final ImageEntry newImageHolder() {
        return new ImageEntry();
    }

    final Rect newRect() {
        return new Rect();
    }

    final Sprite newPoint() {
        return new Sprite();
    }

    final boolean checkRingtone() {
        // True only when the Ringtone_Impl property equals "true" in any case and an httpURL
        // property exists; that URL is kept for submitScore.
        ringtoneFlag = app.getAppProperty("Ringtone_Impl");
        if (ringtoneFlag == null) {
            return false;
        }
        ringtoneFlag = ringtoneFlag.toLowerCase();
        if (!ringtoneFlag.equals("true")) {
            return false;
        }
        httpUrl = app.getAppProperty("httpURL");
        return httpUrl != null;
    }

    /**
     * Builds a query from four codes, the performance value and the name, keeps it in the static
     * requestUrl, starts a StoreLaunchTask thread and waits one second; false only if building or
     * starting throws.
     */
    final boolean submitScore(byte name[], int codes[], int performance) {
        try {
            String base = httpUrl;
            String query = new StringBuffer().append(base).append("?code=").toString();
            for (int n = 0; n < 4; n++) {
                int code = codes[n];
                if (code >= 0 && code < 5) {
                    // codes 0..4 are sent as they are
                } else if (code >= 5 && code < 11) {
                    code = (code - 5) + 8;
                } else if (code >= 11 && code < 15) {
                    code = (code - 11) + 17;
                } else if (code >= 15 && code < 18) {
                    code = (code - 15) + 24;
                } else if (code >= 18 && code < 22) {
                    code = (code - 18) + 29;
                } else if (code >= 22 && code < 25) {
                    code = (code - 22) + 35;
                }
                // Each code is written with at least two digits: codes 3, 7, 12 and 20 map to 3,
                // 10, 18 and 31 and give "?code=03101831". Values outside 0 to 24 are sent
                // unchanged.
                if (code < 10) {
                    query = new StringBuffer().append(query).append("0").toString();
                }
                query = new StringBuffer().append(query).append("").append(code).toString();
            }

            base = new StringBuffer().append(query).append("&performance=").append(performance).append("&name=").toString();
            // Only the name bytes up to its length are used; after trimming, spaces become
            // underscores so the URL has none.
            int nameLength = DrawCanvas.stringLength(name);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(nameLength);
            stream.write(name, 0, nameLength);
            base = new StringBuffer().append(base).append(stream.toString()).toString();
            base = base.trim();
            base = base.replace(' ', '_');
            requestUrl = base;
            new Thread(new StoreLaunchTask(this)).start();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        } catch (Throwable throwable) {
            return false;
        }
        return true;
    }

    final boolean loadMoreGamesMode() {
        // A missing or unknown property, and plain "wap", end as "off"; "static" stays and
        // "wapstatic" ends as "static". The WAP URI is read for all three recognized values, and
        // the result is true unless the mode is "off".
        moreGamesMode = app.getAppProperty("MoreGames_Impl");
        if (moreGamesMode == null) {
            moreGamesMode = "off";
        } else {
            moreGamesMode = moreGamesMode.toLowerCase();
            if (moreGamesMode.equals("static") || moreGamesMode.equals("wap") || moreGamesMode.equals("wapstatic")) {
                moreGamesUri = app.getAppProperty("MoreGames_WAP_URI");
                if (moreGamesMode.equals("wap")) {
                    moreGamesMode = "off";
                }
                if (moreGamesMode.equals("wapstatic")) {
                    moreGamesMode = "wap";
                    moreGamesMode = "static";
                }
            } else {
                moreGamesMode = "off";
            }
        }
        return !moreGamesMode.equals("off");
    }

    final boolean isWapMode() {
        return moreGamesMode.equals("wap");
    }

    final boolean startDownload() {
        // Starts a UrlLaunchTask thread on this renderer and waits one second; false only if
        // starting it throws.
        try {
            new Thread(new UrlLaunchTask(this)).start();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        } catch (Throwable throwable) {
            return false;
        }
        return true;
    }

    final void readAppVersion(byte buffer[]) {
        // buffer must have room for the version bytes plus a terminating zero; without the
        // property only buffer[0] is zeroed.
        int length = 0;
        String version;
        if ((version = app.getAppProperty("MIDlet-Version")) != null) {
            byte bytes[] = version.getBytes();
            length = bytes.length;
            System.arraycopy(bytes, 0, buffer, 0, length);
        }
        buffer[length] = 0;
    }

    public static void collectGarbage() {
        freeMemoryAfterGc();
    }

    private static long freeMemoryAfterGc() {
        // Collects garbage and reads free memory between two 100 ms sleeps; an interrupt skips the
        // rest and may return 0.
        long free;
        free = 0L;
        try {
            System.gc();
            Thread.currentThread();
            Thread.sleep(100L);
            free = Runtime.getRuntime().freeMemory();
            Thread.currentThread();
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }
        return free;
    }

    public final int estimateFreeMemory() {
        // Narrows from below toward the free memory left after a collection, moving low to the
        // midpoint until the gap is at most 100: with 1000 free, probes 500, 750, 875 and 937 are
        // taken and 937 is returned.
        freeMemoryAfterGc();
        int high = (int) Runtime.getRuntime().freeMemory();
        int low = 0;
        int probe = 0;
        do {
            if (high - low <= 100) {
                break;
            }
            try {
                low = probe = (high + low) / 2;
            } catch (OutOfMemoryError outofmemoryerror) {
                high = probe;
            }
        } while (true);
        return probe;
    }

    static void yieldThread() {
        try {
            Thread.currentThread();
            Thread.sleep(10L);
        } catch (Throwable throwable) {
        }
    }


    main app;

    int screenWidth;
    int screenHeight;
    Rect clipRect;
    int keyMap[][];
    int keyMapCount;

    public static final Font font;
    public static final int fontHeight;
    public static String requestUrl;
    /**
     * Target of all drawing; nothing here assigns it except to null.
     */
    public Graphics graphics;
    /**
     * 0 when idle, 2 after loadMusic succeeded and before startLoadedMusic starts it.
     */
    public int mediaState;
    private MusicPlayer player;
    private String ringtoneFlag;
    private String httpUrl;

    private String moreGamesMode;
    String moreGamesUri;

    static {
        // Face 0, style 0 and size 8 are the system face, plain style and small size; the height
        // is cached once.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        requestUrl = null;
    }
}
