// Stand-in for React Native's DefaultComponentsRegistry: registers the default components on a
// factory, which here keeps only that it was registered.
package com.facebook.react.defaults;

import com.facebook.react.fabric.ComponentFactory;

public final class DefaultComponentsRegistry {
  private DefaultComponentsRegistry() {}

  public static void register(ComponentFactory componentFactory) {
    componentFactory.registered = true;
  }
}
