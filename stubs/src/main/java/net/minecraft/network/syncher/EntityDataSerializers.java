// Part of the stand-in for the game.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * These serializers only copy values; unlike the game's, none encodes values for the network.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.simple();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = CompoundTag::copy;

    private EntityDataSerializers() {}
}
