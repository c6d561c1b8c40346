// Stand-in for React Native's ReactHostImpl: builds one ReactApplicationContext for the
// application with the native modules of every package its delegate holds, and follows the
// activity: resume makes it the context's current activity, pause and destroy clear it, activity
// results and new intents go to the context's ActivityEventListeners. The JavaScript runtime
// can't run on the JVM and is not started.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactHostDelegate;
import com.facebook.react.fabric.ComponentFactory;
import unnamed.ModulePackage;
import unnamed.ReactHostHandle;

public final class ReactHostImpl implements ReactHostHandle {
  private final ReactApplicationContext reactContext;

  public ReactHostImpl(Context context, DefaultReactHostDelegate delegate,
      ComponentFactory componentFactory) {
    reactContext = new ReactApplicationContext(context);
    for (Object reactPackage : delegate.getReactPackages()) {
      for (NativeModule module : ((ModulePackage) reactPackage).createNativeModules(reactContext)) {
        reactContext.addNativeModule(module);
      }
    }
  }

  @Override
  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  @Override
  public View createRootView(Activity activity, String moduleName) {
    return new ReactRootView(activity, moduleName);
  }

  @Override
  public void onHostResume(Activity activity) {
    reactContext.setCurrentActivity(activity);
  }

  @Override
  public void onHostPause(Activity activity) {
    clearActivity(activity);
  }

  @Override
  public void onHostDestroy(Activity activity) {
    clearActivity(activity);
  }

  private void clearActivity(Activity activity) {
    if (reactContext.getCurrentActivity() == activity) reactContext.setCurrentActivity(null);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data);
  }

  @Override
  public void onNewIntent(Intent intent) {
    reactContext.onNewIntent(intent);
  }
}
