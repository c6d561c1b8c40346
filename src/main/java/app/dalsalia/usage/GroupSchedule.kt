package app.dalsalia.usage

/**
 * One group's configuration: daily limit, bedtime window, rate and daily cap, with an optional
 * weekend limit for [weekendDays].
 */
data class GroupSchedule(
    val groupId: GroupId,
    val dailyLimitMin: Int,
    val bedtimeStart: String,
    val bedtimeEnd: String,
    val rateCents: Int,
    val dailyCapCents: Int,
    val weekendLimitMin: Int? = null,
    val weekendDays: Set<Int> = setOf(6, 7),
) {
    /**
     * The day must use the same numbering as weekendDays, which defaults to 6 and 7.
     */
    fun limitMinFor(day: Int): Int =
        Rules.limitForDay(dailyLimitMin, weekendLimitMin, weekendDays, day)
}
