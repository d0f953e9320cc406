package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.chair.StarMapTiming;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/// A holographic model of a galaxy: a seeded star field laid on a tilted
/// plane that slowly turns, rings on that plane and a marker for the sun.
/// Stars fly out from [#CRYSTAL] when the map opens and back when it closes.
final class GalaxyHologram {
	/**
	 * tryBuild returns null for an invalid location, so a bad path fails when the class loads.
	 */
	static final ResourceLocation STAR = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/misc/star_dot.png"));
	/// The centre of the picture in model coordinates.
	private static final Vector3f CENTRE = new Vector3f(0.0f, 2.85f, -1.25f);
	/// The picture's scale: galaxy units are multiplied by this.
	static final float RADIUS = 1.25f;
	/// How far the galaxy plane leans back.
	private static final float TILT = (float) Math.toRadians(38.0);
	/// Where the stars start from when the map opens.
	static final Vector3f CRYSTAL = new Vector3f(0.0F, 2.07F, 0.71F);
	/// Turning speed of the galaxy plane per unit of clock.
	private static final float SPIN = 0.035f;
	/// The pitch angle of the log-spiral arms.
	private static final float PITCH = (float) Math.toRadians(21.0);
	/// The sun's distance from the galactic centre, in galaxy units.
	private static final float SUN_RADIUS = 0.62f;
	/// Added to the sun's angle on the spiral.
	private static final float SUN_PHASE = 1.8207964f;
	/// How far back in time a star's streak tail reaches.
	private static final float STREAK_SECONDS = 0.05f;

	/// One galaxy: its star field, its marker on the plane and whether the
	/// marker is drawn.
	record Galaxy(Stars stars, float markerX, float markerY, boolean marked) {
		/// A galaxy whose marker is drawn.
		Galaxy(Stars stars, float markerX, float markerY) {
			this(stars, markerX, markerY, true);
		}
	}

	/// The home galaxy, marked at the sun.
	static final Galaxy MILKY_WAY = new Galaxy(Stars.build(), sunX(), sunY());
	static final Galaxy PEGASUS = new Galaxy(Stars.pegasus(), -0.34F, 0.21F);
	/// Drawn without a marker.
	static final Galaxy IDA = new Galaxy(Stars.ida(), 0.0f, 0.0f, false);
	static final float ATHOS_X = -0.05F;
	static final float ATHOS_Y = 0.45F;
	static final float SUDARIA_X = 0.117F;
	static final float SUDARIA_Y = -0.539F;

	private GalaxyHologram() {
	}

