package io.github.branelia.lantea.item;

import io.github.branelia.lantea.client.lifesigns.DetectorExtensions;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * The life signs detector; its client-side behaviour comes from {@link DetectorExtensions}.
 */
public class LifeSignsDetectorItem extends Item {

    public LifeSignsDetectorItem(Properties properties) {
        super(properties);
    }

    /** Hands the client the detector's item extensions. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Every detector item receives the one shared INSTANCE, so any state it keeps is common to
        // all of them.
        consumer.accept(DetectorExtensions.INSTANCE);
    }
}
