package app.dalsalia.usage;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Stateless singleton; use INSTANCE.
 */
public final class Feeds {
    public static final Feeds INSTANCE = new Feeds();

    private Feeds() {}

    /**
     * Returns the first of [packageName]'s feeds found in [nodes], or null.
     *
     * Matches when a node's view-id entry (the part after `:id/`) is in a feed's
     * view ids, or a selected node's trimmed description is a feed's tab label
     * (case-insensitive).
     */
    public final FeedId detect(String packageName, List<NodeFacts> nodes) {
        List<FeedId> targets = FeedId.Companion.forPackage(packageName);
        // Packages with no known feeds return null without scanning nodes.
        if (targets.isEmpty()) return null;

        // The first match wins, checking node by node and every target per node, so node order
        // outranks target order.
        for (NodeFacts nodeFacts : nodes) {
            String viewIdEntry = nodeFacts.getViewId() == null ? null : entryName(nodeFacts.getViewId());
            String selectedLabel = nodeFacts.getDescription() == null ? null : StringsKt.trim(nodeFacts.getDescription()).toString();
            for (FeedId target : targets) {
                if (viewIdEntry != null && target.getViewIds$android_usage_release().contains(viewIdEntry)) return target;
                // A tab-label match needs the node to be selected; a view-id match does not.
                if (nodeFacts.getSelected()
                    && selectedLabel != null
                    && StringsKt.equals(selectedLabel, target.getTabLabel$android_usage_release(), true)
                ) {
                    return target;
                }
            }
        }
        return null;
    }

    public final String entryName(String viewId) {
        // For example, "pkg:id/reel_tab" gives "reel_tab".
        return StringsKt.substringAfter(viewId, ":id/", viewId);
    }
}
