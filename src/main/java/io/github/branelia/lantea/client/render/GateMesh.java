package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.GateCells;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.state.GateMotion;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.server.structure.StargateStructureService;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

// Bakes the parts of a gate that do not move into the chunk meshes of the cells
// the gate covers. Until the chunks have taken a cell over, the block entity
// renderer keeps drawing it live; a turning ring is always drawn live.

@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class GateMesh {

	private static final Logger LOGGER = LogUtils.getLogger();

	// How far the model of a covered gate is lowered.
	public static final double SUNK = 0.2;

	// Ticks the ring must have been still before it is baked into the mesh.
	private static final int SETTLE_TICKS = 20;

	// How long after a chunk has read a cell's quads the live path keeps drawing
	// that cell.
	private static final long HANDOVER_NANOS = 150_000_000;

	private static final RandomSource RANDOM = RandomSource.create();

	private static final Map<StargateControllerBlockEntity, View> VIEWS = new WeakHashMap<>();

	// Finished geometry by the key it was built from, so a gate that returns to an
	// earlier state is not built again. The least recently used entry is dropped
	// beyond KEPT.
	private static final Map<Key, Geometry> BUILT = new LinkedHashMap<Key, Geometry>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, Geometry> eldest) {
			return size() > KEPT;
		}
	};

	private static final int KEPT = 8;

	private record Cells(BlockPos[] offsets, Long2IntOpenHashMap index) {

		int at(final BlockPos offset) {
			return index.get(offset.asLong());
		}

		// The cell containing the point, or the nearest cell if none does.
		int of(final float x, final float y, final float z) {
			// Mth.floor rather than a cast, so -0.5 falls in cell -1, not 0.
			final int found = index.get(BlockPos.asLong(Mth.floor(x), Mth.floor(y), Mth.floor(z)));
			if (found >= 0) {
				return found;
			}
			// A point in no cell goes to the cell whose centre is nearest by squared distance; on
			// a tie the lower index wins.
			int nearest = 0;
			double best = Double.MAX_VALUE;
			for (int i = 0; i < offsets.length; i++) {
				final double dx = offsets[i].getX() + 0.5 - x;
				final double dy = offsets[i].getY() + 0.5 - y;
				final double dz = offsets[i].getZ() + 0.5 - z;
				final double distance = dx * dx + dy * dy + dz * dz;
				if (distance < best) {
					best = distance;
					nearest = i;
				}
			}
			return nearest;
		}
	}

	// The converted quads, per cell.
	private record Geometry(BakedQuad[][] quads) {
	}

	/**
	 * The baked quads of the gate at {@code controller} that fall into the cell at
	 * {@code pos}, or null while nothing has been baked for it.
	 */
	@Nullable
	public static GateCells.Cell share(final Level level, final BlockPos controller, final BlockPos pos) {
		if (level.getBlockEntity(controller) instanceof final StargateControllerBlockEntity gate) {
			// Same monitor as the synchronized methods that change VIEWS and the views' fields.
			synchronized (GateMesh.class) {
				final View view = view(gate);
				if (view == null || view.shares == null) {
					return null;
				}
				// A position outside the gate gets -1 and so null.
				final int cell = view.cells.at(pos.subtract(controller));
				return cell >= 0 ? view.shares[cell] : null;
			}
		}
		return null;
	}

	record Key(GateKind kind, Direction facing, PointOfOrigin origin, boolean coupler, int nodeMask,
		boolean plinth, boolean sunk, double ring, boolean constantAmbient, int generation) {

		boolean ringInMesh() {
			// A NaN ring marks a ring drawn live. Records compare double components as
			// Double.compare does, so two NaN keys are equal and a turning ring does not force a
			// new build every tick.
			return !Double.isNaN(ring);
		}
	}

	// Scratch for converting one quad at a time.
	private static final class Placed {
		/**
		 * Sized for four vertices of eight ints; replaced if a quad's data has another length.
		 */
		int[] vertices = new int[32];
		final Vector3f[] corners = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
		final Vector3f point = new Vector3f();
		final Vector3f normal = new Vector3f();
		int cell;
		Direction direction = Direction.UP;
	}

	// Bumped by reset(): geometry built under an older generation is discarded.
	private static int generation;

	private static final Map<Direction, Cells> CELLS = new EnumMap<>(Direction.class);

	public static synchronized void reset() {
		// The generation is part of every key, so no key from before the reset matches a new one.
		generation++;
		BUILT.clear();
		for (final View view : VIEWS.values()) {
			view.geometry = null;
			view.shares = null;
			view.building = null;
			view.pending = null;
			// Shares are cleared, so cells fall back to live drawing until new geometry is shown
			// and the chunks read it again.
			view.refresh = true;
		}
	}

	// The quads of one cell, split off once when the geometry is shown.
	public static final class Share implements GateCells.Cell {

		private final List<BakedQuad> quads;
		private volatile long builtAt;

		private Share(final BakedQuad[] quads) {
			this.quads = List.of(quads);
		}

		// Reading the quads starts the hand-over clock.
		public List<BakedQuad> built() {
			// Every read restarts the clock, so the live path keeps drawing a cell until 150 ms
			// after the latest chunk rebuild read it.
			builtAt = System.nanoTime();
			return quads;
		}

		boolean handedOver() {
			final long at = builtAt;
			// Zero means the chunks have never read this share.
			return at != 0 && System.nanoTime() - at > HANDOVER_NANOS;
		}
	}

	static final class View {
		final BlockPos controller;
		final Cells cells;

		Key key;
		@Nullable
		Geometry geometry;
		@Nullable
		Share[] shares;

		@Nullable
		Key building;
		@Nullable
		CompletableFuture<Geometry> pending;
		boolean refresh;

		View(final BlockPos controller, final Key key) {
			this.controller = controller;
			this.cells = cells(key.facing());
			this.key = key;
		}

		Key key() {
			return key;
		}
	}

	// The view of a gate, created and built on first use; null while the gate has
	// no key.
	@Nullable
	static synchronized View view(final StargateControllerBlockEntity gate) {
		View view = VIEWS.get(gate);
		if (view != null) {
			return view;
		}
		final Key key = key(gate);
		if (key == null) {
			return null;
		}
		view = new View(gate.getBlockPos(), key);
		VIEWS.put(gate, view);
		build(view, key, gate.getLevel());
		return view;
	}

	// Keeps each view in line with its gate and drops the views of gates that are
	// gone or no longer assembled.
	@SubscribeEvent
	public static void onClientTick(final ClientTickEvent.Post event) {
		final Level level = Minecraft.getInstance().level;
		synchronized (GateMesh.class) {
			if (level == null) {
				// Without a level there is nothing to refresh, so the views are just dropped.
				VIEWS.clear();
				return;
			}

			final Iterator<Map.Entry<StargateControllerBlockEntity, View>> views = VIEWS.entrySet().iterator();
			while (views.hasNext()) {
				final Map.Entry<StargateControllerBlockEntity, View> entry = views.next();
				final StargateControllerBlockEntity gate = entry.getKey();
				final View view = entry.getValue();
				// A removed gate, or one in another level, gets no key and its view is dropped.
				final Key want = gate.isRemoved() || gate.getLevel() != level ? null : key(gate);
				// Cells are cached per facing and compared as instances, since record equality on
				// their arrays is by reference. A changed facing therefore drops the view, and
				// view() creates a new one on next use.
				if (want == null || !view.cells.equals(cells(want.facing()))) {
					views.remove();
					// A dead gate's model must still come out of the mesh it was in.
					if (gate.getLevel() == level) {
						refresh(level, view);
					}
					continue;
				}

				// A key that is already shown, or is already being built, does not restart the
				// build.
				if (!want.equals(view.key) && !want.equals(view.building)) {
					build(view, want, level);
				}
				if (view.pending != null && view.pending.isDone()) {
					finish(view);
				}
				if (view.refresh) {
					view.refresh = false;
					refresh(level, view);
				}
			}
		}
	}

	// Reuses cached geometry or starts a background build; never waits for it.
	private static void build(final View view, final Key key, @Nullable final Level level) {
		// Replacing pending abandons any older build still running, because finish() only joins
		// view.pending.
		view.building = key;
		view.pending = null;

		final Geometry built = BUILT.get(key);
		if (built != null) {
			show(view, key, built);
			return;
		}
		if (level == null) {
			return;
		}

		// Everything the background job needs is read here, on the main thread.
		final List<BakedQuad> still = still(key);
		// The ring and latch are baked only for a Milky Way gate whose ring is at rest.
		final List<BakedQuad> ring = key.kind() == GateKind.MILKY_WAY && key.ringInMesh() ? ring(key) : List.of();
		final List<BakedQuad> latch = key.kind() == GateKind.MILKY_WAY && key.ringInMesh()
			? quads(StargateControllerRenderer.LATCH_MODEL) : List.of();
		// The shades are read here because the background job must not touch the level.
		final float[] shades = shades(level);
		final Cells cells = view.cells;

		view.pending = CompletableFuture.supplyAsync(
			() -> geometry(key, cells, still, ring, latch, shades), Util.backgroundExecutor());
	}

	private static void finish(final View view) {
		final CompletableFuture<Geometry> pending = view.pending;
		final Key key = view.building;
		view.pending = null;
		if (pending == null || key == null) {
			return;
		}
		try {
			// A failed job surfaces here as a CompletionException, which the catch below handles.
			// Join does not block, because the tick only calls finish() once the future is done.
			final Geometry geometry = pending.join();
			// See reset(): geometry from an older generation is dropped.
			if (key.generation() == generation) {
				BUILT.put(key, geometry);
				show(view, key, geometry);
			}
		} catch (final RuntimeException failed) {
			LOGGER.error("Could not build the gate at {} into its chunks", view.controller, failed);
		}
	}

	private static void show(final View view, final Key key, final Geometry geometry) {
		view.key = key;
		view.geometry = geometry;
		// Fresh shares start with no reads, so each cell is drawn live until the chunks have taken
		// up the new geometry.
		final Share[] shares = new Share[geometry.quads().length];
		for (int i = 0; i < shares.length; i++) {
			shares[i] = new Share(geometry.quads()[i]);
		}
		view.shares = shares;
		view.refresh = true;
	}

	// Updates the model data of every cell and marks their sections for a rebuild.
	private static void refresh(final Level level, final View view) {
		// Several cells usually lie in one section; the set marks each section only once.
		final Set<Long> sections = new HashSet<>();
		for (final BlockPos offset : view.cells.offsets()) {
			final BlockPos pos = view.controller.offset(offset);
			if (level.getBlockEntity(pos) instanceof final BlockEntity blockEntity) {
				blockEntity.requestModelDataUpdate();
			}
			sections.add(SectionPos.asLong(pos));
		}
		final LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
		for (final long section : sections) {
			renderer.setSectionDirty(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section));
		}
	}

	@Nullable
	private static Key key(final StargateControllerBlockEntity gate) {
		final Level level = gate.getLevel();
		final BlockState state = gate.getBlockState();
		if (level == null || !gate.structureAssembled() || !state.hasProperty(StargateControllerBlock.FACING)) {
			return null;
		}
		double ring = 0;
		if (gate.kind() == GateKind.MILKY_WAY) {
			final GateMotion motion = gate.motion();
			final double now = gate.motionTime(0);
			// The ring counts as at rest only 20 ticks after it stopped turning and locking.
			if (now >= still(motion) + SETTLE_TICKS) {
				// Wrapped and rounded, so a ring at rest gives the same key every tick.
				ring = restingAngle(motion.angle(now));
			} else {
				ring = Double.NaN;
			}
		}
		return new Key(
			gate.kind(),
			state.getValue(StargateControllerBlock.FACING),
			gate.origin(),
			gate.hasPowerCoupler(),
			gate.powerNodeMask(),
			gate.plinthShown(),
			// Only whether the gate is covered, not the cover itself.
			gate.cover() != null,
			ring,
			// The shades baked into the mesh depend on it.
			level instanceof final ClientLevel client && client.effects().constantAmbientLight(),
			generation
		);
	}

	// The time after which the ring neither turns nor locks.
	private static double still(final GateMotion motion) {
		return Math.max(motion.stop(), motion.lockEnd());
	}

	// Wrapped into [0, 360) and rounded to six decimals.
	private static double restingAngle(final double angle) {
		// Java's % keeps the dividend's sign, hence the extra +360: -90 gives -90, then 270, then
		// 270; 720.5 gives 0.5.
		final double turned = (angle % 360 + 360) % 360;
		// Rounding to six decimals makes an angle that differs only by floating-point noise give
		// the same key.
		return Math.round(turned * 1e6) / 1e6;
	}

	static void render(
		final StargateControllerBlockEntity gate,
		final double time,
		final PoseStack poseStack,
		final VertexConsumer consumer,
		final int overlay
	) {
		final Level level = gate.getLevel();
		final View view = view(gate);
		final Key now = key(gate);
		if (level == null || view == null || now == null) {
			return;
		}

		final Geometry geometry = view.geometry;
		final Share[] shares = view.shares;

		// The ring is part of the baked geometry and the gate is still.
		final boolean ringShown = geometry != null && view.key.ringInMesh() && time >= still(gate.motion());

		// Nothing left to draw once every cell has been handed over to the chunks.
		if (shares != null && (ringShown || gate.kind() != GateKind.MILKY_WAY) && handedOver(shares)) {
			return;
		}

		final List<List<BakedQuad>> byCell = new ArrayList<>(view.cells.offsets().length);
		for (int cell = 0; cell < view.cells.offsets().length; cell++) {
			byCell.add(new ArrayList<>());
		}
		final float[] shades = shades(level);
		final Placed placed = new Placed();

		if (geometry != null && shares != null) {
			// Cells not yet handed over are drawn from the baked geometry.
			for (int cell = 0; cell < shares.length; cell++) {
				// A handed-over cell is already in its chunk mesh, and drawing it here too would
				// draw it twice.
				if (!shares[cell].handedOver()) {
					byCell.get(cell).addAll(Arrays.asList(geometry.quads()[cell]));
				}
			}
		} else {
			// Nothing baked yet: the still part is converted live.
			live(still(now), gateMatrix(now.facing(), now.sunk()), shades, view.cells, placed, byCell);
		}

		if (gate.kind() == GateKind.MILKY_WAY && !ringShown) {
			final GateMotion motion = gate.motion();
			final var ring = ringMatrix(now.facing(), now.sunk(), restingAngle(motion.angle(time)));
			live(ring(now), ring, shades, view.cells, placed, byCell);
			// The latch is lifted 0.16 blocks per unit of motion.latch().
			final var latch = gateMatrix(now.facing(), now.sunk()).translate(0, (float) (motion.latch(time) * 0.16), 0);
			live(quads(StargateControllerRenderer.LATCH_MODEL), latch, shades, view.cells, placed, byCell);
		}

		draw(level, view, byCell, poseStack, consumer, overlay);
	}

	private static boolean handedOver(final Share[] shares) {
		for (final Share share : shares) {
			if (!share.handedOver()) {
				return false;
			}
		}
		return true;
	}

	// Draws each cell's quads as a block model at that cell's position.
	private static void draw(
		final Level level,
		final View view,
		final List<List<BakedQuad>> byCell,
		final PoseStack poseStack,
		final VertexConsumer consumer,
		final int overlay
	) {
		final var renderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();

		GateLight.cached(() -> {
			for (int cell = 0; cell < byCell.size(); cell++) {
				final List<BakedQuad> quads = byCell.get(cell);
				if (quads.isEmpty()) {
					continue;
				}
				final BlockPos offset = view.cells.offsets()[cell];
				final BlockPos pos = view.controller.offset(offset);
				poseStack.pushPose();
				poseStack.translate(offset.getX(), offset.getY(), offset.getZ());
				renderer.tesselateBlock(
					level,
					new Faces(quads),
					level.getBlockState(pos),
					pos,
					poseStack,
					consumer,
					false,
					RANDOM,
					42,
					overlay,
					ModelData.EMPTY,
					RenderType.solid()
				);
				poseStack.popPose();
			}
		});
	}

	private static void live(
		final List<BakedQuad> quads,
		final Matrix4f matrix,
		final float[] shades,
		final Cells cells,
		final Placed placed,
		final List<List<BakedQuad>> byCell
	) {
		final var normals = new Matrix3f(matrix);
		for (final var quad : quads) {
			place(quad, matrix, normals, shades, cells, placed);
			byCell.get(placed.cell).add(placed(quad, placed));
		}
	}

	// A model holding nothing but the given unculled quads.
	private record Faces(List<BakedQuad> quads) implements BakedModel {

		@Override
		public List<BakedQuad> getQuads(@Nullable final BlockState state, @Nullable final Direction side, final RandomSource random) {
			// All quads are returned only for the null side, with side false to tesselateBlock, so
			// each quad is drawn once and none is culled.
			return side == null ? quads : List.of();
		}

		@Override
		public boolean useAmbientOcclusion() {
			return false;
		}

		@Override
		public boolean isGui3d() {
			return false;
		}

		@Override
		public boolean usesBlockLight() {
			return true;
		}

		@Override
		public boolean isCustomRenderer() {
			return false;
		}

		@Override
		public TextureAtlasSprite getParticleIcon() {
			// Fails on an empty list; draw() never builds a Faces from one.
			return quads.get(0).getSprite();
		}

		@Override
		public ItemOverrides getOverrides() {
			return ItemOverrides.EMPTY;
		}
	}

	// Runs on a background thread.
	private static Geometry geometry(
		final Key key,
		final Cells cells,
		final List<BakedQuad> still,
		final List<BakedQuad> ring,
		final List<BakedQuad> latch,
		final float[] shades
	) {
		final int count = cells.offsets().length;
		final var quads = new ArrayList<List<BakedQuad>>(count);
		for (int i = 0; i < count; i++) {
			quads.add(new ArrayList<>());
		}
		final var placed = new Placed();

		final Matrix4f gate = gateMatrix(key.facing(), key.sunk());
		live(still, gate, shades, cells, placed, quads);
		// The ring and latch are only baked while the ring is at rest.
		if (!ring.isEmpty()) {
			live(ring, ringMatrix(key.facing(), key.sunk(), key.ring()), shades, cells, placed, quads);
			live(latch, gate, shades, cells, placed, quads);
		}

		final BakedQuad[][] quadArrays = new BakedQuad[count][];
		for (int i = 0; i < count; i++) {
			quadArrays[i] = quads.get(i).toArray(BakedQuad[]::new);
		}
		return new Geometry(quadArrays);
	}

	// A copy of the quad with the converted vertices.
	private static BakedQuad placed(final BakedQuad quad, final Placed placed) {
		// The clone is needed because the scratch array is overwritten by the next quad.
		return new GateLight.Face(placed.vertices.clone(), placed.direction, quad.getSprite());
	}

	// Moves a quad's corners into gate space, picks the cell that owns its centre
	// and stores the corners relative to that cell, turning the normals and
	// re-shading the colours. Everything else in the vertex is left as it is.
	private static void place(
		final BakedQuad quad,
		final Matrix4f matrix,
		final Matrix3f normals,
		final float[] shades,
		final Cells cells,
		final Placed out
	) {
		final int[] source = quad.getVertices();
		// Position is read from the first three ints of each vertex, colour from the fourth and
		// normal from the eighth, so the stride must be at least eight.
		final int stride = source.length / 4;
		if (out.vertices.length != source.length) {
			out.vertices = new int[source.length];
		}
		System.arraycopy(source, 0, out.vertices, 0, source.length);
		float cx = 0;
		float cy = 0;
		float cz = 0;
		for (int v = 0; v < 4; v++) {
			final int at = v * stride;
			matrix.transformPosition(
				Float.intBitsToFloat(source[at]),
				Float.intBitsToFloat(source[at + 1]),
				Float.intBitsToFloat(source[at + 2]),
				out.corners[v]
			);
			cx += out.corners[v].x();
			cy += out.corners[v].y();
			cz += out.corners[v].z();
		}

		// The whole quad goes to the one cell holding the average of its corners, even if it spans
		// several cells.
		final int cell = cells.of(cx / 4, cy / 4, cz / 4);
		final BlockPos offset = cells.offsets()[cell];

		// Face normal from the corners; a degenerate quad falls back to its baked
		// direction.
		final Vector3f facing = out.normal.set(out.corners[2]).sub(out.corners[0])
			.cross(out.point.set(out.corners[3]).sub(out.corners[1]));
		if (facing.lengthSquared() < 1e-12f) {
			final Direction from = quad.getDirection();
			// The fallback turns the baked direction by the same normal matrix as the vertices.
			normals.transform(facing.set(from.getStepX(), from.getStepY(), from.getStepZ()));
		}
		facing.normalize();
		final Direction direction = Direction.getNearest(facing.x(), facing.y(), facing.z());

		for (int v = 0; v < 4; v++) {
			final int at = v * stride;
			// Corners are stored relative to their owning cell, because draw() translates by the
			// cell offset and a chunk mesh draws the cell at its own block.
			out.vertices[at] = Float.floatToRawIntBits(out.corners[v].x() - offset.getX());
			out.vertices[at + 1] = Float.floatToRawIntBits(out.corners[v].y() - offset.getY());
			out.vertices[at + 2] = Float.floatToRawIntBits(out.corners[v].z() - offset.getZ());
			final int normal = turnNormal(source[at + 7], normals, out.point);
			out.vertices[at + 7] = normal;
			if (quad.isShade()) {
				// Each corner is shaded by its own normal.
				out.vertices[at + 3] = shaded(
					source[at + 3], blended(cornerFacing(normal, facing, out.point), shades));
			}
		}
		out.cell = cell;
		out.direction = direction;
	}

	// The corner's unpacked normal, or the face normal if the corner has none.
	private static Vector3f cornerFacing(final int packed, final Vector3f face, final Vector3f out) {
		if ((packed & 0xFFFFFF) == 0) {
			return out.set(face);
		}
		// The byte casts sign-extend each component, and dividing by 127 brings it to about [-1,
		// 1].
		out.set((byte) packed / 127f, (byte) (packed >> 8) / 127f, (byte) (packed >> 16) / 127f);
		return out.lengthSquared() < 1e-6f ? out.set(face) : out.normalize();
	}

	// The directional shades blended by the squared components of the normal.
	private static float blended(final Vector3f n, final float[] shades) {
		// For a unit normal the squared components sum to 1, so the weights do too. With shades of
		// 0.6 for east and 1.0 for up, the normal (0.6, 0.8, 0) gives 0.36*0.6 + 0.64*1.0 = 0.856.
		return n.x() * n.x() * shades[(n.x() >= 0 ? Direction.EAST : Direction.WEST).ordinal()]
			+ n.y() * n.y() * shades[(n.y() >= 0 ? Direction.UP : Direction.DOWN).ordinal()]
			+ n.z() * n.z() * shades[(n.z() >= 0 ? Direction.SOUTH : Direction.NORTH).ordinal()];
	}

	// The level's shade for each direction.
	private static float[] shades(final Level level) {
		final float[] shades = new float[Direction.values().length];
		for (final Direction direction : Direction.values()) {
			shades[direction.ordinal()] = level.getShade(direction, true);
		}
		return shades;
	}

	// The color is ABGR, least significant first.
	private static int shaded(final int abgr, final float shade) {
		final int r = (int) ((abgr & 0xFF) * shade);
		final int g = (int) ((abgr >> 8 & 0xFF) * shade);
		final int b = (int) ((abgr >> 16 & 0xFF) * shade);
		// Alpha is kept, and each channel is scaled and truncated: 200 with shade 0.8 gives 160.
		return abgr & 0xFF000000 | b << 16 | g << 8 | r;
	}

	// Turns a packed normal; an empty one is returned as it is.
	private static int turnNormal(final int packed, final Matrix3f normals, final Vector3f scratch) {
		if ((packed & 0xFFFFFF) == 0) {
			return packed;
		}
		normals.transform(scratch.set(
			(byte) packed / 127f,
			(byte) (packed >> 8) / 127f,
			(byte) (packed >> 16) / 127f
		));
		// The top byte is kept as it was. Each component is clamped to [-127, 127] and masked to
		// one byte, with x in the lowest byte.
		return packed & 0xFF000000
			| (Mth.clamp(Math.round(scratch.z() * 127), -127, 127) & 0xFF) << 16
			| (Mth.clamp(Math.round(scratch.y() * 127), -127, 127) & 0xFF) << 8
			| Mth.clamp(Math.round(scratch.x() * 127), -127, 127) & 0xFF;
	}

	// Model space to gate space: lowered if sunk, then turned about the block's
	// centre to the facing.
	static Matrix4f gateMatrix(final Direction facing, final boolean sunk) {
		final var matrix = new Matrix4f();
		if (sunk) {
			matrix.translate(0, (float) -SUNK, 0);
		}
		// NORTH and UP/DOWN give the identity, SOUTH turns half way, and EAST and WEST turn a
		// quarter in opposite directions. The turn is about the vertical axis through the block
		// centre.
		final int cos = facing == Direction.SOUTH ? -1 : facing == Direction.EAST || facing == Direction.WEST ? 0 : 1;
		final int sin = facing == Direction.EAST ? -1 : facing == Direction.WEST ? 1 : 0;
		return matrix
			.translate(0.5f, 0, 0.5f)
			.mul(new Matrix4f(cos, 0, -sin, 0, 0, 1, 0, 0, sin, 0, cos, 0, 0, 0, 0, 1))
			.translate(-0.5f, 0, -0.5f);
	}

	private static Matrix4f ringMatrix(final Direction facing, final boolean sunk, final double angle) {
		return gateMatrix(facing, sunk)
			.translate(0.5f, 3.5f, 0.5f)
			.rotate(Axis.ZP.rotationDegrees((float) angle))
			.translate(-0.5f, -3.5f, -0.5f);
	}

	// The yaw of a facing, in degrees.
	static float yaw(final Direction facing) {
		return switch (facing) {
			case SOUTH -> 180f;
			case EAST -> -90f;
			case WEST -> 90f;
			default -> 0f;
		};
	}

	// The parts of the gate that never move.
	private static List<BakedQuad> still(final Key key) {
		final var quads = new ArrayList<BakedQuad>();
		if (key.kind() == GateKind.PEGASUS) {
			quads.addAll(quads(StargateControllerRenderer.PEGASUS_GATE_MODEL));
			if (key.plinth()) {
				quads.addAll(quads(StargateControllerRenderer.PEGASUS_PLINTH_MODEL));
			}
		} else {
			quads.addAll(quads(StargateControllerRenderer.GATE_MODEL));
			if (key.plinth()) {
				quads.addAll(quads(StargateControllerRenderer.PLINTH_MODEL));
			}
		}
		if (key.coupler()) {
			quads.addAll(quads(StargateControllerRenderer.COUPLER_MODEL));
		}
		for (int place = 0; place < StargateControllerRenderer.POWER_NODE_MODELS.size(); place++) {
			// Bit i of the mask selects node model i; bits beyond the list are ignored.
			if ((key.nodeMask() & 1 << place) != 0) {
				quads.addAll(quads(StargateControllerRenderer.POWER_NODE_MODELS.get(place)));
			}
		}
		return quads;
	}

	// The ring with the symbol of its point of origin.
	private static List<BakedQuad> ring(final Key key) {
		final var quads = new ArrayList<>(quads(StargateControllerRenderer.RING_MODEL));
		quads.addAll(quads(StargateControllerRenderer.ORIGIN_MODELS.get(key.origin())));
		return quads;
	}

	// The unculled quads of a model.
	private static List<BakedQuad> quads(final ModelResourceLocation model) {
		return Minecraft.getInstance().getModelManager().getModel(model)
			.getQuads(null, null, RandomSource.create(42));
	}

	// The offset of every block of the gate pattern under a facing, with an index
	// from offset to cell.
	private static Cells cells(final Direction facing) {
		// Only reached while holding the GateMesh lock, from view() and the client tick.
		return CELLS.computeIfAbsent(facing, side -> {
			final List<BlockPos> offsets = new ArrayList<>();
			MilkyWayStargatePattern.parts().keySet().forEach(offset ->
				offsets.add(StargateStructureService.worldPosition(BlockPos.ZERO, side, offset)));
			final Long2IntOpenHashMap index = new Long2IntOpenHashMap();
			// -1 marks an offset outside the gate; at() and of() rely on it.
			index.defaultReturnValue(-1);
			for (int i = 0; i < offsets.size(); i++) {
				index.put(offsets.get(i).asLong(), i);
			}
			return new Cells(offsets.toArray(BlockPos[]::new), index);
		});
	}
}
