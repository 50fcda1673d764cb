package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One column of a report entry kept in an IntArrayMap: a name, a marshaller data type code and
 * three encodings. deserialize must read exactly what serialize writes, in the same order.
 */
public abstract class ReportField {

    private final String mName;
    private final int mMarshallerDataType;

    public ReportField(String name, int marshallerDataType) {
        mName = name;
        mMarshallerDataType = marshallerDataType;
    }

    public abstract void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException;
    public abstract void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException;
    public abstract void deserialize(DataInput input, IntArrayMap map, int fieldId) throws IOException;

    /**
     * Method for all currently modeled fields. If there is a subclass that is only included in certain reports
     * it should override and provide the logic.
     */
    public boolean isIncluded() {
        return true;
    }

    /**
     * In the subclasses here, 1 goes with appendByte, 5 with appendAdaptive and 7 with
     * appendDictionaryString.
     */
    public final int getMarshallerDataType() {
        return mMarshallerDataType;
    }

    public final String getName() {
        return mName;
    }
}
