package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The canopy projected on the inside of the dart's bubble (client-only). It is
 * drawn only for the rider looking out in first person; the pose is queued
 * while the dart renders and drawn at {@code AFTER_WEATHER}.
 *
 * <p>Two passes share one atlas ({@code textures/entity/wraith_dart_canopy.png}):
 * SMOKE blends normally and carries the outer shell, the closure, the emblem
 * columns and the dark leaves; LIGHT blends additively and carries the inner
 * shells, the letter columns and the lit leaves.</p>
 *
 * <p>The geometry is a sphere tilted by 32° and centred at (0, 1.9, 2.03) in
 * the queued pose; points are given by a radius, a polar angle t and an
 * azimuth phi.</p>
 */
public final class DartCanopyView {

  /** One texture for all cells and shells. */
  static final ResourceLocation ATLAS = Objects.requireNonNull(ResourceLocation.tryBuild(
      "lantea", "textures/entity/wraith_dart_canopy.png"));

  /** Atlas layout: the shells use the left half … */
  private static final float SHELL_U = 0.5F, SHELL_V = 0.5F;
  /** … the letters are a row of 16 glyphs in the right half … */
  private static final float LETTER_U0 = 0.5F, LETTER_W = 1F / 32F, LETTER_H = 1F / 16F;
  /** … the 16 emblems lie below them (8 columns x 2 rows) … */
  private static final float EMBLEM_W = 1F / 16F, EMBLEM_H = 1F / 8F, EMBLEM_V0 = 1F / 16F;
  /** … then the dark leaves … */
  private static final float LEAF_V0 = 5F / 16F;
  /** … and their lit twins. */
  private static final float LEAF_LIGHT_V0 = 7F / 16F;
  private static final int LETTERS = 16, EMBLEMS = 16;

  /** Tilt of the sphere around X. */
  private static final double TILT = Math.toRadians(32.0);
  /** Centre of the sphere in the queued pose. */
  private static final double CENTRE_Y = 1.9;
  private static final double CENTRE_Z = 2.0300000000000002;
  /** Radius of the SMOKE shell. */
  private static final double OUTER = 1.1;
  /** Radius of the LIGHT shells. */
  private static final double INNER = 0.902;
  /** Extent of the shell: t up to about 0.92π, phi within about ±0.86π. */
  private static final double T_MOST = 2.8902652413026098;
  private static final double PHI_MOST = 2.701769682087222;
  private static final int RINGS = 40, SEGMENTS = 72;
  /** Texture pixels per half turn of the sphere; cell sizes and steps are measured in it. */
  private static final double PREVIEW_TH = 24.0 * 64.0;
  /** Alpha of the SMOKE shell and the colour boost applied to every vertex. */
  private static final float DENSITY = 0.95F, STRENGTH = 1.05F;

  /**
   * Both layouts are built once at class load and never change, so every frame draws the same
   * layout.
   */
  private static final List<Column> COLUMNS = columns();
  private static final List<Leaf> LEAVES = leaves();
  /** Pose snapshot queued by the dart renderer, drawn and cleared at the next level stage. */
  @Nullable private static PoseStack.Pose pending;

  private DartCanopyView() {
  }

  /**
   * True only when the rider is the local player, the camera is on them and
   * the view is first person.
   */
  public static boolean seenFrom(Entity rider) {
    Minecraft mc = Minecraft.getInstance();
    return rider == mc.player
        && mc.getCameraEntity() == rider
        && mc.options.getCameraType().isFirstPerson();
  }

  /** Copies the pose so it survives until the level stage draws it. */
  static void queue(PoseStack.Pose pose) {
    PoseStack kept = new PoseStack();
    kept.last().pose().set(pose.pose());
    kept.last().normal().set(pose.normal());
    // The matrices are copied into a fresh stack, so later pushes and pops on the renderer's own
    // stack cannot change the queued pose. Only the latest pose is kept: a second call before the
    // stage replaces the first.
    pending = kept.last();
  }

