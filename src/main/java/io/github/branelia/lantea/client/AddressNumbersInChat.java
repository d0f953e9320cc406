package io.github.branelia.lantea.client;

import io.github.branelia.lantea.chat.AddressComponents;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * Takes the numbers out of address hovers in received chat when the config hides them.
 *
 * <p>The line is never rebuilt when it holds no numbered address; otherwise only the numbered
 * hovers are traded for plain ones.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class AddressNumbersInChat {

    private AddressNumbersInChat() {
    }

    @SubscribeEvent
    public static void onChat(ClientChatReceivedEvent event) {
        // With numbers shown, received chat passes through untouched.
        if (AddressComponents.numbersShown()) {
            return;
        }
        Component message = event.getMessage();
        Component shown = AddressComponents.withoutNumbers(message);
        // An identity comparison is enough: withoutNumbers returns the very same component when
        // there is nothing to strip.
        if (shown != message) {
            event.setMessage(shown);
        }
    }
}
