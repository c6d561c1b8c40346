// Stand-in for React Native's main package (its core modules and views, not rebuilt here): it adds
// no native modules and no views.
package unnamed;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Collections;
import java.util.List;

public class CorePackage implements ModulePackage {
  public CorePackage() {}

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
