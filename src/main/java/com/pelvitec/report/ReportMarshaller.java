/*
 * Writes a size-limited binary report to an OutputStream in the layout described on the class,
 * checking before each write that the bytes already sent plus everything that must still follow
 * fit within maxSize. Packet, block and record methods move an internal state between none, packet
 * and block, and each step stages its bytes in one shared EncoderByteArrayOutputStream before
 * dumping them to the stream. RecordWriter appends typed fields for one record, checked against
 * the block's header, and commit either flushes them or discards them together with pending
 * dictionary strings and incremental bases. StringDictionaryHolder keeps one StringDictionary per
 * included dictionary column, whose committed strings endBlock writes after the end-of-records
 * marker.
 */
package com.pelvitec.report;

import com.pelvitec.util.EncoderByteArrayOutputStream;
import com.pelvitec.util.IntArrayMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Binary marshaller for bunch of rows.
 * 
 * General report structure:
 * <pre>
 * 
 * PACKET       = | REPORT_SENDING_DATE (adaptive) | RESERVED (adaptive, 0) | (1 (adaptive) | BLOCK)* | 0 |
 * 
 * BLOCK        = | TRANSACTION_TYPE (UTF) | FORMAT_VERSION (adaptive) | HEADER_SIZE (adaptive) | HEADER | RECORD* | 0 | DICTIONARIES |
 * 
 * HEADER       = | one byte per column: column tag, 0x80 bit set for included columns |
 * 
 * RECORD       = | (FLAGS << 1 | 1) (adaptive) | FIELD for each included column |
 * 
 * DICTIONARIES = | for each included dictionary string column: COUNT (adaptive) | STRING (UTF)* |
 * 
 * NOTES:
 * 
 * 1) See DecoderInputStream and EncoderByteArrayOutputStream for detail description of binary format.
 * 
 * </pre>
 * 
 * Implementation notes:
 * <ul>
 * <li>Correct marshaling sequence is startPacket->(startBlock->(record/commit)*->endBlock)*->endPacket</li>
 * <li>Recover after unsuccessful commit() by closing block with endBlock and execute startBlock again.</li>
 * <li>Broken order of method calls leads to IllegalStateException.</li>
 * </ul>
 *
 */

public class ReportMarshaller {

    private static final Logger logger = Logger.getLogger(ReportMarshaller.class);

    public final static int BYTE_TAG = 1;
    public final static int SHORT_TAG = 2;
    public final static int INT_TAG = 3;
    public final static int LONG_TAG = 4;
    public final static int ADAPTIVE_NUMERIC_TAG = 5;
    public final static int STRING_TAG = 6;
    public final static int DICTIONARY_STRING_TAG = 7;
    public final static int DATE_TAG = 8;
    public final static int INCREMENTAL_DATE_TAG = 9;
    public final static int INCREMENTAL_NUMERIC_TAG = 10;
    public final static int BLOB_TAG = 11;
    
    private static final int INITIAL_TMP_BUFFER_SIZE = 256;

    /**
     * State codes checked by assertState: NONE before startPacket and after endPacket or reset,
     * PACKET between blocks, BLOCK while records may be appended.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PACKET = 1;
    private static final int STATE_BLOCK = 2;

    private OutputStream os;
    /**
     * Scratch buffer shared by the packet header, block header, every record and the dictionary
     * dump; each of these resets it before use, so its content lives only until the next such
     * step.
     */
    private EncoderByteArrayOutputStream buf;
    /**
     * Bytes dumped to os since startPacket; every fit check adds the bytes still pending to this
     * count and compares the sum with maxSize.
     */
    private long written;
    private long maxSize;
    /**
     * Tags and include flags of the current block, read by onWriteField to validate each appended
     * field.
     */
    private int[] headers;
    private boolean[] includes;
    private RecordWriter record;
    private int state = STATE_NONE;
    private StringDictionaryHolder stringDictionaryHolder;

    public ReportMarshaller() {
        buf = new EncoderByteArrayOutputStream(INITIAL_TMP_BUFFER_SIZE);
    }

