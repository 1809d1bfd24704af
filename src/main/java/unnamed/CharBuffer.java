/*
 * Builds text in place in a char array that grows as needed. Appends copy chars straight into the
 * array, format fills a template into a new buffer, and Effects reads chars and length directly to
 * map, measure and draw text.
 */
package unnamed;

/**
 * Growable text held as chars. length is the used part; setChar may write past it without
 * changing it, so callers set the length afterwards.
 */
public final class CharBuffer {
    public char[] chars;
    public short length;

    public CharBuffer() {
        this(16, 0);
    }

    public CharBuffer(String text) {
        this(text.length() + 1, 0);
        append(text);
    }

    public CharBuffer(int capacity, int length) {
        // A zero or negative capacity still gets one slot, so the doubling in ensure has something
        // to double.
        this.chars = new char[capacity > 0 ? capacity : 1];
        // Length is kept as a short, so it holds at most 32767.
        this.length = (short) length;
    }

    private void ensure(int size) {
        if (size > this.chars.length) {
            // The array at least doubles, so a run of appends copies only a few times; for
            // example, a 16-char array that must hold 20 grows to 32.
            char[] grown = new char[Math.max(size, this.chars.length << 1)];
            System.arraycopy(this.chars, 0, grown, 0, this.chars.length);
            this.chars = grown;
        }
    }

    public final void setChar(int index, char c) {
        ensure(index + 1);
        this.chars[index] = c;
    }

    public final char charAt(int index) {
        return this.chars[index];
    }

    public final void setLength(int length) {
        ensure(length);
        this.length = (short) length;
    }

    public final CharBuffer append(CharBuffer text) {
        int start = this.length;
        setLength(start + text.length);
        System.arraycopy(text.chars, 0, this.chars, start, text.length);
        return this;
    }

    public final CharBuffer append(String text) {
        int start = this.length;
        setLength(start + text.length());
        text.getChars(0, text.length(), this.chars, start);
        return this;
    }

    public final CharBuffer append(int value) {
        return append(String.valueOf(value));
    }

    /** Puts text in front of this buffer's contents. */
    public final CharBuffer prepend(CharBuffer text) {
        int old = this.length;
        setLength(old + text.length);
        // The old contents move right first to make room at the front; arraycopy copies
        // overlapping ranges as if through a temporary array, so nothing is overwritten.
        System.arraycopy(this.chars, 0, this.chars, text.length, old);
        System.arraycopy(text.chars, 0, this.chars, 0, text.length);
        return this;
    }

    /**
     * Fills this template into a new buffer: a backslash and a base-36 digit insert that argument,
     * two backslashes give one.
     */
    public final CharBuffer format(CharBuffer[] args) {
        CharBuffer out = new CharBuffer(this.length + 16, 0);
        for (int i = 0; i < this.length; i++) {
            char c = this.chars[i];
            // A backslash that is the last char has no digit after it and is copied as is.
            if (c == '\\' && i + 1 < this.length) {
                c = this.chars[++i];
                if (c != '\\') {
                    // For example, the template "Lap \0 of \1" with the arguments "2" and "3"
                    // gives "Lap 2 of 3".
                    out.append(args[Character.digit(c, 36)]);
                    continue;
                }
            }
            // setChar does not move the length, so each copied char is followed by a length
            // increase.
            out.setChar(out.length, c);
            out.setLength(out.length + 1);
        }
        return out;
    }

    public final CharBuffer withNumber(int value) {
        return withNumber(String.valueOf(value));
    }

    public final CharBuffer withNumber(String value) {
        // The value becomes argument 0, so it fills every \0 in this template.
        return format(new CharBuffer[]{new CharBuffer(value)});
    }

    public final CharBuffer snapshot() {
        CharBuffer copy = new CharBuffer(this.length + 1, 0);
        // The copy has its own array, so later edits to either buffer leave the other unchanged.
        return copy.append(this);
    }

    public final String toString() {
        return new String(this.chars, 0, this.length);
    }
}
