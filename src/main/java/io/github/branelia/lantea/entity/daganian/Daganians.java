/*
 * Describes the Daganian folk of Sudaria as a single shared instance that the generic townsfolk
 * code queries. It returns the folk's id, home level, registered entity type, role list, fallback
 * role, daily rhythm, town lookup through SudariaTown, census name and roster value. anyone draws
 * a role weighted toward common adults. line builds a DaganTalk.Moment from an Encounter and a
 * raid flag, then lets DaganTalk choose the words. titled adds a check, outside the Folk methods,
 * for whether a role carries a name.
 */
package io.github.branelia.lantea.entity.daganian;

import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Rhythm;
import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.core.sudaria.DaganDay;
import io.github.branelia.lantea.core.sudaria.DaganRole;
import io.github.branelia.lantea.core.sudaria.DaganTalk;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.brotherhood.SudariaCrypt;
import io.github.branelia.lantea.server.brotherhood.SudariaTown;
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

public final class Daganians implements Folk {

    /**
     * The private constructor makes this the only instance.
     */
    public static final Daganians FOLK = new Daganians();

    private static final List<DaganRole> ROLES = List.of(DaganRole.values());

    // radius wide enough to catch a raid anywhere in the level
    private static final double RAID_ANYWHERE = 100_000;

    private Daganians() { }

    @Override
    public String id() { return "daganian"; }

    @Override
    public ResourceKey<Level> world() { return SudariaCrypt.SUDARIA; }

    @SuppressWarnings("unchecked")
    @Override
    public EntityType<? extends TownsfolkEntity> type() {
        // The registered type is cast through a wildcard to widen it to TownsfolkEntity; the cast
        // is unchecked.
        return (EntityType<? extends TownsfolkEntity>) (EntityType<?>) LanteaEntities.DAGANIAN.get();
    }

    @Override
    public List<DaganRole> roles() { return ROLES; }

    @Override
    public Role fallback() { return DaganRole.MAN; }

    @Override
    public Role anyone(Random random) {
        // Each of MAN and WOMAN fills two of eight slots (25% each) and the other six roles one
        // slot each (12.5%); roles absent from the array are never drawn here.
        DaganRole[] common = {DaganRole.MAN, DaganRole.MAN, DaganRole.WOMAN, DaganRole.WOMAN,
                DaganRole.OLD_MAN, DaganRole.OLD_WOMAN, DaganRole.BOY, DaganRole.GIRL};
        return common[random.nextInt(common.length)];
    }

    /**
     * The seed is ignored, so every person of a role shares the role's title; a role that is not a
     * DaganRole throws ClassCastException.
     */
    @Override
    public String name(Role role, long seed) { return ((DaganRole) role).title(); }

    /**
     * Reports DaganRole.named for the role; like name, it throws ClassCastException on another
     * folk's role.
     */
    public boolean titled(Role role) { return ((DaganRole) role).named(); }

    @Override
    public Rhythm rhythm() { return DaganDay.RHYTHM; }

    @Override
    public Optional<Town> town(ServerLevel level) {
        // Widens the Optional of SudariaTown to Town; it is empty when the town lookup finds none.
        return SudariaTown.of(level).map(Town.class::cast);
    }

    @Override
    public String census() { return "lantea_daganian_folk"; }

    @Override
    public int roster() { return 1; }

    @Override
    public String line(Player traveller, Encounter encounter, Random random, List<String> heard) {
        // True only on the server when a raid lies within the radius; on the client it is always
        // false.
        boolean hiding = traveller.level() instanceof ServerLevel level
                && WraithRaids.raidNear(level, traveller.position(), RAID_ANYWHERE);
        DaganTalk.Moment moment = new DaganTalk.Moment((DaganRole) encounter.role(), encounter.part(),
                encounter.firstMeeting(), encounter.cameLately(), encounter.asleep(),
                encounter.struck(), encounter.given(), encounter.friend(), hiding);
        // The heard list goes to DaganTalk unchanged, together with the moment and the random
        // source.
        return DaganTalk.line(moment, random, heard);
    }

    @Override
    public boolean fears(TownsfolkEntity person, Player traveller) { return false; }

    @Override
    public boolean remarkable(Player traveller) { return false; }
}
