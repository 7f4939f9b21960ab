/*
 * Treats a null map the same as an empty one, so callers need no separate null check.
 */
package io.jalvato.internal;

import java.util.Map;

public class ObjectUtils {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
