package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.BrotherhoodMandalaBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodZpmPlateBlockEntity;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the ZPM plate. On the Brotherhood mandala it draws the loose disc with the rods behind it and the standing module; on a plain plate
 * block it draws the module pulled out in front of the block while released.
 */
public class BrotherhoodZpmPlateRenderer implements BlockEntityRenderer<BrotherhoodZpmPlateBlockEntity> {

    /** The disc model drawn while the disc is loose. */
    public static final ModelResourceLocation DISC = ModelResourceLocation.standalone(ResourceLocation
            .fromNamespaceAndPath("lantea", "block/brotherhood_mandala_zpm_disc"));

    public static final List<ModelResourceLocation> MODELS = List.of(DISC);

    /** The disc's full travel, in block units. */
    private static final float LENGTH = 0.44F;

    /** Scale of the module standing in the disc. */
    private static final float SCALE = 0.5365854F;

    /** Disc-local XY of the hole centre. */
    private static final double DISC_X = -0.24405;
    private static final double DISC_Y = -0.26646;

    /** Sprite of the three rods behind the deploying disc. */
    private static final ResourceLocation ROD_STONE = ResourceLocation.fromNamespaceAndPath("lantea", "block/brotherhood_mandala_side");
    private static final float ROD = 0.04F;
    private static final float ROD_FROM_MIDDLE = (float) (2.16 / 16.0);
    private static final float ROD_IN_WALL = (float) (0.8 / 16.0);
    private static final float[][] RODS = new float[3][];
    static {
        // The rods sit at 90°, 210° and 330° around the hole centre, 0.135 blocks out. For
        // example, rod 0 is at about (-0.244, -0.131).
        for (int k = 0; k < 3; k++) {
            double a = Math.toRadians(90 + 120 * k);
            RODS[k] = new float[] { (float) (DISC_X + ROD_FROM_MIDDLE * Math.cos(a)), (float) (DISC_Y + ROD_FROM_MIDDLE * Math.sin(a)) };
        }
    }

    /** Scale of the module pulled out of a plain plate block. */
    private static final float PLATE_SCALE = 0.36585367F;

    private static final double PLATE_LENGTH = 0.30;

    /** How far the pulled-out module travels, in block units. */
    private static final double PLATE_OUT = 0.20;

    /** Ticks the disc keeps being drawn after it was last seen. */
    private static final int OVERLAP = 6;

    private final ItemRenderer items;
    private final ItemStack module;

    private BakedModel discModel;
    /**
     * The empty arrays mean disc() draws nothing until the first read.
     */
    private float[] discVertices = new float[0];
    private boolean[] discOwnNormal = new boolean[0];
    /** Each disc vertex's baked lightmap value. */
    private int[] discBakedLight = new int[0];

    /** Each disc vertex's shade bucket: its quad's face as a 3D data value, else {@link #UNSHADED}. */
    private byte[] discFace = new byte[0];
    /**
     * This is one past the six 3D data values 0 to 5, so it serves as the seventh bucket.
     */
    private static final int UNSHADED = 6;

    /** Flat ARGB greys, one per {@link Direction#get3DDataValue face bucket} plus {@link #UNSHADED}, refreshed each frame from {@link Level#getShade}. */
    private final int[] colours = new int[UNSHADED + 1];

    /** Scratch vector for transformed positions, reused per vertex. */
    private final Vector3f position = new Vector3f();

    /** Scratch vector for transformed normals, reused per vertex. */
    private final Vector3f normal = new Vector3f();

    public BrotherhoodZpmPlateRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
        module = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
    }

    @Override
    public void render(BrotherhoodZpmPlateBlockEntity plate, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn until the block entity has a level, because game time and shade both
        // come from it.
        if (plate.getLevel() == null) {
            return;
        }
        Direction facing = plate.getBlockState().getValue(BrotherhoodMandalaBlock.FACING);
        // Smoothstep of the release progress over 40 ticks.
        float t = plate.released()
                ? Math.min(1.0F, Math.max(0.0F, ((plate.getLevel().getGameTime() - plate.outAt()) + partialTick) / 40.0F))
                : 0.0F;
        // This is smoothstep 3t² − 2t³. For example, t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        float eased = t * t * (3.0F - 2.0F * t);
        // Outside the mandala only the pulled-out module is drawn.
        if (!(plate.getBlockState().getBlock() instanceof BrotherhoodMandalaBlock)) {
            plate(plate, facing, eased, pose, buffers);
            return;
        }
        BrotherhoodMandalaBlock.Disc at = plate.getBlockState().getValue(BrotherhoodMandalaBlock.DISC);
        // Long.MIN_VALUE means the disc was never seen. Without that check the subtraction
        // overflows to a negative number, which is below OVERLAP and would keep the disc drawn
        // forever.
        boolean loose = at == BrotherhoodMandalaBlock.Disc.MOVING
                || plate.discSeen() != Long.MIN_VALUE && plate.getLevel().getGameTime() - plate.discSeen() < OVERLAP;
        // The module stands in the disc while released and not taken.
        boolean standing = plate.released() && !plate.taken();
        if (!loose && !standing) {
            return;
        }
        // Turn the frame to the block's facing.
        float out = LENGTH * plate.out((double) plate.getLevel().getGameTime() + partialTick);
        pose.pushPose();
        // The frame is rotated about the block's vertical centre line, so the turned frame still
        // spans 0..1.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        pose.translate(-0.5, 0.0, -0.5);

        if (loose) {
            // Re-read the disc mesh whenever the baked model changes.
            colours(plate.getLevel(), facing);
            pose.pushPose();
            // The disc slides toward -Z in the turned frame by its current travel.
            pose.translate(0.0, 0.0, -out);
            BakedModel disc = Minecraft.getInstance().getModelManager().getModel(DISC);
            // The cache is keyed on the model instance, so a resource reload that bakes a new
            // model triggers a fresh read.
            if (disc != discModel) {
                read(disc, plate.getBlockState());
            }
            disc(pose.last(), buffers.getBuffer(RenderType.solid()), light, overlay);
            pose.popPose();
            // At zero travel the rods would have no length.
            if (out > 0.0F) {
                rods(pose.last(), buffers.getBuffer(RenderType.solid()), out, light, overlay);
            }
        }
        if (standing) {
            pose.pushPose();
            // The module stands over the hole centre, halfway along the disc's full travel in
            // front of the slid-out face.
            pose.translate(DISC_X, DISC_Y, 1.0 - out + LENGTH / 2.0F);
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            pose.scale(SCALE, SCALE, SCALE);
            pose.translate(0.0, 0.03, 0.0);
            // The item's random seed comes from the block position, so each plate draws the same
            // way every frame.
            items.renderStatic(module, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, pose, buffers, plate.getLevel(), (int) plate.getBlockPos().asLong());
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Fills {@link #colours}: each face bucket's grey from {@link Level#getShade} on that side turned to the block's facing, plus the unshaded
     * bucket.
     */
    private void colours(Level level, Direction facing) {
        // Horizontal sides are turned by the facing; up and down keep their own shade.
        int turn = facing.get2DDataValue() - Direction.NORTH.get2DDataValue();
        for (Direction side : Direction.values()) {
            // Adding 4 keeps the sum non-negative before it wraps. For example, facing east gives
            // turn 1, which sends side north (2) to 7, and 7 wraps to 3, east.
            Direction world = side.getAxis() == Direction.Axis.Y ? side : Direction.from2DDataValue(side.get2DDataValue() + turn + 4);
            colours[side.get3DDataValue()] = grey(level.getShade(world, true));
        }
        colours[UNSHADED] = grey(level.getShade(Direction.UP, false));
    }

    private static int grey(float shade) {
        // The shade is clamped to 0..1, then scaled and truncated. For example, 0.5 gives 127,
        // which is 0xFF7F7F7F.
        int g = (int) (Math.min(1.0F, Math.max(0.0F, shade)) * 255.0F);
        return 0xFF000000 | g << 16 | g << 8 | g;
    }

    /** Reads the disc mesh into flat arrays. A baked vertex is eight ints: position, colour, u and v, packed light, packed normal. */
    private void read(BakedModel model, BlockState state) {
        List<BakedQuad> quads = new ArrayList<>();
        RandomSource random = RandomSource.create();
        for (Direction side : Direction.values()) {
            // Reseeding before every getQuads call makes any random quad choice the same on each
            // read.
            random.setSeed(42L);
            quads.addAll(model.getQuads(state, side, random, ModelData.EMPTY, RenderType.solid()));
        }
        random.setSeed(42L);
        quads.addAll(model.getQuads(state, null, random, ModelData.EMPTY, RenderType.solid()));

        int count = 0;
        for (BakedQuad quad : quads) {
            count += quad.getVertices().length / 8;
        }

        float[] vertices = new float[count * 8];
        boolean[] own = new boolean[count];
        int[] baked = new int[count];
        byte[] faces = new byte[count];
        int at = 0;
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertices();
            // A zero packed normal falls back to the quad's face normal.
            Vec3i face = quad.getDirection() != null ? quad.getDirection().getNormal() : Vec3i.ZERO;
            // Each vertex is a stride of eight ints. Colour (int 3) is skipped, and a trailing
            // partial stride is dropped.
            for (int i = 0; i + 8 <= data.length; i += 8) {
                int o = at * 8;
                vertices[o] = Float.intBitsToFloat(data[i]);
                vertices[o + 1] = Float.intBitsToFloat(data[i + 1]);
                vertices[o + 2] = Float.intBitsToFloat(data[i + 2]);
                vertices[o + 3] = Float.intBitsToFloat(data[i + 4]);
                vertices[o + 4] = Float.intBitsToFloat(data[i + 5]);
                // The packed normal components are signed bytes, so dividing by 127 maps 127 to
                // 1.0 and -127 to -1.0.
                byte nx = (byte) data[i + 7];
                byte ny = (byte) (data[i + 7] >> 8);
                byte nz = (byte) (data[i + 7] >> 16);
                own[at] = nx != 0 || ny != 0 || nz != 0;
                vertices[o + 5] = own[at] ? nx / 127.0F : face.getX();
                vertices[o + 6] = own[at] ? ny / 127.0F : face.getY();
                vertices[o + 7] = own[at] ? nz / 127.0F : face.getZ();
                baked[at] = data[i + 6];
                // Shaded quads with a face take that face's bucket, the rest the unshaded one.
                faces[at] = (byte) (quad.isShade() && quad.getDirection() != null ? quad.getDirection().get3DDataValue() : UNSHADED);
                at++;
            }
        }
        // All four arrays are replaced together and discModel is set last. This keeps their
        // lengths in step with the vertex count that disc() loops over.
        discVertices = vertices;
        discOwnNormal = own;
        discBakedLight = baked;
        discFace = faces;
        discModel = model;
    }

    /** Emits the disc mesh through the pose, each vertex lit by the brighter of the given light and its baked light. */
    private void disc(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        Matrix4f matrix = pose.pose();
        int block = light & 0xFFFF;
        int sky = light >> 16 & 0xFFFF;
        float[] v = discVertices;
        for (int i = 0; i < discOwnNormal.length; i++) {
            int o = i * 8;
            matrix.transformPosition(v[o], v[o + 1], v[o + 2], position);
            // A packed normal goes straight through the normal matrix, while a face-derived normal
            // goes through the pose's transformNormal.
            if (discOwnNormal[i]) {
                normal.set(v[o + 5], v[o + 6], v[o + 7]).mul(pose.normal());
            } else {
                pose.transformNormal(v[o + 5], v[o + 6], v[o + 7], normal);
            }
            int baked = discBakedLight[i];
            // Block light sits in the low 16 bits and sky light in the high 16, and each takes the
            // larger of the two values. For example, given block 0x00F0 and baked 0x0050, the
            // block channel becomes 0x00F0.
            int lit = Math.max(block, baked & 0xFFFF) | Math.max(sky, baked >>> 16 & 0xFFFF) << 16;
            consumer.addVertex(position.x(), position.y(), position.z(),
                    colours[discFace[i]], v[o + 3], v[o + 4], overlay, lit, normal.x(), normal.y(), normal.z());
        }
    }

    /** Draws the three stone rods between the wall and the slid-out disc. */
    private void rods(PoseStack.Pose pose, VertexConsumer consumer, float out, int light, int overlay) {
        TextureAtlasSprite stone = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ROD_STONE);
        // Each rod runs from the disc face at 1 − out to ROD_IN_WALL past the block face, z =
        // 1.05.
        float z0 = 1.0F - out;
        float z1 = 1.0F + ROD_IN_WALL;
        // This is the half-width, giving a square section 0.04 blocks across.
        float h = ROD / 2.0F;
        for (float[] rod : RODS) {
            float x0 = rod[0] - h;
            float x1 = rod[0] + h;
            float y0 = rod[1] - h;
            float y1 = rod[1] + h;
            // Four sides of each rod; u runs along the rod.
            Matrix4f m = pose.pose();
            face(consumer, pose, m, stone, light, overlay, Direction.UP, z0,
                    x0, y0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            face(consumer, pose, m, stone, light, overlay, Direction.DOWN, z0,
                    x0, y0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
            face(consumer, pose, m, stone, light, overlay, Direction.WEST, z0,
                    x0, y0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            face(consumer, pose, m, stone, light, overlay, Direction.EAST, z0,
                    x0, y0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        }
    }

    /** One four-corner rod side; u runs from {@code z0}, v from {@code y0} or {@code x0}. */
    private void face(VertexConsumer consumer, PoseStack.Pose pose, Matrix4f m, TextureAtlasSprite sprite,
                      int light, int overlay, Direction side, float z0, float x0, float y0, float... p) {
        // Rod sides use the same face greys as the disc, so the rods shade to match it.
        int colour = colours[side.get3DDataValue()];
        pose.transformNormal(side.getStepX(), side.getStepY(), side.getStepZ(), normal);
        float nxw = normal.x();
        float nyw = normal.y();
        float nzw = normal.z();
        for (int i = 0; i < 4; i++) {
            float x = p[i * 3];
            float y = p[i * 3 + 1];
            float z = p[i * 3 + 2];
            float u;
            float v;
            if (side.getAxis() == Direction.Axis.X) {
                // u measures distance along the rod from the disc face. Clamping u and v keeps
                // them inside the sprite.
                u = z - z0;
                v = y - y0;
            } else {
                u = z - z0;
                v = x - x0;
            }
            m.transformPosition(x, y, z, position);
            consumer.addVertex(position.x(), position.y(), position.z(), colour,
                    sprite.getU(Math.min(1.0F, Math.max(0.0F, u))), sprite.getV(Math.min(1.0F, Math.max(0.0F, v))), overlay, light, nxw, nyw, nzw);
        }
    }

    /** The module pulled out in front of a plain plate block while released and not taken. */
    private void plate(BrotherhoodZpmPlateBlockEntity plate, Direction facing, float eased, PoseStack pose, MultiBufferSource buffers) {
        if (!plate.released() || plate.taken()) {
            return;
        }
        // The module moves from 0.35 to 0.55 blocks out of the block centre as the eased release
        // completes.
        double along = 0.35 + PLATE_OUT * eased;
        // The module is lit by the light of the block in front, where it sticks out.
        int front = LevelRenderer.getLightColor(plate.getLevel(), plate.getBlockPos().relative(facing));
        pose.pushPose();
        pose.translate(0.5 + facing.getStepX() * along, 0.5, 0.5 + facing.getStepZ() * along);
        // This turns the item's +Y axis onto the horizontal facing.
        pose.mulPose(new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, facing.getStepX(), 0.0F, facing.getStepZ()));
        pose.scale(PLATE_SCALE, PLATE_SCALE, PLATE_SCALE);
        pose.translate(0.0, 0.03, 0.0);
        items.renderStatic(module, ItemDisplayContext.NONE, front, OverlayTexture.NO_OVERLAY, pose, buffers, plate.getLevel(), (int) plate.getBlockPos().asLong());
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(BrotherhoodZpmPlateBlockEntity plate) {
        // Two blocks of margin keep the slid-out disc and the module from being culled.
        return new AABB(plate.getBlockPos()).inflate(2.0);
    }
}
