package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.core.heliopolis.Book;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * The figures of the book's first pages: hydrogen, carbon and oxygen apart, then water,
 * carbon dioxide and methane assembling from waiting atoms. Each is built once.
 */
final class HeliopolisCompounds {

	/** Ticks an atom that splits off takes to reach its waiting place. */
	private static final double APART = 25.0;

	/** Ticks an atom takes to move from its waiting place to its bonded place. */
	private static final double JOIN = 40.0;

	/** The four figures, built once. */
	private static final HeliopolisMolecule ELEMENTS = elements();
	private static final HeliopolisMolecule WATER = water();
	private static final HeliopolisMolecule CARBON_DIOXIDE = carbonDioxide();
	private static final HeliopolisMolecule METHANE = methane();

	private HeliopolisCompounds() {}

	private static HeliopolisMolecule.Where still(float x, float y, float z) {
		return t -> new Vector3f(x, y, z);
	}

	private static Vector3f joining(Vector3f from, Vector3f to, double age, double join) {
		// lerp changes the vector it is called on, so the copy leaves the shared waiting vectors
		// as they are. The factor's argument is 0 at age join and 1 at join + JOIN; join 75 and
		// age 95 give 0.5.
		return new Vector3f(from).lerp(to, (float) Book.smooth((age - join) / JOIN));
	}

	private static Vector3f splitting(Vector3f start, Vector3f apart, Vector3f end, double age, double parts,
			double join) {
		// The atom first moves from start to apart over APART ticks from parts, then that point
		// moves to end over JOIN ticks from join. Every figure here joins no sooner than parts +
		// APART, so the two moves never overlap: water splits at 40, is apart by 65 and joins from
		// 75.
		return new Vector3f(start).lerp(apart, (float) Book.smooth((age - parts) / APART))
				.lerp(end, (float) Book.smooth((age - join) / JOIN));
	}

	/** The three elements in a row, slowly spinning. */
	private static HeliopolisMolecule elements() {
		HeliopolisMolecule molecule = new HeliopolisMolecule(0x1L).spin(0.003F);
		molecule.atom(HeliopolisAtom.HYDROGEN, still(-1.9f, 0, 0));
		molecule.atom(HeliopolisAtom.CARBON, still(0, 0, 0));
		molecule.atom(HeliopolisAtom.OXYGEN, still(1.9f, 0, 0));
		return molecule;
	}

	/**
	 * Water: one hydrogen waits beside the oxygen, splits into two, and both join the oxygen
	 * at the bent angle.
	 */
	private static HeliopolisMolecule water() {
		// Half of the bond angle.
		double theta = Math.toRadians(52.25);
		float arm = 1.152f;
		float sx = arm * (float) Math.sin(theta);
		float sy = arm * (float) Math.cos(theta);
		// Oxygen sits 2sy/3 up and the hydrogens sy/3 down, so ho + 2hc = 0 and the atoms centre
		// on y = 0, while each O-H distance stays arm. With theta 52.25 degrees: sx ≈ 0.911, sy ≈
		// 0.705, ho ≈ 0.470, hc ≈ -0.235.
		float ho = 2.0f * sy / 3.0f;
		float hc = -sy / 3.0f;

		Vector3f oxygen = new Vector3f(0, ho, 0);
		Vector3f hydrogenA = new Vector3f(-sx, hc, 0);
		Vector3f hydrogenB = new Vector3f(sx, hc, 0);
		// Where the hydrogens wait before joining.
		Vector3f waitingA = new Vector3f(-2.4f, hc + 0.4f, 0);
		Vector3f waitingB = new Vector3f(2.4f, hc + 0.4f, 0);
		// The second hydrogen splits off at tick 40, and both start joining at 75.
		double parts = JOIN;
		double join = parts + 35;

		HeliopolisMolecule molecule = new HeliopolisMolecule(0x2c335L);
		// Each call hands out a fresh vector, so the captured position stays as built.
		int oxygenId = molecule.atom(HeliopolisAtom.OXYGEN, t -> new Vector3f(oxygen));
		int hydrogenAId = molecule.atom(HeliopolisAtom.HYDROGEN, t -> joining(waitingA, hydrogenA, t, join));
		// The second hydrogen splits off the first and joins at the same time.
		int hydrogenBId = molecule.split(hydrogenAId, parts, t -> splitting(waitingA, waitingB, hydrogenB, t, parts, join));

		int bondA = molecule.bond(oxygenId, hydrogenAId, 0);
		int bondB = molecule.bond(oxygenId, hydrogenBId, 0);
		// Oxygen's two lone pairs, tilted away from the hydrogens.
		float away = (float) Math.toRadians(55.0);
		float c = (float) Math.cos(away);
		float s = (float) Math.sin(away);
		// Unit vectors in the yz plane, 55 degrees off +y, pointing up away from the hydrogens and
		// out of their xy plane.
		int pairA = molecule.lobe(oxygenId, new Vector3f(0, c, s));
		int pairB = molecule.lobe(oxygenId, new Vector3f(0, c, -s));

		// Electrons move from the atoms into the bonds and lone pairs.
		molecule.toBond(oxygenId, 2, bondA, 1).toBond(oxygenId, 3, bondB, 1)
				.toLobe(oxygenId, 4, pairA, 0).toLobe(oxygenId, 5, pairA, 1)
				.toLobe(oxygenId, 6, pairB, 0).toLobe(oxygenId, 7, pairB, 1)
				.toBond(hydrogenAId, 0, bondA, 0).toBond(hydrogenBId, 0, bondB, 0);
		// Tick 105 is 30 after the hydrogens start joining and 10 before they arrive.
		return molecule.bondAt(join + 30.0);
	}

