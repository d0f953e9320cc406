/*
 * Edits four Wraith raid switches and a client-only dart flight switch. The raid values are loaded
 * once from the config: the defaults when editing new worlds, and the current world's values
 * otherwise. The raid toggles only change local fields and mark the screen as changed. When the
 * screen is removed, those fields are written back to the place being edited. On a server the raid
 * toggles are inactive, and nothing is written.
 */
package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.config.LanteaConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Settings for Wraith raids, plus the client's dart flight switch. */
public final class WraithSettingsScreen extends Screen {

    private static final int GROUP_GAP = 12;

    private final Screen parent;
    /**
     * Recomputed on every init; it decides both where values are read from and where removed()
     * saves them.
     */
    private SettingsPlace where = SettingsPlace.NEW_WORLDS;
    private int top;
    /**
     * Guards the one-time load, so a later init (for example after a resize) keeps toggled values
     * that are not yet saved instead of reloading them.
     */
    private boolean read;

    /**
     * Set by any raid toggle; removed() saves only when it is true.
     */
    private boolean changed;
    private boolean cullings = true;
    private boolean takesPlayers = true;
    private boolean athos = true;
    private boolean sudaria = true;

    public WraithSettingsScreen(Screen parent) {
        super(Component.translatable("lantea.settings.wraith"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        where = SettingsPlace.of(minecraft);
        if (!read) {
            // A fresh session edits the defaults for new worlds, not the values of a loaded world.
            boolean fresh = where == SettingsPlace.NEW_WORLDS;
            cullings = fresh ? LanteaConfig.defaultWraithRaids() : LanteaConfig.wraithRaids();
            takesPlayers =
                    fresh ? LanteaConfig.defaultWraithRaidsTakePlayers() : LanteaConfig.wraithRaidsTakePlayers();
            athos = fresh ? LanteaConfig.defaultWraithRaidsAthos() : LanteaConfig.wraithRaidsAthos();
            sudaria = fresh ? LanteaConfig.defaultWraithRaidsSudaria() : LanteaConfig.wraithRaidsSudaria();
            read = true;
        }

        // The column starts 110 to the left of the screen centre.
        int left = width / 2 - 110;
        top = LanteaSettingsScreen.top(height, 124, 0);
        // Raid toggles stay visible but inactive on a server, where removed() has no branch to
        // save them.
        boolean settable = where != SettingsPlace.SERVER;

        int y = top;
        // A client-side preference, so it is always settable.
        addRenderableWidget(CycleButton.onOffBuilder(LanteaClientConfig.dartRealisticFlight())
                .create(
                        left,
                        y,
                        LanteaSettingsScreen.WIDTH,
                        LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.dart_realistic_flight"),
                        (button, on) -> LanteaClientConfig.setDartRealisticFlight(on)));
        // The dart switch gets a wider 32 gap to set it apart from the raid group, whose rows are
        // 24 apart. With top = 40, the rows sit at 40, 72, 96, 120 and 144.
        y += 32;
        addRenderableWidget(CycleButton.onOffBuilder(cullings)
                .create(
                        left,
                        y,
                        LanteaSettingsScreen.WIDTH,
                        LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.wraith_cullings"),
                        (button, on) -> {
                            cullings = on;
                            changed = true;
                        }))
                .active = settable;
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(takesPlayers)
                .create(
                        left,
                        y,
                        LanteaSettingsScreen.WIDTH,
                        LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.beam_takes_players"),
                        (button, on) -> {
                            takesPlayers = on;
                            changed = true;
                        }))
                .active = settable;
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(athos)
                .create(
                        left,
                        y,
                        LanteaSettingsScreen.WIDTH,
                        LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.cullings_athos"),
                        (button, on) -> {
                            athos = on;
                            changed = true;
                        }))
                .active = settable;
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(sudaria)
                .create(
                        left,
                        y,
                        LanteaSettingsScreen.WIDTH,
                        LanteaSettingsScreen.HEIGHT,
                        Component.translatable("lantea.settings.cullings_sudaria"),
                        (button, on) -> {
                            sudaria = on;
                            changed = true;
                        }))
                .active = settable;

        // The Done button's position comes from y + 20, measured from the last raid row (164 when
        // top = 40).
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left, LanteaSettingsScreen.done(height, y + 20), LanteaSettingsScreen.WIDTH, LanteaSettingsScreen.HEIGHT)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title sits TITLE_ABOVE above top, which init sets, so it depends on init having run.
        graphics.drawCenteredString(font, title, width / 2, top - LanteaSettingsScreen.TITLE_ABOVE, 0xFFFFFF);
    }

    /** On closing, write the verdict to the place this session edits. */
    @Override
    public void removed() {
        // Writes all four raid values together, and only for NEW_WORLDS or THIS_WORLD.
        if (changed) {
            if (where == SettingsPlace.NEW_WORLDS) {
                LanteaConfig.setDefaultWraith(cullings, takesPlayers, athos, sudaria);
            } else if (where == SettingsPlace.THIS_WORLD) {
                LanteaConfig.setWraith(cullings, takesPlayers, athos, sudaria);
            }
        }
        // Cleared so that a later removal with no new edits writes nothing.
        changed = false;
    }

    @Override
    public void onClose() {
        // Minecraft.setScreen calls removed() on this screen, which saves the edits.
        minecraft.setScreen(parent);
    }
}
