/*
 * Edits two world rules, failsafe reroute and instant travel, plus two client display options.
 * SettingsPlace decides where the rules go: the defaults for new worlds, the current world's
 * config, or nowhere on a server, where their buttons are greyed out. The rules are read once into
 * fields, changed in memory with a flag per rule, and written only in removed; the client options
 * write straight to LanteaClientConfig when toggled. Done returns to the parent screen.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.config.LanteaConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class StargatesSettingsScreen extends Screen {

    private static final int ROW_GAP = 4;

    private final Screen parent;

    /**
     * Recomputed on each init, so the target of the writes in removed follows the current context.
     */
    private SettingsPlace where = SettingsPlace.NEW_WORLDS;
    private int top;

    /**
     * Guards the config read so a later init, such as after a resize, keeps toggles not yet
     * written instead of reloading the stored values.
     */
    private boolean read;
    private boolean failsafe = true;
    /**
     * Change flags make removed write only the rules the player actually toggled, leaving the
     * others untouched in the config.
     */
    private boolean failsafeChanged;
    private boolean instant;
    private boolean instantChanged;

    public StargatesSettingsScreen(Screen parent) {
        super(Component.translatable("lantea.settings.stargates"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        where = SettingsPlace.of(minecraft);

        if (!read) {
            boolean newWorlds = where == SettingsPlace.NEW_WORLDS;
            failsafe = newWorlds ? LanteaConfig.defaultFailsafeReroute() : LanteaConfig.failsafeReroute();
            instant = newWorlds ? LanteaConfig.defaultInstantTravel() : LanteaConfig.instantTravel();
            read = true;
        }

        int left = width / 2 - 110;

        // Height passed for the layout: 4 * 20 + 3 * 4 = 92 pixels.
        int settings = 4 * 20 + 3 * ROW_GAP;
        top = LanteaSettingsScreen.top(height, settings, 0);

        var fail = addRenderableWidget(CycleButton.onOffBuilder(failsafe)
                .withTooltip(v -> Tooltip.create(Component.translatable("lantea.settings.failsafe.hint")))
                .create(left, top, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.failsafe"),
                        (button, v) -> {
                            failsafe = v;
                            failsafeChanged = true;
                        }));
        // On a server the rule is shown but cannot be changed, and removed has no branch that
        // writes it.
        fail.active = where != SettingsPlace.SERVER;
        int y = top + 20 + ROW_GAP;

        var instantButton = addRenderableWidget(CycleButton.onOffBuilder(instant)
                .withTooltip(v -> Tooltip.create(
                        Component.translatable("lantea.settings.instant_travel.hint")))
                .create(left, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.instant_travel"),
                        (button, v) -> {
                            instant = v;
                            instantChanged = true;
                        }));
        instantButton.active = where != SettingsPlace.SERVER;
        y += 20 + ROW_GAP;

        // Address numbers is a client option and is saved on each toggle, not held until removed.
        addRenderableWidget(CycleButton.onOffBuilder(LanteaClientConfig.addressNumbers())
                .withTooltip(v -> Tooltip.create(Component.translatable("lantea.settings.address_numbers.hint")))
                .create(left, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.address_numbers"),
                        (button, v) -> LanteaClientConfig.setAddressNumbers(v)));
        y += 20 + ROW_GAP;

        addRenderableWidget(CycleButton.onOffBuilder(LanteaClientConfig.immersiveDhd())
                .create(left, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.immersive_dhd"),
                        (button, v) -> LanteaClientConfig.setImmersiveDhd(v)));

        // The Done button is placed from y + 20, the bottom edge of the last toggle row.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left, LanteaSettingsScreen.done(height, y + 20), LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, top - LanteaSettingsScreen.TITLE_ABOVE, 0xFFFFFF);
    }

    @Override
    public void removed() {
        // For SERVER neither branch matches, so nothing is written even if a flag were set.
        if (failsafeChanged) {
            if (where == SettingsPlace.NEW_WORLDS) {
                LanteaConfig.setDefaultFailsafeReroute(failsafe);
            } else if (where == SettingsPlace.THIS_WORLD) {
                LanteaConfig.setFailsafeReroute(failsafe);
            }
        }
        if (instantChanged) {
            if (where == SettingsPlace.NEW_WORLDS) {
                LanteaConfig.setDefaultInstantTravel(instant);
            } else if (where == SettingsPlace.THIS_WORLD) {
                LanteaConfig.setInstantTravel(instant);
            }
        }
        // Flags are cleared after writing so a later removed on this same screen writes only newer
        // edits.
        failsafeChanged = false;
        instantChanged = false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
