// Part of the stand-in for the mod Jade.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

import java.util.List;

public interface ITooltip {
    void add(Component line);

    void add(int index, Component line);

    int size();

    default boolean isEmpty() { return size() == 0; }

    void clear();

    List<Component> getLines();
}
