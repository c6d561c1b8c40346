// Stand-in for React Native's Arguments: builds the maps and arrays passed across the bridge, here
// plain Java collections. A writable map or array is also readable, so what a caller builds can be
// handed in.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Arguments {
  private Arguments() {}

  /**
   * React Native's createMap and createArray give containers backed by native code. This stub
   * gives plain Java collections, so it runs on the JVM without a native library.
   */
  public static WritableMap createMap() {
    return new PlainMap();
  }

  public static WritableArray createArray() {
    return new PlainArray();
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  static final class PlainMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public ReadableType getType(String name) { return ReadableType.of(values.get(name)); }
    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    @Override
    public Map<String, Object> toHashMap() {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), plain(e.getValue()));
      return out;
    }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override public String toString() { return toHashMap().toString(); }
  }

  static final class PlainArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override
    public List<Object> toArrayList() {
      List<Object> out = new ArrayList<>();
      for (Object value : values) out.add(plain(value));
      return out;
    }

    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }

    @Override public String toString() { return toArrayList().toString(); }
  }
}
