// Part of the stand-in for the game.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", () -> new IntegerValue(3));
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = register("playersSleepingPercentage", () -> new IntegerValue(100));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        DEFAULTS.forEach((key, value) -> rules.put(key, value.get()));
    }

    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> defaultValue) {
        Key<T> key = new Key<>(id);
        DEFAULTS.put(key, defaultValue);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.get(key); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    /**
     * In this stub, a Key keeps Object identity for equals and hashCode, unlike the game, whose
     * Key compares ids, so only the registered static keys find their rule.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;

        public Key(String id) { this.id = id; }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * In this stub, the server is ignored and only the value changes, unlike the game, which
         * also runs the rule's change callback with the server; IntegerValue.set is the same.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override
        public String serialize() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }

        public void set(int value, net.minecraft.server.MinecraftServer server) { this.value = value; }

        @Override
        public String serialize() { return Integer.toString(value); }
    }
}
