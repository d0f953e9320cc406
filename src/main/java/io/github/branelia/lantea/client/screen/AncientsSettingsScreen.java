/*
 * Shows a settings screen for the Ancients' features and writes the changes back to a config. On
 * each init it decides, through SettingsPlace, which config it edits. The first time, it also
 * copies the world-side values into fields. It then lays the widgets out top-down in one column.
 * The client-only toggles write LanteaClientConfig at once. The world-side edits stay in fields,
 * each group with a changed flag, until removed() saves them. That happens when onClose swaps back
 * to the parent screen. Range pairs two Slider widgets and keeps least at or below most, and
 * StepButton moves a Slider one step either way.
 */
package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.config.LanteaConfig;

import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * The settings for the Ancients' features.
 * <p>
 * Depending on where it is opened, it writes either the defaults for new worlds or the settings of the
 * world that is open; on a server the world settings are shown but cannot be changed.
 */
public final class AncientsSettingsScreen extends Screen {

    /**
     * Counted once in the layout height at init; the headings themselves are drawn 12 pixels above
     * the first row of their group.
     */
    private static final int HEADING_GAP = 22;
    /** Width of the "Default" buttons. */
    private static final int DEFAULT_WIDTH = 56;
    /** Width of the step buttons beside the range sliders. */
    private static final int STEP_WIDTH = 22;

    /**
     * Screen that onClose switches back to.
     */
    private final Screen parent;

    /** Which config this screen edits, looked up again on every init. */
    private SettingsPlace where = SettingsPlace.NEW_WORLDS;
    /**
     * Y of the first widget row, which also places the title in render.
     */
    private int top;
    /**
     * Set after the first load, so a later init (for example on resize) rebuilds the widgets from
     * the edited fields instead of the config.
     */
    private boolean read;

    /**
     * Set by any edit of the gene toggle, slider or its Default button; removed() saves the gene
     * pair only when this is set, then clears it.
     */
    private boolean geneChanged;
    private boolean batteryChanged;

    /**
     * Working copies of the world-side settings; these initial values stand only until init reads
     * the config.
     */
    private boolean battery = true;
    /**
     * Y of the jumper heading, 12 pixels above the first jumper toggle; geneTop below works the
     * same way for the gene group.
     */
    private int jumperTop;
    private boolean everyone;
    private int born = LanteaConfig.DEFAULT_NATURAL_GENE_PERCENT;

    /**
     * The defaults given here are both what the range's reset button restores and the values held
     * until read() loads the config.
     */
    private final Range outpost = new Range("lantea.settings.outpost", 99.1, 99.4);
    private final Range praclarush = new Range("lantea.settings.praclarush", 97.8, 98.2);

    /**
     * Kept so the Default button can move the slider back.
     */
    private Slider bornSlider;
    private int geneTop;