  public static void onRenderLevel(RenderLevelStageEvent event) {
    // The event fires once per level stage each frame, so the canopy is drawn only at
    // AFTER_WEATHER.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
      return;
    }
    // The pose is taken and cleared before any check, so it is drawn at most once. A frame in
    // which the dart queues no pose draws no canopy.
    PoseStack.Pose pose = pending;
    pending = null;
    Minecraft mc = Minecraft.getInstance();
    if (pose == null || mc.level == null) {
      return;
    }
    float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    // Game ticks run at 20 per second; e.g. game time 200 with partial tick 0.5 gives 10.025 s.
    // The value is kept in double precision for the scrolling below.
    double seconds = ((double) mc.level.getGameTime() + pt) / 20.0;

    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

    // pass 1 — outer shell, closure, emblems and dark leaves with normal blending
    VertexConsumer haze = buffers.getBuffer(Types.SMOKE.apply(ATLAS));
    shell(haze, pose, OUTER, 0.0F, 1.0F, DENSITY);
    closure(haze, pose);
    for (Column c : COLUMNS) {
      if (c.emblem) {
        c.draw(haze, pose, seconds);
      }
    }
    for (Leaf leaf : LEAVES) {
      leaf.dark(haze, pose, seconds);
    }
    // SMOKE is flushed before LIGHT opens, which puts the additive pass on top. Types memoizes per
    // texture, so apply(ATLAS) returns the same type that getBuffer opened.
    buffers.endBatch(Types.SMOKE.apply(ATLAS));

