/*
 * Defines three reason tags with their wire strings, plus a cached entries list.
 */
package app.dalsalia.usage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Reason tags; {@link #getWire()} is each one's serialized value. */
public enum FreeReason {
    TAG("tag"),
    NO_RATE("no_rate"),
    CAP_REACHED("cap_reached");
    
    public static final EnumEntries<FreeReason> getEntries() {
        return ENTRIES;
    }
    
    /**
     * Built once from values() when the class loads, so getEntries returns the same list on each
     * call.
     */
    private static final EnumEntries<FreeReason> ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wire;

    FreeReason(String wire) {
        this.wire = wire;
    }

    public final String getWire() {
        return this.wire;
    }
}