    public AncientsSettingsScreen(Screen parent) {
        super(Component.translatable("lantea.settings.ancients"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Looked up again on every init, so removed() saves to the place found at the most recent
        // layout.
        this.where = SettingsPlace.of(this.minecraft);
        // Only once per visit: a resize must not throw away unsaved changes.
        if (!this.read) {
            // When editing the defaults for new worlds, each value comes from the default getter;
            // otherwise it comes from the current world's getter.
            boolean fresh = this.where == SettingsPlace.NEW_WORLDS;

            this.everyone = fresh ? LanteaConfig.defaultEveryoneCarriesGene() : LanteaConfig.everyoneCarriesGene();
            this.born = fresh ? LanteaConfig.defaultNaturalGenePercent() : LanteaConfig.naturalGenePercent();
            this.outpost.read(fresh ? LanteaConfig.defaultOutpostZpmEntropy() : LanteaConfig.outpostZpmEntropy());
            this.praclarush.read(fresh ? LanteaConfig.defaultPraclarushZpmEntropy() : LanteaConfig.praclarushZpmEntropy());
            this.battery = fresh ? LanteaConfig.defaultJumperBattery() : LanteaConfig.jumperBattery();
            this.read = true;
        }

        int x = this.width / 2 - 110;
        // Total height of all rows and gaps: 126 + 22 + 20 + 24 + 20 + 24 + 24 = 260 pixels,
        // handed to top() to place the first row.
        int block = 42 * 3 + HEADING_GAP + 20 + 24 + 20 + 24 + 24;
        this.top = LanteaSettingsScreen.top(this.height, block, 0);

        // False only on SERVER; the world-side widgets are still created so their values show, but
        // they are made inactive below, while the client toggles stay usable.
        boolean settable = this.where != SettingsPlace.SERVER;
        int y = this.top;
        // Client-only: how the chair's energy is shown.
        this.addRenderableWidget(CycleButton.booleanBuilder(
                        Component.translatable("lantea.settings.chair_energy.percent"),
                        Component.translatable("lantea.settings.chair_energy.amounts"))
                .withInitialValue(LanteaClientConfig.chairEnergyPercent())
                .create(x, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT, Component.translatable("lantea.settings.chair_energy"),
                        (button, value) -> LanteaClientConfig.setChairEnergyPercent(value)));
        // A 42-pixel step leaves room for the gene heading drawn 12 pixels above the next row.
        y += 42;

        this.geneTop = y - 12;
        CycleButton<Boolean> all = this.addRenderableWidget(CycleButton.onOffBuilder(this.everyone)
                .withTooltip(value -> Tooltip.create(Component.translatable("lantea.settings.gene.everyone.hint")))
                .create(x, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT, Component.translatable("lantea.settings.gene.everyone"),
                        (button, value) -> {
                            // Only the field changes here; the config is written later by
                            // removed().
                            this.everyone = value;
                            this.geneChanged = true;
                        }));
        y += 24;

        // The slider is narrower than the column because the Default button sits at x + WIDTH -
        // 56, right-aligned in it.
        int sliderWidth = 160;
        // A step of 1.0 makes this slider snap to whole percents.
        this.bornSlider = this.addRenderableWidget(new Slider(x, y, sliderWidth, this.born, 1.0,
                percent -> Component.translatable("lantea.settings.gene.born", shown(percent)),
                "lantea.settings.gene.born.hint",
                slider -> {
                    // Rounded to an int because the born share is kept as a whole percent.
                    this.born = (int) Math.round(slider.percent());
                    this.geneChanged = true;
                }));
        Button bornDefault = this.addRenderableWidget(defaultButton(x + LanteaSettingsScreen.WIDTH - DEFAULT_WIDTH, y,
                Component.translatable("lantea.settings.gene.default", LanteaConfig.DEFAULT_NATURAL_GENE_PERCENT),
                () -> {
                    this.born = LanteaConfig.DEFAULT_NATURAL_GENE_PERCENT;
                    // show() moves the slider and relabels it without calling the moved callback,
                    // so the changed flag is set by hand next.
                    this.bornSlider.show(this.born);
                    this.geneChanged = true;
                }));
        y += 42;

        this.outpost.place(x, y, settable);
        y += 42;
        this.praclarush.place(x, y, settable);
        y += 42;

        this.jumperTop = y - 12;
        // Client-only toggle: its callback saves straight to LanteaClientConfig, so it has no
        // changed flag and ignores settable.
        this.addRenderableWidget(CycleButton.onOffBuilder(LanteaClientConfig.jumperPaneCrystals())
                .withTooltip(value -> Tooltip.create(Component.translatable("lantea.settings.jumper_crystals.hint")))
                .create(x, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT, Component.translatable("lantea.settings.jumper_crystals"),
                        (button, value) -> LanteaClientConfig.setJumperPaneCrystals(value)));
        y += 24;
        this.addRenderableWidget(CycleButton.onOffBuilder(LanteaClientConfig.jumperRealisticFlight())
                .create(x, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT, Component.translatable("lantea.settings.jumper_realistic_flight"),
                        (button, value) -> LanteaClientConfig.setJumperRealisticFlight(value)));
        y += 24;
        CycleButton<Boolean> batteryButton = this.addRenderableWidget(CycleButton.onOffBuilder(this.battery)
                .withTooltip(value -> Tooltip.create(Component.translatable("lantea.settings.jumper_battery.hint")))
                .create(x, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT, Component.translatable("lantea.settings.jumper_battery"),
                        (button, value) -> {
                            this.battery = value;
                            this.batteryChanged = true;
                        }));
        // The battery is a world-side setting, so it is locked like the others when not settable.
        batteryButton.active = settable;

        // Activity can only be set once the widgets exist, which is why the gene widgets are
        // locked here rather than where they are built.
        all.active = settable;
        this.bornSlider.active = settable;
        bornDefault.active = settable;

        // y + 20 is the bottom of the last row; done() turns it into the Done button's y.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
                .bounds(x, LanteaSettingsScreen.done(this.height, y + 20), LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT)
                .build());
    }

    /** A "Default" button that runs the given reset when clicked. */
    private static Button defaultButton(int x, int y, Component description, Runnable reset) {
        // The tooltip says what the reset restores, while the label stays the same short word for
        // every Default button.
        return Button.builder(Component.translatable("lantea.settings.default"), button -> reset.run())
                .tooltip(Tooltip.create(description))
                .bounds(x, y, DEFAULT_WIDTH, 20)
                .build();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the title and headings that follow land on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title sits TITLE_ABOVE pixels above the first row.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.top - LanteaSettingsScreen.TITLE_ABOVE, 0xFFFFFF);
        graphics.drawCenteredString(this.font, Component.translatable("lantea.settings.gene"),
                this.width / 2, this.geneTop, 0xFFFFFF);
        this.outpost.heading(graphics);
        this.praclarush.heading(graphics);
        graphics.drawCenteredString(this.font, Component.translatable("lantea.settings.jumper"),
                this.width / 2, this.jumperTop, 0xFFFFFF);
    }

