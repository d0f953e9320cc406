// Part of the stand-in for the game.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;

public class MenuScreens {
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** The game's own screens for its menus, before the mods register theirs. */
    public static void registerGameScreens() {
        // Registers screens for only four of the generic chest sizes, plus the anvil and the
        // merchant. The game registers a screen for every one of its own menu types.
        for (MenuType<ChestMenu> type : List.of(MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3, MenuType.GENERIC_9x6))
            SCREENS.put(type, (ScreenConstructor<ChestMenu, ContainerScreen>) ContainerScreen::new);
        SCREENS.put(MenuType.ANVIL, (ScreenConstructor<AnvilMenu, AnvilScreen>) AnvilScreen::new);
        SCREENS.put(MenuType.MERCHANT, (ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new);
    }

    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        create(type, minecraft, containerId, title, null);
    }

    /** Opens the screen registered for the type over a client menu the type builds, from the extra data when there is any. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title,
            @Nullable RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // Returns silently in this stub when no screen is registered, unlike the game, which logs
        // a warning naming the menu type.
        if (constructor == null || minecraft.player == null) return;
        constructor.fromPacket(title, type, minecraft, containerId, extraData);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            fromPacket(title, type, minecraft, containerId, null);
        }

        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId, @Nullable RegistryFriendlyByteBuf extraData) {
            U screen = create(type.create(containerId, minecraft.player.getInventory(), extraData), minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = screen.getMenu();
            minecraft.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
