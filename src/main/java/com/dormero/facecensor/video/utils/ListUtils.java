/*
 * Applies a consumer to each list element in iteration order; a null list throws.
 */
package com.dormero.facecensor.video.utils;

import java.util.List;

public class ListUtils {
    public interface Consumer<T> {
        void accept(T t);
    }

    public static <T> void forEach(List<T> list, Consumer<T> consumer) {
        for (T item : list) {
            consumer.accept(item);
        }
    }
}
