// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLConfig;
import net.neoforged.fml.loading.FMLPaths;

/** A config file a mod registered: its type, spec and file name, and the TOML file while loaded. */
public class ModConfig {
    private static final List<ModConfig> ALL = new CopyOnWriteArrayList<>();

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedFileConfig loaded;
    private Written read;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public static void track(ModConfig config) { ALL.add(config); }

    /** Every config registered so far, in registration order. */
    public static List<ModConfig> all() { return List.copyOf(ALL); }

    public static List<ModConfig> ofType(Type type) {
        List<ModConfig> list = new ArrayList<>();
        for (ModConfig config : ALL) {
            if (config.type == type) list.add(config);
        }
        return list;
    }

    /** Loads every registered config of the type from the folder (the loader: common and client at start-up, server per world). */
    public static void loadConfigs(Type type, Path directory) {
        for (ModConfig config : ofType(type)) config.load(directory);
    }

    /**
     * The loader's file watcher, checked each server tick: every loaded config whose file changed on disk since it was
     * last read (by anyone, its own saves too) is read again.
     */
    public static void reloadChanged() {
        for (ModConfig config : ALL) {
            Written now = config.modified();
            if (now != null && !now.equals(config.read)) config.reload();
        }
    }

    /** Unloads every loaded config of the type (the loader: server configs when the server stops). */
    public static void unloadConfigs(Type type) {
        for (ModConfig config : ofType(type)) if (config.isLoaded()) config.unload();
    }

    public Type getType() { return type; }

    public IConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public ModContainer getContainer() { return container; }

    public String getFileName() { return fileName; }

    public boolean isLoaded() { return loaded != null; }

    public Path getFullPath() { return loaded == null ? null : loaded.getNioPath(); }

    /** Reads (or creates) the file in the folder, corrects it against the spec and posts Loading. */
    public void load(Path directory) {
        Path file = directory.resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
            if (type == Type.SERVER && !Files.exists(file)) {
                Path defaults = FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath()).resolve(fileName);
                if (Files.exists(defaults)) Files.copy(defaults, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        config.load();
        if (spec.correct(config)) config.save();
        loaded = config;
        read = modified();
        spec.acceptConfig(loadedConfig());
        post(new ModConfigEvent.Loading(this));
    }

    /** Reads the file again (after it changed on disk) and posts Reloading. */
    public void reload() {
        if (loaded == null) return;
        loaded.load();
        if (spec.correct(loaded)) loaded.save();
        read = modified();
        spec.acceptConfig(loadedConfig());
        post(new ModConfigEvent.Reloading(this));
    }

    public void save() {
        if (loaded != null) loaded.save();
    }

    /** Posts Unloading, then forgets the file. */
    public void unload() {
        if (loaded == null) return;
        post(new ModConfigEvent.Unloading(this));
        loaded.save();
        loaded.close();
        loaded = null;
        spec.acceptConfig(null);
    }

    /** When the loaded file was last written and its size then; null when nothing is loaded or the file is gone. */
    private Written modified() {
        CommentedFileConfig file = loaded;
        if (file == null) return null;
        try {
            BasicFileAttributes attributes = Files.readAttributes(file.getNioPath(), BasicFileAttributes.class);
            return new Written(attributes.lastModifiedTime(), attributes.size());
        } catch (IOException e) {
            return null;
        }
    }

    private record Written(FileTime time, long size) {}

    private IConfigSpec.ILoadedConfig loadedConfig() {
        CommentedFileConfig file = loaded;
        return new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() { return file; }

            @Override
            public void save() { file.save(); }
        };
    }

    private void post(ModConfigEvent event) {
        if (container.getEventBus() != null) container.getEventBus().post(event);
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
}
