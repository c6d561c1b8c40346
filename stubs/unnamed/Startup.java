// Stand-in for React Native's native entry point startup; native code can't load on the JVM.
package unnamed;

public final class Startup {
  private Startup() {}

  public static void run() {}
}
