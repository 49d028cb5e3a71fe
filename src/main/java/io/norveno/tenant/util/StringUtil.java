/*
 * Null-tolerant string checks for parameter values.
 */
package io.norveno.tenant.util;

import java.math.BigDecimal;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrBlank(String value) {
        // A whitespace-only string counts as blank.
        return value == null || value.isBlank();
    }

    public static String objectToString(Object value) {
        return String.valueOf(value);
    }

    /**
     * "true" or "false", ignoring case.
     */
    public static boolean isBoolean(String value) {
        // null gives false, since equalsIgnoreCase(null) is false.
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    public static boolean isInteger(String value) {
        // parseInt throws NumberFormatException on null too, so null gives false; "2147483648"
        // fails here but passes isLong.
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The BigDecimal constructor throws NullPointerException on null, hence the second catch;
     * "1e3" and "-0.5" pass.
     */
    public static boolean isBigDecimal(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }
}
