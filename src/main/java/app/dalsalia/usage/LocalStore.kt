/*
 * Keeps the app's enforcement state in one private SharedPreferences file: a queue of usage
 * events, group packages and schedules, daily counters and a mirror of the current lock. Events go
 * in through append and leave only through drain, which hands back the whole queue and empties it.
 * Per-day keys embed dayKey(), whose day starts at 6 AM local time, so counters start from zero
 * when the key changes and nothing is deleted. A lock is stored by writeLock and read back through
 * lock(); once lock() sees it expired, it stores an ended record that takeEndedLock hands out
 * once, so takeEndedLock finds nothing until lock() has been called after the end time.
 */
package app.dalsalia.usage

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-local storage backed by SharedPreferences: an ordered event queue,
 * the group packages and schedules, the lock mirror and per-day counters.
 * All writes use the synchronous `commit()`.
 */
class LocalStore(context: Context) {
    /**
     * Taking the application context keeps the store from holding on to whatever Context the
     * caller passed in.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences("dalsalia.enforcement", Context.MODE_PRIVATE)

    // --- event queue: ordered JSON array string ---

    fun append(kind: EventKind, groupId: GroupId, minutes: Int? = null, rateCents: Int? = null): LocalEvent {
        // Each event gets a fresh random UUID as its idempotency key and a UTC timestamp at second
        // precision.
        val event = LocalEvent(kind, groupId, iso(System.currentTimeMillis()), UUID.randomUUID().toString(), minutes, rateCents)
        synchronized(this) {
            // The read, prune and write happen under the same lock that drain uses, so two appends
            // on this instance cannot overwrite each other's event; the whole queue, new event
            // included, passes through Rules.pruneQueue before it is stored.
            writeQueue(Rules.pruneQueue(readQueue() + event))
        }
        return event
    }

    /** Takes every queued event and empties the queue. */
    fun drain(): List<LocalEvent> = synchronized(this) {
        // Reading and clearing under one lock means an event appended at the same moment lands
        // either in this batch or in the next one, never in neither.
        val events = readQueue()
        writeQueue(emptyList())
        events
    }

    private fun readQueue(): List<LocalEvent> {
        // A missing or unparseable stored string reads as an empty queue rather than throwing.
        val raw = prefs.getString(KEY_EVENTS, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<LocalEvent>()
        for (i in 0 until array.length()) {
            // Entries that are not objects or carry an unknown kind or group are skipped; the rest
            // keep their order.
            val obj = array.optJSONObject(i) ?: continue
            val kind = EventKind.from(obj.optString("kind")) ?: continue
            val groupId = GroupId.from(obj.optString("groupId")) ?: continue
            out.add(
                LocalEvent(
                    kind = kind,
                    groupId = groupId,
                    occurredAt = obj.optString("occurredAt"),
                    idempotencyKey = obj.optString("idempotencyKey"),
                    minutes = if (obj.has("minutes")) obj.optInt("minutes") else null,
                    rateCents = if (obj.has("rateCents")) obj.optInt("rateCents") else null,
                ),
            )
        }
        return out
    }

    private fun writeQueue(events: List<LocalEvent>) {
        val array = JSONArray()
        for (e in events) {
            val obj = JSONObject()
                .put("kind", e.kind.wire)
                .put("groupId", e.groupId.id)
                .put("occurredAt", e.occurredAt)
                .put("idempotencyKey", e.idempotencyKey)
            // Null fields are left out instead of being written, so readQueue's has() checks read
            // them back as null rather than 0.
            e.minutes?.let { obj.put("minutes", it) }
            e.rateCents?.let { obj.put("rateCents", it) }
            array.put(obj)
        }
        // commit() writes synchronously, so the queue is on disk before the caller continues.
        prefs.edit().putString(KEY_EVENTS, array.toString()).commit()
    }

    // --- group packages and schedules ---

    fun packages(groupId: GroupId): Set<String> =
        prefs.getStringSet("packages.${groupId.id}", emptySet()) ?: emptySet()

    fun writePackages(groupId: GroupId, packages: Collection<String>) {
        // Stored as a set, so duplicate package names collapse into one entry.
        prefs.edit().putStringSet("packages.${groupId.id}", packages.toSet()).commit()
    }

    /**
     * Missing fields fall back to 0 for numbers, "00:00" for both bedtime ends, null for the
     * weekend limit (isNull is also true for an absent key) and ISO days {6, 7} for the weekend;
     * weekend days outside 1..7 are dropped.
     */
    fun schedules(): List<GroupSchedule> {
        val raw = prefs.getString(KEY_SCHEDULES, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<GroupSchedule>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val groupId = GroupId.from(obj.optString("groupId")) ?: continue
            out.add(
                GroupSchedule(
                    groupId = groupId,
                    dailyLimitMin = obj.optInt("dailyLimitMin"),
                    bedtimeStart = obj.optString("bedtimeStart", "00:00"),
                    bedtimeEnd = obj.optString("bedtimeEnd", "00:00"),
                    rateCents = obj.optInt("rateCents"),
                    dailyCapCents = obj.optInt("dailyCapCents"),
                    weekendLimitMin = if (obj.isNull("weekendLimitMin")) null else obj.optInt("weekendLimitMin"),
                    weekendDays = obj.optJSONArray("weekendDays")?.let { arr ->
                        (0 until arr.length()).map { arr.optInt(it) }.filter { it in 1..7 }.toSet()
                    } ?: setOf(6, 7),
                )
            )
        }
        return out
    }

    /** ISO weekday (1=Mon..7=Sun) for a wall-clock millis; the 6 AM day
     *  rollover applies, matching dayKey(). */
    fun isoWeekday(nowMillis: Long = System.currentTimeMillis()): Int {
        // The rollover matters here: 03:00 on a Monday counts as Sunday, so this returns 7.
        val cal = Calendar.getInstance().apply { timeInMillis = dayStartMillis(nowMillis) }
        // Calendar numbers Sunday 1 through Saturday 7, so subtracting 1 gives Monday 1 through
        // Saturday 6, and Sunday is mapped to 7 on its own.
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> 7
            else -> cal.get(Calendar.DAY_OF_WEEK) - 1
        }
    }

