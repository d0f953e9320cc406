package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.jumper.JumperGate;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Cuts a model's quads down to the side of an open gate's event horizon
 *  that has not yet gone through, for a craft passing into the gate. */
public final class HorizonClip {

    /**
     * Ints per vertex in a quad's data, as read below: offsets 0 to 2 hold the position, 3 the
     * packed colour, and 4 to 5 the texture coordinates.
     */
    private static final int STRIDE = 8;

    /**
     * The plane point is relative to the craft's interpolated position, not absolute level
     * coordinates.
     */
    private final double px, py, pz;
    /**
     * Horizontal normal only, so the plane is always vertical and the y of a point never affects
     * which side it is on.
     */
    private final double nx, nz;
    /**
     * Inverse of the root pose; it takes pose-space positions back to level axes around the craft.
     */
    private final Matrix4f unview;

    private HorizonClip(double px, double py, double pz, double nx, double nz,
                        Matrix4f unview) {
        this.px = px;
        this.py = py;
        this.pz = pz;
        this.nx = nx;
        this.nz = nz;
        this.unview = unview;
    }

    /** The clip for this jumper at its interpolated position, or null when
     *  it is not going into an open gate. */
    static HorizonClip of(PuddleJumper jumper, float partialTick, Matrix4f root) {
        // Interpolated positions, so the plane lines up with where the craft is drawn this frame
        // rather than with the last tick.
        return of(jumper.level(), Mth.lerp(partialTick, jumper.xo, jumper.getX()),
                Mth.lerp(partialTick, jumper.yo, jumper.getY()),
                Mth.lerp(partialTick, jumper.zo, jumper.getZ()), root,
                5.0, 1.335,
                JumperGate.wholeThrough);
    }

