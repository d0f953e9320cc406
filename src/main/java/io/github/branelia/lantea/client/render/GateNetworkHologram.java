/*
 * Draws floating panels that list the gates the client has heard of through GateNetworkView, each
 * laid on a Plate turned toward the eye. render lists the gates of one dimension, worlds lists the
 * known worlds with the selected one expanded and adds rings at their stars and arcs between
 * linked stars, and lantea shows a fixed note in place of a list. Points on a plate are given as
 * (across, down) offsets from its top-left corner. For riders, gaze casts the look ray onto that
 * plane and row turns the hit into a row index. Each entry point passes the hovered address and
 * world key, or null, to GateNetworkView.hover and hoverWorld. Lines are drawn as view-facing
 * ribbons by segment, glows go through GalaxyHologram.quad, and text goes through Font with the
 * plate's rotation.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.client.GateNetworkView;
import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.energy.Entropy;
import io.github.branelia.lantea.core.energy.FeedKind;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.network.packet.GateNetworkS2C;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holographic panels listing the known gates: the gates of one world, the worlds with their gates, and the panel
 * shown for Lantea.
 */
final class GateNetworkHologram {

    /**
     * World up. Plate.facing crosses it with the view direction to get the panel's right, and arc
     * uses it to build the billboard axes of the beads.
     */
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /** Top-left corner of the gate panel. */
    private static final Vector3f CORNER = new Vector3f(LocalStarsHologram.CENTRE).add(0.345f, 0.72f, 0.0f);

    /** Top-left corner of the worlds panel. */
    private static final Vector3f WORLDS_CORNER = new Vector3f(LocalStarsHologram.CENTRE).add(1.0f, 0.95f, 0.25f);

    /**
     * Panel sizes are in the same units as the corner vectors and plate offsets. WIDTH is fixed,
     * while each panel computes its own height from its row count.
     */
    private static final float WIDTH = 1.08f;
    private static final float TITLE_HEIGHT = 0.2f;
    private static final float ROW_HEIGHT = 0.16f;

    /**
     * Pose units per font pixel. For example, a title 100 font pixels wide spans 0.85 units at
     * TITLE_SCALE and 0.52 units at INFO_SCALE.
     */
    private static final float TITLE_SCALE = 0.0085f;
    private static final float GLYPH_SCALE = 0.0078f;
    private static final float INFO_SCALE = 0.0052f;

    /**
     * The colours are RGB without alpha. The text methods put the fade alpha into the top byte
     * before drawing.
     */
    private static final int TITLE = 0xE6F4FF;
    private static final int DIM = 0x9DB8D6;
    private static final int GLYPHS = 0xBEDCFF;
    /** Text of the row under the gaze. */
    private static final int GLYPHS_LIT = 0xFFF0C8;
    /**
     * colour reuses these constants by category: CRYSTAL for NODES, CRYSTAL and CAPACITOR feeds,
     * and MODULE for CHAIR, MODULE and HUB feeds as well as busy gates.
     */
    private static final int CRYSTAL = 0xFFD23F;
    private static final int MODULE = 0xFF9A3C;
    private static final int CABLES = 0xB8C8DA;
    private static final int NONE = 0xE05A4F;
    private static final int ASLEEP = 0x7C8594;
    private static final int OPEN = 0x7FE8FF;

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private GateNetworkHologram() {}

    /**
     * A flat panel turned to face the eye.
     *
     * @param corner the top-left corner
     * @param right  a unit vector along the panel's width
     * @param up     a unit vector up the panel
     * @param normal towards the viewer
     * @param facing the panel's rotation, used to lay text on it
     */
    private record Plate(Vector3f corner, Vector3f right, Vector3f up, Vector3f normal, Quaternionf facing) {

        /** Turns a plate at {@link #CORNER} to face the eye. */
        static Plate facing(Vector3f eye) {
            // Used by render and lantea; worlds passes WORLDS_CORNER to the two-argument form.
            return facing(eye, CORNER);
        }

        /**
         * The normal runs from the corner to the eye. Right is UP × normal, so it stays level, and
         * up completes an orthonormal basis. Both fallbacks cover degenerate cases: an eye sitting
         * on the corner gives +Z as the normal, and an eye straight above or below makes the cross
         * product vanish, so +X is used as right.
         */
        static Plate facing(Vector3f eye, Vector3f corner) {
            Vector3f normal = new Vector3f(eye).sub(corner);
            if (normal.lengthSquared() < 1.0e-6f) {
                normal.set(0.0f, 0.0f, 1.0f);
            }
            normal.normalize();

            Vector3f right = new Vector3f(UP).cross(normal);
            if (right.lengthSquared() < 1.0e-6f) {
                right.set(1.0f, 0.0f, 0.0f);
            }
            right.normalize();

            Vector3f up = new Vector3f(normal).cross(right).normalize();

            // The rotation's columns are -right, up and -normal. Combined with the scale(-s, -s,
            // s) in text, font x ends up running along right and font y (which grows downward)
            // along -up, so glyphs read left to right down the panel facing the viewer.
            Quaternionf facing = new Matrix3f(new Vector3f(right).negate(), up, new Vector3f(normal).negate())
                    .getNormalizedRotation(new Quaternionf());

            return new Plate(corner, right, up, normal, facing);
        }

        /**
         * Maps panel coordinates to space. For example, at(0.5, 0.2) is the corner moved 0.5 along
         * right and 0.2 down. Both offsets are in plate units, not font pixels.
         */
        Vector3f at(float across, float down) {
            return new Vector3f(this.corner).add(new Vector3f(this.right).mul(across)).sub(new Vector3f(this.up).mul(down));
        }
    }

