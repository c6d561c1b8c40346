package app.dalsalia.usage

/** Foreground milliseconds for one app over a window. */
data class UsageSample(val packageName: String, val foregroundMs: Long)