    /**
     * Stages the sending date and a zero reserved value and sends them only if they plus the
     * one-byte end-of-blocks marker fit in maxSize. On false nothing reaches os and the state
     * stays NONE, so the call may be repeated.
     */
    public boolean startPacket(long reportSendingDate, OutputStream os, long maxSize) throws IOException {
        assertState(STATE_NONE);
        this.os = os;
        this.maxSize = maxSize;
        buf.reset();
        buf.writeAdaptive(reportSendingDate);
        buf.writeAdaptive(0L); // RESERVED
        boolean result = (buf.size() + 1) <= maxSize;
        if (result) {
            state = STATE_PACKET;
            written = buf.dumpTo(os);
        }
        return result;
    }

    /**
     * Starts new marshal for rows belonging to same transaction type.
     * 
     * @param transactionType Transaction type of the rows to be marshaled
     * @param formatVersionId Format version identifier
     * @param headers Headers binary information
     * @param includes Explicitly included columns information
     * @return <code>true</code> if block was marshaled (enough space left in output stream) <code>false</code>
     *         otherwise
     * @throws IOException Unexpected IO error
     */
    public final boolean startBlock(String transactionType, int formatVersionId, int[] headers, boolean[] includes)
            throws IOException {
        assertState(STATE_PACKET);
        if (headers.length == 0) {
            throw new IllegalArgumentException("Headers array empty");
        }
        if (headers.length != includes.length) {
            throw new IllegalArgumentException("Headers and includes must be of the same size");
        }
        // Only the first column's tag is checked to be one of the two date tags; the remaining
        // columns may use any tag that fits in a byte.
        if (headers[0] != DATE_TAG && headers[0] != INCREMENTAL_DATE_TAG) {
            throw new IllegalArgumentException(
                    "Headers first column must be transaction date (date or incremental date tag)");
        }
        if (!includes[0]) {
            throw new IllegalArgumentException(
                    "Headers first column must be transaction date and must always be included");
        }
        this.headers = headers;
        this.includes = includes;
        buf.reset();
        buf.writeAdaptive(1L); // BLOCK MARKER
        buf.writeUTF(transactionType);
        buf.writeAdaptive(formatVersionId);
        buf.writeAdaptive(headers.length);
        // Counts included columns only, so dictionaries are keyed by a column's position among
        // included columns, the same index RecordWriter tracks in currentFieldIdx.
        int idx = 0;
        for (int i = 0; i < headers.length; i++) {
            int value = headers[i];
            // Each tag is emitted as a single header byte, so any value above 255 is rejected.
            if ((value & 0xffffff00) != 0) {
                throw new IllegalArgumentException("Binary dimension for tag value exceeded");
            }
            if (includes[i]) {
                // Sets the high bit to mark an included column; for example, an included
                // STRING_TAG 6 is written as 0x86.
                value |= 0x00000080;
                if (headers[i] == DICTIONARY_STRING_TAG) {
                    if (stringDictionaryHolder == null) {
                        stringDictionaryHolder = new StringDictionaryHolder();
                    }
                    // Creating the dictionary here rather than on first use means endBlock writes
                    // a COUNT for every included dictionary column, even one that no record
                    // filled.
                    stringDictionaryHolder.dictionary(idx);
                }
                idx++;
            }
            buf.write(value);
        }
        // The two extra bytes reserve the end-of-records and end-of-blocks markers. On false
        // nothing was written, the state stays PACKET and the caller may end the packet.
        boolean result = (written + buf.size() + 1 + 1) <= maxSize;
        if (result) {
            state = STATE_BLOCK;
            written += buf.dumpTo(os);
        }
        return result;
    }

    /**
     * Returns the record writer, prepared for a new record, to be used for row data marshaling.
     * 
     * @return Record writer instance
     * @throws IOException
     */
    public RecordWriter record() throws IOException {
        return record(0);
    }

    public RecordWriter record(int flags) throws IOException {
        assertState(STATE_BLOCK);
        // The flags are shifted left one bit and ORed with 1 as the record prefix, so bit 31 must
        // be clear to keep that prefix value non-negative.
        if ((0x80000000 & flags) != 0) {
            throw new IllegalStateException("Flags are limited to 31 bytes");
        }
        if (record == null) {
            record = new RecordWriter();
        }
        record.start(flags);
        return record;
    }

    public void endBlock() throws IOException {
        assertState(STATE_BLOCK);
        // Writes the end-of-records marker first, then the committed dictionaries; resetting the
        // record also clears its incremental bases, so the next block starts again from absolute
        // values.
        os.write(0); // END OF RECORDS MARKER
        written += 1;
        if (record != null) {
            // A non-zero index means fields were appended but never committed, because commit
            // clears it back to zero.
            if (record.currentFieldIdx != 0) {
                throw new IllegalStateException("Uncommitted record detected on block close");
            }
            record.reset();
        }
        if (stringDictionaryHolder != null) {
            written += stringDictionaryHolder.dumpTo(os, buf);
            stringDictionaryHolder.reset();
        }
        state = STATE_PACKET;
    }

