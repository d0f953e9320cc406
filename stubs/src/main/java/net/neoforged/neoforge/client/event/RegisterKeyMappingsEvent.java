// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        KeyMapping[] grown = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        grown[grown.length - 1] = key;
        options.keyMappings = grown;
    }
}
