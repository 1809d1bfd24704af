package unnamed;

/** The languages that the text set-up (resource 177) lists. */
public final class Language {

    /** The name of language index, in that language. */
    public static final CharBuffer getName(int index, int unused, CharBuffer out) {
        // A null out gets a new buffer.
        if (out == null) {
            out = new CharBuffer();
        }
        out.setLength(0);
        // An index past the listed languages gives an empty name.
        if (index < Effects.names.length) {
            out.append(Effects.names[index]);
        }
        return out;
    }

    public static final void select(int index) {
        // index must be below the number of tables readLanguages found.
        Effects.loadLanguage(index);
    }
}
