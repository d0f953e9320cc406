/*
 * Draws a timed hologram scene for seconds 0 to 47. First a chart of nuclide points flies out of
 * the crystal while the view glides towards Z = 114, N = 184. Then a packed nucleus is built
 * there, compared with calcium and uranium, and shown shrinking into a lattice with energy
 * streams. Finally it shakes, splits and falls into the crystal. The render method builds a View
 * for the moment, calls chart, then draws rings, lattice, haze, simple and naquadah, and draws the
 * collected Labels and the caption last. The chart rows are fixed once at class load, while the
 * nuclei are packed off-thread and are skipped until that work has finished.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.BridgeShow;
import io.github.branelia.lantea.core.chair.NaquadahShow;
import io.github.branelia.lantea.core.chair.NucleusPacking;
import io.github.branelia.lantea.core.chair.StarMapTiming;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The naquadah chapter: a chart of nuclides, the naquadah nucleus, and its comparison
 * with calcium and uranium.
 */
final class NaquadahHologram {

	// Where the whole scene is anchored.
	private static final Vector3f CENTRE = new Vector3f(0.0F, 2.85F, -1.25F);

	/**
	 * Applied in View.place to the view-relative position, after the sway and tilt and before
	 * CENTRE is added.
	 */
	private static final float SCALE = 0.9F;

	// The chart leans back by this much so it is read from above.
	private static final float TILT = (float) Math.toRadians(32.0);

	/**
	 * Turns a row's ground plus risen island value into a vertical offset on the chart.
	 */
	private static final float HEIGHT = 0.55F;

	// Points fade out beyond this distance from the view centre, over this edge.
	private static final float VIEW_RADIUS = 1.7F;
	/**
	 * Together with VIEW_RADIUS, this feeds View.fade, where the distance is measured after
	 * multiplying by the zoom.
	 */
	private static final float VIEW_EDGE = 0.4F;

	/**
	 * Both textures live in the "lantea" namespace; requireNonNull turns an invalid path into an
	 * exception while the class loads.
	 */
	private static final ResourceLocation PROTON = texture("textures/misc/nucleon_proton.png");
	private static final ResourceLocation NEUTRON = texture("textures/misc/nucleon_neutron.png");
	/**
	 * The naquadah nucleus is scaled so that its outermost nucleon sits this far from its middle
	 * (spacing = NUCLEUS_RADIUS / reach).
	 */
	private static final float NUCLEUS_RADIUS = 0.4F;

	// The comparison nuclides are drawn smaller.
	private static final float COMPARED = 0.6F;

	/**
	 * Wrap width in font units, passed to Font.split for the caption text.
	 */
	private static final float CAPTION_WIDTH = 200.0F;
	/**
	 * World units per font unit for labels; caption titles use 1.4 times this.
	 */
	private static final float TEXT_SCALE = 0.0045F;

	// One row per shown nuclide: position, ground, island, jitter, delay and a sea flag.
	private static final float[][] CHART = chart();
	// Indices of the sea rows, used for the bursts.
	private static final int[] SEA = sea();

	// The chart position of Z = 114, N = 184.
	private static final float[] NAQUADAH = {x(114), depth(184)};

	/** Proton number to the chart's horizontal axis. */
	private static float x(int protons) {
		// Maps Z from 0 to 130 onto -1.3 to 1.3; for example, Z = 65 lands at 0.
		return protons / 130.0F * 2.6F - 1.3F;
	}

	/**
	 * Maps N from 0 to 230 onto -1 to 1; for example, N = 184 gives 0.6.
	 */
	private static float depth(int neutrons) {
		return neutrons / 230.0F * 2.0F - 1.0F;
	}

	/**
	 * Holds the three packed nuclei that the scene needs, built together in one background task.
	 */
	private record Nuclei(Nuclei.Nucleus naquadah, Nuclei.Nucleus calcium,
						   Nuclei.Nucleus uranium) {

		/**
		 * Runs on the common pool through NUCLEI, never on the render thread.
		 */
		static Nuclei build() {
			return new Nuclei(
					Nucleus.of(114, 184),
					Nucleus.of(20, 20),
					Nucleus.of(92, 146));
		}

		/** Kept around the points it was packed from, and how far out they reach. */
		private record Nucleus(Vector3f[] places, boolean[] protons, float[] phases,
								float reach) {

			/**
			 * The seed depends only on Z and N (114, 184 gives 114184), so each nucleus is packed
			 * the same way on every run. The proton flags come from the same seed and are read by
			 * the same index as places.
			 */
			static Nucleus of(int protons, int neutrons) {
				long seed = protons * 1000L + neutrons;
				double[][] packed = NucleusPacking.pack(protons + neutrons, seed);
				Vector3f[] places = new Vector3f[packed.length];
				float[] phases = new float[packed.length];
				// Reach is the largest distance of any packed point from the origin, and render
				// divides by it to size the nucleus.
				float reach = 0.0F;
				for (int i = 0; i < packed.length; i++) {
					places[i] = new Vector3f((float) packed[i][0], (float) packed[i][1],
							(float) packed[i][2]);
					// Per-nucleon phase in [0, 1]; naquadah uses it to stagger arrivals, and both
					// drawers use it to offset trembling.
					phases[i] = hash(i * 5 + 3);
					reach = Math.max(reach, places[i].length());
				}
				return new Nucleus(places, NucleusPacking.protons(protons, neutrons, seed),
						phases, reach);
			}
		}

	}

