// Stand-in for React Native's feature flag set for the new architecture.
package unnamed;

public final class FeatureFlagSet extends BaseFeatureFlagSet {
  public FeatureFlagSet(int variant) {
    super(variant);
  }
}
