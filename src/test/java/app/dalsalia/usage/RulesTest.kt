/*
 * Pins the pure decision rules with literal worked cases: pricing an extra window, bedtime and
 * per-day limits, poll delay, event-queue pruning, used-minute estimates, foreground tracking,
 * closed groups and feed detection. RulesTest calls Rules and Feeds directly and needs no Android
 * runtime of its own. StoreRulesTest runs a real LocalStore under Robolectric, reading and writing
 * the application's shared preferences. It builds its timestamps with the JVM default time zone,
 * so the day-boundary and weekday expectations follow local wall-clock time.
 */
package app.dalsalia.usage

import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class RulesTest {
    /**
     * Every event lands in SOCIAL, and the key defaults to the kind's wire name. Two events of one
     * kind built without a key therefore share a key, which is what duplicate pruning compares.
     */
    private fun ev(kind: EventKind, key: String = kind.wire) = LocalEvent(kind, GroupId.SOCIAL, "", key)

    @Test
    fun continueWindowQuotes() {
        // Tagged wins over a positive rate: the whole quote is zero with reason TAG.
        assertEquals(Quote(0, 0, false, FreeReason.TAG), Rules.quoteContinueWindow(10, 5, 0, 100, tagged = true))
        // A negative rate gives a free quote with reason NO_RATE.
        assertEquals(Quote(0, 0, false, FreeReason.NO_RATE), Rules.quoteContinueWindow(10, -5, 0, 100))
        // The expectations read as 10 × 5 = 50 for the price. With 20 already spent against 100,
        // the full 50 fits, so nothing is capped.
        assertEquals(Quote(50, 50, false, null), Rules.quoteContinueWindow(10, 5, 20, 100))
        // With 80 spent, only 100 − 80 = 20 still fits. The second field drops to 20 and the flag
        // turns true, while the first field keeps the full 50.
        assertEquals(Quote(50, 20, true, null), Rules.quoteContinueWindow(10, 5, 80, 100))
        // Spending is already past the cap (120 > 100), so nothing is charged and the reason is
        // CAP_REACHED.
        assertEquals(Quote(50, 0, true, FreeReason.CAP_REACHED), Rules.quoteContinueWindow(10, 5, 120, 100))
    }

    @Test
    fun bedtimeAndDayLimits() {
        // The 22:00–07:00 window wraps midnight. Its start is inside and its end is outside, so
        // 06:59 is bedtime and 07:00 is not.
        for ((now, inside) in listOf("22:00" to true, "23:30" to true, "06:59" to true, "07:00" to false)) {
            assertEquals(now, inside, Rules.isWithinBedtime(now, "22:00", "07:00"))
        }
        // A same-day window follows the same rule: the start is included and the end is excluded.
        assertTrue(Rules.isWithinBedtime("13:00", "13:00", "14:00"))
        assertFalse(Rules.isWithinBedtime("14:00", "13:00", "14:00"))
        // Equal start and end means there is no bedtime at all.
        assertFalse(Rules.isWithinBedtime("13:00", "13:00", "13:00"))
        // A malformed time ("13") is treated as outside bedtime rather than throwing.
        assertFalse(Rules.isWithinBedtime("13", "00:00", "23:59"))

        // Weekday 7 is in the weekend set, so the weekend limit 90 applies. Weekday 5 is not, so
        // the base 60 applies.
        assertEquals(90, Rules.limitForDay(60, 90, setOf(6, 7), 7))
        assertEquals(60, Rules.limitForDay(60, 90, setOf(6, 7), 5))
        // A null weekend limit falls back to the base. A negative one clamps to 0.
        assertEquals(60, Rules.limitForDay(60, null, setOf(6, 7), 7))
        assertEquals(0, Rules.limitForDay(60, -5, setOf(7), 7))
    }

    @Test
    fun pollDelayFollowsTheNearestOpenGroup() {
        // With no readings, the delay is the default POLL_MS.
        assertEquals(Rules.POLL_MS, Rules.nextPollMs(emptyList()))
        val bedtime = GroupReading(GroupId.VIDEO, 0, 2, true)
        // The bedtime reading has only 2 minutes of room, yet it does not set the delay. The
        // expectation equals SOCIAL's (60 − 55) × 60_000 = 300_000 ms.
        assertEquals(300_000L, Rules.nextPollMs(listOf(bedtime, GroupReading(GroupId.SOCIAL, 55, 60, false))))
        // A far-off limit (49_950 minutes away) is capped at POLL_MS.
        assertEquals(Rules.POLL_MS, Rules.nextPollMs(listOf(GroupReading(GroupId.SOCIAL, 0, 50_000, false))))
    }

    @Test
    fun queueDropsDuplicatesThenOldestHeartbeats() {
        val warn = ev(EventKind.WARN80, "k")
        val (h1, h2) = ev(EventKind.HEARTBEAT, "h1") to ev(EventKind.HEARTBEAT, "h2")
        val limit = ev(EventKind.LIMIT)
        // The LIMIT keyed "k" is dropped as a duplicate of warn's key. That leaves four events
        // against a max of 3, so the oldest heartbeat h1 goes and h2 stays.
        assertEquals(listOf(warn, h2, limit), Rules.pruneQueue(listOf(warn, ev(EventKind.LIMIT, "k"), h1, h2, limit), max = 3))
        // Non-heartbeat events are kept even when they exceed max.
        assertEquals(listOf(warn, limit), Rules.pruneQueue(listOf(warn, limit), max = 1))
    }

    @Test
    fun usedMinutes() {
        val ev = listOf(EventKind.WARN80, EventKind.LIMIT, EventKind.EXTRA5, EventKind.EXTRA5).map { ev(it) }
        // A WARN80 alone counts 80% of the limit, floored: 61 × 0.8 = 48.8 → 48.
        assertEquals(48, Rules.estimateUsedMin(61, ev.take(1)))
        // A LIMIT counts the full 60 and each EXTRA5 adds 5: 60 + 2 × 5 = 70.
        assertEquals(70, Rules.estimateUsedMin(60, ev))
        // Order does not matter. LIMIT before WARN80 still yields the limit, not 80% of it.
        assertEquals(60, Rules.estimateUsedMin(60, ev.take(2).reversed()))
        // A lone EXTRA5 with no limit or warning mark counts just 5.
        assertEquals(5, Rules.estimateUsedMin(60, ev.drop(3)))

        val samples = listOf(UsageSample("a", 90_000), UsageSample("b", 40_000), UsageSample("b", -50_000), UsageSample("c", 600_000))
        // Only a and b are summed. The negative sample adds nothing: 90_000 + 40_000 = 130_000 ms
        // floors to 2 minutes, and c's 600_000 ms is ignored.
        assertEquals(2, Rules.aggregateUsedMin(setOf("a", "b"), samples))
    }

    @Test
    fun foregroundAndClosedGroups() {
        // The first argument is the current front package and the second is the event's package.
        // Entering b moves the front to b.
        assertEquals("b", Rules.frontAfter("a", "b", entered = true))
        // Leaving the front package clears it, while leaving another package keeps a in front.
        assertNull(Rules.frontAfter("a", "a", entered = false))
        assertEquals("a", Rules.frontAfter("a", "b", entered = false))

        // Every group contains "x", so the readings alone decide which group is returned.
        val pkgs = GroupId.entries.associateWith { setOf("x") }
        val readings = listOf(
            GroupReading(GroupId.GAMES, 10, 60, false),
            GroupReading(GroupId.SOCIAL, 60, 60, false),
            GroupReading(GroupId.VIDEO, 0, 60, true),
        )
        // GAMES still has room, SOCIAL is at 60 of 60 and VIDEO is in bedtime. SOCIAL comes first
        // in the list and is returned.
        assertEquals(GroupId.SOCIAL, Rules.closedGroupInFront("x", readings, pkgs) { false }?.groupId)
        // A predicate that is true for SOCIAL takes SOCIAL out, leaving the bedtime VIDEO.
        assertEquals(GroupId.VIDEO, Rules.closedGroupInFront("x", readings, pkgs) { it == GroupId.SOCIAL }?.groupId)
        // A package in no group yields null.
        assertNull(Rules.closedGroupInFront("y", readings, pkgs) { false })
    }

    @Test
    fun feedDetection() {
        fun node(id: String?, desc: String? = null, selected: Boolean = false) = NodeFacts(id, desc, selected)
        val (yt, ig) = "com.google.android.youtube" to "com.instagram.android"
        // YouTube matches on the full package-prefixed view id, and a node without an id is
        // skipped.
        assertEquals(FeedId.YOUTUBE_SHORTS, Feeds.INSTANCE.detect(yt, listOf(node(null), node("$yt:id/reel_recycler"))))
        // Instagram matches a selected tab whose description, trimmed and compared without case,
        // is "reels". An unselected tab does not match.
        assertEquals(FeedId.INSTAGRAM_REELS, Feeds.INSTANCE.detect(ig, listOf(node(null, " reELs ", true))))
        assertNull(Feeds.INSTANCE.detect(ig, listOf(node(null, "Reels"))))
        // Each matcher is tied to its app's package. A feed-like id or tab in any other package is
        // not detected.
        assertNull(Feeds.INSTANCE.detect("com.facebook.katana", listOf(node("x:id/clips_viewer_container"))))
        assertNull(Feeds.INSTANCE.detect("com.example", listOf(node("x:id/reel_recycler", "Shorts", true))))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = LocalStore(app)
    /**
     * The month comes from Calendar.JUNE because Calendar months start at zero. The result is
     * local time in the default zone.
     */
    private fun june(day: Int, hour: Int, min: Int = 0) = GregorianCalendar(2024, Calendar.JUNE, day, hour, min).timeInMillis

    @Test
    fun dayRollsOverAtSixAm() {
        // 2024-06-10 is a Monday.
        assertEquals("2024-06-09", store.dayKey(june(10, 5, 59)))
        // The store day flips at 06:00: 05:59 on the 10th still belongs to the 9th.
        assertEquals("2024-06-10", store.dayKey(june(10, 6)))
        // dayStartMillis returns 06:00 of the store day that contains the given time.
        assertEquals(june(9, 6), store.dayStartMillis(june(10, 5, 59)))
        assertEquals(june(10, 6), store.dayStartMillis(june(10, 14)))
        // The weekday follows the store day in ISO numbering. Monday 05:59 is still Sunday (7),
        // Monday from 06:00 is 1, and Saturday is 6.
        assertEquals(7, store.isoWeekday(june(10, 5, 59)))
        assertEquals(1, store.isoWeekday(june(10, 6)))
        assertEquals(6, store.isoWeekday(june(15, 12)))
    }

    @Test
    fun windowLastsItsMinutes() {
        var at: Long
        // Granted within one ms, so it ends exactly 30 minutes after at.
        do { at = System.currentTimeMillis(); store.grantWindow(GroupId.SOCIAL, 30) } while (at != System.currentTimeMillis())
        // 30 × 60_000 = 1_800_000 ms. The window is open one ms before that and closed at it, so
        // its end is exclusive.
        assertTrue(store.windowOpen(GroupId.SOCIAL, at + 1_799_999))
        assertFalse(store.windowOpen(GroupId.SOCIAL, at + 1_800_000))
        // Windows are per group, so granting SOCIAL leaves VIDEO closed.
        assertFalse(store.windowOpen(GroupId.VIDEO, at))
    }

    @Test
    fun endedLockIsReportedOnce() {
        store.writeLock(LockState(listOf(GroupId.VIDEO, GroupId.SOCIAL), 1_000, 5_000, false))
        // The lock is active before endsAt (5_000) and absent from endsAt on.
        assertNotNull(store.lock(4_999))
        assertNull(store.lock(5_000))
        // takeEndedLock returns the groups as SOCIAL then VIDEO, not in the order written,
        // together with the end time. A second call returns null because the first consumed it.
        assertEquals(listOf(GroupId.SOCIAL, GroupId.VIDEO) to 5_000L, store.takeEndedLock())
        assertNull(store.takeEndedLock())

        // An end left from before the current lock started is stale.
        store.writeLock(LockState(listOf(GroupId.SOCIAL), 8_000, 20_000, false))
        // These keys are written straight into the store's preference file. commit writes
        // synchronously, so takeEndedLock sees the end at 6_000, which falls before the new lock's
        // start at 8_000.
        app.getSharedPreferences("dalsalia.enforcement", 0).edit()
            .putLong("lock.ended.endsAt", 6_000).putStringSet("lock.ended.groups", setOf("video")).commit()
        assertNull(store.takeEndedLock())
    }
}
