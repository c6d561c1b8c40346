// Stand-in for React Native's font manager: family name to Typeface, where text looks fonts up.
package unnamed;

import android.graphics.Typeface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FontRegistry {
  public static final FontRegistry instance = new FontRegistry();

  public final Map<String, Typeface> fonts = new ConcurrentHashMap<>();

  private FontRegistry() {}
}
