/*
 * Handles the field named "status", reducing the ReportStatus held in the map to a single byte for
 * both records and serialized streams.
 */
package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ReportStatusField extends ReportField {

    public ReportStatusField() {
        super("status", 1);
    }

    @Override
    public void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException {
        // The value is compared by identity with ReportStatus.OK: OK gives 1, and any other value
        // gives 0.
        byte statusBit = ReportStatus.OK == map.get(fieldId) ? (byte) 1 : (byte) 0;
        recordWriter.appendByte(statusBit);
    }

    @Override
    public void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException {
        byte statusBit = ReportStatus.OK == map.get(fieldId) ? (byte) 1 : (byte) 0;
        output.write(statusBit);
    }

    @Override
    public void deserialize(DataInput input, IntArrayMap map, int fieldId)
            throws IOException {

        // Only byte 1 reads back as OK, and 0 or any other byte becomes FAIL, so any non-OK value
        // that was serialized returns as FAIL.
        map.put(fieldId, input.readByte() == 1 ? ReportStatus.OK : ReportStatus.FAIL);
    }
}
