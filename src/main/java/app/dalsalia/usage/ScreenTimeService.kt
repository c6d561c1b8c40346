package app.dalsalia.usage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Foreground service that polls usage, emits limit marks and shields apps of closed or locked groups.
 */
class ScreenTimeService : Service() {

    private val thread = HandlerThread("dalsalia-poll")
    private var handler: Handler? = null
    private lateinit var store: LocalStore
    private lateinit var reader: UsageReader

    private val pollRunnable = Runnable { poll() }

    private val lockRunnable = Runnable { checkLock() }
    private val copy = { res: Int, args: Array<out Any> -> getString(res, *args) } // plain copy lookup for LimitAlerts' pure strings
    private var shieldShownAt = 0L
    // Cooldown between shield launches; never while a shield is already showing.
    private fun mayShowShield(): Boolean {
        val now = System.currentTimeMillis()
        if (LockActivity.showing) return false
        if (now - shieldShownAt < LOCK_RELAUNCH_MS) return false
        // The cooldown starts here as a side effect, so callers test every other condition before
        // calling this.
        shieldShownAt = now
        return true
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> { schedule(0); scheduleLockCheck(immediate = true) }
                // This drops both the pending poll and the lock check, so nothing runs while the
                // screen is off until ACTION_SCREEN_ON schedules both again.
                Intent.ACTION_SCREEN_OFF -> { handler?.removeCallbacksAndMessages(null) }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = LocalStore(this)
        reader = UsageReader(this)
        thread.start()
        handler = Handler(thread.looper)
        // Passing the handler runs the receiver on the poll thread, so screen events, polls and
        // lock checks never run at the same time.
        registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }, null, handler)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started by startForegroundService must call startForeground promptly, or the
        // system stops the app.
        startForeground(NOTIFICATION_ID, notification())
        running = true
        schedule(0)
        scheduleLockCheck(immediate = true)
        // After a kill the service is recreated with a null intent, which this method does not
        // read.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // unregisterReceiver throws if the receiver is not registered, so a failure here does not
        // block shutdown.
        handler?.removeCallbacksAndMessages(null); runCatching { unregisterReceiver(screenReceiver) }
        thread.quitSafely()
        super.onDestroy()
    }

    private fun schedule(delayMs: Long) {
        // Removing first keeps at most one poll pending, so repeated schedule(0) calls do not
        // stack.
        handler?.removeCallbacks(pollRunnable)
        handler?.postDelayed(pollRunnable, delayMs)
    }

    private fun scheduleLockCheck(immediate: Boolean) {
        // The lock check is a self-rescheduling chain. It stops when there is no lock and no
        // closed group, and poll() restarts it.
        handler?.removeCallbacks(lockRunnable)
        val lock = store.lock()
        if (lock == null) notifyLockEnded() // expiry reached locally → announce once
        // Nothing to check without a lock or a closed group.
        if (lock == null && store.closed().isEmpty()) return
        val delay = if (immediate) 0L else LOCK_CHECK_MS
        handler?.postDelayed(lockRunnable, delay)
    }

    // Foreground check between polls. Failures are swallowed so the check always reschedules itself.
    private fun checkLock() {
        try {
            if (reader.hasUsageAccess()) {
                val fg = reader.currentForegroundPackage()
                val lock = store.lock()
                val locked = Rules.lockedGroup(fg, lockedPackages(lock))
                if (lock != null && locked != null) {
                    // A lock covers the app in front: show the lock shield.
                    if (mayShowShield()) {
                        LockActivity.showLock(this, locked, lock.endsAtMillis, lock.hard)
                    }
                } else {
                    // Otherwise shield an app of a closed group whose window is not open.
                    val all = closedReadings()
                    // Between polls the check uses the minutes persisted by the last poll, not
                    // fresh usage.
                    val gps = packages(all)
                    val reactive = Rules.closedGroupInFront(fg, all, gps) { store.windowOpen(it) }
                    // A null result stops here before mayShowShield, for the same reason as in
                    // poll().
                    if (reactive != null && mayShowShield()) {
                        LockActivity.show(this, reactive.groupId, reactive.usedMin, reactive.bedtime)
                    }
                }
            }
        } catch (_: Throwable) {
        }
        // This runs after the try block, so a failed check still keeps the chain alive.
        scheduleLockCheck(immediate = false)
    }

    // Readings rebuilt from the persisted closed minutes, for groups that still have a schedule.
    private fun closedReadings(): List<GroupReading> {
        val nowClock = clock()
        val weekday = store.isoWeekday()
        return store.closed().mapNotNull { (gid, used) ->
            val sched = store.schedule(gid) ?: return@mapNotNull null
            GroupReading(
                gid, used, sched.limitMinFor(weekday),
                Rules.isWithinBedtime(nowClock, sched.bedtimeStart, sched.bedtimeEnd),
            )
        }
    }

    /**
     * Locale.US keeps the "HH:mm" digits ASCII on any device locale, for example "07:05".
     */
    private fun clock(): String = SimpleDateFormat("HH:mm", Locale.US).format(Date())

    private fun emitMarks(sched: GroupSchedule, used: Int, limit: Int) {
        val gid = sched.groupId
        val hasLimit = limit > 0
        // The threshold truncates. A limit of 45 gives 36. With limit 0 the mark and event are
        // still recorded, but hasLimit blocks the alert.
        if (used >= (limit * 0.8).toInt()) {
            if (store.markEmitted(gid, "warn80")) {
                store.append(EventKind.WARN80, gid)
                // If warn80 and the limit are both first reached in one poll, only the LIMIT alert
                // is posted.
                if (hasLimit && used < limit) alert(LimitAlerts.Kind.WARN80, gid) {
                    LimitAlerts.warn80(copy, gid.label, used, limit)
                }
            }
        }
        if (used >= limit) {
            var limitAlerted = false
            if (store.markEmitted(gid, "limit")) {
                // This is set only when the LIMIT alert is enabled. With it disabled, the first
                // extra step posts the OVER alert instead.
                if (hasLimit && store.alertOn(LimitAlerts.Kind.LIMIT)) limitAlerted = true
                store.append(EventKind.LIMIT, gid)
                // The quote is derived at posting time; a free quote leaves the offer unpriced.
                if (hasLimit) alert(LimitAlerts.Kind.LIMIT, gid) {
                    val quote = WindowGrant.quote(gid, 5, store)
                    val credit = if (quote.freeReason == null) quote.chargedCents else null
                    LimitAlerts.limit(copy, gid.label, limit, credit)
                }
            }
            var extra = 1
            // Steps are 5 minutes apart and capped at 6, which is 30 minutes past the limit. With
            // limit 60 and used 72, steps 1 (65) and 2 (70) pass. Each step key is marked only
            // once.
            while (used >= limit + 5 * extra && extra <= 6) {
                if (store.markEmitted(gid, "extra5.$extra")) {
                    store.append(EventKind.EXTRA5, gid)
                    // Several steps may pass in one poll; only the first step alerts, and not when
                    // the LIMIT alert already went out.
                    if (hasLimit && extra == 1 && !limitAlerted) alert(LimitAlerts.Kind.OVER, gid) {
                        // Derived at posting time: a free quote prices the overshoot at 0.
                        val freeWindow = WindowGrant.quote(gid, 1, store).freeReason != null
                        val overMin = used - limit
                        val rate = if (freeWindow) 0 else sched.rateCents
                        LimitAlerts.over(copy, gid.label, overMin, rate)
                    }
                }
                extra++
            }
        }
    }

    /**
     * Reads today's usage, emits limit marks per group, persists the closed groups' minutes and
     * shields a closed app in front unless a lock already covers it.
     */
    private fun poll() {
        if (!reader.hasUsageAccess()) {
            store.markAlive(false)
            // Without usage access, polling falls back to the default interval.
            schedule(Rules.POLL_MS)
            return
        }
        store.markAlive(true)

        val usageMs = reader.foregroundMs(store.dayStartMillis()) // today's per-app foreground totals
        val fgAtClose = reader.currentForegroundPackage()
        val nowClock = clock()
        // A lock on the app in front takes precedence over the closed-group shield.
        val lockedInFront = Rules.lockedGroup(fgAtClose, lockedPackages(store.lock())) != null

        // Minutes per targeted group: union of its packages' usage.
        val readings = store.schedules().mapNotNull { sched ->
            val pkgs = store.packages(sched.groupId)
            if (pkgs.isEmpty()) return@mapNotNull null
            val useMin = Rules.aggregateUsedMin(pkgs, usageMs)
            val limit = sched.limitMinFor(store.isoWeekday())
            emitMarks(sched, useMin, limit)
            GroupReading(
                sched.groupId, useMin, limit,
                Rules.isWithinBedtime(nowClock, sched.bedtimeStart, sched.bedtimeEnd),
            )
        }

        // Persist the closed groups' minutes.
        val closedNow = readings.filter { it.closed }.associate { it.groupId to it.usedMin }
        // Only closed groups are written, so a group that reopens drops out of the persisted map.
        store.writeClosed(closedNow)

        // Reactive shield: the app in front right now belongs to a closed group.
        val gps = packages(readings)
        val reactive = Rules.closedGroupInFront(fgAtClose, readings, gps) { store.windowOpen(it) }
        // lockedInFront is tested before mayShowShield so a suppressed shield does not start the
        // cooldown.
        if (reactive != null && !lockedInFront && mayShowShield()) {
            LockActivity.show(this, reactive.groupId, reactive.usedMin, reactive.bedtime)
        }

        schedule(Rules.nextPollMs(readings))
        scheduleLockCheck(immediate = false)
    }

    private fun packages(readings: List<GroupReading>): Map<GroupId, Set<String>> =
        readings.associate { it.groupId to store.packages(it.groupId) }

    private fun lockedPackages(lock: LockState?): Map<GroupId, Set<String>> =
        lock?.groupIds?.associateWith { store.lockPackages(it) } ?: emptyMap()

    /**
     * Posts a limit alert when that kind is enabled; the text is only built then.
     */
    private fun alert(kind: LimitAlerts.Kind, gid: GroupId, text: () -> LimitAlerts.Text) {
        if (!store.alertOn(kind)) return
        val t = text()
        LimitAlerts.post(this, LimitAlerts.id(gid, kind), t.title, t.body)
    }

    // Announces a lock that ended, once, if that alert is enabled.
    private fun notifyLockEnded() {
        val (gids, endsAt) = store.takeEndedLock() ?: return
        if (!store.alertOn(LimitAlerts.Kind.LOCK_ENDED)) return
        // The device's 12/24-hour preference is used because this time is shown to the user.
        val at = DateFormat.getTimeFormat(this).format(Date(endsAt))
        val t = LimitAlerts.lockEnded(copy, gids.map { it.label }, at)
        LimitAlerts.post(this, LimitAlerts.id(gids.first(), LimitAlerts.Kind.LOCK_ENDED), t.title, t.body)
    }

    private fun notification(): Notification {
        // Recreating an existing channel keeps the user's settings for it.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.enforcement_channel), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // If there is no launch intent, an empty Intent is used. FLAG_IMMUTABLE is required for
        // apps targeting Android 12 and later.
        val pi = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.enforcement_title))
            .setContentText(getString(R.string.enforcement_text))
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "enforcement"
        const val LOCK_CHECK_MS = 2000L
        const val LOCK_RELAUNCH_MS = 3000L
        const val NOTIFICATION_ID = 7301

        /**
         * Volatile because other threads read it. Only this service sets it.
         */
        @Volatile var running = false
            private set

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ScreenTimeService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenTimeService::class.java))
        }
    }
}
