package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.AdapterRedstone;
import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.core.dematerializer.PatternBuffer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DematerializerBlockEntity extends BlockEntity implements BeamShown {

    /** Runs the beam and holds the buffer. */
    private final BeamEngine engine = new BeamEngine();

    /** What the engine sees of this block. */
    private final BeamEngine.Host host = new BeamEngine.Host() {
        @Override
        public ServerLevel level() {
            // The host is handed to the engine only from serverTick and measureNow, both on the
            // server, so the level is a ServerLevel there.
            return (ServerLevel) level;
        }

        @Override
        public BlockPos origin() {
            return worldPosition;
        }

        @Override
        public BeamCone.Face face() {
            return DematerializerBlockEntity.face(getBlockState());
        }

        @Override
        public void changed() {
            // Each change re-sends the update tag so clients redraw the beam.
            updated();
            // Computers hear of the beam state only when it changes.
            Beam.State state = engine.state();
            if (state != toldBeam) {
                toldBeam = state;
                DematerializerComputers.beam(DematerializerBlockEntity.this, state);
            }
            // Comparators are updated when the count changes, and only with an adapter fitted.
            int count = engine.count();
            // Starting at -1, the first call always records the count.
            if (count != comparatorCount) {
                comparatorCount = count;
                if (getBlockState().getValue(DematerializerBlock.ADAPTER).fitted()) {
                    // Without an adapter the block has no analog output, so neighbours are not
                    // told.
                    level().updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
                }
            }
        }

        @Override
        public void took(Entity entity, AABB box) {
            // Nearby clients are told of the taking before computers hear of it.
            DematerializerNetwork.tellTaken(level(), box, lens());
            DematerializerComputers.taken(DematerializerBlockEntity.this, entity.getUUID());
        }

        @Override
        public void gave(Stored stored) {
            DematerializerComputers.given(DematerializerBlockEntity.this, stored);
        }
    };

    /** Beam state last synced to the client. */
    private Beam.State shown = Beam.State.IDLE;
    private int shownCount;
    private boolean shownGiving;
    private BeamCone.Reach shownReach = BeamCone.Reach.open();

    /**
     * True when breaking this one put what it holds into the dropped item; otherwise it is lost
     * when the block is removed.
     */
    private boolean leavesAsItem;

    private Mode mode = Mode.DEMATERIALIZE;

    private final AdapterRedstone redstone = new AdapterRedstone();

    /** Count the comparators were last updated for; -1 until the first change. */
    private int comparatorCount = -1;

    /** Computers currently keeping the beam driven. */
    private final Set<Object> computerHolds = ConcurrentHashMap.newKeySet();

    /** Beam state last reported to computers. */
    private Beam.State toldBeam = Beam.State.IDLE;

    public DematerializerBlockEntity(BlockPos pos, BlockState state) {
        super(Dematerializers.BLOCK_ENTITY.get(), pos, state);
    }

    public PatternBuffer<Stored> buffer() {
        return engine.buffer();
    }

    BeamEngine engine() {
        return engine;
    }

    void holdFor(Object computer) {
        computerHolds.add(computer);
    }

    void letGo(Object computer) {
        computerHolds.remove(computer);
    }

    /** The reach of the cone as cast from this block now. */
    BeamCone.Reach measureNow() {
        return BeamEngine.measure((ServerLevel) level, host);
    }

    /** Drives the beam in the block's own mode. */
    public void drive(long gameTime) {
        drive(mode, gameTime);
    }

    public void drive(Mode mode, long gameTime) {
        engine.drive(mode, gameTime);
    }

    public Mode mode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        setChanged();
    }

    public void select(int index, boolean selected) {
        engine.select(index, selected);
        setChanged();
    }

    /** The way the block points, mapped onto the cone's face by name. */
    static BeamCone.Face face(BlockState state) {
        // Every Direction name must exist as a Face constant, or valueOf throws.
        return BeamCone.Face.valueOf(state.getValue(DematerializerBlock.FACING).name());
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DematerializerBlockEntity be) {
        // The redstone signal is sampled only while an adapter is fitted. The beam is driven while
        // redstone holds it or any computer does.
        if (state.getValue(DematerializerBlock.ADAPTER).fitted()) {
            long now = level.getGameTime();
            be.redstone.signal(level.hasNeighborSignal(pos), now);
            if (be.redstone.holds(now) || !be.computerHolds.isEmpty()) {
                be.drive(now);
            }
        } else if (!be.computerHolds.isEmpty()) {
            // Taking the adapter off drops every computer hold, so fitting it again does not
            // resume driving.
            be.computerHolds.clear();
        }
        // The engine ticks every server tick, fitted or not, driven or not.
        be.engine.tick(be.host);
    }

    /** Set on the client to draw the beam's effects; does nothing by default. */
    public static Consumer<BeamShown> clientEffects = shown -> {};

    public static void clientTick(Level level, BlockPos pos, BlockState state, DematerializerBlockEntity be) {
        clientEffects.accept(be);
    }

    private void updated() {
        setChanged();
        if (level != null) {
            // Flag 2 sends the change to clients without a neighbour update.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    public boolean landsNowhere() {
        return engine.landsNowhere(face(getBlockState()));
    }

    /**
     * Set by the block just before a player breaks it; true only when the block will drop.
     */
    void leaveAsItem(boolean whole) {
        leavesAsItem = whole;
    }

    boolean leavesAsItem() {
        return leavesAsItem;
    }

    /** Loses the buffer's contents at the block's centre. */
    void lose() {
        if (level instanceof ServerLevel server) {
            engine.lose(server, Vec3.atCenterOf(worldPosition));
        }
    }

    /** The same loss, for buffer data saved in a tag. */
    static void lose(MinecraftServer server, CompoundTag items) {
        BeamEngine.lose(server, items);
    }

    /** What the buffer data saved in a tag carries. */
    static int carried(CompoundTag items) {
        return BeamEngine.carried(items);
    }

    @Override
    public Level beamLevel() {
        return level;
    }

    @Override
    public BlockPos beamOrigin() {
        return worldPosition;
    }

    @Override
    public BeamCone.Face beamFace() {
        return face(getBlockState());
    }

    @Override
    public Vec3 beamCorner(float partialTick) {
        return Vec3.atLowerCornerOf(worldPosition);
    }

    @Override
    public boolean beamGone() {
        return isRemoved();
    }

    @Override
    public int shownCount() {
        return shownCount;
    }

    @Override
    public Beam.State shownState() {
        return shown;
    }

    @Override
    public BeamCone.Reach shownReach() {
        return shownReach;
    }

    @Override
    public boolean shownGiving() {
        return shownGiving;
    }

    private static final String KEY_SHOWN_COUNT = "ShownCount";
    private static final String KEY_SHOWN_BEAM = "ShownBeam";
    private static final String KEY_SHOWN_REACH = "ShownReach";
    private static final String KEY_SHOWN_GIVING = "ShownGiving";
    private static final String KEY_MODE = "Mode";

    /** Reads the saved mode, falling back to dematerializing for a missing or unknown name. */
    static Mode modeOf(CompoundTag tag) {
        try {
            return Mode.valueOf(tag.getString(KEY_MODE));
        } catch (IllegalArgumentException unknownMode) {
            return Mode.DEMATERIALIZE;
        }
    }

    /** What goes into the item: the buffer and the mode. */
    static CompoundTag itemData(BeamEngine engine, Mode mode) {
        CompoundTag items = new CompoundTag();
        engine.save(items);
        items.putString(KEY_MODE, mode.name());
        // Tagged with the block entity's id so the block item can load it back.
        BlockEntity.addEntityType(items, Dematerializers.BLOCK_ENTITY.get());
        return items;
    }

    /** Stores the buffer in the stack, if it holds anything. */
    static void putInItem(ItemStack stack, BeamEngine engine, Mode mode) {
        // An empty buffer leaves the stack without block entity data, so placing it again starts
        // empty.
        if (engine.count() > 0) {
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(itemData(engine, mode)));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        engine.load(tag);
        // An update tag carries no mode, so the client keeps its current one.
        if (tag.contains(KEY_MODE)) {
            mode = modeOf(tag);
        }
        // Only update tags carry the shown values; saved data does not, so loading it leaves them
        // untouched.
        if (tag.contains(KEY_SHOWN_BEAM)) {
            shownCount = tag.getInt(KEY_SHOWN_COUNT);
            int beamState = tag.getInt(KEY_SHOWN_BEAM);
            // An out-of-range ordinal is clamped rather than thrown. 99 gives the last state and
            // -1 the first.
            shown = Beam.State.values()[Math.max(0, Math.min(Beam.State.values().length - 1, beamState))];
            shownReach = BeamCone.Reach.of(tag.getIntArray(KEY_SHOWN_REACH));
            shownGiving = tag.getBoolean(KEY_SHOWN_GIVING);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        engine.save(tag);
        tag.putString(KEY_MODE, mode.name());
    }

    /** A non-empty buffer goes along with the item picked from the block. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (engine.count() > 0) {
            components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(itemData(engine, mode)));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only what clients draw is sent here. The buffer's entries go separately, through the
        // network packet sent on use.
        tag.putInt(KEY_SHOWN_COUNT, engine.count());
        tag.putInt(KEY_SHOWN_BEAM, engine.state().ordinal());
        tag.putIntArray(KEY_SHOWN_REACH, engine.reach().toArray());
        tag.putBoolean(KEY_SHOWN_GIVING, engine.giving());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The buffer's entries for a client. Entries that have ended are dropped first, and the block
     * is updated if any were.
     */
    public List<DematerializerNetwork.Entry> entries() {
        // With no level or no server, nothing is dropped and the engine is asked for entries with
        // a null server.
        MinecraftServer server = level == null ? null : level.getServer();
        boolean dropped = server != null && engine.dropEnded(server);
        if (dropped) {
            updated();
        }
        return engine.entries(server);
    }
}
