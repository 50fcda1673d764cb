/*
 * Base for per-kind holders that turn report entries into a flat binary form and back, and into
 * marshalled records. covertToBinary writes the entry type byte, the timestamp as eight bytes,
 * then for each key a key byte, a type tag and the value. convertToEntry reads that layout, using
 * the first byte to pick, via ReportEntryTypeMapper, the holder that creates the entry. Subclasses
 * supply entry creation, the special-field codec and the record layout.
 */
package com.pelvitec.asimov.reporting.holder;

import com.pelvitec.asimov.reporting.ReportEntryTypeMapper;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.report.ReportMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ReportEntryHolder {
	
	/**
	 * Strings are stored as US-ASCII, so characters outside that set do not come back unchanged.
	 */
	private static final String ASCII = "US-ASCII";


	
	public static final byte TYPE_INTEGER = 0x1;
	public static final byte TYPE_LONG = 0x2;
	public static final byte TYPE_STRING = 0x3;
	public static final byte TYPE_SPECIAL = 0x4;

	public abstract ReportEntry createReportEntry();
	
	public abstract String getTransactionName();
	
	/**
	 * Returns null for a null entry. Example: Integer 42 under key 1 adds bytes 01 01 00 00 00 2A,
	 * and String ab under key 13 adds 0D 03 00 00 00 02 61 62.
	 */
	public byte[] covertToBinary(ReportEntry entry) throws IOException {
		byte[] rt = null;
		if (entry != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			try {
			
				dos.write(entry.getEntryType());
				dos.writeLong(entry.getTimestamp());

				for (int i = 0; i < entry.size(); i++) {

					int key = entry.getKeyAt(i);
					Object fValue = entry.get(key);

					// Keys are narrowed to one byte, so keys above 127 come back negative in
					// convertToEntry.
					dos.write((byte)key);

					if (fValue instanceof Integer) {
						dos.write(TYPE_INTEGER);
						dos.writeInt((Integer) fValue);
					} else if (fValue instanceof String) {
						dos.write(TYPE_STRING);
						byte[] array = ((String) fValue).getBytes(ASCII);
						dos.writeInt(array.length);
						dos.write(array);
					} else if (fValue instanceof Long) {
						dos.write(TYPE_LONG);
						dos.writeLong((Long) fValue);
					} else{
						dos.write(TYPE_SPECIAL);
						serializeSpecialField(key, entry, dos);
					}
				}
				rt = baos.toByteArray();
			} finally {
				try {
					baos.close();
				} catch (IOException e) {
					
				}
			}
		}

		return rt;
	}

	

	public ReportEntry convertToEntry(byte[] entryBytes) throws IOException {
		DataInputStream dis = null;
		ReportEntry entry = null;

			dis = new DataInputStream(new ByteArrayInputStream(entryBytes));
			try {
				
		
			
			// The first byte selects the holder; null is returned when no holder is found or the
			// holder creates no entry.
			ReportEntryHolder holder = ReportEntryTypeMapper.getHolder(dis.readByte());
			if (null == holder) {
				return null;
			}

			entry = holder.createReportEntry();
			if (null == entry) {
				return null;
			}
			
			entry.setTimestamp(dis.readLong());

			// Reads fields until the byte array is exhausted; each iteration consumes a key byte
			// and a tag byte before the value.
			while (dis.available() > 0) {
				byte field = (byte)dis.read();
				byte fieldType = (byte)dis.read();
				int len;
				byte[] tmp;
				switch (fieldType) {
				case TYPE_INTEGER:
					entry.put(field, dis.readInt());
					break;
				case TYPE_LONG:
					entry.put(field, dis.readLong());
					break;
				case TYPE_STRING:
					len = dis.readInt();
					tmp = new byte[len];
					dis.read(tmp, 0, len);
					entry.put(field, new String(tmp, ASCII));
					break;
				case TYPE_SPECIAL:
				// Unknown tags are handled as special too, and special fields are decoded by this
				// instance's readSpecialField rather than the looked-up holder's, so call this on
				// the holder of the matching kind, or its cast of the entry throws
				// ClassCastException.
				default:
					readSpecialField(field, entry, dis);
				}
			}
			
		
			
			} finally {
				try {
					dis.close();
				} catch (IOException e) {
					
				}
			}
			return entry;

	}

	
	

	public abstract ReportMarshaller.RecordWriter writeRecord(ReportEntry entry, ReportMarshaller marshaller)
			throws IOException;
	
	
	protected abstract void readSpecialField(int index, ReportEntry entry, DataInputStream in) throws IOException;
	protected abstract void serializeSpecialField(int index, ReportEntry entry, DataOutputStream out) throws IOException;
	
	public abstract int[] getHeaders();
	public abstract boolean[] getIncludes();
}
