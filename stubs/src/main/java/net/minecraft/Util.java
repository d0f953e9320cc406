// Part of the stand-in for the game.
package net.minecraft;

import net.minecraft.util.RandomSource;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final AtomicInteger WORKER = new AtomicInteger(1);
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), r -> {
        Thread t = new Thread(r, "Worker-Main-" + WORKER.getAndIncrement());
        t.setDaemon(true);
        return t;
    });
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker-" + WORKER.getAndIncrement());
        t.setDaemon(true);
        return t;
    });
    public static volatile java.util.function.LongSupplier timeSource = System::nanoTime;

    public static long getMillis() { return getNanos() / 1_000_000L; }
    public static long getNanos() { return timeSource.getAsLong(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static ExecutorService ioPool() { return IO; }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }

    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> function) {
        Map<List<Object>, R> cache = new ConcurrentHashMap<>();
        // List.of rejects null, so a null argument throws NullPointerException in this stub, while
        // the game's memoize keys its cache on a pair that accepts null.
        return (a, b) -> cache.computeIfAbsent(List.of(a, b), k -> function.apply(a, b));
    }

    public static <T> T make(Supplier<T> supplier) { return supplier.get(); }
    public static <T> T make(T object, Consumer<? super T> initializer) { initializer.accept(object); return object; }
    public static <T> T getRandom(List<T> list, RandomSource random) { return list.get(random.nextInt(list.size())); }
    public static <T> T getRandom(T[] array, RandomSource random) { return array[random.nextInt(array.length)]; }
    public static int getRandom(int[] array, RandomSource random) { return array[random.nextInt(array.length)]; }
    public static String makeDescriptionId(String type, @javax.annotation.Nullable net.minecraft.resources.ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
