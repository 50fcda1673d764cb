package com.pelvitec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Map with int keys kept in ascending key order in parallel arrays. Values may be null.
 */
public class IntArrayMap {

    protected int m_count;
    protected int[] m_keys;
    protected Object[] m_values;

    public IntArrayMap() {
        this(8);
    }

    public IntArrayMap(int capacity) {
        m_keys = new int[Math.max(capacity, 1)];
        m_values = new Object[m_keys.length];
    }

    public IntArrayMap(IntArrayMap other) {
        this(other == null ? 8 : other.m_count);
        if (other != null) {
            putAll(other);
        }
    }

    protected int indexOf(int key) {
        return Arrays.binarySearch(m_keys, 0, m_count, key);
    }

    public Object get(int key) {
        int i = indexOf(key);
        return i >= 0 ? m_values[i] : null;
    }

    public Object put(int key, Object value) {
        int i = indexOf(key);
        if (i >= 0) {
            Object old = m_values[i];
            m_values[i] = value;
            return old;
        }
        i = -i - 1;
        if (m_count == m_keys.length) {
            m_keys = Arrays.copyOf(m_keys, m_count * 2);
            m_values = Arrays.copyOf(m_values, m_count * 2);
        }
        System.arraycopy(m_keys, i, m_keys, i + 1, m_count - i);
        System.arraycopy(m_values, i, m_values, i + 1, m_count - i);
        m_keys[i] = key;
        m_values[i] = value;
        m_count++;
        return null;
    }

    public void putAll(IntArrayMap other) {
        for (int i = 0; i < other.m_count; i++) {
            put(other.m_keys[i], other.m_values[i]);
        }
    }

    public boolean containsKey(int key) {
        return indexOf(key) >= 0;
    }

    public Object remove(int key) {
        int i = indexOf(key);
        return i >= 0 ? removeAt(i) : null;
    }

    public Object removeAt(int index) {
        Object old = m_values[index];
        System.arraycopy(m_keys, index + 1, m_keys, index, m_count - index - 1);
        System.arraycopy(m_values, index + 1, m_values, index, m_count - index - 1);
        m_values[--m_count] = null;
        return old;
    }

    public int size() {
        return m_count;
    }

    public boolean isEmpty() {
        return m_count == 0;
    }

    public void clear() {
        Arrays.fill(m_values, 0, m_count, null);
        m_count = 0;
    }

    public int getKeyAt(int index) {
        return m_keys[index];
    }

    public Object getAt(int index) {
        return m_values[index];
    }

    public int[] getKeys() {
        return Arrays.copyOf(m_keys, m_count);
    }

    /** Shallow copy, always a plain IntArrayMap. */
    @Override
    public IntArrayMap clone() {
        return new IntArrayMap(this);
    }

    /** Copy that duplicates nested maps, lists, byte arrays and dates; always a plain IntArrayMap. */
    public IntArrayMap deepClone() {
        IntArrayMap copy = new IntArrayMap(m_count);
        for (int i = 0; i < m_count; i++) {
            // a value that is its own map (a task that is its own listener) becomes the copy's own
            copy.put(m_keys[i], m_values[i] == this ? copy : deepCopy(m_values[i]));
        }
        return copy;
    }

    static Object deepCopy(Object o) {
        if (o instanceof IntArrayMap) {
            return ((IntArrayMap) o).deepClone();
        } else if (o instanceof ArrayMap) {
            ArrayMap src = (ArrayMap) o;
            ArrayMap dst = new ArrayMap(src.size());
            for (int i = 0; i < src.size(); i++) {
                dst.put(deepCopy(src.getKeyAt(i)), deepCopy(src.getAt(i)));
            }
            return dst;
        } else if (o instanceof List) {
            List src = (List) o;
            List dst = new ArrayList(src.size());
            for (Object e : src) {
                dst.add(deepCopy(e));
            }
            return dst;
        } else if (o instanceof byte[]) {
            return ((byte[]) o).clone();
        } else if (o instanceof Date) {
            return new Date(((Date) o).getTime());
        }
        return o;
    }

    public String getString(int key) {
        return getString(key, null);
    }

    public String getString(int key, String def) {
        Object o = get(key);
        return o instanceof String ? (String) o : def;
    }

    public int getInt(int key, int def) {
        Object o = get(key);
        return o instanceof Number ? ((Number) o).intValue() : def;
    }

    public short getShort(int key, short def) {
        Object o = get(key);
        return o instanceof Number ? ((Number) o).shortValue() : def;
    }

    public long getLong(int key, long def) {
        Object o = get(key);
        return o instanceof Number ? ((Number) o).longValue() : def;
    }

    public byte getByte(int key, byte def) {
        Object o = get(key);
        return o instanceof Number ? ((Number) o).byteValue() : def;
    }

    public boolean getBoolean(int key, boolean def) {
        Object o = get(key);
        return o instanceof Boolean ? ((Boolean) o).booleanValue() : def;
    }

    public byte[] getBytes(int key) {
        Object o = get(key);
        return o instanceof byte[] ? (byte[]) o : null;
    }

    public List getList(int key) {
        Object o = get(key);
        return o instanceof List ? (List) o : null;
    }

    public Date getDate(int key) {
        Object o = get(key);
        return o instanceof Date ? (Date) o : null;
    }

    public IntArrayMap getIntArrayMap(int key) {
        Object o = get(key);
        return o instanceof IntArrayMap ? (IntArrayMap) o : null;
    }

    public ArrayMap getArrayMap(int key) {
        Object o = get(key);
        return o instanceof ArrayMap ? (ArrayMap) o : null;
    }

    public Z7Error getError(int key) {
        Object o = get(key);
        return o instanceof Z7Error ? (Z7Error) o : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayMap && ArrayMap.deepEqualsObject(this, o) == null;
    }

    @Override
    public int hashCode() {
        int h = m_count;
        for (int i = 0; i < m_count; i++) {
            Object v = m_values[i];
            h = 31 * h + m_keys[i] + (v instanceof String || v instanceof Number ? v.hashCode() : 0);
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        toString(buf);
        return buf.toString();
    }

    public void toString(StringBuffer buf) {
        buf.append('{');
        for (int i = 0; i < m_count; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(m_keys[i]).append('=');
            Object o = m_values[i];
            buf.append(o == this ? "(this Map)" : o instanceof byte[] ? "byte[" + ((byte[]) o).length + "]" : o);
        }
        buf.append('}');
    }
}
