/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.java.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.stream.Stream;

/**
 * Reflection helpers: fields are searched up the class hierarchy; a field that the runtime will
 * not open reads as null.
 */
public class BlackScryUtility {

    private BlackScryUtility() {
    }

    public static Field findField(Class<?> type, String fieldName) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    public static Object getFieldValue(Object target, String fieldName) {
        Field field = findField(target.getClass(), fieldName);
        return field == null ? null : getFieldValue(target, field);
    }

    public static Object getFieldValue(Object target, Field field) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (RuntimeException | IllegalAccessException e) {
            return null;
        }
    }

    public static void setFieldValue(Object target, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set [" + field + "].", e);
        }
    }

    private static Method findMethod(Class<?> type, String methodName, int parameterCount) {
        return Stream.of(type.getMethods())
                .filter(method -> method.getName().equals(methodName))
                .filter(method -> parameterCount < 0 || method.getParameterCount() == parameterCount)
                .findFirst().orElse(null);
    }

    public static boolean hasMethod(Class<?> type, String methodName) {
        return findMethod(type, methodName, -1) != null;
    }

    /** Invokes the public method of that name taking as many arguments as given. */
    public static Object invokeMethod(Object target, String methodName, Object... arguments)
            throws ReflectiveOperationException {
        Method method = findMethod(target.getClass(), methodName, arguments.length);
        if (method == null) {
            throw new NoSuchMethodException(methodName);
        }
        return method.invoke(target, arguments);
    }
}
