package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.core.lights.LightSettings;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.AncientLightC2S;
import io.github.branelia.lantea.server.lights.AncientLights;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The panel of an Ancient Light: its name, mode, who wakes it, brightness,
 * reach and whether it stands alone. The settings are sent to the server when
 * the panel closes, together with whether the player asked to link.
 */
public class AncientLightScreen extends Screen {
    private static final int WIDTH = 200;
    private static final int ROW = 24;
    private static final int HEIGHT = 20;
    /**
     * The name field gets 200 - 60 - 4 = 136 pixels.
     */
    private static final int NAME_BUTTON = 60;

    private final BlockPos pos;
    /** How many lights share this one's group, this one included. */
    private final int lights;
    /** The name the light had when the panel was opened. */
    private final String name;
    /** The name as edited so far. */
    private String named;
    /**
     * This is forced back to false by init while the light stands alone.
     */
    private boolean renaming;
    /** Set by widget callbacks so the widgets rebuild on the next tick (see {@link #tick}). */
    private boolean rebuild;
    @Nullable
    private EditBox nameBox;
    /** The rename button, held so the alone checkbox can switch it off. */
    @Nullable
    private Button renameButton;

    /** Set when the player presses Link; sent when the panel closes. */
    private boolean link;

    private LightSettings.Mode mode;
    private boolean geneOnly;
    private int brightness;
    private int reach;
    private boolean alone;

    public AncientLightScreen(BlockPos pos, LightSettings settings, int lights, String name) {
        super(Component.translatable("lantea.ancient_light.panel"));
        this.pos = pos;
        this.lights = lights;
        this.name = name;
        this.named = name;
        this.mode = settings.mode();
        this.geneOnly = settings.geneOnly();
        this.brightness = settings.brightness();
        this.reach = settings.reach();
        this.alone = settings.alone();
    }

    /**
     * A floor of 64 keeps the title (top - 30) and group line (top - 16) on screen.
     */
    private int top() {
        return Math.max(64, height / 2 - 96);
    }