	/** Carbon dioxide: a linear molecule with two double bonds. */
	private static HeliopolisMolecule carbonDioxide() {
		float r = 1.392f;
		Vector3f left = new Vector3f(-r, 0, 0);
		Vector3f right = new Vector3f(r, 0, 0);
		// Where the oxygens wait before joining.
		Vector3f waitingLeft = new Vector3f(-2.6f, 0.3f, 0);
		Vector3f waitingRight = new Vector3f(2.6f, 0.3f, 0);
		double parts = JOIN;
		double join = parts + 35;

		HeliopolisMolecule molecule = new HeliopolisMolecule(0x1132L);
		int carbonId = molecule.atom(HeliopolisAtom.CARBON, still(0, 0, 0));
		int leftId = molecule.atom(HeliopolisAtom.OXYGEN, t -> joining(waitingLeft, left, t, join));
		// The second oxygen splits off the first and joins at the same time.
		int rightId = molecule.split(leftId, parts, t -> splitting(waitingLeft, waitingRight, right, t, parts, join));

		// Two double bonds, each drawn as two offset bonds.
		float dy = 0.8f;
		// bonds holds left up, left down, right up, right down, which the index 2 * side below
		// relies on.
		int[] bonds = {molecule.bond(carbonId, leftId, dy), molecule.bond(carbonId, leftId, -dy),
				molecule.bond(carbonId, rightId, dy), molecule.bond(carbonId, rightId, -dy)};
		// Carbon's electrons 2 to 5 take slot 0 of the four bonds in order; each oxygen fills slot
		// 1 of its own two below.
		for (int i = 0; i < 4; i++) molecule.toBond(carbonId, 2 + i, bonds[i], 0);

		// Two lone pairs per oxygen, in the xy plane on the left and the xz plane on the right.
		int[] oxygens = {leftId, rightId};
		// Unit vectors 60 degrees off the bond axis, pointing away from the carbon on each side.
		Vector3f[][] lobes = {{new Vector3f(-0.5f, 0.866f, 0), new Vector3f(-0.5f, -0.866f, 0)},
				{new Vector3f(0.5f, 0, 0.866f), new Vector3f(0.5f, 0, -0.866f)}};
		for (int side = 0; side < 2; side++) {
			int oxygen = oxygens[side];
			molecule.toBond(oxygen, 2, bonds[2 * side], 1).toBond(oxygen, 3, bonds[2 * side + 1], 1);
			for (int k = 0; k < 2; k++) {
				int pair = molecule.lobe(oxygen, lobes[side][k]);
				// Electrons 4 and 5 fill the first pair, 6 and 7 the second.
				molecule.toLobe(oxygen, 4 + 2 * k, pair, 0).toLobe(oxygen, 5 + 2 * k, pair, 1);
			}
		}
		return molecule.bondAt(join + 30.0);
	}

