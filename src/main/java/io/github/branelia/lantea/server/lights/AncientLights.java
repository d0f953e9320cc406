package io.github.branelia.lantea.server.lights;

import io.github.branelia.lantea.block.AncientLight;
import io.github.branelia.lantea.core.lights.LightFade;
import io.github.branelia.lantea.core.lights.LightGroups;
import io.github.branelia.lantea.core.lights.LightSettings;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.AncientLightS2C;
import io.github.branelia.lantea.network.packet.NoGeneS2C;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Every Ancient Light in a level, with its settings, links and group names — saved with the world.
 */
public final class AncientLights extends SavedData {

    /**
     * The key the level's data is stored under; renaming it starts every level with no lights.
     */
    private static final String NAME = "lantea_ancient_lights";
    /**
     * Written on save but not checked by read.
     */
    private static final int VERSION = 3;

    /** The longest a group name is kept. */
    public static final int NAME_LENGTH = 32;

    /** How often, in ticks, the lights are updated. */
    private static final int EVERY = 2;

    /** How often, in ticks, the groups are rebuilt even when nothing asked for it. */
    private static final int REGROUP_EVERY = 40;

    /** Position → how it behaves. Every Ancient Light is here, default included — placing one files it. */
    private final Map<BlockPos, LightSettings> lights = new LinkedHashMap<>();

    /** Position → current glow, for the fade. Not saved. */
    private final Map<BlockPos, Double> glow = new HashMap<>();

    /** Position → the group it was linked into. Only linked lights have an entry; the rest are
     * members of whatever group they fall into ({@link #members}). */
    private final Map<BlockPos, Integer> links = new HashMap<>();

    /** Group id → its name; dropped when the group's last light leaves it. */
    private final Map<Integer, String> names = new HashMap<>();

    /** The next id to hand out. Ever increasing, never reused. */
    private int nextLink = 1;

    /**
     * Cell → group id, as of the last regroup. It holds only lights that were loaded then, and is
     * empty until the first tick.
     */
    private Map<LightGroups.Cell, Integer> groups = Map.of();
    /**
     * True at start so the first tick builds the groups.
     */
    private boolean regroup = true;

    private static AncientLights of(ServerLevel level) {
        // Loads the level's saved lights, or starts empty when none were saved.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AncientLights::new, (tag, registries) -> read(tag)), NAME);
    }

    private static AncientLights read(CompoundTag tag) {
        AncientLights kept = new AncientLights();
        // Saves with only a list of positions load those lights with the default settings.
        for (long packed : tag.getLongArray("Lights")) {
            // When a position is in both lists, its "Set" entry below overwrites these defaults.
            kept.lights.put(BlockPos.of(packed), LightSettings.DEFAULT);
        }
        ListTag set = tag.getList("Set", Tag.TAG_COMPOUND);
        for (int i = 0; i < set.size(); i++) {
            CompoundTag light = set.getCompound(i);
            BlockPos pos = BlockPos.of(light.getLong("Pos"));
            kept.lights.put(pos, new LightSettings(
                    LightSettings.Mode.of(light.getInt("Mode")), light.getBoolean("GeneOnly"),
                    light.getInt("Brightness"), light.getInt("Reach"),
                    light.getBoolean("Alone"), light.getLong("Stamp")));
            // 0 means "no link", which is what save writes for unlinked lights; ids therefore
            // start at 1.
            if (light.getInt("Link") > 0) kept.links.put(pos, light.getInt("Link"));
        }
        ListTag groups = tag.getList("Groups", Tag.TAG_COMPOUND);
        for (int i = 0; i < groups.size(); i++) {
            kept.names.put(groups.getCompound(i).getInt("Id"), groups.getCompound(i).getString("Name"));
        }
        // A missing NextLink reads as 0; raising it to 1 keeps 0 free as "no link".
        kept.nextLink = Math.max(1, tag.getInt("NextLink"));
        // New ids must come after every id a light already carries.
        for (int link : kept.links.values()) kept.nextLink = Math.max(kept.nextLink, link + 1);
        return kept;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        ListTag set = new ListTag();
        lights.forEach((pos, settings) -> {
            CompoundTag light = new CompoundTag();
            light.putLong("Pos", pos.asLong());
            // Saved by ordinal, so reordering LightSettings.Mode changes how existing lights load.
            light.putInt("Mode", settings.mode().ordinal());
            light.putBoolean("GeneOnly", settings.geneOnly());
            light.putInt("Brightness", settings.brightness());
            light.putInt("Reach", settings.reach());
            light.putBoolean("Alone", settings.alone());
            light.putLong("Stamp", settings.stamp());
            light.putInt("Link", links.getOrDefault(pos, 0));
            set.add(light);
        });
        tag.put("Set", set);
        ListTag groups = new ListTag();
        names.forEach((id, name) -> {
            CompoundTag group = new CompoundTag();
            group.putInt("Id", id);
            group.putString("Name", name);
            groups.add(group);
        });
        tag.put("Groups", groups);
        tag.putInt("NextLink", nextLink);
        return tag;
    }

