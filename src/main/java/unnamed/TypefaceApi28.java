package unnamed;

import android.graphics.Typeface;

/** A font family at a given weight (API 28). */
public final class TypefaceApi28 {
    private TypefaceApi28() {}

    public static Typeface withWeight(Typeface family, int weight) {
        return Typeface.create(family, weight, false);
    }

    /** Titles are bold. */
    public static Typeface titleFace(Typeface family) {
        return withWeight(family, 700);
    }

    /** Buttons are semi-bold. */
    public static Typeface buttonFace(Typeface family) {
        return withWeight(family, 600);
    }

    /** Subtitles and body text are medium. */
    public static Typeface subtitleFace(Typeface family) {
        return withWeight(family, 500);
    }
}
