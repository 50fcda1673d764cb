package com.pelvitec.contact;

import java.util.List;

/**
 * View on a contact field's value list: parameter map and value alternate, the first entry being
 * the default.
 */
public class Z7ContactValueList {

    private final List m_list;

    public Z7ContactValueList(List list) {
        m_list = list;
    }

    public void add(Z7ContactParameterMap parameters, Object value) {
        m_list.add(parameters != null ? parameters : new Z7ContactParameterMap());
        m_list.add(value);
    }

    public boolean hasDefault() {
        return m_list.size() >= 2;
    }

    public Object getDefaultValue() {
        return hasDefault() ? m_list.get(1) : null;
    }

    void forceDefaultValue(Object value) {
        if (hasDefault()) {
            m_list.set(1, value);
        } else {
            add(null, value);
        }
    }
}