    /** The clip for a craft of this length at this point against the first
     *  open gate nearby that it is going into, or null when there is none. */
    public static HorizonClip of(Level level, double x, double y, double z, Matrix4f root,
                          double halfLength, double hullMiddle, boolean whole) {
        // The block coordinate is floored before shifting, so a negative x goes to the lower
        // chunk: x = -0.5 gives block -1 and chunk -1. Gates are looked for in the 3 by 3 chunks
        // around it.
        ChunkPos at = new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
        for (int cx = at.x - 1; cx <= at.x + 1; cx++) {
            for (int cz = at.z - 1; cz <= at.z + 1; cz++) {
                // Chunks that are not loaded are skipped rather than fetched.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof StargateControllerBlockEntity gate)
                            || !gate.horizonOpen()) continue;
                    Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
                    // The horizon's centre: the middle of the controller block horizontally,
                    // raised by the horizon shape's centre height.
                    double gx = gate.getBlockPos().getX() + 0.5;
                    double gy = gate.getBlockPos().getY() + HorizonShape.MILKY_WAY.centreUp();
                    double gz = gate.getBlockPos().getZ() + 0.5;
                    // The first qualifying gate in scan order wins, so when two gates qualify,
                    // chunk and map order decides.
                    if (!JumperGate.goingInto(gate.getBlockPos(), facing,
                            x, y, z, halfLength, hullMiddle, whole)) continue;
                    /* Plane point relative to the craft; the normal is the
                     *  gate's horizontal facing. */
                    return new HorizonClip(gx - x, gy - y, gz - z,
                            facing.getStepX(), facing.getStepZ(),
                            new Matrix4f(root).invert());
                }
            }
        }
        return null;
    }

    /** Whether a craft at this point is partway through an open gate: going
     *  into it when counted whole, but not when counted otherwise. */
    public static boolean through(Level level, double x, double y, double z,
                           double halfLength, double hullMiddle) {
        ChunkPos at = new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
        for (int cx = at.x - 1; cx <= at.x + 1; cx++) {
            for (int cz = at.z - 1; cz <= at.z + 1; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity entity : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(entity instanceof StargateControllerBlockEntity gate)
                            || !gate.horizonOpen()) continue;
                    Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
                    // Partway means going in when the craft is counted whole, but not when it is
                    // counted otherwise.
                    if (JumperGate.goingInto(gate.getBlockPos(), facing, x, y, z,
                            halfLength, hullMiddle, true)
                            && !JumperGate.goingInto(gate.getBlockPos(), facing, x, y, z,
                            halfLength, hullMiddle, false)) return true;
                }
            }
        }
        return false;
    }

    /** Whether the craft is being watched from aboard in first person. */
    static boolean seenFromInside(PuddleJumper jumper) {
        // Only a first-person view from aboard counts, and a detached camera never does.
        return JumperCloak.watchedFromAboard(jumper)
                && !Minecraft.getInstance().gameRenderer.getMainCamera().isDetached();
    }

    /** Whether an entity aboard is already behind the horizon plane. */
    static boolean swallows(PuddleJumper jumper, Entity aboard, float partialTick) {
        // An identity root keeps everything in level axes around the craft, which are the same
        // axes as the offsets below.
        HorizonClip clip = of(jumper, partialTick, new Matrix4f());
        if (clip == null) return false;
        double x = Mth.lerp(partialTick, aboard.xo, aboard.getX())
                - Mth.lerp(partialTick, jumper.xo, jumper.getX());
        double z = Mth.lerp(partialTick, aboard.zo, aboard.getZ())
                - Mth.lerp(partialTick, jumper.zo, jumper.getZ());
        // Only x and z are tested because the plane is vertical. A point exactly on the plane
        // counts as in front, matching cut.
        return (x - clip.px) * clip.nx + (z - clip.pz) * clip.nz < 0.0;
    }

    /** The quads in front of the plane: whole ones kept, straddling ones cut,
     *  ones fully behind dropped. */
    public List<BakedQuad> cut(List<BakedQuad> quads, Matrix4f pose) {
        // The inverse root times the pose maps model vertices into the same craft-relative frame
        // as the plane point.
        Matrix4f toLevel = new Matrix4f(unview).mul(pose);
        List<BakedQuad> shown = new ArrayList<>(quads.size());
        Vector4f v = new Vector4f();
        // Signed side values per corner. The array is reused for every quad and read by cutQuad.
        double[] side = new double[4];
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            int ahead = 0;
            for (int i = 0; i < 4; i++) {
                int o = i * STRIDE;
                toLevel.transform(v.set(Float.intBitsToFloat(data[o]),
                        Float.intBitsToFloat(data[o + 1]), Float.intBitsToFloat(data[o + 2]), 1.0f));
                side[i] = (v.x - px) * nx + (v.z - pz) * nz;
                // A corner on the plane counts as ahead, so a quad that only touches the plane is
                // kept whole.
                if (side[i] >= 0.0) ahead++;
            }
            // Quads with no corner ahead fall through and are dropped.
            if (ahead == 4) {
                shown.add(quad);
            } else if (ahead > 0) {
                cutQuad(quad, side, shown);
            }
        }
        return shown;
    }

    /** Clips one quad against the plane and emits the kept polygon as a fan
     *  of quads, each covering up to two triangles. */
    static void cutQuad(BakedQuad quad, double[] side, List<BakedQuad> shown) {
        // The corners are taken in winding order, so each edge runs from corner i to corner i + 1,
        // wrapping from the last corner to the first.
        int[] data = quad.getVertices();
        /* Clipping a quad by one plane leaves at most five corners. */
        List<int[]> corners = new ArrayList<>(5);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            if (side[i] >= 0.0) corners.add(vertex(data, i));
            // On an edge whose sign changes, t is where the side value reaches zero. For example,
            // side values 0.3 and -0.1 give t = 0.75. The denominator is never zero, because one
            // side value is at least zero and the other is below it.
            if ((side[i] >= 0.0) != (side[j] >= 0.0)) {
                corners.add(between(data, i, j, (float) (side[i] / (side[i] - side[j]))));
            }
        }
        // Fewer than three corners enclose no area, so nothing is emitted.
        if (corners.size() < 3) {
            return;
        }
        // The fan comes from corner 0. Three corners give one quad with the last corner doubled,
        // four give one quad, and five give two: (0,1,2,3) and (0,3,4,4).
        for (int k = 1; k + 1 < corners.size(); k += 2) {
            /* Two fan triangles per quad; with no corner left for the
             *  second, the last corner is repeated. */
            int[] last = k + 2 < corners.size() ? corners.get(k + 2) : corners.get(k + 1);
            // Four corners of STRIDE ints each.
            int[] out = new int[32];
            System.arraycopy(corners.get(0), 0, out, 0, STRIDE);
            System.arraycopy(corners.get(k), 0, out, STRIDE, STRIDE);
            System.arraycopy(corners.get(k + 1), 0, out, 2 * STRIDE, STRIDE);
            System.arraycopy(last, 0, out, 3 * STRIDE, STRIDE);
            // Cut pieces keep the tint, face, sprite and shading flags of the source quad.
            shown.add(new BakedQuad(out, quad.getTintIndex(), quad.getDirection(),
                    quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
        }
    }

    private static int[] vertex(int[] data, int i) {
        int[] out = new int[STRIDE];
        System.arraycopy(data, i * STRIDE, out, 0, STRIDE);
        return out;
    }

    /** A vertex between two corners: position and texture coordinates are
     *  interpolated, colour per channel; the rest is taken from the first. */
    private static int[] between(int[] data, int i, int j, float t) {
        int a = i * STRIDE;
        int b = j * STRIDE;
        int[] out = vertex(data, i);
        // These are the position and texture offsets. Colour is done per byte below, and offsets 6
        // and 7 stay as copied from the first corner.
        for (int k : new int[]{0, 1, 2, 4, 5}) {
            out[k] = Float.floatToRawIntBits(Mth.lerp(t,
                    Float.intBitsToFloat(data[a + k]), Float.intBitsToFloat(data[b + k])));
        }
        int colour = 0;
        // Each byte is lerped on its own so that no channel carries into the next. For example,
        // 0x10 and 0x20 at t = 0.5 give 0x18.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (data[a + 3] >>> shift) & 0xff;
            int cb = (data[b + 3] >>> shift) & 0xff;
            colour |= Math.round(Mth.lerp(t, ca, cb)) << shift;
        }
        out[3] = colour;
        return out;
    }
}
