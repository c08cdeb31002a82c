/*
 * Turns an exception into text by printing its stack trace into an in-memory StringWriter rather
 * than to standard error.
 */
package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * Gives the exception's class, message and stack trace, causes included, as one string for
     * a log line.
     */
    public static String getDetails(Exception e) {
        StringWriter details = new StringWriter();
        e.printStackTrace(new PrintWriter(details));
        return details.toString();
    }
}