    /**
     * Parses the full list on each call; if a group appears twice, the first entry wins.
     */
    fun schedule(groupId: GroupId): GroupSchedule? = schedules().firstOrNull { it.groupId == groupId }

    fun writeSchedules(schedules: List<GroupSchedule>) {
        val array = JSONArray()
        for (s in schedules) {
            array.put(
                JSONObject()
                    .put("groupId", s.groupId.id)
                    .put("dailyLimitMin", s.dailyLimitMin)
                    .put("bedtimeStart", s.bedtimeStart)
                    .put("bedtimeEnd", s.bedtimeEnd)
                    .put("rateCents", s.rateCents)
                    .put("dailyCapCents", s.dailyCapCents)
                    .put("weekendLimitMin", s.weekendLimitMin ?: JSONObject.NULL)
                    .put("weekendDays", JSONArray(s.weekendDays.toList())),
            )
        }
        prefs.edit().putString(KEY_SCHEDULES, array.toString()).commit()
    }

    fun closed(): Map<GroupId, Int> {
        // Only today's set is read, so the sets of earlier days stay in the file but are never
        // consulted.
        val set = prefs.getStringSet("closed.${dayKey()}", emptySet()) ?: emptySet()
        return set.mapNotNull { entry ->
            val parts = entry.split(":", limit = 2)
            val groupId = GroupId.from(parts[0]) ?: return@mapNotNull null
            groupId to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }.sortedBy { it.first.ordinal }.toMap()
    }

    fun writeClosed(closed: Map<GroupId, Int>) {
        // Replaces today's whole set, so any group missing from the map is no longer closed for
        // the day.
        prefs.edit().putStringSet("closed.${dayKey()}", closed.map { "${it.key.id}:${it.value}" }.toSet()).commit()
    }

    /**
     * Returns true only the first time it is called for a given day, group and kind; e.g. a second
     * call on the same day returns false, and after the 6 AM rollover the new key makes it true
     * again.
     */
    fun markEmitted(groupId: GroupId, kind: String): Boolean {
        val key = "mark.${dayKey()}.${groupId.id}.$kind"
        if (prefs.getBoolean(key, false)) return false
        prefs.edit().putBoolean(key, true).commit()
        return true
    }

    // --- temporary windows and daily spend ---

