package com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String / text utilities.
 */
public final class TextUtil {

    /**
     * A break character may overhang maxWidth in wrapText. Any other character forces a new line
     * before it.
     */
    private static final char[] BREAK_CHARS = {
        ':', ',', '.', '?', '!', ' ', ';', // Latin
        '\uFF0C',  // ， (U+FF0C fullwidth comma)
        '\u3002',  // 。 (U+3002 ideographic full stop)
        '\uFF1F',  // ？ (U+FF1F fullwidth question mark)
        '\uFF01',  // ！ (U+FF01 fullwidth exclamation mark)
        '\uFF1B',  // ； (U+FF1B fullwidth semicolon)
        '\u3001'   // 、 (U+3001 ideographic comma)
    };

    /**
     * Read a line ending in \n from an input stream, dropping \r.
     * Returns null at end of stream and "x" on error.
     */
    public static String readLine(InputStream in) {
        // This stays null only when end of stream comes before any byte other than '\r'.
        String line = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int nextByte;
            // Reading stops at '\n' or at end of stream. The '\n' is consumed but not kept.
            while ((nextByte = in.read()) != -1 && nextByte != 10) {  // 10 = '\n'
                if (nextByte != 13) {  // 13 = '\r'
                    bytes.write(nextByte);
                }
            }
            bytes.close();
            byte[] lineBytes;
            // A bare "\n" or "\r\n" returns "", so callers can tell an empty line from end of
            // stream.
            if ((lineBytes = bytes.toByteArray()).length > 0) {
                // decodeUtf returns null on malformed bytes, so null can also come back before end
                // of stream.
                line = decodeUtf(lineBytes);
            } else if (nextByte != -1) {
                line = "";
            }
        } catch (Exception e) {
            line = "x";
        }
        return line;
    }

    /**
     * Decode modified-UTF-8 byte array via DataInputStream.readUTF().
     * Returns null on error.
     */
    private static String decodeUtf(byte[] bytes) {
        if (bytes == null) return null;
        try {
            int len = bytes.length;
            // readUTF needs a two-byte big-endian length first, so one is built in front of the
            // data. For example, 300 bytes gives the prefix 0x01, 0x2C.
            byte[] buf = new byte[len + 2];
            buf[0] = (byte) (len >>> 8);
            buf[1] = (byte) len;
            System.arraycopy(bytes, 0, buf, 2, len);
            return new DataInputStream(new ByteArrayInputStream(buf)).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Word-wrap text to fit within maxWidth pixels.
     * '^', '\n' and '|' force a line break; '[', ']' and '~' take no width.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer curLine = new StringBuffer();
        int lineWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = font.charWidth(c);

            // Markup characters don't count toward width
            if (c == '[' || c == ']' || c == '~') charWidth = 0;
            // Hard-break characters take no width. Below they end the line and are not appended.
            if (c == '^' || c == '\n' || c == '|') charWidth = 0;

            if (c == '^' || c == '\n' || c == '|') {
                // Hard line break
                lines.addElement(curLine.toString());
                curLine = new StringBuffer();
                lineWidth = 0;
            } else {
                lineWidth += charWidth;
                // Once the running width reaches maxWidth, the line is flushed before c, and the
                // new line starts with c's width. A break character stays on the full line
                // instead.
                if (lineWidth >= maxWidth && !isBreakChar(c)) {
                    lines.addElement(curLine.toString());
                    curLine = new StringBuffer();
                    lineWidth = charWidth;
                }
                curLine.append(c);
            }
        }

        // Only a trailing empty line is dropped. Empty lines from back-to-back hard breaks are
        // kept.
        if (curLine.length() > 0) {
            lines.addElement(curLine.toString());
        }

        String[] result = new String[lines.size()];
        for (int ii = 0; ii < result.length; ii++) {
            result[ii] = (String) lines.elementAt(ii);
        }
        return result;
    }

    private static final boolean isBreakChar(char c) {
        for (int i = BREAK_CHARS.length - 1; i >= 0; i--) {
            if (c == BREAK_CHARS[i]) return true;
        }
        return false;
    }

    /**
     * Replace the first occurrence of a 2-char token in a string.
     * Example: replaceToken("Hello %s", "%s", "World") → "Hello World"
     */
    public static String replaceToken(String text, String token, String replacement) {
        int idx = text.indexOf(token);
        // indexOf gives -1 when the token is absent, and the text is then returned unchanged.
        if (idx <= -1) return text;

        StringBuffer sb = new StringBuffer();
        if (idx > 0) sb.append(text.substring(0, idx));
        sb.append(replacement);
        // Exactly two characters are always skipped, so the token must be two characters long.
        sb.append(text.substring(idx + 2));
        return sb.toString();
    }
}
