package app.dalsalia.usage

/** Facts about one view node: its view id, its description and its selected state. */
data class NodeFacts(val viewId: String?, val description: String?, val selected: Boolean)
