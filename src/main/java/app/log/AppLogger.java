/*
 * Logging contract with five severity methods; error takes a throwable instead of a message.
 */
package app.log;

public interface AppLogger {

    void verbose(String message, Object... args);

    void info(String message, Object... args);

    void debug(String message, Object... args);

    void warning(String message, Object... args);

    void error(Throwable error, Object... args);
}
