package app.dalsalia.usage

/**
 * State of usage monitoring: whether it is authorized, when the last event
 * was seen, and whether the service is running.
 */
data class MonitorStatus(
    val authorized: Boolean,
    val lastEventAt: String?,
    val serviceRunning: Boolean,
)
