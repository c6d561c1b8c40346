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

    private fun lengths(vararg v: Double) = ArrayList(v.map { LengthValue().apply { value = it } })

    /** Records the first depth in effect when its path is built. */
    private class Probe(c: ReactContext) : g(c) {
        var seen = -1

        override fun getPath(canvas: Canvas?, paint: Paint?): Path {
            seen = l().firstDepth
            return Path()
        }
    }

    @Test
    fun getPathPushesAroundBuildAndCaches() {
        val text = z0(ctx).apply { p = lengths(1.0) }
        val probe = Probe(ctx)
        text.addView(probe)
        val path = text.getPath(Canvas(), Paint())
        val state = text.l()
        assertEquals(1, probe.seen)
        assertEquals(0, state.firstDepth)
        assertTrue(state.firstIndices.isEmpty())
        assertNull(state.firstValues)

        probe.seen = -1
        state.firstDepth = 5
        assertSame(path, text.getPath(Canvas(), Paint()))
        assertEquals(-1, probe.seen)
        assertEquals(5, text.l().firstDepth)
    }

    @Test
    fun onlyOuterTextResetsDepthsAndIndices() {
        val outer = z0(ctx)
        val span = y0(ctx)
        val inner = InnerTextView(ctx)
        outer.addView(span)
        outer.addView(inner)
        val state = outer.l()
        state.secondDepth = 2
        state.numberIndex = 4
        span.n()
        inner.n()
        assertEquals(2, state.secondDepth)
        assertEquals(4, state.numberIndex)

        outer.n()
        assertEquals(0, state.secondDepth)
        assertEquals(-1, state.numberIndex)
    }

    @Test
    fun eachNonEmptyListAddsOneLevel() {
        val node = z0(ctx).apply {
            p = lengths(1.0, 2.0)
            q = ArrayList<LengthValue>()
            r = lengths(4.0, 5.0, 6.0)
        }
        node.n()
        val state = node.l()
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
        val root = z0(ctx)
        val mid = y0(ctx)
        val leaf = y0(ctx)
        val sibling = y0(ctx)
        root.addView(mid)
        root.addView(sibling)
        mid.addView(leaf)
        sibling.mPath = Path()
        leaf.mPath = Path()
        mid.invalidate()
        assertNotNull(sibling.mPath)
        assertNotNull(leaf.mPath)

        mid.mPath = Path()
        mid.invalidate()
        assertNull(mid.mPath)
        assertNull(sibling.mPath)
        assertNull(leaf.mPath)
    }

    @Test
    fun qSumsTextChildrenAndCachesUntilClearCache() {
        val root = z0(ctx)
        val a = z0(ctx).apply { u = 10.0 }
        root.addView(a)
        root.addView(y0(ctx).apply { u = 25.5 })
        root.addView(View(ctx))
        assertEquals(35.5, root.q(Paint()), 0.0)
        a.u = 1.0
        assertEquals(35.5, root.q(Paint()), 0.0)
        root.clearCache()
        assertEquals(26.5, root.q(Paint()), 0.0)
    }

    @Test
    fun rParsesSetting() {
        val node = z0(ctx)
        node.r("spacingAndGlyphs")
        assertEquals(TextSetting.spacingAndGlyphs, node.o)
        assertThrows(IllegalArgumentException::class.java) { node.r("bogus") }
    }
}
