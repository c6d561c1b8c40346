// Stand-in for a React Native host delegate factory; the JavaScript runtime it would serve can't run.
package unnamed;

public final class DelegateFactory {
  public DelegateFactory(int kind) {}
}
