/*
 * Describes the Athosian folk as a single shared instance that the generic townsfolk code queries.
 * It returns the folk's id, home level, registered entity type, role list, fallback role, daily
 * rhythm, town lookup, census name and roster value. anyone draws a role weighted toward common
 * adults. line wraps an Encounter, plus whether a Wraith raid is under way, into an
 * AthosTalk.Moment and lets AthosTalk pick the words. These folk never fear travellers and find
 * none remarkable.
 */
package io.github.branelia.lantea.entity.athosian;

import io.github.branelia.lantea.core.athos.AthosDay;
import io.github.branelia.lantea.core.athos.AthosRole;
import io.github.branelia.lantea.core.athos.AthosTalk;
import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Rhythm;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.athos.AthosCamp;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.server.wraith.WraithRaids;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class Athosians implements Folk {

    /**
     * The private constructor makes this the only instance.
     */
    public static final Athosians FOLK = new Athosians();

    private static final List<AthosRole> ROLES = List.of(AthosRole.values());

    // radius wide enough to catch a raid anywhere in the level
    private static final double RAID_ANYWHERE = 100_000;

    private Athosians() { }

    @Override
    public String id() { return "athosian"; }

    @Override
    public ResourceKey<Level> world() { return AthosCamp.ATHOS; }

    @SuppressWarnings("unchecked")
    @Override
    public EntityType<? extends TownsfolkEntity> type() {
        // The registered type is cast through a wildcard to widen it to TownsfolkEntity; the cast
        // is unchecked.
        return (EntityType<? extends TownsfolkEntity>) (EntityType<?>) LanteaEntities.ATHOSIAN.get();
    }

    @Override
    public List<AthosRole> roles() { return ROLES; }

    @Override
    public Role fallback() { return AthosRole.MAN; }

    @Override
    public Role anyone(Random random) {
        // Each of MAN and WOMAN fills two of eight slots (25% each) and the other six roles one
        // slot each (12.5%); roles absent from the array are never drawn here.
        AthosRole[] common = {AthosRole.MAN, AthosRole.MAN, AthosRole.WOMAN, AthosRole.WOMAN,
                AthosRole.OLD_MAN, AthosRole.OLD_WOMAN, AthosRole.BOY, AthosRole.GIRL};
        return common[random.nextInt(common.length)];
    }

    /**
     * The seed is ignored, so every person of a role has the same name; a role that is not an
     * AthosRole throws ClassCastException.
     */
    @Override
    public String name(Role role, long seed) { return ((AthosRole) role).title(); }

    @Override
    public Rhythm rhythm() { return AthosDay.RHYTHM; }

    @Override
    public Optional<Town> town(ServerLevel level) {
        // Widens the Optional of AthosCamp to Town; it is empty when the camp lookup finds none.
        return AthosCamp.of(level).map(Town.class::cast);
    }

    @Override
    public String census() { return "lantea_athosian_folk"; }

    @Override
    public int roster() { return 2; }

    @Override
    public String line(Player traveller, Encounter encounter, Random random, List<String> heard) {
        // True only on the server when a raid lies within the radius; on the client it is always
        // false.
        boolean hiding = traveller.level() instanceof ServerLevel level
                && WraithRaids.raidNear(level, traveller.position(), RAID_ANYWHERE);
        AthosTalk.Moment moment = new AthosTalk.Moment((AthosRole) encounter.role(), encounter.part(),
                encounter.firstMeeting(), encounter.cameLately(), encounter.asleep(),
                encounter.struck(), encounter.given(), encounter.friend(), hiding);
        return AthosTalk.line(moment, random, heard);
    }

    @Override
    public boolean fears(TownsfolkEntity person, Player traveller) { return false; }

    @Override
    public boolean remarkable(Player traveller) { return false; }
}
