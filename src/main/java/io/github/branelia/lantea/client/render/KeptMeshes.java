package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Draws baked part models from vertex buffers kept between frames: with
 * Lantea's own shaders, or, while a shader pack is in use, with the
 * pack's entity render types.
 */
public final class KeptMeshes {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Per-corner brightness of 1, so no shading is baked into the buffers.
	 */
	private static final float[] UNSHADED = {1F, 1F, 1F, 1F};

	/** How many light levels the big store keeps meshes for. */
	private static final int LIGHTS_KEPT = 8;

	/** How many light levels the small store keeps meshes for. */
	private static final int SMALL_LIGHTS_KEPT = 24;

	/**
	 * RenderSystem's light directions field, read by reflection; null when
	 * it can't be reached.
	 */
	private static final Field LIGHTS = lights();

	/**
	 * The 26 directions from a cube to its neighbours, normalized; see-through
	 * parts are sorted along the one nearest to where they are seen from.
	 */
	private static final Vector3f[] VIEWS = views();

	private static final Store BIG = new Store(LIGHTS_KEPT);
	private static final Store SMALL = new Store(SMALL_LIGHTS_KEPT);

	/** The glowing faces, always drawn at full light. */
	private static final Store GLOW = new Store(1);

	/** Used under a shader pack for the unculled parts. */
	private static final RenderType IN_PACK = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

	/** Used under a shader pack for the glowing faces. */
	private static final RenderType GLOW_IN_PACK = RenderType.eyes(InventoryMenu.BLOCK_ATLAS);

