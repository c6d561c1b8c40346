package com.horcrux.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewParent;

import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;

import unnamed.InnerTextView;
import unnamed.LengthValue;
import unnamed.TextLayoutState;
import unnamed.TextSetting;

/**
 * Nodes of this type cache their built path in mPath and push their layout values onto the shared
 * state before building or drawing.
 */
public class TextView extends GroupView {

    public TextSetting lengthAdjust;

    public LengthValue k = null;
    public LengthValue l = null;
    public String m = null;
    public int n = 1;
    /**
     * Cached sum from totalLength; NaN means not yet computed, so a real total of 0 is still cached.
     */
    public double cachedTotalLength = Double.NaN;

    public ArrayList fillSegments;
    public ArrayList strokeSegments;
    public ArrayList clipSegments;
    public ArrayList markerSegments;
    public ArrayList dashArray;

    public TextView(ReactContext reactContext) {
        super(reactContext);
    }

    @Override
    public void clearCache() {
        cachedTotalLength = Double.NaN;
        super.clearCache();
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float opacity) {
        // Whether or not buildPath builds the path, pushLayoutValues runs again here before
        // drawChildren and popLayoutValues after it.
        setupLayoutState(canvas);
        clip(canvas, paint);
        buildPath(canvas, paint);
        pushLayoutValues();
        drawChildren(canvas, paint, opacity);
        popLayoutValues();
    }

    @Override
    public Path getPath(Canvas canvas, Paint paint) {
        Path path = mPath;
        if (path != null) {
            return path;
        }
        setupLayoutState(canvas);
        return buildPath(canvas, paint);
    }

    @Override
    public void invalidate() {
        // With no cached path, this skips both the superclass invalidate and the ancestor cache
        // clear.
        if (mPath == null) {
            return;
        }
        super.invalidate();
        // Clear the cached children starting from the outermost TextView ancestor.
        ViewParent parent = getParent();
        // Ends at the topmost ancestor in an unbroken chain of TextView parents, or at this node if
        // its parent is not one.
        TextView root = this;
        while (parent instanceof TextView) {
            root = (TextView) parent;
            parent = root.getParent();
        }
        root.clearChildCache();
    }

    @Override
    public final Path getPathForParent(Canvas canvas, Paint paint) {
        return getPath(canvas, paint);
    }

    @Override
    public void pushLayoutValues() {
        // Only nodes that are neither InnerTextView nor TSpanView reset every depth to 0 and every
        // index to -1.
        boolean isOuterText = !(this instanceof InnerTextView) && !(this instanceof TSpanView);
        TextLayoutState model = getLayoutState();
        // Outermost nodes start from a fresh layout state.
        if (isOuterText) {
            model.firstDepth = 0;
            model.secondDepth = 0;
            model.thirdDepth = 0;
            model.fourthDepth = 0;
            model.numberDepth = 0;
            model.firstIndex = -1;
            model.secondIndex = -1;
            model.thirdIndex = -1;
            model.fourthIndex = -1;
            model.numberIndex = -1;
            model.currentThird = 0d;
            model.currentFourth = 0d;
            model.currentFirst = 0d;
            model.currentSecond = 0d;
        }
        model.pushProperties(this, font);
        // A null or empty list leaves its level untouched; a non-empty one adds one depth, an
        // index of -1 and its values.
        if (fillSegments != null && fillSegments.size() != 0) {
            model.firstDepth += 1;
            model.firstIndex = -1;
            model.firstIndices.add(-1);
            model.firstValues = TextLayoutState.toLengthArray(fillSegments);
            model.firstStack.add(model.firstValues);
        }
        if (strokeSegments != null && strokeSegments.size() != 0) {
            model.secondDepth += 1;
            model.secondIndex = -1;
            model.secondIndices.add(-1);
            model.secondValues = TextLayoutState.toLengthArray(strokeSegments);
            model.secondStack.add(model.secondValues);
        }
        if (clipSegments != null && clipSegments.size() != 0) {
            model.thirdDepth += 1;
            model.thirdIndex = -1;
            model.thirdIndices.add(-1);
            model.thirdValues = TextLayoutState.toLengthArray(clipSegments);
            model.thirdStack.add(model.thirdValues);
        }
        if (markerSegments != null && markerSegments.size() != 0) {
            model.fourthDepth += 1;
            model.fourthIndex = -1;
            model.fourthIndices.add(-1);
            model.fourthValues = TextLayoutState.toLengthArray(markerSegments);
            model.fourthStack.add(model.fourthValues);
        }
        if (dashArray != null && dashArray.size() != 0) {
            model.numberDepth += 1;
            model.numberIndex = -1;
            model.numberIndices.add(-1);
            // Only each entry's raw value is kept; three entries give a double[3]. Any entry that
            // is not a LengthValue throws ClassCastException.
            int length = dashArray.size();
            double[] dashes = new double[length];
            for (int i = 0; i < length; i++) {
                dashes[i] = ((LengthValue) dashArray.get(i)).value;
            }
            model.numberValues = dashes;
            model.numberStack.add(dashes);
        }
        model.commit();
    }

    /**
     * pushLayoutValues must run before super.getPath so the path sees this node's values. Once
     * mPath is set, later calls skip pushLayoutValues and popLayoutValues.
     */
    public final Path buildPath(Canvas canvas, Paint paint) {
        if (mPath != null) {
            return mPath;
        }
        pushLayoutValues();
        mPath = super.getPath(canvas, paint);
        popLayoutValues();
        return mPath;
    }

    /**
     * Sums only TextView children; other views count as 0. Children of 10 and 25.5 give 35.5.
     */
    public double totalLength(Paint paint) {
        if (!Double.isNaN(cachedTotalLength)) {
            return cachedTotalLength;
        }
        double totalLength = 0d;
        for (int i = 0; i < getChildCount(); i++) {
            View node = getChildAt(i);
            if (node instanceof TextView) {
                totalLength += ((TextView) node).totalLength(paint);
            }
        }
        cachedTotalLength = totalLength;
        return totalLength;
    }

    /**
     * If no path is cached yet, the invalidate call returns early and the new setting takes effect
     * on the next build.
     */
    public void setLengthAdjust(String value) {
        lengthAdjust = TextSetting.parse(value);
        invalidate();
    }
}
