package io.github.branelia.lantea.server.site;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.site.Footprint;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.worldgen.gateroom.GateRoomStructure;
import io.github.branelia.lantea.worldgen.outpost.OutpostPiece;
import io.github.branelia.lantea.worldgen.site.SingleSites;
import io.github.branelia.lantea.worldgen.site.SiteKind;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * The places Lantea keeps - and remembers.
 *
 * <p>Once a single site has been settled in a level, where it was put is saved with that level
 * and used again on every later load instead of being searched for anew.</p>
 */
public final class KeptSites extends SavedData
{
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String NAME = "lantea_single_sites";
    private static final int VERSION = 1;

    /** The furthest a site is ever moved from where it was seeded. */
    private static final int FARTHEST_MOVE = 30000;

    /** A single site: its kind, its structure, the footprint it needs, and how near the origin it may be moved. */
    private record Place(SiteKind kind, ResourceKey<Structure> structure, Footprint footprint, int nearestToOrigin)
    {
    }

    /** The sites kept so far, as {@code X}/{@code Z}/{@code Suited}/{@code Moved} under the site's name. */
    private final CompoundTag sites = new CompoundTag();

    private KeptSites()
    {
    }

    private static KeptSites of(ServerLevel level)
    {
        // NAME is the key this data is saved under in the level's data storage; renaming it loses
        // every kept site. A level with nothing saved gets a new, empty instance.
        return level.getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(KeptSites::new, (tag, registries) -> read(tag)), NAME);
    }

    private static KeptSites read(CompoundTag tag)
    {
        KeptSites kept = new KeptSites();
        CompoundTag sites = tag.getCompound("Sites");
        for (String key : sites.getAllKeys())
            kept.sites.put(key, sites.getCompound(key).copy());
        return kept;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries)
    {
        tag.putInt("Version", VERSION);
        // Copied, so a keep after saving cannot change a tag already handed out to be written.
        tag.put("Sites", sites.copy());
        return tag;
    }

    /** Where the site was kept, if it was. */
    private Optional<SiteSearch.Site> site(SiteKind kind)
    {
        // An absent entry means this kind has never been settled in this level.
        if (!sites.contains(kind.getSerializedName()))
            return Optional.empty();
        CompoundTag site = sites.getCompound(kind.getSerializedName());
        return Optional.of(new SiteSearch.Site(site.getInt("X"), site.getInt("Z"), site.getBoolean("Suited")));
    }

    private void keep(SiteKind kind, SiteSearch.Site site, boolean moved)
    {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", site.blockX());
        tag.putInt("Z", site.blockZ());
        tag.putBoolean("Suited", site.suited());
        tag.putBoolean("Moved", moved);
        this.sites.put(kind.getSerializedName(), tag);
        setDirty();
    }

    /**
     * Settles the single sites that generate in a server level as that level loads: a kept site
     * is reused, otherwise the seeded site is judged against the saved chunks and kept or moved.
     */
    public static void onLevelLoad(LevelEvent.Load event)
    {
        // Only server levels settle sites. Any other level passed to Load is ignored.
        if (!(event.getLevel() instanceof ServerLevel level))
            return;

        String dimension = level.dimension().location().toString();
        ChunksOnDisk disk = null;
        for (Place place : PLACES)
        {
            // Kinds that are off or not in this dimension are skipped, and their kept entries are
            // left as they are.
            if (!place.kind().generates() || !place.kind().generatesIn(dimension))
                continue;

            KeptSites kept = of(level);
            Optional<SiteSearch.Site> known = kept.site(place.kind());
            // A kept site is reused as it stands and never judged again. Once settled, a site does
            // not move on later loads, even if the saved chunks around it change.
            if (known.isPresent())
            {
                SingleSites.keep(level, place.structure(), known.get());
                continue;
            }

            // Without a seeded site and a way to probe its ground there is nothing to keep yet.
            Optional<SiteSearch.Site> seeded = SingleSites.locate(level, place.structure());
            Optional<SiteSearch.GroundProbe> ground = SingleSites.ground(level, place.structure());
            if (seeded.isEmpty() || ground.isEmpty())
                continue;

            // The chunks on disk are opened at most once per load and shared by every place.
            if (disk == null)
                disk = new ChunksOnDisk(level);
            settle(level, kept, place, seeded.get(), ground.get(), disk);
        }
    }

    private static void settle(ServerLevel level, KeptSites kept, Place place, SiteSearch.Site seeded,
        SiteSearch.GroundProbe ground, ChunksOnDisk disk)
    {
        long started = System.nanoTime();

        // Only what is saved on disk is judged.
        Footprint.Ground saved = disk.ground(place.structure().location());

        Footprint.Standing standing = place.footprint().judge(seeded, saved);
        // Both STANDS and new ground keep the seeded site in place, saved with Moved false. Only
        // TAKEN ground starts a search.
        if (standing != Footprint.Standing.TAKEN)
        {
            kept.keep(place.kind(), seeded, false);
            SingleSites.keep(level, place.structure(), seeded);
            LOGGER.info("Lantea keeps {} at {} {} ({}, {} ms)",
                    place.kind().description(), seeded.blockX(), seeded.blockZ(),
                    standing == Footprint.Standing.STANDS ? "it stands there" : "new ground",
                    millisSince(started));
            return;
        }

        // The seeded site lies on ground this world has already used: move to the nearest free one.
        Optional<SiteSearch.Site> moved = SiteSearch.nearestFree(seeded.blockX(), seeded.blockZ(),
                place.nearestToOrigin(), FARTHEST_MOVE, ground,
                (x, z) -> place.footprint().judge(new SiteSearch.Site(x, z, true), saved)
                        != Footprint.Standing.TAKEN);

        if (moved.isEmpty())
        {
            // No free ground within reach: the site stays where it was seeded.
            kept.keep(place.kind(), seeded, false);
            SingleSites.keep(level, place.structure(), seeded);
            LOGGER.warn("Lantea found no ground nobody has seen for {}; it stays at {} {}, where this world has already been ({} ms)",
                    place.kind().description(), seeded.blockX(), seeded.blockZ(), millisSince(started));
            return;
        }

        kept.keep(place.kind(), moved.get(), true);
        SingleSites.keep(level, place.structure(), moved.get());
        LOGGER.info("Lantea moved {} from {} {}, where this world has already been, to {} {} ({} ms)",
                place.kind().description(), seeded.blockX(), seeded.blockZ(),
                moved.get().blockX(), moved.get().blockZ(), millisSince(started));
    }

    private static long millisSince(long started)
    {
        // Integer division drops the remainder, so 2_999_999 ns logs as 2 ms.
        return (System.nanoTime() - started) / 1_000_000L;
    }

    /** The single sites, with the structure and footprint of each. */
    private static final List<Place> PLACES = List.of(
            new Place(SiteKind.EARTH_GATE, LanteaStructures.GATE_ROOM_KEY, GateRoomStructure.FOOTPRINT, 1000),
            new Place(SiteKind.ANCIENT_OUTPOST, LanteaStructures.OUTPOST_KEY, OutpostPiece.FOOTPRINT, 3000));
}
