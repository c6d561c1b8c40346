/*
 * Holds one usage event for a group, with optional minutes and rate in cents.
 */
package app.dalsalia.usage

data class LocalEvent(
    val kind: EventKind,
    val groupId: GroupId,
    val occurredAt: String,
    val idempotencyKey: String,
    val minutes: Int? = null,
    val rateCents: Int? = null,
)
