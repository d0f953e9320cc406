/*
 * Provides a slotless container menu for the jumper pad heart, where every change arrives as a
 * numbered menu button. The server constructor binds to the heart's live data and turns the nearby
 * feeds into a list of sources. write puts the pad ordinal, block position and that list into the
 * opening buffer, and the client constructor reads them back in the same order. The accessors
 * decode the synced data slots for the screen. Button clicks are resolved on the server through
 * the level access and passed to apply, which calls the heart's setters.
 */
package io.github.branelia.lantea.menu;

import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.registry.LanteaMenus;
import io.github.branelia.lantea.server.energy.DhdGatePower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The heart's screen: no slots, only the jumper pad's switches and synced numbers. Every change is
 * made through menu buttons.
 */
public class JumperPadMenu extends AbstractContainerMenu {

    /** Toggles. */
    public static final int ON = 0;
    public static final int OFF = 1;
    public static final int TAKES_IN = 2;
    public static final int TAKES_NOTHING = 3;
    /**
     * Button 5 has no name here: apply treats it as TAKES_NOTHING + 2, which turns charging off.
     */
    public static final int CHARGES = 4;
    public static final int FROM_CABLE = 6;
    public static final int FROM_AFAR = 7;
    /** Give/draw strengths: the button offset from these, times five. */
    public static final int GIVE = 10;
    public static final int DRAW = 40;
    public static final int NEAREST = 70;
    /** First of the buttons choosing a listed source. */
    public static final int SOURCE = 71;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final JumperBattery.Pad pad;
    private final BlockPos pos;
    private final List<Source> sources;

    /** One reachable source as the screen shows it, counted when the menu opened. */
    public record Source(boolean chair, int metres, long stored, long capacity) {
    }

    /** The server's side: bound to the live heart, and to the feeds counted at this moment. */
    public JumperPadMenu(int id, Inventory inventory, JumperPadBlockEntity heart, List<DhdGatePower.Near> near) {
        // Passing the heart's own data means the slots added in the private constructor track the
        // live values.
        this(id, heart.data(), heart.pad(), heart.getBlockPos(), listed(near),
                ContainerLevelAccess.create(heart.getLevel(), heart.getBlockPos()));
    }