	/**
	 * render reads this with getNow(null), so frames before packing finishes draw no nuclei. If
	 * build threw, getNow would throw a CompletionException on every frame.
	 */
	private static final CompletableFuture<Nuclei> NUCLEI =
			CompletableFuture.supplyAsync(Nuclei::build);

	private NaquadahHologram() {
	}

	private static ResourceLocation texture(String path) {
		return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
	}

	/**
	 * Tries Z 1 to 130 against every even N from 0 to 230 and keeps only the pairs
	 * NaquadahShow.shown accepts. The result holds one row per kept pair.
	 */
	private static float[][] chart() {
		List<float[]> points = new ArrayList<>();
		for (int z = 1; z <= 130; z++) {
			for (int n = 0; n <= 230; n += 2) {
				if (!NaquadahShow.shown(z, n)) {
					continue;
				}
				float px = x(z);
				float pd = depth(n);
				float ground = (float) NaquadahShow.ground(z, n);
				float island = (float) NaquadahShow.island(z, n);
				// Hashing z * 977 + n gives each nuclide a stable jitter in [0, 1].
				float jitter = hash(z * 977 + n);
				// Points appear outwards from the chart's centre, with a little jitter.
				float radius = Math.min(1.0F, (float) Math.hypot(px, pd) / 1.6F);
				// Radius is capped at 1, so delay never exceeds 1.6 s. For naquadah, hypot(0.98,
				// 0.6) / 1.6 ≈ 0.718, and 0.718^0.8 ≈ 0.767, giving a delay of about 1.07 s plus
				// up to 0.2 s of jitter.
				float delay = 1.4F * (float) Math.pow(radius, 0.8) + 0.2F * jitter;
				// Flat ground beyond Z = 93 counts as the sea.
				boolean sea = z > 93 && ground < 0.05F && island < 0.05F;
				points.add(new float[]{px, pd, ground, island, jitter, delay, sea ? 1.0F : 0.0F});
			}
		}
		return points.toArray(new float[0][]);
	}

	/**
	 * Collects the indices of rows whose sea column is 1, so the bursts can pick sea points
	 * directly.
	 */
	private static int[] sea() {
		return IntStream.range(0, CHART.length)
				.filter(i -> CHART[i][6] > 0.0F)
				.toArray();
	}

	/**
	 * Where the chart is looked at from: a centre that flies towards the naquadah, a
	 * height, a zoom and a slow sway.
	 */
	private record View(float x, float depth, float height, float zoom, float sway) {

		/**
		 * A flight value moves the centre from (0, -0.05) to the naquadah point. The height lerps
		 * from 0.08 towards 0.18 with flight, then towards 0.34 by the ramp that starts at 18 s
		 * over 6 s. The sway swings 0.22 rad with a period of about 48 s.
		 */
		static View at(double t) {
			float flight = (float) NaquadahShow.flight(t);
			float closer = smooth((t - 18.0) / 6.0);
			float height = lerp(lerp(0.08F, 0.18F, flight), 0.34F, closer);
			return new View(lerp(0.0F, NAQUADAH[0], flight), lerp(-0.05F, NAQUADAH[1], flight),
					height, (float) NaquadahShow.zoom(t), 0.22F * (float) Math.sin(t * 0.13));
		}

		/** 1: comfortably on screen. 0: far off to one side, or gone. */
		float fade(float px, float pd) {
			// The distance is multiplied by zoom, so zooming in pushes far points past VIEW_RADIUS
			// and fades them out.
			float r = (float) Math.hypot(px - x, pd - depth) * zoom;
			return 1.0F - smooth((r - VIEW_RADIUS) / VIEW_EDGE);
		}

		/**
		 * A point at this view's own centre and height maps to zero locally and so lands exactly
		 * on CENTRE.
		 */
		Vector3f place(float px, float height, float pd) {
			// Relative to the view centre, scaled by the zoom.
			float lx = (px - x) * zoom;
			float ly = (height - this.height) * zoom;
			float ld = (pd - depth) * zoom;
			// A slow sway about the vertical.
			float cos = (float) Math.cos(sway);
			float sin = (float) Math.sin(sway);
			float tx = lx * cos - ld * sin;
			float td = lx * sin + ld * cos;
			// Tilted back so the chart is read from above.
			float tc = (float) Math.cos(TILT);
			float ts = (float) Math.sin(TILT);
			// This rotates about the horizontal axis by TILT (32°), mixing height into the
			// vertical and depth axes.
			float wy = ly * tc + td * ts;
			float wd = -ly * ts + td * tc;
			// Depth is mirrored.
			return new Vector3f(tx, wy, -wd).mul(SCALE).add(CENTRE);
		}
	}

	// -------------------------------------------------------------- entry

