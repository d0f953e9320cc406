/*
 * Describes the Salish people as one shared Folk: it ties them to the PXY-887 world, their entity
 * type, roles, day rhythm and village lookup, and turns an Encounter into a spoken line. The two
 * held-item checks, dug and river, feed both the dialogue Moment and remarkable, so what the
 * traveller carries shapes what the Salish say and whether they notice.
 */
package io.github.branelia.lantea.entity.salish;

import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Rhythm;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.core.pxy887.SalishDay;
import io.github.branelia.lantea.core.pxy887.SalishRole;
import io.github.branelia.lantea.core.pxy887.SalishTalk;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.server.pxy887.SalishVillage;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Salish folk of PXY-887. Never fearful; they notice when the traveller holds trinium ore or
 *  a trinium nugget. */
public final class Salishes implements Folk {

    /** The shared instance. */
    public static final Salishes FOLK = new Salishes();

    /**
     * Built once from the enum's values; List.of yields an unmodifiable list, so roles() hands out
     * the same list each call.
     */
    private static final List<SalishRole> ROLES = List.of(SalishRole.values());

    private Salishes() {}

    @Override public String id() { return "salish"; }

    @Override public ResourceKey<Level> world() { return SalishVillage.PXY887; }

    @Override
    @SuppressWarnings("unchecked")
    public EntityType<? extends TownsfolkEntity> type() {
        // The cast goes through the wildcard EntityType<?> because Java rejects a direct cast
        // between the two generic types; it is unchecked, hence the suppression.
        return (EntityType<? extends TownsfolkEntity>) (EntityType<?>) LanteaEntities.SALISH.get();
    }

    @Override public List<SalishRole> roles() { return ROLES; }

    @Override public Role fallback() { return SalishRole.MAN; }

    @Override
    public Role anyone(Random random) {
        // MAN and WOMAN appear twice among eight entries, so each is drawn with chance 2/8 = 1/4
        // and the other four roles 1/8 each; roles absent here are never drawn.
        SalishRole[] common = {
                SalishRole.MAN, SalishRole.MAN, SalishRole.WOMAN, SalishRole.WOMAN,
                SalishRole.OLD_MAN, SalishRole.OLD_WOMAN, SalishRole.BOY, SalishRole.GIRL };
        return common[random.nextInt(common.length)];
    }

    /**
     * The cast throws ClassCastException if handed a role that is not a SalishRole; the seed is
     * ignored, so equal roles share one name.
     */
    @Override
    public String name(Role role, long seed) {
        // A soul is known by its title.
        return ((SalishRole) role).title();
    }

    /**
     * An empty title marks an untitled role.
     */
    public boolean titled(Role role) { return !((SalishRole) role).title().isEmpty(); }

    @Override public Rhythm rhythm() { return SalishDay.RHYTHM; }

    @Override public Optional<Town> town(ServerLevel level) {
        // Empty when the level holds no Salish village.
        return SalishVillage.of(level).map(Town.class::cast);
    }

    @Override public String census() { return "lantea_salish_folk"; }

    @Override public int roster() { return 1; }

    @Override
    public String line(Player traveller, Encounter encounter, Random random, List<String> heard) {
        // dug and river are read from the traveller's hands at the moment of speaking, not stored.
        SalishTalk.Moment moment = new SalishTalk.Moment(
                (SalishRole) encounter.role(), encounter.part(), encounter.firstMeeting(),
                encounter.cameLately(), dug(traveller), river(traveller),
                encounter.asleep(), encounter.struck(), encounter.given(), encounter.friend());
        return SalishTalk.line(moment, random, heard);
    }

    @Override
    public boolean fears(TownsfolkEntity person, Player traveller) {
        return false;
    }

    @Override
    public boolean remarkable(Player traveller) {
        return dug(traveller) || river(traveller);
    }

    /** Whether the traveller holds trinium ore, raw trinium or a block of it in either hand. */
    static boolean dug(Player traveller) {
        return either(traveller, stack -> stack.is(LanteaItems.STONE_TRINIUM_ORE.get())
                || stack.is(LanteaItems.TRINIUM_ORE.get())
                || stack.is(LanteaItems.RAW_TRINIUM.get())
                || stack.is(LanteaItems.RAW_TRINIUM_BLOCK.get()));
    }

    /** Whether the traveller holds a trinium nugget in either hand. */
    static boolean river(Player traveller) {
        return either(traveller, stack -> stack.is(LanteaItems.TRINIUM_NUGGET.get()));
    }

    /**
     * Tests each hand in turn and returns true at the first match, so a hit in the main hand skips
     * the off hand.
     */
    private static boolean either(Player player, Predicate<ItemStack> test) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // Empty stacks are skipped before the predicate runs.
            if (!stack.isEmpty() && test.test(stack)) {
                return true;
            }
        }
        return false;
    }
}
