package app.dalsalia.usage

/**
 * Pure policy decisions for usage enforcement, with no framework types so they
 * can be tested on the JVM.
 */
object Rules {

    /** Upper bound on the number of queued local events kept by [pruneQueue]. */
    const val MAX_QUEUE = 1000

    /** Poll interval floor used when a group is close to its limit. */
    const val NEAR_LIMIT_POLL_MS = 60_000L

    /** Default (and maximum) poll interval. */
    const val POLL_MS = 900_000L

    /**
     * Sums the foreground time of the samples belonging to [packageNames]
     * (negative values count as zero) and floors it to whole minutes.
     */
    fun aggregateUsedMin(packageNames: Collection<String>, samples: Collection<UsageSample>): Int {
        val pkgs = packageNames.toSet()
        val totalMs = samples
            .filter { it.packageName in pkgs }
            .sumOf { it.foregroundMs.coerceAtLeast(0L) }
        return (totalMs / 60_000L).toInt()
    }

    /**
     * The first closed group whose packages contain the [foreground] package and
     * that is not exempted by [isExempt], or null when there is none.
     */
    fun closedGroupInFront(
        foreground: String?,
        readings: Collection<GroupReading>,
        packagesByGroup: Map<GroupId, Set<String>>,
        isExempt: (GroupId) -> Boolean,
    ): GroupReading? {
        foreground ?: return null
        return readings.firstOrNull { reading ->
            reading.closed &&
                foreground in packagesByGroup[reading.groupId].orEmpty() &&
                !isExempt(reading.groupId)
        }
    }

    /**
     * Estimates the used minutes from locally recorded events: a warning means at
     * least 80% of [limitMin], a limit event means the whole limit, and every
     * extension adds five minutes on top.
     */
    fun estimateUsedMin(limitMin: Int, events: List<LocalEvent>): Int {
        var usedMin = 0
        var extensions = 0
        for (event in events) {
            when (event.kind) {
                // Truncates toward zero: a limit of 61 gives 48, not 49.
                EventKind.WARN80 -> usedMin = maxOf(usedMin, (limitMin * 0.8).toInt())
                EventKind.LIMIT -> usedMin = maxOf(usedMin, limitMin)
                EventKind.EXTRA5 -> extensions++
                else -> Unit
            }
        }
        // Extensions count even without a warning or limit event. For a 60-minute limit, WARN80,
        // LIMIT and two EXTRA5 events give 60 + 10 = 70.
        return extensions * 5 + usedMin
    }

    /**
     * The foreground package after [packageName] either came to the front
     * ([entered]) or left it; leaving only clears the front when it was that package.
     */
    fun frontAfter(current: String?, packageName: String, entered: Boolean): String? {
        if (entered) return packageName
        // Leaving with some other package keeps the current front unchanged.
        if (packageName == current) return null
        return current
    }

    /**
     * Whether the time [now] ("HH:mm") lies in the bedtime window [start, end),
     * which may wrap past midnight. An empty window or unparsable times yield false.
     */
    fun isWithinBedtime(now: String, start: String, end: String): Boolean {
        val nowMin = minutesOfDay(now) ?: return false
        val startMin = minutesOfDay(start) ?: return false
        val endMin = minutesOfDay(end) ?: return false
        // Equal start and end mean an empty window, not a whole day.
        if (startMin == endMin) return false
        if (startMin < endMin) return startMin <= nowMin && nowMin < endMin
        // For 22:00–07:00, 23:30 and 06:59 are inside, and 07:00 is not.
        return nowMin >= startMin || nowMin < endMin
    }

    /** The limit for [day]: the override when set and [day] is one of its days, else the default. */
    fun limitForDay(defaultMin: Int, overrideMin: Int?, overrideDays: Set<Int>, day: Int): Int {
        val base = maxOf(defaultMin, 0)
        if (overrideMin != null && day in overrideDays) {
            return maxOf(overrideMin, 0)
        }
        return base
    }

    /** A lock lasts between 15 minutes and a full day. */
    fun lockMinutesValid(minutes: Int): Boolean = minutes in 15..1440

    /** The first group whose packages contain [packageName], or null. */
    fun lockedGroup(packageName: String?, packagesByGroup: Map<GroupId, Set<String>>): GroupId? {
        packageName ?: return null
        // When a package is in several groups, the map's iteration order picks the group.
        return packagesByGroup.entries.firstOrNull { packageName in it.value }?.key
    }

    /** Parses "HH:mm" into minutes since midnight, or null when it isn't two numbers. */
    fun minutesOfDay(time: String): Int? {
        val parts = time.split(":")
        if (parts.size != 2) return null
        val hours = parts[0].toIntOrNull() ?: return null
        val minutes = parts[1].toIntOrNull() ?: return null
        // The result is not range-checked, so "24:00" gives 1440.
        return hours * 60 + minutes
    }

    /**
     * The next poll delay: the smallest remaining time among open groups,
     * clamped to [NEAR_LIMIT_POLL_MS]..[POLL_MS]; [POLL_MS] when no group is open.
     */
    fun nextPollMs(readings: Collection<GroupReading>): Long {
        val remainingMin = readings
            .filter { !it.closed }
            .minOfOrNull { it.limitMin - it.usedMin }
            ?: return POLL_MS
        // Zero or negative remaining time clamps to the floor. 5 minutes gives 300_000 ms, and 30
        // minutes clamps to 900_000. Multiplying by a Long keeps the product from overflowing Int.
        return (remainingMin * 60_000L).coerceIn(NEAR_LIMIT_POLL_MS, POLL_MS)
    }

    /**
     * Drops events with a repeated idempotency key, then, while the queue is
     * longer than [max], drops the oldest heartbeats. Other events are never dropped.
     */
    fun pruneQueue(events: List<LocalEvent>, max: Int = MAX_QUEUE): List<LocalEvent> {
        // The first event for each key is kept and later duplicates are dropped, before any
        // overflow is counted.
        val deduped = events.distinctBy { it.idempotencyKey }
        var overflow = deduped.size - max
        if (overflow <= 0) return deduped
        val pruned = ArrayList<LocalEvent>()
        for (event in deduped) {
            // Heartbeats are skipped in list order, so the oldest ones go first; when there are
            // too few heartbeats the result stays longer than max. For example, 1003 events with
            // max 1000 skip the first three heartbeats.
            if (overflow > 0 && event.kind == EventKind.HEARTBEAT) {
                overflow--
                continue
            }
            pruned.add(event)
        }
        return pruned
    }

    /**
     * Prices a continue window of [minutes] at [ratePerMin], charging at most what
     * is left of [dailyCap] after [spent]. Tagged windows are free.
     */
    fun quoteContinueWindow(
        minutes: Int,
        ratePerMin: Int,
        spent: Int,
        dailyCap: Int,
        tagged: Boolean = false,
    ): Quote {
        // Tagged windows are free even when a rate is set.
        if (tagged) return Quote(0, 0, false, FreeReason.TAG)
        val price = maxOf(ratePerMin, 0) * maxOf(minutes, 0)
        if (price == 0) return Quote(0, 0, false, FreeReason.NO_RATE)
        val capLeft = maxOf(dailyCap - spent, 0)
        val charged = minOf(price, capLeft)
        // Capped is true whenever the charge is cut short. CAP_REACHED is given only when nothing
        // is left: price 50 with 20 left charges 20, with no reason.
        return Quote(price, charged, charged < price, if (capLeft == 0) FreeReason.CAP_REACHED else null)
    }
}
