package com.valtavel.khaled.aljelel;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    /**
     * Return true if both objects are null, or if the first equals the second.
     */
    public static boolean equal(Object first, Object second) {
        return first == second || (first != null && first.equals(second));
    }
}