	/// The star field as parallel columns: position, colour, size, a random
	/// jitter and the distance from the plane's centre. Seeded, so it comes
	/// out the same every time.
	record Stars(float[] x, float[] y, float[] z, float[] r, float[] g, float[] b, float[] size, float[] jitter,
			float[] radius) {
		/// The home field: bulge, bar, four spiral arms with bright knots,
		/// and a faint outer disc.
		static Stars build() {
			// The fixed seed gives the same field on every build, but only while the loop counts
			// and draw order stay as they are.
			Random random = new Random(11L);
			Builder stars = new Builder();

			/// Gaussian bulge.
			for (int i = 0; i < 1200; i++) {
				// The absolute value gives a half-normal radius, and the x axis is stretched 1.3×.
				float r = Math.abs((float) random.nextGaussian() * 0.08f);
				double a = random.nextDouble() * Math.PI * 2.0;
				stars.add((float) Math.cos(a) * r * 1.3f, (float) Math.sin(a) * r, (float) random.nextGaussian() * 0.03f, 1.0f, 0.78f, 0.45f, GalaxyHologram.uniform(random, 0.0015f, 0.004f), random);
			}
			/// The bar.
			for (int i = 0; i < 400; i++) {
				float t = (float) random.nextGaussian() * 0.14f;
				// The bar lies along 0.45 radians and has a little sideways scatter.
				stars.add(t * (float) Math.cos(0.45), t * (float) Math.sin(0.45) + (float) random.nextGaussian() * 0.025f, (float) random.nextGaussian() * 0.015f, 1.0f, 0.82f, 0.55f, GalaxyHologram.uniform(random, 0.0015f, 0.0035f), random);
			}
			/// The arms: log spirals whose scatter grows outward; two major
			/// arms and two weaker ones, each given as {phase, weight}.
			float[][] arms = {{0.0f, 1.0f}, {(float) Math.PI, 1.0f}, {(float) Math.PI / 2.0f, 0.45f}, {4.712389F, 0.45F}};
			for (float[] arm : arms) {
				// Major arms make 5200 draws and minor arms make (int)(5200 × 0.45) = 2340.
				for (int i = 0; i < (int) (5200.0f * arm[1]); i++) {
					// The radius follows an exponential with mean 0.32, shifted to start at 0.14,
					// so log(r / 0.14) is never negative. Draws beyond 1 are dropped, so an arm
					// ends up with fewer stars than the loop count.
					float r = 0.14f + (float) (-Math.log(1.0 - random.nextDouble()) * 0.32);
					if (r > 1.0f) {
						continue;
					}
					// This is the log spiral: at r = 0.14 the angle equals the arm's phase, and it
					// grows by 1 / tan(21°) per e-fold of radius.
					float theta = (float) (Math.log(r / 0.14f) / Math.tan(GalaxyHologram.PITCH)) + arm[0];
					float spread = 0.014f + 0.045f * r;
					float blue = random.nextFloat();
					stars.add((float) Math.cos(theta) * r + (float) random.nextGaussian() * spread, (float) Math.sin(theta) * r + (float) random.nextGaussian() * spread, (float) random.nextGaussian() * 0.01f, 0.35f + 0.35f * blue, 0.65f + 0.2f * blue, 1.0f, GalaxyHologram.uniform(random, 0.0012f, 0.0032f), random);
				}
				/// Pink knots along the arm.
				for (int i = 0; i < (int) (70.0f * arm[1]); i++) {
					float r = GalaxyHologram.uniform(random, 0.25f, 0.95f);
					float theta = (float) (Math.log(r / 0.14f) / Math.tan(GalaxyHologram.PITCH)) + arm[0];
					stars.add((float) Math.cos(theta) * r + (float) random.nextGaussian() * 0.02f, (float) Math.sin(theta) * r + (float) random.nextGaussian() * 0.02f, 0.0f, 1.0f, 0.35f, 0.65f, GalaxyHologram.uniform(random, 0.003f, 0.006f), random);
				}
			}
			/// A faint outer disc, capped at radius 1.05.
			for (int i = 0; i < 1500; i++) {
				// Clamping, rather than dropping, piles the far tail into a rim at 1.05.
				float r = Math.min(1.05f, (float) (-Math.log(1.0 - random.nextDouble()) * 0.35));
				double a = random.nextDouble() * Math.PI * 2.0;
				stars.add((float) Math.cos(a) * r, (float) Math.sin(a) * r, (float) random.nextGaussian() * 0.02f, 0.25f, 0.4f, 0.75f, GalaxyHologram.uniform(random, 0.001f, 0.002f), random);
			}
			return stars.done();
		}

		/// An elongated galaxy turned by `lean`: a thin disc, a broad
		/// yellowish bulge and blue clumps.
		static Stars ida() {
			Random random = new Random(29L);
			Builder stars = new Builder();
			float lean = -0.62F;
			float cos = (float) Math.cos(lean);
			float sin = (float) Math.sin(lean);
			/// The thin disc.
			for (int i = 0; i < 2400; i++) {
				float x = (float) random.nextGaussian() * 0.36F;
				float y = (float) random.nextGaussian() * 0.055F;
				stars.add(x * cos - y * sin, x * sin + y * cos, (float) random.nextGaussian() * 0.03F, 1.0f, 0.83f, 0.58f, GalaxyHologram.uniform(random, 0.0012f, 0.0028f), random);
			}
			/// The bulge.
			for (int i = 0; i < 2000; i++) {
				float x = (float) random.nextGaussian() * 0.3F + 0.07F;
				float y = (float) random.nextGaussian() * 0.19F - 0.05F;
				stars.add(x * cos - y * sin, x * sin + y * cos, (float) random.nextGaussian() * 0.045F, 0.95f, 0.85f, 0.72f, GalaxyHologram.uniform(random, 0.001f, 0.0022f), random);
			}
			/// Clump centres: position, spread and a weight that decides how
			/// often a star drawn for the clump is kept.
			int clumps = 9;
			float[][] centres = new float[clumps][];
			for (int c = 0; c < clumps; c++) {
				float x = 0.1F + (float) random.nextGaussian() * 0.24F;
				float y = (float) random.nextGaussian() * 0.12F;
				centres[c] = new float[]{x * cos - y * sin, x * sin + y * cos, 0.025F + 0.05F * random.nextFloat(), 0.5F + random.nextFloat()};
			}
			for (int i = 0; i < 3000; i++) {
				float[] clump = centres[random.nextInt(clumps)];
				// Ida clump weights lie in [0.5, 1.5) and Pegasus weights in [0.4, 1.4). A weight
				// of 1 or more keeps every star drawn for that clump.
				if (random.nextFloat() > clump[3]) {
					continue;
				}
				float blue = random.nextFloat();
				stars.add(clump[0] + (float) random.nextGaussian() * clump[2], clump[1] + (float) random.nextGaussian() * clump[2], (float) random.nextGaussian() * 0.022F, 0.4f + 0.3f * blue, 0.7f + 0.2f * blue, 1.0f, GalaxyHologram.uniform(random, 0.0012f, 0.0032f), random);
			}
			return stars.done();
		}

		/// A stretched galaxy turned by `lean`: a broad disc, many blue
		/// clumps, a blue inner glow and pink knots in the heaviest clumps.
		static Stars pegasus() {
			Random random = new Random(23L);
			Builder stars = new Builder();
			float stretch = 1.45F;
			float lean = 0.5F;
			float cos = (float) Math.cos(lean);
			float sin = (float) Math.sin(lean);
			/// The broad disc.
			for (int i = 0; i < 2600; i++) {
				// The stretch lengthens x before the lean turns the field.
				float x = (float) random.nextGaussian() * 0.34F * stretch;
				float y = (float) random.nextGaussian() * 0.34F;
				stars.add(x * cos - y * sin, x * sin + y * cos, (float) random.nextGaussian() * 0.05F, 1.0f, 0.8f, 0.55f, GalaxyHologram.uniform(random, 0.001f, 0.0024f), random);
			}
			/// Clump centres: position, spread and acceptance weight.
			int clumps = 26;
			float[][] centres = new float[clumps][];
			for (int c = 0; c < clumps; c++) {
				float x = (float) random.nextGaussian() * 0.30F * stretch + 0.08F;
				float y = (float) random.nextGaussian() * 0.26F - 0.04F;
				centres[c] = new float[]{x * cos - y * sin, x * sin + y * cos, 0.02F + 0.07F * random.nextFloat(), 0.4F + random.nextFloat()};
			}
			for (int i = 0; i < 6200; i++) {
				float[] clump = centres[random.nextInt(clumps)];
				if (random.nextFloat() > clump[3]) {
					continue;
				}
				float blue = random.nextFloat();
				stars.add(clump[0] + (float) random.nextGaussian() * clump[2], clump[1] + (float) random.nextGaussian() * clump[2], (float) random.nextGaussian() * 0.025F, 0.35f + 0.35f * blue, 0.65f + 0.2f * blue, 1.0f, GalaxyHologram.uniform(random, 0.0012f, 0.0034f), random);
			}
			/// The blue inner glow.
			for (int i = 0; i < 1800; i++) {
				float x = (float) random.nextGaussian() * 0.26F * stretch;
				float y = (float) random.nextGaussian() * 0.24F;
				float blue = random.nextFloat();
				stars.add(x * cos - y * sin, x * sin + y * cos, (float) random.nextGaussian() * 0.03F, 0.4f + 0.3f * blue, 0.68f + 0.2f * blue, 1.0f, GalaxyHologram.uniform(random, 0.001f, 0.0026f), random);
			}
			/// Pink knots in every clump weighing at least 0.9.
			for (int c = 0; c < clumps; c++) {
				// This reads the same weight column the acceptance test uses.
				if (centres[c][3] < 0.9f) {
					continue;
				}
				for (int i = 0; i < 6; i++) {
					stars.add(centres[c][0] + (float) random.nextGaussian() * 0.02F, centres[c][1] + (float) random.nextGaussian() * 0.02F, 0.0f, 1.0f, 0.35f, 0.65f, GalaxyHologram.uniform(random, 0.003f, 0.006f), random);
				}
			}
			return stars.done();
		}

		/**
		 * All nine columns have the same length, because done fills them from the same rows.
		 */
		int count() {
			return this.x.length;
		}
	}

