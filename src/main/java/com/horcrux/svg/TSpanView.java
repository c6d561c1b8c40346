package com.horcrux.svg;

import com.facebook.react.bridge.ReactContext;

/** A text span node: it continues its parent text's layout instead of starting a fresh one. */
public class TSpanView extends TextView {

    public TSpanView(ReactContext reactContext) {
        super(reactContext);
    }
}
