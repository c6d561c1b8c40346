// Stand-in for React Native's ComponentFactory: the native renderer's component table, not rebuilt.
package com.facebook.react.fabric;

public final class ComponentFactory {
  public boolean registered;
}
