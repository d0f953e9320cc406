package io.github.branelia.lantea.item;

import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.structure.GateKind;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

/** A gate kit. One class for every buildable gate: the kind is data baked into each registry entry.
 *  Using it on a block places the whole gate. */
public class StargateItem extends Item {

    /**
     * Tag key under which a taken-up kit carries its gate's UUID.
     */
    private static final String KEY_GATE_ID = "GateId";

    private final GateKind kind;

    public StargateItem(GateKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public GateKind kind() {
        return this.kind;
    }

    /** A kit picked up off a built gate: same item, the gate's identity stamped on. */
    public static ItemStack takenUp(Item item, GateId gateId) {
        ItemStack stack = new ItemStack(item);
        // A null gate id gives a plain kit with no identity.
        if (gateId != null) {
            ItemData.update(stack, tag -> tag.putUUID(KEY_GATE_ID, gateId.value()));
        }
        return stack;
    }

    /** Carried identity, if the kit was stamped from a built gate. */
    public static Optional<GateId> gateId(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // Empty when the stack has no tag or the tag has no gate id.
        return tag != null && tag.hasUUID(KEY_GATE_ID)
                ? Optional.of(new GateId(tag.getUUID(KEY_GATE_ID)))
                : Optional.empty();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!(context.getLevel() instanceof ServerLevel level)) {
            // The client reports success; placement happens only on the server.
            return InteractionResult.SUCCESS;
        }
        var stack = context.getItemInHand();
        var outcome = io.github.branelia.lantea.server.structure.StargateWholeBuild.place(
                level, place, this.kind, stack);
        Player player = context.getPlayer();
        // Without a player no message is shown, but the outcome still decides the result.
        if (player != null) {
            // Only NO_ROOM and NOT_ALLOWED get a message. Any other outcome besides DONE fails
            // silently.
            if (outcome == io.github.branelia.lantea.server.structure.StargateWholeBuild.Outcome.NO_ROOM) {
                player.displayClientMessage(Component.translatable("lantea.gate.whole.no_room"), true);
            } else if (outcome == io.github.branelia.lantea.server.structure.StargateWholeBuild.Outcome.NOT_ALLOWED) {
                player.displayClientMessage(Component.translatable("lantea.gate.autobuild.not_allowed"), true);
            }
        }
        // Only a finished build counts as consumed. This method never shrinks the stack itself.
        return outcome == io.github.branelia.lantea.server.structure.StargateWholeBuild.Outcome.DONE
                ? InteractionResult.CONSUME
                : InteractionResult.FAIL;
    }
}
