// Stand-in for React Native's root view: the view an activity shows for one JavaScript component.
// Nothing is rendered into it, since the JavaScript side can't run on the JVM.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private final String moduleName;

  public ReactRootView(Context context, String moduleName) {
    super(context);
    this.moduleName = moduleName;
  }

  public String getJSModuleName() {
    return moduleName;
  }
}
