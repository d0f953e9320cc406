package io.github.branelia.lantea.server.heliopolis;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.heliopolis.Storm;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Drives Heliopolis's weather from {@link Storm} by setting the level's rain and thunder fields and pushing
 * them to the dimension's clients, and strikes visual-only lightning around players.
 */
public final class HeliopolisStorm {

    public static final ResourceKey<Level> HELIOPOLIS = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "heliopolis"));

    /** Smallest change in a weather level that is set and sent to clients. */
    private static final float WORTH_SENDING = 0.004f;

    private HeliopolisStorm() {
    }

    /**
     * True only for the Heliopolis dimension.
     */
    public static boolean rules(Level level) {
        return level.dimension().equals(HELIOPOLIS);
    }

    /**
     * Sets Heliopolis's rain and thunder levels from {@link Storm} and may strike lightning near each player.
     */
    public static void advance(ServerLevel level) {
        long now = level.getGameTime();
        float rain = Storm.rain(now);
        float thunder = Storm.thunder(now);

        // Send rain when it moved enough or crossed 0.2; thunder only when it moved enough.
        float lastRain = level.getRainLevel(1.0f);
        // A partial tick of 1.0 reads the current levels rather than a blend with the previous
        // tick.
        float lastThunder = level.getThunderLevel(1.0f);
        // Crossing 0.2 is always sent, because the level counts as raining only above 0.2.
        if (Math.abs(rain - lastRain) >= WORTH_SENDING || (rain > 0.2f) != (lastRain > 0.2f)) {
            level.setRainLevel(rain);
            // setRainLevel also overwrites the previous level; restoring the old value keeps the
            // change smooth between ticks.
            level.oRainLevel = lastRain;
            // Sent only to players in this dimension.
            level.getServer().getPlayerList().broadcastAll(
                    new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rain), level.dimension());
        }
        // The comparison is against the last value set, so small steps add up until they reach the
        // threshold.
        if (Math.abs(thunder - lastThunder) >= WORTH_SENDING) {
            level.setThunderLevel(thunder);
            level.oThunderLevel = lastThunder;
            level.getServer().getPlayerList().broadcastAll(
                    new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, thunder), level.dimension());
        }

        double chance = Storm.strikeChance(now);
        if (chance <= 0.0) {
            return;
        }
        RandomSource random = level.getRandom();
        // Strikes are kept away from the planet's gate.
        java.util.Optional<Planet.Column> gate = PlanetSites.of(level).gate();
        for (ServerPlayer player : level.players()) {
            // Each player is rolled for separately on every tick.
            if (random.nextDouble() < chance) {
                strikeNear(level, player, gate, random);
            }
        }
    }

    private static void strikeNear(
            ServerLevel level,
            ServerPlayer player,
            java.util.Optional<Planet.Column> gate,
            RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Between 24 and 96 blocks from the player.
        double distance = 24.0 + random.nextDouble() * 72.0;
        // floor rather than a cast, so negative coordinates round down: -0.5 gives -1, not 0.
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        if (gate.isPresent()) {
            // long keeps the squares from overflowing for coordinates far apart.
            long dx = x - gate.get().x();
            long dz = z - gate.get().z();
            // 2304 is 48 squared, so no strike lands within 48 blocks of the gate column.
            if (dx * dx + dz * dz < 2304L) {
                return;
            }
        }
        // Only strike in loaded chunks, so none is loaded just to find the ground.
        if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
            return;
        }
        // Finds the top motion-blocking block in the column; the y of 0 is only a placeholder for
        // the lookup.
        BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) {
            return;
        }
        bolt.moveTo(Vec3.atBottomCenterOf(ground));
        // Visual only, so the bolt neither sets fires nor damages anything.
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }
}
