package app.dalsalia.usage

/**
 * One purchase, priced before it is made: the list price, the amount charged,
 * whether a cap applied, and why it is free if it is.
 */
data class Quote(val priceCents: Int, val chargedCents: Int, val capApplied: Boolean, val freeReason: FreeReason?)