    /** Files a light that was just placed. A light already filed is left as it is. */
    public static void add(ServerLevel level, BlockPos pos) {
        AncientLights kept = of(level);
        // putIfAbsent returns null only for a new position, so a light that is already filed keeps
        // its settings and link.
        if (kept.lights.putIfAbsent(pos.immutable(), LightSettings.DEFAULT) == null) {
            // A new light close to a linked light, with nothing solid between them, joins that
            // light's group and takes its settings.
            LightGroups.Cell here = cell(pos);
            // The first linked light within a distance of 8 wins. HashMap order is unspecified, so
            // between two nearby groups the choice is arbitrary.
            for (var linked : kept.links.entrySet()) {
                LightGroups.Cell there = cell(linked.getKey());
                if (here.distanceTo(there) <= 8.0
                        && LightGroups.clear(here, there, solid(level))) {
                    kept.links.put(pos.immutable(), linked.getValue());
                    kept.lights.put(pos.immutable(), kept.lights.get(linked.getKey()).forMember(false));
                    break;
                }
            }
            // The grid only learns of the new light at the next regroup.
            kept.regroup = true;
            kept.setDirty();
        }
    }

    /** Drops a light that was broken. */
    public static void remove(ServerLevel level, BlockPos pos) {
        AncientLights kept = of(level);
        if (kept.lights.remove(pos) != null) {
            kept.glow.remove(pos);
            kept.unlink(pos);
            kept.regroup = true;
            kept.setDirty();
        }
    }

    /**
     * Forgets a light's link, and the group's name when no light carries its id any more.
     */
    private void unlink(BlockPos pos) {
        Integer link = links.remove(pos);
        // The name goes with the last light carrying the id. The id itself is never reused.
        if (link != null && !links.containsValue(link)) names.remove(link);
    }

    /**
     * A player touched the light: a gene carrier who is linking toggles it on the group, any other
     * gene carrier gets the light's panel, and a player without the gene is told so.
     */
    public static void touched(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // The linking check comes first, so a carrier who is linking toggles the light instead of
        // opening its panel.
        if (AncientGenes.carries(player) && LightLinking.linking(player)) {
            LightLinking.click(level, pos, player);
        } else if (AncientGenes.carries(player)) {
            Panel panel = panel(level, pos);
            LanteaNetwork.sendTo(player, new AncientLightS2C(
                    pos.immutable(), panel.settings(), panel.lights(), panel.name()));
        } else {
            NoGeneS2C.tell(player, NoGeneS2C.LIGHT);
        }
    }

    /** The panel's answer: the light's settings, how many lights its group holds, and the group's name. */
    public static Panel panel(ServerLevel level, BlockPos pos) {
        AncientLights kept = of(level);
        // A light not yet filed is filed here with the default settings.
        kept.lights.putIfAbsent(pos.immutable(), LightSettings.DEFAULT);
        LightSettings settings = kept.lights.get(pos);
        // members comes from the last regroup's grid. A lone light reports 1 even when it sits
        // among others.
        return new Panel(settings, settings.alone() ? 1 : kept.members(pos).size(), kept.name(pos));
    }

    /** What the panel is sent ({@link AncientLightS2C}). */
    public record Panel(LightSettings settings, int lights, String name) {}

    /** The group's name, or empty when the light is not linked. */
    private String name(BlockPos pos) {
        Integer link = links.get(pos);
        return link == null ? "" : names.getOrDefault(link, "");
    }

    /** Every light carrying the link id {@code link}. */
    public static List<BlockPos> linked(ServerLevel level, int link) {
        AncientLights kept = of(level);
        List<BlockPos> members = new ArrayList<>();
        // Scans every link; cost grows with the number of linked lights.
        kept.links.forEach((pos, id) -> {
            if (id == link) members.add(pos);
        });
        return members;
    }

    /** The name of group {@code link}, or empty when it has none. */
    public static String nameOf(ServerLevel level, int link) {
        return of(level).names.getOrDefault(link, "");
    }