    /** Saves the changed settings to the config this screen edits. */
    @Override
    public void removed() {
        // Only NEW_WORLDS and THIS_WORLD are saved; any other place, such as SERVER, writes
        // nothing.
        if (this.where == SettingsPlace.NEW_WORLDS) {
            if (this.geneChanged) {
                // The toggle and the born percent are saved together, even when only one of them
                // changed.
                LanteaConfig.setDefaultGene(this.everyone, this.born);
            }
            if (this.outpost.changed) {
                LanteaConfig.setDefaultOutpostZpmEntropy(this.outpost.least, this.outpost.most);
            }
            if (this.praclarush.changed) {
                LanteaConfig.setDefaultPraclarushZpmEntropy(this.praclarush.least, this.praclarush.most);
            }
            if (this.batteryChanged) {
                LanteaConfig.setDefaultJumperBattery(this.battery);
            }
        } else if (this.where == SettingsPlace.THIS_WORLD) {
            if (this.geneChanged) {
                LanteaConfig.setGene(this.everyone, this.born);
            }
            if (this.outpost.changed) {
                LanteaConfig.setOutpostZpmEntropy(this.outpost.least, this.outpost.most);
            }
            if (this.praclarush.changed) {
                LanteaConfig.setPraclarushZpmEntropy(this.praclarush.least, this.praclarush.most);
            }
            if (this.batteryChanged) {
                LanteaConfig.setJumperBattery(this.battery);
            }
        }
        // Flags are cleared so that a later removed() on this same instance writes only edits made
        // after this save.
        this.geneChanged = false;
        this.outpost.changed = false;
        this.praclarush.changed = false;
        this.batteryChanged = false;
    }

    @Override
    public void onClose() {
        // Replacing the screen makes the game call removed() on this one, and that is where the
        // settings are saved.
        this.minecraft.setScreen(this.parent);
    }

    /** Percentages carry tenths; a whole one drops its decimal point, there is no "100.0" in these screens. */
    private static String shown(double percent) {
        // Rounds to tenths first, so 99.13 becomes 99.1 and 19.96 becomes 20.0.
        double tenths = Math.round(percent * 10.0) / 10.0;
        // 99.1 is not a whole number and prints as "99.1"; 20.0 is whole, so it prints as "20".
        return tenths == Math.rint(tenths) ? Long.toString(Math.round(tenths)) : Double.toString(tenths);
    }

    /**
     * A least/most pair of percentage sliders, each with a step button, plus a button that resets both.
     */
    private final class Range {

        /**
         * Prefix for the heading key and for the .from, .to, .hint and .reset keys built from it.
         */
        private final String key;
        private final double defaultLeast;
        private final double defaultMost;

        /**
         * Current ends of the range in percent; moved() keeps least at or below most.
         */
        private double least;
        private double most;

        private Slider leastSlider;
        private Slider mostSlider;
        private int headingTop;

        /**
         * Set by any slider move, step or reset; removed() reads it and then clears it.
         */
        private boolean changed;

        Range(String key, double defaultLeast, double defaultMost) {
            this.key = key;
            this.defaultLeast = defaultLeast;
            this.defaultMost = defaultMost;
            this.least = defaultLeast;
            this.most = defaultMost;
        }

