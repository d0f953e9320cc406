// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Entry> layers;

    public RegisterGuiLayersEvent(List<Entry> layers) {
        this.layers = layers;
    }

    public RegisterGuiLayersEvent() {
        this(new ArrayList<>());
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(name)) return i;
        throw new IllegalArgumentException("Attempted to order against an unregistered layer " + name);
    }

    private void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Entry entry : layers)
            if (entry.name().equals(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        layers.add(index, new Entry(id, layer));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(0, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other), id, layer);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other) + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(layers.size(), id, layer);
    }

    public List<Entry> layers() {
        return layers;
    }

    public record Entry(ResourceLocation name, LayeredDraw.Layer layer) {
    }
}
