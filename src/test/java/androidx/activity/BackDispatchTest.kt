/*
 * Robolectric tests that drive MainActivity's back dispatcher. Callbacks are added directly or
 * bound to the activity's lifecycle, then back is pressed, and a finishing activity shows that the
 * fallback ran. The tests also check when the platform callback is registered, which callback a
 * gesture picks, and when the fully drawn executor runs its callbacks.
 */
package androidx.activity

import android.os.Looper
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import com.dalsalia.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.BackCallback

@RunWith(RobolectricTestRunner::class)
class BackDispatchTest {
    private class Cb(enabled: Boolean = true) : BackCallback(enabled) {
        var presses = 0
        override fun handleBack() { presses++ }
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val d = activity.onBackPressedDispatcher

    /** Presses back; true when the activity's default back (finish) ran. */
    private fun press(): Boolean {
        // The flag is reset first so each press is judged alone; one fallback would otherwise
        // leave isFinishing true for every later press.
        shadowOf(activity).resetIsFinishing()
        activity.onBackPressed()
        return activity.isFinishing
    }

    @Test
    fun newestEnabledCallbackHandlesPressElseFallback() {
        assertTrue(press())
        val first = Cb(); val bound = Cb(); val off = Cb(false)
        d.addCancellableCallback(first); d.addCallback(activity, bound); d.addCancellableCallback(off)
        // The disabled callback is newest, so the newest enabled one, bound, takes this press.
        // Once bound is disabled, the next press goes to first, and the disabled one never counts.
        assertFalse(press())
        assertEquals(1, bound.presses)
        bound.setEnabled(false)
        assertFalse(press())
        assertEquals(listOf(1, 1, 0), listOf(first.presses, bound.presses, off.presses))
    }

    @Test
    fun boundCallbackFollowsStartAndGoesOnDestroy() {
        val cb = Cb()
        d.addCallback(activity, cb)
        // A stopped activity leaves the bound callback inactive, so back falls through to finish.
        // Starting the activity again brings the callback back.
        controller.pause().stop()
        assertTrue(press())
        controller.start()
        assertFalse(press())
        assertEquals(1, cb.presses)
        controller.pause().stop().destroy()
        // Destroy removes the bound callback from the dispatcher and clears its handles.
        assertTrue(d.onBackPressedCallbacks.isEmpty() && cb.cancellables.isEmpty())
    }

    @Test
    fun platformCallbackRegisteredWhileAnyEnabled() {
        // The manifest does not opt in to platform back callbacks, so the window keeps none: check the registered flag.
        val old = Cb(); val cb = Cb(false)
        val cancellable = d.addCancellableCallback(cb)
        // A disabled callback alone is not enough for registration, while enabling it registers
        // the platform callback.
        assertFalse(d.backInvokedCallbackRegistered)
        cb.setEnabled(true)
        assertTrue(d.backInvokedCallbackRegistered)
        d.addCancellableCallback(old)
        val gesture = d.onBackInvokedCallback as OnBackAnimationCallback
        val edge = BackEvent(0f, 0f, 0f, BackEvent.EDGE_LEFT)
        // A started gesture keeps its pick (old) even once disabled; a cancelled one drops it.
        gesture.onBackStarted(edge); old.setEnabled(false); gesture.onBackCancelled()
        // The cancelled gesture dropped old, which is disabled now, so cb takes this press and the
        // activity keeps running.
        assertFalse(press())
        old.setEnabled(true)
        // The invoke goes to old, picked when the gesture started, even though old was disabled
        // afterwards.
        gesture.onBackStarted(edge); old.setEnabled(false); gesture.onBackInvoked()
        assertEquals(listOf(1, 1), listOf(cb.presses, old.presses))
        cancellable.cancel()
        // Old is still disabled, so cancelling cb leaves no enabled callback, and the platform
        // callback is unregistered.
        assertFalse(d.backInvokedCallbackRegistered)
    }

    @Test
    fun executorRunsAtNextDrawOnceUntilFullyDrawn() {
        val ex = activity.mReportFullyDrawnExecutor
        val observer = activity.window.decorView.viewTreeObserver
        var runs = 0
        ex.execute { runs++ }
        // Two draws run the callback only once, because it is cleared after its first run.
        observer.dispatchOnDraw(); observer.dispatchOnDraw()
        assertEquals(1, runs)
        activity.reportFullyDrawn()
        ex.execute { runs++ }
        observer.dispatchOnDraw()
        shadowOf(Looper.getMainLooper()).idle()
        ex.execute { runs++ }
        observer.dispatchOnDraw()
        // Only one of the two callbacks queued after reportFullyDrawn has run at this point. The
        // other runs only once the main looper's clock moves forward by 100 ms.
        assertEquals(2, runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(3, runs)
    }
}
