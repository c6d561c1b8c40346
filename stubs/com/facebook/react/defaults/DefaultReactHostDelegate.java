// Stand-in for React Native's DefaultReactHostDelegate: what a host is built from, above all the
// packages whose native modules it creates.
package com.facebook.react.defaults;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.runtime.hermes.HermesInstance;
import java.util.List;
import unnamed.DelegateFactory;
import unnamed.DelegateHook;

public final class DefaultReactHostDelegate {
  private final String jsMainModulePath;
  private final JSBundleLoader jsBundleLoader;
  private final List<?> reactPackages;

  public DefaultReactHostDelegate(String jsMainModulePath, JSBundleLoader jsBundleLoader,
      List<?> reactPackages, HermesInstance jsRuntimeFactory, DelegateHook hook,
      DelegateFactory factory) {
    this.jsMainModulePath = jsMainModulePath;
    this.jsBundleLoader = jsBundleLoader;
    this.reactPackages = reactPackages;
  }

  public String getJsMainModulePath() {
    return jsMainModulePath;
  }

  public JSBundleLoader getJsBundleLoader() {
    return jsBundleLoader;
  }

  public List<?> getReactPackages() {
    return reactPackages;
  }
}
