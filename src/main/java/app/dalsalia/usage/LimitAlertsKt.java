/*
 * Declares an empty final class with no fields or methods.
 */
package app.dalsalia.usage;

public final class LimitAlertsKt {}