	/// Collects stars row by row and turns them into the columns of [Stars];
	/// each row also gets a random jitter and its distance from the centre.
	private static final class Builder {
		private final List<float[]> rows = new ArrayList<>();

		void add(float x, float y, float z, float r, float g, float b, float size, Random random) {
			// The jitter is drawn here, after the caller's size draw, and the radius is the
			// in-plane distance before spin (z is ignored). Changing the number or order of draws
			// anywhere reshuffles every star after that point.
			this.rows.add(new float[]{x, y, z, r, g, b, size, random.nextFloat(), (float) Math.hypot(x, y)});
		}

		Stars done() {
			int n = this.rows.size();
			// The nine columns follow the row layout in add. Changing one means changing both.
			float[][] columns = new float[9][n];
			for (int i = 0; i < n; i++) {
				for (int c = 0; c < 9; c++) {
					columns[c][i] = this.rows.get(i)[c];
				}
			}
			return new Stars(columns[0], columns[1], columns[2], columns[3], columns[4], columns[5], columns[6], columns[7], columns[8]);
		}
	}

	private static float uniform(Random random, float from, float to) {
		// The result lies in [from, to).
		return from + random.nextFloat() * (to - from);
	}

	/// The sun's angle on the spiral at [#SUN_RADIUS], plus [#SUN_PHASE].
	private static float sunTheta() {
		// This uses the same spiral formula as the arms, evaluated at SUN_RADIUS.
		return (float) (Math.log(SUN_RADIUS / 0.14f) / Math.tan(PITCH)) + SUN_PHASE;
	}

