/*
 * Rewrites old item stack data at the head of the vanilla componentization fix, before the fix
 * converts the stack. A patchouli guide book whose book entry is lantea:guide has that entry moved
 * into a component of the same name. Mapped Lantea items get a block entity id added to
 * BlockEntityTag when it has none. The fix's private ItemStackData is read and written through
 * ItemStackDataAccessor.
 */
package io.github.branelia.lantea.mixin;

import com.mojang.serialization.Dynamic;

import java.util.Map;

import net.minecraft.util.datafix.fixes.ItemStackComponentizationFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStackComponentizationFix.class)
public abstract class ItemStackComponentizationFixMixin {

    /** Item id to the block entity id written into its block entity tag when missing. */
    private static final Map<String, String> LANTEA$BLOCK_ENTITIES = Map.of(
            "lantea:naquadah_generator_mk1", "lantea:naquadah_generator",
            "lantea:naquadah_generator_mk2", "lantea:naquadah_generator",
            "lantea:control_chair", "lantea:control_chair");

    private static final String LANTEA$PATCHOULI_BOOK = "patchouli:book";

    @Inject(method = "fixItemStack", at = @At("HEAD"))
    private static void lantea$blockEntityId(@Coerce Object data, Dynamic<?> stack, CallbackInfo ci) {
        ItemStackDataAccessor item = (ItemStackDataAccessor) data;

        // The tag is null-checked first; asString("") gives an empty string when the entry is
        // missing or not a string, so such books fail the match and are left alone.
        if ("patchouli:guide_book".equals(item.lantea$item()) && item.lantea$tag() != null
                && "lantea:guide".equals(item.lantea$tag().get(LANTEA$PATCHOULI_BOOK).asString(""))) {
            // Both the tag key and the component use the name patchouli:book.
            item.lantea$moveTagToComponent(LANTEA$PATCHOULI_BOOK, LANTEA$PATCHOULI_BOOK);
        }

        // Items outside the map give null and are skipped; for example
        // lantea:naquadah_generator_mk2 maps to lantea:naquadah_generator.
        String id = LANTEA$BLOCK_ENTITIES.get(item.lantea$item());
        // A stack without a tag has no BlockEntityTag to patch.
        if (id != null && item.lantea$tag() != null) {
            item.lantea$setTag(lantea$withId(item.lantea$tag(), id));
        }
    }

    /** Sets the id of the tag's BlockEntityTag if it has none; otherwise returns the tag unchanged. */
    private static <T> Dynamic<T> lantea$withId(Dynamic<T> tag, String id) {
        // The original tag comes back when BlockEntityTag is missing or already has an id. For
        // example, with lantea:control_chair, {BlockEntityTag:{}} becomes
        // {BlockEntityTag:{id:"lantea:control_chair"}}.
        return tag.get("BlockEntityTag").result()
                .filter(entityTag -> entityTag.get("id").result().isEmpty())
                .map(entityTag -> tag.set("BlockEntityTag", entityTag.set("id", tag.createString(id))))
                .orElse(tag);
    }
}
