package io.github.branelia.lantea.server.pxy887;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Hunting in the pxy887 dimension.
 *
 * <p>Foxes and untamed wolves there are kept from choosing other animals as prey, by refusing the
 * target choice ({@link LivingChangeTargetEvent}). No other species is touched, and every other
 * dimension keeps its own behaviour.
 */
public final class Pxy887Hunting {

    private Pxy887Hunting() {}

    /** The rule, as the event wants it: cancel a hunter's targeting of an animal in pxy887. */
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity entity = event.getEntity();

        // Tamed wolves are left alone; any fox counts as a hunter.
        boolean hunter = entity instanceof Fox || (entity instanceof Wolf wolf && !wolf.isTame());

        // Only the server-side choice is refused, and only inside pxy887.
        boolean elsewhere = entity.level().isClientSide()
                || !entity.level().dimension().equals(SalishVillage.PXY887);

        // A null target is not an Animal, so dropping a target is never refused.
        boolean chasingAnimal = event.getNewAboutToBeSetTarget() instanceof Animal;

        if (!hunter || elsewhere || !chasingAnimal) {
            return;
        }

        event.setCanceled(true);
    }
}
