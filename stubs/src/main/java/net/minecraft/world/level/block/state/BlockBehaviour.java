// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What every block does by default; a block overrides the parts it changes. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final boolean dynamicShape;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.dynamicShape = properties.dynamicShape;
    }

    public Properties properties() { return properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // Unlike the game, whose codec reads the block's properties, this codec reads nothing and
        // always builds the block from default Properties.
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    protected abstract Block asBlock();

    public abstract Item asItem();

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void onExplosionHit(BlockState state, Level level, BlockPos pos) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The menu a use of the block opens, if it has one. */
    @javax.annotation.Nullable
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }

    protected boolean isSignalSource(BlockState state) { return false; }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asItem()));
    }

    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return state.canBeReplaced(); }

    /** The drops: the block's loot table, read from the data when the level can read it; none without one. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ResourceKey<LootTable> key = asBlock().getLootTable();
        if (key == null) return List.of();
        return LootTable.lookup(key).getRandomItems(params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state).create());
    }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos);
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected boolean isRandomlyTicking(BlockState state) { return isRandomlyTicking; }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        if (speed == -1.0F) return 0.0F;
        if (speed == 0.0F) return 1.0F;
        boolean correct = !state.requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(state);
        // The game divides the player's full dig speed, which counts enchantments, effects, being
        // underwater and being off the ground, not just the held stack's speed.
        return player.getInventory().getSelected().getDestroySpeed(state) / speed / (correct ? 30.0F : 100.0F);
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** A whole cell, but nothing for air, which a look or a ray passes through. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The game's base always gives a full cell and the air block overrides it; here any block
        // made with air() gets the empty shape.
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(state.getCollisionShape(level, pos));
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }

    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            case LAND -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            case WATER -> state.getFluidState().is(net.minecraft.tags.FluidTags.WATER);
            case AIR -> !state.isCollisionShapeFullBlock(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        };
    }

    protected boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) { return false; }

    /** The block's own id in the block registry, or null before it is registered. */
    @javax.annotation.Nullable
    public abstract net.minecraft.resources.ResourceLocation getId();

    /** The block's loot table, or null for a block made with noLootTable. */
    @javax.annotation.Nullable
    public ResourceKey<LootTable> getLootTable() {
        // In the game a block made with noLootTable gets the built-in empty table, not null, and
        // the computed key is cached; here the key is rebuilt on each call.
        if (properties.noLootTable) return null;
        if (properties.drops != null) return properties.drops;
        net.minecraft.resources.ResourceLocation id = getId();
        return id == null ? null : ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id.withPrefix("blocks/"));
    }

    public float getExplosionResistance() { return explosionResistance; }

    public float defaultDestroyTime() { return properties.destroyTime; }

    public MapColor defaultMapColor() { return properties.mapColor.apply(asBlock().defaultBlockState()); }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    public enum OffsetType { NONE, XZ, XYZ }

    /** The settings a block is made with. */
    public static class Properties {
        Function<BlockState, MapColor> mapColor = state -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        ResourceKey<LootTable> drops;
        boolean noLootTable;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        boolean replaceable;
        boolean dynamicShape;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * The game's default allows a spawn only on a block whose top face is sturdy and whose
         * light emission is below 14; this default allows every spawn.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.isCollisionShapeFullBlock(level, pos);
        StatePredicate isSuffocating = (state, level, pos) -> state.blocksMotion() && state.isCollisionShapeFullBlock(level, pos);
        StatePredicate isViewBlocking = (state, level, pos) -> state.blocksMotion() && state.isCollisionShapeFullBlock(level, pos);
        OffsetType offsetType = OffsetType.NONE;

        private Properties() {
        }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = ofLegacyCopy(block);
            Properties p = block.properties;
            copy.jumpFactor = p.jumpFactor;
            copy.isRedstoneConductor = p.isRedstoneConductor;
            copy.isValidSpawn = p.isValidSpawn;
            copy.isSuffocating = p.isSuffocating;
            copy.isViewBlocking = p.isViewBlocking;
            copy.drops = p.drops;
            copy.noLootTable = p.noLootTable;
            return copy;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties p = block.properties;
            Properties copy = new Properties();
            copy.destroyTime = p.destroyTime;
            copy.explosionResistance = p.explosionResistance;
            copy.hasCollision = p.hasCollision;
            copy.isRandomlyTicking = p.isRandomlyTicking;
            copy.lightEmission = p.lightEmission;
            copy.mapColor = p.mapColor;
            copy.soundType = p.soundType;
            copy.friction = p.friction;
            copy.speedFactor = p.speedFactor;
            copy.dynamicShape = p.dynamicShape;
            copy.canOcclude = p.canOcclude;
            copy.isAir = p.isAir;
            copy.ignitedByLava = p.ignitedByLava;
            copy.liquid = p.liquid;
            copy.forceSolidOff = p.forceSolidOff;
            copy.forceSolidOn = p.forceSolidOn;
            copy.pushReaction = p.pushReaction;
            copy.requiresCorrectToolForDrops = p.requiresCorrectToolForDrops;
            copy.offsetType = p.offsetType;
            copy.replaceable = p.replaceable;
            return copy;
        }

        public Properties mapColor(MapColor color) { mapColor = state -> color; return this; }

        public Properties mapColor(Function<BlockState, MapColor> color) { mapColor = color; return this; }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties friction(float value) { friction = value; return this; }

        public Properties speedFactor(float value) { speedFactor = value; return this; }

        public Properties jumpFactor(float value) { jumpFactor = value; return this; }

        public Properties sound(SoundType sound) { soundType = sound; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }

        public Properties strength(float destroy, float resistance) { return destroyTime(destroy).explosionResistance(resistance); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties strength(float value) { return strength(value, value); }

        public Properties randomTicks() { isRandomlyTicking = true; return this; }

        public Properties dynamicShape() { dynamicShape = true; return this; }

        public Properties noLootTable() { noLootTable = true; drops = null; return this; }

        public Properties dropsLike(Block block) { drops = block.getLootTable(); noLootTable = drops == null; return this; }

        public Properties ignitedByLava() { ignitedByLava = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties forceSolidOn() { forceSolidOn = true; return this; }

        public Properties forceSolidOff() { forceSolidOff = true; return this; }

        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { isValidSpawn = predicate; return this; }

        public Properties isRedstoneConductor(StatePredicate predicate) { isRedstoneConductor = predicate; return this; }

        public Properties isSuffocating(StatePredicate predicate) { isSuffocating = predicate; return this; }

        public Properties isViewBlocking(StatePredicate predicate) { isViewBlocking = predicate; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties destroyTime(float value) { destroyTime = value; return this; }

        public Properties explosionResistance(float value) { explosionResistance = Math.max(0.0F, value); return this; }

        public Properties offsetType(OffsetType type) { offsetType = type; return this; }

        public Properties replaceable() { replaceable = true; return this; }
    }
}
