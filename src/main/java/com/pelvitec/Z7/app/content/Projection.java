/*
 * Turns an array of enum constants into two things: an array of their toString names to pass as
 * query columns, and a lookup from each constant to its position in that array.
 */
package com.pelvitec.Z7.app.content;

import java.util.HashMap;

public class Projection <T extends Enum> {

    private HashMap<T, Integer> indiceMappings = new HashMap<T, Integer>();
    private final T[] items;
    private String[] projection;

    public Projection(T[] items) {
        super();
        this.items = items;
        int length = items.length;
        projection = new String[length];
        // Each position equals the column's index in a cursor queried with toProjection(); if a
        // constant appears twice, its last position wins.
        for (int step = 0; step < length; step++) {
            T item = items[step];
            projection[step] = item.toString();
            indiceMappings.put(item, step);
        }
    }

    public String[] toProjection() {
        return projection;
    }

    public int index(T column) {
        if (indiceMappings.containsKey(column)) {
            return indiceMappings.get(column);
        }
        return -1;
    }
}
