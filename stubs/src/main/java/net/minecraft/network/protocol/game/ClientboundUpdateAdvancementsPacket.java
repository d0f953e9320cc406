// Part of the stand-in for the game.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/**
 * A player's advancements for his client: all anew on a reset, else those he now sees and those he no longer sees, and
 * his progress on them. The client gets them as they stand when sent, its own copies.
 */
public class ClientboundUpdateAdvancementsPacket implements Packet<ClientGamePacketListener> {
    private final boolean reset;
    private final List<AdvancementHolder> added;
    private final Set<ResourceLocation> removed;
    private final Map<ResourceLocation, AdvancementProgress> progress = new LinkedHashMap<>();

    public ClientboundUpdateAdvancementsPacket(boolean reset, Collection<AdvancementHolder> added, Set<ResourceLocation> removed,
                                               Map<ResourceLocation, AdvancementProgress> progress) {
        this.reset = reset;
        this.added = added.stream().map(ClientboundUpdateAdvancementsPacket::sent).toList();
        this.removed = Set.copyOf(removed);
        progress.forEach((id, sent) -> {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            sent.serializeToNetwork(buf);
            this.progress.put(id, AdvancementProgress.fromNetwork(buf));
        });
    }

    /** The advancement as the client reads it: its display as it stands now, in a display of its own. */
    private static AdvancementHolder sent(AdvancementHolder holder) {
        Advancement advancement = holder.value();
        return new AdvancementHolder(holder.id(), new Advancement(advancement.parent(), advancement.display().map(display -> {
            DisplayInfo copy = new DisplayInfo(display.getTitle(), display.getDescription(), display.getBackground(), display.getType(),
                    display.shouldShowToast(), display.shouldAnnounceChat(), display.isHidden());
            copy.setLocation(display.getX(), display.getY());
            return copy;
        }), advancement.requirements(), advancement.sendsTelemetryEvent()));
    }

    public boolean shouldReset() { return reset; }
    public List<AdvancementHolder> getAdded() { return added; }
    public Set<ResourceLocation> getRemoved() { return removed; }
    public Map<ResourceLocation, AdvancementProgress> getProgress() { return progress; }

    @Override public void handle(ClientGamePacketListener listener) { listener.handleUpdateAdvancementsPacket(this); }
}
