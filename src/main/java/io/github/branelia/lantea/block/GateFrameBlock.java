package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateFrameSteps;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.item.GateFrameItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateWholeBuild;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A cage standing in for one part of a stargate frame while it is built up from
 * materials. Once every cage of the gate is finished, the whole gate is set down.
 */
public final class GateFrameBlock extends BaseEntityBlock {

	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

	/**
	 * Once a cage is whole, a check for the whole structure is scheduled this many
	 * ticks out.
	 */
	public static final int TAKE_DOWN_TICKS = 80;

	/** Set once the cage holds a whole part. */
	public static final BooleanProperty BUILT = BooleanProperty.create("built");

	private final GateKind kind;

	public GateFrameBlock(final GateKind kind, final Properties properties) {
		super(properties);
		this.kind = kind;
		this.registerDefaultState(this.stateDefinition.any()
			.setValue(FACING, Direction.NORTH)
			.setValue(BUILT, false));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		// simpleCodec only hands over properties, so the codec captures this block's kind to
		// rebuild a block of the same gate kind.
		return simpleCodec(props -> new GateFrameBlock(this.kind, props));
	}

	public GateKind kind() {
		return this.kind;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, BUILT);
	}

	@Override
	protected RenderShape getRenderShape(final BlockState state) {
		return RenderShape.MODEL;
	}

	/** Sounds as metal once the part is whole. */
	@Override
	public SoundType getSoundType(final BlockState state, final LevelReader level, final BlockPos pos, @Nullable final Entity entity) {
		return state.getValue(BUILT) ? SoundType.METAL : super.getSoundType(state, level, pos, entity);
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new GateFrameBlockEntity(pos, state);
	}

	@Override
	protected BlockState rotate(final BlockState state, final Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(final BlockState state, final Mirror mirror) {
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	protected ItemInteractionResult useItemOn(final ItemStack held, final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
		// Without a cage block entity there is no progress to work with, so the use falls through
		// to the default handling.
		if (!(level.getBlockEntity(pos) instanceof GateFrameBlockEntity cage)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		// A gate frame item of this kind fills the whole frame, oriented by this cage.
		if (held.getItem() instanceof GateFrameItem frame && frame.kind() == this.kind) {
			// Only the server fills the frame, but both sides report success, so the client does
			// not go on to place the frame item.
			if (level instanceof ServerLevel server) frame.fill(server, cage.controllerPos(), state.getValue(FACING), player, held);
			return ItemInteractionResult.sidedSuccess(level.isClientSide);
		} else if (held.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

		final var creative = player.getAbilities().instabuild;
		// Handing an unfinished cage its whole part finishes it at once and gives the laid materials back.
		if (!cage.finished() && this.isWholePart(held, cage.part())) {
			// The client stops here with SUCCESS. Handing back the materials, shrinking the stack
			// and finishing the cage happen only on the server.
			if (level.isClientSide) return ItemInteractionResult.SUCCESS;
			// The cage is finished first, and whatever it had laid goes back to the player.
			for (final var back : cage.finishWith(level.getGameTime())) give(player, back);
			if (!creative) held.shrink(1);
			this.finished((ServerLevel) level, pos, state, cage);
			return ItemInteractionResult.CONSUME;
		}

		// A part that would fill a hole of a frame beside this cage is left to be placed there.
		final var stray = partOf(held, this.kind);
		final var beside = pos.relative(hit.getDirection());
		// SKIP_DEFAULT_BLOCK_INTERACTION lets the held part's own block item place itself at the
		// neighbouring position, where it is put back into that frame's hole. This happens only
		// when that position is replaceable and some frame has a hole there.
		if (stray != null && level.getBlockState(beside).canBeReplaced() && hole(level, beside, stray) != null) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;

		// Otherwise lay as much of the held stack as the first step accepting it still misses.
		if (cage.finished()) return ItemInteractionResult.CONSUME;
		final var index = needFor(held, cage);
		// No need accepts the item. The use is still swallowed on both sides, so the item is not
		// placed instead.
		if (index < 0) return ItemInteractionResult.sidedSuccess(level.isClientSide);
		if (level.isClientSide) return ItemInteractionResult.SUCCESS;
		// The amount offered is at most what the step still misses. With 5 missing and 3 held, 3
		// are offered. With 5 missing and 64 held, 5 are offered.
		final var need = cage.progress().missing(index);
		final var taken = cage.lay(index, held, Math.min(need, held.getCount()), level.getGameTime());
		// The stack shrinks by what the cage reports it took, not by what was offered, and never
		// shrinks in creative.
		if (!creative) held.shrink(taken);
		// The pitch varies between 0.9 and 1.1.
		level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 0.7f, 0.9f + level.random.nextFloat() * 0.2f);
		// Laying items can complete the cage, and it is then finished at once.
		if (cage.finished()) this.finished((ServerLevel) level, pos, state, cage);
		return ItemInteractionResult.CONSUME;
	}

	/** An unfinished cage swallows an empty-handed use. */
	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
		if (level.getBlockEntity(pos) instanceof GateFrameBlockEntity cage && !cage.finished()) return InteractionResult.sidedSuccess(level.isClientSide);
		return InteractionResult.PASS;
	}

	/**
	 * The cage is whole: the anvil, the smash, and the gate's own structure check
	 * queued up behind the moment that completed it (see GateFrameBlock#TAKE_DOWN_TICKS).
	 */
	private void finished(final ServerLevel level, final BlockPos pos, final BlockState state, final GateFrameBlockEntity cage) {
		level.setBlock(pos, state.setValue(BUILT, true), Block.UPDATE_ALL);
		level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 1.2f);
		level.playSound(null, pos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.8f, 0.9f);
		// Once the whole gate is finished, the controller's cage sets it down after a delay.
		final var controller = cage.controllerPos();
		// The check is scheduled on the controller's position. Only the BASE cage there acts on
		// it, and only when every cage of the frame is finished.
		if (whole(level, controller, state.getValue(FACING))) level.scheduleTick(controller, this, TAKE_DOWN_TICKS);
	}

	/** On the controller's cage: sets the whole gate down if every cage is still finished. */
	@Override
	protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
		// A tick that lands on a cage other than the BASE one does nothing.
		if (!(level.getBlockEntity(pos) instanceof GateFrameBlockEntity cage) || cage.part() != StargateStructurePart.BASE) return;
		final var facing = state.getValue(FACING);
		// The frame is checked again because cages may have been changed or removed during the
		// delay.
		if (!whole(level, pos, facing)) return;
		// Every cage of the pattern is consumed first. The whole gate is then set down from the
		// controller position.
		for (final var off : MilkyWayStargatePattern.parts().keySet()) if (level.getBlockEntity(StargateStructureService.worldPosition(pos, facing, off)) instanceof GateFrameBlockEntity each) each.consume();
		StargateWholeBuild.setDown(level, pos, facing, this.kind);
	}

	/**
	 * Every offset of the pattern must hold this same block with the same facing and a finished
	 * cage that records that very offset. A cage of the other gate kind is a different block and
	 * fails the check.
	 */
	private boolean whole(final Level level, final BlockPos controller, final Direction facing) {
		for (final var entry : MilkyWayStargatePattern.parts().entrySet()) {
			final var at = StargateStructureService.worldPosition(controller, facing, entry.getKey());
			final var there = level.getBlockState(at);
			if (!there.is(this) || there.getValue(FACING) != facing || !(level.getBlockEntity(at) instanceof GateFrameBlockEntity cage)) return false;
			if (!cage.offset().equals(entry.getKey()) || !cage.finished()) return false;
		}
		return true;
	}

	/** The cage's contents, given its whole part. */
	@Override
	protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder params) {
		// Without a block entity in the loot context, nothing drops, not even the cage.
		if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof GateFrameBlockEntity cage)) return List.of();
		return cage.contents(wholePart(this.kind, cage.part()));
	}

	/** The item of the given part for this kind of gate. */
	public static ItemStack wholePart(final GateKind kind, final StargateStructurePart part) {
		// Any kind other than PEGASUS gets the Milky Way items.
		final var pegasus = kind == GateKind.PEGASUS;
		final ItemLike item = switch (part) {
			case BASE -> pegasus ? LanteaItems.PEGASUS_STARGATE_CONTROLLER.get() : LanteaItems.STARGATE_CONTROLLER.get();
			case CHEVRON -> pegasus ? LanteaItems.PEGASUS_STARGATE_CHEVRON.get() : LanteaItems.STARGATE_CHEVRON.get();
			case RING -> pegasus ? LanteaItems.PEGASUS_STARGATE_RING.get() : LanteaItems.STARGATE_RING.get();
		};
		return new ItemStack(item);
	}

	private boolean isWholePart(final ItemStack held, final StargateStructurePart part) {
		return partOf(held, this.kind) == part;
	}

	/** Which part of this kind of gate a held block item is, or null. */
	@Nullable
	static StargateStructurePart partOf(final ItemStack held, final GateKind kind) {
		if (!(held.getItem() instanceof BlockItem item)) return null;
		final var block = item.getBlock();
		// A controller block counts as the BASE part, and a part block counts as its own part.
		// Either one counts only if it is of the same gate kind.
		if (block instanceof StargateControllerBlock controller && controller.kind() == kind) return StargateStructurePart.BASE;
		if (block instanceof StargatePartBlock part && part.kind() == kind) return part.part();
		return null;
	}

	private record Hole(BlockPos controller, Direction facing, StargateStructureOffset offset) {}

	/**
	 * A place in some frame where the given part would fit at this position, found by
	 * another cage of that frame standing around it; null if there is none.
	 */
	@Nullable
	private Hole hole(final Level level, final BlockPos pos, final StargateStructurePart part) {
		// A BASE part can only sit at the controller's own offset. Other parts are tried at every
		// offset of their build order.
		final var places = part == StargateStructurePart.BASE ? List.of(new StargateStructureOffset(0, 0)) : MilkyWayStargatePattern.buildOrder(part);
		// All four horizontal facings are tried. The first facing and offset that some sibling
		// cage confirms wins.
		for (final var facing : Direction.Plane.HORIZONTAL) for (final var place : places) {
			// This is the controller position that would put this position at the given offset
			// under this facing.
			final var controller = pos.subtract(StargateStructureService.worldPosition(BlockPos.ZERO, facing, place));
			for (final var sibling : MilkyWayStargatePattern.parts().entrySet()) {
				final var at = StargateStructureService.worldPosition(controller, facing, sibling.getKey());
				// The position itself is skipped. Another cage must claim the same controller,
				// facing and its own offset.
				if (!at.equals(pos) && this.ours(level, at, controller, facing, sibling.getKey())) return new Hole(controller, facing, place);
			}
		}
		return null;
	}

	private boolean ours(final Level level, final BlockPos at, final BlockPos controller, final Direction facing, final StargateStructureOffset offset) {
		// Only a loaded chunk can vouch for itself. Anything unloaded is treated as not
		// there.
		if (!level.isLoaded(at)) return false;
		if (!(level.getBlockState(at).is(this)) || level.getBlockState(at).getValue(FACING) != facing || !(level.getBlockEntity(at) instanceof GateFrameBlockEntity cage)) return false;
		return cage.offset().equals(offset) && cage.controllerPos().equals(controller);
	}

	/** The built cage state for a whole part placed into a hole of a frame, or null if there is none. */
	@Nullable
	public static BlockState putBack(final BlockPlaceContext context, final GateKind kind, final StargateStructurePart part) {
		// Any kind other than PEGASUS uses the Milky Way cage.
		final var cage = (GateFrameBlock) (kind == GateKind.PEGASUS ? LanteaBlocks.PEGASUS_GATE_FRAME_CAGE.get() : LanteaBlocks.GATE_FRAME_CAGE.get());
		final var hole = cage.hole(context.getLevel(), context.getClickedPos(), part);
		// The built state takes the facing of the found frame rather than the placer's facing.
		return hole == null ? null : cage.placed(hole.facing()).setValue(BUILT, true);
	}

	/**
	 * A whole part placed as a built cage takes its place in the frame, or turns back
	 * into its own block when no frame is there.
	 */
	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, @Nullable final LivingEntity placer, final ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		final var part = partOf(stack, this.kind);
		// This only applies to a part item placed as a built cage. An ordinary cage placement is
		// left as is.
		if (part == null || !state.getValue(BUILT)) return;
		final var hole = this.hole(level, pos, part);
		if (hole == null) {
			// With no frame around, the placed cage is swapped for the part's own block.
			level.setBlock(pos, Block.byItem(wholePart(this.kind, part).getItem()).defaultBlockState(), Block.UPDATE_ALL);
			return;
		}
		// The facing is corrected in case the hole found now faces another way than the placed
		// state.
		if (hole.facing() != state.getValue(FACING)) level.setBlock(pos, state.setValue(FACING, hole.facing()), Block.UPDATE_ALL);
		if (level.getBlockEntity(pos) instanceof GateFrameBlockEntity cage) {
			cage.setPlace(part, hole.offset());
			cage.putBack(level.getGameTime());
			// Both sides record the part and offset. Only the server plays the sound and schedules
			// the structure check.
			if (level.isClientSide) return;
			level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 1.2f);
			if (whole(level, hole.controller(), hole.facing())) level.scheduleTick(hole.controller(), this, TAKE_DOWN_TICKS);
		}
	}

	public BlockState placed(final Direction facing) {
		return this.defaultBlockState().setValue(FACING, facing);
	}

	/**
	 * The index of the first current need still missing items that accepts the held
	 * stack, or -1.
	 */
	public static int needFor(final ItemStack held, final GateFrameBlockEntity cage) {
		final var needs = cage.progress().current();
		// Needs are tried in order, so an item accepted by several needs goes to the earliest one
		// still short.
		for (var i = 0; i < needs.size(); i += 1) if (cage.progress().missing(i) > 0 && accepts(needs.get(i), held)) return i;
		return -1;
	}

	/** Whether the held stack matches any item id or tag the need accepts. */
	public static boolean accepts(final GateFrameSteps.Need need, final ItemStack held) {
		// An entry starting with "#" names an item tag. Any other entry names an item id.
		for (final var accept : need.accepts()) if (accept.startsWith("#")) {
			final var tag = tag(accept);
			if (tag != null && held.is(tag)) return true;
		} else {
			final var id = ResourceLocation.tryParse(accept);
			// The item registry resolves an unknown id to air. The emptiness check keeps an empty
			// stack from matching such an entry.
			if (id != null && !held.isEmpty() && held.is(BuiltInRegistries.ITEM.get(id))) return true;
		}
		return false;
	}

	/** A stack to show for a need; a barrier if nothing resolves. */
	public static ItemStack shown(final GateFrameSteps.Need need) {
		var stack = first(need.shown());
		// A shown entry that does not resolve is passed over, and each accepted entry is then
		// tried in order.
		for (var i = 0; stack.isEmpty() && i < need.accepts().size(); i += 1) stack = first(need.accepts().get(i));
		return stack.isEmpty() ? new ItemStack(Items.BARRIER) : stack;
	}

	private static ItemStack first(final String name) {
		if (!name.startsWith("#")) {
			final var id = ResourceLocation.tryParse(name);
			return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
		}
		final var tag = tag(name);
		// The first item of the tag is used. An unbound or empty tag gives an empty stack.
		return tag == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getTag(tag).flatMap(set -> set.stream().findFirst()).map(item -> new ItemStack(item.value())).orElse(ItemStack.EMPTY);
	}

	/** An item tag from a "#"-prefixed name; a name without a namespace goes to "c". */
	@Nullable
	private static TagKey<Item> tag(final String accept) {
		final var name = accept.substring(1);
		// "#ingots" becomes the tag c:ingots, while "#minecraft:logs" keeps its namespace. A name
		// that does not parse gives null, so that entry never matches.
		final var id = name.indexOf(':') >= 0 ? ResourceLocation.tryParse(name) : ResourceLocation.tryBuild("c", name);
		return id == null ? null : TagKey.create(Registries.ITEM, id);
	}

	private static void give(final Player player, final ItemStack stack) {
		// Whatever the inventory does not take is dropped at the player.
		if (!player.getInventory().add(stack)) player.drop(stack, false);
	}

	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext context) {
		// The block faces the player.
		return this.placed(context.getHorizontalDirection().getOpposite());
	}
}
