// Part of the stand-in for the game.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.Dynamic3CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;

/** Reads a block state written as {@code namespace:block[property=value,...]}. */
public class BlockStateParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.translatableWithFallback("argument.block.id.invalid", "Unknown block type '%s'", id));
    public static final Dynamic2CommandExceptionType ERROR_UNKNOWN_PROPERTY = new Dynamic2CommandExceptionType((block, name) -> Component.translatableWithFallback("argument.block.property.unknown", "Block %s does not have property '%s'", block, name));
    public static final Dynamic3CommandExceptionType ERROR_INVALID_VALUE = new Dynamic3CommandExceptionType((block, property, value) -> Component.translatableWithFallback("argument.block.property.invalid", "Block %s does not accept '%s' for %s property", block, value, property));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_PROPERTIES = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.block.property.unclosed", "Expected closing ] for block state properties"));
    public static final SimpleCommandExceptionType ERROR_NO_TAGS_ALLOWED = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.block.tag.disallowed", "Tags aren't allowed here, only actual blocks"));

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, @Nullable CompoundTag nbt) {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(input), allowNbt);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '#') throw ERROR_NO_TAGS_ALLOWED.createWithContext(reader);
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        Optional<? extends net.minecraft.core.Holder.Reference<Block>> holder = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, text);
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int nameStart = reader.getCursor();
                String name = reader.readString();
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(nameStart);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, text, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueStart = reader.getCursor();
                String value = reader.readString();
                state = with(text, state, property, value, properties, reader, valueStart);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); continue; }
                if (!reader.canRead() || reader.peek() != ']') throw ERROR_EXPECTED_END_OF_PROPERTIES.createWithContext(reader);
            }
            if (!reader.canRead()) throw ERROR_EXPECTED_END_OF_PROPERTIES.createWithContext(reader);
            reader.skip();
        }
        // This stub ignores allowNbt and always returns a null nbt. The game reads a trailing
        // {...} tag when allowNbt is true.
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState with(String block, BlockState state, Property<T> property, String value, Map<Property<?>, Comparable<?>> properties,
                                                             StringReader reader, int valueStart) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            reader.setCursor(valueStart);
            throw ERROR_INVALID_VALUE.createWithContext(reader, block, property.getName(), value);
        }
        // This stub accepts a property named twice, and the later value replaces the earlier one.
        // The game rejects the repeat with a duplicate-property error.
        properties.put(property, parsed.get());
        return state.setValue(property, parsed.get());
    }

    private static boolean isIdChar(char c) { return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-'; }
}
