package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.jumper.JumperPods;
import io.github.branelia.lantea.core.jumper.JumperScorch;
import io.github.branelia.lantea.core.jumper.ScorchPixels;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Draws the scorch marks dart bolts left on a jumper's hull: one small square of
 * {@link ScorchPixels} per mark, in hull space, laid across the bolt's way where it struck. A
 * mark fades out over the last quarter of its life.
 */
final class JumperScorches {

    /** Half the side of a mark, in blocks. */
    private static final float HALF = 0.45F;

    /** How far a mark stands off the hull, back along the bolt, so it never fights the hull. */
    private static final float OFF = 0.02F;

    /** The marks' textures, made on first use, one per variant. */
    private static final ResourceLocation[] MADE = new ResourceLocation[ScorchPixels.VARIANTS];

    private JumperScorches() {
    }

    /**
     * The pose is the hull's, turned and leaned. A mark on a pod is shown only while the drives
     * are fully out, since the pods are where it was struck only then.
     */
    static void draw(PuddleJumper jumper, float drives, PoseStack pose, MultiBufferSource buffers, int light) {
        long now = jumper.level().getGameTime();
        List<JumperScorch> marks = jumper.scorches(now);
        if (marks.isEmpty()) {
            return;
        }
        double[] pod = JumperPods.extent(1.0);
        PoseStack.Pose at = pose.last();
        for (JumperScorch mark : marks) {
            if (drives < 1F && onPod(mark, pod)) {
                continue;
            }
            // Full for the first three quarters of its life, then fading to nothing.
            float left = 1F - (now - mark.made()) / (float) JumperScorch.LIFE_TICKS;
            int alpha = Math.round(255 * Math.max(0F, Math.min(1F, left * 4F)));
            if (alpha <= 0) {
                continue;
            }
            // The mark faces back along the bolt; a bolt without a way faces it up.
            Vector3f facing = new Vector3f(-mark.dirX(), -mark.dirY(), -mark.dirZ());
            if (facing.lengthSquared() < 1.0E-6F) {
                facing.set(0F, 1F, 0F);
            }
            facing.normalize();
            Vector3f up = Math.abs(facing.y()) > 0.9F ? new Vector3f(1F, 0F, 0F) : new Vector3f(0F, 1F, 0F);
            Vector3f u = up.cross(facing, new Vector3f()).normalize();
            Vector3f v = facing.cross(u, new Vector3f());
            // The seed also turns the mark about its facing, so no two look alike.
            float turn = (float) Math.toRadians(Math.floorMod(mark.seed() >> 3, 360));
            Vector3f across = new Vector3f(u).mul((float) Math.cos(turn)).add(new Vector3f(v).mul((float) Math.sin(turn)));
            Vector3f along = facing.cross(across, new Vector3f());
            across.mul(HALF);
            along.mul(HALF);
            float cx = mark.x() + facing.x() * OFF;
            float cy = mark.y() + facing.y() * OFF;
            float cz = mark.z() + facing.z() * OFF;

            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(texture(mark.seed())));
            corner(out, at, cx - across.x() - along.x(), cy - across.y() - along.y(), cz - across.z() - along.z(), 0F, 1F, alpha, light, facing);
            corner(out, at, cx + across.x() - along.x(), cy + across.y() - along.y(), cz + across.z() - along.z(), 1F, 1F, alpha, light, facing);
            corner(out, at, cx + across.x() + along.x(), cy + across.y() + along.y(), cz + across.z() + along.z(), 1F, 0F, alpha, light, facing);
            corner(out, at, cx - across.x() + along.x(), cy - across.y() + along.y(), cz - across.z() + along.z(), 0F, 0F, alpha, light, facing);
        }
    }

    /** Whether the mark lies in either pod's box at full fold-out; the pods mirror across x. */
    private static boolean onPod(JumperScorch mark, double[] pod) {
        double x = -Math.abs(mark.x());
        return x >= pod[0] && x <= pod[1] && mark.y() >= pod[2] && mark.y() <= pod[3]
                && mark.z() >= pod[4] && mark.z() <= pod[5];
    }

    private static void corner(VertexConsumer out, PoseStack.Pose at, float x, float y, float z, float u, float v,
                               int alpha, int light, Vector3f facing) {
        out.addVertex(at, x, y, z).setColor(255, 255, 255, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(at, facing.x(), facing.y(), facing.z());
    }

    /** The texture of the variant a seed picks, made once. */
    private static ResourceLocation texture(int seed) {
        int variant = Math.floorMod(seed, ScorchPixels.VARIANTS);
        if (MADE[variant] == null) {
            int[] argb = ScorchPixels.argb(variant);
            NativeImage image = new NativeImage(ScorchPixels.SIZE, ScorchPixels.SIZE, true);
            for (int y = 0; y < ScorchPixels.SIZE; y++) {
                for (int x = 0; x < ScorchPixels.SIZE; x++) {
                    int c = argb[y * ScorchPixels.SIZE + x];
                    // The image holds ABGR: red and blue trade places.
                    image.setPixelRGBA(x, y, (c & 0xFF00FF00) | (c >> 16 & 0xFF) | (c & 0xFF) << 16);
                }
            }
            MADE[variant] = Minecraft.getInstance().getTextureManager()
                    .register("lantea_jumper_scorch", new DynamicTexture(image));
        }
        return MADE[variant];
    }
}
