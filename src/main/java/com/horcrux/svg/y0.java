package com.horcrux.svg;

import com.facebook.react.bridge.ReactContext;

/** A text span node: it continues its parent text's layout instead of starting a fresh one. */
public class y0 extends z0 {

    public y0(ReactContext reactContext) {
        super(reactContext);
    }
}
