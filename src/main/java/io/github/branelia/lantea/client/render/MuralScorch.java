package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Scorch textures, made once per text and cached: a noisy brown wash, and, when the text
 * is two whole numbers, a dark ragged cross burned at the point they name.
 */
final class MuralScorch {

    private static final int SIZE = 384;
    /**
     * The cross arms run REACH texels each way along both diagonals. This makes each stroke 26
     * texels long on each axis, so stroke never divides by zero.
     */
    private static final float REACH = 13f;
    /** Half-width of the crack, in source texels; the rim is the ragged edge past it. */
    private static final float STROKE = 2.6f;
    private static final float RIM = 1.8f;
    private static final Map<String, ResourceLocation> MADE = new HashMap<>();

    private MuralScorch() {
    }

    static ResourceLocation of(String guess) {
        // One texture per distinct text. Repeated texts reuse the cached location and are never
        // rebuilt.
        return MADE.computeIfAbsent(guess, MuralScorch::make);
    }

    private static ResourceLocation make(String guess) {
        // The centre of the cross; NaN when the text is not two numbers, which drops the
        // cross and leaves only the wash.
        float cx = Float.NaN;
        float cy = Float.NaN;
        // Surrounding whitespace is trimmed, and any run of whitespace splits the fields.
        String[] fields = guess.trim().split("\\s+");
        if (fields.length == 2) {
            try {
                int nx = Integer.parseInt(fields[0]);
                int ny = Integer.parseInt(fields[1]);
                // A value of 0 maps to the texture centre (texel 192). ±1200 maps to the edges (0
                // and 384), and larger values fall off the image.
                cx = (float) ((nx / 2400.0 + 0.5) * SIZE);
                cy = (float) ((ny / 2400.0 + 0.5) * SIZE);
            } catch (NumberFormatException notACountersign) {
                cx = Float.NaN;
            }
        }
        // The fixed seed makes the wash identical for every text. Only the cross differs.
        Random rand = new Random(1915);
        // Three octaves of value noise for the wash; the fine lattice roughens the cross's edge.
        float[][] octave = new float[3][];
        octave[0] = lattice(rand, 6);
        octave[1] = lattice(rand, 16);
        octave[2] = lattice(rand, 48);
        float[] fine = lattice(rand, 96);

        NativeImage img = new NativeImage(SIZE, SIZE, false);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // The wash: its opacity follows the summed noise.
                float bruise = 0.5f * noise(octave[0], 6, x, y)
                        + 0.3f * noise(octave[1], 16, x, y)
                        + 0.2f * noise(octave[2], 48, x, y);
                // With bruise in 0..1, the wash opacity ranges from about 0.318 to 0.658.
                float burn = 0.42f + 0.34f * (bruise - 0.30f);
                int color = rgba(0x3A, 0x22, 0x10, burn);
                if (!Float.isNaN(cx)) {
                    float d0 = stroke(x, y, cx - REACH, cy - REACH, cx + REACH, cy + REACH);
                    float d1 = stroke(x, y, cx + REACH, cy - REACH, cx - REACH, cy + REACH);
                    // Distance to the nearer stroke of the cross, roughened by the fine noise.
                    float crack = Math.min(d0, d1) + (noise(fine, 96, x, y) - 0.5f) * 2.4f;
                    if (crack < 0f) {
                        color = rgba(0x0C, 0x08, 0x06, 1.0f);
                    } else if (crack < RIM) {
                        color = rgba(0x1E, 0x10, 0x09, 0.90f);
                    }
                }
                img.setPixelRGBA(x, y, color);
            }
        }
        return Minecraft.getInstance().getTextureManager().register("lantea_mural_scorch", new DynamicTexture(img));
    }

    /** Distance from a point to a segment, less the stroke's half-width. */
    private static float stroke(float x, float y, float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        float t = ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy);
        t = Math.max(0f, Math.min(1f, t));
        return (float) Math.hypot(x - ax - t * dx, y - ay - t * dy) - STROKE;
    }

    private static float[] lattice(Random rand, int cells) {
        // The grid is padded by two, so ix + 1 and iy + 1 stay in range. The largest cell index
        // reached is cells − 1.
        float[] values = new float[(cells + 2) * (cells + 2)];
        for (int i = 0; i < values.length; i++) {
            values[i] = rand.nextFloat();
        }
        return values;
    }

    private static float noise(float[] lattice, int cells, int x, int y) {
        float gx = x * cells / (float) SIZE;
        float gy = y * cells / (float) SIZE;
        int ix = (int) gx;
        int iy = (int) gy;
        float fx = gx - ix;
        float fy = gy - iy;
        // Smoothstep: the ramp gives soft edges instead of pixel steps.
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        int row = cells + 2;
        float top = lattice[iy * row + ix] * (1f - fx) + lattice[iy * row + ix + 1] * fx;
        float bottom = lattice[(iy + 1) * row + ix] * (1f - fx) + lattice[(iy + 1) * row + ix + 1] * fx;
        return top * (1f - fy) + bottom * fy;
    }

    /** One pixel, packed as ABGR the way the native image stores it. */
    private static int rgba(int r, int g, int b, float a) {
        int alpha = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return alpha << 24 | b << 16 | g << 8 | r;
    }
}
