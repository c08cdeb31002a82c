/*
 * Reads a system property each time it is called, so setting it at runtime with System.setProperty
 * works as well as -D.
 */
package com.renvalor.util;

public class DBDeleteUtil {

    /**
     * Gate for deletes that wipe a whole table. It refuses unless the JVM is started with
     * -Ddb.delete.allowed=true.
     */
    public static void canDelete() {
        if (!Boolean.getBoolean("db.delete.allowed")) {
            throw new IllegalStateException("Sorry, deleting every record isn't allowed here");
        }
    }
}
