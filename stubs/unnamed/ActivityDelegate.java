// Stand-in for React Native's ReactActivityDelegate: sets the activity's root view for its
// component name from the application's host and forwards the activity's lifecycle to the host.
package unnamed;

import android.app.Activity;
import android.content.Intent;

public class ActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  private ReactHostHandle host() {
    return ((ReactHostOwner) activity.getApplication()).getReactHost();
  }

  public void onCreate() {
    activity.setContentView(host().createRootView(activity, mainComponentName));
  }

  public void onResume() {
    host().onHostResume(activity);
  }

  public void onPause() {
    host().onHostPause(activity);
  }

  public void onDestroy() {
    host().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    host().onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    host().onNewIntent(intent);
  }
}
