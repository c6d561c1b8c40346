// Stand-in for React Native's WritableArray: an array a native module builds for the JavaScript side.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushNull();

  void pushBoolean(boolean value);

  void pushInt(int value);

  void pushDouble(double value);

  void pushString(String value);

  void pushArray(ReadableArray value);

  void pushMap(ReadableMap value);
}
