/*
 * Declares one operation, run, which performs a check and returns a boolean result.
 */
package bugsnag;

public interface Check {
        boolean run();
    }
