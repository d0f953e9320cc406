package io.github.branelia.lantea.integration.tfc;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.blockentity.NaquadahRefineryBlockEntity;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.slf4j.Logger;

/**
 * TerraFirmaCraft heat for the naquadah refinery: its bottom face offers TFC's heat capability.
 *
 * <p>TFC's interface and capability are looked up by reflection, so nothing here needs TFC on the
 * class path; when they are missing a warning is logged and no capability is registered.
 */
public final class TfcHeat {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String CONSUMER = "net.dries007.tfc.common.component.heat.IHeatConsumer";
    private static final String CAPABILITIES = "net.dries007.tfc.common.capabilities.BlockCapabilities";

    /**
     * TFC's heat interface, set only after a successful registration. While it is null, receiver
     * returns null. It is volatile so callers on other threads see the value register stored.
     */
    private static volatile Class<?> consumer;

    private TfcHeat() {
    }

    /** Registers the refinery's heat capability on its bottom face, or logs when TFC's types are absent. */
    public static void register(RegisterCapabilitiesEvent event) {
        try {
            Class<?> type = Class.forName(CONSUMER);
            @SuppressWarnings("unchecked")
            BlockCapability<Object, Direction> capability =
                    (BlockCapability<Object, Direction>) Class.forName(CAPABILITIES).getField("HEAT").get(null);
            // This is set only after both lookups succeed.
            consumer = type;
            event.registerBlockEntity(capability, LanteaBlockEntities.NAQUADAH_REFINERY.get(), (entity, side) ->
                    side == Direction.DOWN ? ((NaquadahRefineryBlockEntity) entity).tfcHeatReceiver() : null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // After a failed registration, later receivers come back null.
            consumer = null;
            LOGGER.warn("TerraFirmaCraft heat is not available to the naquadah liquefier", e);
        }
    }

    /** A heat receiver over the given getter and setter, or {@code null} when TFC heat was not registered. */
    public static Object receiver(Supplier<Float> get, Consumer<Float> set) {
        Class<?> type = consumer;
        if (type == null) {
            return null;
        }
        return proxy(type, get, set);
    }

    /**
     * A proxy of TFC's heat interface: temperature reads and writes go to the getter and setter,
     * any other method returns the zero value of its return type.
     */
    static Object proxy(Class<?> type, Supplier<Float> get, Consumer<Float> set) {
        // The proxy is defined in the interface's own class loader so that TFC's type resolves.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> switch (method.getName()) {
            case "getTemperature" -> get.get();
            case "setTemperatureIfWarmer", "setTemperature" -> {
                // A call with any other argument count or a non-number argument is ignored.
                if (args != null && args.length == 1 && args[0] instanceof Number heat) {
                    set.accept(heat.floatValue());
                }
                yield null;
            }
            // The proxy is equal only to itself, which matches the identity hash code.
            case "equals" -> args != null && proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "Lantea naquadah liquefier heat";
            // Returning null for a primitive return type would throw, so these methods get the
            // zero value instead.
            default -> nothing(method.getReturnType());
        });
    }

    /** The zero value of a primitive type, or {@code null} for any other type. */
    private static Object nothing(Class<?> result) {
        if (result == boolean.class) return false;
        if (result == float.class) return 0.0f;
        if (result == double.class) return 0.0;
        if (result == long.class) return 0L;
        if (result == int.class) return 0;
        if (result == short.class) return (short) 0;
        if (result == byte.class) return (byte) 0;
        if (result == char.class) return (char) 0;
        return null;
    }
}
