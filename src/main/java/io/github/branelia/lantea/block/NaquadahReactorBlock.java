/*
 * The shared block for every Naquadah Reactor part, where the fixed part value decides its block
 * entity, ticker, right-click handling and removal behaviour. On the server only the controller
 * ticks. A right-click either auto-builds the structure, when the controller is loose and the held
 * item maps to a reactor part, or opens the menu on a controller found directly or through near().
 * Removing the controller unforms it, while removing a formed part makes the nearby controller
 * check its structure again.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.NaquadahReactorControllerBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahReactorOutputBlockEntity;
import io.github.branelia.lantea.core.energy.NaquadahReactor;
import io.github.branelia.lantea.core.energy.ReactorLayout;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.NaquadahReactorMenu;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.structure.ReactorAutoBuild;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One block of the Naquadah Reactor: the controller, an output port or a casing block. Each one
 * carries its {@link ReactorLayout.Part}, its facing and whether the structure is formed.
 * Right-clicking the controller or any formed part opens the reactor.
 */
public class NaquadahReactorBlock extends BaseEntityBlock {
  /**
   * Reuses the vanilla horizontal facing property; only controller placement changes it, so other
   * parts keep the NORTH default.
   */
  public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
  public static final BooleanProperty FORMED = BooleanProperty.create("formed");

