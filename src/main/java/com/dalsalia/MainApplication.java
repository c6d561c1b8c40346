/*
 * Prepares the app process and supplies the React host. onCreate enables right-to-left layout,
 * registers a bundled font, initializes SoLoader, applies the feature-flag set chosen by
 * FeatureMode, then runs Startup and marks StartupState ready. createReactHost builds one host
 * from the listed packages, the asset bundle and a Hermes runtime, and keeps it in ReactHostCache
 * for reuse.
 */
package com.dalsalia;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import app.dalsalia.secure.SecureStorePackage;
import app.dalsalia.usage.ScreenTimePackage;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.defaults.DefaultComponentsRegistry;
import com.facebook.react.defaults.DefaultReactHostDelegate;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.hermes.HermesInstance;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;

import unnamed.BaseFeatureFlagSet;
import unnamed.CorePackage;
import unnamed.DelegateFactory;
import unnamed.DelegateHook;
import unnamed.ErrorUtil;
import unnamed.FeatureFlagSet;
import unnamed.FeatureMode;
import unnamed.FontRegistry;
import unnamed.FontResources;
import unnamed.IndexedSupplier;
import unnamed.MultiPackage;
import unnamed.NativeHostHandle;
import unnamed.ReactHostCache;
import unnamed.ReactHostHandle;
import unnamed.ReactHostOwner;
import unnamed.Startup;
import unnamed.StartupState;
import unnamed.VariantPackage;

public final class MainApplication extends Application implements ReactHostOwner {

  /**
   * Kotlin's lazy computes its value once, on the first getValue call, and returns that same
   * object afterwards; what the supplier yields is decided by IndexedSupplier.
   */
  private final Lazy reactHostDelegate = LazyKt.lazy(new IndexedSupplier(5, this));

  private static final ReactHostHandle createReactHost(MainApplication mainApplication) {
    Context applicationContext = mainApplication.getApplicationContext();
    ArrayList packages = new ArrayList<>(Arrays.asList(
        new CorePackage(),
        new VariantPackage(0),
        new VariantPackage(1),
        new MultiPackage(0),
        new MultiPackage(2),
        new MultiPackage(1),
        new SvgPackage()));
    packages.add(new ScreenTimePackage());
    packages.add(new SecureStorePackage());

    DelegateHook hook = new DelegateHook(1);

    // A host already stored in ReactHostCache.host is returned as is, so only the first call
    // reaches the delegate and host construction below.
    ReactHostImpl reactHost = ReactHostCache.host;
    if (reactHost != null) return reactHost;

    String bundleAssetName = "index.android.bundle";

    DefaultReactHostDelegate delegate = new DefaultReactHostDelegate(
        "index",
        JSBundleLoader.Companion.createAssetLoader(
            applicationContext,
            ("assets://") + bundleAssetName,
            true),
        packages,
        new HermesInstance(HermesInstance.initHybrid(false)),
        hook,
        new DelegateFactory(10));

    ComponentFactory componentFactory = new ComponentFactory();
    // Default Fabric components are registered on the factory before it is handed to the host.
    DefaultComponentsRegistry.register(componentFactory);

    // The assignment caches the new host in the same expression that returns it.
    return ReactHostCache.host = new ReactHostImpl(
        applicationContext,
        delegate,
        componentFactory);
  }

  public static ReactHostHandle provideReactHost(MainApplication mainApplication) {
    return createReactHost(mainApplication);
  }

  @Override
  public ReactHostHandle getReactHost() {
    return (ReactHostHandle) reactHostDelegate.getValue();
  }

  @Override
  public NativeHostHandle getReactNativeHost() {
    // Always throws, so callers must go through getReactHost.
    throw new RuntimeException("You should not use ReactNativeHost directly in the New Architecture");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The flag goes into the preferences file that React Native's I18nUtil reads, allowing
    // right-to-left layouts; apply writes it asynchronously.
    getSharedPreferences("com.facebook.react.modules.i18nmanager.I18nUtil", MODE_PRIVATE)
        .edit()
        .putBoolean("RCTI18nUtil_allowRTL", true)
        .apply();
    FontRegistry fontRegistry = FontRegistry.instance;
    int fontId = app.dalsalia.usage.R.font.plus_jakarta_sans;
    Typeface typeface;
    // No font is loaded for a restricted context.
    if (isRestricted()) {
      typeface = null;
    } else {
      typeface = FontResources.loadFont(this, fontId, new TypedValue(), 0, null, false, false);
    }
    // A font that failed to load, or was skipped, is not registered under PlusJakartaSans.
    if (typeface != null) {
      fontRegistry.fonts.put("PlusJakartaSans", typeface);
    }
    try {
      // Register the merged native library mapping before loading native code.
      OpenSourceMergedSoMapping soMapping = OpenSourceMergedSoMapping.a;
      synchronized (SoLoader.class) {
        SoLoader.o = soMapping;
      }
      SoLoader.init(this, 0);
    } catch (IOException e) {
      ErrorUtil.handle(e);
      // On failure the method returns early, so no feature flags are set, Startup never runs and
      // StartupState.ready is left as it was.
      return;
    }

    // Ordinal 0 applies BaseFeatureFlagSet(0), while 1 and 2 apply FeatureFlagSet with argument 0
    // or 1; any other ordinal goes to ErrorUtil.noMatch and returns before startup.
    switch (FeatureMode.current.ordinal()) {
      case 0:
        BaseFeatureFlagSet defaultFlags = new BaseFeatureFlagSet(0);
        ReactNativeFeatureFlagsCxxInterop.override(defaultFlags);
        break;
      case 1:
        FeatureFlagSet flags = new FeatureFlagSet(0);
        ReactNativeFeatureFlagsCxxInterop.override(flags);
        break;
      case 2:
        FeatureFlagSet alternateFlags = new FeatureFlagSet(1);
        ReactNativeFeatureFlagsCxxInterop.override(alternateFlags);
        break;
      default:
        ErrorUtil.noMatch();
        return;
    }
    Startup.run();
    // This is reached only after the flags are overridden and Startup.run returns, so it is true
    // only when every earlier step completed.
    StartupState.ready = true;
  }
}
