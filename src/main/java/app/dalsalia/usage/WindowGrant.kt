/*
 * Prices and opens pay-to-continue windows for a group using the LocalStore's schedule and today's
 * spend, passed to Rules.quoteContinueWindow; a missing schedule gives a rate and daily cap of 0,
 * and open records an event, adds the charge and grants the minutes.
 */
package app.dalsalia.usage

/** Pay-to-continue for a group: price it, then open the window and charge the quoted fee. */
object WindowGrant {

    fun quote(group: GroupId, minutes: Int, store: LocalStore): Quote {
        val sched = store.schedule(group)
        return Rules.quoteContinueWindow(
            minutes = minutes,
            ratePerMin = sched?.rateCents ?: 0,
            spent = store.spentTodayCents(group),
            dailyCap = sched?.dailyCapCents ?: 0,
        )
    }

    fun open(group: GroupId, minutes: Int, alternative: Int, fromNfc: Boolean, store: LocalStore): LocalEvent {
        val sched = store.schedule(group)
        // Unlike quote, the rate is the caller's alternative instead of the schedule's rate, and
        // an NFC unlock quotes at rate 0 with tagged set.
        val quote = Rules.quoteContinueWindow(
            minutes = minutes,
            ratePerMin = if (fromNfc) 0 else alternative,
            spent = store.spentTodayCents(group),
            dailyCap = sched?.dailyCapCents ?: 0,
            tagged = fromNfc,
        )
        val event = store.append(
            kind = if (fromNfc) EventKind.NFC_UNLOCK else EventKind.CONTINUE,
            groupId = group,
            minutes = minutes,
            rateCents = if (fromNfc) 0 else alternative,
        )
        // The amount added to today's spend is the quote's chargedCents, not minutes times rate.
        store.addSpentTodayCents(quote.chargedCents, group)
        store.grantWindow(group, minutes)
        return event
    }

    /**
     * For example, 1234 cents gives "$12.34".
     */
    fun money(cents: Int): String = "$" + String.format("%.2f", cents / 100.0)
}
