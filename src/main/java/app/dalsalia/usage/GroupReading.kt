package app.dalsalia.usage

/**
 * One group's reading: minutes used against the group's limit, plus a bedtime flag. The group
 * counts as closed during bedtime or once the limit is reached.
 */
data class GroupReading(
    val groupId: GroupId,
    val usedMin: Int,
    val limitMin: Int,
    val bedtime: Boolean,
) {
    /**
     * Reaching the limit closes the group. 30 used of 30 is closed, and a 0 limit always is.
     */
    val closed: Boolean get() = bedtime || usedMin >= limitMin
}
