/*
 * Sends a target's entrance position to the player's chat when the plate is used on the server.
 * use() passes the RepeatGuard.mayRepeat check, then read() takes the result of the static
 * reading(). reading() asks the LocationTarget for an entrance in the current world and, for
 * targets that name their world, falls back to other loaded worlds. read() builds one multi-line
 * message: a header, an optional world line, then one line per axis. While carried, the plate
 * reports to JourneyAdvancements about once a second, and when dropped it never despawns.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.chat.RepeatGuard;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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

/** The whole locator: right-click sends the target's entrance position (and, for some targets, its world)
 *  to chat. */
public class LocationPlateItem extends Item {

    /**
     * Axis names, index-aligned with the int array built in read(); they complete the keys
     * lantea.location_plate.axis.x, .y and .z.
     */
    private static final String[] AXES = { "x", "y", "z" };

    /**
     * Supplies this plate's translation keys and colours, the entrance lookup, and whether a world
     * line is shown.
     */
    private final LocationTarget target;

    public LocationPlateItem(LocationTarget target, Properties properties) {
        super(properties);
        this.target = target;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server reads and sends chat, and only when mayRepeat allows it. The guard key
        // is the item's description id with the same fixed BlockPos.ZERO for every use.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && RepeatGuard.mayRepeat(serverPlayer, this.getDescriptionId(), BlockPos.ZERO)) {
            this.read(serverLevel, player);
        }
        // The stack is returned unchanged, so nothing is consumed.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** The target's entrance in this world; for targets that name their world, otherwise the entrance in
     *  the first other loaded world (overworld first) that has one. */
    public record Reading(ServerLevel world, net.minecraft.core.BlockPos entrance) {}

    public static java.util.Optional<Reading> reading(LocationTarget target, ServerLevel here) {
        // The current world is tried first. If it has an entrance, or the target does not name its
        // world, that result is final, even when empty.
        java.util.Optional<net.minecraft.core.BlockPos> mine = target.entrance(here);
        if (mine.isPresent() || !target.namesWorld()) {
            return mine.map(pos -> new Reading(here, pos));
        }
        // Search order: the overworld first, then every other level in server order; the contains
        // check keeps the overworld from being listed twice.
        java.util.List<ServerLevel> others = new java.util.ArrayList<>();
        others.add(here.getServer().overworld());
        for (ServerLevel level : here.getServer().getAllLevels()) {
            if (!others.contains(level)) {
                others.add(level);
            }
        }
        for (ServerLevel level : others) {
            // The current world was already tried. Example: from the nether the order is
            // overworld, nether (skipped), end, and the first world with an entrance wins.
            if (level != here) {
                java.util.Optional<net.minecraft.core.BlockPos> found = target.entrance(level);
                if (found.isPresent()) {
                    return java.util.Optional.of(new Reading(level, found.get()));
                }
            }
        }
        return java.util.Optional.empty();
    }

    /** A world's spoken name: the translated name of the planet using its dimension, the raw
     *  dimension id otherwise. */
    public static net.minecraft.network.chat.Component worldName(ServerLevel level) {
        // The full dimension id string, compared against each loaded planet's dimension.
        String dimension = level.dimension().location().toString();
        for (io.github.branelia.lantea.core.galaxy.Planet planet : io.github.branelia.lantea.server.galaxy.PlanetLoader.current().all()) {
            if (planet.dimension().equals(dimension)) {
                // The key drops the planet id up to and including its first colon, so
                // "lantea:abydos" gives lantea.planet.abydos. An id with no colon gives indexOf -1
                // + 1 = 0, so the whole id is kept.
                return net.minecraft.network.chat.Component.translatable(
                        "lantea.planet." + planet.id().substring(planet.id().indexOf(':') + 1));
            }
        }
        return net.minecraft.network.chat.Component.literal(dimension);
    }

    private void read(ServerLevel level, Player player) {
        java.util.Optional<Reading> reading = reading(this.target, level);
        // With no entrance anywhere searched, a gray notice is sent and nothing else.
        if (reading.isEmpty()) {
            player.sendSystemMessage(Component.translatable("lantea.location.nothing_here")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        net.minecraft.core.BlockPos pos = reading.get().entrance();
        int[] axes = { pos.getX(), pos.getY(), pos.getZ() };
        // Every later part is appended after a newline, so the whole reading arrives as one chat
        // message.
        MutableComponent message = Component.translatable("lantea." + this.target.wholeKey() + ".header")
                .withStyle(ChatFormatting.GRAY);
        if (this.target.namesWorld()) {
            // copy() turns the Component returned by worldName into a MutableComponent, so it can
            // take the target's reading colour.
            message.append(Component.literal("\n")).append(Component.translatable("lantea.location_plate.world",
                    worldName(reading.get().world()).copy().withStyle(this.target.reading())));
        }
        for (int axis = 0; axis < AXES.length; axis++) {
            // Each number uses the reading colour and each axis label the label colour;
            // lantea.location_plate.line joins them.
            Component value = Component.literal(Integer.toString(axes[axis])).withStyle(this.target.reading());
            message.append(Component.literal("\n")).append(Component.translatable("lantea.location_plate.line",
                    Component.translatable("lantea.location_plate.axis." + AXES[axis]).withStyle(this.target.label()),
                    value));
        }
        player.sendSystemMessage(message);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("lantea." + this.target.wholeKey() + ".hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only server players count. Adding the slot staggers stacks across ticks: the stack in
        // slot 3 fires at game times 17, 37, 57 and so on.
        if (entity instanceof ServerPlayer player && (level.getGameTime() + slot) % 20 == 0) {
            JourneyAdvancements.held(player, stack);
        }
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Dropped, it never despawns.
        return Integer.MAX_VALUE;
    }
}
