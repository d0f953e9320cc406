// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api;

public final class GTValues {
    public static final String MOD_ID = "gtceu";
    public static final int ULV = 0, LV = 1, MV = 2, HV = 3, EV = 4, IV = 5, LuV = 6, ZPM = 7, UV = 8, UHV = 9, UEV = 10, UIV = 11, UXV = 12, OpV = 13, MAX = 14;
    public static final String[] VN = {"ULV", "LV", "MV", "HV", "EV", "IV", "LuV", "ZPM", "UV", "UHV", "UEV", "UIV", "UXV", "OpV", "MAX"};
    /** The voltage of each tier: 8 EU/t at ULV, four times more each tier up. */
    public static final long[] V = new long[VN.length];
    /** The voltage a recipe of each tier may draw with one amp, after the cable losses (15/16 of V). */
    public static final long[] VA = new long[VN.length];

    static {
        for (int tier = 0; tier < V.length; tier++) {
            V[tier] = 8L << (2 * tier);
            VA[tier] = V[tier] * 15 / 16;
        }
    }

    private GTValues() {
    }
}
