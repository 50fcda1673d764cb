package com.pelvitec.transport;

import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.DecoderInputStream;
import com.pelvitec.util.EncoderByteArrayOutputStream;
import com.pelvitec.util.EncoderOutputStream;
import com.pelvitec.util.IntArrayMap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;

/**
 * @API{Attributes}
 * A container class that a list of data optional attributes key-value pairs.
 * Each key supposed to be in range [0...127]
 * 
 */
public class Z7OptionalAttributes
{
	/**
	 * Maps each tag to a Long value. Entry order is the order used by write and sizeInBytes.
	 */
	private IntArrayMap map;

	/**
	 * Data key ranges used to check for correct data attributes values
	 */
	private static final int TAG_VALUE_MIN = 0;
	private static final int TAG_VALUE_MAX = 127;

	/**
	 * Binary mask to extract flag to indicate that this is last flag of data
	 * attributes list
	 */
	private static final int LAST_HEADER_FLAG = 0x80;

	/**
	 * @API{Attributes, constructor, empty}
	 * Creates empty attributes object. To fill this container use
	 * {@link #put(int, long)} method
	 */
	public Z7OptionalAttributes()
	{
		map = new IntArrayMap();
	}

	/**
	 * @API{Attributes, getValue, from, tag}
	 * Return an attribute value by it's tag (key)
	 * 
	 * @param tag
	 *            data tag specified with data and set by data receiver
	 * @return data value by specified tag.
	 * @see #put(int, long)
	 */
	public long get(int tag)
	{
		// An out-of-range tag throws IllegalArgumentException. An absent tag throws
		// NoSuchElementException rather than returning a default.
		validateTagInternal(tag);
		Object result = map.get(tag);
		if (result == null)
			throw new NoSuchElementException("No value found for requested tag " + tag);

		return ((Long) result).longValue();
	}

	/**
	 * @API{Attributes, setValue, for, tag}
	 * Set an attribute value by it's tag.
	 * 
	 * @param tag
	 *            unique key for data attribute.
	 * @param value
	 *            value for data attribute.
	 */
	public void put(int tag, long value)
	{
		validateTagInternal(tag);
		map.put(tag, new Long(value));
	}

	/**
	 * @API{Attributes, isSet, for, tag}
	 * Check if specified tag is already in data attributes list
	 * 
	 * @param tag
	 *            key which described what should be looking for
	 * @return - <b>true</b> if method data attributes list contains
	 *         data specified key <b>false</b> otherwise
	 * */
	public boolean contains(int tag)
	{
		// Does not validate the tag, so an out-of-range tag simply yields false.
		return map.containsKey(tag);
	}

	private static void validateTagInternal(int tag)
	{
		if (tag < TAG_VALUE_MIN || tag > TAG_VALUE_MAX)
			throw new IllegalArgumentException("Unsupported tag value: " + tag + ". Tag value must be in range ["
					+ TAG_VALUE_MIN + "..." + TAG_VALUE_MAX + "]");
	}

	/**
	 * @API{Attributes, populate, from, a binary represenation}
	 * Populate the attributes via stream of bytes
	 * 
	 * @param is
	 *            byte array input stream contains attributes encoded to binary
	 *            format
	 * @throws IOException
	 * @see #write(OutputStream)
	 * @see #sizeInBytes()
	 */
	public void read(InputStream is) throws IOException
	{
		// Wire format: one tag byte followed by an adaptive-length value, repeated until a tag has
		// the last flag set. Entries are merged into the existing map, and a repeated tag
		// overwrites the earlier value.
		DecoderInputStream dis = new DecoderInputStream(is);
		boolean stop = false;
		do
		{
			int tag = dis.read();
			// A stream that ends before the flagged tag throws EOFException, but the entries
			// already read stay in the map.
			if (tag < 0)
				throw new EOFException();

			if (tag >= 0)
			{
				// check if this is last attribute flag
				if ((tag & LAST_HEADER_FLAG) != 0)
				{
					// Clears the flag bit. Example: 0x85 becomes tag 5.
					tag = (byte) (tag ^ LAST_HEADER_FLAG);
					stop = true;
				}

				long value = dis.readAdaptive();
				map.put(tag, new Long(value));
			}
			else
				stop = true;
		}
		while (!stop);
	}

	/**
	 * @API{Attributes, store, to, a binary represenation}
	 * Convert data attributes to byte array and store it to a stream of bytes.
	 * Could be used for protocol packet building
	 * 
	 * @param os
	 *            byte array output stream where serialized headers should be
	 *            placed
	 * @throws IOException
	 * @see #read(InputStream)
	 * @see #sizeInBytes()
	 */
	public void write(OutputStream os) throws IOException
	{
		// An empty container cannot be encoded and throws IllegalStateException, so callers should
		// check isEmpty first.
		EncoderOutputStream out = new EncoderOutputStream(os);
		if (map.isEmpty())
			throw new IllegalStateException("Nothing to write to output stream, header container is empty");

		for (int i = 0; i < map.size(); i++)
		{
			// write last element with a flag
			int tag = map.getKeyAt(i);
			// Only the final entry gets the flag. Example: tags 1 and 5 are written as 0x01 and
			// then 0x85, each followed by its value.
			if (i == map.size() - 1)
				tag |= LAST_HEADER_FLAG;

			long value = ((Long) map.getAt(i)).longValue();
			out.write(tag);
			out.writeAdaptive(value);
		}
	}

	/**
	 * @API{Attributes, copy, from, attributes}
	 * Copy attributes to this object from another existing Attributes object
	 * 
	 * @param headers
	 *            another attributes object
	 */
	public void putAll(Z7OptionalAttributes headers)
	{
		// Tags already present are overwritten with the values from headers.
		for (int i = 0; i < headers.map.size(); i++)
		{
			int key = headers.map.getKeyAt(i);
			Object value = headers.map.getAt(i);
			map.put(key, value);
		}
	}

	/**
	 * @API{Attributes, return, size}
	 * Return raw size of attribute in binary format
	 * 
	 * @return the number of bytes in binary array
	 * @see #write(OutputStream)
	 * @see #read(InputStream)
	 */
	public int sizeInBytes()
	{
		int result = 0;
		for (int i = 0; i < map.size(); i++)
		{
			Object value = map.getAt(i);
			// Each attribute costs one tag byte plus the adaptive size of its value, matching
			// write. An empty container reports 0 even though write throws for it.
			result += (EncoderByteArrayOutputStream.adaptiveSize(((Long) value).longValue()) + 1);
		}
		return result;
	}

	/**
	 * @API{Attributes, is, empty}
	 * Return <b>true</b> if this attributes is empty, <b>false</b> otherwise
	 * 
	 * @return <b>true</b> if there is no attributes in container and
	 *         <b>false</b> otherwise
	 */
	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	@Override
	public String toString()
	{
		return map.toString();
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((map == null) ? 0 : map.hashCode());
		return result;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Z7OptionalAttributes other = (Z7OptionalAttributes) obj;
		if (map == null)
		{
			if (other.map != null)
				return false;
		}
		// deepEqualsObject returns null when both maps are equal
		else if (ArrayMap.deepEqualsObject(this.map, other.map) != null)
			return false;
		return true;
	}
}
