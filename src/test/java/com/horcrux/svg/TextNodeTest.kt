/*
 * Tests the SVG text nodes TextView, TSpanView and InnerTextView under Robolectric.
 * pushLayoutValues is checked as it fills layoutState's depths, indices and value stacks from the
 * fill, stroke and dash lists. Only the outermost TextView resets that state. getPath and
 * totalLength are checked for caching their results, and invalidate and clearCache for dropping
 * those caches. setLengthAdjust is checked as it parses setting names.
 */
package com.horcrux.svg

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.InnerTextView
import unnamed.LengthValue
import unnamed.TextSetting

@RunWith(RobolectricTestRunner::class)
class TextNodeTest {
    private val ctx = ReactContext(RuntimeEnvironment.getApplication())

    /**
     * Wraps each number in a LengthValue and returns an ArrayList, the form the list properties
     * take.
     */
    private fun lengths(vararg v: Double) = ArrayList(v.map { LengthValue().apply { value = it } })

    /** Records the first depth in effect when its path is built. */
    private class Probe(c: ReactContext) : GroupView(c) {
        // -1 until getPath runs, so a later check can tell whether the child was asked for its
        // path again.
        var seen = -1

        override fun getPath(canvas: Canvas?, paint: Paint?): Path {
            seen = layoutState.firstDepth
            return Path()
        }
    }

    @Test
    fun getPathPushesAroundBuildAndCaches() {
        val text = TextView(ctx).apply { fillSegments = lengths(1.0) }
        val probe = Probe(ctx)
        text.addView(probe)
        val path = text.getPath(Canvas(), Paint())
        val state = text.layoutState
        // While the child's path is built, the one-entry fill list has been pushed (depth 1).
        // Afterwards it is popped back to depth 0, with no indices and null values.
        assertEquals(1, probe.seen)
        assertEquals(0, state.firstDepth)
        assertTrue(state.firstIndices.isEmpty())
        assertNull(state.firstValues)

        // Reset the probe and plant depth 5: a cached second call must neither rebuild children
        // (seen stays -1) nor push and pop (depth stays 5).
        probe.seen = -1
        state.firstDepth = 5
        assertSame(path, text.getPath(Canvas(), Paint()))
        assertEquals(-1, probe.seen)
        assertEquals(5, text.layoutState.firstDepth)
    }

    @Test
    fun onlyOuterTextResetsDepthsAndIndices() {
        val outer = TextView(ctx)
        val span = TSpanView(ctx)
        val inner = InnerTextView(ctx)
        outer.addView(span)
        outer.addView(inner)
        val state = outer.layoutState
        // Seeds non-default values; pushes from a tspan and an InnerTextView must leave them
        // alone.
        state.secondDepth = 2
        state.numberIndex = 4
        span.pushLayoutValues()
        inner.pushLayoutValues()
        assertEquals(2, state.secondDepth)
        assertEquals(4, state.numberIndex)

        // Only the outer TextView resets: secondDepth back to 0 and numberIndex back to -1.
        outer.pushLayoutValues()
        assertEquals(0, state.secondDepth)
        assertEquals(-1, state.numberIndex)
    }

    @Test
    fun eachNonEmptyListAddsOneLevel() {
        val node = TextView(ctx).apply {
            fillSegments = lengths(1.0, 2.0)
            strokeSegments = ArrayList<LengthValue>()
            dashArray = lengths(4.0, 5.0, 6.0)
        }
        // Two fill values add one level (depth 1, index -1, values [1, 2] on the stack). The empty
        // stroke list adds none (depth 0, null values). Three dash values become numberValues at
        // numberDepth 1.
        node.pushLayoutValues()
        val state = node.layoutState
        assertEquals(1, state.firstDepth)
        assertEquals(-1, state.firstIndex)
        assertEquals(listOf(-1), state.firstIndices)
        assertEquals(listOf(1.0, 2.0), state.firstValues.map { it.value })
        assertSame(state.firstValues, state.firstStack.single())
        assertEquals(0, state.secondDepth)
        assertTrue(state.secondIndices.isEmpty())
        assertNull(state.secondValues)
        assertEquals(0, state.thirdDepth)
        assertEquals(1, state.numberDepth)
        assertArrayEquals(doubleArrayOf(4.0, 5.0, 6.0), state.numberValues, 0.0)
    }

    @Test
    fun invalidateClearsFromOutermostTextOnlyWhenCached() {
        val root = TextView(ctx)
        val mid = TSpanView(ctx)
        val leaf = TSpanView(ctx)
        val sibling = TSpanView(ctx)
        root.addView(mid)
        root.addView(sibling)
        mid.addView(leaf)
        // Caches planted on a sibling and a grandchild. mid has no cached path yet, so
        // invalidating it must clear nothing.
        sibling.mPath = Path()
        leaf.mPath = Path()
        mid.invalidate()
        assertNotNull(sibling.mPath)
        assertNotNull(leaf.mPath)

        mid.mPath = Path()
        // Now that mid holds a path, invalidate clears from the outermost text down: mid, its
        // sibling and the grandchild all lose their paths.
        mid.invalidate()
        assertNull(mid.mPath)
        assertNull(sibling.mPath)
        assertNull(leaf.mPath)
    }

    @Test
    fun totalLengthSumsTextChildrenAndCachesUntilClearCache() {
        val root = TextView(ctx)
        val a = TextView(ctx).apply { cachedTotalLength = 10.0 }
        root.addView(a)
        root.addView(TSpanView(ctx).apply { cachedTotalLength = 25.5 })
        root.addView(View(ctx))
        // Text children sum to 10 + 25.5 = 35.5; the plain View adds nothing.
        assertEquals(35.5, root.totalLength(Paint()), 0.0)
        a.cachedTotalLength = 1.0
        // The root keeps its cached 35.5 even though a child's length changed.
        assertEquals(35.5, root.totalLength(Paint()), 0.0)
        root.clearCache()
        // After clearCache the root recomputes from the children: 1 + 25.5 = 26.5.
        assertEquals(26.5, root.totalLength(Paint()), 0.0)
    }

    @Test
    fun setLengthAdjustParsesSetting() {
        val node = TextView(ctx)
        node.setLengthAdjust("spacingAndGlyphs")
        assertEquals(TextSetting.spacingAndGlyphs, node.lengthAdjust)
        // An unknown setting name throws IllegalArgumentException, as enum valueOf does.
        assertThrows(IllegalArgumentException::class.java) { node.setLengthAdjust("bogus") }
    }
}
