package io.github.branelia.lantea.server.abydos;

import io.github.branelia.lantea.block.MapRoomPanelBlock;
import io.github.branelia.lantea.block.MapRoomRecordBlock;
import io.github.branelia.lantea.blockentity.MapRoomRecordBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.chat.RepeatGuard;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.server.galaxy.GalaxyLoader;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.journey.PieceCopies;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Map-room record panels: works out which planet a record speaks for, shows its Milky Way
 * address on the record, and lets players read it or copy it onto an address card.
 */
public final class MapRoomRecords {
    private MapRoomRecords() {}

    /** The planet whose map-room record is broken and hands out an address piece instead. */
    private static final String CARTOUCHE = "lantea:praclarush";

    private static final String COPIED = "PraclarushPieceMapRoom";

    /** Index of the address piece a broken map room gives. */
    private static final int PIECE = 1;

    /** Slot value of a record not tied to a map-room panel. */
    private static final int NO_VANTAGE = -1;

    /** Whether the record in this slot belongs to the broken planet. */
    public static boolean broken(ServerLevel level, int vantage) {
        // Only map-room panel slots can be broken; a record with no slot never counts, even inside
        // the broken planet's own dimension.
        return vantage != NO_VANTAGE && planet(level, vantage).filter(p -> p.id().equals(CARTOUCHE)).isPresent();
    }

    /** Gives the player the map room's address piece and tells them whether it was new. */
    public static PieceCopies.Result copyPiece(ServerPlayer player) {
        // Results other than GIVEN and ALREADY send no message; the caller still gets them.
        PieceCopies.Result given = PieceCopies.give(player, COPIED, PIECE);
        if (given == PieceCopies.Result.GIVEN) {
            player.sendSystemMessage(Component.translatable("lantea.address_piece.copy"));
        } else if (given == PieceCopies.Result.ALREADY) {
            player.sendSystemMessage(Component.translatable("lantea.address_piece.copy.again"));
        }
        return given;
    }

    /** Without a slot, the planet of the record's own dimension; otherwise the planet on that
     *  map-room panel, falling back to the broken planet even when it is not currently loaded. */
    private static Optional<Planet> planet(ServerLevel level, int vantage) {
        if (vantage == NO_VANTAGE) {
            return PlanetLoader.current().byDimension(level.dimension().location().toString());
        }
        Optional<Planet> hosted = PlanetLoader.current().onMapRoomPanel(vantage);
        if (hosted.isPresent()) {
            return hosted;
        }
        // Of the planets not currently loaded, only the broken one is found. Its panel still shows
        // as broken, and any other unloaded planet's panel gives empty.
        return PlanetLoader.all().onMapRoomPanel(vantage).filter(p -> p.id().equals(CARTOUCHE));
    }

    /** The Milky Way address a record shows, with the galaxy symbol appended when there is one. */
    public static Optional<GateAddress> written(ServerLevel level, int vantage) {
        // Empty when there is no planet, no address, or the address is not in the Milky Way glyph
        // set. An empty result makes the panel show a crust face and the reader hear "coming
        // soon".
        return planet(level, vantage)
                .flatMap(p -> PlanetAddresses.of(p, level.getSeed(), LanteaConfig.planetAddressesRandom())
                        .filter(a -> a.glyphSet().equals(GlyphSet.MILKY_WAY))
                        .map(a -> withGalaxy(p, a)));
    }

    /** Appends the planet's galaxy symbol, if its galaxy has one for this glyph set. */
    private static GateAddress withGalaxy(Planet p, GateAddress milkyWay) {
        OptionalInt symbol = GalaxyLoader.current().galaxySymbol(p.dimension(), milkyWay.glyphSet());
        if (symbol.isEmpty()) {
            return milkyWay;
        }
        // A new list is built so the symbols of the passed-in address are not changed.
        List<Integer> symbols = new ArrayList<>(milkyWay.symbols());
        symbols.add(symbol.getAsInt());
        return new GateAddress(milkyWay.glyphSet(), symbols);
    }

