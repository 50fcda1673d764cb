/*
 * Reads a packet in the layout ReportMarshaller describes and reports it to a ReportEventHandler
 * as callbacks: packetStart, then for each block blockStart, one record call per row, dictionaries
 * when the block has included dictionary columns, and blockEnd, then packetEnd. unmarshal loops
 * over block markers, readBlock turns the header bytes into tags and include flags and loops over
 * records, and readFieldValue decodes one field per included column. A Context created per block
 * holds the last decoded incremental values, so deltas start again at each block.
 */
package com.pelvitec.report;

import com.pelvitec.util.DecoderInputStream;
import com.pelvitec.util.IntArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportUnmarshaller {

    public void unmarshal(ReportEventHandler handler, InputStream stream) throws IOException {
        DecoderInputStream is = new DecoderInputStream(stream);

        Date reportDate = is.readDate();
        byte[] reserved = is.readBlob();
        handler.packetStart(reportDate, reserved);

        // Each block is preceded by a marker byte of 1 and the list ends with 0; any other value
        // stops the loop and is rejected below.
        byte hasBlock = is.readByte();
        while (hasBlock == 1) {
            readBlock(handler, is);
            hasBlock = is.readByte();
        }
        if (hasBlock != 0 && hasBlock != 1) {
            throw new IllegalStateException("Broken packet format, block marker has value other than 0/1");
        }
        handler.packetEnd();
        // The stream must end exactly after the packet; any further byte is rejected.
        if (is.read() != -1) {
            throw new IllegalStateException("Payload detected after packet end");
        }
    }

    private void readBlock(ReportEventHandler handler, DecoderInputStream is) throws IOException {
        String transactionType = is.readUtf();
        int formatVersionId = (int) is.readAdaptive();
        final long headerCount = is.readAdaptive();
        // Rejects a count that is negative or too large for an int before it is used to size the
        // arrays.
        if (headerCount < 0 || headerCount > Integer.MAX_VALUE) {
            throw new IllegalStateException("Broken binary format, invalid header size: " + headerCount);
        }
        final int headerSize = (int) headerCount;
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        for (int i = 0; i < headerSize; i++) {
            int value = is.read();
            if (value < 0) {
                throw new IllegalStateException("Unexpected end of stream");
            }
            headerBytes.write(value);
        }
        byte[] rawHeaders = headerBytes.toByteArray();
        int[] headers = new int[headerSize];
        boolean[] includes = new boolean[headerSize];
        final IntArrayMap columnTypes = new IntArrayMap();
        // The high bit marks an included column and the low seven bits are the tag; for example,
        // 0x86 becomes tag 6, included. Only included columns enter columnTypes, keyed by header
        // position.
        for (int i = 0; i < headerSize; i++) {
            int value = rawHeaders[i] & 0xff;
            if ((value & 0x00000080) != 0) {
                value = value & 0x0000007f;
                includes[i] = true;
                columnTypes.put(i, value);
            }
            headers[i] = value;
        }
        handler.blockStart(transactionType, formatVersionId, headers, includes);
        // A fresh Context per block means the first incremental value in each block is read as an
        // absolute value.
        Context ctx = new Context();
        byte hasRecord = is.readByte();
        while (hasRecord == 1) {
            readRecord(handler, is, columnTypes, ctx);
            hasRecord = is.readByte();
        }
        if (hasRecord != 0 && hasRecord != 1) {
            throw new IllegalStateException("Broken binary format");
        }
        Map dictionaryMap = null;
        int idx = 0;
        // Dictionaries follow the records in header order and are keyed by position among included
        // columns. With includes [true, false, true] and a dictionary column at header 2, its list
        // is stored under key 1.
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] == ReportMarshaller.DICTIONARY_STRING_TAG && includes[i]) {
                if (dictionaryMap == null) {
                    dictionaryMap = new HashMap();
                }
                readStringDictionary(idx, is, dictionaryMap);
            }
            if (includes[i]) {
                idx++;
            }
        }
        if (dictionaryMap != null) {
            handler.dictionaries(dictionaryMap);
        }
        handler.blockEnd();
    }

    private void readStringDictionary(int idx, DecoderInputStream is, Map dictionaryMap) throws IOException {
        long cnt = is.readAdaptive();
        List dictionary = new ArrayList();
        for (int i = 0; i < cnt; i++) {
            String s = is.readUtf();
            dictionary.add(s);
        }
        dictionaryMap.put(idx, dictionary);
    }

    private void readRecord(ReportEventHandler handler, DecoderInputStream is, IntArrayMap columnTypes, Context ctx)
            throws IOException {
        // One slot per included column, filled in the order getKeyAt returns the column positions.
        Object[] record = new Object[columnTypes.size()];
        for (int i = 0; i < columnTypes.size(); i++) {
            int key = columnTypes.getKeyAt(i);
            int tag = ((Integer) columnTypes.get(key)).intValue();
            Object value = readFieldValue(key, tag, is, ctx);
            record[i] = value;
        }
        handler.record(record);
    }

    private Object readFieldValue(int key, int tag, DecoderInputStream is, Context ctx) throws IOException {
        switch (tag) {
            case ReportMarshaller.BYTE_TAG:
                return is.readByte();
            case ReportMarshaller.SHORT_TAG:
                return is.readShort();
            case ReportMarshaller.INT_TAG:
                return is.readInt();
            case ReportMarshaller.LONG_TAG:
                return is.readLong();
            case ReportMarshaller.ADAPTIVE_NUMERIC_TAG:
                return is.readAdaptive();
            case ReportMarshaller.STRING_TAG:
                return is.readUtf();
            case ReportMarshaller.DICTIONARY_STRING_TAG:
                // Returns the dictionary reference, not the string; the handler receives the lists
                // through dictionaries only after all of the block's records.
                long value = is.readAdaptive();
                return value;
            case ReportMarshaller.DATE_TAG:
                return is.readDate();
            case ReportMarshaller.INCREMENTAL_DATE_TAG:
                // Adds the stored previous value of this column, then stores the sum as the base
                // for the next record. For example, a stored 1000 and a read 250 give 1250.
                long time = is.readAdaptive();
                IntArrayMap incrementalValues = ctx.getIncrementalValues();
                Object value1 = incrementalValues.get(key);
                if (value1 != null) {
                    time += (Long) value1;
                }
                incrementalValues.put(key, time);
                Date date = new Date(time);
                return date;
            case ReportMarshaller.INCREMENTAL_NUMERIC_TAG:
                long numeric = is.readAdaptive();
                IntArrayMap incrementalValues1 = ctx.getIncrementalValues();
                Object value2 = incrementalValues1.get(key);
                if (value2 != null) {
                    numeric += (Long) value2;
                }
                incrementalValues1.put(key, numeric);
                return numeric;
            case ReportMarshaller.BLOB_TAG:
                byte[] blob = is.readBlob();
                return blob;
            default:
                // A tag outside the known set cannot be sized, so reading stops instead of
                // misreading the following bytes.
                throw new IllegalStateException("Unsupported tag type: " + tag);
        }
    }

    private static class Context {

        private IntArrayMap incrementalValues;

        public IntArrayMap getIncrementalValues() {
            if (incrementalValues == null) {
                incrementalValues = new IntArrayMap();
            }
            return incrementalValues;
        }

    }

    public interface ReportEventHandler {

        public void packetStart(Date reportDate, byte[] reserved);

        public void packetEnd();

        public void blockStart(String transactionType, int formatVersionId, int[] headers, boolean[] includes);

        public void dictionaries(Map dictionaryMap);

        public void blockEnd();

        public void record(Object[] record);

    }

}
