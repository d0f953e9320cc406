/*
 * Exposes the fix's per-stack item id, its tag and moveTagToComponent to
 * ItemStackComponentizationFixMixin, which casts the stack data to this interface.
 */
package io.github.branelia.lantea.mixin;

import com.mojang.serialization.Dynamic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Private state of the fix's {@code ItemStackData}, read by name. */
@Mixin(targets = "net.minecraft.util.datafix.fixes.ItemStackComponentizationFix$ItemStackData")
public interface ItemStackDataAccessor {

    @Accessor("item")
    String lantea$item();

    @Accessor("tag")
    Dynamic<?> lantea$tag();

    /**
     * Writes the same field the getter above reads.
     */
    @Accessor("tag")
    void lantea$setTag(Dynamic<?> tag);

    @Invoker("moveTagToComponent")
    void lantea$moveTagToComponent(String key, String component);
}
