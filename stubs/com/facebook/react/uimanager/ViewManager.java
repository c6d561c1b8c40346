// Stand-in for React Native's ViewManager: creates the native view for one kind of JavaScript
// component.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReactContext;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  public abstract T createViewInstance(ReactContext context);
}
