/*
 * Wraps one fixed DhdCrystal kind per item and keeps per-stack state in the custom tag reached
 * through ItemData. The static readers decode that tag with defaults: a missing charge or strength
 * reads as full, and a missing log or security section reads as empty. Entries that fail to parse
 * or validate are dropped. The setters clamp or rebuild values and write them back with
 * ItemData.update. powerCell exposes the stored charge as an EnergyCell. use opens a client editor
 * only for the security crystal, and the tooltip and bar methods choose their sections by kind.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdSecurity;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerTooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * A DHD crystal. Each item is one fixed {@link DhdCrystal} kind; per-stack state is kept in the
 * stack: power charge in {@value #KEY_CHARGE}, the connection log in {@value #KEY_LOG}, security
 * members in {@value #KEY_OWNER}/{@value #KEY_ALLOWED} and shield strength in {@value #KEY_STRENGTH}.
 */
public class DhdCrystalItem extends Item {

    private static final String KEY_CHARGE = "Charge";
    private static final String KEY_LOG = "Log";
    private static final String KEY_ADDRESS = "Address";
    private static final String KEY_OUTGOING = "Outgoing";
    private static final String KEY_TIME = "Time";
    private static final String KEY_OWNER = "Owner";
    private static final String KEY_ALLOWED = "Allowed";
    private static final String KEY_ID = "Id";
    private static final String KEY_NAME = "Name";
    private static final String KEY_STRENGTH = "Strength";

    /**
     * The kind is fixed per registered item, so stacks never store it. `of` and `is` recover it
     * from the item itself.
     */
    private final DhdCrystal crystal;

    public DhdCrystalItem(DhdCrystal crystal, Properties properties) {
        super(properties);
        this.crystal = crystal;
    }

    /** The crystal kind this item represents. */
    public DhdCrystal crystal() {
        return this.crystal;
    }

    public static Optional<DhdCrystal> of(ItemStack stack) {
        // Any stack whose item is not a DhdCrystalItem gives an empty Optional, so `is` returns
        // false for it.
        return stack.getItem() instanceof DhdCrystalItem item ? Optional.of(item.crystal) : Optional.empty();
    }

    /** Whether the stack is a crystal of the given kind. */
    public static boolean is(ItemStack stack, DhdCrystal kind) {
        return of(stack).filter(found -> found == kind).isPresent();
    }

    // -- Power ------------------------------------------------------------------

    /** Charge stored in this stack; a stack without a stored charge counts as full. */
    public static long charge(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // The stored value passes through PowerCrystal.clamp on read as well as on write. A
        // missing key yields CAPACITY, which makes a fresh crystal count as full and hide its bar.
        return tag != null && tag.contains(KEY_CHARGE) ? PowerCrystal.clamp(tag.getLong(KEY_CHARGE)) : PowerCrystal.CAPACITY;
    }

    public static void setCharge(ItemStack stack, long charge) {
        // The value is clamped before it is stored, so `charge` reads back the same value that was
        // written.
        ItemData.update(stack, tag -> tag.putLong(KEY_CHARGE, PowerCrystal.clamp(charge)));
    }

    // -- Defense ----------------------------------------------------------------

    /** Shield strength stored in this stack; full when none is stored. */
    public static int strength(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // This mirrors `charge`: the value is clamped, and a missing key gives
        // ShieldCrystal.STRENGTH, so a fresh shield crystal reads as full.
        return tag != null && tag.contains(KEY_STRENGTH) ? ShieldCrystal.clamp(tag.getInt(KEY_STRENGTH)) : ShieldCrystal.STRENGTH;
    }

    public static void setStrength(ItemStack stack, int strength) {
        ItemData.update(stack, tag -> tag.putInt(KEY_STRENGTH, ShieldCrystal.clamp(strength)));
    }

    /** The stack's own charge as an {@linkplain EnergyCell energy cell} that can be drawn from. */
    public static EnergyCell powerCell(ItemStack stack) {
        // Each method reads the stack again on every call instead of caching the charge, so the
        // cell sees changes made through setCharge elsewhere.
        return new EnergyCell() {
            @Override public long stored() { return charge(stack); }
            @Override public long capacity() { return PowerCrystal.CAPACITY; }
            @Override public long extract(long amount, boolean simulate) {
                // A negative request is raised to 0, and the amount is capped at the current
                // charge. For example, with 100 stored a request for 250 takes 100 and leaves 0.
                long taken = Math.min(Math.max(0L, amount), charge(stack));
                // A simulated extract, or one that takes nothing, returns without writing to the
                // stack.
                if (!simulate && taken > 0) setCharge(stack, charge(stack) - taken);
                return taken;
            }
        };
    }

