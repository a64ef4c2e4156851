// Stand-in for the host SDK's logger (the Dranovan server is not here): writes to the console.
package com.dortevia.util.logging;

public class FBLogger {
    public static void info(String message) {
        System.out.println("INFO  " + message);
    }

    public static void warn(String message) {
        System.out.println("WARN  " + message);
    }

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }

    public static void error(String message, Throwable throwable) {
        error(message);
        throwable.printStackTrace();
    }
}
