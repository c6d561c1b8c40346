// Stand-in for React Native's old ReactNativeHost, which the app does not support.
package unnamed;

public interface NativeHostHandle {}
