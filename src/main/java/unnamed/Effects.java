package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The text system: the current font (made by makeFont from a font's character map and
 * its style bytes, drawn with the lcdui system fonts), the graphics it draws on, and the string
 * table of the chosen language (resource 177 lists the languages and their tables).
 */
public final class Effects {
    public static MIDlet app;
    public static Graphics graphics;
    /**
     * The layout makeFont gives: [0] the Font, [1] the RGB as an Integer, [2] the char map; the
     * draw methods cast each slot.
     */
    public static Object[] font;
    public static short[] tableIds = new short[0];
    public static String[] names = new String[0];
    public static int language;
    public static int mode;
    public static String[] strings = new String[0];

    public static final void setApp(MIDlet midlet) {
        app = midlet;
    }

    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    public static final void log(String message, int level) {
        System.out.println(level + " " + message);
    }

    /** Reads the text set-up: a language count, then per language its table id and its name. */
    public static final void readLanguages(byte[] setup) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(setup));
            // A signed byte, so at most 127 languages.
            int count = in.readByte();
            // Both arrays are replaced before reading, so a set-up cut short leaves its later
            // tables 0 and names null.
            tableIds = new short[count];
            names = new String[count];
            for (int i = 0; i < count; i++) {
                tableIds[i] = in.readShort();
                names[i] = in.readUTF();
            }
        } catch (IOException ignored) {
        }
    }

    public static final void setFont(Object arg) {
        font = (Object[]) arg;
    }

    /** A font from its character map (pairs of a char and the char shown for it) and its bytes: face, style, size, red, green, blue. */
    public static final Object makeFont(CharBuffer charMap, byte[] spec) {
        // Masking with 0xff undoes Java's signed bytes: 0xff, 0xcc, 0x00 give 0xffcc00, not a
        // negative colour.
        return new Object[]{Font.getFont(spec[0], spec[1], spec[2]),
                new Integer((spec[3] & 0xff) << 16 | (spec[4] & 0xff) << 8 | spec[5] & 0xff), charMap};
    }

    public static final Font currentFont() {
        return (Font) font[0];
    }

    /** The row height of the current font. */
    public static final int getRowHeight() {
        return currentFont().getHeight();
    }

    /** The gap between rows. */
    public static final int getRowGap() {
        return 0;
    }

    public static final String shown(CharBuffer text, int start, int end) {
        CharBuffer map = (CharBuffer) font[2];
        char[] chars = new char[end - start];
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // The first matching pair wins, a char with no pair is shown as itself, and an odd
            // last char of the map is never read.
            for (int k = 0; k + 1 < map.length; k += 2) {
                if (map.charAt(k) == c) {
                    c = map.charAt(k + 1);
                    break;
                }
            }
            chars[i - start] = c;
        }
        return new String(chars);
    }

    public static final void drawText(CharBuffer text, int x, int y, int anchor) {
        drawString(shown(text, 0, text.length), x, y, anchor);
    }

    public static final void drawString(String text, int x, int y, int anchor) {
        // lcdui drawString needs one horizontal and one vertical anchor and rejects VCENTER, so
        // missing parts default to LEFT and TOP, and VCENTER gives way to TOP.
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.setFont(currentFont());
        graphics.setColor(((Integer) font[1]).intValue());
        graphics.drawString(text, x, y, anchor);
    }

    public static final int measureText(CharBuffer text) {
        return currentFont().stringWidth(shown(text, 0, text.length));
    }

    /**
     * Breaks text into rows no wider than maxWidth, at spaces and at every separator char. rows[0]
     * gets the row count and rows[1..] the index of each row's first char.
     */
    public static final void layoutChars(CharBuffer text, short[] rows, int maxWidth, short separator) {
        int count = 0;
        int start = 0;
        // rows[0] holds the count, so rows of length 4 take at most 3 rows; any text left after
        // them is not laid out.
        while (count < rows.length - 1) {
            rows[++count] = (short) start;
            // The row ends at the last space that fits, at a separator or at the end of the text.
            int end = -1;
            // i runs to text.length inclusive, so the end of the text always ends a row.
            for (int i = start; i <= text.length; i++) {
                if (i == text.length || text.charAt(i) == separator || text.charAt(i) == ' ') {
                    // Before any break is found (end -1) the first word is kept even when wider
                    // than maxWidth, so every row advances.
                    if (end != -1 && currentFont().stringWidth(shown(text, start, i)) > maxWidth) {
                        break;
                    }
                    end = i;
                    if (i == text.length || text.charAt(i) == separator) {
                        break;
                    }
                }
            }
            if (end >= text.length) {
                break;
            }
            // Skips the space or separator that ended the row.
            start = end + 1;
        }
        // Empty text gives one row starting at 0.
        rows[0] = (short) count;
    }

    /** Draws count rows from rows[first], one under the other. */
    public static final void drawChars(CharBuffer text, short[] rows, int first, int count, int x, int y, int anchor) {
        for (int i = first; i < first + count; i++) {
            // rows[i + 1] is the next row's start only while i is below the count; the last row
            // ends at the text's end.
            int end = i < rows[0] ? rows[i + 1] : text.length;
            int stop = rows[i];
            // A '|' cuts the row there; trim then drops the space left at the break.
            while (stop < end && text.charAt(stop) != '|') {
                stop++;
            }
            drawString(shown(text, rows[i], stop).trim(), x, y, anchor);
            y += getRowHeight() + getRowGap();
        }
    }

    /** The string table of a language: UTF-8 text, a line "id=text" for each string. */
    public static final void loadLanguage(int lang) {
        language = lang;
        CharBuffer table = GameCanvas.getInstance().archive.getCharBuffer(tableIds[lang]);
        // Ids must lie in 0..255; a line with no '=', or with '=' first, is skipped.
        String[] read = new String[256];
        int start = 0;
        for (int i = 0; i <= table.length; i++) {
            if (i == table.length || table.charAt(i) == '\n') {
                String line = new String(table.chars, start, i - start);
                int split = line.indexOf('=');
                if (split > 0) {
                    // The text runs untrimmed up to the '\n', so a '\r' before it stays in the
                    // string.
                    read[Integer.parseInt(line.substring(0, split).trim())] = line.substring(split + 1);
                }
                start = i + 1;
            }
        }
        // Swapped in only once the table is parsed; until then strings holds the old table.
        strings = read;
    }

    public static final void setMode(int value) {
        mode = value;
    }

    /** The language to lay out: the given one while a table exists for it, else -1. */
    public static final int checkLanguage(int lang) {
        if (lang >= 0 && lang < tableIds.length) {
            return lang;
        }
        return -1;
    }

    public static final int getLanguage() {
        return language;
    }

    public static final CharBuffer placeBuffer(int lang, int id, CharBuffer out) {
        // lang is not read: the text comes from the language loaded last.
        return wrapBuffer(id, out);
    }

    public static final CharBuffer wrapBuffer(int id, CharBuffer out) {
        // Cleared first; an id out of range or missing from the table gives an empty buffer.
        out.setLength(0);
        if (id >= 0 && id < strings.length && strings[id] != null) {
            out.append(strings[id]);
        }
        return out;
    }
}
