/*
 * Caller-side handle for one running activity: work code reports progress, steps, warnings and a
 * final success or rejection through it. The no-op DUMMY instance lets the same calls run when no
 * real notifier is in use.
 */
package com.dorsavia.psrv.util.notif;

import com.dorsavia.fmk2.util.ThrowingSupplier;
import com.dorsavia.logging.Log;
import com.dorsavia.util.ExceptionUtils;

public interface ActivityManager {
    /**
     * Runs the supplier, marks the activity failed on any throwable and rethrows it as a runtime
     * exception. The finally block calls success even after reject, so an implementation has to
     * ignore success on an already finished activity to keep the failure; ActivityManagerImpl does
     * this through its isDone check.
     */
    default <T> T run(ThrowingSupplier<T> func) {
        try {
            return func.get();
        } catch (Throwable t) {
            reject(t);
            throw ExceptionUtils.asRuntime(t);
        } finally {
            success();
        }
    }

    void setStepCount(int stepCount);

    void success();

    void success(String message, boolean doNotDelete);

    void progress(String format, Object... args);

    void progress(String message);
    
    void reject(Throwable t);

    void reject(String message);

    void reject(String format, Object... args);

    ActivityManager log(Log logger);
    
    void rename(String msg);

    void warn(String format, Object... args);

    void step(String format, Object... args);

    void step(int completedSteps);

    void setCompletedSteps(int totalCompletedSteps);

    void step(int completedSteps,  int stepCount, String name);
    
    /**
     * Every method does nothing, and log returns the same instance so chained calls still work.
     */
    ActivityManager DUMMY = new ActivityManager() {
        @Override
        public void reject(Throwable t) {}

        @Override
        public void reject(String message) {}

		@Override
		public void setStepCount(int stepCount) {}

		@Override
		public void success() {}

		@Override
		public void success(String message, boolean doNotDelete) {}

		@Override
		public void progress(String format, Object... args) {}

		@Override
		public void progress(String message) {}

		@Override
		public void reject(String format, Object... args) {}

		@Override
		public ActivityManager log(Log logger) {
			return this;
		}

		@Override
		public void rename(String msg) {}

		@Override
		public void warn(String format, Object... args) {}

        @Override
        public void step(String format, Object... args) {}

        @Override
        public void step(int completedSteps) {}

        @Override
        public void setCompletedSteps(int totalCompletedSteps) {}

        @Override
        public void step(int completedSteps, int stepCount, String name) {}
    };
}
