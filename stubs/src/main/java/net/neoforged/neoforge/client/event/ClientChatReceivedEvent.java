// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final UUID sender;
    private Component message;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return sender == null || sender.equals(new UUID(0L, 0L));
    }
}
