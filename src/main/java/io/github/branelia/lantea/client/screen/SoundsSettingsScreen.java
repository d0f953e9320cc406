/*
 * Lays out one volume slider per sound group in two columns, then a toggle for the pad charging
 * sound across both columns and a Done button, placed with LanteaSettingsScreen's layout helpers.
 * Each slider writes its group's volume to LanteaClientConfig as a whole percentage while it is
 * dragged, and the toggle writes its setting as soon as it changes. Leaving returns to the parent
 * screen.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.sound.SoundGroup;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class SoundsSettingsScreen extends Screen {

    private static final int COLUMN = 150;
    private static final int GAP = 10;

    /**
     * Sets the slider order: even indexes go in the left column and odd ones in the right, filled
     * row by row.
     */
    private static final SoundGroup[] ORDER = {
            SoundGroup.STARGATE,
            SoundGroup.DHD,
            SoundGroup.WORMHOLE,
            SoundGroup.DRONE_PADS,
            SoundGroup.CONTROL_CHAIR,
            SoundGroup.PUDDLE_JUMPER,
            SoundGroup.PRACLARUSH,
            SoundGroup.WRAITH,
    };

    private final Screen parent;
    private int top;

    public SoundsSettingsScreen(Screen parent) {
        super(Component.translatable("lantea.settings.sounds"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Rows are the slider pairs plus one row for the toggle; with these 8 groups that is 5
        // rows, and settings = 5 * 20 + 4 * 4 = 116 pixels.
        int rows = (ORDER.length / 2) + 1;
        int settings = rows * 20 + (rows - 1) * 4;
        top = LanteaSettingsScreen.top(height, settings, 0);

        // Centres two 150-pixel columns with a 10-pixel gap: the left column starts at width / 2 -
        // 155.
        int columnLeft = width / 2 - COLUMN - GAP / 2;
        int y = top;
        for (int i = 0; i < ORDER.length; i++) {
            int x = i % 2 == 0 ? columnLeft : columnLeft + COLUMN + GAP;
            addRenderableWidget(new VolumeSlider(x, y, COLUMN, ORDER[i]));
            // y moves down only after a right-column slider, so each pair shares a row.
            if (i % 2 == 1) {
                y += 24;
            }
        }

        // The pad charging sound toggle, spanning both columns.
        addRenderableWidget(CycleButton.onOffBuilder(LanteaClientConfig.padChargingSound())
                .create(columnLeft, y, COLUMN * 2 + GAP, 20,
                        Component.translatable("lantea.settings.pad_sound"),
                        (button, on) -> LanteaClientConfig.setPadChargingSound(on)));

        // The Done button is placed from y + 20, the bottom edge of the toggle row.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 110, LanteaSettingsScreen.done(height, y + 20), LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after super.render, TITLE_ABOVE pixels above the first row.
        graphics.drawCenteredString(font, title, width / 2, top - LanteaSettingsScreen.TITLE_ABOVE, 0xFFFFFF);
    }

    @Override
    public void removed() {
        // Volumes are saved once when the screen closes, not on every slider change.
        LanteaClientConfig.saveVolumes();
    }

    @Override
    public void onClose() {
        // Returning to the parent replaces this screen, which is when removed runs and the volumes
        // are saved.
        minecraft.setScreen(parent);
    }

    /** Volume slider for one sound group, stored in the config as a 0..100 percentage. */
    private static final class VolumeSlider extends AbstractSliderButton {

        private final SoundGroup group;

        VolumeSlider(int x, int y, int width, SoundGroup group) {
            // The stored percentage becomes the slider's 0..1 position, so 75 starts at 0.75.
            super(x, y, width, 20, CommonComponents.EMPTY,
                    LanteaClientConfig.volume(group) / 100.0);
            this.group = group;
            // The label is set here because the superclass was given an empty message.
            updateMessage();
        }

        private int percent() {
            // Rounds to the nearest whole percent: a position of 0.004 gives 0 and reads as off,
            // 0.505 gives 51.
            return (int) Math.round(value * 100);
        }

        @Override
        protected void updateMessage() {
            Component label = Component.translatable("lantea.settings.sound." + group.key());
            int percent = percent();
            // At zero the label reads "off" instead of a percentage.
            setMessage(percent == 0
                    ? CommonComponents.optionNameValue(label, CommonComponents.OPTION_OFF)
                    : Component.translatable("options.percent_value", label, percent));
        }

        @Override
        protected void applyValue() {
            // Only the rounded integer is stored, so the config never holds fractional volumes.
            LanteaClientConfig.setVolume(group, percent());
        }
    }
}
