package com.dorsavia.logging.impl.async;

/**
 * XXX : by default, async logger doesn't support test, can be enabled with -Dlogging.impl=async-test or test
 * only use if you really well understand that your messages may not have time to get flushed when asserting them through LogListener
 */
public class AsyncTestLoggerFactory extends AsyncLoggerFactory {

    /**
     * Loggers created here also forward each event to subscribed listeners.
     */
    @Override
    protected AsyncLogger createLogger(String category, int level) {
        return new AsyncTestLogger(this, queue, printer, category, level);
    }
}