    public void endPacket() throws IOException {
        assertState(STATE_PACKET);
        // The marker is not added to written because reset sets the count to zero right after.
        os.write(0); // END OF BLOCKS MARKER
        reset();
    }

    /**
     * Returns to NONE without writing anything, discarding record and dictionary state, so a new
     * packet can start even after an interrupted sequence.
     */
    public void reset() {
        state = STATE_NONE;
        if (record != null) {
            record.reset();
        }
        if (stringDictionaryHolder != null) {
            stringDictionaryHolder.reset();
        }
        written = 0;
    }

    private void assertState(int expectedState) {
        if(state != expectedState) {
            throw new IllegalStateException(
                "Illegal state transititon [expected source state : " + expectedState + ", actual source state: "
                        + state + " ]");
        }
    }

    /**
     * Builds one record at a time in the outer shared buffer; a single instance is created lazily
     * by record() and reused for every record of every block.
     */
    public class RecordWriter {

        /**
         * Position of the next field among included columns, not among all header columns.
         */
        private int currentFieldIdx = 0;
        /**
         * Last committed raw value per included column for incremental fields;
         * pendingRelativeValueMap holds the current record's values until commit decides whether
         * they become the new bases.
         */
        private IntArrayMap relativeValueMap;
        private IntArrayMap pendingRelativeValueMap;
        private int flags;
        
        /**
         * Discards the fields staged so far by emptying the shared buffer; incremental bases and
         * dictionaries are left as they are.
         */
        public void clear() {
            currentFieldIdx = 0;
            buf.reset();
        }

        void start(int flags) throws IOException {
            this.clear();
            this.flags = flags;
        }

