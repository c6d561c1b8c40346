/*
 * Gives React Native no native modules and three view managers, one for each SVG text component
 * name. Each TextManager holds a component name and a constructor reference, so createViewInstance
 * builds a new node of the matching class.
 */
package com.horcrux.svg;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import unnamed.InnerTextView;
import unnamed.ModulePackage;

/**
 * Registers the SVG text nodes' view managers; the package has no native modules.
 */
public final class SvgPackage implements ModulePackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        // The three names map to TextView, TSpanView and InnerTextView in that order. getName
        // reports each name, and React Native uses it to match the component.
        return Arrays.asList(
                new TextManager("RNSVGText", TextView::new),
                new TextManager("RNSVGTSpan", TSpanView::new),
                new TextManager("RNSVGTextPath", InnerTextView::new));
    }

    /** Creates one kind of text node under its component name. */
    private static final class TextManager extends ViewManager<TextView, Object> {
        private final String name;
        private final Function<ReactContext, TextView> factory;

        TextManager(String name, Function<ReactContext, TextView> factory) {
            this.name = name;
            this.factory = factory;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public TextView createViewInstance(ReactContext context) {
            // A new node is built on every call. The factory itself keeps no instances.
            return factory.apply(context);
        }
    }
}
