// Part of the stand-in for the game.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public class References {
    /**
     * Only a few type references are constants in this stub, unlike the game's References, which
     * declares one for each data type the fixer knows, such as hotbar, options and stats.
     */
    public static final DSL.TypeReference LEVEL = reference("level");
    public static final DSL.TypeReference PLAYER = reference("player");
    public static final DSL.TypeReference CHUNK = reference("chunk");
    public static final DSL.TypeReference BLOCK_ENTITY = reference("block_entity");
    public static final DSL.TypeReference ENTITY = reference("entity");
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");
    public static final DSL.TypeReference BLOCK_STATE = reference("block_state");
    public static final DSL.TypeReference DATA_COMPONENTS = reference("data_components");
    public static final DSL.TypeReference SAVED_DATA_COMMAND_STORAGE = reference("saved_data/command_storage");

    public static DSL.TypeReference reference(String name) {
        return new DSL.TypeReference() {
            @Override public String typeName() { return name; }
            @Override public String toString() { return "@" + name; }
        };
    }
}
