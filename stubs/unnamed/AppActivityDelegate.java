// Stand-in for React Native's DefaultReactActivityDelegate, the delegate the app's activity uses.
package unnamed;

import android.app.Activity;

public class AppActivityDelegate extends ActivityDelegate {
  public AppActivityDelegate(Activity activity, String mainComponentName) {
    super(activity, mainComponentName);
  }
}
