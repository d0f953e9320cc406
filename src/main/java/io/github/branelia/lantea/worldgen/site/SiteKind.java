package io.github.branelia.lantea.worldgen.site;

import com.mojang.serialization.Codec;

import io.github.branelia.lantea.config.LanteaConfig;

import net.minecraft.util.StringRepresentable;

/**
 * The things on this mod's map that can only exist once, configured by hand and placed by worldgen.
 */
public enum SiteKind implements StringRepresentable {
    /** The Ancient outpost. */
    ANCIENT_OUTPOST("ancient_outpost", "the Ancient outpost"),
    /** The buried gate room. */
    EARTH_GATE("earth_gate", "the buried gate room"),
    /** The naquadah mine of Abydos. */
    ABYDOS_MINE("abydos_mine", "the naquadah mine of Abydos");

    /** The dimension id the Abydos mine generates in. */
    private static final String ABYDOS = "lantea:abydos";

    /**
     * Kinds decode and encode by getSerializedName. Renaming an id breaks every data file that
     * names it under "site".
     */
    public static final Codec<SiteKind> CODEC = StringRepresentable.fromEnum(SiteKind::values);

    private final String id;
    private final String description;

    SiteKind(String id, String description) {
        this.id = id;
        this.description = description;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** A readable name for the site, used in the server log. */
    public String description() {
        return description;
    }

    /** Whether this site is configured to exist at all. */
    public boolean generates() {
        // This is read from config on every call rather than stored, and it is checked ahead of
        // the site cache. The Abydos mine cannot be turned off.
        return switch (this) {
            case ANCIENT_OUTPOST -> LanteaConfig.outpostGenerates();
            case EARTH_GATE -> LanteaConfig.earthGateGenerates();
            case ABYDOS_MINE -> true;
        };
    }

    /** Whether this site is configured to exist in the named dimension. */
    public boolean generatesIn(String dimension) {
        return switch (this) {
            case ANCIENT_OUTPOST -> LanteaConfig.outpostGeneratesIn(dimension);
            case EARTH_GATE -> LanteaConfig.earthGateGeneratesIn(dimension);
            // The id is compared in the full "namespace:path" form that onLevelLoad records. Any
            // other dimension gets no mine.
            case ABYDOS_MINE -> ABYDOS.equals(dimension);
        };
    }
}
