package app.dalsalia.usage

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Watches apps that have a blocked feed. When the detected feed is on screen
 * it presses Back, counts the hit and shows [FeedBlockedActivity].
 *
 * Tree walks are capped at [MAX_NODES] nodes, content-change events are
 * throttled per package by [THROTTLE_MS], and hits are debounced by
 * [DEBOUNCE_MS].
 */
class FeedBlockService : AccessibilityService() {

    private lateinit var store: LocalStore

    // Per-package time of the last tree walk.
    private val lastLookAt = LinkedHashMap<String, Long>()

    // Time of the last blocked hit.
    private var lastHitAt = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        store = LocalStore(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // Every exception is swallowed, so a bad node tree never takes the service down.
        try {
            handle(event)
        } catch (e: Throwable) {
        }
    }

    private fun handle(event: AccessibilityEvent) {
        // Events can arrive before onServiceConnected has set the store, so it is created here on
        // demand.
        if (!::store.isInitialized) store = LocalStore(this)
        val pkg = event.packageName?.toString() ?: return
        // Only feeds the user has blocked for this package matter. If there are none, no tree walk
        // happens.
        val feeds = FeedId.forPackage(pkg).filter { store.feedBlocked(it) }
        if (feeds.isEmpty()) return
        val now = SystemClock.elapsedRealtime()
        // Only content-change events are throttled. For example, changes at 0, 150 and 450 ms walk
        // the tree at 0 and 450. All other event types always walk it.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            val last = lastLookAt[pkg] ?: 0L
            if (now - last < THROTTLE_MS) return
        }
        // Every walk resets this package's throttle clock, whatever the event type.
        lastLookAt[pkg] = now
        val root = rootInActiveWindow ?: return
        // Skips the walk when the active window belongs to another package than the event, so Back
        // is never pressed in a different app.
        if (root.packageName?.toString() != pkg) return
        val feed = Feeds.INSTANCE.detect(pkg, collect(root))
        // The debounce applies across all packages. After a hit at time t, no hit counts again
        // until t + 2000 ms.
        if (feed != null && feed in feeds && now - lastHitAt >= DEBOUNCE_MS) {
            lastHitAt = now
            performGlobalAction(GLOBAL_ACTION_BACK)
            store.incrementFeedCount(feed)
            FeedBlockedActivity.show(this, feed)
        }
    }

    // Breadth-first walk over the visible nodes, at most MAX_NODES entries.
    private fun collect(root: AccessibilityNodeInfo): List<NodeFacts> {
        val facts = ArrayList<NodeFacts>()
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.addLast(root)
        // The cap counts recorded nodes, not dequeued ones, and nodes can still be queued when the
        // walk stops.
        while (queue.isNotEmpty() && facts.size < MAX_NODES) {
            val node = queue.removeFirst()
            // A hidden node's subtree is skipped as well, because children are only queued from
            // visible nodes.
            if (!node.isVisibleToUser) continue
            val selected = node.isSelected
            // A content description is kept only for selected nodes.
            val description = if (selected) node.contentDescription?.toString() else null
            facts.add(NodeFacts(node.viewIdResourceName, description, selected))
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { queue.addLast(it) }
            }
        }
        return facts
    }

    override fun onInterrupt() {}

    companion object {
        const val DEBOUNCE_MS = 2000L
        const val MAX_NODES = 600
        const val THROTTLE_MS = 400L

        /**
         * Whether this service is enabled, from the AccessibilityManager list
         * first and the secure setting otherwise. Any failure reads as false.
         */
        fun isEnabled(context: Context): Boolean = try {
            val target = ComponentName(context, FeedBlockService::class.java)
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            val enabled = am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            if (enabled != null && enabled.isNotEmpty() && enabled.any {
                    val si = it.resolveInfo?.serviceInfo
                    si != null && si.packageName == target.packageName && si.name == target.className
                }
            ) {
                true
            } else {
                val setting = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                if (setting == null) {
                    false
                } else {
                    val names = setOf(target.flattenToString(), target.flattenToShortString())
                    // The setting is a colon-separated list. An entry matches either the full or
                    // the short flattened name, after trimming whitespace.
                    setting.split(':').any { it.trim() in names }
                }
            }
        } catch (e: Throwable) {
            false
        }
    }
}
