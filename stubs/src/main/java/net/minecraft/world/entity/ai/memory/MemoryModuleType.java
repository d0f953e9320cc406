// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");

    private final String name;

    /**
     * In the game this constructor takes a codec.
     */
    public MemoryModuleType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
