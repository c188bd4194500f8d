package com.dorsavia.time.impl.jni;

import com.dorsavia.jni.LibLoader;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.platforms.Platform;
import com.dorsavia.platforms.impl.Architectures;
import com.dorsavia.platforms.impl.OperatingSystems;
import com.dorsavia.platforms.impl.Platforms;
import com.dorsavia.time.ClockTimeProvider;
import com.dorsavia.util.TimeHelper;
import com.dorsavia.util.TimeProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Dorsavia native time provider, backed by a platform-specific JNI library
 * loaded from the classloader.
 *
 */
public final class NativeTimeProvider implements TimeProvider {

    private static final Log log = Logging.get(NativeTimeProvider.class);

    static {
        // A failure here throws from the static initializer, so the class cannot be initialized
        // and every later use of it fails too.
        load();
    }

    /**
     * Returns the current time in nanoseconds from the native clock.
     * @return the current time in nanoseconds
     */
    private static native long getTimeNanos();

    /**
     * Returns the resolution of the native clock.
     *
     * @return the resolution of the native clock, in nanoseconds
     */
    private static native long getTimeResolution();

    /**
     * Loads the native library.
     */
    private static synchronized void load() {
        try {
            LibLoader loader = new LibLoader("com/dorsavia/time/impl/jni", TimeProvider.class.getClassLoader());
            Platform platform = loader.getPlatform();
            // This check runs before the library is loaded, so an unsupported platform fails with
            // the list of supported keys instead of a link error.
            checkSupported(platform);
            loader.load("DorsaviaTime");
            // These first native calls confirm that the library is linked, and they supply the
            // values logged below.
            long resolution = getTimeResolution();
            long nanoseconds = getTimeNanos();
            log.info("Loaded dorsaviaTime %s JNI library, offering time resolution of %s", platform.getPlatformKey(), TimeHelper.NANOSECONDS.humanize(resolution));
            log.debug("The native library was loaded at ms: %d, ns: %s.", System.currentTimeMillis(), nanoseconds);
        } catch (UnsupportedPlatformException e) {
            // An unsupported platform is rethrown without logging and without chaining the cause.
            // Only its message is kept.
            throw new RuntimeException("Cannot load library dorsaviaTime: " + e.getMessage());
        } catch (Exception e) {
            log.error("Cannot load library DorsaviaTime: " + e.getMessage(), e);
            throw new RuntimeException("Cannot load library dorsaviaTime: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the platform key for the given platform arguments.
     * @param os the OS
     * @param arch the arch
     * @return the platform key for the given platform arguments
     */
    private static String platformKey(final String os, final String arch) {
        return Platforms.newPlatform(OperatingSystems.forInput(os), Architectures.forInput(arch)).getPlatformKey();
    }

    /**
     * Obtains the set of keys of the platforms supported by the native library.
     * @return the set of supported platform keys
     */
    static Set<String> supportedPlatforms() {
        // Keys are built with the same Platforms path as the loader's platform, so the contains
        // check compares like with like. A new unmodifiable set is built on each call.
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(platformKey("linux", "x86"),
                platformKey("linux", "x86-64"),
                platformKey("windows", "x86"),
                platformKey("windows", "x86-64"),
                platformKey("solaris", "x86"),
                platformKey("solaris", "x86-64"))));
    }

    private static void checkSupported(final Platform platform) {
        Set<String> supportedKeys = supportedPlatforms();
        if (!supportedKeys.contains(platform.getPlatformKey())) {
            throw new UnsupportedPlatformException("Unsupported platform '" + platform.getPlatformKey()
                    + "' (supported are " + supportedKeys + ").");
        }
    }

    /**
     * Returns the resolution of the native clock.
     *
     * @return the resolution of the clock
     */
    public long getResolution() {
        // The native library is queried on each call.
        return getTimeResolution();
    }

    @Override
    public long currentTimeMillis() {
        // Only currentTimeNanos uses the native clock. Milliseconds and nanoTime come from the
        // JVM, so their origins differ from currentTimeNanos.
        return System.currentTimeMillis();
    }

    @Override
    public long currentTimeNanos() {
        return getTimeNanos();
    }

    @Override
    public Calendar getCalendar(TimeZone tz) {
        return Calendar.getInstance(tz);
    }

    @Override
    public void sleep(long timeMillis) throws InterruptedException {
        Thread.sleep(timeMillis);
    }

    @Override
    public void sleepNanos(long timeNanos) throws InterruptedException {
        ClockTimeProvider.parkNanos(timeNanos);
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Exception thrown when the current platform is unsupported by the calling code.
     */
    private static final class UnsupportedPlatformException extends RuntimeException {

        private UnsupportedPlatformException(final String message) {
            super(message);
        }
    }
}
