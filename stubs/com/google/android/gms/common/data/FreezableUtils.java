package com.google.android.gms.common.data;

import java.util.ArrayList;

/**
 * Stand-in for the Google Play services FreezableUtils: copies a buffer's items into a list that
 * stays usable after the buffer is closed.
 */
public class FreezableUtils {

    public static <T> ArrayList<T> freezeIterable(Iterable<T> items) {
        ArrayList<T> frozen = new ArrayList<>();
        for (T item : items) {
            // Adds each item as it is; the library adds each item's freeze() copy.
            frozen.add(item);
        }
        return frozen;
    }
}
