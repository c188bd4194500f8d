/*
 * Extends Logger with printf-style and throwable-first overloads, category access, listener
 * subscription and level setting. The default methods map the Logger names onto Log ones: getName
 * goes to getCategory, setLevel to setLogLevel, and isEnabledFor to isLevelEnabled.
 */
package com.dorsavia.logging;

public interface Log extends Logger {

    void debug(String format, Object...args);
    
    void debug(Throwable t);

    void debug(Throwable t, String format, Object...args);

    void info(Throwable t);

    void info(String format, Object...args);

    void info(Throwable t, String format, Object...args);
    
    void warn(Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t, String format, Object... args);
    
    void error(Throwable t);

    void error(String format, Object...args);

    void error(Throwable t, String format, Object...args);

    void fatal(Throwable t);

    void fatal(String format, Object...args);

    void fatal(Throwable t, String format, Object...args);

    void trace(Throwable t);

    void trace(String format, Object...args);

    void trace(Throwable t, String format, Object...args);

    boolean isLevelEnabled(int level);

    String getCategory();

    String getShortCategory();

    void subscribe(LogListener listener);

    void unsubscribe(LogListener listener);

    void setLogLevel(int level);

    default String getName() {
        return getCategory();
    }

    /**
     * An implementation of setLogLevel must not call setLevel unless it also overrides setLevel,
     * or the two calls recurse without end. AbstractLogger overrides both.
     */
    default void setLevel(int level) {
        setLogLevel(level);
    }

    default boolean isEnabledFor(int level) {
        return isLevelEnabled(level);
    }
}
