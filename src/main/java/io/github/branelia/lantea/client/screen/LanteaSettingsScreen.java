/*
 * A settings menu: init stacks four controls in a column starting a quarter of the way down the
 * screen, plus Done 40 pixels above the bottom. The three section buttons open their screens with
 * this one as parent, so closing them returns here. The energy-unit cycle button writes the chosen
 * unit to client config at once and rebuilds the Patchouli book when that mod is loaded. Closing
 * goes back to the parent given at construction.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.energy.EnergyUnit;
import io.github.branelia.lantea.integration.patchouli.EnergyBookFlag;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import vazkii.patchouli.client.book.ClientBookRegistry;

/**
 * The mod's settings menu: links to the Ancients, Worlds and Stargates
 * sections, plus the choice of energy unit.
 */
public final class LanteaSettingsScreen extends Screen {
    /**
     * Width of every control; HEIGHT is each control's height.
     */
    static final int WIDTH = 220;

    static final int HEIGHT = 20;

    /**
     * Width and per-line height of note text, used with the layout helpers below.
     */
    static final int NOTE_WIDTH = 280;
    static final int NOTE_ROW = 10;

    static final int TITLE_ABOVE = 28;
    static final int NOTES_BELOW = 6;

    @Nullable
    private final Screen parent;

    /**
     * Layout helper: where the controls start so that the settings, the notes
     * below them and the bottom margin still fit, but never above 32.
     */
    static int top(int height, int settings, int notes) {
        // The room left after an 8-pixel bottom margin, Done, two gaps, the notes and the
        // settings: with height 240, settings 100 and notes 20, room = 80, below 240/4 + 24 = 84,
        // so the controls start at 80; the result is never below 32.
        int room = height - 8 - HEIGHT - NOTES_BELOW - notes - NOTES_BELOW - settings;
        return Math.max(32, Math.min(height / 4 + 24, room));
    }

    /** Layout helper: Done sits 40 above the bottom, or below the notes if they reach further. */
    static int done(int height, int notesEnd) {
        // At height 240 Done sits at 200, unless notes ending past 194 push it further down.
        return Math.max(notesEnd + NOTES_BELOW, height - 20 - 20);
    }

    public LanteaSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("lantea.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int buttonX = this.width / 2 - WIDTH / 2;
        // Rows are 24 pixels apart (HEIGHT + 4), so the four controls sit at buttonY + 0, 24, 48
        // and 72.
        int buttonY = this.height / 4 + 24;

        this.addRenderableWidget(Button.builder(Component.translatable("lantea.settings.ancients"), (btn) -> {
            this.minecraft.setScreen(new AncientsSettingsScreen(this));
        }).bounds(buttonX, buttonY, WIDTH, HEIGHT).build());

        this.addRenderableWidget(Button.builder(Component.translatable("lantea.settings.worlds"), (btn) -> {
            this.minecraft.setScreen(new WorldsSettingsScreen(this));
        }).bounds(buttonX, buttonY + HEIGHT + 4, WIDTH, HEIGHT).build());

        this.addRenderableWidget(Button.builder(Component.translatable("lantea.settings.stargates"), (btn) -> {
            this.minecraft.setScreen(new StargatesSettingsScreen(this));
        }).bounds(buttonX, buttonY + HEIGHT * 2 + 4 + 4, WIDTH, HEIGHT).build());

        // Cycles through EnergyUnit values in declaration order, starting from the unit currently
        // saved in client config.
        this.addRenderableWidget(CycleButton.builder(LanteaSettingsScreen::unitName)
                .withValues(EnergyUnit.values())
                .withInitialValue(LanteaClientConfig.energyUnit())
                .create(buttonX, buttonY + HEIGHT * 3 + 8 + 4, WIDTH, HEIGHT,
                        Component.translatable("lantea.settings.energy_unit"),
                        (btn, unit) -> {
                            LanteaClientConfig.setEnergyUnit(unit);
                            // Rebuild the Patchouli book so its pages show the new unit;
                            // only possible when Patchouli is loaded.
                            if (ModList.get().isLoaded("patchouli")) {
                                rebuildBook();
                            }
                        }));

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, (btn) -> {
            this.onClose();
        }).bounds(buttonX, this.height - 40, WIDTH, HEIGHT).build());
    }

    private static void rebuildBook() {
        // The flag is set before the reload, and the reload only runs when a world is loaded.
        EnergyBookFlag.set();
        if (Minecraft.getInstance().level != null) {
            ClientBookRegistry.INSTANCE.reload();
        }
    }

    private static Component unitName(EnergyUnit unit) {
        // The translation key ends with the enum constant's name in lower case.
        return Component.translatable("lantea.settings.energy_unit." + unit.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // The title is drawn after the widgets, 28 pixels above the first button (height / 4 - 4
        // against height / 4 + 24).
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 4 - 4, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // A null parent makes setScreen close the screen back to the game.
            this.minecraft.setScreen(this.parent);
        }
    }
}
