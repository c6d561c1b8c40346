/*
 * Bridges the app's JavaScript side to on-device screen-time features: permission checks,
 * per-group app pickers, today's usage totals, schedules, a queue of recorded events, Lock Now,
 * time windows, alert switches and feed blocking. Every bridge method works through one shared
 * LocalStore and UsageReader. Most methods answer through their promise before returning. The
 * group picker is the exception: its promise is kept in pickerPromise until the activity listener
 * registered in init resolves it. Schedule and lock changes start ScreenTimeService, whose running
 * flag getLock and getMonitorStatus read back.
 */
package app.dalsalia.usage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import org.json.JSONException

/**
 * The DalsaLiaScreenTime NativeModule.
 */
class ScreenTimeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * One store instance backs every method here, so groups, schedules, locks, events, alerts and
     * feed settings written by one call are what the next call reads.
     */
    private val store = LocalStore(reactContext)
    private val reader = UsageReader(reactContext)
    /**
     * At most one pending picker promise. presentGroupPicker sets it, and the activity listener
     * clears it before resolving so that a repeated result cannot resolve it twice.
     */
    private var pickerPromise: Promise? = null

    private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // The request code must match the one presentGroupPicker passes to
            // startActivityForResult. Results for other requests are left alone.
            if (requestCode != PICKER_REQUEST) return
            val promise = pickerPromise ?: return
            pickerPromise = null
            // resultCode is not checked, so a result with no data or no count extra still
            // resolves, with selectionCount 0.
            val count = data?.getIntExtra("count", 0) ?: 0
            promise.resolve(Arguments.createMap().apply { putInt("selectionCount", count) })
        }
    }

    init {
        // Registered once per module instance, so picker results can reach this module for as long
        // as it lives.
        reactContext.addActivityEventListener(activityListener)
    }

    override fun getName() = NAME

    // region Authorization

    @ReactMethod
    fun getAuthorizationStatus(promise: Promise) {
        // Both usage access and the shield permission are needed for "approved". Lacking either
        // gives "notDetermined", and no other status is returned.
        val granted = reader.hasUsageAccess() && reader.canShowShield()
        promise.resolve(if (granted) "approved" else "notDetermined")
    }

    @ReactMethod
    fun requestAuthorization(promise: Promise) {
        // At most one settings screen is opened per call, usage access before overlay. The call
        // resolves true only when both are already granted. Example: first call, tries 0, opens
        // the usage toggle and stores 1. Second call, tries 1, opens help if the install looks
        // restricted.
        val prefs = reactContext.getSharedPreferences(AUTH_PREFS, android.content.Context.MODE_PRIVATE)
        if (!reader.hasUsageAccess()) {
            // First try the normal route (straight to the toggle); from the
            // second visit on, if the install looks restricted, show help.
            val tries = prefs.getInt(AUTH_TRIES, 0)
            prefs.edit().putInt(AUTH_TRIES, tries + 1).apply()
            val intent = if (tries > 0 && AccessHelpActivity.isRestrictedInstall(reactContext)) {
                Intent(reactContext, AccessHelpActivity::class.java)
            } else {
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            }
            reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve(false)
            return
        }
        prefs.edit().remove(AUTH_TRIES).apply() // success resets the help counter
        // Reached only once usage access is held, so the overlay page is never opened on the same
        // call as the usage page.
        if (!reader.canShowShield()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.fromParts("package", reactContext.packageName, null),
            )
            // A failure to open the overlay page is swallowed, and the promise still resolves
            // false.
            try { reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
            promise.resolve(false)
            return
        }
        promise.resolve(true)
    }

    // endregion

    // region App picker

    @ReactMethod
    fun getSelectionCounts(promise: Promise) {
        // Yields one entry per GroupId entry in enum order, including groups whose package set is
        // empty.
        val array = Arguments.createArray()
        for (group in GroupId.entries) {
            array.pushMap(Arguments.createMap().apply {
                putString("groupId", group.id)
                putInt("selectionCount", store.packages(group).size)
            })
        }
        promise.resolve(array)
    }

    @ReactMethod
    fun presentGroupPicker(group: String, promise: Promise) {
        // An unknown group is rejected before the foreground-activity check.
        val groupId = GroupId.from(group) ?: return promise.reject("bad_group", "Unknown group $group")
        val activity = reactContext.currentActivity
            ?: return promise.reject("no_activity", "The picker needs a foreground activity")
        // Only one picker promise is held: a picker still waiting for its result is rejected, and
        // the activity result resolves the promise stored most recently.
        pickerPromise?.reject("picker_replaced", "A newer picker replaced this one")
        // Stored before the picker starts so the listener can find it when the result arrives.
        pickerPromise = promise
        activity.startActivityForResult(
            Intent(activity, GroupPickerActivity::class.java).putExtra("group", groupId.id),
            PICKER_REQUEST,
        )
    }

    // endregion

    // region Usage totals

    @ReactMethod
    fun getTodayTotals(promise: Promise) {
        // Without usage access the totals are still built, from an empty usage list, instead of
        // rejecting.
        val usage = if (reader.hasUsageAccess()) reader.foregroundMs(store.dayStartMillis()) else emptyList()
        val array = Arguments.createArray()
        // One entry per stored schedule, so groups without a schedule are absent. precision is
        // always "exact".
        for (schedule in store.schedules()) {
            val usedMinutes = Rules.aggregateUsedMin(store.packages(schedule.groupId), usage)
            array.pushMap(Arguments.createMap().apply {
                putString("groupId", schedule.groupId.id)
                putInt("usedMin", usedMinutes)
                putInt("limitMin", schedule.dailyLimitMin)
                putString("precision", "exact")
            })
        }
        promise.resolve(array)
    }

    // endregion

    // region Schedules and the event queue

    @ReactMethod
    @Throws(JSONException::class)
    fun applySchedule(schedules: ReadableArray, promise: Promise) {
        // The whole array is parsed before anything is written, so one bad entry rejects the call
        // and leaves the stored schedules untouched.
        val parsed = mutableListOf<GroupSchedule>()
        for (i in 0 until schedules.size()) {
            val map = schedules.getMap(i)
            val group = GroupId.from(map?.getString("groupId"))
            if (map == null || group == null) return promise.reject("bad_schedule", "A schedule was missing a required field")
            // Defaults for optional fields: bedtimes "00:00", rate and cap 0, weekend limit null,
            // weekend days {6, 7}. dailyLimitMin has no default.
            parsed += GroupSchedule(
                groupId = group,
                dailyLimitMin = map.getInt("dailyLimitMin"),
                bedtimeStart = map.getString("bedtimeStart") ?: "00:00",
                bedtimeEnd = map.getString("bedtimeEnd") ?: "00:00",
                rateCents = if (map.hasKey("rateCents")) map.getInt("rateCents") else 0,
                dailyCapCents = if (map.hasKey("dailyCapCents")) map.getInt("dailyCapCents") else 0,
                weekendLimitMin = when {
                    // An absent key and an explicit JSON null both mean no weekend limit, so the
                    // getInt branch only sees a value.
                    !map.hasKey("weekendLimitMin") -> null
                    map.isNull("weekendLimitMin") -> null
                    else -> map.getInt("weekendLimitMin")
                },
                weekendDays = map.getArray("weekendDays")?.let { days ->
                    (0 until days.size()).map { days.getInt(it) }.toSet()
                } ?: setOf(6, 7),
            )
        }
        // The complete parsed list is handed to the store in one write, not merged with the old
        // schedules.
        store.writeSchedules(parsed)
        // Rules changed: make sure the monitor is running.
        ScreenTimeService.start(reactContext)
        promise.resolve(null)
    }

    @ReactMethod
    fun drainEventQueue(promise: Promise) {
        val array = Arguments.createArray()
        for (event in store.drain()) {
            // The minutes and rateCents keys are left out entirely when null, not sent as null,
            // and each value goes through toInt.
            array.pushMap(Arguments.createMap().apply {
                putString("kind", event.kind.wire)
                putString("groupId", event.groupId.id)
                putString("occurredAt", event.occurredAt)
                putString("idempotencyKey", event.idempotencyKey)
                event.minutes?.let { putInt("minutes", it.toInt()) }
                event.rateCents?.let { putInt("rateCents", it.toInt()) }
            })
        }
        promise.resolve(array)
    }

    // endregion

    // region Lock Now

    @ReactMethod
    fun getLock(promise: Promise) {
        // Resolves null when no lock is stored. Otherwise lockMap gives the same shape that
        // startLock returns.
        val lock = store.lock()
        // A lock is on the books but the service isn't running: restart it,
        // best-effort.
        if (lock != null && !ScreenTimeService.running) {
            // Errors from the restart are swallowed, so getLock still resolves with the lock.
            try { ScreenTimeService.start(reactContext) } catch (_: Throwable) {}
        }
        promise.resolve(lock?.let { lockMap(it) })
    }

    @ReactMethod
    fun startLock(groupIds: ReadableArray, minutes: Int, hard: Boolean, promise: Promise) {
        // The return inside buildList leaves startLock itself, so one unknown id rejects the whole
        // call. Repeated ids keep only their first occurrence.
        val groups = buildList {
            for (i in 0 until groupIds.size()) {
                val group = GroupId.from(groupIds.getString(i))
                    ?: return promise.reject("bad_group", "Unknown group ${groupIds.getString(i)}")
                if (group !in this) add(group) // de-duped at the door
            }
        }
        if (groups.isEmpty()) return promise.reject("bad_group", "A lock needs at least one group")
        // The checks run in order: bad id, no groups, minutes out of range, all groups empty, no
        // usage access, lock already running. The first failure decides the error code.
        if (!Rules.lockMinutesValid(minutes)) return promise.reject("bad_minutes", "A lock runs from 15 to 1440 minutes, not $minutes")
        // With nothing to block there is no lock to start.
        if (groups.all { store.packages(it).isEmpty() }) return promise.reject("no_apps", "Every chosen group is empty")
        if (!reader.hasUsageAccess()) return promise.reject("no_access", "Lock now needs usage access")
        if (store.lock() != null) return promise.reject("locked", "A lock is already running")

        val now = System.currentTimeMillis()
        // Groups are sorted by enum ordinal, so the stored order does not depend on the caller's
        // order. The 60_000L literal makes the product Long: 30 minutes ends 1,800,000 ms after
        // now.
        val lock = LockState(groups.sortedBy { it.ordinal }, now, now + minutes * 60_000L, hard)
        store.writeLock(lock)
        ScreenTimeService.start(reactContext)
        promise.resolve(lockMap(lock))
    }

    @ReactMethod
    fun endLock(promise: Promise) {
        // With no lock stored, clearLock still runs and the call resolves true.
        val lock = store.lock()
        if (lock != null && lock.hard) {
            // A hard lock cannot be dismissed from inside the app.
            return promise.resolve(false)
        }
        store.clearLock()
        promise.resolve(true)
    }

    // endregion

    // region The prompt

    @ReactMethod
    fun startTagWindow(group: String, minutes: Int, tag: String, promise: Promise) {
        val groupId = GroupId.from(group) ?: return promise.reject("bad_group", "Unknown group $group")
        // A null lock makes the chain null, and null == true is false, so unlocked groups go on.
        if (store.lock()?.groupIds?.contains(groupId) == true) return promise.reject("locked", "$group is locked")
        // The tag itself is not used on the device.
        val event = WindowGrant.open(groupId, minutes, 0, true, store)
        // The windowId handed back is the opened event's idempotencyKey.
        promise.resolve(Arguments.createMap().apply { putString("windowId", event.idempotencyKey) })
    }

    // endregion

    // region Blocking screen: continue windows

    @ReactMethod
    fun startContinueWindow(group: String, minutes: Int, uses: Int, promise: Promise) {
        // Same group and lock checks as startTagWindow. This path passes false where the tag path
        // passes true.
        val groupId = GroupId.from(group) ?: return promise.reject("bad_group", "Unknown group $group")
        if (store.lock()?.groupIds?.contains(groupId) == true) return promise.reject("locked", "$group is locked")
        // The caller's third argument is passed through as given.
        val event = WindowGrant.open(groupId, minutes, uses, false, store)
        promise.resolve(Arguments.createMap().apply { putString("windowId", event.idempotencyKey) })
    }

    // endregion

    // region Notification settings + monitor status

    @ReactMethod
    fun getLimitAlerts(promise: Promise) {
        val m = Arguments.createMap()
        // One boolean per LimitAlerts kind, keyed by its key.
        for (kind in LimitAlerts.Kind.entries) m.putBoolean(kind.key, store.alertOn(kind))
        promise.resolve(m)
    }

    @ReactMethod
    fun setLimitAlerts(settings: ReadableMap, promise: Promise) {
        for (kind in LimitAlerts.Kind.entries) {
            // Only keys that are present and hold a boolean are applied. Missing or wrongly typed
            // keys leave that alert as it was, with no error.
            if (settings.hasKey(kind.key) && settings.getType(kind.key) == ReadableType.Boolean) {
                store.setAlertOn(kind, settings.getBoolean(kind.key))
            }
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun getMonitorStatus(promise: Promise) {
        // The live service flag is passed in, so serviceRunning reflects this process at call
        // time.
        val s = store.monitorStatus(ScreenTimeService.running)
        promise.resolve(Arguments.createMap().apply {
            putBoolean("authorized", s.authorized)
            // lastEventAt is always present, as an explicit null when no event has been recorded.
            if (s.lastEventAt != null) putString("lastEventAt", s.lastEventAt) else putNull("lastEventAt")
            putBoolean("serviceRunning", s.serviceRunning)
        })
    }

    // endregion

    /** Open the accessibility settings page for the user to enable blocking. */
    @ReactMethod
    fun openFeedAccess(promise: Promise) {
        // Uses the same preferences file as requestAuthorization but its own counter, so the two
        // help flows count visits separately.
        val prefs = reactContext.getSharedPreferences(AUTH_PREFS, android.content.Context.MODE_PRIVATE)
        if (FeedBlockService.isEnabled(reactContext)) {
            prefs.edit().remove(FEED_TRIES).apply() // enabled: reset the help counter
            promise.resolve(true)
            return
        }
        // From the second visit on, if the install looks restricted, show the
        // help screen instead of the accessibility settings.
        val tries = prefs.getInt(FEED_TRIES, 0)
        // Example: first call with the service off has tries 0, opens accessibility settings and
        // stores 1. The next call can open the help screen with kind "accessibility".
        prefs.edit().putInt(FEED_TRIES, tries + 1).apply()
        val intent = if (tries > 0 && AccessHelpActivity.isRestrictedInstall(reactContext)) {
            Intent(reactContext, AccessHelpActivity::class.java).putExtra("kind", "accessibility")
        } else {
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        }
        // A failure to open either screen is swallowed, and the result is still false.
        try { reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
        promise.resolve(false) // false: the user still has to flip the toggle
    }

    // region Feed blocking

    @ReactMethod
    fun getFeedBlocks(promise: Promise) {
        val feeds = Arguments.createArray()
        // One entry per FeedId with its blocked flag and today's count. supported is always true.
        for (feed in FeedId.entries) {
            feeds.pushMap(Arguments.createMap().apply {
                putString("feedId", feed.wire)
                putBoolean("blocked", store.feedBlocked(feed))
                putInt("blockedToday", store.feedCountToday(feed))
            })
        }
        promise.resolve(Arguments.createMap().apply {
            putBoolean("supported", true)
            putBoolean("enabled", FeedBlockService.isEnabled(reactContext))
            putArray("feeds", feeds)
        })
    }

    @ReactMethod
    fun setFeedBlocked(feed: String, blocked: Boolean, promise: Promise) {
        // An unknown feed id rejects without touching the store.
        val id = FeedId.from(feed) ?: return promise.reject("bad_feed", "Unknown feed $feed")
        store.setFeedBlocked(id, blocked)
        promise.resolve(null)
    }

    // endregion

    private fun lockMap(state: LockState): WritableMap = Arguments.createMap().apply {
        // Shared by getLock and startLock. Group ids keep the stored order, and both times are
        // formatted by store.iso.
        putArray("groupIds", Arguments.createArray().also { array ->
            state.groupIds.forEach { array.pushString(it.id) }
        })
        putString("startedAt", store.iso(state.startedAtMillis))
        putString("endsAt", store.iso(state.endsAtMillis))
        putBoolean("hard", state.hard)
    }

    private companion object {
        /**
         * Returned by getName, so JavaScript looks the module up under this name.
         */
        const val NAME = "DalsaLiaScreenTime"
        // Preferences counting visits to the permission settings pages.
        const val AUTH_PREFS = "dalsalia_auth"
        const val AUTH_TRIES = "usage_access_tries"
        const val FEED_TRIES = "feed_access_tries"
        /**
         * The same code is passed to startActivityForResult and checked in onActivityResult, which
         * pairs picker results with this module.
         */
        const val PICKER_REQUEST = 7311
    }
}
