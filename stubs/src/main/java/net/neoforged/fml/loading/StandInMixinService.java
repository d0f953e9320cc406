// Part of the stand-in for the NeoForge loader: the Mixin service its class loader applies the mods' mixins through.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Mixin's view of {@link MixinClassLoader}: class bytes and resources come from its parent, classes from the loader
 * itself. Found by Mixin through {@code META-INF/services}, as is {@link Properties}, its global properties.
 */
public final class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    private static MixinClassLoader loader;
    private static IMixinTransformer transformer;
    private static IConsumer<MixinEnvironment.Phase> phases;
    private static List<org.spongepowered.asm.mixin.transformer.Config> configs = List.of();

    /** Starts Mixin for the loader with the configurations the mod file names, on the client's or the server's side. */
    static IMixinTransformer start(MixinClassLoader classLoader, boolean client) {
        loader = classLoader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        URL toml = classLoader.getResource("META-INF/neoforge.mods.toml");
        if (toml != null) {
            try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                // A mod file with no mixins entry yields an empty list, and each entry's config
                // value names one configuration to add.
                List<Config> mixins = TomlFormat.instance().createParser().parse(reader).getOrElse("mixins", List.of());
                mixins.forEach(mixin -> Mixins.addConfiguration(mixin.<String>get("config")));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + toml, e);
            }
        }
        configs = List.copyOf(Mixins.getConfigs());
        // phases and transformer are filled in by Mixin's own calls to wire and offer during
        // MixinBootstrap.init, so this call must come after init.
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        return transformer;
    }

    /**
     * Loads each target of the required configurations not loaded yet, so that all their mixins are applied now (a
     * missing target fails the start), and names the configurations with the number of classes each changes.
     */
    public static String applied() throws ClassNotFoundException {
        if (loader == null) throw new IllegalStateException("the game's classes were not loaded by " + MixinClassLoader.class.getName());
        for (org.spongepowered.asm.mixin.transformer.Config config : configs) {
            if (!config.getConfig().isRequired()) continue;
            // Loading with initialize false defines each target through the loader, which applies
            // its mixins, without running static initializers.
            for (String target : config.getConfig().getTargets()) Class.forName(target.replace('/', '.'), false, loader);
        }
        return MixinEnvironment.getDefaultEnvironment().getSide() + " side, " + configs.stream()
                .map(config -> config.getName() + " on " + config.getConfig().getTargets().size() + " classes")
                .collect(Collectors.joining(", "));
    }

    @Override public String getName() { return "stand-in loader"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    /**
     * Null here and for the audit trail: this service offers no other transformers and keeps no
     * audit trail.
     */
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        super.offer(internal);
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new Log(name);
    }

    // IClassProvider
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, StandInMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider: the bytes as they are on the class path.
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    /**
     * The runTransformers flag is ignored by every overload.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    // IClassTracker
    @Override public void registerInvalidClass(String name) { }
    @Override public boolean isClassLoaded(String name) { return loader.isLoaded(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Mixin's global properties, kept for the JVM's life. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey { }

        /**
         * Static, so the values outlive any one instance of this service; Key is a record, so two
         * keys resolved from the same name are equal.
         */
        private static final Map<IPropertyKey, Object> VALUES = new ConcurrentHashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) VALUES.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { VALUES.put(key, value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T fallback) { return (T) VALUES.getOrDefault(key, fallback); }
        @Override public String getPropertyString(IPropertyKey key, String fallback) {
            Object value = VALUES.get(key);
            return value == null ? fallback : value.toString();
        }
    }

    /** Mixin's log, written through slf4j. */
    private static final class Log extends LoggerAdapterAbstract {
        private final org.slf4j.Logger logger;

        Log(String name) {
            super(name);
            logger = LoggerFactory.getLogger(name);
        }

        private org.slf4j.event.Level level(Level level) {
            // slf4j has no FATAL level, so FATAL becomes ERROR, while Mixin's other level names
            // match slf4j's.
            return level == Level.FATAL ? org.slf4j.event.Level.ERROR : org.slf4j.event.Level.valueOf(level.name());
        }

        @Override public String getType() { return "slf4j"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public void log(Level level, String message, Object... params) { logger.atLevel(level(level)).log(message, params); }
        @Override public void log(Level level, String message, Throwable t) { logger.atLevel(level(level)).setCause(t).log(message); }
        @Override public <T extends Throwable> T throwing(T t) {
            log(Level.WARN, "Throwing " + t, t);
            return t;
        }
    }
}
