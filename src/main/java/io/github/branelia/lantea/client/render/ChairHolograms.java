package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.ChairShowC2S;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holograms drawn by chair shows, keyed by show id. The chair knows which show
 * is playing; this table maps that show to its drawing.
 */
public final class ChairHolograms {
    /**
     * The drawing for one show.
     */
    public interface Hologram {
        /**
         * Draws one frame of the show's hologram.
         */
        void draw(Frame frame);
    }

    /**
     * The frame a show draws in.
     *
     * @param pose      the pose stack, at the chair axis turned to the map's heading
     * @param buffers   the buffers to draw into
     * @param seconds   seconds since the show started, in game time
     * @param clock     the level's game time in seconds
     * @param left      the camera's left vector in the chair's frame
     * @param up        the camera's up vector in the chair's frame
     * @param facing    a rotation facing the camera, in the chair's frame
     * @param eye       the camera position relative to the chair axis, in the chair's frame
     * @param look      the camera's look vector in the chair's frame
     * @param rider     whether the local player rides this chair
     * @param module    the chair's module fraction
     */
    public record Frame(PoseStack pose, MultiBufferSource buffers, float seconds, float clock, Vector3f left,
            Vector3f up, Quaternionf facing, Vector3f eye, Vector3f look, boolean rider, float module) {}

    private static final Map<ResourceLocation, Hologram> DRAWINGS = new HashMap<>();

    private ChairHolograms() {}

    /** Registers the hologram for a show; an earlier registration for the same id is kept. */
    public static void register(ResourceLocation id, Hologram drawing) {
        // The first drawing registered for an id wins; later registrations for the same id are
        // ignored.
        DRAWINGS.putIfAbsent(id, drawing);
    }

    /** The show's hologram, or {@code null} when none is registered for it. */
    @Nullable
    public static Hologram get(@Nullable ResourceLocation id) {
        // A chair with no show passes null and gets null without a map lookup.
        return id == null ? null : DRAWINGS.get(id);
    }

    /**
     * Asks the server to open or close a chair's show.
     */
    public static void request(ResourceLocation id, boolean open, int from) {
        // Only sends the request; nothing in this table changes here.
        LanteaNetwork.sendToServer(new ChairShowC2S(id, open, from));
    }
}
