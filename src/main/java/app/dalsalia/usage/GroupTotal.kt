package app.dalsalia.usage

/** Used minutes and limit for one group. */
data class GroupTotal(val groupId: GroupId, val usedMin: Int, val limitMin: Int) {
    /** Group totals are always reported as exact. */
    val precision: String get() = "exact"
}
