// Stand-in for React Native's WritableArray: an array a native module builds for the JavaScript side.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushInt(int value);

  void pushString(String value);

  void pushMap(ReadableMap value);
}
