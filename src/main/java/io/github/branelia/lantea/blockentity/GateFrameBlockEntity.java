package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.block.GateFrameBlock;
import io.github.branelia.lantea.core.structure.GateFrameBeams;
import io.github.branelia.lantea.core.structure.GateFrameProgress;
import io.github.branelia.lantea.core.structure.GateFrameRecipes;
import io.github.branelia.lantea.core.structure.GateFrameSteps;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * One block of a stargate-cage frame. It remembers which part of the gate it
 * stands in, and the resources laid into it, so they can be handed back.
 */
public class GateFrameBlockEntity extends BlockEntity {

    private static final String KEY_PART = "Part";
    private static final String KEY_ACROSS = "Across";
    private static final String KEY_UP = "Up";
    private static final String KEY_PROGRESS = "Progress";
    private static final String KEY_LAID = "Laid";
    private static final String KEY_TICKS = "Ticks";
    private static final String KEY_FINISHED = "Finished";
    private static final String KEY_INSTANT = "Instant";
    private static final String KEY_STEPS = "Steps";
    /**
     * This marks steps that must never be redrawn from recipe data: the client's built-in steps,
     * or a plan read back from a save.
     */
    private static final int PINNED = Integer.MIN_VALUE;

    /** The beam shape of this block, passed to the renderer. */
    public static final ModelProperty<Integer> BEAMS = new ModelProperty<>();

    /** How far back a put-back cage's completion time is dated. */
    private static final long NO_CAGE_TICKS = 1_000L;

    private StargateStructurePart part = StargateStructurePart.RING;
    private StargateStructureOffset offset = new StargateStructureOffset(0, 0);
    @Nullable private GateFrameProgress progress;
    @Nullable private List<List<GateFrameSteps.Need>> steps;

    /** The data generation the steps above were read at, so a reload redraws this block's plan. */
    private int stepsGeneration = PINNED;

    /** Frame blocks loaded on the server, walked by {@link #dataRead()} after a reload. Weak, so the table forgets a frame the instant its block entity is garbage-collected. */
    private static final Set<GateFrameBlockEntity> LOADED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Exactly what went in, in order — the "Laid" list handed back as items. */
    private final List<ItemStack> laid = new ArrayList<>();

    /** When each unit went in, one entry per unit, so a part can grow into place at the moment it was laid. */
    private long[] ticks = new long[0];

    /** When the cage completed, so a part grows into place rather than popping. */
    private long finishedAt;

    /** Set only if the cage was pinned into place instead of built — nothing grows. */
    private boolean instant;

    /** The finished part has been spawned; the cage will not be handed it a second time. */
    private boolean consumed;

    /** Set once this block has been given its place in the gate. */
    private boolean placed;

