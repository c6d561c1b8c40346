package app.dalsalia.usage

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ComponentName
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
    private val now = System.currentTimeMillis()
    private val zone = TimeZone.getDefault()
    private val notes = app.getSystemService(NotificationManager::class.java)

    /** Local time is 14:xx whenever the test runs, so the last hours of usage fall after the 6 AM rollover. */
    @Before
    fun afternoon() {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((50 - (now / 3_600_000 % 24).toInt()) % 24 - 12)))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** [pkg] in front from [fromMin] minutes ago until [toMin] minutes ago, or still in front. */
    private fun use(pkg: String, fromMin: Long, toMin: Long? = null) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent(pkg, now - fromMin * 60_000, Event.ACTIVITY_RESUMED)
        toMin?.let { usage.addEvent(pkg, now - it * 60_000, Event.ACTIVITY_PAUSED) }
    }

    /** The monitor as the system runs it after ScreenTimeService.start. */
    private fun startMonitor() = ScreenTimeService.start(app).let {
        Robolectric.buildService(ScreenTimeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private val ScreenTimeService.thread
        get() = ScreenTimeService::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(this) as HandlerThread

    private fun alert(group: GroupId, kind: LimitAlerts.Kind) =
        shadowOf(notes).getNotification(LimitAlerts.id(group, kind))?.extras?.run {
            "${getString(Notification.EXTRA_TITLE)} / ${getString(Notification.EXTRA_TEXT)}"
        }

    @Test
    fun monitorQueuesMarksOnceAlertsAndShieldsTheClosedAppInFront() {
        grantUsageAccess()
        store.writeSchedules(listOf(SOCIAL to 50, VIDEO to 30, GAMES to 10).map { (g, limit) ->
            GroupSchedule(g, limit, "00:00", "00:00", rateCents = 10, dailyCapCents = 1000)
        })
        for (g in GroupId.entries) store.writePackages(g, setOf("com.${g.id}"))
        use("com.social", 100, 60)
        use("com.video", 40)
        val service = startMonitor().get()
        assertEquals(ScreenTimeService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(ScreenTimeService.running)
        val poller = shadowOf(service.thread.looper)
        poller.idle()
        assertEquals(
            listOf(WARN80 to SOCIAL, WARN80 to VIDEO, LIMIT to VIDEO, EXTRA5 to VIDEO, EXTRA5 to VIDEO),
            store.drain().map { it.kind to it.groupId },
        )
        assertEquals("Social: 10 min left / You have used 40 of 50 minutes today.", alert(SOCIAL, LimitAlerts.Kind.WARN80))
        assertEquals(
            "Video limit reached / Your 30 minutes for today are used up. Extra time costs $0.50.",
            alert(VIDEO, LimitAlerts.Kind.LIMIT),
        )
        assertNull(alert(VIDEO, LimitAlerts.Kind.WARN80) ?: alert(VIDEO, LimitAlerts.Kind.OVER))
        assertEquals(mapOf(VIDEO to 40), store.closed())
        assertEquals("video", shadowOf(app).nextStartedActivity.getStringExtra("group"))

        // The next poll (screen on) marks only what is new; with the limit alert off, the first step alerts.
        store.setAlertOn(LimitAlerts.Kind.LIMIT, false)
        use("com.games", 100, 80)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        poller.idle()
        assertEquals(listOf(WARN80, LIMIT, EXTRA5, EXTRA5), store.drain().map { it.kind })
        assertNull(alert(GAMES, LimitAlerts.Kind.LIMIT))
        assertEquals(
            "Games: 10 min over the limit / You are past today's limit. Extra time costs $0.10.",
            alert(GAMES, LimitAlerts.Kind.OVER),
        )
        assertEquals(mapOf(VIDEO to 40, GAMES to 20), store.closed())
    }

    @Test
    fun monitorShowsTheLockAnnouncesItsEndOnceAndStops() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        store.writePackages(VIDEO, setOf("com.video"))
        use("com.video", 40)
        val ends = now + 3_600_000
        store.writeLock(LockState(listOf(VIDEO), now, ends, hard = true))
        val monitor = startMonitor()
        val poller = shadowOf(monitor.get().thread.looper)
        poller.idle()
        assertFalse(store.monitorStatus(true).authorized)
        assertTrue(store.monitorStatus(true).lastEventAt != null && shadowOf(app).nextStartedActivity == null)

        grantUsageAccess()
        poller.idleFor(Duration.ofMillis(ScreenTimeService.LOCK_CHECK_MS))
        assertEquals(ends, shadowOf(app).nextStartedActivity.getLongExtra("lockEndsAt", 0))

        store.writeLock(LockState(listOf(VIDEO), now - 7_200_000, now - 60_000, hard = true))
        poller.idleFor(Duration.ofMillis(ScreenTimeService.LOCK_CHECK_MS))
        assertTrue(alert(VIDEO, LimitAlerts.Kind.LOCK_ENDED)!!.startsWith("Video is unlocked / The lock ended at "))
        notes.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        poller.idle()
        assertNull(alert(VIDEO, LimitAlerts.Kind.LOCK_ENDED))

        val thread = monitor.get().thread
        monitor.destroy()
        thread.join(1000)
        assertFalse(ScreenTimeService.running || thread.isAlive)
    }

    /** A window of [pkg] holding one node with [viewId], or a selected tab labelled [tab]. */
    private fun window(pkg: String, viewId: String? = null, tab: String? = null) = AccessibilityNodeInfo.obtain().apply {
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
        fun show(root: AccessibilityNodeInfo, pkg: String = "com.instagram.android") {
            shadow.setRootInActiveWindow(root)
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = pkg })
        }
        show(window("com.instagram.android", tab = " reels"))
        assertEquals(listOf(GLOBAL_ACTION_BACK), shadow.globalActionsPerformed)
        assertEquals("instagram_reels", shadowOf(app).nextStartedActivity.getStringExtra("feed"))
        show(window("com.instagram.android", viewId = "com.instagram.android:id/clips_viewer_container"))
        ShadowSystemClock.advanceBy(Duration.ofMillis(FeedBlockService.DEBOUNCE_MS))
        show(window("com.google.android.youtube", viewId = "com.google.android.youtube:id/reel_recycler"), "com.google.android.youtube")
        show(window("com.other", viewId = "com.instagram.android:id/clips_viewer_container"))
        assertEquals(1, store.feedCountToday(FeedId.INSTAGRAM_REELS))
        show(window("com.instagram.android", viewId = "com.instagram.android:id/clips_viewer_container"))
        assertEquals(2, store.feedCountToday(FeedId.INSTAGRAM_REELS))
        assertEquals(2, shadow.globalActionsPerformed.size)

        assertFalse(FeedBlockService.isEnabled(app))
        val name = ComponentName(app, FeedBlockService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/.B:$name")
        assertTrue(FeedBlockService.isEnabled(app))
    }

    @Test
    fun bootRestartsTheMonitorOnlyWhenSomethingIsEnforced() {
        fun started(action: String): String? {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className
        }
        assertNull(started(Intent.ACTION_BOOT_COMPLETED))
        store.writeLock(LockState(listOf(GAMES), now, now + 3_600_000, hard = false))
        assertEquals(ScreenTimeService::class.java.name, started(Intent.ACTION_MY_PACKAGE_REPLACED))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        store.clearLock()
        store.writeSchedules(listOf(GroupSchedule(GAMES, 10, "00:00", "00:00", 0, 0)))
        assertEquals(ScreenTimeService::class.java.name, started(Intent.ACTION_BOOT_COMPLETED))
    }
}
