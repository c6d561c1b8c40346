// Stand-in for React Native's DefaultReactHostDelegate: what a host is built from, above all the
// packages whose native modules it creates.
package com.facebook.react.defaults;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.runtime.hermes.HermesInstance;
import java.util.List;
import unnamed.DelegateFactory;
import unnamed.DelegateHook;

public final class DefaultReactHostDelegate {
  private final List<?> reactPackages;

  public DefaultReactHostDelegate(String jsMainModulePath, JSBundleLoader jsBundleLoader,
      List<?> reactPackages, HermesInstance jsRuntimeFactory, DelegateHook hook,
      DelegateFactory factory) {
    this.reactPackages = reactPackages;
  }

  public List<?> getReactPackages() {
    return reactPackages;
  }
}