    /**
     * The link id of the light's group. A light without one gets a fresh id, shared with the lights
     * grouped with it, under a default name.
     */
    public static int linkOf(ServerLevel level, BlockPos pos) {
        AncientLights kept = of(level);
        Integer link = kept.links.get(pos);
        if (link != null) return link;

        kept.lights.putIfAbsent(pos.immutable(), LightSettings.DEFAULT);
        // The id is taken before the loop so every member shares it.
        int made = kept.nextLink++;
        LightSettings settings = kept.lights.get(pos);
        // members comes from the grid, so lights unloaded at the last regroup are not linked here.
        List<BlockPos> members = settings.alone() ? List.of(pos) : kept.members(pos);
        for (BlockPos member : members) {
            kept.links.put(member.immutable(), made);
            kept.lights.put(member.immutable(), settings.forMember(false));
        }
        // Default name from the id, e.g. "Group 5".
        kept.names.put(made, "Group " + made);
        kept.regroup = true;
        kept.setDirty();
        return made;
    }

    /** Renames the light's group, linking it first if needed. Blank names and lone lights are ignored. */
    public static void rename(ServerLevel level, BlockPos pos, String name) {
        AncientLights kept = of(level);
        name = name.strip();
        // A name that strips to nothing is ignored rather than clearing the group's name.
        if (name.isEmpty() || kept.lights.getOrDefault(pos, LightSettings.DEFAULT).alone()) return;
        // Example: a 40-character name keeps its first 32 characters.
        if (name.length() > NAME_LENGTH) name = name.substring(0, NAME_LENGTH);

        // linkOf may create the link id and its default name first; the new name then replaces
        // that default.
        kept.names.put(linkOf(level, pos), name);
        kept.setDirty();
    }

    /** Puts a light onto — or takes it off — group {@code link}, as {@link LightLinking} does on a
     * click. Returns whether the light joined rather than left. */
    public static boolean toggle(ServerLevel level, BlockPos pos, int link) {
        AncientLights kept = of(level);
        kept.lights.putIfAbsent(pos.immutable(), LightSettings.DEFAULT);

        // A light with no link reads as 0, which no group uses, so it always joins.
        boolean joins = kept.links.getOrDefault(pos, 0) != link;
        if (joins) {
            // The light takes the settings shared by the group it joins.
            List<LightSettings> group = new ArrayList<>();
            kept.links.forEach((member, id) -> {
                // Only link entries whose light is still filed contribute settings.
                if (id == link && kept.lights.containsKey(member)) group.add(kept.lights.get(member));
            });
            // Joining an empty group: the light keeps its own settings and sets them for the
            // lights that join after it.
            LightSettings shared = group.isEmpty() ? kept.lights.get(pos) : LightSettings.shared(group);
            // Unlinking first drops the old group's name if this was its last light.
            kept.unlink(pos); // leave any group it was in before
            kept.links.put(pos.immutable(), link);
            kept.lights.put(pos.immutable(), shared.forMember(false));
        } else {
            // A member clicked again leaves the group and stands alone.
            kept.unlink(pos);
            // The entry exists because of the putIfAbsent above.
            kept.lights.put(pos.immutable(), kept.lights.get(pos).forMember(true));
        }

        kept.regroup = true;
        kept.setDirty();
        return joins;
    }

    /**
     * Applies settings from the panel. When the light neither is nor was alone, its whole group takes
     * them; a light set alone leaves its link.
     */
    public static void set(ServerLevel level, BlockPos pos, LightSettings asked) {
        AncientLights kept = of(level);
        if (!kept.lights.containsKey(pos)) return;

        // The settings are stamped with the current game time before they are stored.
        LightSettings settings = asked.setAt(level.getGameTime());
        boolean wasAlone = kept.lights.get(pos).alone();
        // A light that is or was alone changes only itself. The group keeps its settings.
        if (!settings.alone() && !wasAlone) {
            for (BlockPos member : kept.members(pos)) kept.lights.put(member, settings.forMember(false));
        }
        if (settings.alone()) kept.unlink(pos);
        // Put last so this light keeps the settings exactly as asked, not the member copy written
        // in the loop.
        kept.lights.put(pos.immutable(), settings);

        kept.regroup = true;
        kept.setDirty();
    }

    /** The group the light stands in, found in the grid — or the light by itself, when it has none. */
    private List<BlockPos> members(BlockPos pos) {
        // A light missing from the grid (placed or loaded since the last regroup) counts as a
        // group of one.
        Integer group = groups.get(cell(pos));
        List<BlockPos> members = new ArrayList<>();
        if (group == null) {
            members.add(pos);
            return members;
        }
        for (BlockPos other : lights.keySet()) {
            if (group.equals(groups.get(cell(other)))) members.add(other);
        }
        return members;
    }

