/*
 * Carries a single byte field of a report entry between an IntArrayMap slot, a report record and a
 * DataOutput/DataInput stream, using 0 as the default argument when reading from the map.
 */
package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ByteReportField extends ReportField {

    private static final byte DEFAULT_VALUE = (byte) 0;

    public ByteReportField(String name) {
        super(name, 1);
    }

    @Override
    public void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException {
        byte value = map.getByte(fieldId, DEFAULT_VALUE);
        recordWriter.appendByte(value);
    }

    @Override
    public void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException {
        // write(int) keeps only the low 8 bits, so a stored -1 goes out as 0xFF and readByte in
        // deserialize restores -1.
        output.write(map.getByte(fieldId, DEFAULT_VALUE));
    }

    @Override
    public void deserialize(DataInput input, IntArrayMap map, int fieldId) throws IOException {
        map.put(fieldId, input.readByte());
    }
}
