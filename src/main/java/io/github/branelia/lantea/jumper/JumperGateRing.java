package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.transit.KawooshProfile;
import io.github.branelia.lantea.server.structure.StargateStructureService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Collision boxes around a stargate ring: each block of the ring is replaced by thin slices that leave the round horizon open, so
 * the opening can be flown into.
 */
public final class JumperGateRing {
    /** Radius of the open horizon, in blocks. */
    static final double APERTURE = 2.5;

    /** Height of the horizon's centre above the controller. */
    static final double MIDDLE_UP = 3.5;

    /** Number of slices each ring block is cut into across the ring. */
    private static final int SLICES = 8;

    /** The boxes with every ring block carved to leave the horizon open. */
    static double[] carve(BlockGetter level, double[] boxes) {
        // Parts that find no controller are simply not stored by computeIfAbsent, so a throwaway
        // map is enough when the controllers are not needed afterwards.
        return carve(level, boxes, new HashMap<>());
    }

    /**
     * The carved boxes, and for every open gate the traveller at the given position is going into, only the boxes that reach out in
     * front of its face.
     */
    static double[] met(BlockGetter level, double[] boxes, double fromX, double fromY, double fromZ) {
        return met(level, boxes, fromX, fromY, fromZ, 5, 1.335, JumperGate.wholeThrough);
    }

    /** As above, for a craft of the given hull half-length and middle height, going in whole or not. */
    public static double[] met(BlockGetter level, double[] boxes, double fromX, double fromY, double fromZ,
                               double halfLength, double hullMiddle, boolean whole) {
        Map<BlockPos, BlockPos> controllers = new HashMap<>();
        double[] met = carve(level, boxes, controllers);
        // Many parts map to the same controller, so the set makes each gate be checked once. The
        // values never hold null, because computeIfAbsent stores nothing for a null result, and
        // Set.copyOf would reject one.
        for (BlockPos controller : Set.copyOf(controllers.values())) {
            BlockState state = level.getBlockState(controller);
            if (!(state.getBlock() instanceof StargateControllerBlock)
                    || !(level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate)
                    || !gate.horizonOpen()) continue;
            Direction facing = state.getValue(StargateControllerBlock.FACING);
            KawooshProfile surge = gate.kawooshProfile();
            // Nothing is taken away while the kawoosh is surging.
            if (surge != null && surge.active(gate.kawooshTicks(0))) continue;
            if (!JumperGate.goingInto(controller, facing, fromX, fromY, fromZ, halfLength, hullMiddle, whole)) continue;
            // Each gate the traveller is entering trims the result again, so several gates narrow
            // it in turn.
            met = inFront(met, controller, facing);
        }
        return met;
    }

    /** Keeps only the boxes that reach past the controller's centre in the direction the gate faces. */
    private static double[] inFront(double[] boxes, BlockPos controller, Direction facing) {
        double x0 = controller.getX() + 0.5;
        double z0 = controller.getZ() + 0.5;
        int fx = facing.getStepX();
        int fz = facing.getStepZ();
        double[] out = new double[boxes.length];
        int n = 0;
        for (int i = 0; i < boxes.length; i += 6) {
            // How far the box's farther edge lies ahead of the controller's centre along the
            // facing. Facing south with the centre at z 10.5, a box from z 10 to 11 gives 0.5 and
            // is kept. A box from 9 to 10 gives -0.5 and is dropped.
            double ahead = Math.max((boxes[i] - x0) * fx + (boxes[i + 2] - z0) * fz,
                    (boxes[i + 3] - x0) * fx + (boxes[i + 5] - z0) * fz);
            // Written as a negated test so NaN is dropped too. Boxes that only reach the centre
            // plane count as behind the gate.
            if (!(ahead > 1.0e-6)) continue;
            System.arraycopy(boxes, i, out, n, 6);
            n += 6;
        }
        // Returns the same array when nothing was dropped.
        return n == boxes.length ? boxes : Arrays.copyOf(out, n);
    }

