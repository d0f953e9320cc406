package io.github.branelia.lantea.core.wraith;

import java.util.Locale;

/** What players are told about the raids to come; coarser the farther off the raid is. */
public enum RaidOutlook {
    UNKNOWN,
    NONE,
    TONIGHT,
    TOMORROW,
    FEW,
    MANY,
    NOT_TONIGHT;

    /** Nights off from which the outlook is {@link #MANY}. */
    public static final int MANY_FROM = 5;

    /** The outlook for a raid the given number of nights off. */
    public static RaidOutlook in(long nights) {
        // Zero or fewer nights, meaning a raid is due or overdue, counts as tonight.
        if (nights <= 0) {
            return TONIGHT;
        }
        if (nights == 1) {
            return TOMORROW;
        }
        // Two to four nights off is FEW; five or more is MANY.
        return nights < MANY_FROM ? FEW : MANY;
    }

    /** The translation key for this outlook, or null when it is unknown. */
    public String line() {
        return this == UNKNOWN ? null : "lantea.wraith.outlook." + name().toLowerCase(Locale.ROOT);
    }

    /** The outlook with the given ordinal, or {@link #UNKNOWN} when it is out of range. */
    public static RaidOutlook of(int ordinal) {
        RaidOutlook[] all = values();
        // This decodes by position, so reordering or inserting constants changes what an ordinal
        // means.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : UNKNOWN;
    }
}
