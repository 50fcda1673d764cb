/*
 * Moves a long field of a report entry between its IntArrayMap slot and either a report record or
 * a DataOutput/DataInput stream, passing 0 as the default argument when the map is read for
 * output.
 */
package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongReportField extends ReportField {

    private static final long DEFAULT_VALUE = 0L;

    public LongReportField(String name) {
        super(name, 5);
    }

    @Override
    public void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException {
        long value = map.getLong(fieldId, DEFAULT_VALUE);
        // This is always exactly eight bytes, matching the readLong in deserialize, so fields
        // serialized after this one stay aligned.
        output.writeLong(value);
    }

    @Override
    public void deserialize(DataInput input, IntArrayMap map, int fieldId) throws IOException {
        long value = input.readLong();
        map.put(fieldId, value);
    }

    @Override
    public void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException {
        long value = map.getLong(fieldId, DEFAULT_VALUE);
        recordWriter.appendAdaptive(value);
    }
}
