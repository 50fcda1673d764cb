package com.pelvitec.eas.network;

/**
 * One HTTP header: a name and its value.
 */
public class EasHeader {

    private final String mName;
    private final String mValue;

    public EasHeader(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName + ": " + mValue;
    }
}