    /** Updates the lights and the linking mode every {@link #EVERY} ticks in each server level. */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.getGameTime() % EVERY != 0) return;
        AncientLights kept = of(level);
        // Linking still ticks when the level has no lights, so open modes can end.
        if (!kept.lights.isEmpty()) kept.tick(level);
        LightLinking.tick(level);
    }

    private void tick(ServerLevel level) {
        List<ServerPlayer> players = level.players();
        // Only loaded lights are updated; a loaded position that no longer holds an Ancient Light
        // is forgotten.
        List<BlockPos> loaded = new ArrayList<>();
        List<BlockPos> gone = new ArrayList<>();
        for (BlockPos pos : lights.keySet()) {
            // Unloaded lights keep their entry and glow untouched; checking them would load their
            // chunk.
            if (!level.isLoaded(pos)) continue;

            if (level.getBlockState(pos).getBlock() instanceof AncientLight) loaded.add(pos);
            else gone.add(pos);
        }
        // Collected first and removed here, because removing while iterating keySet would throw.
        if (!gone.isEmpty()) {
            gone.forEach(pos -> {
                lights.remove(pos);
                glow.remove(pos);
                unlink(pos);
            });
            regroup = true;
            setDirty();
        }

        // tick runs only on even game times, which includes every multiple of 40, so the periodic
        // regroup does happen.
        if (regroup || level.getGameTime() % REGROUP_EVERY == 0) regroup(level, loaded);

        // A Smart light woken by a player wakes its whole group.
        Set<Integer> awake = new HashSet<>();
        for (ServerPlayer player : players) {
            if (player.isSpectator()) continue;
            boolean gene = AncientGenes.carries(player);
            for (BlockPos pos : loaded) {
                LightSettings settings = lights.get(pos);
                LightGroups.Cell cell = cell(pos);
                if (settings.mode() == LightSettings.Mode.SMART
                        && settings.wakes(LightFade.near(cell,
                                player.getX(), player.getEyeY(), player.getZ(), settings.reach()), gene)) {
                    Integer group = groups.get(cell);
                    // A light with no grid entry wakes nothing and stays dark until the next
                    // regroup places it.
                    if (group != null) awake.add(group);
                }
            }
        }

        for (BlockPos pos : loaded) {
            LightSettings settings = lights.get(pos);
            Integer group = groups.get(cell(pos));
            boolean target = switch (settings.mode()) {
                case ALWAYS -> true;
                case OFF -> false;
                case SMART -> group != null && awake.contains(group);
            };

            // The fade advances by EVERY ticks, the time since the last update.
            double newGlow = LightFade.toward(glow.getOrDefault(pos, 0.0), target, EVERY);
            // Only lights with some glow keep an entry.
            if (newGlow > 0) glow.put(pos, newGlow);
            else glow.remove(pos);

            int step = LightFade.level(newGlow, settings.brightness());
            BlockState state = level.getBlockState(pos);
            // Clients are told; neighbours are not updated.
            if (state.getValue(AncientLight.GLOW) != step) {
                level.setBlock(pos, state.setValue(AncientLight.GLOW, step), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Rebuilds the groups from the loaded lights, then gives every light that is not alone the
     * settings its group shares.
     */
    private void regroup(ServerLevel level, List<BlockPos> loaded) {
        Set<LightGroups.Cell> alone = new HashSet<>();
        Map<LightGroups.Cell, Integer> linkOf = new HashMap<>();
        List<LightGroups.Cell> cells = new ArrayList<>();
        for (BlockPos pos : loaded) {
            LightGroups.Cell cell = cell(pos);
            cells.add(cell);
            if (lights.get(pos).alone()) alone.add(cell);
            Integer link = links.get(pos);
            if (link != null) linkOf.put(cell, link);
        }
        // Lights that are not loaded are left out of the rebuilt groups.
        groups = LightGroups.of(cells, alone, linkOf, solid(level));
        regroup = false;

        Map<Integer, List<BlockPos>> byGroup = new HashMap<>();
        for (BlockPos pos : loaded) {
            // Lone lights are left out, so they keep their own settings.
            if (!lights.get(pos).alone()) byGroup.computeIfAbsent(groups.get(cell(pos)), g -> new ArrayList<>()).add(pos);
        }
        for (List<BlockPos> members : byGroup.values()) {
            LightSettings shared = LightSettings.shared(members.stream().map(lights::get).toList());
            for (BlockPos member : members) {
                LightSettings own = shared.forMember(false);
                // Marked dirty only on an actual change, so a regroup with nothing new leaves no
                // save pending.
                if (!own.equals(lights.get(member))) {
                    lights.put(member, own);
                    setDirty();
                }
            }
        }
    }

    /** What the grouping treats as a wall: blocks that render solid. */
    private static LightGroups.Solid solid(ServerLevel level) {
        return cell -> {
            BlockPos at = new BlockPos(cell.x(), cell.y(), cell.z());
            // Non-solid blocks such as glass do not split groups.
            return level.getBlockState(at).isSolidRender(level, at);
        };
    }

    private static LightGroups.Cell cell(BlockPos pos) {
        return new LightGroups.Cell(pos.getX(), pos.getY(), pos.getZ());
    }
}
