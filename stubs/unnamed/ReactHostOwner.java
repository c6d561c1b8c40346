// Stand-in for React Native's ReactApplication: an application that owns the React host.
package unnamed;

public interface ReactHostOwner {
  ReactHostHandle getReactHost();

  NativeHostHandle getReactNativeHost();
}