    public GateFrameBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.GATE_FRAME.get(), pos, state);
    }

    /** Remembers which part of the gate this block makes up. */
    public void setPlace(StargateStructurePart part, StargateStructureOffset offset) {
        this.part = part;
        this.offset = offset;
        this.placed = true;
        this.progress = null;
        this.steps = null;
        // Progress and steps were cleared first, so this sizes the ticks to the new part's plan
        // rather than the old one.
        this.ticks = new long[progress().unitsTotal()];

        setChanged();
        GateCover.redraw(level, this);
    }

    /** The beam shape the renderer needs, once this block has been placed. */
    public ModelData getModelData() {
        return placed
                ? ModelData.builder().with(BEAMS, GateFrameBeams.standing(offset)).build()
                : ModelData.EMPTY;
    }

    public GateKind kind() {
        // A state whose block is not a frame block falls back to MILKY_WAY.
        return getBlockState().getBlock() instanceof GateFrameBlock block
                ? block.kind() : GateKind.MILKY_WAY;
    }

    public StargateStructurePart part() {
        return part;
    }

    public StargateStructureOffset offset() {
        return offset;
    }

    /**
     * The build progress, made from the steps for this kind and part. On the
     * server, a plan nothing has been laid into yet is re-read when the recipe
     * data generation changes; the client uses the built-in steps.
     */
    public GateFrameProgress progress() {
        boolean client = level != null && level.isClientSide;
        GateFrameRecipes.Read data = GateFrameRecipes.now();
        // A plan is only re-read on the server, only while nothing has been laid, and only if it
        // was drawn from recipe data. A PINNED generation marks built-in or saved steps that must
        // stay fixed.
        if (progress != null && stepsGeneration != PINNED && stepsGeneration != data.generation()
                && !client && !begun()) {
            // Nothing laid yet, so the plan can follow the new recipes.
            progress = null;
            steps = null;
        }
        if (progress == null) {
            if (steps == null && client) {
                steps = GateFrameSteps.steps(kind(), part);
                stepsGeneration = PINNED;
            } else if (steps == null) {
                steps = data.steps(kind(), part);
                stepsGeneration = data.generation();
            }
            progress = new GateFrameProgress(steps);
            // Arrays.copyOf pads with zeros or cuts off the end. Saved ticks for a plan of a
            // different size still match its unit count, and tick(int) stays in range.
            if (ticks.length != progress.unitsTotal()) {
                ticks = Arrays.copyOf(ticks, progress.unitsTotal());
            }
        }
        return progress;
    }

    /** Where the cage's control block sits, worked out from this block's offset. */
    public BlockPos controllerPos() {
        Direction facing = getBlockState().getValue(GateFrameBlock.FACING);
        // relative() with a negative distance moves the other way. For example, a block at (10,
        // 64, 10) facing north with across 2 and up 3 has its controller at (8, 61, 10).
        return worldPosition.relative(facing.getClockWise(), -offset.across()).below(offset.up());
    }

    public boolean finished() {
        return progress().done();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side frames are tracked; dataRead never redraws client plans.
        if (level != null && !level.isClientSide) LOADED.add(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level != null && !level.isClientSide) LOADED.remove(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) LOADED.remove(this);
    }

    /**
     * Walks every loaded cage on the server thread and re-reads its plan after
     * the recipe data changed, sending an update for any whose steps moved.
     */
    public static void dataRead() {
        List<GateFrameBlockEntity> cages;
        // A synchronized set must be locked by hand to be iterated. The copy lets the walk below
        // run without holding the lock.
        synchronized (LOADED) {
            cages = List.copyOf(LOADED);
        }
        for (GateFrameBlockEntity cage : cages) {
            // A cage is only touched on its own server thread. Removed or client cages are
            // skipped.
            if (cage.isRemoved() || !(cage.level instanceof ServerLevel server)
                    || !server.getServer().isSameThread()) continue;
            int before = cage.stepsGeneration;
            cage.progress();
            // An update is sent only when the plan was actually redrawn.
            if (cage.stepsGeneration != before) cage.changed();
        }
    }

    /** Forgets every tracked cage. */
    public static void forgetAll() {
        LOADED.clear();
    }

    /** True once anything has been laid into this block or it is done. */
    private boolean begun() {
        // This must only be called after progress has been set, as progress() does.
        return progress.done() || progress.unitsIn() > 0;
    }

    /** When the cage completed. */
    public long finishedAt() {
        return finishedAt;
    }

    /** True when the cage was pinned into place rather than built, so nothing grows. */
    public boolean instant() {
        return instant;
    }

    /** When unit {@code unit} went in, or zero if there is no such unit. */
    public long tick(int unit) {
        // Out-of-range units read as zero instead of throwing.
        return unit >= 0 && unit < ticks.length ? ticks[unit] : 0;
    }

    /** Whether the finished part has been spawned, so it is not spawned twice. */
    public boolean consumed() {
        return consumed;
    }

    /** The finished part has been spawned. The caller spawns it, and calls this only if it did. */
    public void consume() {
        consumed = true;
    }

    /**
     * Records a stack of the currently-needed item as laid.
     *
     * @return how many went in; the caller takes back only what fit
     */
    public int lay(int need, ItemStack offered, int count, long now) {
        // This is read before lay(), which advances unitsIn, so it is the index of the first new
        // unit. For example, with 3 units in and 2 taken, ticks[3] and ticks[4] are set.
        int first = progress().unitsIn();
        int taken = progress().lay(need, count);
        if (taken <= 0) return 0;

        // This stores a copy sized to what fit, not the caller's stack.
        laid.add(offered.copyWithCount(taken));
        // The whole stack goes in at this instant — so does the part it finishes.
        for (int i = 0; i < taken && first + i < ticks.length; i++) ticks[first + i] = now;
        if (progress().done()) finishedAt = now;

        changed();
        return taken;
    }

    /**
     * Completes the cage instantly, returning what was laid so nothing is lost.
     */
    public List<ItemStack> finishWith(long now) {
        // The list is copied before it is cleared, so the caller gets every laid stack and the
        // block keeps none.
        List<ItemStack> back = new ArrayList<>(laid);
        laid.clear();
        progress().finish();
        Arrays.fill(ticks, now);
        finishedAt = now;
        instant = true;
        changed();
        return back;
    }

    /**
     * Pins the cage whole, taking nothing. Its completion is dated back so it
     * reads as already in place.
     */
    public void putBack(long now) {
        progress().finish();
        Arrays.fill(ticks, now);
        // Dating completion 1,000 ticks back means any grow-in is already over when this is drawn.
        finishedAt = now - NO_CAGE_TICKS;
        instant = true;
        changed();
    }

    /**
     * What this block holds, to be handed over or dropped, however far along it
     * was.
     *
     * <p>{@code finishedPart} is returned once the frame is finished; before
     * that, the laid items come back instead.
     *
     * @return a fresh list the caller may keep
     */
    public List<ItemStack> contents(ItemStack finishedPart) {
        // A consumed block hands back nothing, so the part is never given twice.
        if (consumed) return List.of();
        // Once finished, only the finished part comes back, never the laid items.
        if (finished()) return List.of(finishedPart);

        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : laid) out.add(stack.copy());
        return out;
    }

    private void changed() {
        setChanged();
        // Clients are sent the new tag only from the server side.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeShared(tag);
        // Steps are saved only once the cage has begun. An untouched plan is stored without them,
        // so it follows new recipes after a reload.
        if (progress().done() || progress().unitsIn() > 0) tag.put(KEY_STEPS, writeSteps(steps));

        ListTag list = new ListTag();
        for (ItemStack stack : laid) {
            if (!stack.isEmpty()) list.add(stack.save(registries));
        }
        tag.put(KEY_LAID, list);
    }

    private void writeShared(CompoundTag tag) {
        tag.putString(KEY_PART, part.name());
        tag.putInt(KEY_ACROSS, offset.across());
        tag.putInt(KEY_UP, offset.up());
        tag.putIntArray(KEY_PROGRESS, progress().save());
        tag.putLongArray(KEY_TICKS, ticks);
        tag.putLong(KEY_FINISHED, finishedAt);
        tag.putBoolean(KEY_INSTANT, instant);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        try {
            part = StargateStructurePart.valueOf(tag.getString(KEY_PART));
        } catch (IllegalArgumentException e) {
            part = StargateStructurePart.RING;
        }
        StargateStructureOffset before = this.offset;
        boolean placedBefore = this.placed;
        offset = new StargateStructureOffset(tag.getInt(KEY_ACROSS), tag.getInt(KEY_UP));
        // A tag with no Part key leaves the block unplaced. An empty name also fails valueOf,
        // which gives RING.
        placed = tag.contains(KEY_PART);
        // The cover is redrawn only when the placed flag or the offset actually changed.
        if (placed != placedBefore || !this.offset.equals(before)) GateCover.redraw(level, this);
        progress = null;
        int[] saved = tag.getIntArray(KEY_PROGRESS);

        // Reread the saved plan before progress() would read today's recipes.
        steps = readSteps(tag);
        if (steps != null) {
            stepsGeneration = PINNED;
        } else if (begun(saved)) {
            steps = GateFrameSteps.steps(kind(), part);
            stepsGeneration = PINNED;
        }

        // Ticks are loaded before progress(), which resizes them to the plan's unit count.
        ticks = tag.getLongArray(KEY_TICKS);
        progress().load(saved);
        finishedAt = tag.getLong(KEY_FINISHED);
        instant = tag.getBoolean(KEY_INSTANT);

        // The update tag carries no Laid list, so on the client the existing laid list is left
        // alone rather than emptied.
        if (tag.contains(KEY_LAID, CompoundTag.TAG_LIST)) {
            laid.clear();
            ListTag list = tag.getList(KEY_LAID, CompoundTag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ItemStack.parse(registries, list.getCompound(i)).ifPresent(laid::add);
            }
        }
    }

    // Laid items stay server-side and are not shipped in the update tag.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        // writeShared has already called progress(), so the steps are filled in here, and the
        // client builds the same plan as the server.
        tag.put(KEY_STEPS, writeSteps(steps)); // what the cage is building
        return tag;
    }

    /**
     * Any nonzero saved value counts as begun. An empty or missing array does not.
     */
    private static boolean begun(int[] saved) {
        for (int value : saved) {
            if (value != 0) return true;
        }
        return false;
    }

    private static ListTag writeSteps(@Nullable List<List<GateFrameSteps.Need>> steps) {
        ListTag out = new ListTag();
        if (steps == null) return out;
        for (List<GateFrameSteps.Need> step : steps) {
            ListTag needs = new ListTag();
            for (GateFrameSteps.Need need : step) {
                CompoundTag one = new CompoundTag();
                ListTag accepts = new ListTag();
                for (String accept : need.accepts()) accepts.add(StringTag.valueOf(accept));
                one.put("Accepts", accepts);
                one.putString("Shown", need.shown());
                one.putInt("Count", need.count());
                needs.add(one);
            }
            out.add(needs);
        }
        return out;
    }

    /** Checks that a saved name is an id, optionally prefixed with {@code #}; anything else rejects the saved steps. */
    private static String named(String name) {
        String id = name.startsWith("#") ? name.substring(1) : name;
        // A lone "#" or an unparsable id throws, which rejects the whole saved plan in readSteps.
        if (id.isEmpty() || ResourceLocation.tryParse(id) == null) {
            throw new IllegalArgumentException("not a name: " + name);
        }
        // The name is returned with any "#" prefix intact.
        return name;
    }

    @Nullable
    private static List<List<GateFrameSteps.Need>> readSteps(CompoundTag tag) {
        if (!tag.contains(KEY_STEPS, CompoundTag.TAG_LIST)) return null;
        ListTag list = tag.getList(KEY_STEPS, CompoundTag.TAG_LIST);
        List<List<GateFrameSteps.Need>> out = new ArrayList<>();
        try {
            for (int s = 0; s < list.size(); s++) {
                ListTag needs = list.getList(s);
                List<GateFrameSteps.Need> step = new ArrayList<>();
                for (int n = 0; n < needs.size(); n++) {
                    CompoundTag one = needs.getCompound(n);
                    ListTag accepts = one.getList("Accepts", Tag.TAG_STRING);
                    List<String> names = new ArrayList<>();
                    for (int a = 0; a < accepts.size(); a++) names.add(named(accepts.getString(a)));
                    step.add(new GateFrameSteps.Need(names, named(one.getString("Shown")), one.getInt("Count")));
                }
                out.add(step);
            }
            // A corrupt save must not wedge the cage, so anything inconsistent is
            // discarded and the steps are read afresh.
            return GateFrameRecipes.checked(out);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, so laid items never reach the client.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