        public RecordWriter appendByte(byte v) throws IOException {
            onWriteField(BYTE_TAG);
            buf.writeByte(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendInt(int v) throws IOException {
            onWriteField(INT_TAG);
            buf.writeInt(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendShort(short v) throws IOException {
            onWriteField(SHORT_TAG);
            buf.writeShort(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendLong(long v) throws IOException {
            onWriteField(LONG_TAG);
            buf.writeLong(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendDate(Date v) throws IOException {
            onWriteField(DATE_TAG);
            buf.writeDate(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendIncrementalDate(long time) throws IOException {
            onWriteField(INCREMENTAL_DATE_TAG);
            appendIncremental(time);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendIncrementalDate(Date v) throws IOException {
            return appendIncrementalDate(v.getTime());
        }

        public RecordWriter appendIncrementalNumeric(long v) throws IOException {
            onWriteField(INCREMENTAL_NUMERIC_TAG);
            appendIncremental(v);
            currentFieldIdx++;
            return this;
        }

        /**
         * Writes the difference from the last committed value of this column, or the value itself
         * when there is none. For example, a previous value of 1000 and a new value of 1250 write
         * 250.
         */
        private void appendIncremental(long v) throws IOException {
            long currentValue = v;
            if (relativeValueMap != null) {
                Object value = relativeValueMap.get(currentFieldIdx);
                if (value != null) {
                    long prevValue = (Long) value;
                    currentValue -= prevValue;
                    // A negative difference is only logged and is still written as a negative
                    // adaptive value.
                    if (currentValue < 0) {
                        logger.warn("Negative relative value increment detected [column: " + currentFieldIdx + "]");
                    }
                }
            }
            buf.writeAdaptive(currentValue);
            if (pendingRelativeValueMap == null) {
                pendingRelativeValueMap = new IntArrayMap();
            }
            // Stores the raw value, not the difference, and only as pending, so a record that
            // fails to commit does not move the base for the next one.
            pendingRelativeValueMap.put(currentFieldIdx, v);
        }

        public RecordWriter appendString(String v) throws IOException {
            onWriteField(STRING_TAG);
            buf.writeUTF(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendDictionaryString(String v) throws IOException {
            onWriteField(DICTIONARY_STRING_TAG);
            // Writes the string's index in this column's dictionary instead of its text; a new
            // string stays pending until commit and is dropped on rollback.
            int ref = stringDictionaryHolder.dictionary(currentFieldIdx).idx(v);
            buf.writeAdaptive(ref);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendAdaptive(long v) throws IOException {
            onWriteField(ADAPTIVE_NUMERIC_TAG);
            buf.writeAdaptive(v);
            currentFieldIdx++;
            return this;
        }

        public RecordWriter appendBlob(byte[] v) throws IOException {
            onWriteField(BLOB_TAG);
            buf.writeBlob(v);
            currentFieldIdx++;
            return this;
        }

        /**
         * Attempts to write all record field to block stream. If operation fails (block capacity excedeed) rollbacks if
         * any changes done to internal state.
         * 
         * @return <code>true</code> if record data was succesfully written to block, <code>false</code> if not enough
         *         block capacity exists.
         * @throws IOException Unexpected IO error
         */
        public boolean commit() throws IOException {
            assertState(STATE_BLOCK);
            // Besides the two markers, the estimate includes every dictionary's size with its
            // pending strings, because the dictionaries are written later by endBlock and must
            // still fit. For example, written 900, record 40 and dictionaries 30 give 972, which
            // passes with maxSize 1000.
            long estimate = written + buf.size() + 1 + 1 // END_OF_RECORD
            ;
            if (stringDictionaryHolder != null) {
                estimate += stringDictionaryHolder.sizeInBytes();
            }
            boolean success = estimate <= maxSize;
            if(success) {
                written += buf.dumpTo(os);
            }
            // Commit incremental value to marshaling hint map
            if (pendingRelativeValueMap != null) {
                if (success) {
                    if (relativeValueMap == null) {
                        relativeValueMap = new IntArrayMap();
                    }
                    relativeValueMap.putAll(pendingRelativeValueMap);
                }
                // Pending incremental values are dropped in both cases; on success they were first
                // merged into the committed bases.
                pendingRelativeValueMap.clear();
            }
            // Commmit / rollback string dictionary changes
            if (stringDictionaryHolder != null) {
                if (success) {
                    stringDictionaryHolder.commit();
                } else {
                    stringDictionaryHolder.rollback();
                }
            }
            // Resetting the field index to zero lets endBlock accept the block; a commit with no
            // appended fields dumps an empty buffer and so writes nothing.
            clear();
            return success;
        }

        private void reset() {
            clear();
            if(relativeValueMap != null) {
                relativeValueMap.clear();
            }
            if(pendingRelativeValueMap != null) {
                pendingRelativeValueMap.clear();
            }
            currentFieldIdx = 0;
            this.flags = 0;
        }

        /**
         * Maps currentFieldIdx to its header position by counting included columns. With includes
         * [true, false, true] and currentFieldIdx 1, tmp reaches -1 at i = 2, so headers[2] is the
         * expected tag.
         */
        private void onWriteField(int actualTag) throws IOException {
            assertState(STATE_BLOCK);
            // Check column tag with header
            int tmp = currentFieldIdx;
            int i;
            for (i = 0; i < includes.length; i++) {
                if (includes[i] && --tmp < 0) {
                    break;
                }
            }
            // The loop ran past the last header, meaning more fields were appended than there are
            // included columns.
            if (i >= headers.length) {
                throw new IllegalStateException("Record length exceeded [max: " + (headers.length - 1) + ", current: "
                        + i + "]");
            }
            int expectedTag = headers[i];
            if (actualTag != expectedTag) {
                throw new IllegalStateException(
                        "Added field type does not match declared header field type: [expected: " + expectedTag
                                + ", actual: " + actualTag + "]");
            }
            // The flags prefix is written only when the first field arrives, so it always precedes
            // the fields in the record's bytes.
            if (currentFieldIdx == 0) {
                buf.reset();
                // Write bitflags
                buf.writeAdaptive((((long) this.flags) << 1) | 1);
            }
        }

    }

    /**
     * Maps included-column index to StringDictionary and reads the inherited m_count and m_values
     * directly to walk all entries; reset moves dictionaries into a pool that dictionary() draws
     * from before allocating.
     */
    static class StringDictionaryHolder extends IntArrayMap {
        
        private List pool;

        public StringDictionary dictionary(int key) {
            StringDictionary result = (StringDictionary) get(key);
            if (result == null) {
                if (pool != null && !pool.isEmpty()) {
                    result = (StringDictionary) pool.remove(0);
                } else {
                    result = new StringDictionary();
                }
                put(key, result);
            }
            return result;
        }

        /**
         * Discards pending strings in every dictionary, called when a record commit fails.
         */
        public void rollback() {
            for (int i = 0; i < m_count; i++) {
                StringDictionary d = (StringDictionary) m_values[i];
                d.rollback();
            }
        }

        public void commit() {
            for (int i = 0; i < m_count; i++) {
                StringDictionary d = (StringDictionary) m_values[i];
                d.commit();
            }
        }

        /**
         * The contains check keeps a dictionary instance from entering the pool twice across
         * repeated resets.
         */
        public void reset() {
            if (!isEmpty()) {
                if (pool == null) {
                    pool = new ArrayList();
                }
                for (int i = 0; i < m_count; i++) {
                    StringDictionary d = (StringDictionary) m_values[i];
                    d.reset();
                    if (!pool.contains(d)) {
                        pool.add(d);
                    }
                }
                clear();
            }
        }

        public int sizeInBytes() {
            int result = 0;
            for (int i = 0; i < m_count; i++) {
                StringDictionary d = (StringDictionary) m_values[i];
                result += d.sizeInBytes();
            }
            return result;
        }

        public int dumpTo(OutputStream os, EncoderByteArrayOutputStream buf) throws IOException {
            int result = 0;
            for (int i = 0; i < m_count; i++) {
                StringDictionary d = (StringDictionary) m_values[i];
                result += d.dumpTo(os, buf);
            }
            return result;
        }

    }

    /**
     * Holds committed strings and strings added by the record in progress, together with their
     * summed utfSize byte counts, so a rejected record's strings can be removed without affecting
     * committed indexes.
     */
    static class StringDictionary {
        
        private List values = new ArrayList();
        private List pendingValues = new ArrayList();
        private int size;
        private int pendingSize;

        /**
         * Returns zero-based identifier of string str within this dictionary. First checks if string was already added
         * to commited values or to pending values. If string was not found dictionary is populated with new string and
         * relative index within this dictionary is returned.
         * 
         * @param str Searched string
         * @return zero-based index of string within this dictionary
         */
        public int idx(String str) {
            // Indexes count committed strings first, then pending ones. With values [a, b] and
            // pending [c], idx("c") returns 2 and a new string d is appended to pending and gets 2
            // + 2 - 1 = 3.
            int idx = values.indexOf(str);
            if (idx < 0) {
                idx = pendingValues.indexOf(str);
                if (idx < 0) {
                    // New string found, populate pending values
                    pendingValues.add(str);
                    pendingSize += EncoderByteArrayOutputStream.utfSize(str);
                    idx = values.size() + pendingValues.size() - 1;
                } else {
                    idx += values.size();
                }

            }
            return idx;
        }

        /**
         * Commit pending changes, must be called when record marshaled by this dictionary is accepted.
         */
        public void commit() {
            if (!pendingValues.isEmpty()) {
                // Appending the pending list after the committed one keeps every index handed out
                // by idx valid.
                values.addAll(pendingValues);
                this.size = size + pendingSize;
                resetPending();
            }
        }

        /**
         * Remove pending changes from this dictionary.
         */
        public void rollback() {
            resetPending();
        }

        public void reset() {
            resetCurrent();
            resetPending();
        }

        private void resetCurrent() {
            values.clear();
            size = 0;
        }

        private void resetPending() {
            pendingValues.clear();
            pendingSize = 0;
        }

        public int sizeInBytes() {
            int totalEntries = values.size() + pendingValues.size();
            // Adaptive size of the entry count, plus the utfSize totals of committed and pending
            // strings, plus one byte per entry.
            return EncoderByteArrayOutputStream.adaptiveSize(totalEntries) + size + pendingSize + totalEntries;
        }

        public int dumpTo(OutputStream os, EncoderByteArrayOutputStream buf) throws IOException {
            // Only committed strings are written, so any pending string at this point is rejected
            // instead of silently lost.
            if (!pendingValues.isEmpty()) {
                throw new IllegalStateException(
                        "Uncommitted dictionary changes detected, must commit or rollback before flush.");
            }
            buf.reset();
            buf.writeAdaptive(values.size());
            for (int i = 0; i < values.size(); i++) {
                String str = (String) values.get(i);
                buf.writeUTF(str);
            }
            return buf.dumpTo(os);
        }
    }

}
