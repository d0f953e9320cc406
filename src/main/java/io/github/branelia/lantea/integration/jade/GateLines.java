/*
 * Jade calls appendServerData on the server to fill a compound tag under two keys, and that tag
 * comes back to the client, where appendTooltip reads it into tooltip lines. A looked-at part
 * block is traced to its controller by gateOf, so both block types give the same lines. The only
 * shared state is the static broken flag: quiet sets it, and both entry points check it first, so
 * one failure on either side silences both.
 */
package io.github.branelia.lantea.integration.jade;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade tooltip lines for an assembled stargate: the server sends the gate's description and stored
 * energy, the client adds them to the tooltip.
 *
 * Any linkage or runtime failure turns the provider off for the rest of the session.
 */
enum GateLines implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    INSTANCE;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Jade matches the server data and the client component through this id, which is lantea:gate.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("lantea", "gate");
    /**
     * Both keys are shared by write and read, so renaming one on only one side makes the tooltip
     * go empty without any error.
     */
    private static final String KEY_LINES = "LanteaGate";
    private static final String KEY_ENERGY = "LanteaGateEnergy";
    /** The most lines the client accepts from the server. */
    private static final int MOST_LINES = 8;
    /** Squared distance beyond which no gate data is sent. */
    private static final double MOST_REACH_SQR = 24.0 * 24.0;
    /** Set once a failure was seen, so the provider neither runs nor logs again. */
    private static volatile boolean broken;

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        if (broken) {
            return;
        }
        try {
            write(data, accessor);
        } catch (LinkageError | RuntimeException thrown) {
            quiet(thrown);
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (broken) {
            return;
        }
        try {
            for (Component line : read(accessor.getServerData())) {
                tooltip.add(line);
            }
        } catch (LinkageError | RuntimeException thrown) {
            quiet(thrown);
        }
    }

    /** Writes the lines and stored energy of an assembled gate within reach of the player. */
    private static void write(CompoundTag data, BlockAccessor accessor) {
        // Nothing is written on a client level, without a player or position, or past 24 blocks
        // from the block centre: at 20 blocks the squared distance is 400, which is at most 576
        // and so is sent, while at 25 blocks it is 625 and is skipped.
        if (!(accessor.getLevel() instanceof ServerLevel level)
                || accessor.getPlayer() == null
                || accessor.getPosition() == null
                || accessor.getPlayer().distanceToSqr(Vec3.atCenterOf(accessor.getPosition())) > MOST_REACH_SQR) {
            return;
        }
        StargateControllerBlockEntity gate = gateOf(level, accessor.getBlockEntity());
        if (gate == null || !gate.structureAssembled()) {
            return;
        }
        List<Component> lines = StargateControllerBlock.describeLooked(gate, level);
        // If encoding fails, result() is empty and the key is simply left out, so read returns no
        // lines.
        ComponentSerialization.CODEC.listOf().encodeStart(NbtOps.INSTANCE, lines)
                .result().ifPresent(tag -> data.put(KEY_LINES, tag));
        // Energy is written only when storedEnergy gives a value, and read shows it only when the
        // description lines also arrived.
        StargateControllerBlock.storedEnergy(gate, level)
                .ifPresent(stored -> data.putLong(KEY_ENERGY, stored));
    }

    private static List<Component> read(CompoundTag data) {
        // The limit is checked on the raw tag size before parsing, so nine sent lines give no
        // tooltip at all rather than the first eight.
        if (!(data.get(KEY_LINES) instanceof ListTag sent) || sent.isEmpty() || sent.size() > MOST_LINES) {
            return List.of();
        }
        // A mutable copy is needed for the insert below; a parse failure gives an empty list,
        // which is caught next.
        List<Component> lines = new ArrayList<>(ComponentSerialization.CODEC.listOf()
                .parse(NbtOps.INSTANCE, sent).result().orElse(List.of()));
        if (lines.isEmpty()) {
            return List.of();
        }
        if (data.contains(KEY_ENERGY, Tag.TAG_LONG)) {
            // The energy line goes at index 1, after the first line: [title, state] becomes
            // [title, energy, state], shown as stored over GateCapacitor.CAPACITY.
            lines.add(1, Component.translatable("lantea.power.energy",
                    PowerTooltip.compactFigure(data.getLong(KEY_ENERGY)),
                    PowerTooltip.compactEnergy(GateCapacitor.CAPACITY)));
        }
        return lines;
    }

    @Nullable
    private static StargateControllerBlockEntity gateOf(ServerLevel level, @Nullable BlockEntity entity) {
        if (entity instanceof StargateControllerBlockEntity gate) {
            return gate;
        }
        // Checking hasProperty first keeps getValue from being asked for a property the state
        // lacks; a part that is not assembled gives no gate.
        if (entity instanceof StargatePartBlockEntity part
                && part.getBlockState().hasProperty(StargatePartBlock.ASSEMBLED)
                && part.getBlockState().getValue(StargatePartBlock.ASSEMBLED)) {
            BlockPos controller = part.controllerPos();
            // The controller is read only when its position is loaded and holds a controller
            // entity; otherwise the part yields null and nothing is sent.
            if (controller != null && level.isLoaded(controller)
                    && level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate) {
                return gate;
            }
        }
        return null;
    }

    private static void quiet(Throwable thrown) {
        // Being volatile, the flag set here on one thread is seen by the other side's calls.
        broken = true;
        LOGGER.warn("Lantea's lines for Jade stop for this session: this Jade does not take them", thrown);
    }
}
