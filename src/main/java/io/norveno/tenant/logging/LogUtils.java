/*
 * Turns a throwable's full stack trace, as printStackTrace prints it, into a String for log text.
 */
package io.norveno.tenant.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

    private LogUtils() {
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
