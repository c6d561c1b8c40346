// Stand-in for a React Native library's package, one of three (not rebuilt here): it adds no native
// modules and no views.
package unnamed;

public final class MultiPackage extends CorePackage {
  public MultiPackage(int variant) {}
}