    /** The client's side, from what the server counted. */
    public JumperPadMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // The reads must follow write's order: pad ordinal, then position, then sources. The empty
        // SimpleContainerData is filled by data-slot sync after opening.
        this(id, new SimpleContainerData(JumperPadBlockEntity.DATA_COUNT), readPad(buffer), buffer.readBlockPos(),
                readSources(buffer), ContainerLevelAccess.NULL);
    }

    private JumperPadMenu(int id, ContainerData data, JumperBattery.Pad pad, BlockPos pos, List<Source> sources,
                          ContainerLevelAccess access) {
        super(LanteaMenus.JUMPER_PAD.get(), id);
        this.access = access;
        this.data = data;
        this.pad = pad;
        this.pos = pos;
        this.sources = sources;
        // Registers every data index for sync from server to client, so the client accessors see
        // current values.
        addDataSlots(data);
    }

    /**
     * Any change to the field order here must be mirrored in readPad, the client constructor's
     * readBlockPos and readSources.
     */
    public static void write(FriendlyByteBuf buffer, JumperPadBlockEntity heart, List<DhdGatePower.Near> near) {
        buffer.writeVarInt(heart.pad().ordinal());
        buffer.writeBlockPos(heart.getBlockPos());
        List<Source> counted = listed(near);
        buffer.writeVarInt(counted.size());
        for (Source source : counted) {
            buffer.writeBoolean(source.chair());
            buffer.writeVarInt(source.metres());
            buffer.writeVarLong(source.stored());
            buffer.writeVarLong(source.capacity());
        }
    }

    private static List<Source> listed(List<DhdGatePower.Near> near) {
        List<Source> sources = new ArrayList<>();
        for (DhdGatePower.Near one : near) {
            // Distance is rounded to whole metres, so 12.5 becomes 13. Negative stored or capacity
            // values are clamped to 0.
            sources.add(new Source(one.chair(), (int) Math.round(one.distance()),
                    Math.max(0L, one.feed().cell().stored()), Math.max(0L, one.feed().cell().capacity())));
        }
        return sources;
    }

    private static JumperBattery.Pad readPad(FriendlyByteBuf buffer) {
        int ordinal = buffer.readVarInt();
        JumperBattery.Pad[] pads = JumperBattery.Pad.values();
        // An out-of-range ordinal falls back to EARTH instead of throwing.
        return ordinal >= 0 && ordinal < pads.length ? pads[ordinal] : JumperBattery.Pad.EARTH;
    }

    private static List<Source> readSources(FriendlyByteBuf buffer) {
        // At most four sources are read.
        int count = Math.min(buffer.readVarInt(), JumperPadBlockEntity.MOST_SOURCES);
        List<Source> sources = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sources.add(new Source(buffer.readBoolean(), buffer.readVarInt(), buffer.readVarLong(),
                    buffer.readVarLong()));
        }
        return sources;
    }

    public JumperBattery.Pad pad() {
        return pad;
    }

    public BlockPos pos() {
        return pos;
    }

    /** The sources counted as reaching this heart when the menu opened. */
    public List<Source> sources() {
        return sources;
    }

    /** An int split over two 16-bit data slots. */
    private int whole(int i) {
        // The low half comes from slot i and the high half from slot i + 1. For example, 0x1234
        // and 0x0001 give 0x00011234, which is 70196. A high half of 0x8000 or above makes the
        // result negative.
        return (data.get(i) & 0xFFFF) | ((data.get(i + 1) & 0xFFFF) << 16);
    }

    private int small(int i) {
        // Casting to short sign-extends the value, so a slot holding 65535 reads as -1.
        return (short) data.get(i);
    }

    public long stored() {
        // This guards against a negative result from whole when the top bit of the high half is
        // set.
        return Math.max(0, whole(JumperPadBlockEntity.DATA_STORED));
    }

    public int in() {
        return whole(JumperPadBlockEntity.DATA_IN);
    }

    public int out() {
        return whole(JumperPadBlockEntity.DATA_OUT);
    }

    public int give() {
        // Masking reads the slot as unsigned, from 0 to 65535.
        return data.get(JumperPadBlockEntity.DATA_GIVE) & 0xFFFF;
    }

    public int draw() {
        return data.get(JumperPadBlockEntity.DATA_DRAW) & 0xFFFF;
    }

    public boolean on() {
        return (data.get(JumperPadBlockEntity.DATA_FLAGS) & JumperPadBlockEntity.FLAG_ON) != 0;
    }

    public boolean takesIn() {
        return (data.get(JumperPadBlockEntity.DATA_FLAGS) & JumperPadBlockEntity.FLAG_TAKES_IN) != 0;
    }

    public boolean fromCable() {
        return (data.get(JumperPadBlockEntity.DATA_FLAGS) & JumperPadBlockEntity.FLAG_FROM_CABLE) != 0;
    }

    public boolean charging() {
        return (data.get(JumperPadBlockEntity.DATA_CHARGES) & 0xFFFF) != 0;
    }

    public int jumper() {
        return whole(JumperPadBlockEntity.DATA_JUMPER);
    }

    public int jumperCharge() {
        return small(JumperPadBlockEntity.DATA_JUMPER_CHARGE);
    }

    public int source() {
        return small(JumperPadBlockEntity.DATA_SOURCE);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // On the client the access is NULL, so this returns false. On the server the block entity
        // is looked up on each click, so a removed heart yields false.
        return access.evaluate((level, at) -> {
            BlockEntity blockEntity = level.getBlockEntity(at);
            return blockEntity instanceof JumperPadBlockEntity heart && apply(heart, button);
        }, false);
    }

    /**
     * The checks run in order, and the first range that matches wins. On a cable pad, the
     * from-cable/afar, draw and specific-source buttons match no branch and return false.
     */
    private static boolean apply(JumperPadBlockEntity heart, int button) {
        final int step = 5;
        if (button == ON || button == OFF) {
            heart.setOn(button == ON);
        } else if (button == TAKES_IN || button == TAKES_NOTHING) {
            heart.setTakesIn(button == TAKES_IN);
        } else if (button == CHARGES || button == TAKES_NOTHING + 2) {
            heart.setCharging(button == CHARGES);
        } else if ((button == FROM_CABLE || button == FROM_AFAR) && !heart.pad().cable()) {
            heart.setFromCable(button == FROM_CABLE);
        } else if ((button - GIVE) >= 0 && (button - GIVE) <= 100 / step) {
            // Button 14 gives (14 - 10) * 5 = 20.
            heart.setGive((button - GIVE) * step);
        } else if ((button - DRAW) >= 0 && (button - DRAW) <= 100 / step && !heart.pad().cable()) {
            heart.setDraw((button - DRAW) * step);
        } else if (button == NEAREST) {
            // -1 selects the nearest source rather than a listed one.
            heart.chooseSource(-1);
        } else if (button >= SOURCE && button < SOURCE + JumperPadBlockEntity.MOST_SOURCES && !heart.pad().cable()) {
            heart.chooseSource(button - SOURCE);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // With NULL access on the client this is always true. On the server it needs the heart
        // still present and the player within 8 blocks of the block's centre, since 64 is 8
        // squared.
        return access.evaluate((level, at) -> level.getBlockEntity(at) instanceof JumperPadBlockEntity
                && player.distanceToSqr(at.getX() + 0.5D, at.getY() + 0.5D, at.getZ() + 0.5D) <= 64.0D, true);
    }
}
