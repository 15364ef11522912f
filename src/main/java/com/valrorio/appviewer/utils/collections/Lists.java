/*
 * Small list helpers: an empty ArrayList factory and a filter that copies the elements a predicate
 * accepts into a new list.
 */
package com.valrorio.appviewer.utils.collections;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    public interface IPredicate<T> {
        boolean apply(T t);
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<>();
    }

    /**
     * A new list of the elements the predicate accepts; the source is left as it is.
     */
    public static <T> List<T> filter(List<T> list, IPredicate<T> predicate) {
        // The result is a new ArrayList that keeps the source order; the predicate is called once
        // per element, front to back, and a null list throws.
        List<T> result = new ArrayList<>();
        for (T t : list) {
            if (predicate.apply(t)) {
                result.add(t);
            }
        }
        return result;
    }
}
