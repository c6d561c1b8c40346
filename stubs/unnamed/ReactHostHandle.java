// Stand-in for React Native's ReactHost: what the application hands its activities.
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.facebook.react.bridge.ReactContext;

/**
 * Declares far fewer members than React Native's ReactHost interface.
 */
public interface ReactHostHandle {
  ReactContext getCurrentReactContext();

  View createRootView(Activity activity, String moduleName);

  void onHostResume(Activity activity);

  void onHostPause(Activity activity);

  void onHostDestroy(Activity activity);

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
