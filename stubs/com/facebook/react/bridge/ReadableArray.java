// Stand-in for React Native's ReadableArray: an array handed in from the JavaScript side.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  ReadableType getType(int index);

  boolean getBoolean(int index);

  int getInt(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  java.util.List<Object> toArrayList();
}
