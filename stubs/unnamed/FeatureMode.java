// Stand-in for React Native's feature flag mode: which flag set the app overrides with.
package unnamed;

public enum FeatureMode {
  DEFAULT,
  NEW_ARCHITECTURE,
  ALTERNATE;

  public static FeatureMode current = DEFAULT;
}
