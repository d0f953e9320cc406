// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/** A tree of typed config values with defaults, ranges and comments, read from and written to a TOML file. */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments;
    private volatile ILoadedConfig loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments) {
        this.values = List.copyOf(values);
        this.levelComments = Map.copyOf(levelComments);
        this.values.forEach(value -> value.spec = this);
    }

    public boolean isLoaded() { return loaded != null; }

    @Override
    public boolean isEmpty() { return values.isEmpty(); }

    public List<ConfigValue<?>> getValues() { return values; }

    public String getLevelComment(List<String> path) { return levelComments.get(path); }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            if (!value.test(config.get(value.path))) return false;
        }
        return true;
    }

    @Override
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (Map.Entry<List<String>, String> level : levelComments.entrySet()) {
            if (!Objects.equals(config.getComment(level.getKey()), level.getValue())) {
                if (!(config.get(level.getKey()) instanceof Config)) config.set(level.getKey(), config.createSubConfig());
                config.setComment(level.getKey(), level.getValue());
                changed = true;
            }
        }
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (!value.test(raw)) {
                // Writes the default back for every failed entry. For example, 150 in an int value
                // ranged 0 to 100 becomes the default. NeoForge instead clamps an out-of-range
                // number to the nearest bound, so 150 would become 100.
                config.set(value.path, value.corrected(raw));
                changed = true;
            }
            String comment = value.fileComment();
            if (!Objects.equals(config.getComment(value.path), comment)) {
                config.setComment(value.path, comment);
                changed = true;
            }
        }
        // Only adds or rewrites the spec's own entries and comments, so keys in the file that no
        // value defines are kept. NeoForge's correction removes such entries.
        return changed;
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loaded = config;
        values.forEach(ConfigValue::clearCache);
    }

    public void save() {
        ILoadedConfig config = loaded;
        if (config != null) config.save();
    }

    /** Collects the values and the sections (push/pop) of a spec. */
    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();
        private boolean worldRestart;

        public Builder() {
        }

        public Builder comment(String comment) {
            this.comment.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            this.comment.addAll(Arrays.asList(comment));
            return this;
        }

        /**
         * Takes the translation key and ignores it in this stub, while NeoForge's builder keeps
         * the key for the next value or section so a config screen can label it.
         */
        public Builder translation(String key) { return this; }

        public Builder worldRestart() {
            worldRestart = true;
            return this;
        }

        /**
         * Sets the same world-restart flag as worldRestart() in this stub, so a value marked this
         * way also answers true from needsWorldRestart(). NeoForge records a game restart as a
         * separate restart type.
         */
        public Builder gameRestart() { return worldRestart(); }

        public Builder push(String path) { return push(split(path)); }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (!comment.isEmpty()) {
                levelComments.put(List.copyOf(currentPath), String.join("\n", comment));
                comment.clear();
            }
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " levels when only " + currentPath.size() + " exist");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Class<?> clazz = defaultValue.getClass();
            return define(path, () -> defaultValue, o -> o != null && clazz.isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(split(path), () -> defaultValue, validator);
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return define(split(path), defaultSupplier, validator);
        }

        public <T> ConfigValue<T> define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultSupplier, validator, takeComment(null)));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(split(path)), () -> defaultValue, takeComment(null)));
        }

        public BooleanValue define(String path, Supplier<Boolean> defaultSupplier) {
            return add(new BooleanValue(fullPath(split(path)), defaultSupplier, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(split(path)), () -> defaultValue, min, max, takeComment(range(min, max))));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(split(path)), () -> defaultValue, min, max, takeComment(range(min, max))));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(split(path)), () -> defaultValue, min, max, takeComment(range(min, max))));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, newElementSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, () -> null, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // Accepts an empty list exactly as defineList does here, because this stub's list
            // validator sets no size limit. In NeoForge, defineList requires at least one element
            // and only defineListAllowEmpty allows an empty list.
            return defineList(path, defaultValue, newElementSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(fullPath(path), defaultSupplier, validator, takeComment(null)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return defineEnum(path, defaultValue, defaultValue.getDeclaringClass().getEnumConstants());
        }

        @SafeVarargs
        public final <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, V... acceptable) {
            List<V> allowed = Arrays.asList(acceptable);
            String note = "Allowed Values: " + String.join(", ", allowed.stream().map(Enum::name).toList());
            return add(new EnumValue<>(fullPath(split(path)), () -> defaultValue, defaultValue.getDeclaringClass(), allowed, takeComment(note)));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Missing pop() for " + currentPath);
            return new ModConfigSpec(values, levelComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.worldRestart = worldRestart;
            worldRestart = false;
            values.add(value);
            return value;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return List.copyOf(full);
        }

        private String takeComment(String note) {
            List<String> lines = new ArrayList<>(comment);
            comment.clear();
            if (note != null) lines.add(note);
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        private static String range(Object min, Object max) { return "Range: " + min + " ~ " + max; }

        private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }
    }

    /** One entry of the config: its path, default and check; get/set read and write the loaded file. */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final String comment;
        boolean worldRestart;
        ModConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, String comment) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
        }

        public List<String> getPath() { return Collections.unmodifiableList(path); }

        public T getDefault() { return defaultSupplier.get(); }

        public ModConfigSpec getSpec() { return spec; }

        public String getComment() { return comment; }

        public boolean needsWorldRestart() { return worldRestart; }

        @Override
        public T get() {
            T value = cached;
            if (value == null) {
                Object raw = config().get(path);
                value = raw == null || !test(raw) ? getDefault() : convert(raw);
                cached = value;
            }
            return value;
        }

        /**
         * Returns the cached value through get() in this stub. NeoForge's getRaw reads the loaded
         * config directly on each call, without the cache.
         */
        public T getRaw() { return get(); }

        public void set(T value) {
            config().set(path, toFile(value));
            cached = null;
        }

        public void save() {
            if (spec == null || spec.loaded == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
            spec.loaded.save();
        }

        public void clearCache() { cached = null; }

        boolean test(Object raw) { return raw != null && validator.test(raw); }

        /** What a missing or invalid entry is replaced with in the file. */
        Object corrected(Object raw) { return toFile(getDefault()); }

        String fileComment() { return comment; }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        Object toFile(T value) { return value; }

        private CommentedConfig config() {
            if (spec == null || spec.loaded == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return spec.loaded.config();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier, String comment) {
            super(path, defaultSupplier, o -> o instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(o)) || "false".equalsIgnoreCase(String.valueOf(o)), comment);
        }

        public boolean getAsBoolean() { return get(); }

        @Override
        Boolean convert(Object raw) { return raw instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(raw)); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, int min, int max, String comment) {
            super(path, defaultSupplier, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max, comment);
        }

        public int getAsInt() { return get(); }

        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Supplier<Long> defaultSupplier, long min, long max, String comment) {
            super(path, defaultSupplier, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max, comment);
        }

        public long getAsLong() { return get(); }

        @Override
        Long convert(Object raw) { return ((Number) raw).longValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier, double min, double max, String comment) {
            super(path, defaultSupplier, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, comment);
        }

        public double getAsDouble() { return get(); }

        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, Supplier<T> defaultSupplier, Class<T> clazz, List<T> allowed, String comment) {
            super(path, defaultSupplier, o -> allowed.stream().anyMatch(v -> v == o || v.name().equalsIgnoreCase(String.valueOf(o))), comment);
            this.clazz = clazz;
        }

        @Override
        T convert(Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            for (T constant : clazz.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(String.valueOf(raw))) return constant;
            }
            return getDefault();
        }

        @Override
        Object toFile(T value) { return value.name(); }
    }
}
