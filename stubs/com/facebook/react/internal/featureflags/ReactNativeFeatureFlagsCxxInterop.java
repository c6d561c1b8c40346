// Stand-in for React Native's feature flag interop: keeps the flag set the app overrides with.
package com.facebook.react.internal.featureflags;

import unnamed.BaseFeatureFlagSet;

public final class ReactNativeFeatureFlagsCxxInterop {
  public static volatile BaseFeatureFlagSet overrides;

  private ReactNativeFeatureFlagsCxxInterop() {}

  public static void override(BaseFeatureFlagSet provider) {
    overrides = provider;
  }
}