	private static float sunX() {
		return (float) Math.cos(sunTheta()) * SUN_RADIUS;
	}

	private static float sunY() {
		return (float) Math.sin(sunTheta()) * SUN_RADIUS;

	}

	/// Where a galaxy's marker stands in the model at the given clock.
	static Vector3f marker(Galaxy galaxy, float clock) {
		return point(galaxy.markerX(), galaxy.markerY(), clock);
	}

	/// Where a point (x, y) on the galaxy plane stands in the model once
	/// the plane has turned with the clock.
	static Vector3f point(float x, float y, float clock) {
		// The plane turns 0.035 radians per unit of clock, the same rotation that render applies.
		float spin = clock * SPIN;
		float cos = (float) Math.cos(spin);
		float sin = (float) Math.sin(spin);
		return place(x * cos - y * sin, x * sin + y * cos, 0.0f);
	}

	/// Where the sun stands in the model.
	static Vector3f sun(float clock) {
		return marker(MILKY_WAY, clock);
	}

	/// Draws the Milky Way.
	static void render(PoseStack pose, MultiBufferSource buffers, boolean open, float seconds, float clock, Vector3f left, Vector3f up, float zoom, float fade) {
		render(MILKY_WAY, pose, buffers, open, seconds, clock, left, up, zoom, fade);
	}

	/// Draws the Milky Way zoomed around `centre`, with the sun marker at `mark`.
	static void render(PoseStack pose, MultiBufferSource buffers, boolean open, float seconds, float clock, Vector3f left, Vector3f up, float zoom, float fade, Vector3f centre, Vector3f mark) {
		render(MILKY_WAY, pose, buffers, open, seconds, clock, left, up, zoom, fade, 1.0f, centre, mark);
	}

	/// Draws a galaxy, zoomed around its own marker.
	static void render(Galaxy galaxy, PoseStack pose, MultiBufferSource buffers, boolean open, float seconds, float clock, Vector3f left, Vector3f up, float zoom, float fade) {
		render(galaxy, pose, buffers, open, seconds, clock, left, up, zoom, fade, 1.0f);
	}

	private static void render(Galaxy galaxy, PoseStack pose, MultiBufferSource buffers, boolean open, float seconds, float clock, Vector3f left, Vector3f up, float zoom, float fade, float grow) {
		// The galaxy's own marker serves as both the zoom centre and the marker position.
		Vector3f own = marker(galaxy, clock);
		render(galaxy, pose, buffers, open, seconds, clock, left, up, zoom, fade, grow, own, own);
	}

