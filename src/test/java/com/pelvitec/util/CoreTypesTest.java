package com.pelvitec.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.pelvitec.security.SecurityUtil;
import com.pelvitec.transport.Z7OptionalAttributes;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.transport.Z7TransportProtocolListener;
import com.pelvitec.transport.Z7TransportProtocolParser;

public class CoreTypesTest {

    @Test
    public void marshallerRoundTripKeepsTypesAndDoesNotReadAhead() throws Exception {
        IntArrayMap inner = new IntArrayMap();
        inner.put(5, Short.valueOf((short) -3));
        inner.put(1, Byte.valueOf((byte) 7));
        inner.put(300000, Long.valueOf(-1L));
        inner.put(2, Boolean.TRUE);
        inner.put(3, null);
        inner.put(4, "h\u00e9");
        ArrayMap am = new ArrayMap();
        am.put("k", Integer.valueOf(Integer.MIN_VALUE));
        am.put(Short.valueOf((short) 1), new byte[] { 1, 2, 3 });
        List list = new ArrayList();
        list.add(inner);
        list.add(am);
        list.add(new Date(1234567890123L));
        list.add(Integer.valueOf(127));
        IntArrayMap top = new IntArrayMap();
        top.put(1, list);
        top.put(2, new Z7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, Z7Result.Z7_MAKE_TRANSPORT_NACK_ERROR((byte) 68), "d"));
        top.put(3, new Z7TimeZone((short) -60, (short) 10, (short) 5, (short) 0, (short) 3, (short) 0, (short) -120,
                (short) 3, (short) 5, (short) 0, (short) 2, (short) 0));
        top.put(-7, Integer.valueOf(-1));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Marshaller.encode(top, bos);
        bos.write(0x55);
        ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());
        IntArrayMap back = (IntArrayMap) Marshaller.decode(in);
        assertEquals(0x55, in.read());
        assertNull(ArrayMap.deepEqualsObject(top, back));
        IntArrayMap backInner = (IntArrayMap) back.getList(1).get(0);
        assertTrue(backInner.get(5) instanceof Short);
        assertTrue(backInner.get(1) instanceof Byte);
        assertTrue(backInner.get(300000) instanceof Long);
        assertTrue(((ArrayMap) back.getList(1).get(1)).get("k") instanceof Integer);
        Z7Error e = back.getError(2);
        assertSame(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, e.getErrorCode());
        assertTrue(Z7Result.Z7_IS_TRANSPORT_NACK(e.getResultCode()));
        assertEquals(68, Z7Result.Z7_GET_TRANSPORT_NACK_REASON_CODE(e.getResultCode()));
        Z7TimeZone tz = (Z7TimeZone) back.get(3);
        assertTrue(tz.isInDST(2024, Calendar.JULY, 1, 1, 12, 0));
        assertFalse(tz.isInDST(2024, Calendar.JANUARY, 1, 1, 12, 0));
    }

    @Test
    public void adaptiveNumbersMatchTheReportFormat() throws Exception {
        EncoderByteArrayOutputStream out = new EncoderByteArrayOutputStream();
        out.writeAdaptive(127);
        assertEquals(1, out.size());
        out.writeAdaptive(128);
        out.writeAdaptive(-5);
        out.writeUTF("abc");
        out.writeDate(new Date(99));
        DecoderInputStream in = new DecoderInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(127, in.readAdaptive());
        assertEquals(128, in.readAdaptive());
        assertEquals(-5, in.readAdaptive());
        assertEquals("abc", in.readUtf());
        assertEquals(99, in.readDate().getTime());
        assertEquals(-1, in.read());
    }

    @Test
    public void transportPacketThroughTheParser() throws Exception {
        Z7TransportAddress src = new Z7TransportAddress(3, 7, (byte) 0);
        Z7TransportAddress dst = new Z7TransportAddress(3, 100042, (byte) 2);
        byte[] body = Marshaller.encode(Arrays.asList("x", Integer.valueOf(1)));
        Z7TransportPacketHeader header = new Z7TransportPacketHeader((byte) 1, (byte) 0, 0, src, dst, (byte) 0);
        Z7OptionalAttributes attrs = new Z7OptionalAttributes();
        attrs.put(0, 30000L);
        header.setOptionalAttributes(attrs);
        header.setPacketSize(header.size() + body.length);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        header.serialize(new DataOutputStream(bos));
        bos.write(body);

        final Object[] got = new Object[2];
        Z7TransportProtocolParser parser = new Z7TransportProtocolParser();
        parser.setSink(new Z7TransportProtocolListener() {
            public void onMagicBytes() {}
            public void onKeepAlive() {}
            public void onHeader(Z7TransportPacketHeader h) {}
            public void onPacket(Z7TransportPacketHeader h, DataInputStream dis) {
                got[0] = h;
                try {
                    got[1] = Marshaller.decode(dis);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        parser.setInputMode(Z7TransportProtocolParser.INPUT_MODE_NONBLOCKING);
        parser.process(new ByteArrayInputStream(bos.toByteArray()));
        Z7TransportPacketHeader h = (Z7TransportPacketHeader) got[0];
        assertEquals(src, h.getSourceAddress());
        assertEquals(dst, h.getDestinationAddress());
        assertEquals(30000L, h.getOptionalAttributes().get(0));
        assertEquals(Arrays.asList("x", Integer.valueOf(1)), got[1]);
        assertEquals(dst, new Z7TransportAddress(dst.toString()));
    }

    @Test
    public void resultAndErrorCodeLookups() {
        assertSame(Z7Result.Z7_E_NOT_FOUND, Z7Result.valueOf(Z7Result.Z7_E_NOT_FOUND.getValue()));
        assertTrue(Z7Result.Z7_SUCCEEDED(Z7Result.Z7_S_NOTHING_TO_DO));
        assertTrue(Z7Result.Z7_FAILED(Z7Result.Z7_E_FAIL));
        assertSame(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, Z7ErrorCode.getErrorCode(Z7ErrorCode.Z7_ERR_LOGIN_FAILED.hashCode()));
        assertSame(Z7ErrorCode.getErrorCode(9999), Z7ErrorCode.getErrorCode(9999));
    }

    @Test
    public void mapHoldingItselfDeepClonesAndPrints() {
        // as a task that is its own listener holds itself under its listener key
        IntArrayMap task = new IntArrayMap();
        task.put(1, "t");
        task.put(10010, task);
        IntArrayMap copy = task.deepClone();
        assertSame(copy, copy.get(10010));
        assertEquals("t", copy.get(1));
        assertEquals("{1=t,10010=(this Map)}", task.toString());
    }

    @Test
    public void curve25519KeyAgreement() {
        Object[] a = SecurityUtil.generateCurve25519KeyPair();
        Object[] b = SecurityUtil.generateCurve25519KeyPair();
        byte[] s1 = SecurityUtil.generateCurve25519SharedSecret((byte[]) a[0], (byte[]) b[1]);
        byte[] s2 = SecurityUtil.generateCurve25519SharedSecret((byte[]) b[0], (byte[]) a[1]);
        assertArrayEquals(s1, s2);
        byte[] key = SecurityUtil.deriveAESKey(s1, s2, null, null);
        byte[] enc = SecurityUtil.encrypt(key, "hello".getBytes());
        assertEquals("hello", new String(SecurityUtil.decrypt(key, enc)));
        assertNull(SecurityUtil.decrypt(SecurityUtil.SEVENKEY, enc));
    }
}
