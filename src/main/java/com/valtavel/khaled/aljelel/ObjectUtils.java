package com.valtavel.khaled.aljelel;

import android.support.v4.util.ObjectsCompat;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    /**
     * Return true if both objects are null, or if the first equals the second. ObjectsCompat
     * does this below API 19, where java.util.Objects is missing.
     */
    public static boolean equal(Object first, Object second) {
        return ObjectsCompat.equals(first, second);
    }
}
