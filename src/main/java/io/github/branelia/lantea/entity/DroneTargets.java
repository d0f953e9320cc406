/*
 * Two static predicates that decide drone targets: lockable says whether an ordered target may
 * still be held, and huntable narrows that to hostile mobs for the drone's own automatic seeking,
 * applying the lockable rules last.
 */
package io.github.branelia.lantea.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/**
 * Which entities a drone may lock onto and which it hunts on its own.
 */
public final class DroneTargets {
    private DroneTargets() {
    }

    /**
     * An entity passes only if it is living, alive and not spectating, is not the commander or the
     * commander's own pet, is not a creative or allied player, and is not allied to the commander.
     */
    public static boolean lockable(Entity entity, Player commander) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive()
                || entity == commander || entity.isSpectator()) {
            return false;
        }
        if (entity instanceof OwnableEntity pet && commander.getUUID().equals(pet.getOwnerUUID())) {
            return false;
        }
        if (entity instanceof Player player && (player.isCreative() || commander.isAlliedTo(player))) {
            return false;
        }
        return !commander.isAlliedTo(entity);
    }

    /** Targets a drone picks on its own: hostiles only. */
    public static boolean huntable(Entity entity, Player commander) {
        // Villagers and golems are excluded even when they count as Enemy.
        return entity instanceof Enemy
                && !(entity instanceof AbstractVillager)
                && !(entity instanceof IronGolem)
                && !(entity instanceof SnowGolem)
                && lockable(entity, commander);
    }
}
