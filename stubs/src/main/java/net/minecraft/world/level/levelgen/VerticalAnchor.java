// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** A height: absolute, so far above the bottom of the generated world, or so far below its top. */
public record VerticalAnchor(String kind, int offset) {
    private static final java.util.List<String> KINDS = java.util.List.of("absolute", "above_bottom", "below_top");
    public static final Codec<VerticalAnchor> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<VerticalAnchor, T>> decode(DynamicOps<T> ops, T input) {
            for (String kind : KINDS) {
                var offset = ops.get(input, kind).flatMap(ops::getNumberValue).result();
                if (offset.isPresent()) return DataResult.success(Pair.of(new VerticalAnchor(kind, offset.get().intValue()), input));
            }
            return DataResult.error(() -> "Not a vertical anchor: " + input);
        }

        @Override
        public <T> DataResult<T> encode(VerticalAnchor input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.set(ops.emptyMap(), input.kind(), ops.createInt(input.offset())));
        }
    };

    /** The height in a world generated from {@code minY} up, {@code height} blocks tall. */
    public int resolveY(int minY, int height) {
        return switch (kind) {
            case "above_bottom" -> minY + offset;
            case "below_top" -> minY + height - 1 - offset;
            default -> offset;
        };
    }
}
