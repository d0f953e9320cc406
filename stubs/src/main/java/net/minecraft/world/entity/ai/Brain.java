// Part of the stand-in for the game.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public Brain() {}

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.containsKey(type); }

    /**
     * Accepts any memory type, where the game's Brain throws when fetching an unregistered one.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) { return Optional.ofNullable((U) memories.get(type)); }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
}
