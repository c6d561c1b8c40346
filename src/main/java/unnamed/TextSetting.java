package unnamed;

/** How a text's glyphs are fitted to its set length. */
public enum TextSetting {
    spacing,
    spacingAndGlyphs;

    /** The setting with this name; any other name throws IllegalArgumentException. */
    public static TextSetting parse(String value) {
        return valueOf(value);
    }
}
