package app.dalsalia.usage

/**
 * A lock in progress: these groups are off-limits until [endsAtMillis].
 * A [hard] lock cannot be ended from the lock screen.
 */
data class LockState(
    val groupIds: List<GroupId>,
    val startedAtMillis: Long,
    val endsAtMillis: Long,
    val hard: Boolean,
)
