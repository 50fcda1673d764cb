/*
 * Stores one boolean field of a report entry, writing it as a single byte into a report record or
 * through DataOutput, and reading it back into the same IntArrayMap slot.
 */
package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BooleanReportField  extends ReportField {

    public BooleanReportField(String name) {
        super(name, 1);
    }

    @Override
    public void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException {
        // The record byte is 1 for true, and 0 for false or when the lookup falls back to its
        // false default argument.
        recordWriter.appendByte(map.getBoolean(fieldId, false) ? (byte) 1 : 0);
    }

    @Override
    public void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException {
        output.writeBoolean(map.getBoolean(fieldId, false));
    }

    @Override
    public void deserialize(DataInput input, IntArrayMap map, int fieldId)
            throws IOException {
        map.put(fieldId, input.readBoolean());
    }
}
