/*
 * Makes the block at the base of a stargate, whose block state holds facing, active and assembled
 * flags and whose block entity holds the gate's parts and runtime state. Placing the block, or
 * turning it to a new facing, schedules a tick one game tick later; that tick lets the block
 * entity act and then hands the structure to StargateStructureService. Clicks go first to the
 * cover, then to auto-building, part fitting or part removal, and otherwise print the gate's
 * description and send its address to the clipboard. Breaking the block takes its members apart
 * and drops every installed part. The description helpers read the gate's id, its registered
 * address, its stored charge and its controller phase.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.item.IrisItem;
import io.github.branelia.lantea.item.PowerNodeItem;
import io.github.branelia.lantea.item.StargatePowerCouplerItem;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.structure.StargateAutoBuild;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateTakeUp;

import java.util.List;
import java.util.OptionalLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Base block of every stargate. */
public class StargateControllerBlock extends BaseEntityBlock {

    /**
     * Reuses the horizontal facing property, so only the four horizontal directions occur. It is
     * set at placement, changed by rotate and mirror, and onPlace compares old and new values to
     * spot a turn.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Starts false in the default state, and no method in this class sets it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Read by the occlusion, light and skylight overrides below, so an assembled controller
     * renders and shades differently from a bare block.
     */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    /**
     * Fixed for each block instance. The codec, the frame put-back, address formatting and the
     * Milky Way iris line all depend on it.
     */
    private final GateKind kind;

    /**
     * The default state is facing north, inactive and unassembled until placement or the structure
     * check changes it.
     */
    public StargateControllerBlock(GateKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false)
                .setValue(ASSEMBLED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The lambda captures this block's kind, so a block rebuilt from properties alone keeps
        // the same gate kind.
        return simpleCodec(properties -> new StargateControllerBlock(kind, properties));
    }

    public GateKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, because setValue in the constructor throws for
        // a property the state definition lacks.
        builder.add(FACING, ACTIVE, ASSEMBLED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Put back into a gate frame, the frame supplies the state.
        BlockState cage = GateFrameBlock.putBack(context, kind, StargateStructurePart.BASE);
        // A null result means the block is not being put back into a frame, so normal placement
        // follows.
        if (cage != null) {
            return cage;
        }
        // The gate faces the placer: a player looking north gets a controller facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only facing turns; for example, NORTH rotated CLOCKWISE_90 becomes EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the mirror implies for the current facing, so
        // FRONT_BACK turns NORTH into SOUTH and leaves EAST and WEST alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** An assembled gate occludes nothing. */
    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(ASSEMBLED) ? Shapes.empty() : super.getOcclusionShape(state, level, pos);
    }