	static void render(PoseStack pose, MultiBufferSource buffers, float seconds, float clock,
					   Vector3f left, Vector3f up, Quaternionf facing) {
		// Outside 0 to 47 s, nothing is drawn at all.
		if (seconds < 0.0F || seconds > 47.0) {
			return;
		}
		double t = seconds;
		Matrix4f matrix = pose.last().pose();
		Matrix3f normal = pose.last().normal();
		View view = View.at(t);
		// On the way out everything dissolves as one.
		float vanish = 1.0F - smooth((t - 45.6) / 1.2);
		// The chart fades out from 24.2 s while the nucleus takes over.
		float chartShown = 1.0F - smooth((t - 24.2) / 2.2);
		// Markers grow with the zoom, but more slowly.
		float grow = (float) Math.sqrt(view.zoom());
		List<Label> labels = new ArrayList<>();
		// This one emissive buffer is shared by far stars, chart markers, rings and lattice.
		VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
		BridgeHologram.farStars(light, matrix, normal, clock,
				smooth(t / 1.5) * vanish, left, up);

		if (chartShown > 0.0F) {
			chart(light, matrix, normal, view, t, chartShown, grow, left, up, labels);
		}

		// Stays null until the background packing completes; every nucleus block below checks for
		// that.
		Nuclei nuclei = NUCLEI.getNow(null);
		float nucleusShown = (float) NaquadahShow.nucleus(t);

		// ----------------------------------------------- the atom and its neighbours

		Vector3f middle = new Vector3f(up).mul(0.05F).add(CENTRE);
		Vector3f right = new Vector3f(left).negate();

		// Uses the view at the fixed moment 24.6 s, not the current one, so the nucleus always
		// grows from one point on the chart's peak.
		Vector3f peak = View.at(24.6).place(NAQUADAH[0], 0.429F, NAQUADAH[1]);
		// The first ramp shrinks the nucleus by up to 0.62 around 31.4 s for the lattice, and the
		// second adds the same 0.62 back around 38.1 s.
		float shrink = 1.0F - 0.62F * smooth((t - 31.4) / 1.2)
				+ 0.62F * smooth((t - 38.1) / 1.2);
		// The lattice shows from 31.8 to 37.6 s, energy from 32.6 to 37.3 s inside it, and the
		// shells from 26.4 to 31.2 s.
		float lattice = smooth((t - 31.8) / 1.0) * (1.0F - smooth((t - 37.6) / 0.8));
		float energy = smooth((t - 32.6) / 0.8) * (1.0F - smooth((t - 37.3) / 0.6));
		float shells = smooth((t - 26.4) / 1.0) * (1.0F - smooth((t - 31.2) / 0.8));

		if (t >= 24.0 && nuclei != null) {
			if (shells > 0.0F) {
				// Three rings with radii of 0.5, 0.79 and 1.08 of the nucleus radius, each
				// starting 0.25 s after the one before. Even rings turn forwards and odd rings
				// turn backwards.
				for (int k = 0; k < 3; k++) {
					// Clamping at 0 keeps the overshoot from going negative before a ring starts,
					// so ring() returns early for it.
					float reach = (float) Math.max(0.0,
							StarMapTiming.overshoot((t - 26.4 - k * 0.25) / 0.9));
					ring(light, matrix, normal, middle,
							NUCLEUS_RADIUS * shrink * (0.5F + 0.29F * k) * reach,
							k * 0.6F + (k % 2 == 0 ? 1.0F : -1.0F) * seconds * 0.05F, left, up,
							shells * 0.55F);
				}
			}
			if (lattice > 0.0F) {
				lattice(light, matrix, normal, middle, t, clock, lattice, energy, left, up);
			}
		}

		VertexConsumer haze = LiveBuffer.of(buffers, RenderType.eyes(AtomHologram.HAZE));
		float unstable = (float) NaquadahShow.unstable(t);

		float split = (float) Math.max(0.0, t - 42.4);
		float fall = smooth((t - 44.4) / 1.7);
		if (t >= 24.0 && nuclei != null) {
			// The halo fades in at 25 s, snaps off at the 42.4 s split and shrinks out with the
			// fall. Its colour moves from green towards violet as instability rises.
			float halo = smooth((t - 25.0) / 1.5) * (1.0F - fall) * (1.0F - smooth((t - 42.4) / 0.4)) * 0.3F;
			BridgeHologram.spot(haze, matrix, normal, middle, NUCLEUS_RADIUS * shrink * 2.4F, left, up,
					halo * lerp(0.35F, 0.6F, unstable),
					halo * lerp(1.0F, 0.35F, unstable),
					halo * lerp(0.6F, 1.0F, unstable));
			if (lattice > 0.0F) {
				for (int k = 0; k < 6; k++) {
					BridgeHologram.spot(haze, matrix, normal, neighbour(middle, k, t, left, up),
							0.14F, left, up, 0.15F * lattice, 0.4F * lattice, 0.25F * lattice);
				}
				// The pulse varies between 0.8 and 1.0 of energy, at 8 rad per clock unit.
				float pulse = energy * (0.9F + 0.1F * (float) Math.sin(clock * 8.0F));
				BridgeHologram.spot(haze, matrix, normal, middle, 0.3F, left, up,
						0.5F * pulse, 0.3F * pulse, 0.08F * pulse);
			}
			// A fading flash while the nucleus splits.
			if (split > 0.0F && split < 1.2F) {
				float flash = 1.0F - split / 1.2F;
				BridgeHologram.spot(haze, matrix, normal, middle, NUCLEUS_RADIUS * (1.0F + split * 3.0F), left, up,
						0.8F * flash, 0.75F * flash, 0.9F * flash);
				BridgeHologram.spot(haze, matrix, normal, middle, NUCLEUS_RADIUS * (1.5F + split * 5.0F), left, up,
						0.4F * flash, 0.2F * flash, 0.55F * flash);
			}
		}

		if (t >= 24.0 && nuclei != null) {
			// A fixed 0.35 rad lean plus a turn of 0.35 rad per second, shared by all three nuclei
			// so they rotate together.
			Matrix3f spin = new Matrix3f().rotateX(0.35F).rotateY(seconds * 0.35F);
			// Calcium and uranium reuse naquadah's spacing, shrunk by COMPARED, so their sizes
			// stay in true proportion to it.
			float spacing = NUCLEUS_RADIUS / nuclei.naquadah().reach();
			float compared = smooth((t - 26.6) / 0.8)
					* (1.0F - smooth((t - 31.0) / 0.7));
			if (compared > 0.0F) {
				float small = spacing * COMPARED;
				Vector3f calcium = new Vector3f(left).mul(0.95F).add(new Vector3f(up).mul(0.3F)).add(CENTRE);
				Vector3f uranium = new Vector3f(left).mul(0.95F).add(new Vector3f(up).mul(-0.28F)).add(CENTRE);
				simple(buffers, matrix, normal, nuclei.calcium(), calcium, spin, small, 0.0F, clock,
						compared, left, up);
				simple(buffers, matrix, normal, nuclei.uranium(), uranium, spin, small, 0.05F, clock,
						compared, left, up);
				// Each label sits under its nucleus by that nucleus's scaled reach plus 0.06.
				labels.add(new Label(new Vector3f(up).mul(-(nuclei.calcium().reach() * small + 0.06F)).add(calcium),
						"Ca \u00b7 40 \u00b7 " + Component.translatable("lantea.naquadah_show.label.holds").getString(), 0xBFE8FF, compared));
				labels.add(new Label(new Vector3f(up).mul(-(nuclei.uranium().reach() * small + 0.06F)).add(uranium),
						"U \u00b7 238 \u00b7 " + Component.translatable("lantea.naquadah_show.label.fails").getString(), 0xFFC27A, compared));
			}
			// The last argument fades the nucleons out from 45.6 s over 0.8 s.
			naquadah(buffers, matrix, normal, nuclei.naquadah(), middle, peak, spin,
					spacing * shrink, t, clock, unstable, split, fall,
					1.0F - smooth((t - 45.6) / 0.8), left, up);
			float named = smooth((t - 27.0) / 0.6) * (1.0F - smooth((t - 31.2) / 0.6));
			// 298 is the mass number, 114 + 184.
			labels.add(new Label(new Vector3f(up).mul(-0.55F).add(middle), Component.translatable("lantea.naquadah_show.label.nucleus", 298, 114, 184).getString(), 0x8DFFC0, named));
			float open = smooth((t - 39.2) / 0.6) * (1.0F - smooth((t - 42.3) / 0.3));
			labels.add(new Label(new Vector3f(up).mul(-0.6F).add(middle), Component.translatable("lantea.naquadah_show.label.open").getString(), 0xD7A8FF, open));
			labels.add(new Label(new Vector3f(left).mul(1.05F).add(new Vector3f(up).mul(0.14F)).add(middle), Component.translatable("lantea.naquadah_show.label.given").getString(), 0xFFC27A, energy));
			labels.add(new Label(new Vector3f(right).mul(1.05F).add(new Vector3f(up).mul(-0.32F)).add(middle), Component.translatable("lantea.naquadah_show.label.returned").getString(), 0xFFC27A, energy));
		}

		// Labels are drawn after all geometry, and the closing fade multiplies in here rather than
		// at creation.
		for (Label label : labels) {
			if (label.shown() > 0.05F) {
				AtomHologram.text(pose, buffers, facing, label.at(), label.text(),
						colour(label.shown() * vanish, label.rgb()), TEXT_SCALE, true);
			}
		}

		caption(pose, buffers, facing, t, right, up);
	}

