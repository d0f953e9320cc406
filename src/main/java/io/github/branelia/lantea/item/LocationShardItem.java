/*
 * Gives one piece of the way to a site. On the server, use() sends the line built by reading(), in
 * the target's reading colour. reading() asks the LocationTarget for the site in the current
 * world. It then formats the part this shard holds: a bearing in degrees with a compass point, a
 * distance rounded to 25 blocks, or a fixed terrain text. The RepeatGuard check, the staggered
 * JourneyAdvancements tick and the endless lifespan match the plate's.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.chat.RepeatGuard;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** One piece of a locator: each shard reads a single part of the way to the target site -- its bearing,
 *  its distance, or its terrain. */
public class LocationShardItem extends Item {

    /** The eight compass points, and the step distances are rounded to. */
    private static final String[] POINTS = { "n", "ne", "e", "se", "s", "sw", "w", "nw" };
    private static final int DISTANCE_STEP = 25;

    /** The three readings a shard can give. */
    public enum Part {
        /** Which way: the bearing from origin to the site, to the degree. */
        BEARING,
        /** How far: the distance from origin, rounded to DISTANCE_STEP. */
        DISTANCE,
        /** What the ground there is like. */
        TERRAIN;

        /**
         * Lower-cases with Locale.ROOT so hint keys such as "distance" stay the same under any
         * default locale.
         */
        String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final LocationTarget target;
    /**
     * Fixed per registered item: each target has separate shard items for bearing, distance and
     * terrain.
     */
    private final Part part;

    public LocationShardItem(LocationTarget target, Part part, Properties properties) {
        super(properties);
        this.target = target;
        this.part = part;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && RepeatGuard.mayRepeat(serverPlayer, this.getDescriptionId(), BlockPos.ZERO)) {
            // copy() makes the returned Component mutable so the colour can be applied; this also
            // covers the nothing-here text.
            player.sendSystemMessage(this.reading(serverLevel).copy().withStyle(this.target.reading()));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private Component reading(ServerLevel level) {
        java.util.Optional<SiteSearch.Site> site = this.target.site(level);
        // With no site in this world, every part gives the same notice.
        if (site.isEmpty()) {
            return Component.translatable("lantea.location.nothing_here");
        }
        SiteSearch.Site found = site.get();
        switch (this.part) {
            case BEARING -> {
                int degrees = bearing(found);
                return Component.translatable("lantea." + this.target.pieceKey() + ".bearing",
                        degrees, Component.translatable("lantea.compass." + POINTS[Math.floorMod((degrees + 22) / 45, 8)]));
            }
            case DISTANCE -> {
                // Rounds to the nearest multiple of 25. Example: 1037 / 25 = 41.48, which rounds
                // to 41, giving 1025.
                long blocks = Math.round(found.distanceFromOrigin() / (double) DISTANCE_STEP) * (long) DISTANCE_STEP;
                return Component.translatable("lantea." + this.target.pieceKey() + ".distance", blocks);
            }
            // Only TERRAIN reaches here; its text takes no arguments.
            default -> {
                return Component.translatable("lantea." + this.target.pieceKey() + ".terrain");
            }
        }
    }

    /** Degrees clockwise from north, rounded. */
    private static int bearing(SiteSearch.Site site) {
        // North is -z, so atan2(x, -z) measures clockwise from north. A site at x=0, z=-100 gives
        // 0; at x=100, z=0 gives 90; at x=-100, z=0 gives -90.
        double degrees = Math.toDegrees(Math.atan2(site.blockX(), -site.blockZ()));
        // Adding 360 and taking the remainder maps -90 to 270. A value such as 359.6 rounds to
        // 360, which the compass index still wraps to "n".
        return (int) Math.round((degrees + 360) % 360);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The key combines pieceKey and part, for example lantea.location_shard.bearing.hint.
        lines.add(Component.translatable("lantea." + this.target.pieceKey() + "." + this.part.key() + ".hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The same staggered once-a-second report as the plate; see
        // LocationPlateItem.inventoryTick.
        if (entity instanceof ServerPlayer player && (level.getGameTime() + slot) % 20 == 0) {
            JourneyAdvancements.held(player, stack);
        }
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        return Integer.MAX_VALUE;
    }
}
