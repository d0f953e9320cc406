/*
 * Registers a /lantea brotherhood command tree, open only to sources with permission level 2,
 * whose handlers either build Brotherhood structures around the caller or report where Sudaria's
 * sites lie. Each handler reads the command source, hands off to a builder or locator, and answers
 * in chat. The Sudaria answers carry a teleport command that clicking suggests into the chat box
 * rather than running. The mural and pieces handlers derive one MuralMap from the overworld seed,
 * so the pieces handed out are exactly the ones the mural leaves empty.
 */
package io.github.branelia.lantea.server.brotherhood;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.branelia.lantea.block.BrotherhoodMuralBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodMuralBlockEntity;
import io.github.branelia.lantea.command.LanteaCommands;
import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /lantea brotherhood …} — the Brotherhood's sites.
 *
 * <p>{@code chamber} builds the chamber at the player's feet; {@code mural}
 * and {@code pieces} build the mural and give its missing pieces. The rest
 * locate sites on Sudaria.
 */
@EventBusSubscriber(modid = "lantea")
public final class BrotherhoodCommands {
    private BrotherhoodCommands() {}

    /**
     * The permission check sits on the brotherhood node, so it covers every subcommand below it.
     * Crypt and chest are answered by the shared locators in LanteaCommands.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("lantea")
                .then(Commands.literal("brotherhood")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("chamber")
                                .executes(context -> chamber(context.getSource())))
                        .then(Commands.literal("crypt").executes(LanteaCommands::locateCrypt))
                        .then(Commands.literal("chest").executes(LanteaCommands::locateChest))
                        .then(Commands.literal("spring")
                                .executes(context -> spring(context.getSource())))
                        .then(Commands.literal("mural")
                                .executes(context -> mural(context.getSource())))
                        .then(Commands.literal("pieces")
                                .executes(context -> pieces(context.getSource())))
                        .then(Commands.literal("monastery")
                                .executes(context -> monastery(context.getSource())))));
    }

    /**
     * Fails with 0 when the server has no Sudaria level or SudariaMonastery.place returns nothing.
     * Otherwise it reads the planned position and whether it is built from the X, Y, Z and Built
     * entries of the returned tag, and returns 1.
     */
    private static int monastery(CommandSourceStack source) {
        ServerLevel monastery = source.getServer().getLevel(SudariaCrypt.SUDARIA);
        if (monastery == null) {
            source.sendFailure(Component.literal("Sudaria is not in this world"));
            return 0;
        }
        Optional<CompoundTag> planned = SudariaMonastery.place(monastery, PlanetSites.of(monastery));
        if (planned.isEmpty()) {
            source.sendFailure(Component.literal("Sudaria's gate is not settled yet, so neither is the monastery"));
            return 0;
        }
        int x = planned.get().getInt("X");
        int y = planned.get().getInt("Y");
        int z = planned.get().getInt("Z");
        boolean built = planned.get().getBoolean("Built");
        // The teleport targets one block above the reported Y, so a report of 150 70 -130 suggests
        // tp @s 150 71 -130.
        String gate = "/execute in lantea:sudaria run tp @s " + x + " " + (y + 1) + " " + z;
        source.sendSuccess(() -> Component.literal("Brotherhood monastery on Sudaria round " + x + " " + y + " " + z
                        + (built ? " (built)" : " (built when its ground is first loaded)"))
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, gate))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(gate)))),
                false);
        return 1;
    }

    /**
     * Builds a 3 by 3 mural three blocks ahead of the caller and one block up, on a 5 by 5
     * andesite wall one block further ahead. It then lays the map's fixed pieces into their slots.
     */
    private static int mural(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // The mural faces back toward the one who ran the command.
        Direction ahead = source.getEntity() != null
                ? source.getEntity().getDirection() : Direction.NORTH;
        Direction outward = ahead.getOpposite();
        Direction east = BrotherhoodMuralBlock.right(outward);
        BlockPos feet = BlockPos.containing(source.getPosition());
        // For a player facing south with feet at 0 64 0, center is 0 65 3 and the backing wall
        // stands at z = 4.
        BlockPos center = feet.relative(ahead, 3).above();
        // A backing wall behind the mural, every time this is run.
        for (int along = -2; along <= 2; along++) {
            for (int up = -2; up <= 2; up++) {
                level.setBlock(center.relative(ahead).relative(east, along).above(up),
                        Blocks.POLISHED_ANDESITE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        MuralMap map = MuralMap.of(level.getServer().overworld().getSeed());
        for (int i = 0; i < 9; i++) {
            // Part i sits i % 3 - 1 steps along east and 1 - i / 3 steps up. Part 0 is one step
            // against east and one up, part 4 is the center, and part 5 is one step east at center
            // height.
            BlockPos at = center.relative(east, i % 3 - 1).above(1 - i / 3);
            level.setBlock(at, LanteaBlocks.BROTHERHOOD_MURAL.get().defaultBlockState()
                    .setValue(BrotherhoodMuralBlock.FACING, outward)
                    .setValue(BrotherhoodMuralBlock.PART, i), Block.UPDATE_ALL);
        }
        // Lay the two fixed pieces in place.
        for (int i : map.fixed()) {
            // Uses the same placement formula as above, so fixed index i lands in the block whose
            // PART is i. The instanceof test skips a slot whose block entity is missing.
            BlockPos at = center.relative(east, i % 3 - 1).above(1 - i / 3);
            if (level.getBlockEntity(at) instanceof BrotherhoodMuralBlockEntity piece) {
                piece.lay(i, map.piece(i).lines(), true);
            }
        }
        // Reads fixed()[0] and fixed()[1], so the map must supply at least two fixed indices.
        // Passing true also broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal("Brotherhood mural built; pieces "
                + map.fixed()[0] + " and " + map.fixed()[1] + " lie in place"), true);
        return 1;
    }

    /** Gives every map piece except the two fixed ones. */
    private static int pieces(CommandSourceStack source) throws CommandSyntaxException {
        // Throws a command syntax exception when the source is not a player.
        ServerPlayer player = source.getPlayerOrException();
        MuralMap map = MuralMap.of(source.getServer().overworld().getSeed());
        int given = 0;
        for (int i = 0; i < 9; i++) {
            // The fixed indices are skipped because the mural command already lays them.
            if (i == map.fixed()[0] || i == map.fixed()[1]) continue;
            ItemStack stack = BrotherhoodMapPieceItem.of(
                    LanteaItems.BROTHERHOOD_MAP_PIECE.get(), i, map.piece(i).lines());
            // A stack the inventory cannot take is dropped at the player instead, and it still
            // counts as given.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            given++;
        }
        // Copied into an effectively final variable because the message lambda cannot capture the
        // mutated counter.
        int count = given;
        source.sendSuccess(() -> Component.literal("Gave " + count + " map pieces"), true);
        return count;
    }

    /**
     * Reports the spring's column from SudariaSpring.spot. Its height comes from where the spring
     * was laid or, until it is laid, from the chunk generator's estimate.
     */
    private static int spring(CommandSourceStack source) {
        ServerLevel monastery = source.getServer().getLevel(SudariaCrypt.SUDARIA);
        if (monastery == null) {
            source.sendFailure(Component.literal("Sudaria is not in this world"));
            return 0;
        }
        PlanetSites sites = PlanetSites.of(monastery);
        Optional<CryptSite.Column> planned = SudariaSpring.spot(monastery, sites);
        if (planned.isEmpty()) {
            source.sendFailure(Component.literal("Sudaria's gate is not settled yet, so neither is the spring"));
            return 0;
        }
        int x = planned.get().x();
        int z = planned.get().z();
        // Where it is not laid yet, fall back to the generator's surface height.
        var laid = SudariaSpring.laidAt(sites);
        // getBaseHeight gives the first Y above the highest motion-blocking block, ignoring
        // fluids, and the minus one turns that into the block's own Y. For ground topped at 63 it
        // returns 64, so y is 63.
        int y = laid.map(Vec3i::getY).orElseGet(() -> monastery.getChunkSource().getGenerator()
                .getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, monastery,
                        monastery.getChunkSource().randomState()) - 1);
        // The suggestion lands one block above that height, a few blocks south of the spot.
        String gate = "/execute in lantea:sudaria run tp @s " + x + " " + (y + 1) + " " + (z + 7);
        // With a laid position, the message shows it in full. Otherwise it gives only x and z and
        // says the spring appears once that ground loads.
        source.sendSuccess(() -> Component.literal("Spring in a stone ring on Sudaria: "
                        + laid.map(at -> "laid at " + at.toShortString())
                        .orElse("at " + x + " " + z + " (laid when its ground is first loaded)"))
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, gate))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(gate)))),
                false);
        return 1;
    }

    /**
     * Builds at the block containing the source position, which for a player is the block at their
     * feet. It reports the pedestal position that BrotherhoodChamber.build returns.
     */
    private static int chamber(CommandSourceStack source) {
        BlockPos feet = BlockPos.containing(source.getPosition());
        BlockPos pedestal = BrotherhoodChamber.build(source.getLevel(), feet);
        source.sendSuccess(() -> Component.literal(
                "Brotherhood chamber built; pedestal at " + pedestal.toShortString()), true);
        return 1;
    }
}
