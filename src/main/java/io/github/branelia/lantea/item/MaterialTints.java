package io.github.branelia.lantea.item;

/**
 * The tint colours shared between the material items and the things built from them; one constant
 * per material so the items and their users cannot drift apart
 */
public final class MaterialTints {
    /**
     * Plain 24-bit RGB values, with the top byte left zero.
     */
    public static final int NAQUADAH = 0x5F586B;
    public static final int TRINIUM = 0xD2E2F2;
    public static final int NAQUADRIA = 0x4A8FC2;
    public static final int TITANIUM = 0xA9A49A;

    private MaterialTints() {}
}
