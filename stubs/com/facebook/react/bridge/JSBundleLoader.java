// Stand-in for React Native's JSBundleLoader, which reads the JavaScript bundle. The
// JavaScript side can't run on the JVM, so the bundle is never loaded here.
package com.facebook.react.bridge;

import android.content.Context;

public final class JSBundleLoader {
  public static final Companion Companion = new Companion();

  private JSBundleLoader() {}

  public static final class Companion {
    private Companion() {}

    public JSBundleLoader createAssetLoader(Context context, String assetUrl, boolean loadSynchronously) {
      return new JSBundleLoader();
    }
  }
}