	/**
	 * The shown field is the label's opacity fraction, and colour() turns it into the alpha byte.
	 */
	private record Label(Vector3f at, String text, int rgb, float shown) {
	}

	// -------------------------------------------------------------- the chart

	private static void chart(VertexConsumer light, Matrix4f matrix, Matrix3f normal, View view,
							  double t, float shown, float grow, Vector3f left, Vector3f up, List<Label> labels) {
		float rise = (float) NaquadahShow.rise(t);
		for (float[] p : CHART) {
			// Overshoot is computed before the skip test, and the same reach both flies the marker
			// in and caps its fade at 1.
			float reach = (float) StarMapTiming.overshoot((t - p[5]) / 1.0);
			if (t <= p[5]) {
				continue;
			}
			float fade = view.fade(p[0], p[1]) * shown * Math.min(1.0F, reach);
			if (fade <= 0.0F) {
				continue;
			}
			float island = p[3] * rise;
			float value = p[2] + island;
			Vector3f at;
			float half;
			float r;
			float g;
			float b;
			// Three looks: flat ground with no island becomes dim sea, a risen island above the
			// ground is green, and everything else is ordinary ground.
			if (p[2] < 0.05F && island < 0.03F) {
				// Empty ground: a dim, gently waving sea.
				float wave = 0.014F * (float) Math.sin(p[0] * 9.0F + t * 1.6 + p[1] * 7.0F);
				at = view.place(p[0], wave, p[1]);
				half = 0.006F;
				float glow = 0.5F * fade;
				r = 0.08F * glow;
				g = 0.18F * glow;
				b = 0.36F * glow;
			} else if (island > p[2]) {
				// The island of stability, risen above the ground.
				at = view.place(p[0], value * HEIGHT, p[1]);
				half = 0.005F + 0.01F * value;
				float glow = (0.35F + 0.65F * value) * fade;
				r = 0.47F * glow;
				g = 1.0F * glow;
				b = 0.69F * glow;
			} else {
				// Ordinary ground; the highest peaks glow whiter.
				at = view.place(p[0], value * HEIGHT, p[1]);
				half = 0.0045F + 0.008F * value;
				float glow = (0.25F + 0.75F * value) * fade;
				// Ground above 0.66 counts as a peak and is tinted nearly white.
				boolean peak = p[2] > 0.66F;
				r = (peak ? 0.88F : 0.43F) * glow;
				g = (peak ? 0.96F : 0.8F) * glow;
				b = 1.0F * glow;
			}
			// Each marker flies out from the crystal as it appears.
			Vector3f from = new Vector3f(GalaxyHologram.CRYSTAL).lerp(at, reach);
			BridgeHologram.spot(light, matrix, normal, from, half * grow, left, up, r, g, b);
		}

		// Short-lived bursts scattered over the sea.
		float bursts = smooth((t - 10.6) / 1.0) * (1.0F - smooth((t - 19.0) / 1.5)) * shown;
		if (bursts > 0.0F && SEA.length > 0) {
			for (int k = 0; k < 34; k++) {
				// Each burst repeats every 1 / 0.9 ≈ 1.11 s, and the k * 0.618 offset spreads
				// their phases apart.
				double u = t * 0.9 + k * 0.618;
				int cycle = (int) Math.floor(u);
				float phase = (float) (u - cycle);
				// Each new cycle hashes to a new sea row. Math.min guards the case where hash
				// returns exactly 1.0, which would index one past the end.
				float[] p = CHART[SEA[Math.min(SEA.length - 1,
						(int) (hash(k * 7919 + cycle * 104729) * SEA.length))]];
				float fade = view.fade(p[0], p[1]) * bursts * (1.0F - phase);
				if (fade <= 0.0F) {
					continue;
				}
				Vector3f at = view.place(p[0], 0.0F, p[1]);
				float glow = 0.9F * fade;
				BridgeHologram.spot(light, matrix, normal, at, (0.012F + 0.035F * phase) * grow, left, up,
						glow, glow, glow);
				double angle = hash(k * 31 + cycle) * Math.PI * 2.0;
				// Two streaks per burst: a 0.12 one along the angle and a 0.07 one nearly
				// opposite, offset by 0.4 rad.
				for (double turn : new double[]{0.0, Math.PI + 0.4}) {
					Vector3f dir = new Vector3f(left).mul((float) Math.cos(angle + turn))
							.add(new Vector3f(up).mul((float) Math.sin(angle + turn)));
					float length = turn == 0.0 ? 0.12F : 0.07F;
					GalaxyHologram.streak(light, matrix, normal, new Vector3f(dir).mul(0.02F * phase * grow).add(at),
							new Vector3f(dir).mul(length * phase * grow).add(at), 0.006F, left, up,
							glow, glow * 0.7F, glow * 0.35F);
				}
			}
		}

		// The magic numbers: lines along Z = 114, Z = 126 and N = 184.
		float magic = smooth((t - 19.2) / 1.2) * (1.0F - smooth((t - 24.2) / 1.0)) * shown;
		if (magic > 0.0F) {
			// Dots every third N from 110 to 230, down both the Z = 114 and Z = 126 lines.
			for (int n = 110; n <= 230; n += 3) {
				magicPoint(light, matrix, normal, view, x(114), depth(n), magic, grow, left, up);
				magicPoint(light, matrix, normal, view, x(126), depth(n), magic, grow, left, up);
			}
			// This repeats the x() mapping for a fractional Z, stepping 1.5 from 70 to 130 along N
			// = 184.
			for (float z = 70.0F; z <= 130.0F; z += 1.5F) {
				magicPoint(light, matrix, normal, view, z / 130.0F * 2.6F - 1.3F, depth(184), magic, grow, left, up);
			}
			labels.add(new Label(lifted(view.place(x(114), 0.0F, depth(120)), up), "Z = 114", 0x8DFFC0,
					magic * view.fade(x(114), depth(120))));
			labels.add(new Label(lifted(view.place(x(126), 0.0F, depth(128)), up), "Z = 126", 0x8DFFC0,
					magic * view.fade(x(126), depth(128))));
			labels.add(new Label(lifted(view.place(x(80), 0.0F, depth(184)), up), "N = 184", 0x8DFFC0,
					magic * view.fade(x(80), depth(184))));
		}

		// Parallel to nuclides by index. Each name appears 0.7 s after the last, starting at 5.4
		// s, and all of them fade at 11.2 s.
		String[] symbols = {"H", "C", "Fe", "Sn", "Pb", "U"};
		int[][] nuclides = {{1, 0}, {6, 6}, {26, 30}, {50, 70}, {82, 126}, {92, 146}};
		for (int i = 0; i < symbols.length; i++) {
			float named = smooth((t - 5.4 - i * 0.7) / 0.5) * (1.0F - smooth((t - 11.2) / 0.7)) * shown;
			if (named <= 0.0F) {
				continue;
			}
			int z = nuclides[i][0];
			int n = nuclides[i][1];
			Vector3f at = view.place(x(z), (float) NaquadahShow.ground(z, n) * HEIGHT, depth(n));
			leader(light, matrix, normal, at, left, up, named);
			boolean uranium = z == 92;
			// The number shown is the mass number; for example, Fe is 26 + 30 = 56.
			String text = symbols[i] + " \u00b7 " + (z + n)
					+ (uranium ? " \u00b7 " + Component.translatable("lantea.naquadah_show.label.failing").getString() : "");
			labels.add(new Label(lifted(at, up), text,
					uranium ? 0xFFC27A : 0xBFE8FF, named * view.fade(x(z), depth(n))));
		}

		float island = smooth((t - 20.6) / 0.8) * (1.0F - smooth((t - 24.2) / 0.6)) * shown;
		if (island > 0.0F) {
			// Uses the same 0.429 height as the nucleus's starting peak in render.
			Vector3f at = view.place(NAQUADAH[0], 0.429F, NAQUADAH[1]);
			leader(light, matrix, normal, at, left, up, island);
			labels.add(new Label(lifted(at, up), Component.translatable("lantea.naquadah_show.label.island").getString(), 0x8DFFC0, island));
		}
	}

