package app.dalsalia.usage

/**
 * Kinds of on-device usage events, each with its wire string.
 */
enum class EventKind(val wire: String) {
    WARN80("warn80"),
    LIMIT("limit"),
    EXTRA5("extra5"),
    CONTINUE("continue"),
    NFC_UNLOCK("nfc_unlock"),
    HEARTBEAT("heartbeat");

    companion object {
        /**
         * Null or unknown strings map to null instead of throwing.
         */
        fun from(s: String?): EventKind? = entries.firstOrNull { it.wire == s }
    }
}