  /** Which cell of the reactor layout this block is, 0..9. */
  public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 9);

  /**
   * Fixed at construction and carried into the codec, because simpleCodec only supplies the block
   * properties.
   */
  private final ReactorLayout.Part part;

  public NaquadahReactorBlock(ReactorLayout.Part part, BlockBehaviour.Properties properties) {
    super(properties);
    this.part = part;
    // Subclasses such as the output port build on this default through defaultBlockState(), so it
    // has to be registered first.
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false)
        .setValue(CELL, 0));
  }

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    return simpleCodec(properties -> new NaquadahReactorBlock(part, properties));
  }

  public ReactorLayout.Part part() {
    return part;
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, FORMED, CELL);
  }

  @Override
  public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
    // A player looking north places a controller facing south, so its front turns towards the
    // player; casings and ports ignore the placement direction.
    return part == ReactorLayout.Part.CONTROLLER
        ? defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
        : defaultBlockState();
  }

  @Override
  public BlockState rotate(BlockState state, Rotation rotation) {
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  public BlockState mirror(BlockState state, Mirror mirror) {
    // Mirroring is turned into the rotation that matches the current facing, then handed to
    // rotate() above.
    return state.rotate(mirror.getRotation(state.getValue(FACING)));
  }

  @Override
  public RenderShape getRenderShape(BlockState state) {
    return RenderShape.MODEL;
  }

  @Override
  public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    // Only the controller and output ports have block entities; casing blocks get none, so any
    // lookup at a casing position finds nothing.
    return switch (part) {
      case CONTROLLER -> new NaquadahReactorControllerBlockEntity(pos, state);
      case OUTPUT -> new NaquadahReactorOutputBlockEntity(pos, state);
      default -> null;
    };
  }

  @Override
  public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                          BlockEntityType<T> type) {
    // Clients never tick, and createTickerHelper only returns the ticker when the requested type
    // is the controller's own type.
    if (part != ReactorLayout.Part.CONTROLLER || level.isClientSide)
      return null;
    return createTickerHelper(type, LanteaBlockEntities.NAQUADAH_REACTOR_CONTROLLER.get(),
        (l, p, s, controller) -> controller.serverTick());
  }

  /**
   * Right-click opens the reactor: the controller opens its own, a formed casing or port opens the
   * controller nearby. Unformed parts pass the click on. The controller also takes a click with a
   * reactor part in hand while it is loose, and then builds the structure instead.
   */
  @Override
  protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                            Player player, InteractionHand hand, BlockHitResult hit) {
    // Parts of an unformed structure behave like plain blocks.
    if (part != ReactorLayout.Part.CONTROLLER && !state.getValue(FORMED))
      return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    // Sneaking with an item is placing it, not using the machine.
    if (player.isSecondaryUseActive() && !held.isEmpty())
      return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    // The auto-build branch needs the controller, a held item that maps to a reactor part and a
    // loose state; on the client it reports success and leaves the placing to the server.
    if (part == ReactorLayout.Part.CONTROLLER && ReactorAutoBuild.partOf(held) != null
        && ReactorAutoBuild.loose(state)) {
      if (level instanceof ServerLevel sl) {
        // BLOCKED and NOT_ALLOWED show an action-bar message, and every outcome except
        // NOTHING_TO_PLACE ends with the controller checking its layout again.
        var outcome = ReactorAutoBuild.place(sl, pos, state, player, hand);
        if (outcome == ReactorAutoBuild.Outcome.BLOCKED)
          player.displayClientMessage(Component.translatable("lantea.gate.autobuild.blocked"), true);
        else if (outcome == ReactorAutoBuild.Outcome.NOT_ALLOWED)
          player.displayClientMessage(Component.translatable("lantea.gate.autobuild.not_allowed"), true);
        // Nothing left to build: open the menu instead.
        if (outcome == ReactorAutoBuild.Outcome.NOTHING_TO_PLACE)
          return Uses.of(open(level, pos, player));
        // The layout may have changed, so the controller checks it again.
        if (level.getBlockEntity(pos) instanceof NaquadahReactorControllerBlockEntity c)
          c.lookAgain();
      }
      // The client reports success so the hand swings, while the server consumes the click.
      return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
    return Uses.of(open(level, pos, player));
  }

  /**
   * The client returns SUCCESS without opening anything, because the menu is opened only from the
   * server.
   */
  private InteractionResult open(Level level, BlockPos pos, Player player) {
    if (level.isClientSide)
      return InteractionResult.SUCCESS;
    // The controller is taken from its own position; any other part asks near() for one, which may
    // return null.
    NaquadahReactorControllerBlockEntity controller = part == ReactorLayout.Part.CONTROLLER
        ? level.getBlockEntity(pos) instanceof NaquadahReactorControllerBlockEntity c ? c : null
        : NaquadahReactorControllerBlockEntity.near(level, pos);
    // The controller's position is passed along as extra menu data, so the client side can bind to
    // the same controller.
    if (controller != null && player instanceof ServerPlayer serverPlayer)
      serverPlayer.openMenu(new SimpleMenuProvider(
          (id, inventory, p) -> new NaquadahReactorMenu(id, inventory, controller),
          Component.translatable("lantea.reactor.title")), controller.getBlockPos());
    // Returns CONSUME even when no controller was found, so a formed part never falls through to
    // other handling.
    return InteractionResult.CONSUME;
  }

  @Override
  public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
    // Runs only when the block really changes, not when only a state property such as FORMED or
    // CELL changes, and only on the server.
    if (!state.is(newState.getBlock()) && !level.isClientSide) {
      if (part == ReactorLayout.Part.CONTROLLER) {
        // A removed controller unforms the whole structure instead of re-checking it.
        if (level.getBlockEntity(pos) instanceof NaquadahReactorControllerBlockEntity controller)
          controller.unform();
      } else if (state.getValue(FORMED)) {
        // A formed part went away: the controller nearby checks its structure again.
        NaquadahReactorControllerBlockEntity controller = NaquadahReactorControllerBlockEntity.near(level, pos);
        if (controller != null)
          controller.lookAgain();
      }
    }
    // Called in every case, so block entity removal still happens.
    super.onRemove(state, level, pos, newState, moving);
  }

  @Override
  public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                              TooltipFlag flag) {
    // The controller's tooltip shows the rate from NaquadahReactor.GENERATION, formatted by
    // PowerTooltip; every other part shows a generic part line.
    if (part == ReactorLayout.Part.CONTROLLER)
      tooltip.add(Component.translatable("lantea.reactor.tooltip.generates", PowerTooltip.rate(NaquadahReactor.GENERATION))
          .withStyle(ChatFormatting.GRAY));
    else
      tooltip.add(Component.translatable("lantea.reactor.tooltip.part").withStyle(ChatFormatting.DARK_GRAY));
  }
}
