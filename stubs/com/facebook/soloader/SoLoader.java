// Stand-in for SoLoader, React Native's native library loader. No native library can be loaded on
// the JVM, so init does nothing.
package com.facebook.soloader;

import android.content.Context;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import java.io.IOException;

public final class SoLoader {
  public static OpenSourceMergedSoMapping o;

  private SoLoader() {}

  public static void init(Context context, int flags) throws IOException {
  }
}
