// Stand-in for React Native's Hermes runtime factory. Hermes is native code and is not rebuilt.
package com.facebook.react.runtime.hermes;

public final class HermesInstance {
  public HermesInstance(Object hybridData) {}

  public static Object initHybrid(boolean allocInOldGenBeforeTTI) {
    return new Object();
  }
}
