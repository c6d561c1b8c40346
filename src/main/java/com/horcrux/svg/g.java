package com.horcrux.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import unnamed.TextLayoutState;

/**
 * A group node: a ViewGroup of SVG nodes whose path joins its children's paths, built and drawn
 * over a layout state shared along its subtree.
 */
public class g extends ViewGroup {

    /** The built path, or null until it is built or after clearCache. */
    public Path mPath;

    /** This node's font properties, or null. */
    public ReadableMap f;

    /** The path this node's drawing is clipped to, or null for none. */
    public Path clipPath;

    private TextLayoutState layoutState;

    public g(ReactContext reactContext) {
        super(reactContext);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Nodes are drawn through draw(Canvas, Paint, float), not laid out.
    }

    /**
     * The children's paths joined into one; only g children count.
     */
    public Path getPath(Canvas canvas, Paint paint) {
        Path path = new Path();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof g) {
                path.addPath(((g) child).getPath(canvas, paint));
            }
        }
        return path;
    }

    /** The path this node gives its parent. */
    public Path k(Canvas canvas, Paint paint) {
        return getPath(canvas, paint);
    }

    /** Draws the children, clipped, with this node's values pushed. */
    public void draw(Canvas canvas, Paint paint, float opacity) {
        o(canvas);
        clip(canvas, paint);
        n();
        i(canvas, paint, opacity);
        m();
    }

    /** Clips the canvas to clipPath when one is set. */
    public void clip(Canvas canvas, Paint paint) {
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }
    }

    /** Draws each g child inside its own canvas save, so a child's clip stays its own. */
    public void i(Canvas canvas, Paint paint, float opacity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof g) {
                int count = canvas.save();
                ((g) child).draw(canvas, paint, opacity);
                canvas.restoreToCount(count);
            }
        }
    }

    /** Drops the cached path. */
    public void clearCache() {
        mPath = null;
    }

    /** Clears the cache of every node below this one. */
    public void clearChildCache() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof g) {
                ((g) child).clearCache();
                ((g) child).clearChildCache();
            }
        }
    }

    /** Drops this node's cache and asks for a redraw. */
    @Override
    public void invalidate() {
        clearCache();
        super.invalidate();
    }

    /**
     * Sets up the layout state: a g parent's, or a fresh one at the top of a subtree.
     */
    public void o(Canvas canvas) {
        ViewParent parent = getParent();
        layoutState = parent instanceof g ? ((g) parent).l() : new TextLayoutState();
    }

    /** The layout state in use; set up on first use if o has not run. */
    public TextLayoutState l() {
        if (layoutState == null) {
            o(null);
        }
        return layoutState;
    }

    /** Pushes this node's font properties onto the layout state. */
    public void n() {
        TextLayoutState state = l();
        state.pushProperties(this, f);
        state.commit();
    }

    /** Pops what the last n pushed. */
    public void m() {
        l().pop();
    }
}
