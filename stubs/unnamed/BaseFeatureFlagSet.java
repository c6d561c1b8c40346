// Stand-in for React Native's default feature flag set.
package unnamed;

public class BaseFeatureFlagSet {
  public BaseFeatureFlagSet(int variant) {}
}
