package io.github.branelia.lantea.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Gives a block whose model has no quads a face on every side of every box in its shape.
 *
 * <p>The faces use the model's particle sprite and are only returned when no render type and
 * no side is asked for, so the block-breaking crack has something to draw on while normal
 * rendering still sees the original, empty model.
 */
public final class CrackShell extends BakedModelWrapper<BakedModel> {
	private static final FaceBakery BAKERY = new FaceBakery();
	private final List<BakedQuad> faces;

	private CrackShell(BakedModel original, List<AABB> boxes) {
		super(original);
		TextureAtlasSprite crumb = original.getParticleIcon(ModelData.EMPTY);
		List<BakedQuad> built = new ArrayList<>();
		for (AABB box : boxes) {
			// Shape boxes are in block units (0 to 1) and the bakery works in sixteenths, so a box
			// reaching maxY 0.5 gives a face at y 8.
			var from = new Vector3f((float) box.minX * 16f, (float) box.minY * 16f, (float) box.minZ * 16f);
			var to = new Vector3f((float) box.maxX * 16f, (float) box.maxY * 16f, (float) box.maxZ * 16f);
			for (Direction face : Direction.values()) {
				// No cull face, so neighbours never hide these faces. A tint index of -1 leaves
				// them untinted, and UVs of 0 to 16 stretch the whole sprite over each face.
				BlockElementFace quad = new BlockElementFace(null, -1, "", new BlockFaceUV(new float[] { 0, 0, 16, 16 }, 0));
				built.add(BAKERY.bakeQuad(from, to, quad, crumb, face, BlockModelRotation.X0_Y0, null, true));
			}
		}
		// The same immutable list is handed out for every request.
		this.faces = List.copyOf(built);
	}

	/** Adds the shell to every state of {@code block} whose model is itself empty. */
	public static void wrap(Map<ModelResourceLocation, BakedModel> models, Block block) {
		for (BlockState state : block.getStateDefinition().getPossibleStates()) {
			ModelResourceLocation where = BlockModelShaper.stateToModelLocation(state);
			BakedModel model = models.get(where);
			// States missing from the map are skipped, and a model that has any quads is never
			// replaced.
			if (model != null && empty(model, state)) {
				// The shape is read with no world and at the origin, so it cannot depend on
				// neighbours.
				models.put(where, new CrackShell(model, state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()));
			}
		}
	}

	private static boolean empty(BakedModel model, BlockState state) {
		// A fixed seed gives the same answer for models that pick quads at random.
		RandomSource random = RandomSource.create(42);
		if (!model.getQuads(state, null, random, ModelData.EMPTY, null).isEmpty()) {
			return false;
		}
		for (Direction face : Direction.values()) {
			if (!model.getQuads(state, face, random, ModelData.EMPTY, null).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType renderType) {
		// Only an untyped, sideless request gets the shell faces; every other request still sees
		// the original, empty model.
		return renderType == null && side == null ? faces : super.getQuads(state, side, random, data, renderType);
	}
}
