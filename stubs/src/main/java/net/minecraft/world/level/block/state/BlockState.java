// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block: the block and its property values. States are shared, so == compares them. */
public class BlockState extends StateHolder<Block, BlockState> {
    /** A state as {"Name": block id, "Properties": {name: value}}. */
    public static final com.mojang.serialization.Codec<BlockState> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(
            instance -> instance.group(
                    net.minecraft.resources.ResourceLocation.CODEC.fieldOf("Name").forGetter(state -> BuiltInRegistries.BLOCK.getKey(state.getBlock())),
                    com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.STRING)
                            .optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames))
                    .apply(instance, BlockState::fromNames));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() { return owner; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, String> propertyNames() {
        Map<String, String> names = new java.util.LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : getValues().entrySet()) {
            names.put(e.getKey().getName(), ((Property) e.getKey()).getName((Comparable) e.getValue()));
        }
        return names;
    }

    /** The state of the named block with the named property values; unknown names are left at the default. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState fromNames(net.minecraft.resources.ResourceLocation id, Map<String, String> properties) {
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Property property = block.getStateDefinition().getProperty(e.getKey());
            if (property == null) continue;
            java.util.Optional value = property.getValue(e.getValue());
            if (value.isPresent()) state = state.setValue(property, (Comparable) value.get());
        }
        return state;
    }

    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(owner); }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return getBlockHolder().is(tag); }

    public boolean is(Holder<Block> block) { return block.value() == owner; }

    public boolean is(HolderSet<Block> blocks) { return blocks.contains(getBlockHolder()); }

    public boolean isAir() { return owner.properties.isAir; }

    public boolean liquid() { return owner.properties.liquid; }

    public boolean ignitedByLava() { return owner.properties.ignitedByLava; }

    public boolean canOcclude() { return owner.properties.canOcclude; }

    /**
     * This stub derives blocksMotion() from the block's collision flag and its replaceable
     * property. The game derives blocksMotion() from isSolid() instead, with a few blocks
     * excluded.
     */
    public boolean blocksMotion() { return owner.hasCollision && !owner.properties.replaceable; }

    public boolean isSolid() {
        // When neither force flag is set, this stub falls back on blocksMotion(). The game instead
        // falls back on the size of the state's collision shape.
        if (owner.properties.forceSolidOn) return true;
        if (owner.properties.forceSolidOff) return false;
        return blocksMotion();
    }

    public boolean canBeReplaced() { return owner.properties.replaceable; }

    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }

    public boolean canBeReplaced(Fluid fluid) { return owner.canBeReplaced(this, fluid); }

    public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }

    public PushReaction getPistonPushReaction() { return owner.properties.pushReaction; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }

    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }

    public int getLightEmission(BlockGetter level, BlockPos pos) { return owner.getLightEmission(this, level, pos); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor.apply(this); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return owner.canHarvestBlock(this, level, pos, player); }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction direction) { return owner.isFlammable(this, level, pos, direction); }

    public SoundType getSoundType() { return owner.getSoundType(this); }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return owner.getSoundType(this, level, pos, entity); }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }

    public boolean isSignalSource() { return owner.isSignalSource(this); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(this, level, pos, direction); }

    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }

    public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(this, level, pos); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getVisualShape(this, level, pos, context); }

    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(this, level, pos); }

    public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return owner.getBlockSupportShape(this, level, pos); }

    public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) { return owner.getInteractionShape(this, level, pos); }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.isCollisionShapeFullBlock(this, level, pos); }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return canOcclude() && Block.isShapeFullBlock(getOcclusionShape(level, pos));
    }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }

    public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(this, level, pos); }

    public float getShadeBrightness(BlockGetter level, BlockPos pos) { return owner.getShadeBrightness(this, level, pos); }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return Block.isFaceFull(getBlockSupportShape(level, pos), face);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties.isRedstoneConductor.test(this, level, pos); }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(this, level, pos); }

    public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties.isViewBlocking.test(this, level, pos); }

    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return owner.properties.isValidSpawn.test(this, level, pos, type); }

    public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(this, type); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public boolean skipRendering(BlockState adjacent, Direction direction) { return owner.skipRendering(this, adjacent, direction); }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(this, level, pos, entity); }

    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }

    public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        owner.spawnAfterBreak(this, level, pos, tool, dropExperience);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }

    public void onExplosionHit(Level level, BlockPos pos) { owner.onExplosionHit(this, level, pos); }
}
