package app.dalsalia.usage

/** Usage groups; the ordinals feed the notification ids in [LimitAlerts.id]. */
enum class GroupId(val id: String, val label: String) {
    /**
     * Declaration order sets the ordinals used in LimitAlerts.id, so reordering shifts
     * notification ids.
     */
    SOCIAL("social", "Social"),
    VIDEO("video", "Video"),
    GAMES("games", "Games");

    companion object {
        fun from(id: String?): GroupId? = entries.find { it.id == id }
    }
}