    /// An assembled gate blocks all light.
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(ASSEMBLED) ? level.getMaxLightLevel()
                : super.getLightBlock(state, level, pos);
    }

    /// Skylight does not pass down through an assembled gate.
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.getValue(ASSEMBLED) && super.propagatesSkylightDown(state, level, pos);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every controller position gets its own block entity, which the tick, use and removal
        // paths look up again by position.
        return new StargateControllerBlockEntity(pos, state);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Runs only on the server, and only for a fresh placement or a same-block change of
        // facing. A change that touches only ACTIVE or ASSEMBLED schedules nothing.
        if (level instanceof ServerLevel serverLevel
                && (!state.is(oldState.getBlock())
                        || (oldState.hasProperty(FACING) && oldState.getValue(FACING) != state.getValue(FACING)))) {
            // A changed facing takes apart the members built for the old one.
            if (state.is(oldState.getBlock()) && oldState.hasProperty(FACING)) {
                // The old facing is passed because the members were laid out around it. A fresh
                // placement skips this step, since no members exist yet.
                StargateStructureService.disassembleMembers(serverLevel, pos, oldState.getValue(FACING));
            }
            // The structure is checked on the next tick.
            serverLevel.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // If the block entity is missing, only the structure refresh runs. Otherwise it first acts
        // on any pending return and flushes its power nodes, so refresh sees the updated entity.
        if (level.getBlockEntity(pos) instanceof StargateControllerBlockEntity gate) {
            gate.comeBackIfAsked();
            gate.flushPowerNodes();
        }
        StargateStructureService.refresh(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from,
            boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighbour, from, movedByPiston);
        // Client worlds are skipped. The current signal is sent on every neighbour change, so
        // losing power also reaches the iris as false.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StargateControllerBlockEntity gate) {
            // A redstone signal drives the iris.
            gate.irisSignal(level.hasNeighborSignal(pos));
        }
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        // True for every side, null included, so redstone dust links up with the controller from
        // any direction.
        return true;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluidState) {
        // A cover is dug away before the gate itself.
        if (!GateCover.dig(state, level, pos, player)) {
            // Returning false stops the break here, so the controller and its block entity stay in
            // place.
            return false;
        }
        // A gate that is taken up is not broken.
        if (StargateTakeUp.take(level, pos, state, player, willHarvest)) {
            // Once the gate is taken up, the normal break is skipped and this returns false, so
            // super.onDestroyedByPlayer never runs.
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluidState);
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The normal dig speed is passed to GateCover, which returns the value actually used.
        return GateCover.destroyProgress(state, player, level, pos,
                super.getDestroyProgress(state, player, level, pos));
    }

    /// A gate behind a cover sounds like the cover.
    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos,
            @Nullable net.minecraft.world.entity.Entity entity) {
        BlockState cover = GateCover.showing(level, pos, state);
        return cover != null ? cover.getSoundType(level, pos, entity)
                : super.getSoundType(state, level, pos, entity);
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack held, BlockState state,
            Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The result of use, computed in InteractionResult form, is passed through Uses.of to give
        // the ItemInteractionResult this override returns.
        return Uses.of(
                use(state, level, pos, player, hand, hit));
    }

    /**
     * Checks run in a fixed order: cover, client shortcut, auto-build, coupler, power node, iris,
     * iris removal, coupler removal, repeat guard, then info and clipboard. The first check that
     * handles the click ends it.
     */
    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // The cover gets the first say.
        InteractionResult cover = GateCover.use(state, level, pos, player, hand, hit);
        if (cover != InteractionResult.PASS) {
            return cover;
        }
        if (level.isClientSide) {
            // The client answers SUCCESS without looking at the held item; the server makes every
            // real decision.
            return InteractionResult.SUCCESS;
        }
        if (level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof StargateControllerBlockEntity gate) {
            ItemStack held = player.getItemInHand(hand);
            // A gate part in hand builds the next piece of an unassembled gate. With nothing left
            // to place, the click goes on as usual.
            if (StargateAutoBuild.partOf(held) != null) {
                StargateAutoBuild.Outcome outcome = StargateAutoBuild.place(serverLevel, pos, state, player, hand);
                // BLOCKED and NOT_ALLOWED show an action-bar message before the click is consumed.
                if (outcome == StargateAutoBuild.Outcome.BLOCKED) {
                    player.displayClientMessage(
                            net.minecraft.network.chat.Component.translatable("lantea.gate.autobuild.blocked"), true);
                } else if (outcome == StargateAutoBuild.Outcome.NOT_ALLOWED) {
                    player.displayClientMessage(
                            net.minecraft.network.chat.Component.translatable("lantea.gate.autobuild.not_allowed"), true);
                }
                // Every outcome except NOTHING_TO_PLACE ends the click. With nothing left to
                // build, the held part goes on to the fitting and info checks below.
                if (outcome != StargateAutoBuild.Outcome.NOTHING_TO_PLACE) {
                    return InteractionResult.CONSUME;
                }
            }
            if (held.getItem() instanceof StargatePowerCouplerItem) {
                StargatePowerCouplerItem.fit(gate, player, held);
                return InteractionResult.CONSUME;
            }
            if (held.getItem() instanceof PowerNodeItem) {
                PowerNodeItem.fit(gate, player, held);
                return InteractionResult.CONSUME;
            }
            if (held.getItem() instanceof IrisItem) {
                IrisItem.fit(gate, player, held);
                return InteractionResult.CONSUME;
            }
            // The main hand must be empty even when the click came from the off hand. The iris is
            // tried first, so a gate with both an iris and a coupler loses the iris on the first
            // sneak-click and the coupler on the next.
            if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty() && IrisItem.takeOff(gate, player)) {
                return InteractionResult.CONSUME;
            }
            if (player.isShiftKeyDown() && gate.hasPowerCoupler() && player.getMainHandItem().isEmpty()) {
                gate.setPowerCoupler(false);
                ItemStack coupler = new ItemStack(LanteaItems.STARGATE_POWER_COUPLER.get());
                // If the inventory is full, the coupler is dropped by the player so it is not
                // lost.
                if (!player.getInventory().add(coupler)) {
                    player.drop(coupler, false);
                }
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("lantea.gate.power.coupler_removed"), true);
                return InteractionResult.CONSUME;
            }
            // Repeated info requests are swallowed.
            if (player instanceof net.minecraft.server.level.ServerPlayer told
                    && !io.github.branelia.lantea.chat.RepeatGuard.mayRepeat(
                            told, "lantea.gate.info", pos)) {
                return InteractionResult.CONSUME;
            }
            for (net.minecraft.network.chat.Component line : describe(gate, serverLevel)) {
                player.sendSystemMessage(line);
            }
            // The address is also sent to the player's clipboard.
            if (player instanceof net.minecraft.server.level.ServerPlayer viewer) {
                written(gate, serverLevel)
                        .ifPresent(address -> io.github.branelia.lantea.network.LanteaNetwork.sendTo(viewer,
                                new io.github.branelia.lantea.network.packet.ClipboardS2C(
                                        io.github.branelia.lantea.core.id.AddressCodec.format(address))));
            }
            // The click is consumed even when the description says the gate is pending or
            // unregistered.
            return InteractionResult.CONSUME;
        }
        // Reached only on the server when no controller block entity is present at pos.
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when a different block replaces the controller, so a state change on the same
        // block keeps its parts. It runs before super.onRemove, while the block entity can still
        // be read.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof StargateControllerBlockEntity gate) {
            // The members are taken apart with their controller.
            StargateStructureService.disassembleMembers(serverLevel, pos, state.getValue(FACING));
            // Installed parts are dropped.
            if (gate.hasPowerCoupler()) {
                popResource(level, pos, new ItemStack(LanteaItems.STARGATE_POWER_COUPLER.get()));
            }
            if (gate.iris() != null) {
                popResource(level, pos, IrisItem.stackOf(gate.iris()));
            }
            // Each node drops with its charge.
            for (long charge : gate.takeAllPowerNodes()) {
                popResource(level, pos, PowerNodeItem.withCharge(charge));
            }
            // The cover drops too.
            GateCover.drop(level, pos, gate.cover());
            // Called last, after every part has been read from the entity.
            gate.onBlockRemoved(serverLevel);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    /// The address this gate writes under, if it has been registered at all.
    private static java.util.Optional<GateAddress> written(StargateControllerBlockEntity gate, ServerLevel level) {
        // A gate without an id has no address yet.
        io.github.branelia.lantea.core.id.GateId id = gate.gateId();
        if (id == null) {
            return java.util.Optional.empty();
        }
        var services = LanteaServerServices.get(level.getServer());
        // The result is empty when services are absent or the registry does not know the id. The
        // services.get() inside map is reached only when flatMap found services.
        return services
                .flatMap(found -> found.registry().byId(id))
                .map(found -> services.get().dialing().written(found, gate.kind().glyphSet()));
    }

    /** The lines shown for a gate being looked at. */
    public static List<net.minecraft.network.chat.Component> describeLooked(StargateControllerBlockEntity gate,
            ServerLevel level) {
        // The looked variant shows the address as aqua glyphs and leaves out the structure and
        // energy lines.
        return describe(gate, level, true);
    }

    /** This gate's stored charge, or empty if it is unknown. */
    public static OptionalLong storedEnergy(StargateControllerBlockEntity gate, ServerLevel level) {
        io.github.branelia.lantea.core.id.GateId id = gate.gateId();
        if (id == null) {
            return OptionalLong.empty();
        }
        // The result is empty if the id is missing, the server services are absent or no capacitor
        // store exists; otherwise the stored value for this id is used.
        return LanteaServerServices.get(level.getServer())
                .flatMap(services -> services.power().capacitors())
                .map(capacitors -> OptionalLong.of(capacitors.stored(id)))
                .orElse(OptionalLong.empty());
    }

    private static List<net.minecraft.network.chat.Component> describe(StargateControllerBlockEntity gate,
            ServerLevel level) {
        return describe(gate, level, false);
    }

    private static List<net.minecraft.network.chat.Component> describe(StargateControllerBlockEntity gate,
            ServerLevel level, boolean looked) {
        // A gate without an id produces this single line and nothing else.
        if (gate.gateId() == null) {
            return List.of(net.minecraft.network.chat.Component.translatable("lantea.gate.pending"));
        }
        net.minecraft.network.chat.Component identity = written(gate, level)
                .map(address -> net.minecraft.network.chat.Component.translatable(
                        "lantea.gate.info",
                        looked
                                ? io.github.branelia.lantea.chat.AddressComponents.glyphs(address)
                                        .withStyle(net.minecraft.ChatFormatting.AQUA)
                                : io.github.branelia.lantea.chat.AddressComponents.of(address)))
                .orElse(net.minecraft.network.chat.Component.translatable("lantea.gate.unregistered"));
        // The initial capacity is only a hint: a non-looked Milky Way gate that is not idle adds
        // five lines, and the list grows to hold them.
        var lines = new java.util.ArrayList<net.minecraft.network.chat.Component>(4);
        lines.add(identity);
        if (!looked) {
            lines.add(net.minecraft.network.chat.Component.translatable(gate.structureAssembled()
                    ? "lantea.gate.structure.assembled"
                    : "lantea.gate.structure.incomplete"));
            // Energy appears as stored charge against GateCapacitor.CAPACITY and is left out when
            // storedEnergy is empty.
            storedEnergy(gate, level)
                    .ifPresent(stored -> lines.add(net.minecraft.network.chat.Component.translatable(
                            "lantea.power.energy",
                            io.github.branelia.lantea.energy.PowerTooltip.compactFigure(stored),
                            io.github.branelia.lantea.energy.PowerTooltip.compactEnergy(GateCapacitor.CAPACITY))));
        }
        // Only Milky Way gates report their iris.
        if (gate.kind() == io.github.branelia.lantea.core.structure.GateKind.MILKY_WAY) {
        lines.add(net.minecraft.network.chat.Component.translatable("lantea.gate.iris.status."
                    + (gate.iris() == null ? "none" : gate.iris().id())));
        }
        io.github.branelia.lantea.server.gate.GateController controller = gate.controller();
        // An idle gate adds no state line; a gate with no controller adds the unknown-state line.
        if (controller == null || !(controller.phase() instanceof GatePhase.Idle)) {
            lines.add(describeState(gate));
        }
        return lines;
    }

    private static net.minecraft.network.chat.Component describeState(StargateControllerBlockEntity gate) {
        io.github.branelia.lantea.server.gate.GateController controller = gate.controller();
        if (controller == null) {
            return net.minecraft.network.chat.Component.translatable("lantea.gate.state.unknown");
        }
        GatePhase phase = controller.phase();
        net.minecraft.network.chat.Component state = net.minecraft.network.chat.Component.translatable(
                "lantea.gate.state." + phase.kind().name().toLowerCase(java.util.Locale.ROOT));
        // Encoding shows chevrons locked against encoding.target(), while dialing and locking use
        // the plan's chevron count; for example, 3 and 7 fill the chevrons key.
        if (phase instanceof GatePhase.Encoding encoding) {
            return net.minecraft.network.chat.Component.translatable(
                    "lantea.gate.state.chevrons", state, encoding.chevronsLocked(), encoding.target());
        }
        if (phase instanceof GatePhase.Dialing dialing) {
            return net.minecraft.network.chat.Component.translatable("lantea.gate.state.chevrons", state,
                    dialing.chevronsLocked(), dialing.plan().chevrons());
        }
        if (phase instanceof GatePhase.Locking locking) {
            return net.minecraft.network.chat.Component.translatable("lantea.gate.state.chevrons", state,
                    locking.chevronsLocked(), locking.plan().chevrons());
        }
        // Any other phase shows only its translated state name.
        return net.minecraft.network.chat.Component.translatable("lantea.gate.state", state);
    }
}
