/*
 * Binds each locator to what its items need. Shards use pieceKey, site() and the colours. The
 * plate uses wholeKey, entrance(), the colours and namesWorld. The site and entrance lookups are
 * method references into the outpost and gate-room locators, applied to whichever ServerLevel the
 * caller passes.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.server.gateroom.GateRoomLocator;
import io.github.branelia.lantea.server.outpost.OutpostLocator;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;

/** What a locator points to: the translation keys of its pieces and its whole, the colours its readings
 *  and labels use, how to find the site and its entrance, and whether the whole names the world. */
public enum LocationTarget {

    /**
     * Shards and plate use different key prefixes. namesWorld is true, so the plate also searches
     * other worlds and adds a world line.
     */
    ANCIENT_OUTPOST("location_shard", "location_plate", ChatFormatting.AQUA, ChatFormatting.DARK_AQUA,
            OutpostLocator::site, OutpostLocator::entrance, true),
    /**
     * Pieces and whole share one key prefix. namesWorld is false, so the plate reads only the
     * current world.
     */
    EARTH_GATE("sandstone_tablet", "sandstone_tablet", ChatFormatting.YELLOW, ChatFormatting.GOLD,
            GateRoomLocator::site, GateRoomLocator::entrance, false);

    private final String pieceKey;
    private final String wholeKey;
    /**
     * Colour for values such as numbers, world names and shard lines.
     */
    private final ChatFormatting reading;
    /**
     * Colour for the axis labels on the plate.
     */
    private final ChatFormatting label;
    /**
     * Gives the site, if any, that the shards read in the given world.
     */
    private final java.util.function.Function<ServerLevel, java.util.Optional<SiteSearch.Site>> site;
    /**
     * Gives the entrance position, if any, that the plate reads in the given world.
     */
    private final java.util.function.Function<ServerLevel, java.util.Optional<net.minecraft.core.BlockPos>> entrance;
    private final boolean namesWorld;

    LocationTarget(String pieceKey, String wholeKey, ChatFormatting reading, ChatFormatting label,
            java.util.function.Function<ServerLevel, java.util.Optional<SiteSearch.Site>> site,
            java.util.function.Function<ServerLevel, java.util.Optional<net.minecraft.core.BlockPos>> entrance,
            boolean namesWorld) {
        this.pieceKey = pieceKey;
        this.wholeKey = wholeKey;
        this.reading = reading;
        this.label = label;
        this.site = site;
        this.entrance = entrance;
        this.namesWorld = namesWorld;
    }

    public boolean namesWorld() {
        return this.namesWorld;
    }

    public ChatFormatting reading() {
        return this.reading;
    }

    public ChatFormatting label() {
        return this.label;
    }

    public String pieceKey() {
        return this.pieceKey;
    }

    public String wholeKey() {
        return this.wholeKey;
    }

    public java.util.Optional<SiteSearch.Site> site(ServerLevel level) {
        return this.site.apply(level);
    }

    public java.util.Optional<net.minecraft.core.BlockPos> entrance(ServerLevel level) {
        return this.entrance.apply(level);
    }
}
