// Stand-in for React Native's ReactContext: the application context the native modules share,
// with the current activity, its activity event listeners and the modules by name.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /**
   * Listeners sit in a list, so one added twice hears each event twice. React Native keeps them in
   * a set, which holds each listener once.
   */
  private final CopyOnWriteArrayList<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    listeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : listeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener listener : listeners) {
      listener.onNewIntent(intent);
    }
  }

  public void addNativeModule(NativeModule module) {
    modules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public Map<String, NativeModule> getNativeModules() {
    return modules;
  }
}