    /**
     * The panel for a single dimension's gates. This panel has no world rows, so hoverWorld is
     * cleared right away. When the panel is faded out (shown at 0.02 or below), hover is cleared
     * too and nothing is drawn. The world argument is the point the callout and the pulsing ring
     * mark.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, Vector3f eye, Vector3f look, Vector3f world,
            String dimension, Component title, float clock, float shown, boolean rider) {
        GateNetworkView.hoverWorld(null);
        if (shown <= 0.02f) {
            GateNetworkView.hover(null);
            return;
        }

        // The gates come in the order GateNetworkView.in returns them. The first eight of that
        // order are drawn.
        List<GateNetworkS2C.Gate> all = GateNetworkView.in(dimension);

        Plate plate = Plate.facing(eye);

        /*
         * At most eight rows are drawn; the rest are only counted.
         */
        List<GateNetworkS2C.Gate> gates = all.subList(0, Math.min(8, all.size()));
        // Example: with 11 gates, 8 rows are drawn and more is 3.
        int more = all.size() - gates.size();

        // Math.max(1, …) keeps one row of room for the empty or asking message. The 0.08 makes
        // room for the "more" line. For 3 gates, height is 0.2 + 0.48 = 0.68. For 11 gates, it is
        // 0.2 + 1.28 + 0.08 = 1.56.
        float height = TITLE_HEIGHT + Math.max(1, gates.size()) * ROW_HEIGHT
                + (more > 0 ? 0.08f : 0.0f);

        /*
         * Only a rider can point at the rows.
         */
        float[] gaze = rider ? gaze(plate, eye, look, height) : null;

        /*
         * The row under the gaze; its address becomes the hovered one.
         */
        int hovered = gaze == null ? -1 : row(gaze[1], gates.size());

        // Outside a rider's gaze, or with the gaze between rows, hover is set to null so no
        // address stays hovered.
        GateNetworkView.hover(hovered >= 0 ? gates.get(hovered).address() : null);

        // All glowing geometry (rings, lines, dots, bars) goes into this one consumer. Text is
        // drawn afterwards through the buffer source.
        VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();