    /** The charge rounded to quarter steps; 0 only when empty. */
    public static float chargeStep(ItemStack stack) {
        long left = charge(stack);
        if (left <= 0) return 0.0f;
        // The charge is taken as a fraction of 2E9 and sorted into quarter bands. For example,
        // 1.3E9 gives 0.65, which is at least 0.625, so the result is 0.75. Any positive charge
        // below 0.375 still returns 0.25.
        double fraction = left / 2E9;
        if (fraction >= 0.875) return 1.0f;
        if (fraction >= 0.625) return 0.75f;
        if (fraction >= 0.375) return 0.5f;
        return 0.25f;
    }

    // -- Memory -----------------------------------------------------------------

    public static ConnectionLog log(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // When there is no tag or no list, the result is an empty log.
        if (tag == null || !tag.contains(KEY_LOG, Tag.TAG_LIST)) return ConnectionLog.empty();

        // Entries whose address cannot be parsed are dropped instead of failing the whole log.
        ListTag list = tag.getList(KEY_LOG, Tag.TAG_COMPOUND);
        List<ConnectionLog.Entry> entries = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            try {
                // A missing Outgoing reads as false and a missing Time reads as 0, so only the
                // address can cause an entry to be skipped.
                entries.add(new ConnectionLog.Entry(
                        AddressCodec.parse(entry.getString(KEY_ADDRESS)),
                        entry.getBoolean(KEY_OUTGOING),
                        entry.getLong(KEY_TIME)));
            } catch (AddressParseException ignored) {
                // Skipped.
            }
        }
        return new ConnectionLog(entries);
    }

    public static void setLog(ItemStack stack, ConnectionLog log) {
        // Unlike clearing a book, an empty log still writes an empty list under Log, which `log`
        // reads back with no entries. Any existing list is replaced whole.
        ListTag list = new ListTag();
        for (ConnectionLog.Entry entry : log.entries()) {
            CompoundTag written = new CompoundTag();
            written.putString(KEY_ADDRESS, AddressCodec.format(entry.address()));
            written.putBoolean(KEY_OUTGOING, entry.outgoing());
            written.putLong(KEY_TIME, entry.gameTime());
            list.add(written);
        }
        ItemData.update(stack, tag -> tag.put(KEY_LOG, list));
    }

    // -- Security ---------------------------------------------------------------

    public static DhdSecurity security(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // Without a tag the crystal has no owner and no allowed members.
        if (tag == null) return DhdSecurity.empty();

        // Members whose name no longer validates are skipped.
        Optional<DhdSecurity.Member> owner = tag.contains(KEY_OWNER, Tag.TAG_COMPOUND)
                ? member(tag.getCompound(KEY_OWNER))
                : Optional.empty();

        // A missing Allowed key gives an empty list here, so a crystal that only has an owner
        // reads with no allowed members.
        ListTag list = tag.getList(KEY_ALLOWED, Tag.TAG_COMPOUND);
        List<DhdSecurity.Member> allowed = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            member(list.getCompound(i)).ifPresent(allowed::add);
        }
        return new DhdSecurity(owner, allowed);
    }

    public static void setSecurity(ItemStack stack, DhdSecurity security) {
        ListTag list = new ListTag();
        for (DhdSecurity.Member member : security.allowed()) list.add(write(member));
        // A missing owner removes any Owner key already stored, so unsealing clears the old owner.
        // Allowed is always rewritten whole.
        ItemData.update(stack, tag -> {
            security.owner().ifPresentOrElse(
                    owner -> tag.put(KEY_OWNER, write(owner)),
                    () -> tag.remove(KEY_OWNER));
            tag.put(KEY_ALLOWED, list);
        });
    }

    private static Optional<DhdSecurity.Member> member(CompoundTag tag) {
        String name = tag.getString(KEY_NAME);
        // The name is checked with DhdSecurity.validName, and a member that fails is dropped by
        // both callers. The id is optional, so members written without one read back with only a
        // name.
        if (!DhdSecurity.validName(name)) return Optional.empty();
        return Optional.of(new DhdSecurity.Member(
                tag.hasUUID(KEY_ID) ? Optional.of(tag.getUUID(KEY_ID)) : Optional.empty(),
                name));
    }

    private static CompoundTag write(DhdSecurity.Member member) {
        CompoundTag written = new CompoundTag();
        // The id key is written only when present, which matches the hasUUID check in `member`.
        member.id().ifPresent(id -> written.putUUID(KEY_ID, id));
        written.putString(KEY_NAME, member.name());
        return written;
    }

    // -- Behaviour --------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Every other kind passes, so right-clicking with it does nothing special here.
        if (this.crystal != DhdCrystal.SECURITY) return InteractionResultHolder.pass(stack);

        // Only the security crystal opens an editor, on the client, for the stack in this hand.
        if (level.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
            // The editor is opened only on a client-side level in the client distribution.
            // sidedSuccess still reports success on both sides.
            LanteaClient.openSecurityCrystal(hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("lantea.crystal." + this.crystal.name().toLowerCase(java.util.Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));

        if (this.crystal == DhdCrystal.POWER) PowerTooltip.append(stack, powerCell(stack), tooltip);

        if (this.crystal == DhdCrystal.MEMORY) {
            // The count comes from `log`, which parses every entry each time the tooltip is built,
            // so unparsable entries are not counted.
            tooltip.add(Component.translatable("lantea.crystal.memory.count", log(stack).size(), ConnectionLog.CAPACITY)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }

        if (this.crystal == DhdCrystal.SECURITY) {
            DhdSecurity sec = security(stack);
            tooltip.add(sec.owner()
                    .map(owner -> Component.translatable("lantea.crystal.security.sealed", owner.name()))
                    .orElseGet(() -> Component.translatable("lantea.crystal.security.unsealed"))
                    .withStyle(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.translatable("lantea.crystal.security.count",
                            sec.allowed().size(), DhdSecurity.CAPACITY)
                    .withStyle(ChatFormatting.GRAY));
            // One indented line is added per allowed member, after the count line.
            for (DhdSecurity.Member member : sec.allowed()) {
                tooltip.add(Component.literal("  " + member.name()).withStyle(ChatFormatting.WHITE));
            }
        }

        if (this.crystal == DhdCrystal.SHIELD) {
            // The percent is formatted to one decimal with Locale.ROOT, so the decimal mark is
            // always a dot. For example, 50 is shown as "50.0".
            tooltip.add(Component.translatable("lantea.crystal.shield.strength",
                            String.format(java.util.Locale.ROOT, "%.1f", ShieldCrystal.percent(strength(stack))))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }

        // The auxiliary check comes before the kind checks, so an auxiliary crystal always gets
        // the auxiliary line. Any kind that matches none of these gets the master line.
        tooltip.add(Component.translatable(this.crystal.auxiliary() ? "lantea.crystal.fits.auxiliary"
                        : this.crystal == DhdCrystal.POWER ? "lantea.crystal.fits.power"
                        : this.crystal == DhdCrystal.SHIELD ? "lantea.crystal.fits.shield"
                        : "lantea.crystal.fits.master")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    // The bar shows the remaining power charge or shield strength.
    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The && tests bind tighter than the ||, so the bar appears only for a power crystal below
        // capacity or a shield crystal below full strength. Since missing keys read as full, fresh
        // crystals show no bar.
        return this.crystal == DhdCrystal.POWER && charge(stack) < PowerCrystal.CAPACITY
                || this.crystal == DhdCrystal.SHIELD && strength(stack) < ShieldCrystal.STRENGTH;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        if (this.crystal == DhdCrystal.SHIELD) {
            int left = strength(stack);
            // The width is scaled to 13 and kept at 1 or more while anything is left, so only
            // exactly 0 gives an empty bar. For example, half strength gives round(6.5) = 7.
            return left <= 0 ? 0 : Math.max(1, Math.round(13.0f * left / ShieldCrystal.STRENGTH));
        }
        // Every kind other than SHIELD reaches this charge path. The width only shows when
        // isBarVisible allows it, which it does only for power crystals.
        long left = charge(stack);
        return left <= 0 ? 0 : Math.max(1, Math.round(13.0f * left / PowerCrystal.CAPACITY));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Shield crystals get one bar colour and every other kind gets the second one.
        return this.crystal == DhdCrystal.SHIELD ? 0x9FC8F5 : 0xFFC21F;
    }
}