	private static void magicPoint(VertexConsumer light, Matrix4f matrix, Matrix3f normal, View view,
								   float px, float pd, float strength, float grow, Vector3f left, Vector3f up) {
		// Dim green dots lying just above the chart floor, faded by the view like every other
		// point.
		float glow = 0.35F * strength * view.fade(px, pd);
		if (glow > 0.0F) {
			BridgeHologram.spot(light, matrix, normal, view.place(px, 0.004F, pd),
					0.004F * grow, left, up, 0.47F * glow, 1.0F * glow, 0.69F * glow);
		}
	}

	/**
	 * Raises a label 0.1 along up so it clears its marker.
	 */
	private static Vector3f lifted(Vector3f at, Vector3f up) {
		return new Vector3f(up).mul(0.1F).add(at);
	}

	private static void leader(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f at,
							   Vector3f left, Vector3f up, float strength) {
		float glow = 0.35F * strength;
		// Five small dots, stepping 0.014 up to 0.07 above the point, form a short leader line.
		for (int i = 1; i <= 5; i++) {
			BridgeHologram.spot(light, matrix, normal, new Vector3f(up).mul(0.014F * i).add(at),
					0.0025F, left, up, glow, glow, glow);
		}
	}

	// -------------------------------------------------------------- the atom

	private static void ring(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f centre,
							 float radius, float turn, Vector3f left, Vector3f up, float strength) {
		// A zero radius happens before a ring's overshoot starts, so skipping it avoids drawing 96
		// dots on one spot.
		if (radius <= 0.0F || strength <= 0.0F) {
			return;
		}
		// The view axis is left × up. The across axis turns between left and that axis by turn,
		// and the ring plane is leaned towards up with weights 0.34 and 0.94, which gives a
		// near-unit vector.
		Vector3f view = new Vector3f(left).cross(up);
		Vector3f across = new Vector3f(left).mul((float) Math.cos(turn))
				.add(new Vector3f(view).mul((float) Math.sin(turn)));
		Vector3f beyond = new Vector3f(up).cross(across);
		Vector3f tilted = new Vector3f(up).mul(0.34F).add(new Vector3f(beyond).mul(0.94F));
		for (int i = 0; i < 96; i++) {
			double a = i / 96.0 * Math.PI * 2.0;
			Vector3f at = new Vector3f(across).mul((float) Math.cos(a) * radius)
					.add(new Vector3f(tilted).mul((float) Math.sin(a) * radius)).add(centre);
			BridgeHologram.spot(light, matrix, normal, at, 0.005F, left, up,
					0.47F * strength, strength, 0.69F * strength);
		}
	}

