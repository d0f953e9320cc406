package io.github.branelia.lantea.core.structure;

import io.github.branelia.lantea.core.id.GlyphSet;

/** The kind of gate, with the glyph set it dials with. */
public enum GateKind {
    MILKY_WAY(GlyphSet.MILKY_WAY),

    PEGASUS(GlyphSet.PEGASUS);

    private final GlyphSet glyphSet;

    GateKind(GlyphSet glyphSet) {
        this.glyphSet = glyphSet;
    }

    public GlyphSet glyphSet() {
        return glyphSet;
    }
}
