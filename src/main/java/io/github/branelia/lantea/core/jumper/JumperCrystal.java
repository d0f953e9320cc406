package io.github.branelia.lantea.core.jumper;

/**
 * The crystals a jumper takes, each with its item id and tint.
 */
public enum JumperCrystal {
    DRIVE("jumper_drive_crystal", 0xD9482B),

    CLOAK("jumper_cloak_crystal", 0x2F80D8),

    DHD("jumper_dhd_crystal", 0xE2A21C);

    /**
     * The mask with every crystal's {@link #bit()} set.
     */
    public static final int ALL = (1 << values().length) - 1;

    private final String item;
    private final int colour;

    JumperCrystal(String item, int colour) {
        this.item = item;
        this.colour = colour;
    }

    /** The crystal's item id. */
    public String item() {
        return item;
    }

    /** The crystal's tint. */
    public int colour() {
        return colour;
    }

    /**
     * The bit this crystal occupies in a mask.
     */
    public int bit() {
        return 1 << ordinal();
    }

    public boolean in(int crystals) {
        return (crystals & bit()) != 0;
    }

    /**
     * The slot is the ordinal; a slot outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static JumperCrystal ofSlot(int slot) {
        return values()[slot];
    }
}
