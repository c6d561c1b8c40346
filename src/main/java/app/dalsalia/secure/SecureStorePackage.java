/*
 * Supplies a React Native package whose only native module is a SecureStoreModule for the given
 * context, with no view managers.
 */
package app.dalsalia.secure;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

import unnamed.ModulePackage;

/**
 * Registers {@link SecureStoreModule}.
 */
public final class SecureStorePackage implements ModulePackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is built on each call.
        return CollectionsKt.listOf(new SecureStoreModule(reactContext));
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }

    /**
     * Always returns null, whatever name is asked for.
     */
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return null;
    }
}
