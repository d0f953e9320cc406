/*
 * Turns the glowing quads of the Jumper's front and rear rooms into lamp points, then lights other
 * geometry by its distance to the nearest lamp. refresh must run before the shines are used. It
 * rebuilds a room's lamps only when it is handed a different glow list object, and until then both
 * rooms have no lamps, so every level is 0. Shines are cached per part in of and per seat in seat.
 * Each one reads a vertex position, and for the ramp also its normal, and turns the nearest lamp
 * distance into a block-light value; lights combines that with the given light for each corner
 * through KeptMeshes.lit.
 */
package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.branelia.lantea.client.render.KeptMeshes;
import io.github.branelia.lantea.core.jumper.JumperSeats;
import io.github.branelia.lantea.jumper.JumperCarry;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Cabin lighting from lamp points derived from the glowing geometry.
 *
 * <p>The glowing quads of the cockpit/console and of the rear cabin are clustered by area into a
 * few lamp points per room. Each vertex is then lit from the nearest lamp, falling off with
 * distance down to a 6/16 floor.
 */
public final class CabinLight {
    // Block light level at a lamp, the floor it falls to, and the fall per block of distance.
    static final float NEAR = 11f;
    static final float LEAST = 6f;
    static final float FALL = 1.2f;
    // Light level reported for an entity riding in a lit cabin.
    static final int ABOARD = 9;

    /**
     * Side in blocks of the cubic cells that glowing quads are grouped into; each cell with enough
     * glow becomes one lamp.
     */
    private static final float CELL = 0.5F;
    /**
     * Least summed quad area a cell needs to become a lamp, so small specks of glow add none.
     */
    private static final float LAMP_AREA = 0.02F;
    /**
     * Ints per vertex in a quad's data: position x, y, z are the first three ints and the packed
     * normal is int 7.
     */
    private static final int STRIDE = DefaultVertexFormat.BLOCK.getVertexSize() / 4;

    /**
     * Fixed point at which the crystal card is lit from the rear room, used in place of its own
     * vertices.
     */
    private static final float[] BAY = {-1.29355f, 2.7105f, 1.875f};

    /**
     * Both rooms start with no lamps and are only ever replaced whole by refresh, never changed in
     * place.
     */
    private static Room cockpit = Room.NONE;
    private static Room rear = Room.NONE;
    /**
     * A part whose shineOf is null stores no entry, so it is looked up again on every call.
     */
    private static final Map<ResourceLocation, KeptMeshes.Shine> SHINES = new HashMap<>();
    /**
     * One lazily built shine per seat index, which must lie from 0 to JumperSeats.count() - 1.
     */
    private static final KeptMeshes.Shine[] SEATS = new KeptMeshes.Shine[JumperSeats.count()];

    private CabinLight() {
    }

    private record Room(List<List<BakedQuad>> from, float[] lamps) {
        static final Room NONE = new Room(List.of(), new float[0]);

        /**
         * Compares by reference, not contents: a room is kept while it gets the very same list
         * objects, and a new list with equal quads still rebuilds it.
         */
        boolean builtFrom(List<List<BakedQuad>> glowing) {
            if (from.size() != glowing.size()) return false;
            for (int part = 0; part < glowing.size(); part++) {
                if (from.get(part) != glowing.get(part)) return false;
            }
            return true;
        }
    }

    static void refresh(List<BakedQuad> cockpitGlow, List<BakedQuad> consoleGlow, List<BakedQuad> rearGlow) {
        // Cockpit and console glow share one room, so a vertex in either is lit from the nearest
        // of their lamps together.
        List<List<BakedQuad>> front = List.of(cockpitGlow, consoleGlow);
        if (!cockpit.builtFrom(front)) cockpit = new Room(front, lamps(front));
        List<List<BakedQuad>> back = List.of(rearGlow);
        if (!rear.builtFrom(back)) rear = new Room(back, lamps(back));
    }

    static KeptMeshes.Shine of(ResourceLocation part) {
        return SHINES.computeIfAbsent(part, CabinLight::shineOf);
    }