	/**
	 * Six neighbours 60° apart, circling at 0.12 rad/s on an ellipse of 0.55 by 0.36. Each one's
	 * overshoot starts 0.12 s after the previous.
	 */
	private static Vector3f neighbour(Vector3f middle, int k, double t, Vector3f left, Vector3f up) {
		double a = k * Math.PI / 3.0 + t * 0.12;
		float reach = (float) StarMapTiming.overshoot((t - 31.8 - k * 0.12) / 0.9);
		return new Vector3f(left).mul((float) Math.cos(a) * 0.55F * reach)
				.add(new Vector3f(up).mul((float) Math.sin(a) * 0.36F * reach)).add(middle);
	}

	private static void lattice(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f middle,
								double t, float clock, float strength, float energy, Vector3f left, Vector3f up) {
		// Each neighbour gets a spoke from the middle and an edge to the next one; (k + 1) % 6
		// closes the hexagon. Eleven dots per line leave out the endpoints.
		for (int k = 0; k < 6; k++) {
			Vector3f here = neighbour(middle, k, t, left, up);
			Vector3f next = neighbour(middle, (k + 1) % 6, t, left, up);
			for (int i = 1; i < 12; i++) {
				float s = i / 12.0F;
				float glow = 0.18F * strength;
				BridgeHologram.spot(light, matrix, normal, new Vector3f(middle).lerp(here, s), 0.0035F,
						left, up, 0.47F * glow, glow, 0.69F * glow);
				BridgeHologram.spot(light, matrix, normal, new Vector3f(here).lerp(next, s), 0.0035F,
						left, up, 0.47F * glow, glow, 0.69F * glow);
			}
			BridgeHologram.spot(light, matrix, normal, here, 0.03F, left, up,
					0.5F * strength, strength, 0.72F * strength);
		}
		if (energy <= 0.0F) {
			return;
		}
		// Energy flowing in from the left, and a wider stream leaving to the right.
		Vector3f right = new Vector3f(left).negate();
		Vector3f inFrom = new Vector3f(left).mul(1.35F).add(middle);
		Vector3f inTo = new Vector3f(left).mul(0.2F).add(middle);
		for (int i = 0; i < 16; i++) {
			// Float modulo keeps f cycling through [0, 1). The i / 16 term spaces the 16 dots
			// evenly, and smooth(f * 6) fades each one in near the start.
			float f = (clock * 0.45F + i / 16.0F) % 1.0F;
			Vector3f at = new Vector3f(inFrom).lerp(inTo, f)
					.add(new Vector3f(up).mul((float) Math.sin(f * 9.0F + i) * 0.012F));
			float glow = 0.8F * energy * smooth(f * 6.0F);
			BridgeHologram.spot(light, matrix, normal, at, 0.011F, left, up,
					glow, glow * 0.67F, glow * 0.24F);
		}
		Vector3f outFrom = new Vector3f(right).mul(0.2F).add(middle);
		for (int i = 0; i < 40; i++) {
			float f = (clock * 0.45F + i / 40.0F) % 1.0F;
			// The spread grows with f, so the outgoing stream widens as it travels right and
			// slightly down.
			float spread = (hash(i * 3) - 0.5F) * 0.3F * f;
			Vector3f outTo = new Vector3f(right).mul(1.4F).add(new Vector3f(up).mul(-0.15F)).add(middle);
			Vector3f at = new Vector3f(outFrom).lerp(outTo, f)
					.add(new Vector3f(up).mul(spread + (float) Math.sin(f * 7.0F + i) * 0.015F));
			float glow = energy * (1.0F - f * 0.4F);
			BridgeHologram.spot(light, matrix, normal, at, 0.016F + 0.01F * hash(i), left, up,
					glow, glow * 0.67F, glow * 0.24F);
		}
	}

