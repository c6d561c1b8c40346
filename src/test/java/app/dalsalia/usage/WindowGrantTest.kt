/*
 * Tests ScreenTimeModule as the JavaScript side reaches it. Opening a paid continue window or a
 * free tag window is checked through LocalStore's open flag, today's spend per group and the
 * queued events. Both kinds of window are refused under a lock. The monitor status is checked as
 * it follows usage access, the store and the running ScreenTimeService.
 */
package app.dalsalia.usage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowGrantTest {

    @Test
    fun continueAndTagWindowsChargeAndQueue() {
        val module = screenTime()
        val store = LocalStore(app())
        // Gives SOCIAL a schedule with 30 in the third argument; the continue window below is
        // charged against that limit.
        store.writeSchedules(listOf(GroupSchedule(GroupId.SOCIAL, 30, "22:00", "07:00", 10, 30)))

        // 5 minutes at 10 cents cost 50, capped at the 30 left of the daily cap; the event logs
        // the caller's amount.
        assertNotNull(call { module.startContinueWindow("social", 5, 10, it) }.value)
        assertTrue(store.windowOpen(GroupId.SOCIAL))
        assertEquals(30, store.spentTodayCents(GroupId.SOCIAL))

        // A tag window opens the group like a continue window does, but the store records no spend
        // for it.
        assertNotNull(call { module.startTagWindow("video", 5, "tag", it) }.value)
        assertTrue(store.windowOpen(GroupId.VIDEO))
        assertEquals(0, store.spentTodayCents(GroupId.VIDEO))

        // Draining returns the queued events in order: the continue event first, then the tag
        // unlock.
        val events = store.drain()
        assertEquals(listOf(EventKind.CONTINUE, EventKind.NFC_UNLOCK), events.map { it.kind })
        assertEquals(listOf(10, 0), events.map { it.rateCents })

        val now = System.currentTimeMillis()
        // Locks GAMES for one hour (3,600,000 ms from now), so both window calls reject with
        // "locked" and the group stays closed.
        store.writeLock(LockState(listOf(GroupId.GAMES), now, now + 3_600_000L, false))
        assertEquals("locked", call { module.startContinueWindow("games", 5, 10, it) }.code)
        assertEquals("locked", call { module.startTagWindow("games", 5, "tag", it) }.code)
        assertFalse(store.windowOpen(GroupId.GAMES))
    }

    @Test
    fun monitorStatusFromStoreAndService() {
        val module = screenTime()
        // Usage access is granted before the service starts, so the status reports authorized.
        grantUsageAccess()
        val service = Robolectric.buildService(ScreenTimeService::class.java).create().startCommand(0, 1)
        LocalStore(app()).markAlive(true)
        var status = call { module.getMonitorStatus(it) }.value as com.facebook.react.bridge.ReadableMap
        assertTrue(status.getBoolean("authorized"))
        // lastEventAt must be UTC ISO-8601 to whole seconds with a trailing Z, with no fraction or
        // offset.
        assertTrue(status.getString("lastEventAt")!!.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        assertTrue(status.getBoolean("serviceRunning"))

        // After the service is destroyed, the next status call reports it not running.
        service.destroy()
        status = call { module.getMonitorStatus(it) }.value as com.facebook.react.bridge.ReadableMap
        assertFalse(status.getBoolean("serviceRunning"))
    }
}
