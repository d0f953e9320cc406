/*
 * Lists the planets as on/off toggles under Milky Way and Pegasus headings, with a fixed,
 * always-on Earth entry at the top. Each init reloads the disabled set for the current
 * SettingsPlace into closed, and each toggle writes straight to that place's config and updates
 * closed. When the player's current dimension is a closed planet, a wrapped warning is drawn below
 * the list; init reserves space for it whenever the current dimension is one of the mod's planets.
 * Done returns to the parent screen.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planets;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class WorldsSettingsScreen extends Screen {

    private final Screen parent;

    private SettingsPlace where = SettingsPlace.NEW_WORLDS;
    private int top;
    private int noteTop;

    /**
     * Holds dimension ids in Planets.id form, so render can compare them directly with the current
     * level's dimension string.
     */
    private final Set<String> closed = new HashSet<>();

    private static final int GALAXY_ROW = 13;
    private int milkyWayAt;
    private int pegasusAt;

    public WorldsSettingsScreen(Screen parent) {
        super(Component.translatable("lantea.settings.worlds"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        where = SettingsPlace.of(minecraft);
        // Cleared first so entries from a previously loaded place do not carry over.
        closed.clear();
        (where == SettingsPlace.NEW_WORLDS
                ? LanteaConfig.defaultDisabledPlanets()
                : LanteaConfig.disabledPlanets())
                .forEach(p -> closed.add(Planets.id(p)));

        int left = width / 2 - 110;

        // Space for two 13-pixel headings plus a 24-pixel row for Earth and each planet, less the
        // last row's 4-pixel gap: with 5 planets, 26 + 6 * 24 - 4 = 166.
        int settings = 26 + (LanteaConfig.OWN_PLANETS.size() + 1) * 24 - 4;
        int notes = 0;
        String here = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        // Space is reserved whenever the player stands on one of these planets, not only a closed
        // one, so switching it off later shows the note without a new layout.
        if (LanteaConfig.OWN_PLANETS.stream().map(Planets::id).anyMatch(here::equals)) {
            notes += rows(Component.translatable("lantea.settings.worlds.here")) * LanteaSettingsScreen.NOTE_ROW;
        }

        top = LanteaSettingsScreen.top(height, settings, notes);
        noteTop = top + settings + LanteaSettingsScreen.NOTES_BELOW;

        milkyWayAt = top;
        int y = top + GALAXY_ROW;
        // Earth is always shown as on and is inactive; its handler does nothing, so it never
        // changes the config.
        var earth = CycleButton.onOffBuilder(true)
                .withTooltip(v -> Tooltip.create(Component.translatable("lantea.settings.worlds.earth")))
                .create(left, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.planet.earth"),
                        (button, v) -> {});
        earth.active = false;
        addRenderableWidget(earth);
        y += 24;

        // The Milky Way section takes the mod's planets that are not listed as Pegasus planets.
        for (String planet : LanteaConfig.OWN_PLANETS) {
            if (LanteaConfig.PEGASUS_PLANETS.contains(planet)) {
                continue;
            }
            y = planetButton(planet, left, y);
        }

        // Records where the Pegasus heading goes, right after the last Milky Way row.
        pegasusAt = y;
        y += GALAXY_ROW;
        for (String planet : LanteaConfig.PEGASUS_PLANETS) {
            y = planetButton(planet, left, y);
        }

        // The Done button is placed below the notes area, so it still fits when the note is shown.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left, LanteaSettingsScreen.done(height, noteTop + notes), LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT)
                .build());
    }

    private int planetButton(String planet, int left, int y) {
        // A planet starts as on unless its id is in closed.
        var button = CycleButton.onOffBuilder(!closed.contains(Planets.id(planet)))
                .create(left, y, LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.planet." + planet),
                        (b, open) -> set(planet, open));
        // Inactive on a server, where set would not write anything.
        button.active = where != SettingsPlace.SERVER;
        addRenderableWidget(button);
        // Returns the y for the next row, 24 pixels lower.
        return y + 24;
    }

    private int rows(Component note) {
        // Counts wrapped lines at NOTE_WIDTH, the same width note uses, so the reserved height
        // matches what is drawn.
        return font.split(note, LanteaSettingsScreen.NOTE_WIDTH).size();
    }

    private void set(String planet, boolean open) {
        if (where == SettingsPlace.NEW_WORLDS) {
            LanteaConfig.setDefaultPlanetOpen(planet, open);
        } else if (where == SettingsPlace.THIS_WORLD) {
            LanteaConfig.setPlanetOpen(planet, open);
        }
        // closed is updated in every place, so the note in render follows the toggle at once.
        if (open) {
            closed.remove(Planets.id(planet));
        } else {
            closed.add(Planets.id(planet));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, top - LanteaSettingsScreen.TITLE_ABOVE, 0xFFFFFF);

        // Each heading sits 11 pixels above its section's first row: for Milky Way that is top +
        // 13 - 11 = top + 2.
        graphics.drawCenteredString(font,
                Component.translatable("lantea.settings.worlds.milky_way"),
                width / 2, milkyWayAt + GALAXY_ROW - 11, 0xA0A0A0);
        graphics.drawCenteredString(font,
                Component.translatable("lantea.settings.worlds.pegasus"),
                width / 2, pegasusAt + GALAXY_ROW - 11, 0xA0A0A0);

        String here = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();
        // The warning appears only when the current dimension is one of the closed planets.
        if (closed.contains(here)) {
            note(graphics, Component.translatable("lantea.settings.worlds.here"), noteTop, 0xE0C080);
        }
    }

    private int note(GuiGraphics graphics, Component text, int y, int color) {
        // Draws each wrapped line centred, NOTE_ROW pixels apart, and returns the y below the last
        // line.
        for (FormattedCharSequence row : font.split(text, LanteaSettingsScreen.NOTE_WIDTH)) {
            graphics.drawCenteredString(font, row, width / 2, y, color);
            y += LanteaSettingsScreen.NOTE_ROW;
        }
        return y;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
