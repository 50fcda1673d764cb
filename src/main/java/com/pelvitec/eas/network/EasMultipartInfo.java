/*
 * Reads the range table at the front of a multipart response: a little-endian part count, then a
 * start and count pair for each part. The constructor must read the stream first, because
 * skipWbxmlPart continues from where the table ends.
 */
package com.pelvitec.eas.network;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.parser.DefaultParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the range table at the start of a multipart EAS response entity.
 */
public class EasMultipartInfo {
    
    private int mPartNum;
    private Range[] mPartRange;
    
    /**
     * Consumes 4 + 8·n bytes for n parts. A negative n is rejected before any range is read. A
     * stream that ends early throws EOFException.
     */
    public EasMultipartInfo(InputStream in) throws IOException {
        mPartNum = readLittleEndianInt(in);
        if (mPartNum < 0) {
            throw new IOException("Invalid part count: " + mPartNum);
        }
        List<Range> ranges = new ArrayList<Range>();
        for (int i = 0; i < mPartNum; ++i) {
            Range range = new Range();
            range.start = readLittleEndianInt(in);
            range.count = readLittleEndianInt(in);
            ranges.add(range);
        }
        mPartRange = ranges.toArray(new Range[ranges.size()]);
    }
    
    /**
     * Reads part 0's count bytes from the current stream position and passes them through
     * DefaultParser. The part's start is not used, and nothing the parser produces is stored.
     */
    public void skipWbxmlPart(InputStream in) throws IOException, EasException {
        Range r = getStartEnd(0);
        if (r.count < 0) {
            throw new IOException("Invalid part length: " + r.count);
        }
        ByteArrayOutputStream wbxmldata = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int remaining = r.count;
        // read may return fewer bytes than requested, so the loop repeats until count bytes
        // arrive. If the stream ends early, the loop stops and the shorter data is still parsed.
        while (remaining > 0) {
            int n = in.read(buff, 0, Math.min(remaining, buff.length));
            if (n < 0) {
                break;
            }
            wbxmldata.write(buff, 0, n);
            remaining -= n;
        }
        DefaultParser p = new DefaultParser();
        p.parse(new ByteArrayInputStream(wbxmldata.toByteArray()));
    }
    
    public int getPartNumber() {
        return mPartNum;
    }
    
    public Range getStartEnd(int partNum) {
        // With zero parts every index throws, so skipWbxmlPart fails on an empty table.
        if (partNum < 0 || partNum >= mPartRange.length) {
            throw new ArrayIndexOutOfBoundsException("");
        }
        return mPartRange[partNum];
    }
    
    private int readLittleEndianInt(InputStream in) throws IOException {
        byte[] buff = new byte[4];
        int off = 0;
        while (off < buff.length) {
            int n = in.read(buff, off, buff.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        // The least significant byte comes first, and each byte is masked to stop sign extension.
        // For example, 0x10 0x00 0x00 0x00 gives 16 and 0x00 0x01 0x00 0x00 gives 256.
        return (buff[0]&0xFF) | ((buff[1]&0xFF)<<8) | ((buff[2]&0xFF)<<16) | ((buff[3]&0xFF)<<24);
    }
    
    public class Range {
        public int start;
        public int count;
    }
}
