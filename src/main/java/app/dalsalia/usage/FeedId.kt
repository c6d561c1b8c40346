/*
 * Maps each vertical feed to one app package, a set of view ids and a tab label, plus a wire key
 * and display labels. The companion finds entries by package name or wire key by scanning entries.
 */
package app.dalsalia.usage

/**
 * The feed-level targets. Each entry carries the signals for one vertical feed: the target
 * package, the view ids that mark the feed and the label of its tab.
 */
enum class FeedId(
    val wire: String,
    val feedLabel: String,
    val appLabel: String,
    internal val targetPackage: String,
    internal val viewIds: Set<String>,
    internal val tabLabel: String,
) {
    YOUTUBE_SHORTS(
        wire = "youtube_shorts",
        feedLabel = "Shorts",
        appLabel = "YouTube",
        targetPackage = "com.google.android.youtube",
        viewIds = setOf(
            "reel_recycler",
            "reel_player_page_container",
            "reel_watch_player",
            "reel_watch_fragment_root",
            "reel_progress_bar",
        ),
        tabLabel = "Shorts",
    ),

    INSTAGRAM_REELS(
        wire = "instagram_reels",
        feedLabel = "Reels",
        appLabel = "Instagram",
        targetPackage = "com.instagram.android",
        viewIds = setOf(
            "clips_viewer_view_pager",
            "clips_viewer_container",
            "clips_video_container",
        ),
        tabLabel = "Reels",
    ),

    /**
     * Its feedLabel and tabLabel match INSTAGRAM_REELS, so only wire, appLabel and targetPackage
     * tell the two apart.
     */
    FACEBOOK_REELS(
        wire = "facebook_reels",
        feedLabel = "Reels",
        appLabel = "Facebook",
        targetPackage = "com.facebook.katana",
        viewIds = setOf(
            "reels_viewer",
            "reel_viewer_root",
        ),
        tabLabel = "Reels",
    ),

    SNAPCHAT_SPOTLIGHT(
        wire = "snapchat_spotlight",
        feedLabel = "Spotlight",
        appLabel = "Snapchat",
        targetPackage = "com.snapchat.android",
        viewIds = setOf(
            "spotlight_container",
            "spotlight_feed",
        ),
        tabLabel = "Spotlight",
    );

    companion object {
        /**
         * The getter rebuilds the set on every access.
         */
        val packages: Set<String> get() = entries.map { it.targetPackage }.toSet()
        /**
         * Null or unknown names give an empty list. The current packages are distinct, so any
         * match has one element.
         */
        fun forPackage(packageName: String?): List<FeedId> =
            entries.filter { it.targetPackage == packageName }
        /**
         * Matching is exact: "youtube_shorts" gives YOUTUBE_SHORTS, but "Shorts" or null gives
         * null.
         */
        fun from(wire: String?): FeedId? = entries.firstOrNull { it.wire == wire }
    }
}
