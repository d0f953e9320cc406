package io.github.branelia.lantea.item;

import net.minecraft.world.item.Item;

/** The ATA reagent, brewed with an empty syringe into Ancient gene therapy. */
public class AtaReagentItem extends Item {

    public AtaReagentItem(Properties properties) {
        super(properties);
    }
}
