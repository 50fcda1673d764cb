/*
 * Handles a free-text report field stored as a String in an IntArrayMap slot, written to records
 * as a dictionary string and to streams in DataOutput's modified UTF-8 form.
 */
package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StringReportField extends ReportField {

    public StringReportField(String name) {
        super(name, 7);
    }

    @Override
    public void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException {
        recordWriter.appendDictionaryString(map.getString(fieldId));
    }

    @Override
    public void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException {
        // writeUTF prefixes a two-byte length, which readUTF in deserialize uses to know how many
        // bytes belong to this field.
        output.writeUTF(map.getString(fieldId));
    }

    @Override
    public void deserialize(DataInput input, IntArrayMap map, int fieldId) throws IOException {
        map.put(fieldId, input.readUTF());
    }
}
