// Stand-in for a React Native host delegate hook; the JavaScript runtime it would serve can't run.
package unnamed;

public final class DelegateHook {
  public DelegateHook(int kind) {}
}
