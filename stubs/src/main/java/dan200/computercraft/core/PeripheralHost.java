// Part of the stand-in for the mod CC: Tweaked.
package dan200.computercraft.core;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A computer with peripherals attached, as CC: Tweaked would run it: calls reach a peripheral's
 * {@link LuaFunction} methods by their Lua names (arguments converted from Lua values), and the
 * events the peripherals queue wait in the computer's event queue.
 */
public final class PeripheralHost {
    private final int id;
    private final Map<String, Attachment> attached = new LinkedHashMap<>();
    private final Deque<Event> events = new ArrayDeque<>();

    public PeripheralHost(int id) {
        this.id = id;
    }

    public int id() { return id; }

    /** Attaches the peripheral under the name (a side or "stargate_0"), calling its attach. */
    public synchronized IComputerAccess attach(String name, IPeripheral peripheral) {
        detach(name);
        Attachment attachment = new Attachment(name, peripheral);
        attached.put(name, attachment);
        peripheral.attach(attachment);
        return attachment;
    }

    public synchronized void detach(String name) {
        Attachment old = attached.remove(name);
        if (old != null) {
            old.peripheral.detach(old);
            old.gone = true;
        }
    }

    public synchronized void detachAll() {
        for (String name : List.copyOf(attached.keySet())) detach(name);
    }

    public synchronized IPeripheral peripheral(String name) {
        Attachment attachment = attached.get(name);
        return attachment == null ? null : attachment.peripheral;
    }

    /** The Lua names of the peripheral's functions. */
    public static List<String> methodNames(IPeripheral peripheral) {
        return new ArrayList<>(functions(peripheral.getClass()).keySet());
    }

    /** Calls a function of the peripheral attached under the name; a {@link LuaException} is the Lua error. */
    public Object call(String name, String function, Object... args) throws LuaException {
        IPeripheral peripheral = peripheral(name);
        if (peripheral == null) throw new LuaException("No peripheral attached");
        return call(peripheral, function, args);
    }

    public static Object call(IPeripheral peripheral, String function, Object... args) throws LuaException {
        Method method = functions(peripheral.getClass()).get(function);
        if (method == null) throw new LuaException("No such method " + function);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) values[i] = argument(types[i], i < args.length ? args[i] : null, i + 1);
        try {
            // The annotation's mainThread flag is never read, so the call runs on the caller's
            // thread. CC: Tweaked runs such functions on the server's main thread instead.
            return method.invoke(peripheral, values);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LuaException lua) throw lua;
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the oldest queued event, or null when there is none. */
    public synchronized Event pollEvent() { return events.pollFirst(); }

    public synchronized List<Event> events() { return List.copyOf(events); }

    public synchronized void clearEvents() { events.clear(); }

    private synchronized void queue(String event, Object[] args) { events.addLast(new Event(event, List.of(copy(args)))); }

    private static Object[] copy(Object[] args) {
        Object[] out = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < out.length; i++) out[i] = args[i] == null ? Nil.NIL : args[i];
        return out;
    }

    private static Map<String, Method> functions(Class<?> type) {
        Map<String, Method> out = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            LuaFunction function = method.getAnnotation(LuaFunction.class);
            if (function == null || Modifier.isStatic(method.getModifiers())) continue;
            method.setAccessible(true);
            if (function.value().length == 0) out.put(method.getName(), method);
            for (String alias : function.value()) out.put(alias, method);
        }
        return out;
    }

    private static Object argument(Class<?> type, Object value, int index) throws LuaException {
        if (type == Object.class) return value;
        if (type == String.class) {
            if (value instanceof String s) return s;
            throw bad(index, "string", value);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean b) return b;
            throw bad(index, "boolean", value);
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            if (!(value instanceof Number n)) throw bad(index, "number", value);
            return type == float.class || type == Float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
            if (!(value instanceof Number n)) throw bad(index, "number", value);
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new LuaException("bad argument #" + index + " (number has no integer representation)");
            long l = (long) Math.floor(d);
            return type == int.class || type == Integer.class ? (Object) (int) l : (Object) l;
        }
        if (type == Map.class) {
            if (value instanceof Map<?, ?> m) return m;
            throw bad(index, "table", value);
        }
        if (type.isInstance(value)) return value;
        throw bad(index, type.getSimpleName(), value);
    }

    private static LuaException bad(int index, String expected, Object got) {
        String kind = got == null ? "no value" : got instanceof Number ? "number" : got instanceof String ? "string"
                : got instanceof Boolean ? "boolean" : got instanceof Map ? "table" : got.getClass().getSimpleName();
        return new LuaException("bad argument #" + index + " (" + expected + " expected, got " + kind + ")");
    }

    /** An event waiting in the queue: its name and arguments (nil arguments as {@link Nil#NIL}). */
    public record Event(String name, List<Object> args) {
    }

    public enum Nil {
        NIL
    }

    private final class Attachment implements IComputerAccess {
        private final String name;
        private final IPeripheral peripheral;
        private volatile boolean gone;

        Attachment(String name, IPeripheral peripheral) {
            this.name = name;
            this.peripheral = peripheral;
        }

        @Override
        public int getID() { return id; }

        @Override
        public String getAttachmentName() {
            if (gone) throw new IllegalStateException("You are not attached to this computer");
            return name;
        }

        @Override
        public void queueEvent(String event, Object... arguments) {
            if (gone) throw new IllegalStateException("You are not attached to this computer");
            queue(event, arguments);
        }
    }
}