	/// The zoom stretches the model `zoom`× around `centre` and drops stars
	/// that leave it; the marker, if the galaxy has one, is drawn at `mark`.
	private static void render(Galaxy galaxy, PoseStack pose, MultiBufferSource buffers, boolean open, float seconds, float clock, Vector3f left, Vector3f up, float zoom, float fade, float grow, Vector3f centre, Vector3f mark) {
		// && binds tighter than ||. A closing map draws nothing after 0.8 s, and a fade of 0.005
		// or less always skips drawing.
		if (!open && seconds >= 0.8 || fade <= 0.005f) {
			return;
		}
		Stars stars = galaxy.stars();
		// Stars, rings and the sun share one consumer of this render type.
		VertexConsumer consumer = buffers.getBuffer(RenderType.eyes(STAR));
		Matrix4f matrix = pose.last().pose();
		Matrix3f normal = pose.last().normal();
		float spin = clock * SPIN;
		float cos = (float) Math.cos(spin);
		float sin = (float) Math.sin(spin);
		// This is clamped at zero so the tail start is never asked for a time before the map
		// began.
		float earlier = Math.max(0.0f, seconds - STREAK_SECONDS);
		Vector3f now = new Vector3f();
		Vector3f before = new Vector3f();
		for (int i = 0; i < stars.count(); i++) {
			float gx = stars.x()[i] * cos - stars.y()[i] * sin;
			float gy = stars.x()[i] * sin + stars.y()[i] * cos;
			Vector3f target = place(gx, gy, stars.z()[i]);
			// The threshold above 1 keeps float noise at zoom 1 from taking this path. Stars are
			// stretched about centre, and any that land more than 1.625 from CENTRE are dropped
			// before timing is computed.
			if (zoom > 1.0001f) {
				target.sub(centre).mul(zoom).add(centre);
				if (target.distance(CENTRE) > RADIUS * 1.3f) {
					continue;
				}
			}
			// Timing gets a radius no greater than 1. Outer-disc stars reach 1.05, and arm scatter
			// can push stars past 1.
			double radius = Math.min(1.0, stars.radius()[i]);
			double jitter = stars.jitter()[i];
			float reach = GalaxyHologram.reach(open, seconds, radius, jitter);
			float reachBefore = GalaxyHologram.reach(open, earlier, radius, jitter);
			// A star is skipped only if both the head and the tail are still at the crystal. A
			// star that has just started moving still shows its streak.
			if (reach <= 0.0f && reachBefore <= 0.0f) {
				continue;
			}
			// now and before are reused for every star. Both ends start at CRYSTAL and move toward
			// the target by their reach.
			now.set(CRYSTAL).lerp(target, reach);
			before.set(CRYSTAL).lerp(target, reachBefore);
			// On opening, a star is at full light at reach 2/3. On closing, it stays full until
			// reach falls below 0.5.
			float light = fade * (open ? Math.min(1.0f, reach * 1.5f) : Math.min(1.0f, reach * 2.0f));
			/// Stars are drawn 2.6× their size, more when zoomed in.
			streak(consumer, matrix, normal, before, now, stars.size()[i] * 2.6f * grow * (float) Math.sqrt(zoom), left, up, stars.r()[i] * light, stars.g()[i] * light, stars.b()[i] * light);
		}
		/// Rings and marker fade in after the stars settle, out quickly on
		/// closing, and vanish while zooming in.
		float overlay = fade * Math.max(0.0f, 1.0f - (zoom - 1.0f) * 2.0f);
		// When opening, (seconds - 2.6 + 0.6) / 0.8 starts the fade at 2.0 s and reaches full at
		// 2.8 s. When closing, it fades out over the first 0.3 s. The overlay term is zero once
		// zoom reaches 1.5.
		float settled = overlay * (open ? GalaxyHologram.smooth((seconds - 2.6f + 0.6f) / 0.8f) : 1.0f - GalaxyHologram.smooth(seconds / 0.3f));
		if (settled > 0.0f) {
			GalaxyHologram.ring(consumer, matrix, normal, 1.35f, 0.006f, 0.5f * settled, 0.78f, 0.9f);
			GalaxyHologram.ring(consumer, matrix, normal, RADIUS * 0.55f, 0.0035f, 0.25f * settled, 0.78f, 0.9f);
			GalaxyHologram.ring(consumer, matrix, normal, RADIUS * 1.16f, 0.003f, 0.18f * settled, 0.78f, 0.9f);
			if (galaxy.marked()) {
				GalaxyHologram.sun(consumer, matrix, normal, clock, settled, mark, left, up);
			}
		}
	}

	/// Galactic direction toward Pegasus.
	private static final double PEGASUS_LONGITUDE = Math.toRadians(95.0);
	private static final double PEGASUS_LATITUDE = Math.toRadians(-43.3);
	/// Light-years per galaxy unit.
	private static final double LIGHT_YEARS_PER_UNIT = 43064.51579782643;
	/// The least distance from the sun at which a far star is shown.
	private static final float APART_FROM_THE_SUN = 0.11f;

	/**
	 * A copy is returned, so callers may change it.
	 */
	static Vector3f centre() {
		return new Vector3f(CENTRE);
	}

	static Vector3f towardsPegasus(float clock) {
		return towards(PEGASUS_LONGITUDE, PEGASUS_LATITUDE, clock);
	}

