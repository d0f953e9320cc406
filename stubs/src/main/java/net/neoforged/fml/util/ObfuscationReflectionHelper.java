// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Finds a declared field or method by its (unobfuscated) name and makes it accessible. */
public class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    public static Field findField(Class<?> clazz, String fieldName) {
        // A null class, null name or empty name ends up wrapped in UnableToFindFieldException
        // here, whereas NeoForge rejects those up front, unwrapped.
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UnableToFindMethodException(e);
        }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) { super(cause); }
    }

    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(Throwable cause) { super(cause); }
    }
}
