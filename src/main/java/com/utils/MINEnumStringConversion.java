package com.utils;

/**
 * Enum constants from stored text, ignoring case (enums are written in lower case).
 */
public class MINEnumStringConversion {

    /**
     * Null when the text names no constant of that enum.
     */
    public static <T extends Enum<T>> T getEnumFromString(Class<T> enumClass, String string) {
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(string.trim())) {
                return constant;
            }
        }
        return null;
    }
}
