// Stand-in for the ColdFusion host (not served by any registry): CFML value casts; a value that cannot be cast gives an IllegalArgumentException.
package coldfusion.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class Cast {
    private Cast() {
    }

    /** A struct (any Map); anything else, null included, throws. */
    public static Map _Map(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        throw new IllegalArgumentException("Cannot convert " + describe(value) + " to a struct");
    }

    /** A simple value as text (a whole-number double without ".0"); null stays null; structs and arrays throw. */
    public static String _String(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            throw new IllegalArgumentException("Cannot convert " + describe(value) + " to a string");
        }
        if ((value instanceof Double || value instanceof Float) && isWhole(((Number) value).doubleValue())) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).toBigInteger().toString();
        }
        return value.toString();
    }

    /** An array (List, other Collection or Java array) as a List. */
    public static List _List(Object value) {
        if (value instanceof List<?> list) {
            return list;
        }
        if (value instanceof Collection<?> collection) {
            return new ArrayList<>(collection);
        }
        if (value instanceof Object[] array) {
            return new ArrayList<>(Arrays.asList(array));
        }
        throw new IllegalArgumentException("Cannot convert " + describe(value) + " to an array");
    }

    /** A whole number (number or numeric text) as an int; with nullAsZero, null or empty text gives 0. */
    public static int _int(Object value, boolean nullAsZero) {
        long number = _long(value, nullAsZero);
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Number " + number + " is out of the integer range");
        }
        return (int) number;
    }

    /** A whole number (number or numeric text) as a long; with nullAsZero, null or empty text gives 0. */
    public static long _long(Object value, boolean nullAsZero) {
        if (value == null || (value instanceof String s && s.isBlank())) {
            if (nullAsZero) {
                return 0;
            }
            throw new IllegalArgumentException("Cannot convert " + describe(value) + " to a number");
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        try {
            BigDecimal number;
            if (value instanceof BigDecimal d) {
                number = d;
            } else if (value instanceof BigInteger i) {
                number = new BigDecimal(i);
            } else if (value instanceof Number n) {
                number = BigDecimal.valueOf(n.doubleValue());
            } else if (value instanceof String s && s.trim().matches("[+-]?\\d+(\\.\\d+)?")) {
                number = new BigDecimal(s.trim());
            } else {
                throw new IllegalArgumentException("Cannot convert " + describe(value) + " to a number");
            }
            return number.stripTrailingZeros().longValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new IllegalArgumentException("Cannot convert " + describe(value) + " to a whole number", ex);
        }
    }

    /** The value itself when it is an instance of {@code type} (or null); anything else throws. */
    public static Object _castForInvokeGen(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("Cannot convert " + describe(value) + " to " + type.getName());
    }

    private static boolean isWhole(double d) {
        return !Double.isInfinite(d) && d == Math.rint(d) && Math.abs(d) < 1e18;
    }

    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        String text = value instanceof String s ? "'" + s + "'" : value.getClass().getSimpleName();
        return text.length() > 60 ? text.substring(0, 60) + "...'" : text;
    }
}
