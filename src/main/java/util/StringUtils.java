/*
 * Turns the picked items into the plain list that SelectionCache.prepare takes: asItems views them
 * as an Iterable, collect copies that into a new list.
 */
package util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class StringUtils {
    private StringUtils() {
    }

    public static Iterable asItems(List items) {
        return items;
    }

    public static List collect(Iterable items) {
        return CollectionsKt.toList(items);
    }
}
