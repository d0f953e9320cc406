// Part of the stand-in for the mod Jade.
package snownee.jade.impl;

import net.minecraft.network.chat.Component;
import snownee.jade.api.ITooltip;

import java.util.ArrayList;
import java.util.List;

public class Tooltip implements ITooltip {
    /**
     * Lines here are plain components, while Jade's tooltip holds rows of elements.
     */
    private final List<Component> lines = new ArrayList<>();

    @Override
    public void add(Component line) { lines.add(line); }

    @Override
    public void add(int index, Component line) { lines.add(index, line); }

    @Override
    public int size() { return lines.size(); }

    @Override
    public void clear() { lines.clear(); }

    @Override
    public List<Component> getLines() { return List.copyOf(lines); }
}