	// -------------------------------------------------------------- the nuclei

	private static void simple(MultiBufferSource buffers, Matrix4f matrix, Matrix3f normal,
							   Nuclei.Nucleus nucleus, Vector3f centre, Matrix3f spin, float spacing,
							   float tremble, float clock, float shown, Vector3f left, Vector3f up) {
		// Protons and neutrons are drawn in two passes, because each texture needs its own render
		// type and buffer.
		for (boolean protons : new boolean[]{true, false}) {
			VertexConsumer consumer = LiveBuffer.of(buffers,
					RenderType.entityTranslucentEmissive(protons ? PROTON : NEUTRON));
			for (int i = 0; i < nucleus.places().length; i++) {
				if (nucleus.protons()[i] != protons) {
					continue;
				}
				float phase = nucleus.phases()[i] * 6.28F;
				// A small tremble around each nucleon's place, scaled by tremble.
				Vector3f local = new Vector3f(nucleus.places()[i])
						.add((float) Math.sin(clock * 31.0F + phase) * tremble * 6.0F,
								(float) Math.cos(clock * 27.0F + phase) * tremble * 6.0F, 0.0F)
						.mul(spacing);
				spin.transform(local);
				sprite(consumer, matrix, normal, new Vector3f(local).add(centre),
						spacing * 0.55F, 1.0F, 1.0F, 1.0F, shown, left, up);
			}
		}
	}

	/**
	 * The naquadah nucleus: it grows out of the chart's peak, shakes as it becomes
	 * unstable, splits, and finally sinks into the crystal.
	 */
	private static void naquadah(MultiBufferSource buffers, Matrix4f matrix, Matrix3f normal,
								 Nuclei.Nucleus nucleus, Vector3f middle,
								 Vector3f peak, Matrix3f spin, float spacing, double t, float clock,
								 float unstable, float split, float fall, float alpha,
								 Vector3f left, Vector3f up) {
		float wobble = (float) Math.sin(t * 7.0);
		float tint = unstable;
		for (boolean protons : new boolean[]{true, false}) {
			VertexConsumer consumer = LiveBuffer.of(buffers,
					RenderType.entityTranslucentEmissive(protons ? PROTON : NEUTRON));
			for (int i = 0; i < nucleus.places().length; i++) {
				if (nucleus.protons()[i] != protons) {
					continue;
				}
				// Nucleons arrive one by one, staggered by their phase.
				float phase = nucleus.phases()[i];
				// A nucleon starts 24.3 s in plus up to 1.3 s by its phase; before that it is not
				// drawn.
				double start = t - 24.0 - 0.3 - phase * 1.3;
				if (start <= 0.0) {
					continue;
				}
				float reach = (float) StarMapTiming.overshoot(start / 1.1);
				Vector3f local = new Vector3f(nucleus.places()[i]);
				if (unstable > 0.0F) {
					// The shake offset changes only 30 times per clock unit, so it looks like
					// frames jumping rather than a smooth drift.
					int frame = (int) (clock * 30.0F);
					local.add((hash(frame * 131 + i) - 0.5F) * 0.5F * unstable,
							(hash(frame * 71 + i) - 0.5F) * 0.5F * unstable, 0.0F);
				}
				local.mul(spacing);
				spin.transform(local);
				// The squash and stretch come after spin, so they act along fixed world axes
				// rather than the rotating nucleus.
				local.mul(1.0F + 0.3F * unstable * wobble, 1.0F - 0.15F * unstable * wobble, 1.0F);
				Vector3f at = new Vector3f(local).add(middle);
				if (split > 0.0F) {
					if (i % 11 == 0) {
						// Every eleventh nucleon flies straight outwards.
						at.add(new Vector3f(local).normalize().mul(split * 1.2F));
					} else {
						// The rest part into two halves, one to each side.
						float side = local.dot(left) >= 0.0F ? 1.0F : -1.0F;
						// The push eases towards 0.6; at split 1 it is (1 - e^-2.2) × 0.6 ≈ 0.53.
						float push = (1.0F - (float) Math.exp(-split * 2.2F)) * 0.6F;
						at.add(new Vector3f(left).mul(side * push))
								.add(new Vector3f(up).mul((hash(i) - 0.5F) * push * 0.3F));
					}
				}
				// Grows out of the peak, then falls into the crystal.
				at = new Vector3f(peak).lerp(at, reach).lerp(GalaxyHologram.CRYSTAL, fall);
				// At a full fall, a nucleon shrinks to 30% of its size.
				float half = spacing * 0.55F * (1.0F - 0.7F * fall);
				sprite(consumer, matrix, normal, at, half,
						lerp(1.0F, 0.85F, tint), lerp(1.0F, 0.55F, tint), 1.0F,
						alpha * Math.min(1.0F, reach * 2.0F), left, up);
			}
		}
	}

