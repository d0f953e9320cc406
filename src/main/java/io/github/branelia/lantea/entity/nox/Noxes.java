/*
 * The Nox counterpart of Abydonians, given to the Folk contract as one stateless instance. A Nox's
 * name comes from its role alone. Its talk is built only from the encounter. Nothing a player
 * holds frightens or impresses it, and no gift means anything to it. The treat it hands out
 * depends on its role, with a coin flip for some roles.
 */
package io.github.branelia.lantea.entity.nox;

import io.github.branelia.lantea.core.nox.NoxDay;
import io.github.branelia.lantea.core.nox.NoxRole;
import io.github.branelia.lantea.core.nox.NoxTalk;
import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Rhythm;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.nox.NoxCamp;
import io.github.branelia.lantea.server.nox.NoxSites;
import io.github.branelia.lantea.server.people.Town;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** What makes the Nox people themselves. */
public final class Noxes implements Folk {

    /**
     * The only instance, since the constructor is private.
     */
    public static final Noxes FOLK = new Noxes();

    /**
     * Unmodifiable and in enum order, so anyone() can index it directly.
     */
    private static final List<NoxRole> ROLES = List.of(NoxRole.values());

    private Noxes() {
    }

    @Override
    public String id() {
        return "nox";
    }

    @Override
    public ResourceKey<Level> world() {
        return NoxSites.NOX;
    }

    @Override
    public EntityType<? extends TownsfolkEntity> type() {
        return LanteaEntities.NOX.get();
    }

    @Override
    public List<NoxRole> roles() {
        return ROLES;
    }

    @Override
    public Role fallback() {
        return NoxRole.ANTEAUS;
    }

    @Override
    public Role anyone(Random random) {
        // Uniform pick: nextInt(size) gives an index from 0 to size-1, so with four roles each has
        // a one in four chance.
        return ROLES.get(random.nextInt(ROLES.size()));
    }

    @Override
    public String name(Role role, long seed) {
        // The seed is ignored, so every Nox of one role shares the same name. A non-Nox role
        // throws ClassCastException.
        return ((NoxRole) role).displayName();
    }

    @Override
    public Rhythm rhythm() {
        return NoxDay.RHYTHM;
    }

    @Override
    public Optional<Town> town(ServerLevel level) {
        return NoxCamp.of(level).map(Town.class::cast);
    }

    @Override
    public String census() {
        return "lantea_nox_folk";
    }

    @Override
    public int roster() {
        return 1;
    }

    @Override
    public String line(Player traveller, Encounter how, Random random, List<String> heard) {
        // The traveller is not consulted; all context comes from the encounter.
        return NoxTalk.line(how, random, heard);
    }

    @Override
    public boolean fears(TownsfolkEntity person, Player traveller) {
        // A Nox is never afraid of a player, whatever they carry.
        return false;
    }

    @Override
    public boolean remarkable(Player traveller) {
        // Nothing in a player's hands is ever noteworthy to a Nox.
        return false;
    }

    @Override
    @Nullable
    public Gift gift(ItemStack stack) {
        // No gift means anything to a Nox.
        return null;
    }

    @Override
    public ItemStack treat(Role role, Random random) {
        // A switch expression over the enum with no default must name every constant, so adding a
        // NoxRole without a case here fails to compile.
        return switch ((NoxRole) role) {
            // One coin flip: true gives one apple, false gives four sweet berries.
            case ANTEAUS -> random.nextBoolean() ? new ItemStack(Items.APPLE) : new ItemStack(Items.SWEET_BERRIES, 4);
            case LYA -> random.nextBoolean() ? new ItemStack(Items.GLOW_BERRIES, 3)
                    : new ItemStack(Items.SWEET_BERRIES, 4);
            // Ohper always gives a honey bottle and draws nothing from the random.
            case OHPER -> new ItemStack(Items.HONEY_BOTTLE);
            // Nafrayu's flip gives three melon slices or three sweet berries.
            case NAFRAYU -> random.nextBoolean() ? new ItemStack(Items.MELON_SLICE, 3)
                    : new ItemStack(Items.SWEET_BERRIES, 3);
        };
    }
}
