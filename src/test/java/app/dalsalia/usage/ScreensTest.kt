/*
 * Exercises the three full-screen activities under Robolectric: the limit and lock screen, the
 * feed wall and the access help screen. Each screen is requested through its static show entry
 * point or an explicit Intent. The resulting start intent is popped and built with Robolectric's
 * activity controller. The tests then read text views and tap buttons, and check the effects in
 * LocalStore, in the next started activity and in isFinishing.
 */
package app.dalsalia.usage

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = LocalStore(app)

    /** Builds the screen the last startActivity asked for (or [intent]). */
    private fun <T : Activity> open(c: Class<T>, intent: Intent = shadowOf(app).nextStartedActivity) =
        Robolectric.buildActivity(c, intent).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun limitScreenOffersPricedOrFreeMinutes() {
        // SOCIAL has a rate and room under its cap. VIDEO has a rate but a zero cap, and GAMES has
        // no rate. Together they cover the priced case and both free cases.
        store.writeSchedules(listOf(
            GroupSchedule(GroupId.SOCIAL, 60, "00:00", "00:00", rateCents = 10, dailyCapCents = 1000),
            GroupSchedule(GroupId.VIDEO, 30, "00:00", "00:00", rateCents = 10, dailyCapCents = 0),
            GroupSchedule(GroupId.GAMES, 45, "00:00", "00:00", rateCents = 0, dailyCapCents = 1000),
        ))
        LockActivity.show(app, GroupId.SOCIAL, 60, false)
        val a = open(LockActivity::class.java).get()
        assertEquals("Social time is up", a.text(R.id.lock_title))
        // The price is 5 minutes at 10 cents each, so $0.50.
        assertEquals("You used your 60 minutes today. More time costs $0.50.", a.text(R.id.lock_subtitle))
        assertEquals("5 more minutes for $0.50", a.text(R.id.lock_extra))
        // Tapping the offer opens SOCIAL's window, closes the screen and records the 50 cents as
        // spent today.
        a.tap(R.id.lock_extra)
        assertTrue(store.windowOpen(GroupId.SOCIAL) && a.isFinishing)
        assertEquals(50, store.spentTodayCents(GroupId.SOCIAL))

        // A zero cap shows the cap-reached subtitle and a zero rate shows the used-all subtitle.
        // Both offer the 5 minutes with no price.
        for ((group, subtitle) in listOf(
            GroupId.VIDEO to "Today's spending cap is reached.",
            GroupId.GAMES to "You used all of today's time.",
        )) {
            LockActivity.show(app, group, 0, false)
            val free = open(LockActivity::class.java).get()
            assertEquals(subtitle, free.text(R.id.lock_subtitle))
            assertEquals("5 more minutes", free.text(R.id.lock_extra))
        }

        // The last flag selects the bedtime wording in place of the limit text.
        LockActivity.show(app, GroupId.SOCIAL, 0, true)
        val bed = open(LockActivity::class.java).get()
        assertEquals("Social is off for bedtime", bed.text(R.id.lock_title))
        assertEquals("It's bedtime. These apps open again in the morning.", bed.text(R.id.lock_subtitle))
    }

    @Test
    fun lockScreenEndsSoftLocksOnlyAndGoesHome() {
        val ends = System.currentTimeMillis() + 3_600_000
        // The expected time uses the device's time format, the same format the screen shows.
        val at = DateFormat.getTimeFormat(app).format(Date(ends))
        store.writeLock(LockState(listOf(GroupId.VIDEO), 0, ends, hard = false))
        LockActivity.showLock(app, GroupId.VIDEO, ends, false)
        val soft = open(LockActivity::class.java).get()
        assertEquals("Video is locked", soft.text(R.id.lock_title))
        assertEquals("Locked until $at. You can end the lock early.", soft.text(R.id.lock_subtitle))
        assertEquals("End lock", soft.text(R.id.lock_extra))
        // Back does not dismiss the lock screen.
        soft.onBackPressed()
        assertFalse(soft.isFinishing)
        // On a soft lock, End lock clears the stored lock and closes the screen.
        soft.tap(R.id.lock_extra)
        assertTrue(store.lock() == null && soft.isFinishing)

        LockActivity.showLock(app, GroupId.VIDEO, ends, true)
        val hard = open(LockActivity::class.java).get()
        // A hard lock drops the end-early sentence and hides the End lock button.
        assertEquals("Locked until $at.", hard.text(R.id.lock_subtitle))
        assertEquals(View.GONE, hard.findViewById<View>(R.id.lock_extra).visibility)
        // Close sends the user to the home screen and finishes.
        hard.tap(R.id.lock_close)
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME) && hard.isFinishing)

        // An unknown group finishes the screen straight away.
        val unknown = Intent(app, LockActivity::class.java).putExtra("group", "nope")
        assertTrue(open(LockActivity::class.java, unknown).get().isFinishing)
        // The bundled font resolves.
        app.resources.getFont(R.font.plus_jakarta_sans)
    }

    @Test
    fun feedWallNamesTheFeedAndRedrawsForANewOne() {
        // Wall texts name both the feed and the app it belongs to.
        FeedBlockedActivity.show(app, FeedId.INSTAGRAM_REELS)
        val controller = open(FeedBlockedActivity::class.java)
        val a = controller.get()
        assertEquals("Reels are blocked", a.text(R.id.feed_title))
        assertEquals("The rest of Instagram still works.", a.text(R.id.feed_subtitle))
        assertEquals("Back to Instagram", a.text(R.id.feed_back))
        assertEquals("Close Instagram", a.text(R.id.feed_close))

        FeedBlockedActivity.show(app, FeedId.SNAPCHAT_SPOTLIGHT)
        // The new intent reaches the same activity instance, and a redraws for Spotlight without
        // being recreated.
        controller.newIntent(started())
        assertEquals("Spotlight is blocked", a.text(R.id.feed_title))
        assertEquals("Close Snapchat", a.text(R.id.feed_close))

        // An unknown feed finishes the wall straight away.
        val unknown = Intent(app, FeedBlockedActivity::class.java).putExtra("feed", "nope")
        assertTrue(open(FeedBlockedActivity::class.java, unknown).get().isFinishing)
    }

    @Test
    fun accessHelpOpensTheMatchingSettings() {
        // Without a kind extra, the help screen shows the usage-access variant.
        val help = Intent(app, AccessHelpActivity::class.java)
        val usage = open(AccessHelpActivity::class.java, help).get()
        assertEquals("Allow usage access", usage.text(R.id.help_title))
        // The main button opens usage-access settings and closes the help screen.
        usage.tap(R.id.help_usage)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)
        assertTrue(usage.isFinishing)

        // Kind accessibility changes the title, the third step and the button, and the button then
        // opens accessibility settings.
        val a11y = open(AccessHelpActivity::class.java, Intent(help).putExtra("kind", "accessibility")).get()
        assertEquals("Allow feed blocking", a11y.text(R.id.help_title))
        assertEquals("3. Come back and turn on DalsaLia under Accessibility.", a11y.text(R.id.help_step3))
        assertEquals("Open accessibility", a11y.text(R.id.help_usage))
        a11y.tap(R.id.help_usage)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)

        val info = open(AccessHelpActivity::class.java, help).get()
        // The app-info button opens this app's details page in system settings and closes the help
        // screen.
        info.tap(R.id.help_app_info)
        val opened = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:com.dalsalia", opened.dataString)
        assertTrue(info.isFinishing)
    }
}
