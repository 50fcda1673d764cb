/*
 * Handles the field named "meeting_status", whose map slot holds a MeetingStatus object rather
 * than a primitive.
 */
package com.pelvitec.Z7.service.reporting.entry.fields;

import com.pelvitec.Z7.service.reporting.entry.base.MeetingStatus;
import com.pelvitec.report.ReportMarshaller;
import com.pelvitec.util.IntArrayMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MeetingResponseField extends ReportField {

    public MeetingResponseField() {
        super("meeting_status", 7);
    }

    @Override
    public void serialize(DataOutput output, IntArrayMap map, int fieldId) throws IOException {
        MeetingStatus status = (MeetingStatus) map.get(fieldId);
        // The stream form is the status's integer value, which deserialize turns back into a
        // MeetingStatus through MeetingStatus.valueOf.
        output.writeInt(status.getValue());
    }

    @Override
    public void deserialize(DataInput input, IntArrayMap map, int fieldId) throws IOException {
        map.put(fieldId, MeetingStatus.valueOf(input.readInt()));
    }

    @Override
    public void writeRecord(ReportMarshaller.RecordWriter recordWriter, IntArrayMap map, int fieldId) throws IOException {
        MeetingStatus status = (MeetingStatus) map.get(fieldId);
        // Records carry the status's report string, not its integer, so the record form and the
        // serialized form of the same status differ.
        recordWriter.appendDictionaryString(status.getReportString());
    }
}
