package io.github.branelia.lantea.server.lifesigns;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.lifesigns.LifeSigns;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.jumper.JumperShelter;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.LifeSignsS2C;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The life signs detector, server side: every few ticks it sends the player holding it the living
 * things around them ({@link LifeSignsS2C}).
 */
@EventBusSubscriber(modid = "lantea")
public final class LifeSignsScan {

    /** How often, in ticks, the scan runs. */
    private static final int EVERY = 10;

    /** How far around the player, sideways, things are looked for. */
    private static final double RANGE = 96;

    /** How far above and below the player things are looked for. */
    private static final double ABOVE = 32;

    private LifeSignsScan() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The tick event also fires for client-side players; only the server copy scans and sends.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs on one tick in ten of each player's own age, so at 20 ticks a second a holder gets
        // two updates a second, spread across players.
        if (player.tickCount % EVERY != 0 || !holds(player)) return;

        LanteaNetwork.sendTo(player, new LifeSignsS2C(look(player)));
    }

    /** Whether {@code player} is holding the detector in either hand. */
    public static boolean holds(ServerPlayer player) {
        return player.getMainHandItem().is(LanteaItems.LIFE_SIGNS_DETECTOR.get())
                || player.getOffhandItem().is(LanteaItems.LIFE_SIGNS_DETECTOR.get());
    }

    /**
     * What {@code player} can currently see with the detector: the nearest 256 living things worth
     * reporting.
     */
    public static List<LifeSigns.Sign> look(ServerPlayer player) {
        // The box is 192 blocks wide and 64 tall, centred on the holder. It only narrows the
        // search; LifeSigns.within makes the final cut.
        AABB box = new AABB(player.getX() - RANGE, player.getY() - ABOVE, player.getZ() - RANGE,
                player.getX() + RANGE, player.getY() + ABOVE, player.getZ() + RANGE);
        // Asked once for all creatures.
        boolean height = AncientGenes.carries(player);
        // May be null when the holder sits in no cloaking jumper. It is fetched once here rather
        // than once per creature.
        var own = JumperShelter.cloaking(player);

        List<LifeSigns.Sign> signs = new ArrayList<>();
        for (LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                other -> gives(other, player, own))) {
            // Offsets are taken from the holder's feet and sent as they are, not as absolute
            // positions.
            double dx = entity.getX() - player.getX();
            double dy = entity.getY() - player.getY();
            double dz = entity.getZ() - player.getZ();
            if (!LifeSigns.within(dx, dy, dz)) continue;

            signs.add(LifeSigns.sign(entity.getId(), kind(entity), dx, dy, dz, height));
        }
        // The cap is applied only after every creature in range is filtered, so the 256 kept are
        // the nearest, not the first found.
        return LifeSigns.nearest(signs, LifeSigns.MOST);
    }

    /** How the detector classifies a creature. */
    public static LifeSigns.Kind kind(LivingEntity entity) {
        // Order matters: a creature that is both Enemy and Npc counts as HOSTILE.
        if (entity instanceof Player) return LifeSigns.Kind.PLAYER;
        if (entity instanceof Enemy) return LifeSigns.Kind.HOSTILE;
        // Townsfolk and any Npc (villagers, wandering traders and the like) count as people.
        if (entity instanceof Npc || entity instanceof TownsfolkEntity) return LifeSigns.Kind.PEOPLE;
        return LifeSigns.Kind.ANIMAL;
    }

    /**
     * Whether {@code entity} is worth a mark on the detector at all.
     *
     * <p>The undead are left off unless the config says otherwise. The holder is never drawn, nor
     * anything a cloaking jumper hides, unless it is the holder's own jumper.
     */
    private static boolean gives(LivingEntity entity, ServerPlayer player, PuddleJumper theirs) {
        // Armor stands are LivingEntity too and would otherwise show as animals.
        if (entity == player || !entity.isAlive() || entity instanceof ArmorStand || entity.isSpectator()) return false;
        if (!LanteaConfig.lifeSignsSeeUndead() && entity.getType().is(EntityTypeTags.UNDEAD)) return false;

        // A creature cloaked by a jumper shows only when the holder is cloaked by that same
        // jumper.
        PuddleJumper cloak = JumperShelter.cloaking(entity);
        return cloak == null || cloak == theirs;
    }
}