    /** Opens a window for the group that lasts the given number of minutes from now. */
    fun grantWindow(groupId: GroupId, minutes: Int) {
        // The end time is absolute; minutes is widened before multiplying, so 60 minutes adds
        // 3,600,000 ms with no Int overflow.
        prefs.edit()
            .putLong("window.${groupId.id}", System.currentTimeMillis() + minutes.toLong() * 60_000L)
            .commit()
    }

    /**
     * With no window stored the default 0 is never after the current time, so the window reads as
     * closed.
     */
    fun windowOpen(groupId: GroupId, nowMillis: Long = System.currentTimeMillis()): Boolean =
        prefs.getLong("window.${groupId.id}", 0L) > nowMillis

    fun spentTodayCents(groupId: GroupId): Int =
        prefs.getInt("spent.${dayKey()}.${groupId.id}", 0)

    fun addSpentTodayCents(deltaCents: Int, groupId: GroupId) {
        val k = "spent.${dayKey()}.${groupId.id}"
        // A read-add-write on today's key; deltaCents may be negative and lowers the total.
        prefs.edit().putInt(k, prefs.getInt(k, 0) + deltaCents).commit()
    }

    // --- per-kind limit-approaching alerts ---

    fun alertOn(kind: LimitAlerts.Kind): Boolean =
        prefs.getBoolean("alerts.${kind.key}", true)

    fun setAlertOn(kind: LimitAlerts.Kind, on: Boolean) {
        prefs.edit().putBoolean("alerts.${kind.key}", on).commit()
    }

    // --- feed blocking and daily feed counts ---

    fun feedBlocked(feed: FeedId): Boolean =
        prefs.getBoolean("feed.blocked.${feed.wire}", false)

    fun setFeedBlocked(feed: FeedId, blocked: Boolean) {
        prefs.edit().putBoolean("feed.blocked.${feed.wire}", blocked).commit()
    }

    /** Times the feed was counted this day. */
    fun feedCountToday(feed: FeedId): Int =
        prefs.getInt("feed.count.${dayKey()}.${feed.wire}", 0)

    fun incrementFeedCount(feed: FeedId) {
        val k = "feed.count.${dayKey()}.${feed.wire}"
        // Starts from 0 on the first count of each day because the day is part of the key.
        prefs.edit().putInt(k, prefs.getInt(k, 0) + 1).commit()
    }

    // --- monitor health ---

    fun markAlive(authorized: Boolean) {
        // Authorization and the current time are stored in one commit, so lastEventAt always
        // belongs to the authorization written with it.
        prefs.edit()
            .putBoolean("monitor.authorized", authorized)
            .putLong("monitor.lastEventAt", System.currentTimeMillis())
            .commit()
    }

    fun monitorStatus(shimInstalled: Boolean): MonitorStatus {
        val last = prefs.getLong("monitor.lastEventAt", 0L)
        // A lastEventAt of 0 means markAlive never ran, which is reported as null; serviceRunning
        // simply echoes the argument.
        return MonitorStatus(
            authorized = prefs.getBoolean("monitor.authorized", false),
            lastEventAt = if (last == 0L) null else iso(last),
            serviceRunning = shimInstalled,
        )
    }

    // --- lock mirror ---

    /** Clears the lock mirror and each group's per-lock package set. */
    fun clearLock() {
        // lock.endedNotified is kept, so an end that has already been reported stays suppressed
        // after the mirror is cleared.
        val editor = prefs.edit()
            .remove("lock.groups").remove("lock.startedAt").remove("lock.endsAt").remove("lock.hard")
            .remove("lock.ended.endsAt").remove("lock.ended.groups")
        // Every group is cleared, since the mirror does not record which groups had captured
        // packages.
        for (groupId in GroupId.entries) editor.remove("lock.packages.${groupId.id}")
        editor.commit()
    }

    /** The packages captured for the group when the lock was written, else its current packages. */
    fun lockPackages(groupId: GroupId): Set<String> =
        prefs.getStringSet("lock.packages.${groupId.id}", null) ?: packages(groupId)