        /**
         * Takes index 0 as least and index 1 as most; the order is not checked here.
         */
        void read(double[] range) {
            this.least = range[0];
            this.most = range[1];
        }

        void place(int x, int y, boolean settable) {
            this.headingTop = y - 12;

            // With x = 0 the widgets sit as follows: least step at -22, least slider at 0–78, most
            // step at 82, most slider at 104–182, reset at 186.
            int sliders = 78;
            int mostX = x + sliders + 4 + STEP_WIDTH;
            // Both sliders snap to tenths and share moved(), which tells them apart by identity.
            this.leastSlider = AncientsSettingsScreen.this.addRenderableWidget(new Slider(x, y, sliders,
                    this.least, 0.1, percent -> Component.translatable(this.key + ".from", shown(percent)),
                    this.key + ".hint", this::moved));
            this.mostSlider = AncientsSettingsScreen.this.addRenderableWidget(new Slider(mostX, y, sliders,
                    this.most, 0.1, percent -> Component.translatable(this.key + ".to", shown(percent)),
                    this.key + ".hint", this::moved));

            // Step buttons left of each slider: the left half steps down, the right half steps up.
            StepButton leastStep = AncientsSettingsScreen.this.addRenderableWidget(
                    new StepButton(x - STEP_WIDTH, y, this.leastSlider));
            leastStep.active = settable;
            StepButton mostStep = AncientsSettingsScreen.this.addRenderableWidget(
                    new StepButton(mostX - STEP_WIDTH, y, this.mostSlider));
            mostStep.active = settable;

            Button reset = AncientsSettingsScreen.this.addRenderableWidget(defaultButton(
                    mostX + sliders + 4, y,
                    Component.translatable(this.key + ".reset", shown(this.defaultLeast), shown(this.defaultMost)),
                    () -> {
                        this.least = this.defaultLeast;
                        this.most = this.defaultMost;
                        // show() does not report back through moved(), so neither slider's
                        // clamping runs; the defaults are written to both directly and changed is
                        // set by hand.
                        this.leastSlider.show(this.least);
                        this.mostSlider.show(this.most);
                        this.changed = true;
                    }));

            this.leastSlider.active = settable;
            this.mostSlider.active = settable;
            reset.active = settable;
        }

        void heading(GuiGraphics graphics) {
            // Centred on the screen, 12 pixels above the sliders.
            graphics.drawCenteredString(AncientsSettingsScreen.this.font,
                    Component.translatable(this.key), AncientsSettingsScreen.this.width / 2, this.headingTop, 0xFFFFFF);
        }

        private void moved(Slider slider) {
            // Crossing the other end pulls it along, so least never exceeds most.
            if (slider == this.leastSlider) {
                // For example, with most at 99.4 and least dragged to 99.6, most is pulled up to
                // 99.6 and its slider is moved to match.
                this.least = slider.percent();
                if (this.least > this.most) {
                    this.most = this.least;
                    this.mostSlider.show(this.most);
                }
            } else {
                this.most = slider.percent();
                if (this.most < this.least) {
                    this.least = this.most;
                    this.leastSlider.show(this.least);
                }
            }
            this.changed = true;
        }
    }

    /**
     * A button split in two halves: clicking the left one steps the slider down, the right one steps it up.
     * Only the hovered half is drawn highlighted.
     */
    private static final class StepButton extends Button {

        /**
         * Slider this button nudges; it is not owned, only referred to.
         */
        private final Slider slider;

        StepButton(int x, int y, Slider slider) {
            // The "<>" message is used for narration only, since renderString draws the marks
            // itself; the press action is empty because onClick does the work.
            super(x, y, STEP_WIDTH, 20, Component.literal("<>"), button -> { }, DEFAULT_NARRATION);
            this.slider = slider;
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // With x = 100 and width 22, middle is 111: a click at 105 steps down, one at 111 or
            // beyond steps up.
            this.slider.nudge(mouseX < middle() ? -1 : 1);
        }

        private int middle() {
            // Integer division, so for an odd width the right half gets the extra pixel.
            return this.getX() + this.getWidth() / 2;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Only an active, hovered button lights a half, and the side comes from where the
            // mouse is.
            boolean over = this.active && this.isHovered();
            boolean left = mouseX < middle();
            // Alpha is applied here so the sprite halves fade with the widget.
            graphics.setColor(1.0F, 1.0F, 1.0F, this.alpha);
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();

            // The two scissored draws together cover the whole button; each one picks its own
            // highlighted or plain sprite.
            half(graphics, this.getX(), middle(), over && left);
            half(graphics, middle(), this.getX() + this.getWidth(), over && !left);

            // The colour is reset to opaque white so that later drawing is not tinted by this
            // button's alpha.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            // The widget alpha goes into the colour's top byte, so the marks fade with the sprite.
            this.renderString(graphics, Minecraft.getInstance().font, this.getFGColor() | Mth.ceil(this.alpha * 255.0F) << 24);
        }

