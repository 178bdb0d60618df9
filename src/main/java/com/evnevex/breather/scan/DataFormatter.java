/*
 * Renders the byte-array values of a SparseArray or a Map as "{key=[b1, b2], ...}" using
 * Arrays.toString, and returns the text "null" for a null container. An empty container gives
 * "{}".
 */
package com.evnevex.breather.scan;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Map;

/**
 * Writes the byte arrays of a scan record's manufacturer data and service data as readable text,
 * for example {76=[2, 21]}.
 */
class DataFormatter {
    static String formatSparseArray(SparseArray<byte[]> array) {
        if (array == null)
            return "null";
        StringBuilder text = new StringBuilder("{");
        // The SparseArray is walked by index, so entries appear in its ascending key order.
        for (int i = 0; i < array.size(); i++) {
            if (i > 0)
                text.append(", ");
            text.append(array.keyAt(i)).append('=').append(Arrays.toString(array.valueAt(i)));
        }
        return text.append('}').toString();
    }

    static <K> String formatMap(Map<K, byte[]> map) {
        if (map == null)
            return "null";
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<K, byte[]> entry : map.entrySet()) {
            // A length above 1 means an entry already follows the opening brace, so a separator is
            // needed. This stands in for the index test used for SparseArray.
            if (text.length() > 1)
                text.append(", ");
            text.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue()));
        }
        return text.append('}').toString();
    }
}
