package com.pelvitec.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * General serializer of the wire protocol. Each value is a type byte and its body (see
 * EncoderOutputStream for the primitives): null, Boolean, Byte (1 byte), Short (2 bytes), Integer and
 * Long (adaptive), String (UTF), byte[] (blob), Date, List (adaptive count, values), IntArrayMap
 * (adaptive count, then adaptive key and value for each entry; subclasses decode as IntArrayMap),
 * ArrayMap (count, then key and value values), Z7Error (adaptive error code, adaptive result, UTF
 * description) and Z7TimeZone (12 shorts). Values are self-delimiting and nothing is read ahead.
 */
public class Marshaller {

    private static final int T_NULL = 0;
    private static final int T_FALSE = 1;
    private static final int T_TRUE = 2;
    private static final int T_BYTE = 3;
    private static final int T_SHORT = 4;
    private static final int T_INT = 5;
    private static final int T_LONG = 6;
    private static final int T_STRING = 7;
    private static final int T_BYTES = 8;
    private static final int T_DATE = 9;
    private static final int T_LIST = 10;
    private static final int T_INT_ARRAY_MAP = 11;
    private static final int T_ARRAY_MAP = 12;
    private static final int T_ERROR = 13;
    private static final int T_TIME_ZONE = 14;

    private EncoderOutputStream m_out;
    private DecoderInputStream m_in;

    public Marshaller(OutputStream out) {
        m_out = out instanceof EncoderOutputStream ? (EncoderOutputStream) out : new EncoderOutputStream(out);
    }

    public Marshaller(InputStream in) {
        m_in = in instanceof DecoderInputStream ? (DecoderInputStream) in : new DecoderInputStream(in);
    }

    public static byte[] encode(Object o) throws IOException {
        EncoderByteArrayOutputStream buf = new EncoderByteArrayOutputStream(256);
        encode(o, buf);
        return buf.toByteArray();
    }

    public static void encode(Object o, OutputStream out) throws IOException {
        new Marshaller(out).write(o);
        out.flush();
    }

    public static Object decode(InputStream in) throws IOException {
        return new Marshaller(in).read();
    }

    public static Object decode(byte[] data) throws IOException {
        return decode(new ByteArrayInputStream(data));
    }

    public static Object fastDecode(byte[] data) throws IOException {
        return decode(data);
    }

    public void write(Object o) throws IOException {
        EncoderOutputStream out = m_out;
        if (o == null) {
            out.write(T_NULL);
        } else if (o instanceof Boolean) {
            out.write(((Boolean) o).booleanValue() ? T_TRUE : T_FALSE);
        } else if (o instanceof Byte) {
            out.write(T_BYTE);
            out.write(((Byte) o).byteValue());
        } else if (o instanceof Short) {
            out.write(T_SHORT);
            out.writeShort(((Short) o).shortValue());
        } else if (o instanceof Integer || o instanceof Long) {
            out.write(o instanceof Integer ? T_INT : T_LONG);
            out.writeAdaptive(((Number) o).longValue());
        } else if (o instanceof String) {
            out.write(T_STRING);
            out.writeUTF((String) o);
        } else if (o instanceof byte[]) {
            out.write(T_BYTES);
            out.writeBlob((byte[]) o);
        } else if (o instanceof java.util.Date) {
            out.write(T_DATE);
            out.writeDate((java.util.Date) o);
        } else if (o instanceof List) {
            List list = (List) o;
            out.write(T_LIST);
            out.writeAdaptive(list.size());
            for (int i = 0; i < list.size(); i++) {
                write(list.get(i));
            }
        } else if (o instanceof IntArrayMap) {
            IntArrayMap map = (IntArrayMap) o;
            out.write(T_INT_ARRAY_MAP);
            out.writeAdaptive(map.size());
            for (int i = 0; i < map.size(); i++) {
                out.writeAdaptive(map.getKeyAt(i));
                write(map.getAt(i));
            }
        } else if (o instanceof ArrayMap) {
            ArrayMap map = (ArrayMap) o;
            out.write(T_ARRAY_MAP);
            out.writeAdaptive(map.size());
            for (int i = 0; i < map.size(); i++) {
                write(map.getKeyAt(i));
                write(map.getAt(i));
            }
        } else if (o instanceof Z7Error) {
            Z7Error e = (Z7Error) o;
            out.write(T_ERROR);
            out.writeAdaptive(e.getErrorCode().hashCode());
            out.writeAdaptive(e.getResultCode().getValue());
            out.writeUTF(e.getDescription());
        } else if (o instanceof Z7TimeZone) {
            out.write(T_TIME_ZONE);
            for (short s : ((Z7TimeZone) o).getFields()) {
                out.writeShort(s);
            }
        } else {
            throw new IOException("Cannot marshal " + o.getClass().getName());
        }
    }

    public Object read() throws IOException {
        DecoderInputStream in = m_in;
        int type = in.readUnsignedByte();
        switch (type) {
            case T_NULL:
                return null;
            case T_FALSE:
            case T_TRUE:
                return Boolean.valueOf(type == T_TRUE);
            case T_BYTE:
                return Byte.valueOf(in.readByte());
            case T_SHORT:
                return Short.valueOf(in.readShort());
            case T_INT:
                return Integer.valueOf((int) in.readAdaptive());
            case T_LONG:
                return Long.valueOf(in.readAdaptive());
            case T_STRING:
                return in.readUtf();
            case T_BYTES:
                return in.readBlob();
            case T_DATE:
                return in.readDate();
            case T_LIST: {
                int n = readCount();
                List list = new ArrayList(n);
                for (int i = 0; i < n; i++) {
                    list.add(read());
                }
                return list;
            }
            case T_INT_ARRAY_MAP: {
                int n = readCount();
                IntArrayMap map = new IntArrayMap(n);
                for (int i = 0; i < n; i++) {
                    int key = (int) in.readAdaptive();
                    map.put(key, read());
                }
                return map;
            }
            case T_ARRAY_MAP: {
                int n = readCount();
                ArrayMap map = new ArrayMap(n);
                for (int i = 0; i < n; i++) {
                    Object key = read();
                    map.put(key, read());
                }
                return map;
            }
            case T_ERROR: {
                Z7ErrorCode code = Z7ErrorCode.getErrorCode((int) in.readAdaptive());
                Z7Result result = Z7Result.valueOf((int) in.readAdaptive());
                return new Z7Error(code, result, in.readUtf());
            }
            case T_TIME_ZONE:
                return readTimeZoneData();
            default:
                throw new IOException("Unknown marshalled type " + type);
        }
    }

    private int readCount() throws IOException {
        long n = m_in.readAdaptive();
        if (n < 0 || n > Integer.MAX_VALUE) {
            throw new IOException("Invalid count " + n);
        }
        return (int) n;
    }

    /** Reads the 12 big-endian shorts of a time zone (no type byte). */
    public Z7TimeZone readTimeZoneData() throws IOException {
        short[] f = new short[12];
        for (int i = 0; i < f.length; i++) {
            f[i] = m_in.readShort();
        }
        return new Z7TimeZone(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11]);
    }
}