        // pulse swings between 0 and 1, so the world ring's strength ranges from 0.35 to 0.75
        // times shown.
        float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 2.4f);
        LocalStarsHologram.ringAround(light, matrix, normal, world, 0.05f, new Vector3f(plate.right).negate(), plate.up, (0.35f + 0.4f * pulse) * shown);
        callout(light, matrix, normal, eye, plate, world, shown);

        frame(light, matrix, normal, eye, plate, height, shown);

        // The row bars and dots are drawn before the text, so the text is layered on top of them.
        for (int i = 0; i < gates.size(); i++) {
            float top = TITLE_HEIGHT + i * ROW_HEIGHT;

            if (i == hovered) {
                highlight(light, matrix, normal, plate, top, 1.0f, shown);
            }

            // The dot sits 0.05 below the row's top, the same offset as the address glyphs, so the
            // two line up.
            dot(light, matrix, normal, plate, plate.at(0.055f, top + 0.05f), gates.get(i), clock, shown);
        }

        /*
         * Marks where the gaze meets the panel.
         */
        if (gaze != null) {
            // The gaze marker is a small ring at the hit point. gaze[0] is across and gaze[1] is
            // down.
            LocalStarsHologram.ringAround(light, matrix, normal, plate.at(gaze[0], gaze[1]), 0.016f, new Vector3f(plate.right).negate(), plate.up, 0.9f * shown);
        }

        Font font = Minecraft.getInstance().font;
        Quaternionf facing = plate.facing;

        // The title sits 0.10 down, inside the 0.2-tall title band above the rule drawn by frame.
        text(pose, buffers, facing, font, title, plate.at(0.04f, 0.10f), TITLE_SCALE, TITLE, shown, false);

        Component count = Component.translatable("lantea.gate_network.count", all.size());

        // The count starts 0.06 past the title's end: 0.04 for the title's start plus a 0.06 gap,
        // giving 0.10, plus the title's width converted from font pixels at TITLE_SCALE. A
        // 100-pixel title puts the count at 0.95.
        text(pose, buffers, facing, font, count, plate.at(0.10f + font.width(title) * TITLE_SCALE, 0.105f), INFO_SCALE, DIM, shown, false);

        if (gates.isEmpty()) {
            // GateNetworkView.known separates an empty answer from no answer yet. The two cases
            // show different keys.
            text(pose, buffers, facing, font, Component.translatable(GateNetworkView.known() ? "lantea.gate_network.no_gates" : "lantea.gate_network.asking"),
                    plate.at(0.04f, TITLE_HEIGHT + 0.07f), INFO_SCALE, DIM, shown, false);
        }

        for (int i = 0; i < gates.size(); i++) {
            GateNetworkS2C.Gate gate = gates.get(i);
            float top = TITLE_HEIGHT + i * ROW_HEIGHT;

            // Left is 0.11 here and 0.14 in worlds, where gate rows sit indented under their world
            // header.
            gateLines(pose, buffers, facing, font, plate, gate, 0.11f, top, i == hovered, shown);
        }

        if (more > 0) {
            // The "more" line goes just below the last drawn row, inside the 0.08 extra added to
            // height.
            text(pose, buffers, facing, font, Component.translatable("lantea.gate_network.more", more),
                    plate.at(0.11f, TITLE_HEIGHT + gates.size() * ROW_HEIGHT + 0.035f), INFO_SCALE, DIM, shown, false);
        }

        /*
         * The hint sits under the panel's lower edge.
         */
        if (!gates.isEmpty()) {
            // The hint is placed at height + 0.05. gaze rejects points below height, so hovering
            // the hint never counts as a row.
            text(pose, buffers, facing, font, Component.translatable("lantea.gate_network.copy_hint"), plate.at(0.04f, height + 0.05f), INFO_SCALE, DIM, shown * 0.8f, false);
        }
    }

    /**
     * A gate's address and what it is doing.
     *
     * <p>The address is drawn as glyphs when it can be parsed, otherwise as plain text.
     */
    private static void gateLines(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Font font, Plate plate,
                                  GateNetworkS2C.Gate gate, float left, float top, boolean hovered, float shown) {
        // When AddressCodec cannot parse the address, the raw string is shown instead of glyphs.
        Component glyphs = AddressCodec.find(gate.address()).map(AddressComponents::glyphs).orElse(Component.literal(gate.address()));

        /*
         * Lit when the row is hovered.
         */
        text(pose, buffers, facing, font, glyphs, plate.at(left, top + 0.05f), GLYPH_SCALE, hovered ? GLYPHS_LIT : GLYPHS, shown, false);

        // A distance below zero leaves out the blocks part, so the line starts directly with the
        // gate's info.
        MutableComponent line = Component.empty();

        if (gate.distance() >= 0) {
            line.append(Component.translatable("lantea.chair_gate.blocks", gate.distance()).withStyle(style -> style.withColor(DIM)))
                    .append(Component.literal("  \u00b7  ").withStyle(style -> style.withColor(DIM)));
        }

        // info, colour and dot share one order of precedence: an open connection first, then a
        // non-IDLE state, then the power feed.
        line.append(info(gate));

        /*
         * Shrinks the line to fit the panel's width.
         */
        float fits = (WIDTH - left - 0.04f) / Math.max(1, font.width(line));

        text(pose, buffers, facing, font, line, plate.at(left, top + 0.115f), Math.min(INFO_SCALE, fits), colour(gate), shown, false);

        /*
         * The copied notice, fading out as it ages.
         */
        float copied = GateNetworkView.sinceCopied(gate.address());

        // The notice fades linearly over 1.4 of whatever unit sinceCopied reports. At 0.7 it is
        // half transparent. The final true right-aligns the text so it ends 0.04 inside the right
        // edge.
        if (copied < 1.4f) {
            text(pose, buffers, facing, font, Component.translatable("lantea.gate_network.copied"), plate.at(WIDTH - 0.04f, top + 0.05f),
                    INFO_SCALE, OPEN, shown * (1.0f - copied / 1.4f), true);
        }
    }

    /** A pale bar behind a row. */
    private static void highlight(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Plate plate, float top, float strength, float shown) {
        // Strength scales the colour channels rather than alpha. worlds passes 1.0 for a hovered
        // row and 0.6 for the selected one.
        strength *= shown;

        // The bar is anchored at the panel's horizontal middle (0.54 is half of WIDTH) and at the
        // row's middle (0.08 is half of ROW_HEIGHT).
        GalaxyHologram.quad(light, matrix, normal, plate.at(0.54f, top + 0.08f),
                new Vector3f(plate.right).mul(WIDTH - 0.56f), new Vector3f(plate.up).mul(0.072f),
                0.05f * strength, 0.09f * strength, 0.13f * strength);
    }

    /**
     * The panel shown for Lantea: a title and a wrapped note instead of a list of gates.
     */
    static void lantea(PoseStack pose, MultiBufferSource buffers, Vector3f eye, Vector3f world, float clock, float shown) {
        // This panel has no rows to point at, so hover is cleared before the visibility check. It
        // is cleared even when nothing is drawn.
        GateNetworkView.hover(null);

        if (shown <= 0.02f) {
            return;
        }

        Plate plate = Plate.facing(eye);
        Font font = Minecraft.getInstance().font;

        // The wrap width is in font pixels. At INFO_SCALE, 178 pixels span about 0.93 units, which
        // is the room from 0.11 to 0.04 before the right edge.
        int wrap = 178;

        List<FormattedCharSequence> kept = font.split(Component.translatable("lantea.gate_network.lantea.kept"), wrap);

        // The layout is built downward. The note starts at 0.25 with 0.07 per wrapped line, and
        // the "soon" line comes 0.02 after it. With three lines, soon is 0.48 and height is 0.55.
        float lines = TITLE_HEIGHT + 0.05f;
        float soon = lines + kept.size() * 0.07f + 0.02f;
        float height = soon + 0.07f;

        VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();

        float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 2.4f);
        LocalStarsHologram.ringAround(light, matrix, normal, world, 0.05f, new Vector3f(plate.right).negate(), plate.up, (0.35f + 0.4f * pulse) * shown);
        callout(light, matrix, normal, eye, plate, world, shown);
        frame(light, matrix, normal, eye, plate, height, shown);

        // A single small dot marks the start of the note, in the same column as the gate dots in
        // render.
        GalaxyHologram.quad(light, matrix, normal, plate.at(0.055f, lines), new Vector3f(plate.right).mul(0.02f), new Vector3f(plate.up).mul(0.02f),
                0.22f * shown, 0.24f * shown, 0.28f * shown);

        Quaternionf facing = plate.facing;
        Component title = Component.translatable("lantea.system.lantea");

        text(pose, buffers, facing, font, title, plate.at(0.04f, 0.10f), TITLE_SCALE, TITLE, shown, false);
        text(pose, buffers, facing, font, Component.translatable("lantea.gate_network.lantea.galaxy"),
                plate.at(0.10f + font.width(title) * TITLE_SCALE, 0.105f), INFO_SCALE, DIM, shown, false);

        // Each wrapped line is a FormattedCharSequence, so it goes through the overload without
        // alignment and starts at the anchor.
        for (int i = 0; i < kept.size(); i++) {
            text(pose, buffers, facing, font, kept.get(i), plate.at(0.11f, lines + i * 0.07f),
                    INFO_SCALE, GLYPHS, shown);
        }

        text(pose, buffers, facing, font, Component.translatable("lantea.gate_network.lantea.soon"), plate.at(0.11f, soon),
                INFO_SCALE, DIM, shown, false);
    }

    /** A world with its gates, how many of them are open, and its distance in light years. */
    private record WorldRow(@Nullable GateNetworkS2C.World world, List<GateNetworkS2C.Gate> gates, int open,
                            double lightYears) {}

    /** One row of the worlds panel: a world's header, one of its gates, or a count of the gates left out. */
    private record Entry(WorldRow row, @Nullable GateNetworkS2C.Gate gate, int more) {

        /**
         * A gate entry carries a gate, and a "more" entry is created only with a positive count.
         * Only a world header has neither.
         */
        boolean isWorld() {
            return this.gate == null && this.more == 0;
        }
    }

    /**
     * The worlds panel: one row per world, the selected one expanded into its gates, with rings at the worlds' stars
     * and arcs between linked ones.
     */
    static void worlds(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Vector3f eye, Vector3f look,
                       Function<String, Vector3f> star, Predicate<String> listed, boolean rider, float clock, float shown) {
        // Both hover values are cleared while the panel is hidden, so nothing stays hovered from a
        // faded panel.
        if (shown <= 0.02f) {
            GateNetworkView.hover(null);
            GateNetworkView.hoverWorld(null);
            return;
        }

        List<WorldRow> rows = worldRows(listed);

        /*
         * One row per world. Only the selected world lists its gates, up to eight; the rest are counted.
         */
        List<Entry> entries = new java.util.ArrayList<>();
        // picked holds the index of the selected world's header entry, or -1. If several rows
        // matched the selection, it would hold the last one.
        int picked = -1;

        for (WorldRow row : rows) {
            entries.add(new Entry(row, null, 0));

            // Only a row whose key equals GateNetworkView.selected() is expanded. Its gates follow
            // directly under its header, at most eight of them, plus one entry counting the rest.
            if (GateNetworkView.key(row.world()).equals(GateNetworkView.selected())) {
                picked = entries.size() - 1;

                int written = Math.min(8, row.gates().size());

                for (int i = 0; i < written; i++) {
                    entries.add(new Entry(row, row.gates().get(i), 0));
                }

                if (row.gates().size() > written) {
                    entries.add(new Entry(row, null, row.gates().size() - written));
                }
            }
        }

        Plate plate = Plate.facing(eye, WORLDS_CORNER);

        // No extra space is added for "more" as in render, because here the count is an entry of
        // its own and is already included in entries.size().
        float height = TITLE_HEIGHT + Math.max(1, entries.size()) * ROW_HEIGHT;

        float[] gaze = rider ? gaze(plate, eye, look, height) : null;
        int hovered = gaze == null ? -1 : row(gaze[1], entries.size());

        // A hovered gate entry sets hover and a hovered header sets hoverWorld. A "more" entry
        // sets neither, so both receive null.
        Entry over = hovered >= 0 ? entries.get(hovered) : null;

        GateNetworkView.hover(over != null && over.gate() != null ? over.gate().address() : null);
        GateNetworkView.hoverWorld(over != null && over.isWorld() ? GateNetworkView.key(over.row().world()) : null);

        VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();

        Font font = Minecraft.getInstance().font;

        float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 2.4f);

        frame(light, matrix, normal, eye, plate, height, shown);

        /*
         * Worlds whose stars lie at the same spot share one ring. Worlds without a known star get no ring.
         */
        List<Vector3f> points = new java.util.ArrayList<>();
        List<List<WorldRow>> atPoint = new java.util.ArrayList<>();

        // Clustering is greedy and follows row order. A star joins the first point within 0.03 of
        // it, so the point kept is the position of the first world found there. The rest row has
        // no world and is skipped.
        for (WorldRow row : rows) {
            Vector3f at = row.world() == null ? null : star.apply(row.world().star());

            if (at == null) {
                continue;
            }

            int same = -1;

            for (int i = 0; i < points.size(); i++) {
                if (points.get(i).distance(at) < 0.03f) {
                    same = i;
                    break;
                }
            }

            if (same < 0) {
                points.add(at);
                atPoint.add(new java.util.ArrayList<>());
                same = points.size() - 1;
            }

            atPoint.get(same).add(row);
        }

        for (int i = 0; i < points.size(); i++) {
            // The ring is bright (0.55 to 0.95 times shown) when any world at this point has an
            // open gate, and dim (0.35 to 0.6 times shown) otherwise.
            boolean open = atPoint.get(i).stream().anyMatch(row -> row.open() > 0);

            float strength = (open ? 0.55f + 0.4f * pulse : 0.35f + 0.25f * pulse) * shown;

            LocalStarsHologram.ringAround(light, matrix, normal, points.get(i), 0.055f, new Vector3f(plate.right).negate(), plate.up, strength);

            MutableComponent names = Component.empty();

            for (WorldRow row : atPoint.get(i)) {
                // The separator goes in only once the component already has a sibling, so none
                // comes before the first name.
                if (!names.getSiblings().isEmpty()) {
                    names.append("  \u00b7  ");
                }

                // Every row in atPoint has a non-null world, because rows without one were skipped
                // above.
                names.append(Component.translatable("lantea.system." + row.world().name()));
            }

            /*
             * The names of the worlds at this star, centred under its ring.
             */
            text(pose, buffers, facing, font, names, new Vector3f(points.get(i)).sub(0, 0.10f, 0), INFO_SCALE, DIM, shown, -0.5f);
        }

        /*
         * An arc for each outgoing connection between two listed stars.
         */
        for (GateNetworkS2C.Gate gate : GateNetworkView.all()) {
            // Only gates with a remote address that are flagged outgoing draw an arc. Both stars
            // must be known and listed.
            if (!gate.outgoing() || gate.remote().isEmpty()) {
                continue;
            }

            String from = GateNetworkView.world(gate.dimension()).map(GateNetworkS2C.World::star).orElse("");
            String to = GateNetworkView.world(gate.remoteDimension()).map(GateNetworkS2C.World::star).orElse("");

            // An empty star string means GateNetworkView.world found no world for that dimension.
            if (from.isEmpty() || to.isEmpty() || !listed.test(from) || !listed.test(to)) {
                continue;
            }

            Vector3f start = star.apply(from);
            Vector3f end = star.apply(to);

            // Stars closer than 0.03 share a ring, so the arc is skipped for them, along with
            // stars that star() cannot place.
            if (start == null || end == null || start.distance(end) <= 0.03f) {
                continue;
            }

            // The address hash offsets each arc's bead phase. The remainder can be anywhere from
            // -96 to 96, and arc folds negative values back into range.
            arc(light, matrix, normal, eye, start, end, clock + gate.address().hashCode() % 97, shown);
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float top = TITLE_HEIGHT + i * ROW_HEIGHT;

            if (i == hovered) {
                highlight(light, matrix, normal, plate, top, 1.0f, shown);
            } else if (i == picked) {
                highlight(light, matrix, normal, plate, top, 0.6f, shown);
            }

            if (entry.gate() != null) {
                // Gate dots sit at 0.085, indented under the world dots at 0.055, matching the
                // 0.14 text indent.
                dot(light, matrix, normal, plate, plate.at(0.085f, top + 0.05f), entry.gate(), clock, shown);
            } else if (entry.isWorld()) {
                /*
                 * A world's dot is bright when any of its gates is open.
                 */
                boolean open = entry.row().open() > 0;

                GalaxyHologram.quad(light, matrix, normal, plate.at(0.055f, top + 0.05f), new Vector3f(plate.right).mul(0.02f), new Vector3f(plate.up).mul(0.02f),
                        (open ? 0.5f : 0.42f) * shown, (open ? 0.9f : 0.46f) * shown, (open ? 1.0f : 0.52f) * shown);
            }
        }

        /*
         * A pointer from the selected row to its star.
         */
        if (picked >= 0 && entries.get(picked).row().world() != null) {
            Vector3f at = star.apply(entries.get(picked).row().world().star());

            if (at != null) {
                arrow(light, matrix, normal, eye, plate.at(0.0f, TITLE_HEIGHT + picked * ROW_HEIGHT + 0.05f), at, (0.75f + 0.25f * pulse) * shown);
            }
        }

        if (gaze != null) {
            LocalStarsHologram.ringAround(light, matrix, normal, plate.at(gaze[0], gaze[1]), 0.016f, new Vector3f(plate.right).negate(), plate.up, 0.9f * shown);
        }

        Quaternionf flat = plate.facing;
        Component title = Component.translatable("lantea.gate_network.title");

        text(pose, buffers, flat, font, title, plate.at(0.04f, 0.10f), TITLE_SCALE, TITLE, shown, false);

        // The count covers only the gates in the rows built here, including the rest row. Gates on
        // unlisted worlds, and gateless worlds, add nothing to it.
        int total = rows.stream().mapToInt(row -> row.gates().size()).sum();

        text(pose, buffers, flat, font, Component.translatable("lantea.gate_network.count", total),
                plate.at(0.10f + font.width(title) * TITLE_SCALE, 0.105f), INFO_SCALE, DIM, shown, false);

        if (rows.isEmpty()) {
            text(pose, buffers, flat, font, Component.translatable(GateNetworkView.known() ? "lantea.gate_network.no_gates" : "lantea.gate_network.asking"),
                    plate.at(0.04f, TITLE_HEIGHT + 0.07f), INFO_SCALE, DIM, shown, false);
        }

        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float top = TITLE_HEIGHT + i * ROW_HEIGHT;

            // Gate entries and "more" entries are handled and skipped first. The code past these
            // checks handles headers only.
            if (entry.gate() != null) {
                gateLines(pose, buffers, flat, font, plate, entry.gate(), 0.14f, top, i == hovered, shown);
                continue;
            }

            if (!entry.isWorld()) {
                text(pose, buffers, flat, font, Component.translatable("lantea.gate_network.more", entry.more()), plate.at(0.14f, top + 0.05f),
                        INFO_SCALE, DIM, shown, false);
                continue;
            }

            WorldRow row = entry.row();

            // A null world marks the rest row, which gets a fixed label instead of a system name.
            Component name = row.world() == null ? Component.translatable("lantea.gate_network.elsewhere")
                    : Component.translatable("lantea.system." + row.world().name());

            text(pose, buffers, flat, font, name, plate.at(0.11f, top + 0.05f), GLYPH_SCALE,
                    i == hovered || i == picked ? GLYPHS_LIT : GLYPHS, shown, false);

            // Parts appended to the line take DIM from it unless they set their own colour, as the
            // open count does with OPEN.
            MutableComponent line = Component.empty().withStyle(s -> s.withColor(DIM));

            if (row.world() != null) {
                line.append(Component.literal(row.world().star()));

                // A distance of 0 (the home star's world) or -1 (unknown) leaves the light-year
                // part out.
                if (row.lightYears() > 0) {
                    line.append("  \u00b7  ").append(Component.translatable("lantea.chair_gate.light_years", NearbyStars.lightYearsText(row.lightYears())));
                }

                line.append("  \u00b7  ");
            }

            line.append(Component.translatable("lantea.gate_network.count", row.gates().size()));

            if (row.open() > 0) {
                line.append("  \u00b7  ").append(Component.translatable("lantea.gate_network.open", row.open())
                        .withStyle(s -> s.withColor(OPEN)));
            }

            /*
             * Shrinks the line to fit the panel's width.
             */
            float fits = (WIDTH - 0.11f - 0.04f) / Math.max(1, font.width(line));

            text(pose, buffers, flat, font, line, plate.at(0.11f, top + 0.115f), Math.min(INFO_SCALE, fits), DIM, shown, false);
        }

        if (!rows.isEmpty()) {
            // The copy hint appears when the selected world has gates to copy. Otherwise the pick
            // hint shows.
            boolean addresses = picked >= 0 && !entries.get(picked).row().gates().isEmpty();

            text(pose, buffers, flat, font, Component.translatable(addresses ? "lantea.gate_network.copy_hint" : "lantea.gate_network.pick_hint"),
                    plate.at(0.04f, height + 0.05f), INFO_SCALE, DIM, shown * 0.8f, false);
        }
    }

    /**
     * The panel's rows, one per listed world that has gates or is the current one: the current world first, then the
     * nearest, and a last row for gates on worlds the client does not know.
     */
    private static List<WorldRow> worldRows(Predicate<String> listed) {
        // here is empty when there is no level, so no world matches it as the current one. home is
        // the current world's star, or "Sol" if the current world is unknown.
        String here = Minecraft.getInstance().level == null ? "" : Minecraft.getInstance().level.dimension().location().toString();
        String home = GateNetworkView.world(here).map(GateNetworkS2C.World::star).orElse("Sol");

        List<WorldRow> rows = new java.util.ArrayList<>();

        // Worlds without gates are dropped unless one is the current world. Any world whose star
        // is not listed is dropped too, including the current one.
        for (GateNetworkS2C.World world : GateNetworkView.worlds()) {
            List<GateNetworkS2C.Gate> gates = GateNetworkView.in(world.dimension());

            /*
             * The world the player is in stays on the panel even without gates.
             */
            if (gates.isEmpty() && !world.dimension().equals(here)) {
                continue;
            }

            if (!listed.test(world.star())) {
                continue;
            }

            // The current star's world gets 0 light years. A distance NearbyStars cannot find
            // becomes -1.
            rows.add(new WorldRow(world, gates, open(gates),
                    world.star().equals(home) ? 0.0 : NearbyStars.lightYearsBetween(home, world.star()).orElse(-1.0)));
        }

        /*
         * The world being stood in first, then nearest-first; unknown distances last.
         */
        rows.sort(Comparator.comparingDouble(row -> row.world().dimension().equals(here) ? -1.0
                : row.lightYears() < 0.0 ? Double.MAX_VALUE : row.lightYears()));

        /*
         * Gates on worlds the client does not know go into one last row.
         */
        List<GateNetworkS2C.Gate> rest = GateNetworkView.all().stream()
                .filter(gate -> GateNetworkView.world(gate.dimension()).isEmpty())
                .toList();

        if (!rest.isEmpty()) {
            // The rest row has no world and a distance of -1, and stays last because it is added
            // after the sort.
            rows.add(new WorldRow(null, rest, open(rest), -1));
        }

        return rows;
    }

    /**
     * Counts gates with a non-empty remote address, which is the same test info and colour use for
     * an open connection.
     */
    private static int open(List<GateNetworkS2C.Gate> gates) {
        return (int) gates.stream().filter(gate -> !gate.remote().isEmpty()).count();
    }

    /** A line from one point to another with an arrow head just short of the end. */
    private static void arrow(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f eye, Vector3f from, Vector3f to, float strength) {
        // from and to are at least 0.12 apart here. This leaves room for the tip, set 0.075 short
        // of to, and for its barbs.
        Vector3f along = new Vector3f(to).sub(from);
        float length = along.length();

        if (length < 0.12f) {
            return;
        }

        along.div(length);

        Vector3f tip = new Vector3f(along).mul(length - 0.075f).add(from);

        float c = 0.8f * strength;
        segment(light, matrix, normal, eye, from, tip, c * 0.55f, c * 0.82f, c);

        // side is perpendicular to both the line and the direction to the eye, so the barbs spread
        // across the screen. The test skips them when the eye lies along the line.
        Vector3f side = new Vector3f(along).cross(new Vector3f(eye).sub(tip));

        if (side.lengthSquared() < 1e-10f) {
            return;
        }

        // Each barb runs from the tip to a point 0.04 back and 0.022 to one side.
        side.normalize().mul(0.022f);

        Vector3f back = new Vector3f(tip).sub(new Vector3f(along).mul(0.04f));

        segment(light, matrix, normal, eye, tip, new Vector3f(back).add(side), c * 0.55f, c * 0.82f, c);
        segment(light, matrix, normal, eye, tip, new Vector3f(back).sub(side), c * 0.55f, c * 0.82f, c);
    }

    /**
     * A curve lifted over two stars, higher the further apart they are, with three glowing beads moving along it.
     */
    private static void arc(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f eye,
                            Vector3f from, Vector3f to, float clock, float shown) {
        // The control point is raised above the midpoint by 0.12 plus 0.3 times the distance. A
        // quadratic curve reaches half of that lift at its middle, so stars 1 apart arc about 0.21
        // above their chord.
        Vector3f mid = new Vector3f(from).lerp(to, 0.5f).add(0, 0.12f + 0.3f * from.distance(to), 0);

        // The curve is drawn as 32 straight segments, from t = 1/32 up to t = 1.
        int segments = 32;
        Vector3f last = new Vector3f(from);

        float c = 0.6f * shown;

        for (int i = 1; i <= segments; i++) {
            Vector3f next = bezier(from, mid, to, i / (float) segments);

            segment(light, matrix, normal, eye, last, next, c * 0.5f, c * 0.9f, c);
            last = next;
        }

        for (int k = 0; k < 3; k++) {
            // The beads are a third of a cycle apart. The double remainder keeps t in [0, 1) even
            // with a negative clock. For example, -0.2 % 1 is -0.2, plus 1 gives 0.8, and 0.8 % 1
            // is 0.8.
            float t = ((clock * 0.35f + k / 3.0f) % 1.0f + 1.0f) % 1.0f;
            // sin(πt) is 0 at both stars and peaks at the middle, so beads fade in and out at the
            // ends.
            float glow = (float) Math.sin(Math.PI * t) * shown;

            Vector3f at = bezier(from, mid, to, t);
            Vector3f towards = new Vector3f(eye).sub(at).normalize();
            // across and rise build a small square facing the eye at the bead's position.
            Vector3f across = new Vector3f(UP).cross(towards).normalize().mul(0.014f);
            Vector3f rise = new Vector3f(towards).cross(across).normalize().mul(0.014f);

            GalaxyHologram.quad(light, matrix, normal, at, across, rise, 0.5f * glow, 0.9f * glow, glow);
        }
    }

    /**
     * A quadratic Bézier curve: (1-t)²a + 2(1-t)t·control + t²b.
     */
    private static Vector3f bezier(Vector3f a, Vector3f control, Vector3f b, float t) {
        float u = 1 - t;

        return new Vector3f(a).mul(u * u).add(new Vector3f(control).mul(2 * u * t)).add(new Vector3f(b).mul(t * t));
    }

    /** Where the gaze meets the panel's plane, in its own scale, or null when it points away or off to the side. */
    private static float[] gaze(Plate plate, Vector3f eye, Vector3f look, float height) {
        // A ray meeting a plane. When look is almost parallel to the plane, the ray never meets
        // it, so the method returns null.
        float towards = look.dot(plate.normal);

        if (Math.abs(towards) < 1.0e-4f) {
            return null;
        }

        // t is the distance along look to the plane. For an eye 1 unit in front looking straight
        // at the panel, towards is -1 and the numerator is -1, so t is 1. Zero or negative t means
        // the plane is behind the eye.
        float t = new Vector3f(plate.corner).sub(eye).dot(plate.normal) / towards;

        if (t <= 0.0f) {
            return null;
        }

        Vector3f hit = new Vector3f(look).mul(t).add(eye).sub(plate.corner);

        // The hit is projected onto the plate's axes. down is negated because up points up and
        // rows count downward.
        float across = hit.dot(plate.right);
        float down = -hit.dot(plate.up);

        // Hits outside WIDTH by height are rejected, so the area below the frame where the hint
        // sits does not count.
        if (across < 0.0f || across > WIDTH || down < 0.0f || down > height) {
            return null;
        }

        return new float[]{across, down};
    }

    /**
     * The row at a distance down the panel, or -1 above the first row or past the last.
     */
    private static int row(float down, int rows) {
        // Example: down 0.45 gives below 0.25. 0.25 / 0.16 is 1.56, which truncates to row 1. With
        // a single row, that returns -1.
        float below = down - TITLE_HEIGHT;

        if (below < 0.0f) {
            return -1;
        }

        int row = (int) (below / ROW_HEIGHT);

        return row < rows ? row : -1;
    }

    /**
     * What a gate is doing: its connection, its state, or how it is powered.
     */
    private static Component info(GateNetworkS2C.Gate gate) {
        if (!gate.remote().isEmpty()) {
            MutableComponent other = AddressCodec.find(gate.remote()).map(AddressComponents::glyphs).orElse(Component.literal(gate.remote()));

            return Component.translatable(gate.outgoing() ? "lantea.gate_network.open_to" : "lantea.gate_network.open_from", other);
        }

        // Any state other than empty or IDLE counts as busy and is shown through a translation key
        // built from the state in lower case.
        if (!gate.state().isEmpty() && !"IDLE".equals(gate.state())) {
            return Component.translatable("lantea.chair_gate.state." + gate.state().toLowerCase(Locale.ROOT));
        }

        // The switch covers every feed kind listed here and has no default. A kind missing from
        // these cases would not compile against this switch.
        return switch (gate.power()) {
            case CHAIR -> Component.translatable("lantea.gate_network.power.chair", Entropy.format(gate.stored(), gate.capacity()));
            case MODULE -> Component.translatable("lantea.gate_network.power.module", Entropy.format(gate.stored(), gate.capacity()));
            case HUB -> Component.translatable("lantea.gate_network.power.hub", Entropy.format(gate.stored(), gate.capacity()));
            case ASLEEP -> Component.translatable("lantea.gate_network.power.asleep");
            // Shown as a percentage. For example, 250 of 1000 gives "25.0%". Math.max(1L, …)
            // prevents division by zero when capacity is 0.
            case NODES -> Component.translatable("lantea.gate_network.power.nodes", String.format(Locale.ROOT, "%.1f%%", 100.0 * gate.stored() / Math.max(1L, gate.capacity())));
            case CRYSTAL -> Component.translatable("lantea.gate_network.power.crystal", String.format(Locale.ROOT, "%.1f%%", 100.0 * gate.stored() / Math.max(1L, gate.capacity())));
            case CAPACITOR -> Component.translatable("lantea.gate_network.power.capacitor", String.format(Locale.ROOT, "%.1f%%", 100.0 * gate.stored() / Math.max(1L, gate.capacity())));
            case NONE -> Component.translatable("lantea.gate_network.power.none");
            case CABLES -> Component.translatable("lantea.gate_network.power.cables");
            case FREE -> Component.translatable("lantea.gate_network.power.free");
        };
    }

    /**
     * The same precedence as info, so a row's text colour matches what its line says.
     */
    private static int colour(GateNetworkS2C.Gate gate) {
        if (!gate.remote().isEmpty()) {
            return OPEN;
        }

        if (!gate.state().isEmpty() && !"IDLE".equals(gate.state())) {
            return MODULE;
        }

        return switch (gate.power()) {
            case CHAIR, MODULE, HUB -> MODULE;
            case ASLEEP -> ASLEEP;
            case CABLES, FREE -> CABLES;
            case NONE -> NONE;
            case NODES, CRYSTAL, CAPACITOR -> CRYSTAL;
        };
    }

    /** One gate's dot: bright when open, pulsing while busy, dim when asleep. */
    private static void dot(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Plate plate, Vector3f at, GateNetworkS2C.Gate gate, float clock, float shown) {
        // This default dim colour is used for a gate that is idle and not asleep.
        float r = 0.42f, g = 0.46f, b = 0.52f;

        if (!gate.remote().isEmpty()) {
            r = 0.5f;
            g = 0.9f;
            b = 1.0f;
        } else if (!gate.state().isEmpty() && !"IDLE".equals(gate.state())) {
            // beat ranges from 0.10 to 1.0, a fast pulse with the channels kept in a fixed ratio.
            float beat = 0.55f + 0.45f * (float) Math.sin(clock * 9.0f);
            r = beat;
            g = 0.62f * beat;
            b = 0.2f * beat;
        } else if (gate.power() == FeedKind.ASLEEP) {
            r = 0.22f;
            g = 0.24f;
            b = 0.28f;
        }

        GalaxyHologram.quad(light, matrix, normal, at, new Vector3f(plate.right).mul(0.02f), new Vector3f(plate.up).mul(0.02f), r * shown, g * shown, b * shown);
    }

    /**
     * An elbowed line from the world to the panel's title.
     */
    private static void callout(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f eye, Plate plate,
                                Vector3f world, float shown) {
        // The line ends at the left edge, 0.10 down, level with the title.
        Vector3f end = plate.at(0.0f, TITLE_HEIGHT - 0.10f);
        // The start is offset 0.05 along right, the radius render and lantea pass to the world
        // ring, so the line leaves from the ring's edge.
        Vector3f start = new Vector3f(world).add(new Vector3f(plate.right).mul(0.05f));

        /*
         * Level runs at both ends, joined by a short step in the middle.
         */
        Vector3f bend = new Vector3f(start).lerp(end, 0.45f);
        // lerp sets all three coordinates, then y is overwritten. The first leg stays at the
        // start's height up to 45% of the way, and the last leg stays at the end's height from 55%
        // on.
        bend.y = start.y;

        Vector3f rise = new Vector3f(start).lerp(end, 0.55f);
        rise.y = end.y;

        float c = 0.55f * shown;

        segment(light, matrix, normal, eye, start, bend, c * 0.55f, c * 0.82f, c);
        segment(light, matrix, normal, eye, bend, rise, c * 0.55f, c * 0.82f, c);
        segment(light, matrix, normal, eye, rise, end, c * 0.55f, c * 0.82f, c);
    }

    /** The panel's border and the rule between its title and its rows. */
    private static void frame(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f eye, Plate plate, float height, float shown) {
        // a to d run clockwise on the panel: top-left, top-right, bottom-right, bottom-left.
        Vector3f a = plate.at(0.0f, 0.0f);
        Vector3f b = plate.at(WIDTH, 0.0f);
        Vector3f c = plate.at(WIDTH, height);
        Vector3f d = plate.at(0.0f, height);

        float s = 0.30f * shown;

        segment(light, matrix, normal, eye, a, b, s * 0.55f, s * 0.82f, s);
        segment(light, matrix, normal, eye, b, c, s * 0.55f, s * 0.82f, s);
        segment(light, matrix, normal, eye, c, d, s * 0.55f, s * 0.82f, s);
        segment(light, matrix, normal, eye, d, a, s * 0.55f, s * 0.82f, s);

        // The rule sits 0.015 above the first row and is inset 0.03 from each side. It is dimmer
        // than the border.
        segment(light, matrix, normal, eye, plate.at(0.03f, TITLE_HEIGHT - 0.015f), plate.at(WIDTH - 0.03f, TITLE_HEIGHT - 0.015f),
                s * 0.4f, s * 0.6f, s * 0.75f);
    }

    /** One double-sided ribbon along a segment, with the width vector made perpendicular to the view. */
    private static void segment(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f eye, Vector3f from, Vector3f to,
                                float r, float g, float b) {
        // across is perpendicular to both the segment and the direction to the eye, so the
        // ribbon's face turns toward the viewer. The method returns early for a zero-length
        // segment or an eye on the line.
        Vector3f across = new Vector3f(to).sub(from).cross(new Vector3f(eye).sub(from));

        if (across.lengthSquared() < 1.0e-10f) {
            return;
        }

        // Half-width is 0.0025, so each ribbon is 0.005 wide.
        across.normalize().mul(0.0025f);

        Vector3f p0 = new Vector3f(from).sub(across);
        Vector3f p1 = new Vector3f(from).add(across);
        Vector3f p2 = new Vector3f(to).add(across);
        Vector3f p3 = new Vector3f(to).sub(across);

        GalaxyHologram.flat(consumer, matrix, normal, p0, p1, p2, p3, r, g, b);
        // The same quad is drawn again with reversed winding, so the ribbon appears whichever side
        // is culled.
        GalaxyHologram.flat(consumer, matrix, normal, p3, p2, p1, p0, r, g, b);
    }

    private static void text(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Font font, Component text, Vector3f at, float scale, int colour, float alpha, boolean endsHere) {
        // A true endsHere maps to align -1, so the text ends at the anchor. false maps to 0, so it
        // starts there.
        text(pose, buffers, facing, font, text, at, scale, colour, alpha, endsHere ? -1.0f : 0.0f);
    }

    private static void text(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Font font, FormattedCharSequence text, Vector3f at, float scale, int colour, float alpha) {
        // Alpha is clamped to [0, 1] and turned into a byte, with 5 as the lowest value.
        // Minecraft's Font treats an alpha byte below 4 as fully opaque. For example, 0.5 becomes
        // 128.
        int shade = Math.max(5, Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f));

        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(facing);
        // Negating x and y flips the font's screen axes to match the rotation in Plate.facing. The
        // scale turns font pixels into plate units.
        pose.scale(-scale, -scale, scale);

        // The text is centred vertically on the anchor. shade << 24 | colour forms ARGB because
        // shift binds tighter than or. SEE_THROUGH and FULL_BRIGHT keep it visible through
        // geometry and unlit.
        font.drawInBatch(text, 0.0f, -font.lineHeight / 2.0f, shade << 24 | colour, false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** align 0 starts at the anchor, -1 ends at it; -0.5 centres. */
    private static void text(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Font font, Component text, Vector3f at, float scale, int colour, float alpha, float align) {
        int shade = Math.max(5, Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f));

        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(facing);
        pose.scale(-scale, -scale, scale);

        // The offset is in font pixels, before scaling. For a 120-pixel text, align -0.5 shifts it
        // 60 pixels back, centring it on the anchor.
        float x = align * font.width(text);

        font.drawInBatch(text, x, -font.lineHeight / 2.0f, shade << 24 | colour, false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }
}
