package com.pelvitec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small map with object keys, kept in insertion order in parallel lists. Keys are matched with equals().
 */
public class ArrayMap<K, V> {

    private final ArrayList<K> m_keys;
    private final ArrayList<V> m_values;

    public ArrayMap() {
        this(8);
    }

    public ArrayMap(int capacity) {
        m_keys = new ArrayList<K>(capacity);
        m_values = new ArrayList<V>(capacity);
    }

    public V get(Object key) {
        int i = m_keys.indexOf(key);
        return i >= 0 ? m_values.get(i) : null;
    }

    public V put(K key, V value) {
        int i = m_keys.indexOf(key);
        if (i >= 0) {
            return m_values.set(i, value);
        }
        m_keys.add(key);
        m_values.add(value);
        return null;
    }

    public V remove(Object key) {
        int i = m_keys.indexOf(key);
        return i >= 0 ? removeAt(i) : null;
    }

    public V removeAt(int index) {
        m_keys.remove(index);
        return m_values.remove(index);
    }

    public boolean containsKey(Object key) {
        return m_keys.contains(key);
    }

    public int size() {
        return m_keys.size();
    }

    public boolean isEmpty() {
        return m_keys.isEmpty();
    }

    public void clear() {
        m_keys.clear();
        m_values.clear();
    }

    public K getKeyAt(int index) {
        return m_keys.get(index);
    }

    public V getAt(int index) {
        return m_values.get(index);
    }

    public Object[] getKeys() {
        return m_keys.toArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayMap && deepEqualsObject(this, o) == null;
    }

    @Override
    public int hashCode() {
        return m_keys.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("{");
        for (int i = 0; i < size(); i++) {
            buf.append(i > 0 ? "," : "").append(m_keys.get(i)).append('=').append(m_values.get(i));
        }
        return buf.append('}').toString();
    }

    /**
     * Compares two values deeply (maps, lists, arrays, dates, boxed values).
     * @return null when equal, otherwise a description of the first difference
     */
    public static String deepEqualsObject(Object a, Object b) {
        if (a == b) {
            return null;
        }
        if (a == null || b == null) {
            return "null vs " + (a == null ? b : a);
        }
        if (a instanceof IntArrayMap && b instanceof IntArrayMap) {
            IntArrayMap x = (IntArrayMap) a, y = (IntArrayMap) b;
            if (x.size() != y.size()) {
                return "map size " + x.size() + " vs " + y.size();
            }
            for (int i = 0; i < x.size(); i++) {
                int key = x.getKeyAt(i);
                if (!y.containsKey(key)) {
                    return "missing key " + key;
                }
                // a value that is its own map (a task that is its own listener) matches the other's own
                String d = x.getAt(i) == x && y.get(key) == y ? null : deepEqualsObject(x.getAt(i), y.get(key));
                if (d != null) {
                    return key + ": " + d;
                }
            }
            return null;
        }
        if (a instanceof ArrayMap && b instanceof ArrayMap) {
            ArrayMap x = (ArrayMap) a, y = (ArrayMap) b;
            if (x.size() != y.size()) {
                return "map size " + x.size() + " vs " + y.size();
            }
            for (int i = 0; i < x.size(); i++) {
                Object key = x.getKeyAt(i);
                if (!y.containsKey(key)) {
                    return "missing key " + key;
                }
                String d = deepEqualsObject(x.getAt(i), y.get(key));
                if (d != null) {
                    return key + ": " + d;
                }
            }
            return null;
        }
        if (a instanceof List && b instanceof List) {
            List x = (List) a, y = (List) b;
            if (x.size() != y.size()) {
                return "list size " + x.size() + " vs " + y.size();
            }
            for (int i = 0; i < x.size(); i++) {
                String d = deepEqualsObject(x.get(i), y.get(i));
                if (d != null) {
                    return "[" + i + "]: " + d;
                }
            }
            return null;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b) ? null : "byte arrays differ";
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return deepEqualsObject(Arrays.asList((Object[]) a), Arrays.asList((Object[]) b));
        }
        return a.equals(b) ? null : a + " vs " + b;
    }
}
