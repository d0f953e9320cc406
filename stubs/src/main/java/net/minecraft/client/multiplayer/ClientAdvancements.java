// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;

/** The player's advancements as his client has them: those the server lets him see, with his progress on them. */
public class ClientAdvancements {
    private final Minecraft minecraft;
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public ClientAdvancements(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Takes what the server sent: all anew on a reset, else the advancements removed and added, then the progress on them. */
    public void update(ClientboundUpdateAdvancementsPacket packet) {
        if (packet.shouldReset()) {
            advancements.clear();
            progress.clear();
        }
        for (ResourceLocation id : packet.getRemoved()) {
            AdvancementHolder removed = advancements.remove(id);
            if (removed != null) progress.remove(removed);
        }
        for (AdvancementHolder added : packet.getAdded()) advancements.put(added.id(), added);
        packet.getProgress().forEach((id, sent) -> {
            AdvancementHolder advancement = advancements.get(id);
            if (advancement == null) return;
            sent.update(advancement.value().requirements());
            progress.put(advancement, sent);
        });
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    /** The advancements he sees, in the order the server sent them. */
    public Collection<AdvancementHolder> getAdvancements() {
        return advancements.values();
    }

    /** His progress on the advancement, none when the server sent none. */
    @Nullable
    public AdvancementProgress getProgress(AdvancementHolder advancement) {
        return progress.get(advancement);
    }
}
