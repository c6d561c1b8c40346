/*
 * Runs the background parts under Robolectric: the ScreenTimeService monitor, FeedBlockService and
 * BootReceiver. Usage history is added to the shadow UsageStatsManager as minutes before a fixed
 * now. The default zone is shifted so that now is 14:xx local time, so every run falls inside one
 * store day. The monitor polls on its own HandlerThread, and the tests drive that looper with idle
 * and idleFor. Results are read from the drained event queue, the closed map, posted notifications
 * and started activities.
 */
package app.dalsalia.usage

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.dalsalia.usage.EventKind.EXTRA5
import app.dalsalia.usage.EventKind.LIMIT
import app.dalsalia.usage.EventKind.WARN80
import app.dalsalia.usage.GroupId.GAMES
import app.dalsalia.usage.GroupId.SOCIAL
import app.dalsalia.usage.GroupId.VIDEO
import app.dalsalia.usage.LimitAlerts.Kind
import java.time.Duration
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val app = app()
    private val store = LocalStore(app)
    /**
     * now is fixed once per test, and every usage event and lock time is built relative to it.
     */
    private val now = System.currentTimeMillis()
    private val zone = TimeZone.getDefault()
    private val notes = app.getSystemService(NotificationManager::class.java)

    /** Local time 14:xx, so the last hours of usage fall after the 6 AM day rollover. */
    @Before
    fun afternoon() {
        // For every UTC hour h, the offset (50 − h) % 24 − 12 lands local time on 14. For example,
        // h = 5 gives 45 % 24 − 12 = +9, and 5 + 9 = 14. The offsets stay within ZoneOffset's ±18
        // hour range.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((50 - (now / 3_600_000 % 24).toInt()) % 24 - 12)))
        // Robolectric never pauses a finished activity: another test's lock screen would hold shields back.
        LockActivity::class.java.getDeclaredField("showing").apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** [pkg] in front from [fromMin] until [toMin] minutes ago, or until now. */
    private fun use(pkg: String, fromMin: Long, toMin: Long? = null) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent(pkg, now - fromMin * 60_000, Event.ACTIVITY_RESUMED)
        // With no toMin, no pause event is added, so pkg is still in front at now.
        toMin?.let { usage.addEvent(pkg, now - it * 60_000, Event.ACTIVITY_PAUSED) }
    }

    /** The monitor as the system runs it after ScreenTimeService.start. */
    private fun startMonitor() = ScreenTimeService.start(app).let {
        // The intent that start queued is popped and handed to the built service, then
        // onStartCommand runs with flags 0 and startId 1.
        Robolectric.buildService(ScreenTimeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private val ScreenTimeService.thread
        get() = ScreenTimeService::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(this) as HandlerThread

    private fun alert(group: GroupId, kind: Kind) =
        shadowOf(notes).getNotification(LimitAlerts.id(group, kind))?.extras?.run {
            "${getString(Notification.EXTRA_TITLE)} / ${getString(Notification.EXTRA_TEXT)}"
        }

    @Test
    fun monitorQueuesMarksOnceAlertsAndShieldsTheClosedAppInFront() {
        grantUsageAccess()
        // Every group gets a 10-cent rate and a 1000 cap. Equal 00:00 bedtimes mean no bedtime, as
        // RulesTest checks.
        store.writeSchedules(listOf(SOCIAL to 50, VIDEO to 30, GAMES to 10).map { (g, limit) ->
            GroupSchedule(g, limit, "00:00", "00:00", 10, 1000)
        })
        for (g in GroupId.entries) store.writePackages(g, setOf("com.${g.id}"))
        // Social was used from 100 to 60 minutes ago (40 min), and video from 40 minutes ago until
        // now (40 min).
        use("com.social", 100, 60)
        use("com.video", 40)
        val service = startMonitor().get()
        assertEquals(ScreenTimeService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(ScreenTimeService.running)
        val poller = shadowOf(service.thread.looper)
        poller.idle()
        // Social at 40 of 50 reaches 80%, so it gets only WARN80. Video at 40 of 30 gets WARN80
        // and LIMIT, then 10 minutes over gives two EXTRA5 steps.
        assertEquals(
            listOf(WARN80 to SOCIAL, WARN80 to VIDEO, LIMIT to VIDEO, EXTRA5 to VIDEO, EXTRA5 to VIDEO),
            store.drain().map { it.kind to it.groupId },
        )
        assertEquals("Social: 10 min left / You have used 40 of 50 minutes today.", alert(SOCIAL, Kind.WARN80))
        // The price of the next step is 5 × 10 cents = $0.50.
        assertEquals(
            "Video limit reached / Your 30 minutes for today are used up. 5 more minutes cost $0.50.",
            alert(VIDEO, Kind.LIMIT),
        )
        // Video's queued WARN80 and its extra steps raise no alert of their own, only the limit
        // alert.
        assertNull(alert(VIDEO, Kind.WARN80) ?: alert(VIDEO, Kind.OVER))
        // Only the group over its limit is closed, with its 40 used minutes. Video is still in
        // front, so its shield screen is started.
        assertEquals(mapOf(VIDEO to 40), store.closed())
        assertEquals("video", shadowOf(app).nextStartedActivity.getStringExtra("group"))

        // Screen on polls again: only new marks; with the limit alert off, the first step alerts.
        store.setAlertOn(Kind.LIMIT, false)
        // Games is used from 100 to 80 minutes ago (20 min) against a limit of 10, which is 10
        // minutes over.
        use("com.games", 100, 80)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        poller.idle()
        // Social's and video's marks are not queued again, only games' four.
        assertEquals(listOf(WARN80, LIMIT, EXTRA5, EXTRA5), store.drain().map { it.kind })
        assertNull(alert(GAMES, Kind.LIMIT))
        // With the limit alert off, the over alert is posted instead, priced at the 10-cent rate
        // per minute.
        assertEquals(
            "Games: 10 min over the limit / You are past today's limit. Extra time costs $0.10 a minute.",
            alert(GAMES, Kind.OVER),
        )
        // Games joins the closed map with its 20 minutes, and video keeps its entry.
        assertEquals(mapOf(VIDEO to 40, GAMES to 20), store.closed())
    }

    @Test
    fun monitorShowsTheLockAnnouncesItsEndOnceAndStops() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        store.writePackages(VIDEO, setOf("com.video"))
        use("com.video", 40)
        val ends = now + 3_600_000
        store.writeLock(LockState(listOf(VIDEO), now, ends, hard = true))
        val monitor = startMonitor()
        val poller = shadowOf(monitor.get().thread.looper)
        poller.idle()
        // Without usage access the monitor still records a status time, reports itself
        // unauthorized and shows no lock screen.
        val status = store.monitorStatus(true)
        assertTrue(!status.authorized && status.lastEventAt != null && shadowOf(app).nextStartedActivity == null)

        grantUsageAccess()
        // After access is granted, the next lock check shows the lock screen carrying the lock's
        // end time.
        poller.idleFor(Duration.ofMillis(ScreenTimeService.LOCK_CHECK_MS))
        assertEquals(ends, shadowOf(app).nextStartedActivity.getLongExtra("lockEndsAt", 0))

        // The lock is rewritten as having ended a minute ago. The next lock check announces its
        // end.
        store.writeLock(LockState(listOf(VIDEO), now - 7_200_000, now - 60_000, hard = true))
        poller.idleFor(Duration.ofMillis(ScreenTimeService.LOCK_CHECK_MS))
        assertTrue(alert(VIDEO, Kind.LOCK_ENDED)!!.startsWith("Video is unlocked / The lock ended at "))
        // After the notification is cancelled, another poll does not post it again, because the
        // end is reported only once.
        notes.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        poller.idle()
        assertNull(alert(VIDEO, Kind.LOCK_ENDED))

        val thread = monitor.get().thread
        // Destroying the service stops its thread within one second and clears running.
        monitor.destroy()
        thread.join(1000)
        assertFalse(ScreenTimeService.running || thread.isAlive)
    }

    /** A window of [pkg] with one node: [viewId], or a selected tab labelled [tab]. */
    private fun window(pkg: String, viewId: String? = null, tab: String? = null) = AccessibilityNodeInfo.obtain().apply {
        // The root and its child are both marked visible. Only the child carries the view id, or
        // the selected tab with its description.
        packageName = pkg
        isVisibleToUser = true
        shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply {
            isVisibleToUser = true
            viewIdResourceName = viewId
            contentDescription = tab
            isSelected = tab != null
        })
    }

    @Test
    fun feedBlockerLeavesOnlyABlockedFeedOfTheWindowInFront() {
        store.setFeedBlocked(FeedId.INSTAGRAM_REELS, true)
        val service = Robolectric.setupService(FeedBlockService::class.java)
        val shadow = shadowOf(service)
        // On a device the clock counts from boot, long past the first debounce.
        ShadowSystemClock.advanceBy(Duration.ofMillis(FeedBlockService.DEBOUNCE_MS))
        val ig = "com.instagram.android"
        val feedView = "$ig:id/clips_viewer_container"
        val reels = window(ig, feedView)
        fun show(root: AccessibilityNodeInfo, pkg: String = ig) {
            // Sets the window the service will read, then sends the window-state event it reacts
            // to.
            shadow.setRootInActiveWindow(root)
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = pkg })
        }
        // A selected " reels" tab triggers one Back action and opens the wall for instagram_reels.
        show(window(ig, tab = " reels"))
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadow.globalActionsPerformed)
        assertEquals("instagram_reels", shadowOf(app).nextStartedActivity.getStringExtra("feed"))
        // The reels view shows up again within the debounce, so it is not blocked or counted a
        // second time.
        show(reels)
        ShadowSystemClock.advanceBy(Duration.ofMillis(FeedBlockService.DEBOUNCE_MS))
        val yt = "com.google.android.youtube"
        // A YouTube feed is not blocked, since only Instagram Reels is turned on. A feed-like id
        // in another package is not detected.
        show(window(yt, "$yt:id/reel_recycler"), yt)
        show(window("com.other", feedView))
        assertEquals(1, store.feedCountToday(FeedId.INSTAGRAM_REELS))
        // Past the debounce, the same view is blocked again and the count reaches 2.
        show(reels)
        assertEquals(2, store.feedCountToday(FeedId.INSTAGRAM_REELS))

        assertFalse(FeedBlockService.isEnabled(app))
        // The setting holds two components separated by ':'. isEnabled finds this service's entry
        // even though it is not the first.
        val enabled = "a/.B:com.dalsalia/app.dalsalia.usage.FeedBlockService"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled)
        assertTrue(FeedBlockService.isEnabled(app))
    }

    @Test
    fun bootRestartsTheMonitorOnlyWhenSomethingIsEnforced() {
        fun started(action: String): Boolean {
            // The main looper is idled so the receiver runs before the test checks for a started
            // service.
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className == ScreenTimeService::class.java.name
        }
        // With no lock and no schedules stored, boot does not start the monitor.
        assertFalse(started(Intent.ACTION_BOOT_COMPLETED))
        store.writeLock(LockState(listOf(GAMES), now, now + 3_600_000, hard = false))
        // An active lock makes package-replaced start the monitor.
        assertTrue(started(Intent.ACTION_MY_PACKAGE_REPLACED))
        // Any other action starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        store.clearLock()
        // With the lock cleared, a stored schedule alone is enough for boot to start the monitor.
        store.writeSchedules(listOf(GroupSchedule(GAMES, 10, "00:00", "00:00", 0, 0)))
        assertTrue(started(Intent.ACTION_BOOT_COMPLETED))
    }
}