    /** Mirror a lock. Each group's packages are captured here, as they
     *  stand when the lock is written, for the lock's duration. */
    fun writeLock(lock: LockState) {
        val editor = prefs.edit()
            .putStringSet("lock.groups", lock.groupIds.map { it.id }.toSet())
            .putLong("lock.startedAt", lock.startedAtMillis)
            .putLong("lock.endsAt", lock.endsAtMillis)
            .putBoolean("lock.hard", lock.hard)
            .remove("lock.ended.endsAt").remove("lock.ended.groups")
        for (groupId in lock.groupIds) {
            // Snapshots the current packages, so later writePackages calls do not change what this
            // lock covers; lockPackages reads this snapshot.
            editor.putStringSet("lock.packages.${groupId.id}", packages(groupId))
        }
        editor.commit()
    }

    fun lock(nowMillis: Long = System.currentTimeMillis()): LockState? {
        val endsAt = prefs.getLong("lock.endsAt", 0L)
        // An end time of 0 means no lock is stored.
        if (endsAt == 0L) return null
        val groups = (prefs.getStringSet("lock.groups", emptySet()) ?: emptySet())
            .mapNotNull { GroupId.from(it) }.sortedBy { it.ordinal }
        // Expiry is inclusive: with endsAt 1000 and now 1000 the lock counts as over.
        if (endsAt <= nowMillis || groups.isEmpty()) {
            // Expired or empty lock: drop the mirror.
            clearLock()
            // Remember an expired lock so takeEndedLock can report its end once.
            if (endsAt <= nowMillis && groups.isNotEmpty()) {
                // Only an expired lock with known groups is recorded; a lock with no readable
                // groups is dropped without a record.
                prefs.edit()
                    .putLong("lock.ended.endsAt", endsAt)
                    .putStringSet("lock.ended.groups", groups.map { it.id }.toSet())
                    .commit()
            }
            return null
        }
        return LockState(
            groupIds = groups,
            startedAtMillis = prefs.getLong("lock.startedAt", 0L),
            endsAtMillis = endsAt,
            hard = prefs.getBoolean("lock.hard", false),
        )
    }

    /** Returns an ended lock's groups and end time exactly once; the
     *  notified end is remembered in the same prefs. */
    @Synchronized
    fun takeEndedLock(): Pair<List<GroupId>, Long>? {
        val endsAt = prefs.getLong("lock.ended.endsAt", 0L)
        // The record is ignored if it is missing or if its end time was the last one reported.
        if (endsAt == 0L || endsAt == prefs.getLong("lock.endedNotified", 0L)) return null
        // An end that does not come after the current lock's start is stale: discard it.
        val startedAt = prefs.getLong("lock.startedAt", 0L)
        // For example, endsAt 5000 with a stored start of 6000 means the record predates the
        // current lock, so it is removed unreported.
        if (startedAt != 0L && endsAt <= startedAt) {
            prefs.edit().remove("lock.ended.endsAt").remove("lock.ended.groups").commit()
            return null
        }
        val groups = (prefs.getStringSet("lock.ended.groups", emptySet()) ?: emptySet())
            .mapNotNull { GroupId.from(it) }.sortedBy { it.ordinal }
        // Marking it as notified and removing the record happen in one commit; @Synchronized keeps
        // two callers on this instance from both receiving it.
        prefs.edit()
            .putLong("lock.endedNotified", endsAt)
            .remove("lock.ended.endsAt").remove("lock.ended.groups")
            .commit()
        // A record whose groups all fail to parse is still consumed, but the call returns null.
        return if (groups.isEmpty()) null else groups to endsAt
    }

    fun dayKey(nowMillis: Long = System.currentTimeMillis()): String =
        // the day rolls over at 6 AM local time
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(nowMillis - 6 * 60 * 60 * 1000))

    fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // Time is rendered in UTC with a literal Z suffix, at second precision.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    /** The day-start millis whose calendar date equals dayKey()'s. */
    fun dayStartMillis(nowMillis: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = nowMillis }
        // Before 6 AM the start belongs to the previous date: 03:00 on the 10th gives 06:00 on the
        // 9th, while 14:00 on the 10th gives 06:00 on the 10th.
        if (cal.get(Calendar.HOUR_OF_DAY) < 6) cal.add(Calendar.DAY_OF_YEAR, -1)
        cal.set(Calendar.HOUR_OF_DAY, 6)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    companion object {
        private const val KEY_EVENTS = "events"
        private const val KEY_SCHEDULES = "schedules"
    }
}