	// --------------------------------------------------------------- the rest

	private static void sprite(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f at,
							   float half, float r, float g, float b, float alpha, Vector3f left, Vector3f up) {
		// Nearly invisible sprites are skipped.
		if (alpha <= 0.01F) {
			return;
		}
		// A camera-facing quad built from left and up. The corner at -left - up takes UV (1, 1),
		// so the texture is mirrored to match the flipped left axis.
		Vector3f a = new Vector3f(left).mul(half);
		Vector3f c = new Vector3f(up).mul(half);
		vertex(consumer, matrix, normal, at.x - a.x - c.x, at.y - a.y - c.y, at.z - a.z - c.z, 1, 1, r, g, b, alpha);
		vertex(consumer, matrix, normal, at.x - a.x + c.x, at.y - a.y + c.y, at.z - a.z + c.z, 1, 0, r, g, b, alpha);
		vertex(consumer, matrix, normal, at.x + a.x + c.x, at.y + a.y + c.y, at.z + a.z + c.z, 0, 0, r, g, b, alpha);
		vertex(consumer, matrix, normal, at.x + a.x - c.x, at.y + a.y - c.y, at.z + a.z - c.z, 0, 1, r, g, b, alpha);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
							   float x, float y, float z, float u, float v, float r, float g, float b, float alpha) {
		// A fixed normal: these quads always face the camera, so a per-vertex direction
		// would only make the colouring uneven.
		Vector3f turned = normal.transform(new Vector3f(0.0F, 1.0F, 0.0F));
		// 0xF000F0 is full block and sky light, so sprites are never darkened by the world.
		consumer.addVertex(matrix, x, y, z).setColor(r, g, b, alpha).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
				.setNormal(turned.x(), turned.y(), turned.z());
	}

	// -------------------------------------------------------------- reading

	// The current stage's title and wrapped text, above and to the right of the scene.
	private static void caption(PoseStack pose, MultiBufferSource buffers, Quaternionf facing,
								double seconds, Vector3f right, Vector3f up) {
		// Nothing is drawn when there is no stage for this moment or when the caption is nearly
		// faded.
		NaquadahShow.Stage stage = NaquadahShow.stage(seconds);
		float shown = (float) NaquadahShow.captionFade(seconds);
		if (stage == null || shown <= 0.05F) {
			return;
		}
		Font font = Minecraft.getInstance().font;
		Vector3f corner = new Vector3f(right).mul(0.8F).add(new Vector3f(up).mul(0.45F)).add(CENTRE);
		line(pose, buffers, facing, corner, Component.translatable(stage.titleKey()).getVisualOrderText(),
				colour(shown, 0x9FE6FF), TEXT_SCALE * 1.4F);
		// The body is wrapped at CAPTION_WIDTH and placed below the title, starting 0.085 down and
		// stepping 0.055 per line.
		List<FormattedCharSequence> lines = font.split(Component.translatable(stage.textKey()), (int) CAPTION_WIDTH);
		for (int i = 0; i < lines.size(); i++) {
			Vector3f at = new Vector3f(up).mul(-0.085F - i * 0.055F).add(corner);
			line(pose, buffers, facing, at, lines.get(i), colour(shown * 0.85F, 0xDCEEFF), TEXT_SCALE);
		}
	}

	private static void line(PoseStack pose, MultiBufferSource buffers, Quaternionf facing,
							 Vector3f at, FormattedCharSequence text, int colour, float scale) {
		Font font = Minecraft.getInstance().font;
		pose.pushPose();
		pose.translate(at.x, at.y, at.z);
		pose.mulPose(facing);
		// Negative x and y scales turn the font's rightward, downward layout into world
		// directions, given the facing rotation.
		pose.scale(-scale, -scale, scale);
		// Offsetting by half a line height centres the text vertically on its anchor.
		font.drawInBatch(text, 0, -font.lineHeight / 2.0F, colour, false,
				pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
		pose.popPose();
	}

	private static int colour(float fraction, int rgb) {
		// Alpha is clamped between 16 and 255; for example, a fraction of 0.5 gives 127, so the
		// colour becomes 0x7F000000 | rgb.
		int alpha = Math.max(16, Math.min(255, (int) (255.0F * fraction)));
		return (alpha << 24) | rgb;
	}

	// ------------------------------------------------------------------ maths

	/** An integer hash mapped to [0, 1]. */
	private static float hash(int n) {
		// An integer mixing sequence of shifts, xors and a multiply, so that nearby inputs give
		// unrelated outputs.
		n = n ^ 61 ^ n >>> 16;
		n += n << 3;
		n ^= n >>> 4;
		n *= 0x27D4EB2D;
		n ^= n >>> 15;
		// The long value converted to float rounds up to 2^32 for the largest inputs, so the
		// result can be exactly 1.0.
		return (n & 0xFFFFFFFFL) / 4.2949673E9F;
	}

	private static float lerp(float from, float to, float k) {
		// k is not clamped, so a value outside [0, 1] extrapolates beyond the two ends.
		return from + (to - from) * k;
	}

	private static float smooth(double t) {
		return (float) BridgeShow.smooth(t);
	}
}
