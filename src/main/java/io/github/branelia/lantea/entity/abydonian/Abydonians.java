/*
 * Supplies the Abydonian people's fixed traits to the shared Folk contract through one stateless
 * instance: home world, entity type, roles, naming, daily rhythm, town lookup and census name.
 * Their reactions to a player come from what that player holds, as read by InHand. Naquadah or
 * writing in either hand is passed into the dialogue moment and makes the player remarkable.
 * Writing also frightens everyone but Kasuf.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianDay;
import io.github.branelia.lantea.core.abydos.AbydonianNames;
import io.github.branelia.lantea.core.abydos.AbydonianRole;
import io.github.branelia.lantea.core.abydos.AbydonianTalk;
import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Rhythm;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.abydos.AbydosSites;
import io.github.branelia.lantea.server.abydos.NagadaTown;
import io.github.branelia.lantea.server.people.Town;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** What makes the Abydonian people themselves. */
public final class Abydonians implements Folk {

    /**
     * The only instance, since the constructor is private; callers share it as the Abydonian Folk.
     */
    public static final Abydonians FOLK = new Abydonians();

    /**
     * Built once in enum declaration order; List.of makes it unmodifiable, so roles() can hand it
     * out directly.
     */
    private static final List<AbydonianRole> ROLES = List.of(AbydonianRole.values());

    private Abydonians() {
    }

    @Override
    public String id() {
        return "abydonian";
    }

    @Override
    public ResourceKey<Level> world() {
        return AbydosSites.ABYDOS;
    }

    @Override
    public EntityType<? extends TownsfolkEntity> type() {
        return LanteaEntities.ABYDONIAN.get();
    }

    @Override
    public List<AbydonianRole> roles() {
        return ROLES;
    }

    @Override
    public Role fallback() {
        return AbydonianRole.TOWNSMAN;
    }

    @Override
    public Role anyone(Random random) {
        return AbydonianRole.anyone(random);
    }

    @Override
    public String name(Role role, long seed) {
        // Kasuf always gets the fixed name regardless of seed; every other role draws a name from
        // the seed and the role's female flag.
        return role == AbydonianRole.KASUF ? "Kasuf" : AbydonianNames.name(seed, role.female());
    }

    @Override
    public Rhythm rhythm() {
        return AbydonianDay.RHYTHM;
    }

    @Override
    public Optional<Town> town(ServerLevel level) {
        // The cast only widens Optional<NagadaTown> to Optional<Town>; an empty result stays
        // empty.
        return NagadaTown.of(level).map(Town.class::cast);
    }

    @Override
    public String census() {
        return "lantea_nagada_folk";
    }

    @Override
    public int roster() {
        return 1;
    }

    @Override
    public String line(Player traveller, Encounter how, Random random, List<String> heard) {
        // The cast requires the encounter to carry an AbydonianRole; any other role throws
        // ClassCastException. Both hand checks are read fresh at this moment.
        AbydonianTalk.Moment moment = new AbydonianTalk.Moment(
                (AbydonianRole) how.role(), how.part(), how.firstMeeting(), how.cameLately(),
                InHand.naquadah(traveller), InHand.writing(traveller),
                how.skyAbove(), how.asleep(), how.struck(), how.given(), how.friend());
        return AbydonianTalk.line(moment, random, heard);
    }

    @Override
    public boolean fears(TownsfolkEntity person, Player traveller) {
        // Kasuf never fears; anyone else does only while the traveller holds writing.
        return person.role() != AbydonianRole.KASUF && InHand.writing(traveller);
    }

    @Override
    public boolean remarkable(Player traveller) {
        // True if either hand holds writing or naquadah, checked in that order.
        return InHand.writing(traveller) || InHand.naquadah(traveller);
    }
}