	/// The model direction of a galactic longitude and latitude (radians)
	/// as seen from the sun: longitude 0 points at the galactic centre.
	static Vector3f towards(double longitude, double latitude, float clock) {
		float spin = clock * SPIN;
		float cos = (float) Math.cos(spin);
		float sin = (float) Math.sin(spin);
		float sunX = sunX() * cos - sunY() * sin;
		// These call sunX() and sunY() again rather than reading the local sunX, so both lines
		// rotate the unturned sun position by the same spin.
		float sunY = sunX() * sin + sunY() * cos;
		float length = (float) Math.hypot(sunX, sunY);
		float flat = (float) Math.cos(latitude);
		float towardsCentre = flat * (float) Math.cos(longitude);
		float alongTurning = flat * (float) Math.sin(longitude);
		// This is a 2D basis at the sun. Minus the sun direction over its length points at the
		// galactic centre (longitude 0). (-sunY, sunX) over the length is that direction turned
		// +90° in the plane, which gives longitude 90°.
		float gx = (towardsCentre * -sunX + alongTurning * -sunY) / length;
		float gy = (towardsCentre * -sunY + alongTurning * sunX) / length;
		float gz = -(float) Math.sin(latitude);
		// place adds CENTRE after a linear map, so subtracting CENTRE again leaves the tilted,
		// scaled direction alone. The input has length cos²+sin² = 1 before scaling, so normalize
		// never sees a zero vector.
		return place(gx, gy, gz).sub(CENTRE).normalize();
	}

	/// Light-years to model distance.
	private static float farShown(double lightYears) {
		// 43064.5 light-years is one galaxy unit, which is 1.25 model units. 10000 light-years
		// come out at about 0.29.
		return (float) (lightYears / LIGHT_YEARS_PER_UNIT) * RADIUS;
	}

	/// Where a star [NearbyStars] knows stands in the model: "Sol" and near
	/// stars at the sun, far stars out along their galactic direction,
	/// unknown names null.
	static Vector3f star(String name, float clock) {
		if ("Sol".equals(name)) {
			return sun(clock);
		}
		// Names NearbyStars does not know give null, so callers must check.
		return NearbyStars.find(name).map(star -> {
			if (!star.far()) {
				return sun(clock);
			}
			// Far stars never sit closer to the sun than 0.11 model units, so short distances
			// don't land them on the sun marker.
			float shown = Math.max(APART_FROM_THE_SUN, GalaxyHologram.farShown(star.lightYears()));
			double[] galactic = star.galactic();
			return towards(Math.toRadians(galactic[0]), Math.toRadians(galactic[1]), clock).mul(shown).add(sun(clock));
		}).orElse(null);
	}

	/// Draws a galaxy, already open, scaled by `scale` about its centre and
	/// moved to `at`.
	static void moved(Galaxy galaxy, PoseStack pose, MultiBufferSource buffers, float seconds, float clock, Vector3f left, Vector3f up, Vector3f at, float scale, float fade) {
		if (fade <= 0.005f) {
			return;
		}
		// The translations are applied right to left: CENTRE moves to the origin, is scaled, and
		// then goes to at. Push and pop must stay paired.
		pose.pushPose();
		pose.translate(at.x, at.y, at.z);
		pose.scale(scale, scale, scale);
		pose.translate(-CENTRE.x, -CENTRE.y, -CENTRE.z);
		/// Stars shrink only by the square root of the scale, so they stay visible.
		render(galaxy, pose, buffers, true, seconds, clock, left, up, 1.0f, fade, 1.0f / (float) Math.sqrt(scale));
		pose.popPose();
	}

	/// How far a star has come on its way from [#CRYSTAL] to its place.
	private static float reach(boolean open, float seconds, double radius, double jitter) {
		if (open) {
			// Only opening is passed through overshoot.
			return (float) StarMapTiming.overshoot(StarMapTiming.opening(seconds, radius, jitter));
		}
		return (float) StarMapTiming.closing(seconds, radius, jitter);
	}

	/// Smoothstep.
	static float smooth(float t) {
		float c = Math.max(0.0f, Math.min(1.0f, t));
		return c * c * (3.0f - 2.0f * c);
	}

	/// Lays a point of the galaxy plane (galaxy units, `gz` its height off
	/// the plane) into the model, tilted by [#TILT] around [#CENTRE].
	private static Vector3f place(float gx, float gy, float gz) {
		float x = gx * RADIUS;
		float y = gy * RADIUS;
		float z = gz * RADIUS;
		float cos = (float) Math.cos(TILT);
		float sin = (float) Math.sin(TILT);
		float by = y * cos - z * sin + CENTRE.z;
		float bz = y * sin + z * cos + CENTRE.y;
		// The point is scaled by RADIUS and tilted about the x axis by TILT. Then plane y goes to
		// model z and height goes to model y, x is mirrored, and CENTRE is added to match that
		// axis swap.
		return new Vector3f(-x, bz, by);
	}