    private static KeptMeshes.Shine shineOf(ResourceLocation part) {
        if (part.equals(PuddleJumperRenderer.COCKPIT)
                || part.equals(PuddleJumperRenderer.CONSOLE)
                || part.equals(PuddleJumperRenderer.DHD)
                || part.equals(PuddleJumperRenderer.DHD_KEYS)
                || part.equals(PuddleJumperRenderer.REMOTE_CRADLE)
                || part.equals(PuddleJumperRenderer.REMOTE)) {
            // Front parts are lit from the cockpit room at their own vertex positions, with no
            // offset and no facing test.
            return (quad, corner) -> at(quad, corner, true, 0f, 0f, false);
        }
        if (part.equals(PuddleJumperRenderer.REAR) || part.equals(PuddleJumperRenderer.CRYSTAL_HATCH)) {
            return (quad, corner) -> at(quad, corner, false, 0f, 0f, false);
        }
        // The ramp is lit at a fixed offset into the rear cabin, only from lamps its faces point to.
        if (part.equals(PuddleJumperRenderer.RAMP)) {
            // The ramp's vertices are shifted by these amounts before lamps are measured, and each
            // face only sees lamps in front of it.
            float up = 0.3146F;
            float back = 4.5423F;
            return (quad, corner) -> at(quad, corner, false, up, back, true);
        }
        if (part.equals(PuddleJumperRenderer.CRYSTAL_CARD)) {
            return (quad, corner) -> level(rear, BAY[0], BAY[1], BAY[2]);
        }
        return null;
    }

    /** Light for a seat, taken from the cockpit lamp nearest the seat's top. */
    static KeptMeshes.Shine seat(int seat) {
        KeptMeshes.Shine shine = SEATS[seat];
        if (shine == null) {
            float x = (float) JumperSeats.x(seat);
            float y = (float) JumperSeats.top(seat);
            float z = (float) JumperSeats.z(seat);
            // The seat position is read once here, so every corner of every quad drawn with this
            // shine gets the same level.
            shine = (quad, corner) -> level(cockpit, x, y, z);
            SEATS[seat] = shine;
        }
        return shine;
    }

    public static int aboard(Entity camera) {
        // The Jumper itself as camera gets no cabin light.
        if (camera instanceof PuddleJumper) return 0;
        PuddleJumper ship = JumperCarry.cabinOf(camera);
        // Light counts only once lightsProgress(1f) is at least half; 0.5 gives 9, 0.49 gives 0.
        return (ship == null || ship.lightsProgress(1f) < 0.5f) ? 0 : ABOARD;
    }

    /** Packed light for each of the quad's four corners. */
    static int[] lights(KeptMeshes.Shine shine, BakedQuad quad, int light) {
        int[] lights = new int[4];
        for (int corner = 0; corner < 4; corner++) lights[corner] = KeptMeshes.lit(light, shine.at(quad, corner));
        return lights;
    }

    private static int at(BakedQuad quad, int corner, boolean front, float up, float back, boolean facing) {
        int[] vertices = quad.getVertices();
        int at = corner * STRIDE;
        float x = Float.intBitsToFloat(vertices[at]);
        float y = Float.intBitsToFloat(vertices[at + 1]) + up;
        float z = Float.intBitsToFloat(vertices[at + 2]) + back;
        // The ramp, though offset, still measures against the rear room.
        Room room = front ? cockpit : rear;
        if (!facing) return level(room, x, y, z);
        int normal = vertices[at + 7];
        // Each normal component is a signed byte, so 127 points along an axis and -127 against it;
        // only the sign of the dot product below is used, so no scaling is needed.
        float nx = (byte) (normal & 255), ny = (byte) ((normal >> 8) & 255), nz = (byte) ((normal >> 16) & 255);
        float nearest = Float.MAX_VALUE;
        float[] lamps = room.lamps();
        for (int lamp = 0; lamp < lamps.length; lamp += 3) {
            float dx = lamps[lamp] - x, dy = lamps[lamp + 1] - y, dz = lamps[lamp + 2] - z;
            // A lamp counts only when the dot product of the face normal and the offset to the
            // lamp is positive, that is, when it lies on the side the face points to.
            if (nx * dx + ny * dy + nz * dz > 0f) nearest = Math.min(nearest, dx * dx + dy * dy + dz * dz);
        }
        // With no lamp in front the corner gets 0, not the 6-level floor.
        return nearest == Float.MAX_VALUE ? 0 : steps(nearest);
    }

