// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.machine.multiblock;

public final class CleanroomType {
    public static final CleanroomType CLEANROOM = new CleanroomType("cleanroom");
    public static final CleanroomType STERILE_CLEANROOM = new CleanroomType("sterile_cleanroom");

    private final String name;

    public CleanroomType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
