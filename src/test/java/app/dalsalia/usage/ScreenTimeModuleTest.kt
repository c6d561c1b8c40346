/*
 * Drives the React Native bridge module under Robolectric. Each test calls a module method through
 * call and checks the Recorded value or rejection code. It also checks which activity or service
 * was started and what ended up in LocalStore. map and array build bridge arguments, and plain
 * turns a result back into Kotlin collections so whole payloads compare with assertEquals.
 * Permission state is set through the shadow AppOpsManager, the ShadowSettings overlay flag and
 * the secure list of enabled accessibility services. The module reads these when deciding
 * authorization and feed access.
 */
package app.dalsalia.usage

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ScreenTimeModuleTest {
    private val app = app()
    private val module = screenTime()
    private val store = LocalStore(app)
    /**
     * The default zone is saved here because one test moves it, and restoreZone puts it back after
     * every test.
     */
    private val zone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call consumes one
     * start. It yields null when nothing was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * This is true only when the next queued service start is ScreenTimeService. Like started, it
     * consumes that start.
     */
    private fun monitorStarted() = shadowOf(app).nextStartedService?.component?.className == ScreenTimeService::class.java.name
    /**
     * Booleans, Ints, Strings and arrays are stored with their bridge type. Anything else,
     * including null, becomes an explicit null entry. A String under a boolean key (as in
     * setLimitAlerts) therefore still reaches the module.
     */
    private fun map(vararg e: Pair<String, Any?>) = Arguments.createMap().apply {
        for ((k, v) in e) when (v) { is Boolean -> putBoolean(k, v); is Int -> putInt(k, v); is String -> putString(k, v)
            is ReadableArray -> putArray(k, v); else -> putNull(k) }
    }
    private fun array(vararg items: Any) = Arguments.createArray().apply {
        // Ints and Strings are pushed as they are. Any other item must be a ReadableMap or the
        // cast throws.
        for (i in items) when (i) { is Int -> pushInt(i); is String -> pushString(i); else -> pushMap(i as ReadableMap) }
    }
    /**
     * An array result becomes an ArrayList. Any other result is cast to a map, so plain is used
     * only on calls that resolve with an array or a map.
     */
    private fun plain(r: Recorded) = (r.value as? ReadableArray)?.toArrayList() ?: (r.value as ReadableMap).toHashMap()
    /**
     * Marks usage-stats access as ignored for this app's uid and package, which the module reads
     * as not granted.
     */
    private fun denyUsageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
    /**
     * Enables FeedBlockService by writing its package/class component into the secure setting.
     */
    private fun enableFeedService() = Settings.Secure.putString(app.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/${FeedBlockService::class.java.name}")

    @Test
    fun authorizationAsksForUsageAccessThenTheShield() {
        fun status() = call(module::getAuthorizationStatus).value
        fun request() = call(module::requestAuthorization).value
        denyUsageAccess()
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("notDetermined", status())
        // While usage access is missing, the first request resolves false and opens the system
        // usage-access settings.
        assertEquals(false, request())
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().action)
        // A repeated request opens the in-app AccessHelpActivity instead of the settings screen.
        request()
        assertEquals(AccessHelpActivity::class.java.name, started().component?.className)
        grantUsageAccess()
        assertEquals(true, request())
        assertEquals("approved", status())

        // Losing the overlay permission returns the status to notDetermined, and the next request
        // sends the user to the overlay settings.
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals("notDetermined", status())
        assertEquals(false, request())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().action)
        // Once the feed accessibility service is enabled, the status is approved again even though
        // overlays stay off.
        enableFeedService()
        assertEquals("approved", status())
    }

    @Test
    fun todayTotalsSumEachGroupsAppsSinceSixAm() {
        // Local noon now: the day began six hours ago.
        val hour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // The offset puts local time at 12:xx for any UTC hour. For example, at UTC hour 3 the
        // offset is (20 − 11) = +9 hours, and 3 + 9 = 12.
        TimeZone.setDefault(SimpleTimeZone((23 - hour).mod(24).minus(11) * 3_600_000, "noon"))
        store.writePackages(GroupId.SOCIAL, listOf("a"))
        store.writePackages(GroupId.VIDEO, listOf("c"))
        store.writeSchedules(listOf(GroupSchedule(GroupId.SOCIAL, 60, "", "", 0, 0), GroupSchedule(GroupId.VIDEO, 30, "", "", 0, 0)))
        val day = store.dayStartMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // a's first run ends before the 06:00 day start and is left out. Its second run gives 10
        // minutes, and c runs for 3.
        for ((pkg, from, to) in listOf(Triple("a", -30, -10), Triple("a", 1, 11), Triple("c", 30, 33))) {
            usage.addEvent(pkg, day + from * 60_000L, ACTIVITY_RESUMED)
            usage.addEvent(pkg, day + to * 60_000L, ACTIVITY_PAUSED)
        }
        // Totals come back in group order with each schedule's limit. Only the in-day run of a
        // counts toward social's 10.
        assertEquals(listOf(
            mapOf("groupId" to "social", "usedMin" to 10, "limitMin" to 60, "precision" to "exact"),
            mapOf("groupId" to "video", "usedMin" to 3, "limitMin" to 30, "precision" to "exact"),
        ), plain(call(module::getTodayTotals)))
    }

    @Test
    fun applyScheduleStoresAllOrNothing() {
        val full = map("groupId" to "games", "dailyLimitMin" to 45, "bedtimeStart" to "22:00", "bedtimeEnd" to "07:00",
            "rateCents" to 5, "dailyCapCents" to 200, "weekendLimitMin" to 90, "weekendDays" to array(7))
        // Only the group and limit are given, and the weekend limit is sent as an explicit null.
        val bare = map("groupId" to "social", "dailyLimitMin" to 60, "weekendLimitMin" to null)
        // The bare entry is stored with "00:00" bedtimes, zero rate and cap, no weekend limit and
        // weekend days 6 and 7. The full entry keeps every value it sent.
        val stored = listOf(
            GroupSchedule(GroupId.GAMES, 45, "22:00", "07:00", 5, 200, 90, setOf(7)),
            GroupSchedule(GroupId.SOCIAL, 60, "00:00", "00:00", 0, 0, null, setOf(6, 7)),
        )
        // A valid batch resolves without a code, replaces the stored schedules and starts the
        // monitor service.
        assertNull(call { module.applySchedule(array(full, bare), it) }.code)
        assertEquals(stored, store.schedules())
        assertEquals(true, monitorStarted())

        // One unknown group rejects the whole batch with bad_schedule. The earlier list stays
        // stored, and the valid bare entry is not saved on its own.
        assertEquals("bad_schedule", call { module.applySchedule(array(bare, map("groupId" to "nope")), it) }.code)
        assertEquals(stored, store.schedules())
    }

    @Test
    fun drainReturnsQueuedEventsOnce() {
        // append returns the queued event, whose occurredAt and idempotencyKey the drained maps
        // must echo.
        val warn = store.append(EventKind.WARN80, GroupId.SOCIAL)
        val paid = store.append(EventKind.CONTINUE, GroupId.VIDEO, 15, 25)
        // minutes and rateCents appear only on the continue event that was appended with them.
        assertEquals(listOf(
            mapOf("kind" to "warn80", "groupId" to "social", "occurredAt" to warn.occurredAt, "idempotencyKey" to warn.idempotencyKey),
            mapOf("kind" to "continue", "groupId" to "video", "occurredAt" to paid.occurredAt,
                "idempotencyKey" to paid.idempotencyKey, "minutes" to 15, "rateCents" to 25),
        ), plain(call(module::drainEventQueue)))
        // Draining empties the queue, so a second drain returns an empty array.
        assertEquals(emptyList<Any>(), plain(call(module::drainEventQueue)))
    }

    @Test
    fun lockNowChecksThenLocksTheListedGroups() {
        fun start(vararg g: String, min: Int = 30, hard: Boolean = false) = call { module.startLock(array(*g), min, hard, it) }
        // Any unknown group in the list, or an empty list, is rejected with bad_group.
        assertEquals("bad_group", start("video", "nope").code)
        assertEquals("bad_group", start().code)
        // Minutes outside 15..1440 are rejected. Both ends are accepted further down, at 15 and
        // 1440.
        assertEquals("bad_minutes", start("video", min = 14).code)
        assertEquals("bad_minutes", start("video", min = 1441).code)
        // A group with no packages fails with no_apps before access is checked.
        assertEquals("no_apps", start("video").code)
        store.writePackages(GroupId.SOCIAL, listOf("a"))
        denyUsageAccess()
        // With apps present but usage access denied, the call fails with no_access and stores no
        // lock.
        assertEquals("no_access", start("video", "social").code)
        assertNull(store.lock())

        grantUsageAccess()
        // The duplicate video is collapsed, and the result lists the groups sorted as social,
        // video.
        val lock = plain(start("video", "social", "video", min = 15))
        val state = store.lock()!!
        // The lock spans exactly 15 × 60_000 = 900_000 ms.
        assertEquals(15 * 60_000L, state.endsAtMillis - state.startedAtMillis)
        assertEquals(true, monitorStarted())
        assertEquals(mapOf("groupIds" to listOf("social", "video"), "startedAt" to store.iso(state.startedAtMillis),
            "endsAt" to store.iso(state.endsAtMillis), "hard" to false), lock)
        assertEquals(lock, plain(call(module::getLock)))
        // A second lock while one is active is rejected with locked.
        assertEquals("locked", start("social").code)
        // A soft lock can be ended, and afterwards getLock resolves null.
        assertEquals(true, call(module::endLock).value)
        assertNull(call(module::getLock).value)

        assertNull(start("social", min = 1440, hard = true).code)
        // A hard lock refuses to end: endLock resolves false and the stored lock stays hard.
        assertEquals(false, call(module::endLock).value)
        assertEquals(true, store.lock()?.hard)
        // A lock whose end (1 ms) is already past is reported as no lock.
        store.writeLock(LockState(listOf(GroupId.SOCIAL), 0, 1, true))
        assertNull(call(module::getLock).value)
    }

    @Test
    fun limitAlertsChangeOnlyTheGivenBooleans() {
        // Only Boolean values are applied. "limit" arrives as a String and is ignored, so it keeps
        // its default of true.
        call { module.setLimitAlerts(map("warn80" to false, "limit" to "no"), it) }
        call { module.setLimitAlerts(map("over" to false), it) }
        // Each call changes only its own keys, so warn80 and over stay false and the rest stay at
        // true.
        assertEquals(mapOf("warn80" to false, "limit" to true, "over" to false, "lockEnded" to true),
            plain(call(module::getLimitAlerts)))
    }

    @Test
    fun feedBlocksAndFeedAccess() {
        // An unknown feed wire name is rejected with bad_feed.
        assertEquals("bad_feed", call { module.setFeedBlocked("tiktok", true, it) }.code)
        call { module.setFeedBlocked("instagram_reels", true, it) }
        repeat(2) { store.incrementFeedCount(FeedId.INSTAGRAM_REELS) }
        // Without the accessibility service, the first openFeedAccess resolves false and opens the
        // system accessibility settings. The second call opens the help screen with kind
        // accessibility.
        assertEquals(false, call(module::openFeedAccess).value)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        call(module::openFeedAccess)
        assertEquals("accessibility", started().getStringExtra("kind"))

        enableFeedService()
        // With the service enabled, the call resolves true and starts no activity.
        assertEquals(true, call(module::openFeedAccess).value)
        assertNull(started())
        // Every FeedId is listed in entry order with its blocked flag and today's block count. The
        // count is 2 only for the feed that was incremented twice.
        assertEquals(mapOf("supported" to true, "enabled" to true, "feeds" to FeedId.entries.map {
            mapOf("feedId" to it.wire, "blocked" to (it == FeedId.INSTAGRAM_REELS),
                "blockedToday" to if (it == FeedId.INSTAGRAM_REELS) 2 else 0)
        }), plain(call(module::getFeedBlocks)))
    }
}
