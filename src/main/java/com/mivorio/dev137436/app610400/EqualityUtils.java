/*
 * Null-safe equality: two nulls are equal, a null and a non-null never are, and otherwise
 * a.equals(b) decides.
 */
package com.mivorio.dev137436.app610400;

/**
 * equals that takes null on either side (java.util.Objects is newer than the app's minimum SDK).
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
