package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperName;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

/**
 * <p>Naming a Jumper by renaming its remote on an anvil.</p>
 *
 * <p>A new name needs the ancient gene and weakens it; a blank name resets the ship to its number.</p>
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperNaming {
    /** Experience levels a rename costs. */
    private static final int LEVELS = 1;

    /** What the player is told about a naming attempt. */
    public enum Told {
        /** May name. */
        FINE,
        /** The name is already taken. */
        TAKEN,
        /** The player does not carry the ancient gene. */
        NO_GENE,
        /** The remote has no known Jumper to name. */
        GONE,
        /** The ship was named. */
        NAMED,
        /** The name was blanked back to the number. */
        RESET;

        public static Told of(int ordinal) {
            // An out-of-range ordinal reads as FINE instead of throwing.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : FINE;
        }

        /** Whether this answer refuses the naming. */
        public boolean refuses() {
            return this == TAKEN || this == NO_GENE || this == GONE;
        }
    }

    private JumperNaming() {}

    public static boolean remote(ItemStack stack) {
        return stack.getItem() instanceof JumperRemoteItem;
    }

    public static void offer(AnvilUpdateEvent event, JumperName.Verdict verdict) {
        // The result is a copy, so the remote in the left slot is left as it is.
        ItemStack named = event.getLeft().copy();
        JumperRemoteItem.name(named, verdict.name());
        event.setOutput(named);
        event.setCost(LEVELS);
        // Nothing from the right slot is used. The offer is only made when that slot is empty.
        event.setMaterialCost(0);
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !remote(event.getLeft())) return;
        UUID id = JumperRemoteItem.jumper(event.getLeft());
        String typed = JumperName.tidy(event.getName());
        // A remote without a ship, or one for a ship that is no longer recorded, gets no output.
        if (id == null || JumperSightings.of(player.server).get(id).isEmpty()) {
            tell(player, Told.GONE, typed, 0);
            event.setCanceled(true);
            return;
        }
        JumperName.Verdict verdict = JumperSightings.judge(player.server, id, typed);
        // Only a real new name needs the gene. Resetting or keeping a name does not.
        Told told = verdict.outcome() == JumperName.Outcome.TAKEN ? Told.TAKEN
                : verdict.outcome() == JumperName.Outcome.NAMED && !AncientGenes.carries(player) ? Told.NO_GENE : Told.FINE;
        tell(player, told, typed, 0);
        // Cancelling leaves the anvil with no output, so a refused or unchanged name cannot be
        // taken.
        if (told == Told.FINE && verdict.outcome().changes() && event.getRight().isEmpty()) offer(event, verdict);
        else event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAnvilTake(AnvilRepairEvent event) {
        // Both the input and the output must be remotes.
        if (!(event.getEntity() instanceof ServerPlayer player) || !remote(event.getLeft()) || !remote(event.getOutput())) return;
        UUID id = JumperRemoteItem.jumper(event.getLeft());
        if (id == null) return;
        String name = JumperRemoteItem.name(event.getOutput());
        if (name.isEmpty()) {
            // A blank name puts the ship back to its number.
            if (give(player.server, id, numbered(player.server, id)) == JumperName.Outcome.RESET) tell(player, Told.RESET, name, 0);
        } else if (!AncientGenes.carries(player)) {
            tell(player, Told.NO_GENE, name, 0);
        } else {
            JumperName.Outcome outcome = give(player.server, id, name);
            // The gene left after weakening goes into the answer.
            if (outcome == JumperName.Outcome.NAMED) tell(player, Told.NAMED, name, AncientGenes.weaken(player, 1));
            else if (outcome == JumperName.Outcome.TAKEN) tell(player, Told.TAKEN, name, 0);
        }
    }

    /** Gives {@code jumper} the typed name if it is accepted, and renames the ship in any level where it is loaded. */
    static JumperName.Outcome give(MinecraftServer server, UUID jumper, String typed) {
        JumperName.Verdict verdict = JumperSightings.judge(server, jumper, typed);
        // Only outcomes that change the name are written. Every loaded copy of the ship in any
        // level is renamed with it.
        if (verdict.outcome().changes()) {
            JumperSightings.name(server, jumper, verdict);
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(jumper) instanceof PuddleJumper loaded) loaded.setName(verdict.name());
            }
        }
        return verdict.outcome();
    }

    /** The numbered default name of a ship. */
    static String numbered(MinecraftServer server, UUID jumper) {
        return numbered(JumperSightings.number(server, jumper));
    }

    public static String numbered(int number) {
        return "Jumper " + number;
    }

    private static void tell(ServerPlayer player, Told told, String name, int gene) {
        // Only clients that have the naming channel get the answer.
        if (player.connection != null && player.connection.getConnection().channel() != null
                && player.connection.hasChannel(JumperNetwork.NameS2C.TYPE)) {
            JumperNetwork.sendTo(player, JumperNetwork.NameS2C.of(told, name, gene));
        }
    }
}
