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
public class GroupView extends ViewGroup {

    /** The built path, or null until it is built or after clearCache. */
    public Path mPath;

    /** This node's font properties, or null. */
    public ReadableMap font;

    /** The path this node's drawing is clipped to, or null for none. */
    public Path clipPath;

    private TextLayoutState layoutState;

    public GroupView(ReactContext reactContext) {
        super(reactContext);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Nodes are drawn through draw(Canvas, Paint, float), not laid out.
    }

    /**
     * The children's paths joined into one; only GroupView children count.
     */
    public Path getPath(Canvas canvas, Paint paint) {
        Path path = new Path();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GroupView) {
                path.addPath(((GroupView) child).getPath(canvas, paint));
            }
        }
        return path;
    }

    /** The path this node gives its parent. */
    public Path getPathForParent(Canvas canvas, Paint paint) {
        return getPath(canvas, paint);
    }

    /** Draws the children, clipped, with this node's values pushed. */
    public void draw(Canvas canvas, Paint paint, float opacity) {
        setupLayoutState(canvas);
        clip(canvas, paint);
        pushLayoutValues();
        drawChildren(canvas, paint, opacity);
        popLayoutValues();
    }

    /** Clips the canvas to clipPath when one is set. */
    public void clip(Canvas canvas, Paint paint) {
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }
    }

    /** Draws each GroupView child inside its own canvas save, so a child's clip stays its own. */
    public void drawChildren(Canvas canvas, Paint paint, float opacity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof GroupView) {
                int count = canvas.save();
                ((GroupView) child).draw(canvas, paint, opacity);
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
            if (child instanceof GroupView) {
                ((GroupView) child).clearCache();
                ((GroupView) child).clearChildCache();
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
     * Sets up the layout state: a GroupView parent's, or a fresh one at the top of a subtree.
     */
    public void setupLayoutState(Canvas canvas) {
        ViewParent parent = getParent();
        layoutState = parent instanceof GroupView ? ((GroupView) parent).getLayoutState() : new TextLayoutState();
    }

    /** The layout state in use; set up on first use if setupLayoutState has not run. */
    public TextLayoutState getLayoutState() {
        if (layoutState == null) {
            setupLayoutState(null);
        }
        return layoutState;
    }

    /** Pushes this node's font properties onto the layout state. */
    public void pushLayoutValues() {
        TextLayoutState state = getLayoutState();
        state.pushProperties(this, font);
        state.commit();
    }

    /** Pops what the last pushLayoutValues pushed. */
    public void popLayoutValues() {
        getLayoutState().pop();
    }
}
