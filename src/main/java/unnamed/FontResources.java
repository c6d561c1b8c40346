package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;

/** Loads font resources. */
public final class FontResources {
    private FontResources() {}

    /** The font resource [id], or null when it can't be loaded. */
    public static Typeface loadFont(Context context, int id, TypedValue value, int style,
            Object callback, boolean fromLayout, boolean cachedOnly) {
        try {
            return context.getResources().getFont(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
