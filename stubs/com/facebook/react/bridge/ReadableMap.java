// Stand-in for React Native's ReadableMap: a map handed in from the JavaScript side.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  ReadableType getType(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  java.util.Map<String, Object> toHashMap();
}
