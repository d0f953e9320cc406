package io.github.branelia.lantea.server.abydos;

import io.github.branelia.lantea.core.abydos.NagadaResidents;
import io.github.branelia.lantea.entity.AbydonianEntity;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * It is responsible for the population of Nagada.
 *
 * Keyed by the resident slot, it keeps who stands at each place and how many kin have
 * already stood there. A kin replaces a townsman who was killed once the place has stood
 * empty long enough, unless the resident's role is storied.
 */
public final class NagadaFolk extends SavedData
{
    public static final String FILE_ID = "lantea_nagada_folk";

    private static final int VERSION = 1;

    /** Ticks between two censuses. */
    private static final int CENSUS_TICKS = 100;

    /** How long a place stands empty after a death before a kin is seated there. */
    private static final long EMPTY_FOR = 36_000;

    /** A place is never refilled while a player is this near it. */
    private static final double UNSEEN = 24.0;

    /** How far a townsman may stray from the town centre. */
    private static final int LEASH = 64;

    /** One resident slot and who holds it. */
    private static final class Place
    {
        /** Who stands there, or nobody. */
        @Nullable
        UUID living;

        /** When its last townsman died, or -1 while the place is held. */
        long diedAt = -1L;

        /** How many kin have stood here after the first. */
        int generation;
    }

    /**
     * Keyed by resident slot. A slot with no entry has never been seated, and the census treats it
     * as new.
     */
    private final Map<Integer, Place> places = new HashMap<>();

    /** The roster number kept with the save. */
    private int roster = 1;

    private static NagadaFolk of(ServerLevel level)
    {
        return level.m_8895_().m_164861_(NagadaFolk::read, NagadaFolk::new, FILE_ID);
    }

    /**
     * Every {@link #CENSUS_TICKS} ticks, seats townsmen at new places and refills places
     * that have stood empty long enough.
     */
    public static void onLevelTick(TickEvent.LevelTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(AbydosSites.ABYDOS)) return;
        // The census runs only on ticks that are a multiple of CENSUS_TICKS, about once every five
        // seconds.
        if (level.m_46467_() % CENSUS_TICKS != 0L) return;

        NagadaTown.of(level).ifPresent(town ->
            NagadaFolk.of(level).census(level, town));
    }

    /**
     * A townsman has died, leaving his place vacant.
     */
    public static void onDeath(LivingDeathEvent event)
    {
        if (!(event.getEntity() instanceof AbydonianEntity person)) return;
        if (!(person.m_9236_() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(AbydosSites.ABYDOS)) return;
        // Only townsmen that carry a place take part; one with a negative place is ignored.
        if (person.place() < 0) return;

        NagadaFolk.of(level).died(person.place(), person.m_20148_(), level.m_46467_());
    }

    /**
     * Seats the townsman who belongs at every place that is new, or that has stood empty
     * long enough.
     */
    private void census(ServerLevel level, NagadaTown town)
    {
        for (NagadaResidents.Resident resident : town.residents())
        {
            Place place = places.get(resident.slot());

            // A place with a storied role is never due. Once its townsman dies it stays empty for
            // good.
            boolean first = place == null;
            // A kin is due only when nobody holds the place, a death was recorded, and EMPTY_FOR
            // ticks have passed. A death at 10000 makes the place due from 46000.
            boolean due = !first && place.living == null && place.diedAt >= 0L
                && !resident.role().storied()
                && level.m_46467_() - place.diedAt >= EMPTY_FOR;

            if (!first && !due) continue; // held, or not yet due for a kin

            BlockPos at = town.world(resident.spot());

            /* The chunk is not loaded; the next pass will try again. */
            if (!level.m_143340_(at)) continue;

            /* A kin is not seated while a player stands near the place. */
            if (due && level.m_45914_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, UNSEEN)) continue;

            /* The first seating is generation nought; variant and seed shift with each
             * generation, so a kin differs from the one before him. */
            int generation = first ? 0 : place.generation + 1;

            AbydonianEntity person = arrive(level, town, resident, at, generation);
            // The spawn failed. The place is left as it was, so the next census tries again.
            if (person == null) continue;

            // The place is recorded only after the townsman is in the level, so a failed arrival
            // never leaves a holder that does not exist.
            Place filled = first ? new Place() : place;
            filled.living = person.m_20148_();
            filled.diedAt = -1L;
            filled.generation = generation;

            places.put(resident.slot(), filled);
            this.m_77762_();
        }
    }

    @Nullable
    private static AbydonianEntity arrive(ServerLevel level, NagadaTown town, NagadaResidents.Resident resident,
                                          BlockPos at, int generation)
    {
        AbydonianEntity person = LanteaEntities.ABYDONIAN.get().m_20615_(level);
        if (person == null) return null;

        person.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
            level.f_46441_.m_188501_() * 360.0F, 0.0F);

        person.become(resident.role(), resident.variant() + generation,
            resident.seed() + generation * -7046029254386353131L);
        person.settle(town.centre(), LEASH);
        person.belong(resident.slot());

        /* Null when the level refused the entity. */
        return level.m_7967_(person) ? person : null;
    }

    private void died(int slot, UUID who, long when)
    {
        Place place = places.get(slot);
        // Only the recorded holder vacates a place. Another townsman with the same slot dying
        // leaves the holder in place.
        if (place == null || !who.equals(place.living)) return;

        place.living = null;
        place.diedAt = when;
        this.m_77762_();
    }

    private static NagadaFolk read(CompoundTag tag)
    {
        NagadaFolk folk = new NagadaFolk();
        folk.roster = tag.m_128441_("Roster") ? tag.m_128451_("Roster") : 1;

        // The entries are cast to compounds below, which matches what the save writes.
        for (Tag entry : tag.m_128437_("Places", 10))
        {
            CompoundTag saved = (CompoundTag) entry;

            Place place = new Place();
            if (saved.m_128403_("Living")) place.living = saved.m_128342_("Living");
            // A missing DiedAt reads as -1, the value for a held place.
            place.diedAt = saved.m_128441_("DiedAt") ? saved.m_128454_("DiedAt") : -1L;
            place.generation = saved.m_128451_("Generation");

            folk.places.put(saved.m_128451_("Slot"), place);
        }
        return folk;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        tag.m_128405_("Version", VERSION);
        tag.m_128405_("Roster", roster);

        ListTag list = new ListTag();
        places.forEach((slot, place) ->
        {
            CompoundTag saved = new CompoundTag();
            saved.m_128405_("Slot", slot);
            // Living is left out when nobody stands there, and reading then leaves the place with
            // nobody.
            if (place.living != null) saved.m_128362_("Living", place.living);
            saved.m_128356_("DiedAt", place.diedAt);
            saved.m_128405_("Generation", place.generation);
            list.add(saved);
        });

        tag.m_128365_("Places", list);
        return tag;
    }
}
