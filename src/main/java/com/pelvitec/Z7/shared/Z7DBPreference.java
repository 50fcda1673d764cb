/*
 * Holds one preference entry: its key, typed value, type code, flag bits and optional low and high
 * bounds. parse turns a stored string into a typed value by type code, and the constructor passes
 * any value through convertValue. As a result, for types 1 to 5 a built object holds an Integer,
 * Long, Float, Boolean or String respectively. The as methods read the value back, converting
 * through its string form where it parses and returning null where it does not.
 */
package com.pelvitec.Z7.shared;

import java.util.Set;

public class Z7DBPreference
{
    private static final String TAG = "Z7DBPreference";

    public final String key;
    public final Object value;
    public final int type;
    public final short flags;
    public final Integer high;
    public final Integer low;

    public static Z7DBPreference parse(String key, String value, int type, short flags, Integer low, Integer high)
    {
        return new Z7DBPreference(key, parseValue(value, type), type, flags, low, high);
    }

    protected Z7DBPreference(String key, Object value, int type, short flags, Integer low, Integer high)
    {
        this.key = key;
        // convertValue throws when the kind of value does not fit the type, including null for any
        // type but 6. Type 6 values are kept as given.
        this.value = convertValue(value, type);
        this.type = type;
        this.flags = flags;
        this.high = high;
        this.low = low;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Z7DBPreference)
        {
            Z7DBPreference other = (Z7DBPreference) obj;
            // Key and type are not compared. Byte array values compare by reference through
            // Object.equals.
            return flags == other.flags
                    && equal(value, other.value)
                    && equal(low, other.low)
                    && equal(high, other.high);
        }
        return false;
    }

    private boolean equal(Object from, Object to)
    {
        return (from == null) ? (to == null) : from.equals(to);
    }

    public Boolean asBoolean()
    {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;
        String stringValue = value.toString();
        // Boolean.valueOf accepts "true" in any case. Otherwise only a string that parses to
        // exactly 1 gives true, so "2" or "yes" give false.
        if (Boolean.valueOf(stringValue)) return true;

        try
        {
            int valueAsInt = Integer.parseInt(stringValue);
            return valueAsInt == 1;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public Integer asInteger()
    {
        Integer integer = null;
        if (value != null)
        {
            if (value instanceof Integer) integer = (Integer) value;
            else
            {
                try
                {
                    // Any value that is not an Integer goes through its string form. A Long 5
                    // gives 5, while a Float 2.5 gives "2.5", which fails to parse and leaves
                    // null.
                    integer = Integer.parseInt(value.toString());
                }
                catch (Exception e)
                {
                }
            }
        }
        return integer;
    }

    public Long asLong()
    {
        Long l = null;
        if (value != null)
        {
            if (value instanceof Long) l = (Long) value;
            else try
            {
                l = Long.parseLong(value.toString());
            }
            catch (Exception e)
            {
            }
        }
        return l;
    }

    public Float asFloat()
    {
        Float f = null;
        if (value != null)
        {
            if (value instanceof Float) f = (Float) value;
            else try
            {
                f = Float.parseFloat(value.toString());
            }
            catch (Exception e)
            {
            }
        }
        return f;
    }

    public byte[] asByteArray()
    {
        return value != null && value instanceof byte[] ? (byte[]) value : null;
    }

    public Set<String> asStringSet()
    {
        return value != null && value instanceof Set ? (Set<String>) value : null;
    }

    @Override
    public String toString()
    {
        return value == null ? null : value.toString();
    }

    private static Object parseValue(String s, int type)
    {
        Object o = s;
        switch (type)
        {
            case 5: // string
                break;
            case 1: // integer
                // An empty or null string gives null. Text that does not parse throws
                // NumberFormatException out of parse.
                o = s == null || s.equals("") ? s = null : new Integer(s);
                break;
            case 2: // long
                o = s == null || s.equals("") ? s = null : new Long(s);
                break;
            case 3: // float
                o = s == null || s.equals("") ? s = null : new Float(s);
                break;
            case 4: // boolean
                if (String.valueOf(true).equalsIgnoreCase(s)) o = true;
                else if (String.valueOf(false).equalsIgnoreCase(s)) o = false;
                else try
                {
                    // Any non-zero integer is true, so "2" gives true and "0" gives false.
                    o = Integer.parseInt(s) != 0;
                }
                catch (NumberFormatException e)
                {
                    Z7Logger.i(TAG, "Not a boolean value " + s);
                    // Text that is neither a boolean word nor an integer, including null, ends up
                    // false here.
                    o = Boolean.valueOf(s);
                }
                break;
            case 6: // blob
                // getBytes encodes with the platform default charset.
                o = s == null ? s = null : s.getBytes();
                break;
            default:
                // Unknown type codes always give null.
                o = s = null;
                break;
        }
        return o;
    }

    private static Object convertValue(Object val, int type)
    {
        if (type != 6)
        {
            // A String is parsed by its type code; for type 5 this returns it unchanged.
            if (val instanceof String)
            {
                val = parseValue((String) val, type);
            }
            else if (val instanceof Number)
            {
                // Numbers are coerced to the type. For example, a Long 7 becomes 7.0f with type 3
                // and true with type 4; type 5 or an unknown type throws.
                Number n = (Number) val;
                switch (type)
                {
                    case 1:
                        val = n.intValue();
                        break;
                    case 2:
                        val = n.longValue();
                        break;
                    case 3:
                        val = n.floatValue();
                        break;
                    case 4:
                        val = n.intValue() != 0;
                        break;
                    default:
                        throw new RuntimeException("preference value " + val + " is not of type " + type);
                }
            }
            else if (type != 4 || !(val instanceof Boolean))
            {
                // Reached for values that are neither String nor Number, including null. Only a
                // Boolean with type 4 passes.
                throw new RuntimeException("preference value " + val + " is not of type " + type);
            }
        }
        return val;
    }
}
