package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.EasException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * WBXML 1.3 pull parser. Tags are (codepage << 6) | token; nextTag returns 3 for the end of the
 * given parent tag and at the end of the stream. An element without content gets a synthesized
 * end, so it closes like any other element.
 */
public class Parser {

    public static final int END = 3;

    private static final int START = 1, END_TOKEN = 2, TEXT = 4, OPAQUE = 5, DONE = 6;

    /** Current start tag. */
    public int tag;

    private InputStream mIn;
    private boolean mHeaderRead;
    private byte[] mStringTable = new byte[0];
    private int mPage;
    private int[] mStack = new int[32];
    private int mDepth;
    private boolean mNoContent;
    private int mEndTag;
    private String mText;
    private byte[] mOpaque;

    public void setInput(InputStream in) {
        mIn = in;
        mHeaderRead = false;
        mPage = 0;
        mDepth = 0;
        mNoContent = false;
    }

    /**
     * Reads the whole document without keeping anything.
     */
    public Object parse(InputStream in) throws IOException, EasException, ParseException {
        setInput(in);
        while (nextTag(0) != END) {
            skipTag();
        }
        return null;
    }

    public int[] getSupportedTags() {
        return null;
    }

    /**
     * Reads the root tag and throws IOException unless it is the expected one.
     */
    public void checkStartDocumentTag(int expected) throws IOException {
        if (nextTag(0) != expected) {
            throw new IOException("Unexpected document tag " + tag + ", expected " + expected);
        }
    }

    /**
     * Returns the next start tag, or 3 at the end of parentTag or of the stream.
     */
    public int nextTag(int parentTag) throws IOException {
        while (true) {
            switch (getNext()) {
                case START:
                    return tag;
                case END_TOKEN:
                    if (mEndTag == parentTag) {
                        return END;
                    }
                    break;
                case DONE:
                    return END;
                default:
                    break;
            }
        }
    }

    /**
     * Skips the current element with everything inside it.
     */
    public void skipTag() throws IOException {
        int depth = mDepth;
        while (mDepth >= depth) {
            if (getNext() == DONE) {
                throw new EOFException();
            }
        }
    }

    /**
     * Text of the current element and its end, or null for an empty element.
     */
    public String getValue() throws IOException {
        int type = getNext();
        if (type == END_TOKEN) {
            return null;
        }
        String value;
        if (type == TEXT) {
            value = mText;
        } else if (type == OPAQUE) {
            value = new String(mOpaque, "UTF-8");
        } else {
            throw new IOException("No value for tag " + tag);
        }
        if (getNext() != END_TOKEN) {
            throw new IOException("No end for tag " + tag);
        }
        return value;
    }

    public int getValueInt() throws IOException {
        String value = getValue();
        return (value == null || value.length() == 0) ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * Opaque or text content of the current element as a stream, with its end consumed; null for
     * an empty element.
     */
    public InputStream getStream() throws IOException {
        int type = getNext();
        if (type == END_TOKEN) {
            return null;
        }
        byte[] data;
        if (type == OPAQUE) {
            data = mOpaque;
        } else if (type == TEXT) {
            data = mText.getBytes("UTF-8");
        } else {
            throw new IOException("No data for tag " + tag);
        }
        if (getNext() != END_TOKEN) {
            throw new IOException("No end for tag " + tag);
        }
        return new ByteArrayInputStream(data);
    }

    private int getNext() throws IOException {
        if (mNoContent) {
            mNoContent = false;
            mEndTag = mStack[--mDepth];
            return END_TOKEN;
        }
        if (!mHeaderRead) {
            mHeaderRead = true;
            if (mIn.read() < 0) {
                return DONE;
            }
            readInt(); // public id
            readInt(); // charset
            mStringTable = readBytes(readInt());
        }
        while (true) {
            int b = mIn.read();
            switch (b) {
                case -1:
                    return DONE;
                case 0x00: // SWITCH_PAGE
                    mPage = readByte();
                    break;
                case 0x01: // END
                    if (mDepth == 0) {
                        throw new IOException("Unbalanced END");
                    }
                    mEndTag = mStack[--mDepth];
                    return END_TOKEN;
                case 0x02: // ENTITY
                    mText = new String(Character.toChars(readInt()));
                    return TEXT;
                case 0x03: // STR_I
                    mText = readInlineString();
                    return TEXT;
                case 0x83: // STR_T
                    int offset = readInt(), end = offset;
                    while (end < mStringTable.length && mStringTable[end] != 0) {
                        end++;
                    }
                    mText = new String(mStringTable, offset, end - offset, "UTF-8");
                    return TEXT;
                case 0xC3: // OPAQUE
                    mOpaque = readBytes(readInt());
                    return OPAQUE;
                default:
                    tag = (mPage << 6) | (b & 0x3F);
                    if (mDepth == mStack.length) {
                        int[] stack = new int[mDepth * 2];
                        System.arraycopy(mStack, 0, stack, 0, mDepth);
                        mStack = stack;
                    }
                    mStack[mDepth++] = tag;
                    mNoContent = (b & 0x40) == 0;
                    return START;
            }
        }
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private int readInt() throws IOException {
        int result = 0, b;
        do {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = mIn.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }

    private String readInlineString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        int b;
        while ((b = readByte()) != 0) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }
}
