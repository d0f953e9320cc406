package io.github.branelia.lantea.client;

import java.lang.reflect.Field;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Click an advancement to put the text its description's copy click event carries on the
 * clipboard.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class AdvancementCopy {

    /** What the widget under the cursor would copy, read when it was drawn. */
    private static String hovered;

    /**
     * The first field of type DisplayInfo in AdvancementWidget. It is cached once found; while it
     * is not found, the search repeats on every call.
     */
    private static Field display;

    private AdvancementCopy() {
    }

    /**
     * Called for a hovered widget: remembers what its description's click event would copy.
     */
    public static void hovered(AdvancementWidget widget) {
        // When reflection gives nothing, hovered is cleared, so a click copies nothing.
        DisplayInfo info = displayOf(widget);
        ClickEvent click = info == null ? null
                : info.getDescription().getStyle().getClickEvent();
        // Any other click action, or none, clears hovered rather than keeping an earlier card's
        // text.
        hovered = click != null && click.getAction() == ClickEvent.Action.COPY_TO_CLIPBOARD
                ? click.getValue() : null;
    }

    /**
     * Forgets the hovered widget before each frame, so a click only copies a card hovered in the
     * latest frame.
     */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        if (event.getScreen() instanceof AdvancementsScreen) {
            // Cleared before the frame draws. A card hovered in this frame sets it again through
            // hovered(widget).
            hovered = null;
        }
    }

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Left button only. The event is not cancelled, so the screen still handles the click as
        // usual.
        if (!(event.getScreen() instanceof AdvancementsScreen) || event.getButton() != 0
                || hovered == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.keyboardHandler.setClipboard(hovered);
        // A click that made no sound would read as one that did nothing.
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * The one {@link DisplayInfo} a widget holds, read by reflection. Found by type rather than by
     * name, and cached once found.
     */
    private static DisplayInfo displayOf(AdvancementWidget widget) {
        try {
            if (display == null) {
                for (Field field : AdvancementWidget.class.getDeclaredFields()) {
                    if (field.getType() == DisplayInfo.class) {
                        field.setAccessible(true);
                        display = field;
                        break;
                    }
                }
            }
            // Any reflection failure reads as no display, never as an exception out of the draw.
            return display == null ? null : (DisplayInfo) display.get(widget);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
