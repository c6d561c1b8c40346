/*
 * Hosts the React component named "DalsaLia" by passing that name to the activity delegate it
 * creates.
 */
package com.dalsalia;

import unnamed.ActivityDelegate;
import unnamed.AppActivityDelegate;
import unnamed.ReactHostActivity;

public final class MainActivity extends ReactHostActivity {

  public String getMainComponentName() {
    return "DalsaLia";
  }

  @Override
  public ActivityDelegate createReactActivityDelegate() {
    return new AppActivityDelegate(this, getMainComponentName());
  }
}
