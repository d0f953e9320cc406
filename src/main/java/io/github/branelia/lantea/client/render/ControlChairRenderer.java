package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.chair.ChairPose;
import io.github.branelia.lantea.core.chair.ChairSocket;
import io.github.branelia.lantea.core.util.DrawClock;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Control Chair, drawn from baked models: the dais, the body turning with the rider, the
 * reclining back and the leg rest, the seated module with its iris blades, the glow layers, and
 * the chair's projections.
 * <p>
 * {@link #shouldRenderOffScreen} is on because the dial stream, map and projections can be visible
 * while the body model is culled.
 */
public final class ControlChairRenderer implements BlockEntityRenderer<ControlChairBlockEntity> {

	public static final ModelResourceLocation DAIS_MODEL = model("block/control_chair_v3_dais");
	public static final ModelResourceLocation BODY_MODEL = model("block/control_chair_v3_body");
	public static final ModelResourceLocation BACK_MODEL = model("block/control_chair_v3_back");
	public static final ModelResourceLocation LEG_MODEL = model("block/control_chair_v3_leg");
	public static final ModelResourceLocation MODULE_MODEL = model("block/control_chair_v3_zpm");
	/** The shell variant of the seated module. */
	public static final ModelResourceLocation SHELL_MODEL = model("block/control_chair_v3_zpm_shell");
	/** One iris blade; six copies are drawn around the socket. */
	public static final ModelResourceLocation IRIS_MODEL = model("block/control_chair_v3_iris");
	/** The dais cells' glow layer. */
	public static final ModelResourceLocation CELLS_GLOW = model("block/control_chair_v3_dais_glow");
	/** The body pads' glow layer. */
	public static final ModelResourceLocation PADS_GLOW = model("block/control_chair_v3_pads_glow");
	/** The back's head glow layer. */
	public static final ModelResourceLocation HEAD_GLOW = model("block/control_chair_v3_head_glow");

	/** Every baked model the chair draws. */
	public static final List<ModelResourceLocation> MODELS = List.of(DAIS_MODEL, BODY_MODEL,
		BACK_MODEL, LEG_MODEL, MODULE_MODEL, SHELL_MODEL, IRIS_MODEL, CELLS_GLOW, PADS_GLOW,
		HEAD_GLOW);

	/** The module model's scale and the model-space point that is centred on the socket. */
	private static final float MODULE_SCALE = 0.5367f;
	private static final float MODULE_MIDDLE_X = 0.498f;
	private static final float MODULE_MIDDLE_Z = 0.499f;
	/** The module model's end plane in its own units. */
	private static final float MODULE_END = 0.0563f;
	/** The dais's top plane. */
	private static final float DAIS_TOP = 0.243f;
	/** The module's height when fully seated. */
	private static final float MODULE_SEATED = 0.2351f;
	/** The iris blades' placement and scale. */
	private static final float BLADE_WIDE = 1.45f;
	private static final float BLADE_THIN = 0.25f;
	private static final float BLADE_FROM = 0.239f;
	/** Vertical step between stacked blades. */
	private static final float BLADE_STEP = 0.001f;
	private static final float BLADE_IN = 0.0025f;
	private static final float BLADE_OUT_X = -0.5f;
	private static final float BLADE_OUT_Z = (float) (Math.sqrt(3) / 2);
	/** How far each blade slides at full travel. */
	private static final float BLADE_SLIDE = 0.075f;
	/** The cells' glow share of the socket light. */
	private static final float CELLS_RESTING = 0.3f;

	/** The settle's exponential coefficient per second after the rider leaves. */
	private static final float SETTLE = 1.5f;
	/** Seconds to fade in to full awakeness. */
	private static final float WAKE_SECONDS = 1.6f;
	/** Seconds to fade back out. */
	private static final float SLEEP_SECONDS = 1.0f;
	/** Glows queued during the block-entity pass, drawn by {@link #drawGlows}. */
	private static final List<Glow> GLOWS = new ArrayList<>();

	/** Projections queued during the block-entity pass, drawn after the level by
	 *  {@link #drawProjections}. */
	private static final List<Projection> PROJECTIONS = new ArrayList<>();

	/** One queued projection — everything {@link #project} needs, captured during the block-entity
	 *  pass. */
	private record Projection(ControlChairBlockEntity chair, PoseStack.Pose pose, long now,
			float partialTick, boolean seated) {}

	/** One assembled part — its draw id, baked quads, pose, and the turn that orients its faces for
	 *  shading. */
	private record Part(ResourceLocation id, List<BakedQuad> quads, PoseStack.Pose pose,
			Quaternionf turn) {
		Part(ModelResourceLocation model, PoseStack.Pose pose, Quaternionf turn) {
			this(model.id(), ControlChairRenderer.quads(model), pose, turn);
		}
	}

	/** One mesh due its glow pass, with one strength for the whole part. */
	private record Glow(ResourceLocation id, List<BakedQuad> quads, PoseStack.Pose pose,
			float strength) {
		Glow(ModelResourceLocation model, PoseStack.Pose pose, float strength) {
			this(model.id(), ControlChairRenderer.quads(model), pose, strength);
		}
	}

	/** Queues one part for the deferred glow pass. The list is capped: it clears rather than
	 *  grows. Returns false when the caller must draw the glow itself. */
	public static boolean glowLater(ResourceLocation id, List<BakedQuad> quads,
			PoseStack.Pose pose, float strength) {
		// Kept meshes are not used under a shader pack: glows are drawn inline then.
		if (!KeptMeshes.usable() || ShaderPacks.inUse()) {
			return false;
		}
		if (GLOWS.size() > 64) {
			GLOWS.clear();
		}
		GLOWS.add(new Glow(id, quads, pose, strength));
		return true;
	}

	/** Draw id of the cut-down module, so it never shares an id with the whole module. */
	private static final ResourceLocation MODULE_CUT = Objects.requireNonNull(
		ResourceLocation.tryBuild("lantea", "block/control_chair_v3_zpm_cut"));
	/** The shell's analogue. */
	private static final ResourceLocation SHELL_CUT = Objects.requireNonNull(
		ResourceLocation.tryBuild("lantea", "block/control_chair_v3_zpm_shell_cut"));
	private static final float CUT_OVER_FLOOR = 0.005f;
	/** Cut-down module quads, cached per source quad list. */
	private static final Map<List<BakedQuad>, List<BakedQuad>> CUTS = new IdentityHashMap<>();
	/** The module's scaled length from its end plane to its top, measured by {@link #cutModule}. */
	private static float moduleLength;

	/** How far the glow pass lifts each face along its normal. */
	private static final float GLOW_LIFT = 0.004f;

	public ControlChairRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public AABB getRenderBoundingBox(ControlChairBlockEntity chair) {
		return chair.renderBounds();
	}

	private static ModelResourceLocation model(String path) {
		return ModelResourceLocation.standalone(
			Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path)));
	}

	@Override
	public void render(ControlChairBlockEntity chair, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, int packedLight, int packedOverlay) {
		Level level = chair.getLevel();
		if (level == null) {
			return;
		}
		// Wall-clock nanoseconds. Every stamp this method compares against is in the same units,
		// and a stamp of zero means the event never happened.
		long now = System.nanoTime();
		float facingYaw = chair.getBlockState().getValue(ControlChairBlock.FACING).toYRot();

		Player rider = chair.rider().orElse(null);
		float yaw;
		float recline;
		float legRest;
		if (rider != null && rider.getVehicle() instanceof ControlChairSeat) {
			yaw = Mth.rotLerp(partialTick, rider.yBodyRotO, rider.yBodyRot);
			recline = ((ControlChairSeat) rider.getVehicle()).recline(partialTick);
			// Remember the seated pose so the empty chair can settle from it.
			chair.rest(yaw, recline, now);
			legRest = legRest(recline);
		} else {
			// Empty: ease from the last rested pose back to the seat's own yaw and upright.
			float settle = 1f - (float) Math.exp(
				-SETTLE * (now - chair.restingSince()) / 1_000_000_000f);
			float leftYaw = chair.seatYaw();
			// A NaN resting yaw means no pose was ever rested. Using the seat yaw directly keeps
			// NaN out of rotLerp.
			yaw = Float.isNaN(chair.restingYaw()) ? leftYaw
				: Mth.rotLerp(settle, chair.restingYaw(), leftYaw);
			recline = chair.restingRecline() * (1f - settle);
			// Before any rider there is no rested pose: the leg stays upright.
			legRest = chair.restingSince() == 0L
				? 0f : legRest(chair.restingRecline()) * (1f - settle);
		}

		GateDialStream.render(chair, poseStack, buffers, partialTick);

		Vec3 local = chair.axis().subtract(Vec3.atLowerCornerOf(chair.getBlockPos()));
		int light = LevelRenderer.getLightColor(level, chair.getBlockPos().above());
		// One awakeness scalar drives the cells, pads and head glows in stages.
		float awake = awakeness(chair, now, level, partialTick);
		boolean charged = chair.holdsModule() && chair.moduleCharged();
		// A module that never moved counts as infinitely long ago, so the socket curves read it as
		// long finished.
		double moved = chair.moduleMovedAt() == 0L ? Double.POSITIVE_INFINITY
			: (now - chair.moduleMovedAt()) / 1_000_000_000d;
		float socketLit = charged ? (float) ChairSocket.cells(chair.moduleRaised(), moved) : 0f;
		// The cells take whichever is brighter: 30% of the socket light or the first awake stage.
		float cells = Math.max(CELLS_RESTING * socketLit, stage(awake, 0f, 0.45f));
		// The stage windows overlap: cells 0–0.45, pads 0.3–0.7, head 0.55–1. At awake 0.5 the
		// cells are full, the pads are at 0.5 and the head is still dark.
		float pads = stage(awake, 0.3f, 0.7f);
		float head = stage(awake, 0.55f, 1f);

		// Parts and glows collect with their final poses, then draw as a group at the end.
		List<Part> parts = new ArrayList<>(11);
		List<Glow> glows = new ArrayList<>(4);

		// The dais, module and blades take the block facing inside the inner push. Popping it
		// before the body keeps the rider's absolute yaw from stacking on the facing.
		poseStack.pushPose();
		poseStack.translate(local.x, local.y, local.z);
		var facing = Axis.YP.rotationDegrees(
			(float) ChairPose.modelYaw(facingYaw));
		poseStack.pushPose();
		poseStack.mulPose(facing);
		// Poses are copied because the stack's entries are reused by later pushes, and the parts
		// draw only after the whole tree is built.
		parts.add(new Part(DAIS_MODEL, poseStack.last().copy(), facing));
		glows.add(new Glow(CELLS_GLOW, poseStack.last().copy(), cells));
		if (chair.holdsModule()) {
			// The module rises out of the socket by up to this much.
			float travel = 0.2979f;
			float rise = (float) ChairSocket.rise(chair.moduleRaised(), moved) * travel;
			poseStack.pushPose();
			poseStack.translate((float) ControlChairBlock.SOCKET_RIGHT, MODULE_SEATED + rise,
				(float) -ControlChairBlock.SOCKET_FRONT);
			poseStack.scale(MODULE_SCALE, MODULE_SCALE, MODULE_SCALE);
			// Flipped upside down, then centred on the socket at its end plane.
			poseStack.mulPose(Axis.XP.rotationDegrees(180f));
			poseStack.translate(-MODULE_MIDDLE_X, -MODULE_END, -MODULE_MIDDLE_Z);
			boolean shell = chair.moduleIsShell();
			ModelResourceLocation moduleModel = shell ? SHELL_MODEL : MODULE_MODEL;
			List<BakedQuad> module = quads(moduleModel);
			ResourceLocation moduleId = moduleModel.id();
			// cutModule must run before the comparison below, since it sets moduleLength for this
			// module.
			List<BakedQuad> cut = cutModule(module);
			// While the module is still low enough to poke through the dais, draw the cut copy.
			if (MODULE_SEATED + rise < moduleLength) {
				module = cut;
				moduleId = shell ? SHELL_CUT : MODULE_CUT;
			}
			parts.add(new Part(moduleId, module, poseStack.last().copy(),
				new Quaternionf(facing).rotateX((float) Math.PI)));
			if (charged && socketLit > 0f) {
				glows.add(new Glow(moduleId, module, poseStack.last().copy(), socketLit * (0.6f + 0.4f * awake)));
			}
			poseStack.popPose();
			float shut = (float) ChairSocket.shut(chair.moduleRaised(), moved);
			if (shut > 0.001f) {
				// Six blades, 60° apart, each sliding outward as the iris opens.
				float slide = (1f - shut) * BLADE_SLIDE - BLADE_IN;
				for (int blade = 0; blade < 6; blade++) {
					poseStack.pushPose();
					poseStack.translate((float) ControlChairBlock.SOCKET_RIGHT, BLADE_FROM,
						(float) -ControlChairBlock.SOCKET_FRONT);
					poseStack.scale(BLADE_WIDE, BLADE_THIN, BLADE_WIDE);
					// This scales the blade about its own plane at BLADE_FROM, so thinning it does
					// not move it. Each blade is raised by BLADE_STEP in model units, 0.00025
					// after scaling, so stacked blades do not share a plane.
					poseStack.translate(0f, -BLADE_FROM + blade * BLADE_STEP, 0f);
					Quaternionf round = Axis.YP.rotationDegrees(60f * blade);
					poseStack.mulPose(round);
					// (−0.5, √3/2) is a unit vector, and each blade's turn carries it around its
					// own 60° sector. The slide is in scaled units, so the actual travel is 1.45
					// times larger.
					poseStack.translate(BLADE_OUT_X * slide, 0f, BLADE_OUT_Z * slide);
					parts.add(new Part(IRIS_MODEL, poseStack.last().copy(),
						new Quaternionf(facing).mul(round)));
					poseStack.popPose();
				}
			}
		}
		poseStack.popPose();

		Quaternionf turn = Axis.YP.rotationDegrees((float) ChairPose.modelYaw(yaw));
		poseStack.mulPose(turn);
		parts.add(new Part(BODY_MODEL, poseStack.last().copy(), turn));
		glows.add(new Glow(PADS_GLOW, poseStack.last().copy(), pads));

		// The back reclines about its hinge.
		poseStack.pushPose();
		// The recline is in degrees about X, and the turn composed onto the body's shades the
		// back's faces.
		Quaternionf lean = Axis.XP.rotationDegrees(recline);
		hinge(poseStack, 0.884, 0.345, lean);
		parts.add(new Part(BACK_MODEL, poseStack.last().copy(), new Quaternionf(turn).mul(lean)));
		glows.add(new Glow(HEAD_GLOW, poseStack.last().copy(), head));
		poseStack.popPose();

		// The leg rest swings about its own hinge.
		poseStack.pushPose();
		Quaternionf swing = Axis.XP.rotationDegrees(legRest);
		hinge(poseStack, 0.861, -0.5405, swing);
		parts.add(new Part(LEG_MODEL, poseStack.last().copy(), new Quaternionf(turn).mul(swing)));
		poseStack.popPose();
		poseStack.popPose();

		draw(parts, level, buffers, light, packedOverlay);
		// Glows too faint to show are dropped.
		glows.removeIf(g -> g.strength() <= 0.005f);
		// Same test as glowLater. When kept meshes are unusable or a shader pack is on, glows draw
		// inline right now.
		if (KeptMeshes.usable() && !ShaderPacks.inUse()) {
			// Capped by clearing, so one frame's queue never grows past 64 plus one chair's glows.
			if (GLOWS.size() > 64) {
				GLOWS.clear();
			}
			GLOWS.addAll(glows);
		} else {
			for (Glow g : glows) {
				glow(g, buffers, packedOverlay);
			}
		}
		// Projections are only considered once the map or atoms have changed, or a show has
		// started.
		if (chair.mapChangedAt() != 0L || chair.atomsChangedAt() != 0L
				|| chair.showStart() != 0L) {
			// Seated only when the rider is the local player.
			boolean seated = rider != null && rider == Minecraft.getInstance().player;
			// Under a shader pack the projections draw right away; otherwise after the level.
			if (ShaderPacks.inUse()) {
				project(chair, poseStack, buffers, now, partialTick, seated);
			} else {
				if (PROJECTIONS.size() > 16) {
					PROJECTIONS.clear();
				}
				// After the pops this is the base pose the chair was given. project re-applies the
				// axis translation and map yaw itself.
				PROJECTIONS.add(new Projection(chair, poseStack.last().copy(), now, partialTick,
					seated));
			}
		}
	}

	/** Draws the chair's projections — star map, atoms and the running show — in the map's frame,
	 *  with the camera basis carried into that frame. */
	private static void project(ControlChairBlockEntity chair, PoseStack poseStack,
			MultiBufferSource buffers, long now, float partialTick, boolean seated) {
		Level level = chair.getLevel();
		if (level == null) {
			return;
		}
		Vec3 local = chair.axis().subtract(Vec3.atLowerCornerOf(chair.getBlockPos()));
		poseStack.pushPose();
		poseStack.translate(local.x, local.y, local.z);
		var mapYaw = Axis.YP.rotationDegrees((float) ChairPose.modelYaw(chair.mapYaw()));
		poseStack.mulPose(mapYaw);
		// Camera vectors and position, expressed in the map's frame.
		Quaternionf toMap = new Quaternionf(mapYaw).conjugate();
		Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
		Vector3f left = toMap.transform(new Vector3f(camera.getLeftVector()));
		Vector3f up = toMap.transform(new Vector3f(camera.getUpVector()));
		Vector3f look = toMap.transform(new Vector3f(camera.getLookVector()));
		// The camera position is taken relative to the chair's axis in world space, then turned
		// into the map frame below.
		Vec3 cameraAt = camera.getPosition().subtract(chair.axis());
		Vector3f eye = toMap.transform(new Vector3f((float) cameraAt.x,
			(float) cameraAt.y, (float) cameraAt.z));
		// The camera rotation in the map frame, turned a further half turn about Y.
		Quaternionf facingCamera = new Quaternionf(toMap).mul(camera.rotation()).rotateY((float) Math.PI);
		float clock = DrawClock.seconds(level.getGameTime(), partialTick);
		if (chair.mapChangedAt() != 0L) {
			StarMap.render(chair, poseStack, buffers, now, clock, left, up, facingCamera, eye, look, seated);
		}
		if (chair.atomsChangedAt() != 0L) {
			AtomHologram.render(chair, poseStack, buffers, now, clock, left, up, facingCamera, eye, look, seated);
		}
		ResourceLocation playing = chair.show();
		ChairHolograms.Hologram show = chair.showStart() == 0L ? null
			: ChairHolograms.get(playing);
		if (show != null) {
			// Show time follows game ticks at 20 per second, with the partial tick for smoothness.
			float seconds = (chair.getLevel().getGameTime() - chair.showStart() + partialTick) / 20f;
			show.draw(new ChairHolograms.Frame(poseStack, buffers, seconds, clock,
				left, up, facingCamera, eye, look, seated,
				(float) chair.capacitorFraction()));
		}
		poseStack.popPose();
	}

	/** The module's quads cut off below a fixed model-space plane, cached per source list; also
	 *  measures {@link #moduleLength}. */
	private static List<BakedQuad> cutModule(List<BakedQuad> module) {
		// The cache holds at most three source lists. An unseen list arriving when more than two
		// are cached empties it first.
		if (CUTS.size() > 2 && !CUTS.containsKey(module)) {
			CUTS.clear();
		}
		List<BakedQuad> cut = CUTS.computeIfAbsent(module, quads -> {
			return QuadCut.under(quads, 0.48503113f);
		});
		// Block-unit length from the end plane to the top. It is measured for the list passed in
		// on every call.
		moduleLength = MODULE_SCALE * (QuadCut.top(module) - MODULE_END);
		return cut;
	}

	/** The leg rest's angle for a given recline. */
	private static float legRest(float recline) {
		// Recline 0 gives 72°, and recline 20 gives 86°. The leg turns 0.7° per degree of recline.
		return (float) (72.0 + recline / 20.0 * 14.0);
	}

	/** A rigid hinge about (0, up, back) in current chair-pose coordinates: translate to the
	 *  bearing, turn, translate back. */
	private static void hinge(PoseStack poseStack, double up, double back, Quaternionf turn) {
		// Translate to the bearing, turn, then translate back, so the part pivots about the
		// bearing rather than the chair origin.
		poseStack.translate(0f, (float) up, (float) back);
		poseStack.mulPose(turn);
		poseStack.translate(0f, (float) -up, (float) -back);
	}

	/** The chair's awakeness, 0 (asleep) to 1: a linear fade in when awake, a fade out when not,
	 *  held at full while a show plays. */
	private static float awakeness(ControlChairBlockEntity chair, long now, Level level,
			float partialTick) {
		// When awake with a zero stamp, elapsed is huge and awakeness is full. When asleep with a
		// zero stamp it is 0, so a freshly loaded chair does not fade out.
		float elapsed = (now - chair.awakeChangedAt()) / 1_000_000_000f;
		float awake;
		if (chair.awake()) {
			awake = Mth.clamp(elapsed / WAKE_SECONDS, 0f, 1f);
		} else {
			awake = chair.awakeChangedAt() == 0L ? 0f
				: Mth.clamp(1f - elapsed / SLEEP_SECONDS, 0f, 1f);
		}
		return Math.max(awake, showLight(chair, level, partialTick));
	}

	/** The show's contribution to awakeness: full while it plays, fading out once its ticks are
	 *  spent. */
	private static float showLight(ControlChairBlockEntity chair, Level level, float partialTick) {
		ResourceLocation show = chair.show();
		if (show == null || chair.showStart() <= 0L) {
			return 0f;
		}
		// An unknown show counts as zero ticks long, so it starts fading at once.
		int ticks = ChairShows.byId(show).map(ChairShows.Kind::ticks).orElse(0);
		// Negative while the show is still running. For a 100-tick show, 110 ticks after its start
		// gives 0.5 s, so the light is 0.5.
		float sinceEnd = (level.getGameTime() - chair.showStart() - ticks + partialTick) / 20f;
		return sinceEnd < 0f ? 1f : Mth.clamp(1f - sinceEnd / SLEEP_SECONDS, 0f, 1f);
	}

	/** Remaps linear awakeness onto a part's window with smoothstep — stages ease into each other
	 *  instead of switching on. */
	private static float stage(float awake, float begin, float finish) {
		// finish must exceed begin. For example, t 0.5 stays 0.5 and t 0.25 eases to 0.156.
		float t = Mth.clamp((awake - begin) / (finish - begin), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	/** Draws the parts through kept meshes when available; otherwise as solid quads shaded per
	 *  face by each part's turned normal. */
	private static void draw(List<Part> parts, Level level, MultiBufferSource buffers, int light,
			int overlay) {
		// begin can refuse even when kept meshes are usable, and then the parts fall through to
		// the buffer path.
		if (KeptMeshes.usable() && KeptMeshes.begin()) {
			for (Part part : parts) {
				KeptMeshes.draw(part.id(), part.quads(), part.pose(), light);
			}
			KeptMeshes.end();
			return;
		}
		// One light for all four corners; the chair is lit from the block above.
		int[] lights = {light, light, light, light};
		for (Part part : parts) {
			VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
			float[][] shades = new float[6][];
			for (Direction direction : Direction.values()) {
				Vector3f normal = new Vector3f(direction.getStepX(), direction.getStepY(),
					direction.getStepZ()).rotate(part.turn());
				// Each axis shade is weighted by the squared component of the turned normal. The
				// weights sum to 1 for a unit normal, and an axis-aligned normal takes exactly one
				// face's shade.
				float shade = normal.x * normal.x
					* level.getShade(normal.x >= 0f ? Direction.EAST : Direction.WEST, true)
					+ normal.y * normal.y
					* level.getShade(normal.y >= 0f ? Direction.UP : Direction.DOWN, true)
					+ normal.z * normal.z
					* level.getShade(normal.z >= 0f ? Direction.SOUTH : Direction.NORTH, true);
				shades[direction.ordinal()] = new float[] {shade, shade, shade, shade};
			}
			for (BakedQuad quad : part.quads()) {
				ObjMaterialRenderer.drawQuad(part.pose(), consumer, quad,
					shades[quad.getDirection().ordinal()], lights, overlay);
			}
		}
	}

	private static void glow(Glow glow, MultiBufferSource buffers, int overlay) {
		liftedGlow(glow.quads(), glow.pose(), glow.strength(), buffers, overlay);
	}

	/** Draws quads into the eyes buffer, each face lifted slightly along its direction so the glow
	 *  sits just over the solid mesh. */
	public static void liftedGlow(List<BakedQuad> quads, PoseStack.Pose pose, float strength,
			MultiBufferSource buffers, int overlay) {
		var glow = buffers.getBuffer(RenderType.eyes(InventoryMenu.BLOCK_ATLAS));
		// The lift is a fixed distance after the pose's scale.
		float lift = GLOW_LIFT / pose.pose().getScale(new Vector3f()).x();
		// One lifted pose per face direction.
		PoseStack.Pose[] lifted = new PoseStack.Pose[Direction.values().length];
		for (Direction face : Direction.values()) {
			PoseStack stack = new PoseStack();
			// This post-multiplies, so the offset is along the face's direction in the model's own
			// frame.
			stack.last().pose().set(pose.pose())
				.translate(face.getStepX() * lift, face.getStepY() * lift, face.getStepZ() * lift);
			stack.last().normal().set(pose.normal());
			lifted[face.ordinal()] = stack.last();
		}
		for (var quad : quads) {
			ObjMaterialRenderer.drawGlow(lifted[quad.getDirection().ordinal()], glow, quad, strength, overlay);
		}
	}

	private static List<BakedQuad> quads(ModelResourceLocation model) {
		return Minecraft.getInstance().getModelManager().getModel(model)
			.getQuads(null, null, RandomSource.create(42L));
	}

	/** Flushes the queued glows after block entities and the queued projections after the level. */
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
			drawGlows();
		} else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			drawProjections(event);
		}
	}

	/** Draws the queued projections with each one's saved pose, under terrain fog, then clears the
	 *  queue. */
	private static void drawProjections(RenderLevelStageEvent event) {
		if (PROJECTIONS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		Camera camera = event.getCamera();
		Vec3 at = camera.getPosition();
		// && binds before ||, so the boss overlay alone makes the fog thick, even with no level.
		boolean thickFog = minecraft.level != null
			&& minecraft.level.effects().isFoggyAt(Mth.floor(at.x), Mth.floor(at.y))
			|| minecraft.gui.getBossOverlay().shouldCreateWorldFog();
		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		// The saved poses are drawn under the event's model-view matrix, pushed here and popped in
		// the finally block.
		view.mul(event.getModelViewMatrix());
		RenderSystem.applyModelViewMatrix();
		// The fog distance is at least 32 blocks.
		FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN,
			Math.max(minecraft.gameRenderer.getRenderDistance(), 32f),
			thickFog, event.getPartialTick().getGameTimeDeltaPartialTick(false));
		try {
			MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
			for (Projection projection : PROJECTIONS) {
				// Queued chairs can be removed before the flush, and those are skipped.
				if (projection.chair().isRemoved()) {
					continue;
				}
				PoseStack pose = new PoseStack();
				pose.last().pose().set(projection.pose().pose());
				pose.last().normal().set(projection.pose().normal());
				project(projection.chair(), pose, buffers, projection.now(),
					projection.partialTick(), projection.seated());
			}
			buffers.endBatch();
		} finally {
			FogRenderer.setupNoFog();
			view.popMatrix();
			RenderSystem.applyModelViewMatrix();
			PROJECTIONS.clear();
		}
	}

	/** Draws the queued glows through kept meshes when possible, else through the eyes buffer. */
	private static void drawGlows() {
		if (GLOWS.isEmpty()) {
			return;
		}
		// beginGlow can refuse, and then the glows fall back to the eyes buffer, with only that
		// render type flushed.
		if (KeptMeshes.beginGlow()) {
			for (Glow glow : GLOWS) {
				KeptMeshes.drawGlow(glow.id(), glow.quads(), glow.pose(), glow.strength());
			}
			KeptMeshes.endGlow();
		} else {
			MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
			for (Glow glow : GLOWS) {
				glow(glow, buffers, OverlayTexture.NO_OVERLAY);
			}
			buffers.endBatch(RenderType.eyes(InventoryMenu.BLOCK_ATLAS));
		}
		GLOWS.clear();
	}

	@Override
	public boolean shouldRenderOffScreen(ControlChairBlockEntity chair) {
		return true;
	}
}
