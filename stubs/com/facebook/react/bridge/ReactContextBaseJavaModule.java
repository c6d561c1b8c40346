// Stand-in for React Native's ReactContextBaseJavaModule: the base of the native modules.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext context) {}
}
