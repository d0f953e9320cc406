/*
 * Builds and caches, per server level, the settler layout of the Sudaria town. of() checks the
 * dimension, reuses a cached town younger than 100 ticks, and otherwise builds a new one only if
 * at least one resident's frame resolves. The constructor sets the centre between the first plan
 * piece and the well nearest x=0, z=0. It then runs place() for each resident, which turns the
 * frame from frame() into a settler, a day of posts, a home and a wander reach, all keyed by slot.
 * local() and shape() turn house-relative offsets into world positions through the house rotation.
 */
package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.sudaria.DaganDay;
import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SettlementResidents;
import io.github.branelia.lantea.server.galaxy.PlanetSites;
import io.github.branelia.lantea.server.people.Town;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Builds old Sudaria from the settlement plan and resident assignment.
 */
public final class SudariaTown implements Town {
    /**
     * Game ticks a cached town stays valid before of() rebuilds it.
     */
    private static final long RECOUNT = 100L;
    /**
     * Blocks added to the farthest point of a settler's day when computing its reach.
     */
    private static final int SPARE = 12;
    /**
     * Together with ABOVE, sets the vertical band around the surface that onTownGround accepts.
     */
    private static final int BELOW = 16;
    private static final int ABOVE = 4;
    private static final double HUNT_REACH = 170.0D;
    /**
     * Dusk gathering offsets around a well: the first eight lie about three blocks out, the last
     * eight about four. Seed bits pick one entry, and PLAY and SIT settlers take the entry eight
     * places further on.
     */
    private static final int[][] ROUND_WELL = {
            {3, 0}, {2, 2}, {0, 3}, {-2, 2}, {-3, 0}, {-2, -2}, {0, -3}, {2, -2},
            {4, 1}, {1, 4}, {-1, 4}, {-4, 1}, {-4, -1}, {-1, -4}, {1, -4}, {4, -1}};

    /**
     * One cached town per level, held with weak keys and wrapped for synchronized access.
     */
    private static final Map<ServerLevel, SudariaTown> KNOWN =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final ServerLevel level;
    /**
     * Creation time that of() compares against game time to expire the cache.
     */
    private final long madeAt;
    private final BlockPos centre;
    private final List<Settler> settlers = new ArrayList<>();
    /**
     * The three maps are keyed by resident slot. Residents whose frame fails get no entry, so
     * day() is empty and home and reach fall back to centre and 64.
     */
    private final Map<Integer, Day> days = new HashMap<>();
    private final Map<Integer, BlockPos> homes = new HashMap<>();
    private final Map<Integer, Integer> reaches = new HashMap<>();

    private SudariaTown(ServerLevel level) {
        this.level = level;
        this.madeAt = level.getGameTime();

        // The first plan piece is taken as the square.
        SettlementPlan.Piece square = SettlementPlan.pieces().get(0);
        SettlementPlan.Piece gateWell = SettlementPlan.pieces().stream()
                .filter(piece -> piece.kind() == SettlementPlan.Kind.WELL)
                .min(Comparator.comparingDouble(piece -> Math.hypot(piece.x(), piece.z())))
                .orElse(square);
        // The fallbacks 86 and 72 apply when no ground is found. With both fallbacks the centre y
        // is (86+72)/2+1 = 80.
        int high = SudariaSettlement.ground(level, square).orElse(86);
        int low = SudariaSettlement.ground(level, gateWell).orElse(72);
        // Integer division truncates toward zero, so odd negative sums round toward zero rather
        // than down.
        this.centre = new BlockPos((square.x() + gateWell.x()) / 2, (high + low) / 2 + 1,
                (square.z() + gateWell.z()) / 2);
        for (SettlementResidents.Resident resident : SettlementResidents.all()) {
            place(resident);
        }
    }