    @Override
    protected void init() {
        int left = (width - WIDTH) / 2;
        int y = top();
        // The name field and its button share the panel's width.
        int field = WIDTH - NAME_BUTTON - 4;

        nameBox = null;
        // An alone light never gets a name box, even if renaming was set.
        if (renaming && !alone) {
            nameBox = new EditBox(font, left, y, field, HEIGHT,
                    Component.translatable("lantea.ancient_light.name"));
            nameBox.setMaxLength(AncientLights.NAME_LENGTH);
            nameBox.setValue(named);
            nameBox.setHint(Component.translatable("lantea.ancient_light.name_hint"));
            addRenderableWidget(nameBox);
            setFocused(nameBox);
        } else {
            renaming = false;
        }
        renameButton = addRenderableWidget(Button.builder(
                        Component.translatable(renaming
                                ? "lantea.ancient_light.name_done"
                                : "lantea.ancient_light.rename"),
                        button -> {
                            if (renaming) {
                                keepName();
                            } else {
                                renaming = true;
                            }
                            // Rebuilt on the next tick rather than inside this click.
                            rebuild = true;
                        })
                .bounds(left + WIDTH - NAME_BUTTON, y, NAME_BUTTON, HEIGHT)
                .build());
        // A light standing alone has no shared name to edit.
        renameButton.active = !alone;

        y += ROW;
        // Each mode's label key is its enum name in lower case.
        addRenderableWidget(CycleButton.builder((LightSettings.Mode m) ->
                        Component.translatable("lantea.ancient_light.mode."
                                + m.name().toLowerCase(Locale.ROOT)))
                .withValues(LightSettings.Mode.values())
                .withInitialValue(mode)
                .create(left, y, WIDTH, HEIGHT, Component.translatable("lantea.ancient_light.mode"),
                        (button, value) -> mode = value));

        y += ROW;
        addRenderableWidget(CycleButton.builder((Boolean gene) -> Component.translatable(
                        gene ? "lantea.ancient_light.wakes.gene" : "lantea.ancient_light.wakes.everyone"))
                .withValues(false, true)
                .withInitialValue(geneOnly)
                .create(left, y, WIDTH, HEIGHT,
                        Component.translatable("lantea.ancient_light.wakes"),
                        (button, value) -> geneOnly = value));

        y += ROW;
        // Brightness runs 1 to 15, and reach runs 2 to 16 below.
        addRenderableWidget(new Steps(left, y, LightSettings.LEAST_BRIGHTNESS, LightSettings.MOST_BRIGHTNESS, brightness,
                value -> Component.translatable("lantea.ancient_light.brightness", value),
                value -> brightness = value));

        y += ROW;
        addRenderableWidget(new Steps(left, y, LightSettings.LEAST_REACH, LightSettings.MOST_REACH, reach,
                value -> Component.translatable("lantea.ancient_light.reach", value),
                value -> reach = value));

        y += ROW;
        addRenderableWidget(Checkbox.builder(
                        Component.translatable("lantea.ancient_light.alone"), font)
                .pos(left, y)
                .selected(alone)
                .onValueChange((box, value) -> {
                    // Turning alone on mid-rename keeps the typed text in named, not the box.
                    alone = value;
                    // Ending a rename removes the edit box, which needs a rebuild.
                    if (renaming) {
                        keepName();
                        rebuild = true;
                    }
                    if (renameButton != null) {
                        renameButton.active = !value;
                    }
                })
                .build());

        // This gap sets the Link and Done row apart from the settings.
        y += 30;
        // (200 - 4) / 2 = 98 pixels per button, with a 4-pixel gap between them.
        int half = (WIDTH - 4) / 2;
        addRenderableWidget(Button.builder(Component.translatable("lantea.ancient_light.link"),
                        button -> {
                            link = true;
                            // Closing runs removed(), which sends the settings with link set.
                            onClose();
                        })
                .bounds(left, y, half, HEIGHT)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left + half + 4, y, half, HEIGHT)
                .build());
    }

    private void keepName() {
        if (nameBox != null) {
            // Surrounding whitespace is dropped. An all-blank name becomes empty.
            named = nameBox.getValue().strip();
        }
        renaming = false;
    }

    @Override
    public void tick() {
        if (rebuild) {
            rebuild = false;
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (renaming) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                keepName();
                // This rebuilds at once, unlike the click callbacks, which defer to tick.
                rebuildWidgets();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Cancels the rename, not the screen.
                renaming = false;
                rebuildWidgets();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The rename field's height and the name line below share the 20-pixel row.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int top = top();
        graphics.drawCenteredString(font, title, width / 2, top - 30, 0xFFFFFF);

        if (!alone && lights > 1) {
            // The group's name and how many lights share it.
            Component group = Component.translatable(
                    "lantea.ancient_light.group", shownName(), lights);
            graphics.drawCenteredString(font, group, width / 2, top - 16, 0xA0A0A0);
        } else {
            Component own = Component.translatable("lantea.ancient_light.single");
            graphics.drawCenteredString(font, own, width / 2, top - 16, 0xA0A0A0);
        }
        // While not renaming, the name is drawn where the field would be.
        if (!renaming) {
            int left = (width - WIDTH) / 2;
            // This is cut to 132 pixels, inside the 136-pixel field it stands in for.
            String line = font.plainSubstrByWidth(shownName().getString(), 132);
            // Grey when there is no name or the light stands alone.
            boolean plain = named.isEmpty() || alone;
            graphics.drawString(font, line, left + 2, top + (HEIGHT - font.lineHeight) / 2 + 1,
                    plain ? 0x808080 : 0xFFFFFF);
        }
    }

    /** The name as shown, or a grey placeholder when there is none. */
    private Component shownName() {
        return named.isEmpty()
                ? Component.translatable("lantea.ancient_light.unnamed").withStyle(ChatFormatting.GRAY)
                : Component.literal(named);
    }

    @Override
    public void removed() {
        // Closing mid-rename keeps the typed text. Escape during a rename is taken by keyPressed
        // first, so it cancels instead.
        if (renaming) {
            keepName();
        }
        LanteaNetwork.sendToServer(new AncientLightC2S(pos,
                new LightSettings(mode, geneOnly, brightness, reach, alone, 0L),
                // An unchanged name is sent blank.
                named.equals(name) ? "" : named,
                link));
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** A slider that moves in whole steps from {@link #least} to {@link #most}. */
    private static final class Steps extends AbstractSliderButton {
        private final int least;
        private final int most;
        private final IntFunction<Component> label;
        private final IntConsumer moved;

        Steps(int x, int y, int least, int most, int value,
              IntFunction<Component> label, IntConsumer moved) {
            // The start fraction: brightness 8 on 1 to 15 gives 7 / 14 = 0.5.
            super(x, y, WIDTH, HEIGHT, CommonComponents.EMPTY, (value - least) / (double) (most - least));
            this.least = least;
            this.most = most;
            this.label = label;
            this.moved = moved;
            updateMessage();
        }

        /** The slider's position rounded to the nearest whole step. */
        private int whole() {
            // A value of 0.5 on 2 to 16 gives 2 + round(7.0) = 9.
            return least + (int) Math.round(value * (most - least));
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(whole()));
        }

        @Override
        protected void applyValue() {
            // Every drag step is reported, even when the whole step has not changed.
            moved.accept(whole());
        }
    }
}
