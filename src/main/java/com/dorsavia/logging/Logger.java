/*
 * Base logging contract: a per-level enabled check, Object-message methods for each level, a
 * level-numbered log method, and access to the name and level.
 */
package com.dorsavia.logging;

public interface Logger {

    boolean isDebugEnabled();

    void debug(Object msg);

    void debug(Object msg, Throwable t);

    boolean isInfoEnabled();

    void info(Object msg);

    void info(Object msg, Throwable t);

    boolean isWarnEnabled();

    void warn(Object msg);

    void warn(Object msg, Throwable t);

    boolean isErrorEnabled();

    void error(Object msg);

    void error(Object msg, Throwable t);

    boolean isFatalEnabled();

    void fatal(Object msg);

    void fatal(Object msg, Throwable t);

    boolean isTraceEnabled();

    void trace(Object msg, Throwable t);

    void trace(Object msg);

    /**
     * The level uses the numbers in Levels, where larger numbers are more verbose.
     */
    void log(int level, Object msg);

    void log(int level, Object msg, Throwable t);

    String getName();

    int getLogLevel();

    void setLevel(int level);
    
    boolean isEnabledFor(int level);
}
