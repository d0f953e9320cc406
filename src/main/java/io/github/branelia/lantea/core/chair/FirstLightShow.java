/*
 * Computes a 38-second animation in which a globe turns, unwraps into a flat Mollweide map, zooms
 * on one spot and colours values by deviation. The time curves use Captions.smooth over windows
 * set by the timestamp constants, and mollweide places each longitude and latitude on the flat
 * map.
 */
package io.github.branelia.lantea.core.chair;

public final class FirstLightShow {

	public static final double SECONDS = 38.0;
	public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);
	public static final double BLOOM = 3.5;
	public static final double FACING = 10.5;
	public static final double UNWRAP = FACING;
	public static final double FLAT = 15.0;
	public static final double ZOOM = 19.0;
	public static final double ZOOMED = 25.0;
	public static final double PATTERN = 25.3;
	public static final double RINGS = 26.6;
	public static final double FADE = 36.6;
	public static final double ZOOM_MAX = 8.0;
	public static final double SPOT_LONGITUDE = 1.75;
	public static final double SPOT_LATITUDE = -0.62;
	public static final double DETAIL_RADIUS = 0.36;
	public static final double RING_SPACING = 0.026;
	public static final int RINGS_TRACED = 5;

	public static final double HALF_WIDTH = 2 * Math.sqrt(2);
	public static final double HALF_HEIGHT = Math.sqrt(2);

	public static final Captions CAPTIONS = new Captions(
		"lantea.first_light", SECONDS,
		0.0, "",
		1.0, "light",
		5.2, "clear",
		11.0, "sky",
		15.4, "warmth",
		20.0, "chance",
		24.4, "except",
		27.8, "order",
		32.0, "ship");

	private FirstLightShow() {}


	public static double[] mollweide(double longitudeRadians, double latitudeRad) {
		// Newton iteration for the auxiliary angle of the Mollweide projection
		double theta = latitudeRad;
		// Here theta stands for twice the usual auxiliary angle, so the loop solves theta + sin
		// theta = π sin latitude and the result is halved afterwards.
		for (int i = 0; i < 16; i++) {
			double slope = 1 + Math.cos(theta);
			// Near the poles theta approaches ±π, where the slope falls to zero, so the loop stops
			// before dividing by it.
			if (slope < 1e-9) break;
			double step = -(theta + Math.sin(theta) - Math.PI * Math.sin(latitudeRad)) / slope;
			theta += step;
			if (Math.abs(step) < 1e-9) break;
		}
		theta /= 2;
		// On the equator at longitude π, x equals HALF_WIDTH; at a pole, y equals ±HALF_HEIGHT.
		return new double[] {
			HALF_WIDTH / Math.PI * longitudeRadians * Math.cos(theta),
			HALF_HEIGHT * Math.sin(theta)
		};
	}


	public static double yaw(double t) {
		// One full turn, 2π, as the smoothed fraction of the first 10.5 seconds runs.
		return 2 * Math.PI * smooth(t / UNWRAP);
	}

	public static double tilt(double t) {
		return 0.35 * (1.0 - smooth((t - 8.5) / 2.0));
	}

	public static double unwrap(double t, double longitude) {
		double raw = (t - FACING) / (FLAT - FACING);
		if (raw <= 0) return 0;
		// Longitude 0 waits until raw reaches 0.45, while longitudes near ±π start unwrapping at
		// once.
		double seat = (1 - Math.abs(longitude) / Math.PI) * 0.45;
		return smooth((raw - seat) / 0.55);
	}

	public static double zoom(double t) {
		// Equals 8 raised to the smoothed fraction, giving 1 when it is 0 and ZOOM_MAX when it is
		// 1.
		return Math.exp(Math.log(ZOOM_MAX) * smooth((t - ZOOM) / (ZOOMED - ZOOM)));
	}

	public static double towardsSpot(double t) {
		// Maps zoom from 1 to 8 onto 0 to 1.
		return (zoom(t) - 1) / 7.0;
	}

	private static final float[][] PALETTE = { {0.07f, 0.10f, 0.42f}, {0.09f, 0.22f, 0.70f},
		{0.12f, 0.50f, 0.85f}, {0.13f, 0.76f, 0.78f},
		{0.24f, 0.82f, 0.47f}, {0.85f, 0.88f, 0.28f},
		{0.97f, 0.60f, 0.17f}, {0.86f, 0.17f, 0.12f} };
	private static final double RANGE = 2.7;

	public static float[] colour(double deviations) {
		double span = (Math.max(-RANGE, Math.min(RANGE, deviations)) + RANGE)
			/ (2 * RANGE) * (PALETTE.length - 1);
		// Capping lower at 6 keeps lower + 1 inside the palette: at +2.7 span is 7, so lower is 6
		// and mix is 1.
		int lower = Math.min(PALETTE.length - 2, (int) Math.floor(span));
		// Example: 0 deviations gives span 3.5, lower 3 and mix 0.5, halfway between entries 3 and
		// 4.
		float mix = (float) (span - lower);
		float[] a = PALETTE[lower], b = PALETTE[lower + 1];
		return new float[] {
			a[0] + (b[0] - a[0]) * mix, a[1] + (b[1] - a[1]) * mix, a[2] + (b[2] - a[2]) * mix
		};
	}

	public static double smooth(double x) {
		return Captions.smooth(x);
	}
}
