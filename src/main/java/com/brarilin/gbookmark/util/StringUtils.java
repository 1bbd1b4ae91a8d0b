package com.brarilin.gbookmark.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * The first maxLength characters, or the whole string when it is not longer.
     */
    public static String truncate(String s, int maxLength) {
        return (s.length() <= maxLength) ? s : s.substring(0, maxLength);
    }

    /**
     * Each object as its string (null stays null), e.g. for SQL bind arguments.
     */
    public static String[] toArray(Object[] objects) {
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            strings[i] = (objects[i] != null) ? objects[i].toString() : null;
        }
        return strings;
    }
}