    // pass 2 — inner shells, letters and lit leaves, added on top
    VertexConsumer glow = buffers.getBuffer(Types.LIGHT.apply(ATLAS));
    shell(glow, pose, INNER, SHELL_V, 1.0F, 1.0F);
    // This second inner shell uses the same quads. vertex() caps the first shell at colour 1.0, so
    // this one adds back the part of the boost the cap cut off: 0.05 × 1.05 ≈ 0.053, added on top.
    shell(glow, pose, INNER, SHELL_V, STRENGTH - 1.0F, 1.0F);
    for (Column c : COLUMNS) {
      if (!c.emblem) {
        c.draw(glow, pose, seconds);
      }
    }
    for (Leaf leaf : LEAVES) {
      leaf.light(glow, pose, seconds);
    }
    buffers.endBatch(Types.LIGHT.apply(ATLAS));
  }

  /**
   * Point on the tilted sphere of radius {@code rd} at (t, phi). Writes
   * {x, y, z} into {@code out} instead of allocating per vertex.
   */
  private static void at(double rd, double t, double phi, float[] out) {
    // Only cos is scaled by the radius here; sin is scaled in ax and az. After the tilt around X,
    // the pole at radius OUTER lands at y ≈ 1.9 − 1.1·0.53 ≈ 1.32 and z ≈ 2.03 − 1.1·0.85 ≈ 1.10.
    double sin = Math.sin(t), cos = Math.cos(t) * rd;
    double ax = sin * Math.cos(phi) * rd;
    double az = sin * Math.sin(phi) * rd;
    double c = Math.cos(TILT), s = Math.sin(TILT);
    out[0] = (float) az;
    out[1] = (float) (CENTRE_Y - cos * s + ax * c);
    out[2] = (float) (CENTRE_Z - cos * c - ax * s);
  }

  /**
   * Shell band from the pole to {@code T_MOST}, phi within ±{@code PHI_MOST};
   * the texture maps linearly in t and phi, {@code v0} picks the atlas row.
   */
  private static void shell(VertexConsumer buf, PoseStack.Pose pose,
      double radius, float v0, float bright, float alpha) {
    float[] xyz = new float[3];
    // 40 rings × 72 segments give 2880 quads per shell.
    for (int ti = 0; ti < RINGS; ti++) {
      double t0 = T_MOST * ti / RINGS, t1 = T_MOST * (ti + 1) / RINGS;
      for (int fi = 0; fi < SEGMENTS; fi++) {
        double p0 = -PHI_MOST + 2.0 * PHI_MOST * fi / SEGMENTS;
        double p1 = -PHI_MOST + 2.0 * PHI_MOST * (fi + 1) / SEGMENTS;
        vertex(buf, pose, xyz, radius, t0, p0, shellU(p0), v0 + shellV(t0), bright, alpha);
        vertex(buf, pose, xyz, radius, t0, p1, shellU(p1), v0 + shellV(t0), bright, alpha);
        vertex(buf, pose, xyz, radius, t1, p1, shellU(p1), v0 + shellV(t1), bright, alpha);
        vertex(buf, pose, xyz, radius, t1, p0, shellU(p0), v0 + shellV(t1), bright, alpha);
      }
    }
  }

  /** Flank wedges closing the gap behind the shell, fading in between their FROM and FULL angles. */
  private static final double WEDGE_FROM = 0.75 * Math.PI, WEDGE_FULL = 0.90 * Math.PI,
      WEDGE_T_FROM = 0.35 * Math.PI, WEDGE_T_FULL = 0.50 * Math.PI,
      // bottom cap, fading in between CAP_FROM and CAP_FULL
      CAP_FROM = 0.80 * Math.PI, CAP_FULL = 0.90 * Math.PI, CAP_SPREAD = 0.32;
  private static final int CLOSE_SEGMENTS = 12;

  private static void closure(VertexConsumer buf, PoseStack.Pose pose) {
    float[] xyz = new float[3];
    // flank wedges on both sides, phi from WEDGE_FROM to π, t from WEDGE_T_FROM to T_MOST
    for (int ti = 0; ti < RINGS; ti++) {
      double t0 = WEDGE_T_FROM + (T_MOST - WEDGE_T_FROM) * ti / RINGS;
      double t1 = WEDGE_T_FROM + (T_MOST - WEDGE_T_FROM) * (ti + 1) / RINGS;
      for (int sign = -1; sign <= 1; sign += 2) {
        for (int k = 0; k < CLOSE_SEGMENTS; k++) {
          // The wedges cover |phi| from 0.75π to π and overlap the shell edge at about 0.86π, so
          // that edge lies inside their fade-in.
          double p0 = sign * (WEDGE_FROM + (Math.PI - WEDGE_FROM) * k / CLOSE_SEGMENTS);
          double p1 = sign * (WEDGE_FROM + (Math.PI - WEDGE_FROM) * (k + 1) / CLOSE_SEGMENTS);
          wedge(buf, pose, xyz, t0, p0);
          wedge(buf, pose, xyz, t0, p1);
          wedge(buf, pose, xyz, t1, p1);
          wedge(buf, pose, xyz, t1, p0);
        }
      }
    }
    // bottom cap, t from CAP_FROM to π
    int capRings = 10;
    // The cap starts at 0.8π, before T_MOST (about 0.92π), so it overlaps the shell rim while it
    // fades in.
    for (int ti = 0; ti < capRings; ti++) {
      double t0 = CAP_FROM + (Math.PI - CAP_FROM) * ti / capRings;
      double t1 = CAP_FROM + (Math.PI - CAP_FROM) * (ti + 1) / capRings;
      for (int fi = 0; fi < SEGMENTS; fi++) {
        double p0 = -Math.PI + 2.0 * Math.PI * fi / SEGMENTS;
        double p1 = -Math.PI + 2.0 * Math.PI * (fi + 1) / SEGMENTS;
        cap(buf, pose, xyz, t0, p0);
        cap(buf, pose, xyz, t0, p1);
        cap(buf, pose, xyz, t1, p1);
        cap(buf, pose, xyz, t1, p0);
      }
    }
  }

  /** One flank-wedge vertex: the texturing uses the mirrored phi, the fade the real one. */
  private static void wedge(VertexConsumer buf, PoseStack.Pose pose, float[] xyz, double t, double phi) {
    // Mirroring maps e.g. phi = 0.9π onto 0.1π, so the wedges reuse the texture near the front of
    // the shell.
    double mirrored = Math.copySign(Math.PI - Math.abs(phi), phi);
    // Alpha is 0 at |phi| = 0.75π or at t = 0.35π. It reaches DENSITY once |phi| ≥ 0.9π and t ≥
    // 0.5π.
    float a = (float) (DENSITY * smooth((Math.abs(phi) - WEDGE_FROM)
        / (WEDGE_FULL - WEDGE_FROM)) * smooth((t - WEDGE_T_FROM) / (WEDGE_T_FULL - WEDGE_T_FROM)));
    vertex(buf, pose, xyz, OUTER, t, phi, shellU(mirrored), shellV(t), 1.0F, a);
  }

  /** One bottom-cap vertex, textured from a disc around the middle of the shell area. */
  private static void cap(VertexConsumer buf, PoseStack.Pose pose, float[] xyz, double t, double phi) {
    double sin = Math.sin(t);
    // The disc is centred at (0.25, 0.25), the middle of the outer-shell quadrant. Its radius is 0
    // at t = π and about 0.32 · 0.59 · 0.5 ≈ 0.094 at t = 0.8π.
    float u = (float) ((0.5 + CAP_SPREAD * sin * Math.sin(phi)) * 0.5);
    float v = (float) ((0.5 + CAP_SPREAD * sin * Math.cos(phi)) * 0.5);
    float a = (float) (DENSITY * smooth((t - CAP_FROM) / (CAP_FULL - CAP_FROM)));
    vertex(buf, pose, xyz, OUTER, t, phi, u, v, 1.0F, a);
  }

  private static double smooth(double x) {
    double k = clamp01(x);
    // This is smoothstep: 0 for x ≤ 0, 1 for x ≥ 1, 0.5 at x = 0.5, with zero slope at both ends.
    return k * k * (3.0 - 2.0 * k);
  }

  /** Maps phi in ±π onto the left half of the atlas. */
  private static float shellU(double phi) {
    // −π maps to u 0 and π to u 0.5; the shell's ±PHI_MOST span uses about 0.035 to 0.465.
    return (float) ((phi + Math.PI) / (2.0 * Math.PI)) * 0.5F;
  }

  private static float shellV(double t) {
    // t in 0..π onto half the atlas height
    return (float) (t / Math.PI) * 0.5F;
  }

  /** A texture cell centred at (radius, t, phi), {@code px} texture pixels wide in both angles. */
  private static void cell(VertexConsumer buf, PoseStack.Pose pose,
      double radius, double t, double phi, double px,
      float u0, float v0, float uw, float vh, float bright, float alpha) {
    // h is half the cell's angular size, with PREVIEW_TH pixels spanning π. E.g. a size-40 letter
    // passes px = 40 · 64/44 ≈ 58.2, so h ≈ 58.2/1536 · π/2 ≈ 0.060 rad. The same h is used for t
    // and phi, so cells are narrower on the surface where sin t is small.
    double h = px / PREVIEW_TH * Math.PI * 0.5;
    float[] xyz = new float[3];
    vertex(buf, pose, xyz, radius, t - h, phi - h, u0, v0, bright, alpha);
    vertex(buf, pose, xyz, radius, t - h, phi + h, u0 + uw, v0, bright, alpha);
    vertex(buf, pose, xyz, radius, t + h, phi + h, u0 + uw, v0 + vh, bright, alpha);
    vertex(buf, pose, xyz, radius, t + h, phi - h, u0, v0 + vh, bright, alpha);
  }

  private static void vertex(VertexConsumer buf, PoseStack.Pose pose, float[] xyz,
      double radius, double t, double phi, float u, float v, float bright, float alpha) {
    at(radius, t, phi, xyz);
    buf.addVertex(pose, xyz[0], xyz[1], xyz[2])
        .setColor(Math.min(1.0F, bright * STRENGTH), Math.min(1.0F, bright * STRENGTH),
            Math.min(1.0F, bright * STRENGTH), Math.min(1.0F, alpha * STRENGTH))
        .setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(LightTexture.FULL_BRIGHT)
        // constant up normal
        .setNormal(pose, 0.0F, 1.0F, 0.0F);
  }

  private static double clamp01(double x) {
    return x < 0 ? 0 : Math.min(x, 1);
  }

  /** Fade-in just after row 0, fade-out just before row 0.8. */
  private static double fade(double row) {
    // fade(0) is 0; it rises to 1 at row 0.06, holds until 0.70 and falls to 0 at 0.80. Rows
    // outside 0..0.8 give 0.
    return clamp01(row / 0.06) * clamp01((0.80 - row) / 0.10);
  }

  // ---- layouts (deterministic from fixed seeds) ----

  private static List<Column> columns() {
    // With a fixed seed every session gets the same layout. Each call below consumes the sequence
    // in order, so adding, removing or reordering a call changes every column after it, including
    // both emblems.
    Random rng = new Random(0x53A);
    List<Column> out = new ArrayList<>();
    // letter columns in pairs mirrored around u 0.5, slightly jittered
    double[] off = {0.03, 0.06, 0.09, 0.12, 0.155, 0.19, 0.23, 0.27, 0.31, 0.36};
    double[] sizes = {40, 46, 52};
    for (double d : off) {
      for (int s = -1; s <= 1; s += 2) {
        // This makes 20 letter columns at u = 0.5 ± 0.03…0.36 with up to ±0.006 jitter, i.e. phi
        // within about ±0.73π, inside PHI_MOST.
        double u = 0.5 + s * d + (rng.nextDouble() - 0.5) * 0.012;
        double size = sizes[rng.nextInt(sizes.length)];
        // About one column in five is soft, with its alpha scaled by 0.6.
        boolean soft = rng.nextInt(5) == 0;
        double speed = 0.09 + rng.nextDouble() * 0.07;
        double alpha = (0.70 + rng.nextDouble() * 0.25) * (soft ? 0.6 : 1.0);
        out.add(new Column(false, u, size, speed, alpha, rng.nextInt(LETTERS)));
      }
    }
    // two emblem columns right beside u 0.5
    out.add(new Column(true, 0.488, 96, 0.060, 0.80, rng.nextInt(EMBLEMS)));
    out.add(new Column(true, 0.512, 96, 0.060, 0.80, rng.nextInt(EMBLEMS)));
    return List.copyOf(out);
  }

  private static List<Leaf> leaves() {
    // Each leaf uses the atlas cell at LETTER_U0 + index/16. Eight cells fit in the right half, so
    // an index of eight or more would fall past u 1.
    Random rng = new Random(42L);
    List<Leaf> out = new ArrayList<>();
    for (int i = 0; i < 6; i++) {
      double size = 90 + rng.nextDouble() * 40;
      double u = 0.360 + rng.nextDouble() * 0.090;
      double row = 0.30 + rng.nextDouble() * 0.45;
      double blink = 4.0 + rng.nextDouble() * 3.0;
      out.add(new Leaf(i, size, u, row, blink));
    }
    return List.copyOf(out);
  }

  /** A vertical strip of scrolling glyphs at azimuth {@code u}. */
  private record Column(boolean emblem, double u, double size, double speed, double alpha, int first) {

    void draw(VertexConsumer buf, PoseStack.Pose pose, double seconds) {
      // Slot spacing in pixels is 1.5× the size for emblems and 1.1× for letters, and step is that
      // spacing in row units. E.g. size 40 gives 44/1536 ≈ 0.0286, so n = 27 + 2 = 29 slots.
      double own = size * (emblem ? 1.5 : 1.1);
      double step = own / PREVIEW_TH;
      double travel = speed * seconds;
      // A glyph keeps its slot while it scrolls. firstSlot's row lies in [0.80, 0.80 + step), and
      // each following slot is one step lower.
      long firstSlot = (long) Math.floor(travel / step);
      int n = (int) (0.80 / step) + 2;
      double phi = u * 2.0 * Math.PI - Math.PI;
      for (int i = 0; i < n; i++) {
        long slot = firstSlot + i;
        double row = 0.80 - (slot * step - travel);
        // only rows within the visible band
        if (row < 0 || row > 0.80) {
          continue;
        }
        // Each glyph changes every 0.6 s, with slots offset by (slot % 5) · 0.21 s. floorMod keeps
        // the index in range even for negative sums.
        int glyph = Math.floorMod(first + slot * 7
            + (long) Math.floor((seconds + slot % 5 * 0.21) / 0.6), emblem ? EMBLEMS : LETTERS);
        // per-slot flicker so neighbouring glyphs don't pulse together
        double flick = 0.78 + 0.22 * Math.sin(seconds * (5.0 + Math.floorMod(slot, 7))
            + slot * 1.7);
        float a = (float) (alpha * DartCanopyView.fade(row) * flick);
        double t = row * Math.PI;
        // Emblems blend normally, so their fade goes into alpha. Letters blend additively, so the
        // fade goes into brightness and alpha stays at 1.
        if (emblem) {
          float u0 = LETTER_U0 + (glyph % 8) * EMBLEM_W;
          // glyph / 8 picks one of the two emblem rows, glyph % 8 the column.
          float v0 = EMBLEM_V0 + (glyph / 8) * EMBLEM_H;
          DartCanopyView.cell(buf, pose, 1.0835000000000001, t, phi, size * 128.0 / 100.0,
              u0, v0, EMBLEM_W, EMBLEM_H, 1.0F, a * DENSITY);
        } else {
          DartCanopyView.cell(buf, pose, INNER, t, phi, size * 64.0 / 44.0,
              LETTER_U0 + glyph * LETTER_W, 0.0F, LETTER_W, LETTER_H, a, 1.0F);
        }
      }
    }
  }

  /** A single drifting leaf, drawn dark on pass 1 and lit on pass 2. */
  private record Leaf(int index, double size, double u, double row, double blink) {

    double rowAt(double seconds) {
      // slow drift, wrapped into 0..0.8
      double at = (row - seconds * 0.08) % 0.80;
      return at < 0 ? at + 0.80 : at;
    }

    void dark(VertexConsumer buf, PoseStack.Pose pose, double seconds) {
      double at = rowAt(seconds);
      DartCanopyView.cell(buf, pose, 1.078, at * Math.PI,
          u * 2.0 * Math.PI - Math.PI, size * 128.0 / 88.0,
          LETTER_U0 + index * EMBLEM_W, LEAF_V0, EMBLEM_W, EMBLEM_H,
          1.0F, (float) (0.9 * DartCanopyView.fade(at)));
    }

    /** Blinks between two brightness levels, phase-shifted per leaf. */
    void light(VertexConsumer buf, PoseStack.Pose pose, double seconds) {
      double at = rowAt(seconds);
      // Brightness is 1.0 while sin > −0.2 and 0.55 otherwise, so a leaf is bright for about 56%
      // of each cycle; index shifts the phase.
      double on = 0.55 + (Math.sin(seconds * blink + index) > -0.2 ? 0.45 : 0.0);
      DartCanopyView.cell(buf, pose, INNER, at * Math.PI,
          u * 2.0 * Math.PI - Math.PI, size * 128.0 / 88.0,
          LETTER_U0 + index * EMBLEM_W, LEAF_LIGHT_V0, EMBLEM_W, EMBLEM_H,
          (float) (on * DartCanopyView.fade(at)), 1.0F);
    }
  }

  /**
   * Render types for both passes: eyes shader, no culling, colour-only
   * writes; they differ in name and blending.
   */
  private static final class Types extends RenderType {
    /** Pass 1: normal translucent blending. */
    static final Function<ResourceLocation, RenderType> SMOKE = Util.memoize(texture -> create(
        "lantea_dart_canopy_smoke", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
        65536, false, false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_EYES_SHADER)
            .setTextureState(new TextureStateShard(texture, true, false))
            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
            .setCullState(NO_CULL)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(false)));

    /** Pass 2: additive blending. */
    static final Function<ResourceLocation, RenderType> LIGHT = Util.memoize(texture -> create(
        "lantea_dart_canopy_light", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
        65536, false, false,
        CompositeState.builder()
            .setShaderState(RENDERTYPE_EYES_SHADER)
            .setTextureState(new TextureStateShard(texture, true, false))
            .setTransparencyState(ADDITIVE_TRANSPARENCY)
            .setCullState(NO_CULL)
            .setWriteMaskState(COLOR_WRITE)
            .createCompositeState(false)));

    // Never instantiated: the subclass only gives access to create() and the protected shards.
    @SuppressWarnings("unused")
    private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
        boolean crumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
      super(name, format, mode, bufferSize, crumbling, sortOnUpload, setup, clear);
    }
  }
}
