package com.pelvitec.contact;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import com.pelvitec.util.Marshaller;

/**
 * Set of parameter values (such as "HOME", "VOICE") of a contact field, kept in a list that may be
 * shared with the map it came from. Being a List, it is marshalled as one.
 */
public class Z7ContactParameter extends AbstractList {

    private final List m_values;

    public Z7ContactParameter() {
        m_values = new ArrayList();
    }

    public Z7ContactParameter(String value) {
        this();
        m_values.add(value);
    }

    /** Wraps the list itself; changes go through to it. */
    public Z7ContactParameter(List values) {
        m_values = values != null ? values : new ArrayList();
    }

    /** Copy. */
    public Z7ContactParameter(Z7ContactParameter other) {
        m_values = new ArrayList(other.m_values);
    }

    @Override
    public Object get(int index) {
        return m_values.get(index);
    }

    @Override
    public int size() {
        return m_values.size();
    }

    @Override
    public Object set(int index, Object value) {
        return m_values.set(index, value);
    }

    @Override
    public void add(int index, Object value) {
        m_values.add(index, value);
    }

    @Override
    public Object remove(int index) {
        return m_values.remove(index);
    }

    public int getSize() {
        return m_values.size();
    }

    public boolean hasValue(String value) {
        for (Object o : m_values) {
            if (o != null && o.toString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public void ensureValueExists(String value) {
        if (!hasValue(value)) {
            m_values.add(value);
        }
    }

    /** Same values, in any order and case; null counts as empty. */
    public boolean equivalent(Z7ContactParameter other) {
        int n = other == null ? 0 : other.getSize();
        if (n != getSize()) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (!hasValue(String.valueOf(other.get(i)))) {
                return false;
            }
        }
        return true;
    }

    public List toList() {
        return m_values;
    }

    public void serializeAll(OutputStream out) throws IOException {
        Marshaller.encode(new ArrayList(m_values), out);
    }

    public static Z7ContactParameter createFromStream(InputStream in) throws IOException {
        Object o = Marshaller.decode(in);
        return o instanceof List ? new Z7ContactParameter((List) o) : null;
    }
}