    /**
     * Boxes are packed six doubles each: min x, y, z, then max x, y, z. Each ring part found is
     * remembered in controllers against its position.
     */
    private static double[] carve(BlockGetter level, double[] boxes, Map<BlockPos, BlockPos> controllers) {
        double[] out = null;
        int n = 0;
        for (int i = 0; i < boxes.length; i += 6) {
            // The block a box belongs to is the one holding its centre.
            BlockPos at = BlockPos.containing((boxes[i] + boxes[i + 3]) / 2, (boxes[i + 1] + boxes[i + 4]) / 2,
                    (boxes[i + 2] + boxes[i + 5]) / 2);
            BlockPos controller = level.getBlockState(at).getBlock() instanceof StargatePartBlock
                    ? controllers.computeIfAbsent(at, p -> controllerOf(level, p)) : null;
            // The copy is made only at the first ring box, so a list with no ring boxes is never
            // copied.
            if (out == null) {
                if (controller == null) continue;
                // The first i entries, all of them untouched boxes, are already in place, so
                // writing resumes at i. Room for at least 16 boxes is made up front.
                out = Arrays.copyOf(boxes, Math.max(boxes.length * 2, 16 * 6));
                n = i;
            }
            if (controller == null) {
                out = room(out, n + 6);
                System.arraycopy(boxes, i, out, n, 6);
                n += 6;
                continue;
            }

            Direction facing = level.getBlockState(controller).getValue(StargateControllerBlock.FACING);
            Direction across = facing.getClockWise();
            int ax = across.getStepX();
            int az = across.getStepZ();
            // Offset of the block's centre from the controller's centre along the ring, so u is
            // measured from the horizon's vertical axis.
            double cellAcross = (at.getX() - controller.getX()) * ax + (at.getZ() - controller.getZ()) * az;
            double up0 = at.getY() - controller.getY();
            for (int s = 0; s < SLICES; s++) {
                double u0 = cellAcross - 0.5 + s / (double)SLICES;
                double u1 = u0 + 1.0 / SLICES;
                // The slice edge farther from the axis gives the narrowest chord across the slice,
                // so the solid parts cover the whole slice width. With u from 1.75 to 1.875, reach
                // is √(6.25 − 3.52) ≈ 1.65, leaving 1.85 to 5.15 above the controller open.
                double far = Math.max(Math.abs(u0), Math.abs(u1));
                double reach = far >= APERTURE ? 0 : Math.sqrt(APERTURE * APERTURE - far * far);
                // Solid parts of this slice: below and above the horizon's chord.
                double[][] solid = reach == 0
                        ? new double[][]{ { up0, up0 + 1.0 } }
                        : new double[][]{ { up0, Math.min(up0 + 1.0, MIDDLE_UP - reach) },
                                { Math.max(up0, MIDDLE_UP + reach), up0 + 1.0 } };
                for (double[] v : solid) {
                    // A slice part that lies wholly inside the opening gives an empty interval and
                    // no box.
                    if (v[1] <= v[0]) continue;
                    out = room(out, n + 6);
                    double x0 = controller.getX() + 0.5;
                    double z0 = controller.getZ() + 0.5;
                    double xa = x0 + ax * u0;
                    double xb = x0 + ax * u1;
                    double za = z0 + az * u0;
                    double zb = z0 + az * u1;
                    // Along the axis the ring does not run, the slice keeps the full block width.
                    out[n++] = ax == 0 ? at.getX() : Math.min(xa, xb);
                    out[n++] = controller.getY() + v[0];
                    out[n++] = az == 0 ? at.getZ() : Math.min(za, zb);
                    out[n++] = ax == 0 ? at.getX() + 1.0 : Math.max(xa, xb);
                    out[n++] = controller.getY() + v[1];
                    out[n++] = az == 0 ? at.getZ() + 1.0 : Math.max(za, zb);
                }
            }
        }
        // With no ring blocks, the input array itself is returned.
        return out == null ? boxes : Arrays.copyOf(out, n);
    }

    private static double[] room(double[] boxes, int needed) {
        // Doubling keeps repeated one-box growth from copying every time.
        return needed <= boxes.length ? boxes : Arrays.copyOf(boxes, Math.max(needed, boxes.length * 2));
    }

    /** Searches below the part and to either side of it for the controller of the ring it belongs to. */
    private static BlockPos controllerOf(BlockGetter level, BlockPos part) {
        // Looks up to six blocks down and three to either side along both horizontal axes. The
        // first controller found wins, nearest rows below first.
        for (int up = 0; up < 7; up++) {
            for (int across = -3; across <= 3; across++) {
                for (BlockPos at : new BlockPos[]{ part.below(up).east(across), part.below(up).south(across) }) {
                    BlockState state = level.getBlockState(at);
                    if (!(state.getBlock() instanceof StargateControllerBlock)
                            || !StargateStructureService.isPotentialMemberOf(part, at)) continue;
                    if (!inPlane(part, at, state.getValue(StargateControllerBlock.FACING))) continue;
                    return at;
                }
            }
        }
        return null;
    }

    /** Whether the part lies in the plane of the controller's ring. */
    private static boolean inPlane(BlockPos part, BlockPos controller, Direction facing) {
        Direction across = facing.getClockWise();
        // The ring stands upright along its across axis, so a ring running along X keeps one Z,
        // and one running along Z keeps one X.
        return across.getAxis() == Direction.Axis.X ? part.getZ() == controller.getZ() : part.getX() == controller.getX();
    }

    private JumperGateRing() {}
}
