/*
 * Draws the chair hologram for the first 40 seconds of the show: far stars dimmed to 0.6 of the
 * record's star level, and the record's caption lines placed just above the centre.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.AlteransRecord;

import org.joml.Vector3f;

/** chair hologram: far stars with the record's lines captioned above the centre */
final class AlteransHologram {

    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    private static final float TEXT_SCALE = 0.005f;

    private AlteransHologram() {}

    static void render(ChairHolograms.Frame frame) {
        double t = frame.seconds();
        // Outside 0 to 40 seconds nothing is drawn.
        if (t < 0.0 || t > 40.0) return;
        PoseStack pose = frame.pose();
        Vector3f left = frame.left();
        Vector3f up = frame.up();
        VertexConsumer lights = ChairHolo.lights(frame.buffers());
        ChairHolo.farStars(lights, pose, frame.clock(), (float) AlteransRecord.stars(t) * 0.6f, left, up);
        // A copy of up, scaled to 0.2 and added to CENTRE, is the anchor, so the frame's own up
        // vector is left unchanged.
        ShowText.caption(pose, frame.buffers(), frame.facing(), AlteransRecord.LINES, t,
                new Vector3f(up).mul(0.2f).add(CENTRE), up, TEXT_SCALE, true, 0xDCE8FF);
    }
}