	static void streak(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f from, Vector3f to, float half, Vector3f left, Vector3f up, float r, float g, float b) {
		Vector3f along = new Vector3f(to).sub(from);
		float length = along.length();
		// Streaks shorter than half the width fall back to a plain dot.
		if (length < half * 0.5f) {
			/// Barely moving: a plain camera-facing quad.
			GalaxyHologram.quad(consumer, matrix, normal, to, new Vector3f(left).mul(half), new Vector3f(up).mul(half), r, g, b);
			return;
		}
		along.div(length);
		// across is perpendicular to both the motion and the view axis. Motion straight toward the
		// camera makes it vanish, hence the fallback.
		Vector3f view = new Vector3f(left).cross(up);
		Vector3f across = new Vector3f(along).cross(view);
		if (across.lengthSquared() < 1.0e-6f) {
			GalaxyHologram.quad(consumer, matrix, normal, to, new Vector3f(left).mul(half), new Vector3f(up).mul(half), r, g, b);
			return;
		}
		across.normalize().mul(half);
		/// The streak reaches half a width past both ends and dims as it
		/// grows longer.
		Vector3f middle = new Vector3f(from).add(to).mul(0.5f);
		// The half-length is length / 2 + half, so the quad runs half a width past each end.
		Vector3f reachAlong = new Vector3f(along).mul(length * 0.5f + half);
		// At length 0 dim is 1, at length 2 × half it is 0.6, and it never drops below 0.2.
		float dim = Math.min(1.0f, half * 2.0f / (length + half * 2.0f)) * 0.8f + 0.2f;
		GalaxyHologram.quad(consumer, matrix, normal, middle, reachAlong, across, r * dim, g * dim, b * dim);
		// negate changes across in place, so it must come after the first quad. This quad winds
		// the other way.
		GalaxyHologram.quad(consumer, matrix, normal, middle, reachAlong, across.negate(), r * dim, g * dim, b * dim);
	}

