package io.github.branelia.lantea.server.heliopolis;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The damaged DHD on Heliopolis.
 *
 * A player arriving on Heliopolis is told once whether the DHD still holds enough power to dial
 * home, and a player dialling from it is warned when the dial leaves too little for another one.
 *
 * The power is read live from the gate's capacitor and the crystal set into the DHD.
 */
public final class DamagedDhd {
    /**
     * Stored in the PlayerPersisted compound, so it outlives this class's in-memory map.
     */
    private static final String TOLD = "lantea:told_heliopolis_dhd";

    /** Ticks to wait after arriving before telling the player. */
    private static final int AFTER_ARRIVING = 60;

    private static final String PLANET = "lantea:heliopolis";

    /**
     * Player UUID mapped to the game tick at which they are due to be told. This map is held in
     * memory only.
     */
    private static final Map<UUID, Long> ARRIVING = new HashMap<>();

    private DamagedDhd() {
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!event.getTo().equals(HeliopolisStorm.HELIOPOLIS)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each player is told only once.
        if (persisted(player).getBoolean(TOLD)) return;

        // For example, arriving at tick 1000 makes the player due at 1060. Arriving again before
        // that moves the due tick.
        ARRIVING.put(player.getUUID(), player.serverLevel().getGameTime() + AFTER_ARRIVING);
    }

    /**
     * Tells arriving players once their delay has passed, and forgets players who left or went
     * elsewhere.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Keeps every tick cheap while nobody is waiting.
        if (ARRIVING.isEmpty()) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(HeliopolisStorm.HELIOPOLIS)) return;

        long gameTime = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            Long due = ARRIVING.get(player.getUUID());
            if (due == null || gameTime < due) continue;

            // The player is removed and flagged before the message goes out, so each arrival is
            // told at most once.
            ARRIVING.remove(player.getUUID());
            persisted(player).putBoolean(TOLD, true);

            // A capacitor and a crystal both count.
            boolean holdsAWayHome = power(level) >= WAY_HOME;
            player.displayClientMessage(Component.translatable(holdsAWayHome
                    ? "lantea.heliopolis.dhd.damaged"
                    : "lantea.heliopolis.dhd.spent_on_arrival").withStyle(ChatFormatting.GOLD), true);
        }
        // Players who logged off or left Heliopolis before their due tick are dropped without
        // being flagged. They are told on a later arrival instead.
        ARRIVING.keySet().removeIf(id -> {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            return player == null || player.level() != level;
        });
    }

    /**
     * Warns a player dialling from the Heliopolis DHD when the power left covers this dial but not
     * another one.
     */
    public static void dialling(ServerPlayer dialler, DhdBlockEntity dhd) {
        ServerLevel level = dialler.serverLevel();
        if (!level.dimension().equals(HeliopolisStorm.HELIOPOLIS)) return;
        // Only the DHD at the computed fortress position counts. With no known position, null
        // never equals a block position.
        if (!dhd.getBlockPos().equals(position(level).orElse(null))) return;

        long left = power(level);
        // The power is read before this dial is paid for. A warning shows only when left is at
        // least WAY_HOME but less than 2 * WAY_HOME.
        if (left < WAY_HOME || left >= 2 * WAY_HOME) return;

        dialler.displayClientMessage(Component.translatable("lantea.heliopolis.dhd.spent")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * The power one dial home takes, per GateCapacitor.dialCost. As a static final it is set when
     * the class loads, before any method reads it.
     */
    private static final long WAY_HOME = GateCapacitor.dialCost(PowerCrystal.OPENING_ANOTHER_WORLD, 7);

    /**
     * Everything the dial-home device can still run on: the capacitor, and a crystal set into the
     * DHD.
     */
    private static long power(ServerLevel level) {
        // A missing service, planet, gate id or capacitor store all count as 0.
        long capacitor = LanteaServerServices.get(level.getServer())
                .flatMap(services -> PlanetLoader.current().byId(PLANET).flatMap(Planet::gateId)
                        .flatMap(id -> services.power().capacitors().map(found -> found.stored(id))))
                .orElse(0L);
        // A DHD with no crystal adds nothing.
        return capacitor + charge(level).orElse(0L);
    }

    private static Optional<Long> charge(ServerLevel level) {
        // Unloaded positions are skipped rather than having their block read.
        return position(level)
                .filter(level::isLoaded)
                .map(level::getBlockEntity)
                .filter(DhdBlockEntity.class::isInstance)
                .map(DhdBlockEntity.class::cast)
                .flatMap(DhdBlockEntity::powerCrystal)
                .map(DhdCrystalItem::charge);
    }

    private static Optional<BlockPos> position(ServerLevel level) {
        Optional<LanteaServerServices> services = LanteaServerServices.get(level.getServer());
        return services
                .flatMap(found -> PlanetLoader.current().byId(PLANET).flatMap(Planet::gateId)
                        .flatMap(id -> found.registry().byId(id)))
                .map(GateRecord::location)
                .filter(location -> location.dimension().equals(HeliopolisStorm.HELIOPOLIS.location().toString()))
                .map(DamagedDhd::device);
    }

    /**
     * The DHD keeps its layout offset from the gate in x and z, while y comes from the layout
     * origin. For example, a gate at x 100 with GATE cell x 5 and DHD cell x 8 puts the DHD at x
     * 103.
     */
    private static BlockPos device(GateLocation gate) {
        FortressLayout.Cell at = FortressLayout.GATE;
        FortressLayout.Cell dhd = FortressLayout.DHD;
        return new BlockPos(
                gate.x() - at.x() + dhd.x(),
                FortressLayout.ORIGIN.y() + dhd.y(),
                gate.z() - at.z() + dhd.z());
    }

    static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Tag type 10 is a compound. A missing or non-compound value is replaced by an empty
        // compound.
        if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
