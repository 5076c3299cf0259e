package com.akamai.amp.utils;

import java.lang.reflect.Field;

/**
 * Reads fields by reflection, for values of libraries that may differ at run time.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * @return the value of the class's static field as text, or null when it cannot be read
     */
    public static String tryToReadDeclaredField(Class<?> type, String fieldName) {
        try {
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(null);
            return value != null ? value.toString() : null;
        } catch (Exception e) {
            LogManager.error("ReflectionUtils", "Can't read " + type.getName() + "." + fieldName + ": " + e);
            return null;
        }
    }
}