	/// Four vertices in quad order (corner = at ± a ± b).
	static void quad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f at, Vector3f a, Vector3f b, float r, float g, float bl) {
		// The UV corners run (0,1), (0,0), (1,0), (1,1) to match the corner order.
		GalaxyHologram.vertex(consumer, matrix, normal, at.x - a.x - b.x, at.y - a.y - b.y, at.z - a.z - b.z, 0.0f, 1.0f, r, g, bl);
		GalaxyHologram.vertex(consumer, matrix, normal, at.x - a.x + b.x, at.y - a.y + b.y, at.z - a.z + b.z, 0.0f, 0.0f, r, g, bl);
		GalaxyHologram.vertex(consumer, matrix, normal, at.x + a.x + b.x, at.y + a.y + b.y, at.z + a.z + b.z, 1.0f, 0.0f, r, g, bl);
		GalaxyHologram.vertex(consumer, matrix, normal, at.x + a.x - b.x, at.y + a.y - b.y, at.z + a.z - b.z, 1.0f, 1.0f, r, g, bl);
	}

	/// A thin ring on the galaxy plane (radius and width in model units),
	/// drawn from both sides.
	private static void ring(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float radius, float width, float strength, float green, float blue) {
		int segments = 160;
		for (int i = 0; i < segments; i++) {
			double a0 = (double) i / segments * Math.PI * 2.0;
			double a1 = (double) (i + 1) / segments * Math.PI * 2.0;
			// Ring radius and width are in model units, so they are divided by RADIUS to undo the
			// scaling in place. The band runs from radius - width to radius + width.
			Vector3f inner0 = place((float) Math.cos(a0) * (radius - width) / RADIUS, (float) Math.sin(a0) * (radius - width) / RADIUS, 0.0f);
			Vector3f outer0 = place((float) Math.cos(a0) * (radius + width) / RADIUS, (float) Math.sin(a0) * (radius + width) / RADIUS, 0.0f);
			Vector3f inner1 = place((float) Math.cos(a1) * (radius - width) / RADIUS, (float) Math.sin(a1) * (radius - width) / RADIUS, 0.0f);
			Vector3f outer1 = place((float) Math.cos(a1) * (radius + width) / RADIUS, (float) Math.sin(a1) * (radius + width) / RADIUS, 0.0f);
			float r = strength * 0.5f;
			float g = strength * green;
			float b = strength * blue;
			// The second quad walks the corners in reverse so the opposite face is covered.
			GalaxyHologram.flat(consumer, matrix, normal, inner0, outer0, outer1, inner1, r, g, b);
			GalaxyHologram.flat(consumer, matrix, normal, inner1, outer1, outer0, inner0, r, g, b);
		}
	}

	/// Four given corners in order, all sampling the texture's middle.
	static void flat(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f corner0, Vector3f corner1, Vector3f corner2, Vector3f corner3, float r, float g, float b) {
		GalaxyHologram.vertex(consumer, matrix, normal, corner0.x, corner0.y, corner0.z, 0.5f, 0.5f, r, g, b);
		GalaxyHologram.vertex(consumer, matrix, normal, corner1.x, corner1.y, corner1.z, 0.5f, 0.5f, r, g, b);
		GalaxyHologram.vertex(consumer, matrix, normal, corner2.x, corner2.y, corner2.z, 0.5f, 0.5f, r, g, b);
		GalaxyHologram.vertex(consumer, matrix, normal, corner3.x, corner3.y, corner3.z, 0.5f, 0.5f, r, g, b);
	}

	/// A small warm dot.
	static void point(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f at, Vector3f left, Vector3f up, float strength) {
		float core = 0.016f;
		GalaxyHologram.quad(consumer, matrix, normal, at, new Vector3f(left).mul(core), new Vector3f(up).mul(core), strength, strength * 0.95f, strength * 0.75f);
	}

	/// A bright dot with two pulsing halo rings facing the camera.
	private static void sun(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float clock, float strength, Vector3f at, Vector3f left, Vector3f up) {
		// pulse runs from 0 to 1 with a period of 2π/3 clock units.
		float pulse = 0.5f + 0.5f * (float) Math.sin(clock * 3.0);
		// The core shrinks as strength fades, unlike the fixed 0.016 dot in point.
		float core = 0.03f * strength;
		GalaxyHologram.quad(consumer, matrix, normal, at, new Vector3f(left).mul(core), new Vector3f(up).mul(core), strength, strength * 0.95f, strength * 0.75f);
		for (int k = 0; k < 2; k++) {
			// Halo radii are 0.05 and 0.085, growing by up to 15% with the pulse. Each band is
			// 0.004 wide.
			float radius = (0.05f + 0.035f * k) * (1.0f + 0.15f * pulse);
			float glow = strength * (k == 0 ? 0.8f : 0.4f) * (0.6f + 0.4f * pulse);
			int segments = 40;
			for (int i = 0; i < segments; i++) {
				double a0 = (double) i / segments * Math.PI * 2.0;
				double a1 = (double) (i + 1) / segments * Math.PI * 2.0;
				Vector3f p0 = new Vector3f(at).add(new Vector3f(left).mul((float) Math.cos(a0) * radius)).add(new Vector3f(up).mul((float) Math.sin(a0) * radius));
				Vector3f p1 = new Vector3f(at).add(new Vector3f(left).mul((float) Math.cos(a1) * radius)).add(new Vector3f(up).mul((float) Math.sin(a1) * radius));
				Vector3f q0 = new Vector3f(at).add(new Vector3f(left).mul((float) Math.cos(a0) * (radius + 0.004f))).add(new Vector3f(up).mul((float) Math.sin(a0) * (radius + 0.004f)));
				Vector3f q1 = new Vector3f(at).add(new Vector3f(left).mul((float) Math.cos(a1) * (radius + 0.004f))).add(new Vector3f(up).mul((float) Math.sin(a1) * (radius + 0.004f)));
				GalaxyHologram.flat(consumer, matrix, normal, p0, q0, q1, p1, glow, glow * 0.88f, glow * 0.55f);
				GalaxyHologram.flat(consumer, matrix, normal, p1, q1, q0, p0, glow, glow * 0.88f, glow * 0.55f);
			}
		}
	}

	/**
	 * Colour components above 1 are clamped here, so callers may pass stronger values.
	 */
	static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, float r, float g, float b) {
		/// Every vertex shares one upward normal.
		Vector3f turned = normal.transform(new Vector3f(0.0f, 1.0f, 0.0f));
		/// Colours are clamped to 1; full brightness, no overlay.
		consumer.addVertex(matrix, x, y, z)
				.setColor(Math.min(1.0f, r), Math.min(1.0f, g), Math.min(1.0f, b), 1.0f)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT)
				.setNormal(turned.x(), turned.y(), turned.z());
	}
}