        /** Draws the button sprite clipped to one half, highlighted when lit. */
        private void half(GuiGraphics graphics, int from, int to, boolean lit) {
            // The full sprite is drawn across the whole button, but the scissor clips it to one
            // half, so the borders of both halves line up.
            graphics.enableScissor(from, this.getY(), to, this.getY() + this.getHeight());
            graphics.blitSprite(SPRITES.get(this.active, lit), this.getX(), this.getY(), this.getWidth(), this.getHeight());
            graphics.disableScissor();
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            // For width 22: face = 8, the left face starts at x + 2, the groove sits at x + 10 and
            // x + 11, and the right face runs from x + 12 to x + 20.
            int face = (this.getWidth() - 6) / 2;
            int leftFace = this.getX() + 2;
            int groove = leftFace + face;
            int bottom = this.getY() + this.getHeight() - 3;
            // A groove between the two halves: a dark line beside a light one.
            graphics.fill(groove, this.getY() + 3, groove + 1, bottom, 0xFF202020);
            graphics.fill(groove + 1, this.getY() + 3, groove + 2, bottom, 0x30FFFFFF);

            // Centres text 8 pixels tall: for height 20, textY = y + 6.
            int textY = this.getY() + (this.getHeight() - 8) / 2;
            mark(graphics, font, "<", leftFace, face, textY, color);
            mark(graphics, font, ">", groove + 2, face, textY, color);
        }

        private static void mark(GuiGraphics graphics, Font font, String mark, int from, int face, int y, int color) {
            // One is taken off the font width before centring the mark in its face.
            int pixels = font.width(mark) - 1;
            graphics.drawString(font, mark, from + (face - pixels) / 2, y, color);
        }
    }

    /** A percentage slider snapped to its step, which the arrow keys also move by one step. */
    private static final class Slider extends AbstractSliderButton {

        /**
         * Step size in percent; the constructor callers pass 1.0 or 0.1.
         */
        private final double step;
        private final DoubleFunction<Component> label;
        private final Consumer<Slider> moved;

        Slider(int x, int y, int width, double percent, double step, DoubleFunction<Component> label,
                String hint, Consumer<Slider> moved) {
            // The base slider stores its position as a fraction from 0 to 1, so the percent is
            // divided by 100.
            super(x, y, width, 20, CommonComponents.EMPTY, percent / 100.0);
            this.step = step;
            this.label = label;
            this.moved = moved;
            this.setTooltip(Tooltip.create(Component.translatable(hint)));
            // Called after the label field is assigned, since updateMessage uses it.
            this.updateMessage();
        }

        double percent() {
            // Snap to the nearest step, kept within 0 to 100.
            double steps = Math.round(1 / this.step);
            // With step 0.1, steps is 10; a value of 0.99137 gives round(991.37) / 10 = 99.1.
            return Math.max(0.0, Math.min(100.0, Math.round(this.value * 100.0 * steps) / steps));
        }

        void show(double percent) {
            // Sets the position without calling applyValue, so no moved callback fires.
            this.value = percent / 100.0;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label always shows the snapped percent, not the raw position.
            this.setMessage(this.label.apply(percent()));
        }

        @Override
        protected void applyValue() {
            // The base slider calls this when the user changes the value; it is forwarded to the
            // owner's callback.
            this.moved.accept(this);
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Only Left and Right are taken over; any other key gets the base slider handling.
            if (keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT) {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
            nudge(keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1);
            return true;
        }

        /** Moves the slider by the given number of steps and reports the new value. */
        void nudge(int steps) {
            // From 99.4 with step 0.1 this shows 99.5, clamped to 0–100; any floating-point rest
            // is removed when percent() snaps it.
            this.show(Math.max(0.0, Math.min(100.0, this.percent() + steps * this.step)));
            // Reports the move through the same callback as a drag, so range clamping and changed
            // flags still apply.
            this.applyValue();
        }
    }
}
