// Stand-in for a React Native library's package, one of two variants (not rebuilt here): it adds no
// native modules and no views.
package unnamed;

public final class VariantPackage extends CorePackage {
  public VariantPackage(int variant) {}
}