    private static int level(Room room, float x, float y, float z) {
        float nearest = Float.MAX_VALUE;
        float[] lamps = room.lamps();
        for (int lamp = 0; lamp < lamps.length; lamp += 3) {
            float dx = lamps[lamp] - x, dy = lamps[lamp + 1] - y, dz = lamps[lamp + 2] - z;
            nearest = Math.min(nearest, dx * dx + dy * dy + dz * dz);
        }
        // An empty room gives 0 rather than the floor.
        return nearest == Float.MAX_VALUE ? 0 : steps(nearest);
    }

    private static int steps(float nearestSquared) {
        // Linear fall clamped between 6 and 11; e.g. 2 blocks gives 11 - 2.4 = 8.6, and 5 blocks
        // gives 5, raised to 6.
        float level = Math.max(LEAST, Math.min(NEAR, NEAR - FALL * (float) Math.sqrt(nearestSquared)));
        // Scales to sixteenths; e.g. 8.6 gives 137.6, rounded to 138, and a lamp at distance 0
        // gives 176.
        return Math.min(240, Math.round(level * 16f));
    }

    private static float[] lamps(List<List<BakedQuad>> glowing) {
        Map<Long, float[]> cells = new HashMap<>();
        for (List<BakedQuad> part : glowing) {
            for (BakedQuad quad : part) {
                int[] vertices = quad.getVertices();
                float[][] corners = new float[4][3];
                for (int corner = 0; corner < 4; corner++) {
                    for (int axis = 0; axis < 3; axis++)
                        corners[corner][axis] = Float.intBitsToFloat(vertices[corner * STRIDE + axis]);
                }
                float area = area(corners);
                // Quads with no area are skipped, so they add no weight and cannot make a cell
                // divide by zero.
                if (area <= 0f) continue;
                float mx = (corners[0][0] + corners[1][0] + corners[2][0] + corners[3][0]) / 4f;
                float my = (corners[0][1] + corners[1][1] + corners[2][1] + corners[3][1]) / 4f;
                float mz = (corners[0][2] + corners[1][2] + corners[2][2] + corners[3][2]) / 4f;
                // Packs each cell index into 20 bits, x highest; e.g. a centroid x of 1.3 gives
                // floor(2.6) = 2, and negative indices keep their low 20 bits.
                long key = ((long) ((int) Math.floor(mx / CELL) & 0xFFFFF) << 40)
                        | ((long) ((int) Math.floor(my / CELL) & 0xFFFFF) << 20)
                        | (((long) (int) Math.floor(mz / CELL)) & 0xFFFFF);
                float[] cell = cells.computeIfAbsent(key, any -> new float[4]);
                // Summing area and area-weighted centres puts each lamp at the area-weighted
                // centre of the glow in its cell.
                cell[0] += area;
                cell[1] += area * mx;
                cell[2] += area * my;
                cell[3] += area * mz;
            }
        }
        List<Float> lamps = new ArrayList<>();
        for (float[] cell : cells.values()) {
            // Order of lamps follows map iteration, which does not matter because callers only
            // take the nearest.
            if (cell[0] >= LAMP_AREA) {
                lamps.add(cell[1] / cell[0]);
                lamps.add(cell[2] / cell[0]);
                lamps.add(cell[3] / cell[0]);
            }
        }
        float[] out = new float[lamps.size()];
        for (int at = 0; at < out.length; at++) out[at] = lamps.get(at);
        return out;
    }

    /**
     * Half the length of the cross product of the two diagonals, the area of a planar quad; e.g. a
     * unit square has diagonals (1,1,0) and (-1,1,0), cross product (0,0,2), area 1.
     */
    private static float area(float[][] c) {
        float ax = c[2][0] - c[0][0], ay = c[2][1] - c[0][1], az = c[2][2] - c[0][2];
        float bx = c[3][0] - c[1][0], by = c[3][1] - c[1][1], bz = c[3][2] - c[1][2];
        float x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        return (float) Math.sqrt(x * x + y * y + z * z) / 2f;
    }
}
