package com.pdragon.common.utils;

public class TypeUtils {

    /**
     * The int that the value's text holds, else the default (null, empty, not a number).
     */
    public static int parseInt(Object value, int defaultValue) {
        try {
            // null becomes the text "null", which fails to parse and gives the default. trim lets
            // "0\n" parse as 0.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
