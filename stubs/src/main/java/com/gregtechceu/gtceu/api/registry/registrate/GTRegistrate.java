// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.registry.registrate;

public class GTRegistrate {
    private final String modId;

    protected GTRegistrate(String modId) {
        this.modId = modId;
    }

    public static GTRegistrate create(String modId) { return new GTRegistrate(modId); }

    public String getModid() { return modId; }
}
