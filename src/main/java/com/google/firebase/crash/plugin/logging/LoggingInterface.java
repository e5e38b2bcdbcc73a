/*
 * Two log levels, quiet and info, that callers write messages through.
 */
package com.google.firebase.crash.plugin.logging;

public interface LoggingInterface {
    void logQuiet(String msg);
    void logInfo(String msg);
}