    /** Updates the record's shown address and, for panels, the face of every part of the panel. */
    public static void refresh(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof MapRoomRecordBlockEntity record)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof MapRoomRecordBlock block)) {
            return;
        }
        Optional<GateAddress> address = written(level, record.slot());
        // read() uses this stored address rather than working it out again, so a reader sees
        // whatever the last refresh stored.
        record.show(address);
        if (block instanceof MapRoomPanelBlock) {
            // Face by case: no address gives the slot's crust face, the broken planet gives
            // BROKEN, and anything else gives CLEAN.
            MapRoomPanelBlock.Face face = address.isEmpty() ? MapRoomPanelBlock.Face.crust(record.slot())
                    : broken(level, record.slot()) ? MapRoomPanelBlock.Face.BROKEN : MapRoomPanelBlock.Face.CLEAN;
            // All six parts of the panel share one face.
            Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
            for (int part = 0; part < 6; part++) {
                BlockPos pane = block.partAt(pos, facing, part);
                BlockState onPane = level.getBlockState(pane);
                // Only parts that still hold this block are changed, and only if their face
                // differs, so unchanged panels cause no block updates. UPDATE_CLIENTS sends the
                // change to clients without neighbour updates.
                if (onPane.getBlock() == block && onPane.getValue(MapRoomPanelBlock.FACE) != face) {
                    level.setBlock(pane, onPane.setValue(MapRoomPanelBlock.FACE, face), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Reads the record to the player, copying the address onto a held address card if there is one. */
    public static void read(ServerLevel level, BlockPos pos, Player player) {
        if (!(level.getBlockEntity(pos) instanceof MapRoomRecordBlockEntity record)) {
            return;
        }
        // When the guard refuses, nothing is sent or copied.
        if (!RepeatGuard.mayTell(player, pos)) {
            return;
        }
        Optional<GateAddress> shown = record.address();
        if (shown.isEmpty()) {
            player.sendSystemMessage(Component.translatable("lantea.cartouche.coming_soon"));
            return;
        }
        if (broken(level, record.slot())) {
            // Only a ServerPlayer can be given the piece; any other player gets no message here.
            if (player instanceof ServerPlayer serverPlayer) {
                copyPiece(serverPlayer);
            }
            return;
        }
        GateAddress address = shown.get();
        Optional<String> carved = planet(level, record.slot()).flatMap(Planet::carved);
        Component carving = carved
                .map(name -> (Component) Component.translatable("lantea.map_room.named", name, AddressComponents.of(address)))
                .orElseGet(() -> (Component) AddressComponents.of(address));

        // Main hand is checked before off hand. Only the first card found is written to, because
        // the loop returns after it.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (!(held.getItem() instanceof AddressCardItem)) {
                continue;
            }
            AddressNotes.Outcome outcome = AddressCardItem.notes(held).add(address);
            if (outcome.changed()) {
                AddressNotes notes = outcome.notes();
                // The card shows what the wall shows: the name goes down beside the code it came with.
                if (carved.isPresent()) {
                    // The rename targets the last note, because the add just put this address at
                    // the end.
                    notes = notes.rename(notes.size() - 1, carved.get()).notes();
                }
                AddressCardItem.setNotes(held, notes);
            }
            String line = switch (outcome.change()) {
                case ADDED -> "lantea.map_room.copied";
                case DUPLICATE -> "lantea.map_room.already_written";
                // Any change other than ADDED or DUPLICATE is reported as a full card.
                default -> "lantea.map_room.card_full";
            };
            player.sendSystemMessage(Component.translatable(line, carving));
            return;
        }
        // A carved name's message already holds the address; a bare address gets wrapped in its
        // own line.
        player.sendSystemMessage(carved.isPresent() ? carving : Component.translatable("lantea.map_room.address", carving));
    }
}