    public static Optional<SudariaTown> of(ServerLevel level) {
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)) return Optional.empty();
        SudariaTown known = KNOWN.get(level);
        // The second check rebuilds when game time has fallen below madeAt. Otherwise a town is
        // reused for elapsed times 0 to 99.
        if (known != null && level.getGameTime() - known.madeAt < RECOUNT
                && level.getGameTime() >= known.madeAt) return Optional.of(known);
        // This pass only counts residents that are ready; the constructor resolves each frame
        // again.
        int ready = 0;
        for (SettlementResidents.Resident resident : SettlementResidents.all()) {
            if (frame(level, resident).isPresent()) ready++;
        }
        // No town exists until at least one resident can be placed.
        if (ready == 0) return Optional.empty();
        SudariaTown town = new SudariaTown(level);
        KNOWN.put(level, town);
        return Optional.of(town);
    }

    @Override public BlockPos centre() { return centre; }
    @Override public List<Settler> settlers() { return settlers; }
    @Override public Optional<Day> day(int place) { return Optional.ofNullable(days.get(place)); }
    @Override public BlockPos home(Settler settler) { return homes.getOrDefault(settler.slot(), centre); }
    @Override public int reach(Settler settler) { return reaches.getOrDefault(settler.slot(), 64); }
    @Override public double huntReach() { return HUNT_REACH; }

    @Override
    public boolean onTownGround(BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        // Anything outside the meadow and a 14-block castle margin is rejected before height is
        // checked.
        if (!SettlementPlan.meadow(x, z) && !SettlementPlan.inCastle(x, z, 14)) return false;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // With a surface height of 70, y values from 54 to 74 count as town ground.
        return pos.getY() >= top - BELOW && pos.getY() <= top + ABOVE;
    }

    private record Frame(BlockPos middle, Rotation rotation, BlockPos well,
                         Optional<BlockPos> field, Optional<BlockPos> monastery,
                         Rotation monasteryTurn) { }

    /**
     * Returns empty if any needed ground height is missing, or if a WRITE or KEEP resident's
     * monastery is absent or not marked Built.
     */
    private static Optional<Frame> frame(ServerLevel level, SettlementResidents.Resident resident) {
        SettlementPlan.Piece wellPiece = SettlementPlan.pieces().get(resident.well());
        OptionalInt wellGround = SudariaSettlement.ground(level, wellPiece);
        if (wellGround.isEmpty()) return Optional.empty();
        BlockPos well = new BlockPos(wellPiece.x(), wellGround.getAsInt(), wellPiece.z());
        Optional<BlockPos> field = Optional.empty();
        // A negative field index means the resident has no field.
        if (resident.field() >= 0) {
            SettlementPlan.Piece fieldPiece = SettlementPlan.pieces().get(resident.field());
            OptionalInt fieldGround = SudariaSettlement.ground(level, fieldPiece);
            if (fieldGround.isEmpty()) return Optional.empty();
            field = Optional.of(new BlockPos(fieldPiece.x(), fieldGround.getAsInt(), fieldPiece.z()));
        }
        Optional<BlockPos> monastery = Optional.empty();
        Rotation turn = Rotation.NONE;
        if (resident.job() == SettlementResidents.Job.WRITE
                || resident.job() == SettlementResidents.Job.KEEP) {
            Optional<CompoundTag> place =
                    SudariaMonastery.place(level, PlanetSites.of(level));
            if (place.isEmpty() || !place.get().getBoolean("Built")) return Optional.empty();
            CompoundTag m = place.get();
            monastery = Optional.of(new BlockPos(m.getInt("X"), m.getInt("Y"), m.getInt("Z")));
            // BigInteger mod never returns a negative value, so a stored Turn of -1 maps to index
            // 3, COUNTERCLOCKWISE_90.
            turn = Rotation.values()[java.math.BigInteger.valueOf(m.getInt("Turn")).mod(
                    java.math.BigInteger.valueOf(4)).intValue()];
        }
        // A negative house means the frame is centred on the monastery origin. orElseThrow throws
        // unless the job filled in the monastery above.
        if (resident.house() < 0) {
            return Optional.of(new Frame(monastery.orElseThrow(), turn, well, field,
                    monastery, turn));
        }
        SettlementPlan.Piece house = SettlementPlan.pieces().get(resident.house());
        OptionalInt ground = SudariaSettlement.ground(level, house);
        if (ground.isEmpty()) return Optional.empty();
        return Optional.of(new Frame(new BlockPos(house.x(), ground.getAsInt(), house.z()),
                rotation(house.facing()), well, field, monastery, turn));
    }

    private void place(SettlementResidents.Resident resident) {
        Optional<Frame> found = frame(level, resident);
        if (found.isEmpty()) return;
        Frame frame = found.get();
        int offset = DaganDay.offset(resident.seed());
        // Shifting off the low eight seed bits and taking floorMod keeps the index in 0..15. For
        // example, seed 0x0305 gives 3, which is offset {-2, 2}.
        int round = Math.floorMod(resident.seed() >>> 8, ROUND_WELL.length);
        int[] gather = ROUND_WELL[round];
        // The default dusk post stands one block up at the chosen offset and looks at a point two
        // above the well.
        Post dusk = new Post(frame.well().offset(gather[0], 1, gather[1]),
                Vec3.atCenterOf(frame.well().above(2)));
        Post work;
        BlockPos shade;
        BlockPos bed;
        Direction head;
        BlockPos at;
        BlockPos home;
        // Every keeper position comes from monastery-local coordinates rotated by the monastery
        // turn, and the dusk post is replaced by a spot inside the monastery.
        if (resident.job() == SettlementResidents.Job.KEEP) {
            BlockPos m = frame.monastery().orElseThrow();
            Rotation t = frame.monasteryTurn();
            work = new Post(MonasteryBuilder.local(m, t, 44, 1, 26),
                    Vec3.atCenterOf(MonasteryBuilder.local(m, t, 43, 2, 26)));
            shade = MonasteryBuilder.local(m, t, 52, 1, 14);
            dusk = new Post(MonasteryBuilder.local(m, t, 45, 1, 12),
                    Vec3.atCenterOf(MonasteryBuilder.local(m, t, 45, 2, 10)));
            bed = MonasteryBuilder.local(m, t, 51, 1, 29);
            head = t.rotate(Direction.EAST);
            at = work.stand();
            home = MonasteryBuilder.local(m, t, 48, 1, 20);
        } else {
            SettlementPlan.Piece house = SettlementPlan.pieces().get(resident.house());
            int[] shape = shape(house.kind());
            int x0 = shape[0];
            int z0 = shape[2];
            int z1 = shape[3];
            int door = shape[4];
            // Start and home sit two blocks past the house's far z edge, beside the door. For a
            // LONGHOUSE (door -2, z1 2) that is local (-1, 1, 4) before rotation.
            at = local(frame, door + 1, 1, z1 + 2);
            home = at;
            // Shade is one block outside x0 on the house's z centre line, and the bed is one block
            // inside the x0/z0 corner, one floor up.
            shade = local(frame, x0 - 1, 1, 0);
            bed = local(frame, x0 + 1, 2, z0 + 1);
            head = frame.rotation().rotate(Direction.WEST);
            Post atDoor = new Post(at, Vec3.atCenterOf(local(frame, door + 1, 2, z1)));
            work = switch (resident.job()) {
                case FARM -> {
                    BlockPos f = frame.field().orElseThrow();
                    // Spot 0 works on the field's -3 x side and every other spot on +3. The
                    // settler stands 6 along z and looks toward 2.
                    int side = resident.spot() == 0 ? -3 : 3;
                    yield new Post(f.offset(side, 1, 6), Vec3.atCenterOf(f.offset(side, 1, 2)));
                }
                case BAKE -> new Post(local(frame, 1, 1, z1 + 1),
                        Vec3.atCenterOf(local(frame, 1, 2, z1 + 5)));
                case WRITE -> {
                    BlockPos m = frame.monastery().orElseThrow();
                    Rotation t = frame.monasteryTurn();
                    yield new Post(MonasteryBuilder.local(m, t, 51, 1, 16),
                            Vec3.atCenterOf(MonasteryBuilder.local(m, t, 48, 2, 16)));
                }
                case PLAY, SIT -> {
                    // Adding half the table length lands on the other ring. For example, round 3
                    // becomes 11, {-4, 1}.
                    int[] by = ROUND_WELL[(round + ROUND_WELL.length / 2) % ROUND_WELL.length];
                    yield new Post(frame.well().offset(by[0], 1, by[1]),
                            Vec3.atCenterOf(frame.well().above(2)));
                }
                // Other jobs work standing at their own door and facing into the house.
                default -> atDoor;
            };
        }
        settlers.add(new Settler(resident.slot(), resident.role(), resident.variant(),
                resident.seed(), at));
        days.put(resident.slot(), new Day(work, shade, dusk, bed, head, offset));
        homes.put(resident.slot(), home);
        // Reach is the farthest straight-line distance from home to any day position, rounded up,
        // plus SPARE, with a floor of 32. A farthest point of 25.3 gives 26 + 12 = 38, and one of
        // 10 gives 32.
        int far = 0;
        for (BlockPos p : new BlockPos[] { work.stand(), shade, dusk.stand(), bed, at }) {
            far = Math.max(far, (int) Math.ceil(Math.sqrt(home.distSqr(p))));
        }
        reaches.put(resident.slot(), Math.max(32, far + SPARE));
    }

    /** House footprint as {x0, x1, z0, z1, door x} for each kind. */
    private static int[] shape(SettlementPlan.Kind kind) {
        return switch (kind) {
            // A LONGHOUSE spans x -5..5 and z -2..2, with its door at x -2.
            case LONGHOUSE -> new int[] {-5, 5, -2, 2, -2};
            case TWO_FLOORS -> new int[] {-3, 3, -3, 2, 0};
            default -> new int[] {-3, 3, -2, 2, 0};
        };
    }

    /**
     * Only x and z turn with the house rotation; y is added unrotated to the middle.
     */
    private static BlockPos local(Frame frame, int x, int y, int z) {
        BlockPos turned = new BlockPos(x, 0, z).rotate(frame.rotation());
        return frame.middle().offset(turned.getX(), y, turned.getZ());
    }

    /**
     * Facing values outside 1 to 3 fall back to no rotation.
     */
    private static Rotation rotation(int facing) {
        return switch (facing) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }
}
