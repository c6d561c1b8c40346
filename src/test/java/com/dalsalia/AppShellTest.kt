/*
 * Tests the app shell under Robolectric. It checks MainApplication's startup work and that it
 * builds one React host holding both native modules. It checks that MainActivity shows the root
 * component and sends activity results back to a pending group-picker promise. It checks that
 * TagActivity forwards a VIEW intent to MainActivity, which passes new intents on to the React
 * context's listeners. StartupState, FontRegistry and the host cache are static and outlive one
 * test, so a test resets them before it checks what onCreate sets.
 */
package com.dalsalia

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import app.dalsalia.usage.GroupPickerActivity
import app.dalsalia.usage.app
import app.dalsalia.usage.call
import app.dalsalia.usage.screenTime
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.FontRegistry
import unnamed.StartupState

@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    @Test
    fun applicationStartsAndBuildsOneHost() {
        val app = app()
        // Cleared first, so the asserts see what this onCreate did and not what an earlier test
        // left.
        StartupState.ready = false
        FontRegistry.instance.fonts.clear()
        app.onCreate()
        assertTrue(StartupState.ready)
        // RTL layout must be allowed, read back from the preferences file and key that React
        // Native's I18nUtil uses.
        assertTrue(app.getSharedPreferences("com.facebook.react.modules.i18nmanager.I18nUtil", 0)
            .getBoolean("RCTI18nUtil_allowRTL", false))
        assertTrue(FontRegistry.instance.fonts["PlusJakartaSans"] is Typeface)

        val host = app.reactHost
        // A second read must return the same host, not build a new one.
        assertSame(host, app.reactHost)
        val modules = host.currentReactContext.nativeModules.keys
        assertTrue(modules.containsAll(listOf("DalsaLiaScreenTime", "DalsaLiaSecureStore")))
    }

    @Test
    fun mainActivityShowsTheRootAndRoutesPickerResults() {
        val module = screenTime()
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals("DalsaLia", (root as ReactRootView).jsModuleName)

        val promise = call { module.presentGroupPicker("games", it) }
        // The picker is started for a result, with the requested group as the "group" extra.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GroupPickerActivity::class.java.name, started.intent.component!!.className)
        assertEquals("games", started.intent.getStringExtra("group"))
        // Answers the picker with RESULT_OK and a count of 3; the promise must resolve with
        // selectionCount 3.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("count", 3))
        assertEquals(3, (promise.value as ReadableMap).getInt("selectionCount"))

        // Once paused there is no current activity, so a new picker request rejects with
        // "no_activity" instead of starting anything.
        controller.pause()
        assertEquals("no_activity", call { module.presentGroupPicker("games", it) }.code)
    }

    @Test
    fun tagActivityForwardsItsUri() {
        val uri = Uri.parse("dalsalia://tag/abc")
        val tag = Robolectric.buildActivity(TagActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        val forward = shadowOf(tag).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forward.component!!.className)
        assertEquals(Intent.ACTION_VIEW, forward.action)
        assertEquals(uri, forward.data)
        // SINGLE_TOP lets a MainActivity already on top take the intent through onNewIntent
        // instead of stacking a second copy.
        assertTrue(forward.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        assertTrue(tag.isFinishing)

        // Started without a data intent, TagActivity forwards nothing but still finishes.
        val bare = Robolectric.buildActivity(TagActivity::class.java).setup().get()
        assertNull(shadowOf(bare).nextStartedActivity)
        assertTrue(bare.isFinishing)

        val received = ArrayList<Intent>()
        app().reactHost.currentReactContext.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onNewIntent(intent: Intent) { received.add(intent) }
        })
        // Hands the forwarded intent to a running MainActivity; the React context's listener must
        // get it exactly once, with its URI intact.
        Robolectric.buildActivity(MainActivity::class.java).setup().newIntent(forward)
        assertEquals(uri, received.single().data)
    }
}
