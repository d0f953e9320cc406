// Part of the stand-in for the NeoForge loader: the class loader the game runs in, applying the mods' mixins as classes load.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;

/**
 * Defines the game's, the loader's, the other mods' and the mod's classes itself (those of the stand-in's jar and of
 * class folders), each passed through the Mixin transformer first; the JDK, the served libraries and this loader with
 * its Mixin service stay with the parent, so there is one copy of each class. The start re-enters itself in one
 * ({@link #runInside}); the tests' JVM takes it as its system class loader ({@code -Djava.system.class.loader}), a
 * client start, as the tests' start is single player. Mixin starts when the first class is defined, before anything
 * can load a mixin's target.
 */
public final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final String standInJar = "jar:" + MixinClassLoader.class.getProtectionDomain().getCodeSource().getLocation() + "!/";
    private final boolean client;
    private volatile IMixinTransformer transformer;

    public MixinClassLoader(ClassLoader parent) {
        this(parent, true);
    }

    private MixinClassLoader(ClassLoader parent, boolean client) {
        super(parent);
        this.client = client;
    }

    /** Runs {@code main} of the class again, loaded by a new loader of this kind (a client start when asked). */
    public static void runInside(boolean client, String mainClass, String[] args) throws Exception {
        MixinClassLoader loader = new MixinClassLoader(MixinClassLoader.class.getClassLoader(), client);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw (Error) e.getCause();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL url = name.startsWith("java.") || name.startsWith(MixinClassLoader.class.getName())
                || name.startsWith(StandInMixinService.class.getName()) ? null : getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || !(url.getProtocol().equals("file") || url.toString().startsWith(standInJar))) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = transformer().transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                } catch (IllegalClassLoadError e) {
                    throw new ClassNotFoundException(name, e); // a mixin is applied to its target, never loaded itself
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private IMixinTransformer transformer() {
        if (transformer == null) {
            synchronized (this) {
                if (transformer == null) transformer = StandInMixinService.start(this, client);
            }
        }
        return transformer;
    }

    /** Whether a class of this name has been loaded through this loader. */
    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }
}
