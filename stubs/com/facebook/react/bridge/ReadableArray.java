// Stand-in for React Native's ReadableArray: an array handed in from the JavaScript side.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  int getInt(int index);

  String getString(int index);

  ReadableMap getMap(int index);

  java.util.List<Object> toArrayList();
}
