/*
 * Declares the mod's six menu types in one deferred register under the lantea namespace. Each type
 * is built lazily from its menu constructor when the menu registry event fires. Game code opens a
 * menu through one of these holders, and the client uses the same type to build its side of that
 * menu. MENUS has to be registered on the mod event bus for any holder here to resolve.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.menu.DhdPowerMenu;
import io.github.branelia.lantea.menu.JumperPadMenu;
import io.github.branelia.lantea.menu.NaquadahGeneratorMenu;
import io.github.branelia.lantea.menu.NaquadahReactorMenu;
import io.github.branelia.lantea.menu.NaquadahRefineryMenu;
import io.github.branelia.lantea.menu.WraithDartChargerMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LanteaMenus {

    /**
     * The namespace given here becomes the prefix of every entry id, so this type is registered as
     * lantea:dhd_power.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "lantea");

    public static final DeferredHolder<MenuType<?>, MenuType<DhdPowerMenu>> DHD_POWER =
            MENUS.register("dhd_power", () -> IMenuTypeExtension.create(DhdPowerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NaquadahGeneratorMenu>> NAQUADAH_GENERATOR =
            MENUS.register("naquadah_generator", () -> IMenuTypeExtension.create(NaquadahGeneratorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NaquadahRefineryMenu>> NAQUADAH_REFINERY =
            MENUS.register("naquadah_refinery", () -> IMenuTypeExtension.create(NaquadahRefineryMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NaquadahReactorMenu>> NAQUADAH_REACTOR =
            MENUS.register("naquadah_reactor", () -> IMenuTypeExtension.create(NaquadahReactorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<JumperPadMenu>> JUMPER_PAD =
            MENUS.register("jumper_pad", () -> IMenuTypeExtension.create(JumperPadMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<WraithDartChargerMenu>> WRAITH_DART_CHARGER =
            MENUS.register("wraith_dart_charger", () -> IMenuTypeExtension.create(WraithDartChargerMenu::new));

    private LanteaMenus() {}
}