	/** Used under a shader pack for the culled parts. */
	private static final RenderType IN_PACK_CULLED = RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS);

	/** The kept parts' shader, null until loaded. */
	private static ShaderInstance shader;
	/** The kept glow's shader, null until loaded. */
	private static ShaderInstance glowShader;

	/** The light directions read when the open pass began. */
	private static Vector3f light0;
	private static Vector3f light1;

	/**
	 * The render type the open pass set up; clearing it closes the pass.
	 */
	private static RenderType drawing;

	/** Whether the open pass draws with the shader pack's render types. */
	private static boolean inPack;

	/** Set once a part failed to draw under a shader pack; parts under a pack are skipped from then on. */
	private static boolean packRefused;

	/** Set once glowing faces failed to draw under a shader pack; they are skipped from then on. */
	private static boolean lightsRefused;

	/**
	 * The tint meaning none: every channel multiplies by 1.
	 */
	private static final int WHITE = 0xFFFFFF;

	private KeptMeshes() {
	}

	/**
	 * Replaces the block light of a packed light value with {@code lamps}
	 * where that is brighter, keeping the sky light.
	 */
	public static int lit(int light, int lamps) {
		final int block = light & 0xFFFF;
		return lamps > block ? (light & ~0xFFFF) | lamps : light;
	}

	public static void registerShaders(final RegisterShadersEvent event) {
		// Reset first, so a shader that fails to load leaves its field null and its passes
		// refused.
		shader = null;
		glowShader = null;
		try {
			event.registerShader(
					new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("lantea", "jumper_part"), DefaultVertexFormat.NEW_ENTITY),
					compiled -> shader = compiled);
		} catch (final IOException | RuntimeException exception) {
			LOGGER.warn("Lantea could not load the kept parts' shader; they are drawn as before", exception);
		}
		try {
			event.registerShader(
					new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("lantea", "kept_glow"), DefaultVertexFormat.NEW_ENTITY),
					compiled -> glowShader = compiled);
		} catch (final IOException | RuntimeException exception) {
			LOGGER.warn("Lantea could not load the kept glow's shader; it is drawn as before", exception);
		}
	}

	/**
	 * Whether kept parts can be drawn: under a shader pack unless a draw
	 * failed before, otherwise when the shader and the light directions are
	 * there and the projection is a perspective one.
	 */
	public static boolean usable() {
		if (ShaderPacks.inUse()) {
			return !packRefused;
		}
		// A perspective projection has m33 of 0; an orthographic one has 1 and is refused.
		return shader != null && LIGHTS != null && RenderSystem.getProjectionMatrix().m33() == 0;
	}

	/** Whether the next draw calls will run with the shader pack's render types. */
	public static boolean inPack() {
		return inPack;
	}

	/** Opens the pass for unculled parts. */
	public static boolean begin() {
		return begin(PartType.LIT, IN_PACK);
	}

	/** Opens the pass for culled parts. */
	public static boolean beginCulled() {
		return begin(PartType.LIT_CULLED, IN_PACK_CULLED);
	}

	/** Opens the translucent pass; never under a shader pack. */
	public static boolean beginSeeThrough() {
		// SEE_THROUGH has no pack render type, so it never reaches begin with one.
		return !ShaderPacks.inUse() && begin(PartType.SEE_THROUGH, null);
	}

	/**
	 * Switching between pack and plain drawing closes every mesh kept for the other mode. Without
	 * a pack the pass fails unless both light directions were read, so end() can always put them
	 * back.
	 */
	private static boolean begin(final RenderType plain, final RenderType packed) {
		if (ShaderPacks.inUse()) {
			BIG.letGo(false);
			SMALL.letGo(false);
			final var current = LIGHTS == null ? null : current();
			light0 = current == null ? null : current[0];
			light1 = current == null ? null : current[1];
			packed.setupRenderState();
			// The pack gives no shader for this render type, so its state is undone and the pass
			// is not opened.
			if (RenderSystem.getShader() == null) {
				packed.clearRenderState();
				return false;
			}
			drawing = packed;
			inPack = true;
			return true;
		}
		BIG.letGo(true);
		SMALL.letGo(true);
		final var current = current();
		if (current == null || current[0] == null || current[1] == null) {
			return false;
		}
		light0 = current[0];
		light1 = current[1];
		plain.setupRenderState();
		drawing = plain;
		return true;
	}

	/** Draws one part from the big store. */
	public static void draw(final ResourceLocation part, final List<BakedQuad> quads, final PoseStack.Pose pose, final int light) {
		draw(BIG, part, quads, pose, light, null);
	}

	/** {@link #draw}, with the corners' block light steered by {@code shine}. */
	public static void draw(final ResourceLocation part, final List<BakedQuad> quads, final PoseStack.Pose pose, final int light, final Shine shine) {
		draw(BIG, part, quads, pose, light, shine);
	}

	/** Draws one part from the small store, which keeps more light levels. */
	public static void drawSmall(final ResourceLocation part, final List<BakedQuad> quads, final PoseStack.Pose pose, final int light) {
		draw(SMALL, part, quads, pose, light, null);
	}

	/**
	 * Draws a translucent part, its quads sorted back to front along the
	 * view nearest to the direction its middle is seen from.
	 */
	public static void drawSeeThrough(
			final ResourceLocation part,
			final List<BakedQuad> quads,
			final PoseStack.Pose pose,
			final int light,
			final Vector3f middle) {
		// The middle goes to view space, then back through the inverse rotation, giving the
		// direction from the eye to the part in the part's own space. Each of the 26 views keeps
		// its own mesh per light level.
		final var lookedFrom = new Vector3f(middle);
		pose.pose().transformPosition(lookedFrom);
		new Matrix3f(pose.normal()).transpose().transform(lookedFrom);
		final var mesh = SMALL.mesh(false, new Key(part, false, nearest(lookedFrom)), quads, light);
		if (mesh != null) {
			drawPlain(mesh, pose);
		}
	}

	private static void draw(
			final Store store,
			final ResourceLocation part,
			final List<BakedQuad> quads,
			final PoseStack.Pose pose,
			final int light,
			final Shine shine) {
		if (inPack) {
			drawInPack(store, part, quads, pose, light, shine);
			return;
		}
		final var mesh = store.mesh(false, new Key(part, false, -1, WHITE, shine), quads, light);
		if (mesh != null) {
			drawPlain(mesh, pose);
		}
	}

	/**
	 * Turns the light directions into the part's own space and draws the
	 * buffer with the current shader.
	 */
	private static void drawPlain(final VertexBuffer mesh, final PoseStack.Pose pose) {
		// The transpose of the normal matrix turns the game's light directions into the part's
		// space. This overwrites RenderSystem's lights for each draw, and end() puts back the ones
		// read when the pass began.
		final var view = new Matrix3f(pose.normal()).transpose();
		RenderSystem.setShaderLights(new Vector3f(light0).mul(view).normalize(), new Vector3f(light1).mul(view).normalize());
		final var program = RenderSystem.getShader();
		program.safeGetUniform("PartMat").set(pose.pose());
		mesh.bind();
		mesh.drawWithShader(
				new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()),
				RenderSystem.getProjectionMatrix(),
				program);
	}

	/**
	 * Opens the additive glow pass: only without a shader pack, with the glow
	 * shader loaded and a perspective projection.
	 */
	public static boolean beginGlow() {
		if (ShaderPacks.inUse() || glowShader == null || RenderSystem.getProjectionMatrix().m33() != 0) {
			return false;
		}
		PartType.GLOW.setupRenderState();
		drawing = PartType.GLOW;
		return true;
	}

	/** Draws a part's glowing faces at full light, dimmed by {@code radiance}. */
	public static void drawGlow(final ResourceLocation part, final List<BakedQuad> quads, final PoseStack.Pose pose, final float radiance) {
		// Full light in the packed format: block and sky light both at 0xF0.
		final var mesh = GLOW.mesh(false, new Key(part, false, -1), quads, 0xF000F0);
		if (mesh == null) {
			return;
		}
		RenderSystem.setShaderColor(radiance, radiance, radiance, 1);
		final var program = RenderSystem.getShader();
		program.safeGetUniform("PartMat").set(pose.pose());
		mesh.bind();
		mesh.drawWithShader(
				new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()),
				RenderSystem.getProjectionMatrix(),
				program);
	}

	/**
	 * Also resets the colour set by drawGlow and clears the glow render type.
	 */
	public static void endGlow() {
		VertexBuffer.unbind();
		RenderSystem.setShaderColor(1, 1, 1, 1);
		drawing.clearRenderState();
		drawing = null;
	}

	/**
	 * Opens the pass for glowing faces: the glow pass without a shader pack,
	 * the pack's eyes render type with one, unless that failed before.
	 */
	public static boolean beginLights() {
		if (RenderSystem.getProjectionMatrix().m33() != 0) {
			return false;
		}
		if (!ShaderPacks.inUse()) {
			GLOW.letGo(true);
			return beginGlow();
		}
		if (lightsRefused) {
			return false;
		}
		GLOW.letGo(false);
		GLOW_IN_PACK.setupRenderState();
		if (RenderSystem.getShader() == null) {
			GLOW_IN_PACK.clearRenderState();
			return false;
		}
		drawing = GLOW_IN_PACK;
		inPack = true;
		return true;
	}

	/** Draws a part's glowing faces at full light, tinted by {@code tint}. */
	public static void drawLight(final ResourceLocation part, final List<BakedQuad> quads, final PoseStack.Pose pose, final int tint) {
		final var mirrored = pose.pose().determinant() < 0;
		if (!inPack) {
			final var mesh = GLOW.mesh(false, new Key(part, mirrored, -1, tint), quads, 0xF000F0);
			if (mesh == null) {
				return;
			}
			// Resets the colour drawGlow may have dimmed by radiance.
			RenderSystem.setShaderColor(1, 1, 1, 1);
			final var program = RenderSystem.getShader();
			program.safeGetUniform("PartMat").set(pose.pose());
			mesh.bind();
			mesh.drawWithShader(
					new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose()),
					RenderSystem.getProjectionMatrix(),
					program);
			return;
		}
		if (lightsRefused) {
			return;
		}
		try {
			// A runtime failure stops all glowing faces under a shader pack until the game
			// restarts.
			final var mesh = GLOW.mesh(true, new Key(part, mirrored, -1, tint), quads, 0xF000F0);
			if (mesh == null) {
				return;
			}
			// Mirrored meshes are built mirrored, so the pose is mirrored back.
			final var placed = new Matrix4f(pose.pose());
			if (mirrored) {
				placed.scale(-1, 1, 1);
			}
			mesh.bind();
			mesh.drawWithShader(
					new Matrix4f(RenderSystem.getModelViewMatrix()).mul(placed),
					RenderSystem.getProjectionMatrix(),
					RenderSystem.getShader());
		} catch (final RuntimeException exception) {
			lightsRefused = true;
			LOGGER.warn("Lantea could not draw kept glowing faces with the shader pack; drawn as before", exception);
		}
	}

	/** Closes the pass opened by {@link #beginLights()}. */
	public static void endLights() {
		if (inPack) {
			VertexBuffer.unbind();
			drawing.clearRenderState();
			drawing = null;
			inPack = false;
			return;
		}
		endGlow();
	}

	public static void end() {
		VertexBuffer.unbind();
		// Puts back the light directions read when the pass began.
		if (inPack) {
			// Under a pack the light directions may not have been read, so they are put back only
			// when both exist.
			if (light0 != null && light1 != null) {
				RenderSystem.setShaderLights(light0, light1);
			}
			// inPack is cleared here and in endLights, the only places that close a pack pass.
			inPack = false;
		} else {
			RenderSystem.setShaderLights(light0, light1);
		}
		drawing.clearRenderState();
		drawing = null;
		light0 = null;
		light1 = null;
	}

	private static void drawInPack(
			final Store store,
			final ResourceLocation part,
			final List<BakedQuad> quads,
			final PoseStack.Pose pose,
			final int light,
			final Shine shine) {
		if (packRefused) {
			return;
		}
		try {
			final var mirrored = pose.pose().determinant() < 0;
			final var mesh = store.mesh(true, new Key(part, mirrored, -1, WHITE, shine), quads, light);
			if (mesh == null) {
				return;
			}
			// Mirrored meshes are built mirrored, so the pose is mirrored back.
			final var placed = new Matrix4f(pose.pose());
			final var turned = new Matrix3f(pose.normal());
			if (mirrored) {
				placed.scale(-1, 1, 1);
				turned.scale(-1, 1, 1);
			}
			if (light0 != null && light1 != null) {
				final var view = turned.transpose();
				RenderSystem.setShaderLights(new Vector3f(light0).mul(view).normalize(), new Vector3f(light1).mul(view).normalize());
			}
			mesh.bind();
			mesh.drawWithShader(
					new Matrix4f(RenderSystem.getModelViewMatrix()).mul(placed),
					RenderSystem.getProjectionMatrix(),
					RenderSystem.getShader());
		} catch (final RuntimeException exception) {
			// From now on usable() is false under a shader pack and every pack draw returns at
			// once.
			packRefused = true;
			LOGGER.warn("Lantea could not draw kept parts with the shader pack; drawn as before", exception);
		}
	}

	/**
	 * Meshes kept per light level, the least recently used levels dropped
	 * beyond {@code lights}; plain and shader pack meshes are kept apart.
	 */
	private static final class Store {
		private final int lights;
		/**
		 * Access-ordered maps, so iteration starts at the least recently drawn light level, which
		 * letGo evicts first.
		 */
		private final LinkedHashMap<Integer, Map<Key, Mesh>> plain = new LinkedHashMap<>(16, 0.75F, true);
		private final LinkedHashMap<Integer, Map<Key, Mesh>> packed = new LinkedHashMap<>(16, 0.75F, true);

		private Store(final int lights) {
			this.lights = lights;
		}

		/**
		 * Meshes are matched to their quads by list identity, not contents: a new list with the
		 * same quads builds a new buffer and closes the old one.
		 */
		private VertexBuffer mesh(final boolean inPack, final Key key, final List<BakedQuad> quads, final int light) {
			final var kept = inPack ? packed : plain;
			var buckets = kept.get(light);
			if (buckets == null) {
				buckets = new HashMap<>();
				kept.put(light, buckets);
				// Evicts after the put; the new level is the most recently used, so it survives.
				// With 8 levels kept, a ninth distinct light closes every mesh of the oldest one.
				KeptMeshes.letGo(kept, lights);
			}
			final var mesh = buckets.get(key);
			if (mesh != null && mesh.from() == quads) {
				return mesh.buffer();
			}
			if (mesh != null) {
				mesh.buffer().close();
			}
			// A part with nothing to draw keeps no buffer.
			if (quads.isEmpty()) {
				buckets.remove(key);
				return null;
			}
			final var buffer = KeptMeshes.build(quads, light, inPack && key.mirrored(), key.view() < 0 ? null : VIEWS[key.view()], key.tint(), key.shine());
			buckets.put(key, new Mesh(quads, buffer));
			return buffer;
		}

		private void letGo(final boolean inPack) {
			KeptMeshes.letGo(inPack ? packed : plain, 0);
		}
	}

	/**
	 * @param from
	 * the quads the buffer was built from; other quads build a new one.
	 * @param buffer
	 * the built buffer.
	 */
	private record Mesh(List<BakedQuad> from, VertexBuffer buffer) {
	}

	/**
	 * @param part
	 * the part's id.
	 * @param mirrored
	 * whether the pose turns the part inside out.
	 * @param view
	 * the {@link #VIEWS} index the quads are sorted along, or -1 for none.
	 * @param tint
	 * the colour the quads are multiplied with, WHITE for none.
	 * @param shine
	 * the corners' block light, or null to keep the given light.
	 */
	private record Key(ResourceLocation part, boolean mirrored, int view, int tint, KeptMeshes.Shine shine) {
		Key(final ResourceLocation part, final boolean mirrored, final int view) {
			this(part, mirrored, view, WHITE, null);
		}

		Key(final ResourceLocation part, final boolean mirrored, final int view, final int tint) {
			this(part, mirrored, view, tint, null);
		}
	}

	/**
	 * Steers one part's corner lights, evaluated once per part and baked into
	 * the recorded mesh.
	 */
	@FunctionalInterface
	public interface Shine {
		/** The block light of one corner of a quad. */
		int at(BakedQuad quad, int corner);
	}

	/** A shine's values per corner, kept with the quads they were read for. */
	private record Shone(List<BakedQuad> from, int[] steps) {
	}

	private static final Map<KeptMeshes.Shine, Shone> SHONE = new HashMap<>();

	/**
	 * Builds a static buffer from the quads, at the given light, tinted,
	 * optionally mirrored, sorted back to front along {@code seenAlong} and
	 * with the corners' block light raised by {@code shine}.
	 */
	private static VertexBuffer build(final List<BakedQuad> quads, final int light, final boolean mirrored,
			final Vector3f seenAlong, final int tint, final KeptMeshes.Shine shine) {
		// Tint is 0xRRGGBB; 0xFF8000 gives r 1, g about 0.502, b 0.
		final float r = (tint >> 16 & 0xFF) / 255F;
		final float g = (tint >> 8 & 0xFF) / 255F;
		final float b = (tint & 0xFF) / 255F;
		// Every corner starts at the given light; a shine replaces the block light per corner.
		final var lights = new int[]{light, light, light, light};
		final var own = new PoseStack().last();
		if (mirrored) {
			own.pose().scale(-1, 1, 1);
			own.normal().scale(-1, 1, 1);
		}
		// Farthest quads first along the view.
		final List<BakedQuad> seenBy;
		if (seenAlong == null) {
			seenBy = quads;
		} else {
			seenBy = new ArrayList<>(quads);
			// Sorts by descending projection, so the farthest quads along the view are written
			// first.
			seenBy.sort(Comparator.comparingDouble(quad -> -along(quad, seenAlong)));
		}
		final var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		// Sized for exactly four vertices per quad.
		try (var bytes = new ByteBufferBuilder(quads.size() * 4 * DefaultVertexFormat.NEW_ENTITY.getVertexSize())) {
			final var builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
			// Read in seenBy's order, the same order the loop below consumes four steps per quad.
			final var shone = shine == null ? null : shone(shine, seenBy);
			int at = 0;
			for (final var quad : seenBy) {
				if (shone != null) {
					for (int corner = 0; corner < 4; corner++) {
						lights[corner] = lit(light, shone[at++]);
					}
				}
				builder.putBulkData(own, quad, UNSHADED, r, g, b, 1, lights, OverlayTexture.NO_OVERLAY, true);
			}
			final var mesh = builder.buildOrThrow();
			buffer.bind();
			buffer.upload(mesh);
		}
		VertexBuffer.unbind();
		return buffer;
	}

	private static int[] shone(final KeptMeshes.Shine shine, final List<BakedQuad> quads) {
		// Cached per shine and matched by quad list identity; the steps are four per quad, in the
		// list's order.
		final var kept = SHONE.get(shine);
		if (kept != null && kept.from() == quads) return kept.steps();
		final var steps = new int[quads.size() * 4];
		int at = 0;
		for (final var quad : quads) {
			for (int corner = 0; corner < 4; corner++) {
				steps[at++] = shine.at(quad, corner);
			}
		}
		SHONE.put(shine, new Shone(quads, steps));
		return steps;
	}

	/** The quad's mean corner, projected on {@code way}. */
	private static float along(final BakedQuad quad, final Vector3f way) {
		// Vertex data is ints, stride being one vertex's ints; the first three of each vertex are
		// the x, y and z float bits.
		final var corners = quad.getVertices();
		final int stride = corners.length / 4;
		float sum = 0;
		for (int corner = 0; corner < 4; corner++) {
			final int at = corner * stride;
			sum += Float.intBitsToFloat(corners[at]) * way.x
					+ Float.intBitsToFloat(corners[at + 1]) * way.y
					+ Float.intBitsToFloat(corners[at + 2]) * way.z;
		}
		return sum / 4;
	}

	/** The index of the view closest to {@code way}. */
	private static int nearest(final Vector3f way) {
		int best = 0;
		// A zero vector gives equal dots, so the first view, index 0, is chosen; ties keep the
		// earlier view.
		float most = -Float.MAX_VALUE;
		for (int view = 0; view < VIEWS.length; view++) {
			final float dot = VIEWS[view].dot(way);
			if (dot > most) {
				most = dot;
				best = view;
			}
		}
		return best;
	}

	private static Vector3f[] views() {
		final var views = new ArrayList<Vector3f>();
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					// Skips the centre, leaving 26 directions, with index 0 the normalized (-1,
					// -1, -1).
					if (x != 0 || y != 0 || z != 0) {
						views.add(new Vector3f(x, y, z).normalize());
					}
				}
			}
		}
		return views.toArray(Vector3f[]::new);
	}

	/**
	 * Evicts down to {@code keep} of {@code kept}'s least recently drawn
	 * lights, closing and forgetting their meshes.
	 */
	private static void letGo(final LinkedHashMap<Integer, Map<Key, Mesh>> kept, final int keep) {
		final var lights = kept.values().iterator();
		while (kept.size() > keep && lights.hasNext()) {
			// Buffers are closed before their level is removed, since a removed level's meshes are
			// no longer reachable. A keep of 0 closes everything.
			lights.next().values().forEach(mesh -> mesh.buffer().close());
			lights.remove();
		}
	}

	/** Render types for drawing the kept buffers with Lantea's own shaders. */
	private static final class PartType extends RenderType {
		static final RenderType LIT = create(
				"lantea_jumper_part",
				DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS,
				256,
				true,
				false,
				CompositeState.builder()
						.setShaderState(new ShaderStateShard(() -> KeptMeshes.shader))
						.setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
						.setTransparencyState(NO_TRANSPARENCY)
						.setCullState(NO_CULL)
						.setLightmapState(LIGHTMAP)
						.setOverlayState(OVERLAY)
						.createCompositeState(true));
		/**
		 * No cull state is set, so the default culling applies, unlike LIT.
		 */
		static final RenderType LIT_CULLED =
				create(
						"lantea_kept_part_culled",
						DefaultVertexFormat.NEW_ENTITY,
						VertexFormat.Mode.QUADS,
						256,
						true,
						false,
						CompositeState.builder()
								.setShaderState(new ShaderStateShard(() -> KeptMeshes.shader))
								.setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
								.setTransparencyState(NO_TRANSPARENCY)
								.setLightmapState(LIGHTMAP)
								.setOverlayState(OVERLAY)
								.createCompositeState(true));
		/**
		 * COLOR_WRITE writes no depth, and the additive blend lets glow add to what is behind it.
		 */
		static final RenderType GLOW = create(
				"lantea_kept_glow",
				DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS,
				256,
				false,
				true,
				CompositeState.builder()
						.setShaderState(new ShaderStateShard(() -> KeptMeshes.glowShader))
						.setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
						.setTransparencyState(ADDITIVE_TRANSPARENCY)
						.setWriteMaskState(COLOR_WRITE)
						.createCompositeState(false));
		static final RenderType SEE_THROUGH = create(
				"lantea_kept_part_see_through",
				DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS,
				256,
				true,
				true,
				CompositeState.builder()
						.setShaderState(new ShaderStateShard(() -> KeptMeshes.shader))
						.setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
						.setTransparencyState(TRANSLUCENT_TRANSPARENCY)
						.setLightmapState(LIGHTMAP)
						.setOverlayState(OVERLAY)
						.createCompositeState(true));

		private PartType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
		}
	}

	/** The light directions RenderSystem holds, or null if they can't be read. */
	private static Vector3f[] current() {
		try {
			// The field is static, hence the null receiver; any failure yields null, which refuses
			// the plain pass.
			return (Vector3f[]) LIGHTS.get(null);
		} catch (final ReflectiveOperationException | RuntimeException exception) {
			return null;
		}
	}

	private static Field lights() {
		try {
			// A null field leaves usable() false without a shader pack.
			final var lights = RenderSystem.class.getDeclaredField("shaderLightDirections");
			lights.setAccessible(true);
			return lights;
		} catch (final ReflectiveOperationException | RuntimeException exception) {
			LOGGER.warn("Lantea could not read the game's light directions; kept parts are drawn as before", exception);
			return null;
		}
	}
}
