/*
 * Draws a caption as a title with word-wrapped body lines stacked beneath it, using
 * ChairHolo.text. caption looks up the stage and fade for a time and hands them to block; colour
 * turns the fade into the alpha byte.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.core.chair.Captions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The chair's caption stages, drawn as a title with wrapped text below it.
 */
final class ShowText {

    /**
     * Wrap width passed to the font splitter in font units.
     */
    private static final float CAPTION_WIDTH = 200F;

    private ShowText() {
    }

    static void caption(PoseStack pose, MultiBufferSource buffers, Quaternionf facing,
            Captions captions, double seconds, Vector3f at, Vector3f up,
            float scale, boolean centred, int titleColour) {
        Captions.Stage stage = captions.at(seconds);
        float shown = (float) captions.fade(seconds);
        // No stage or a fade of 0.05 or less draws nothing.
        if (stage == null || shown <= 0.05F) {
            return;
        }
        block(pose, buffers, facing, at, up,
                Component.translatable(stage.titleKey()),
                Component.translatable(stage.textKey()), shown, scale, centred, titleColour);
    }

    static void block(PoseStack pose, MultiBufferSource buffers, Quaternionf facing,
            Vector3f at, Vector3f up, Component title, Component text,
            float shown, float scale, boolean centred, int titleColour) {
        ChairHolo.text(pose, buffers, facing, at, title.getString(),
                colour(shown, titleColour), scale * 1.4F, centred);

        List<FormattedText> lines = Minecraft.getInstance().font.getSplitter()
                .splitLines(text, (int) CAPTION_WIDTH, Style.EMPTY);
        float step = scale / 0.0045F;
        for (int i = 0; i < lines.size(); i++) {
            Vector3f line = new Vector3f(up).mul((-0.085F - i * 0.055F) * step).add(at);
            ChairHolo.text(pose, buffers, facing, line, lines.get(i).getString(),
                    colour(shown * 0.85F, 0xE1E8F5), scale, centred);
        }
    }

    static int colour(float fraction, int rgb) {
        // Alpha is clamped to 16..255, so 0.5 gives 127 and anything near zero still draws at 16.
        int alpha = Math.max(16, Math.min(255, (int) (255 * fraction)));
        return (alpha << 24) | rgb;
    }
}