	/** Methane: four hydrogens at the corners of a tetrahedron around the carbon. */
	private static HeliopolisMolecule methane() {
		// Unit directions to the corners of a tetrahedron.
		Vector3f[] directions = new Vector3f[4];
		directions[0] = new Vector3f(0, 1, 0);
		for (int i = 0; i < 3; i++) {
			double a = (Math.PI * 2.0) * i / 3.0 + 0.4;
			// A horizontal radius of sqrt(8)/3 with y = -1/3 keeps each vector unit length (8/9 +
			// 1/9 = 1). Every pair then has dot product -1/3, about 109.5 degrees. The 0.4 turns
			// the three lower corners about y.
			directions[i + 1] = new Vector3f((float) (Math.cos(a) * Math.sqrt(8) / 3.0), -1.0f / 3.0f,
					(float) (Math.sin(a) * Math.sqrt(8) / 3.0));
		}

		float r = 1.308f;
		// How far out along its corner each hydrogen waits.
		float apart = 2.6f;
		Vector3f[] waiting = new Vector3f[4];
		Vector3f[] bonded = new Vector3f[4];
		for (int i = 0; i < 4; i++) {
			waiting[i] = new Vector3f(directions[i]).mul(apart);
			bonded[i] = new Vector3f(directions[i]).mul(r);
		}

		// When each hydrogen splits off, and from which one; the first is there from the start.
		double[] parts = {-1, JOIN, JOIN + 32, JOIN + 32};
		// from[i] is always below i, so the hydrogen split from is already built: 1 and 2 split
		// off 0, and 3 splits off 1.
		int[] from = {-1, 0, 0, 1};
		double join = JOIN + 65;

		HeliopolisMolecule molecule = new HeliopolisMolecule(0x306L);
		int carbonId = molecule.atom(HeliopolisAtom.CARBON, still(0, 0, 0));
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++) {
			// The lambdas need effectively final copies of the loop values.
			int corner = i;
			// Hydrogens start joining 6 ticks apart: 105, 111, 117, 123.
			double at = join + i * 6.0;
			if (i == 0) ids[i] = molecule.atom(HeliopolisAtom.HYDROGEN, t -> joining(waiting[corner], bonded[corner], t, at));
			else {
				Vector3f start = waiting[from[i]];
				double split = parts[i];
				ids[i] = molecule.split(ids[from[i]], split, t -> splitting(start, waiting[corner], bonded[corner], t, split, at));
			}
			int bond = molecule.bond(carbonId, ids[i], 0);
			// Carbon's electrons 2 to 5 take slot 0 of each bond; the hydrogen's electron 0 takes
			// slot 1.
			molecule.toBond(carbonId, 2 + i, bond, 0).toBond(ids[i], 0, bond, 1);
		}
		// bondAt gets 150, while the last hydrogen keeps moving until 163.
		return molecule.bondAt(join + 45.0);
	}

	static void elements(double now, double age, double fade, PoseStack pose, MultiBufferSource buffers, Camera camera) {
		ELEMENTS.render(now, age, fade, pose, buffers, camera);
	}

	static void water(double now, double age, double fade, PoseStack pose, MultiBufferSource buffers, Camera camera) {
		WATER.render(now, age, fade, pose, buffers, camera);
	}

	static void carbonDioxide(double now, double age, double fade, PoseStack pose, MultiBufferSource buffers, Camera camera) {
		CARBON_DIOXIDE.render(now, age, fade, pose, buffers, camera);
	}

	static void methane(double now, double age, double fade, PoseStack pose, MultiBufferSource buffers, Camera camera) {
		METHANE.render(now, age, fade, pose, buffers, camera);
	}
}
