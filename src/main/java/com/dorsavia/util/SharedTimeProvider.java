/*
 * Supplies the TimeProvider held by an AppContext, building it on first use through a shared
 * factory that loads only one of three listed class names by reflection. The named get falls back
 * to the unnamed provider when no service is registered under that name, and both set methods
 * register once and throw if a provider is already there. The factory first tries the class named
 * by the system property, then a choice that depends on the JVM version, and finally a
 * SystemClockTimeProvider.
 */
package com.dorsavia.util;

import com.dorsavia.PI;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.platforms.impl.JVMVersions;
import com.dorsavia.time.SystemClockTimeProvider;
import com.dorsavia.util.appctx.AppContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class makes sure that the {@link TimeProvider} is instantiated
 * only from an authorized set of implementation classes.
 *
 */
public class SharedTimeProvider
{
    private final static Log log = Logging.get(SharedTimeProvider.class);

    private static final String CLOCK_PROVIDER = "com.dorsavia.time.SystemClockTimeProvider";
    private static final String NATIVE_PROVIDER = "com.dorsavia.time.impl.jni.NativeTimeProvider";
    private static final String OFFSET_ABLE_PROVIDER = "com.dorsavia.time.OffsetableTimeProvider";

    public static final PI DEFAULT_TIME_PROVIDER =
        new PI("time.defaultTimeProvider", CLOCK_PROVIDER);

    public static final TimeProviderFactory DEFAULT_PROVIDER_FACTORY = new TimeProviderFactory();


    /**
     * @param ctx application context
     * @return time provider instance
     */
    public static TimeProvider get(AppContext ctx)
    {
        return ctx.getOrCreate(TimeProvider.class, DEFAULT_PROVIDER_FACTORY::create);
    }

    public static TimeProvider get(AppContext ctx, String timeProviderName)
    {
        if (ctx.hasService(TimeProvider.class, timeProviderName)) {
            return ctx.getService(TimeProvider.class, timeProviderName);
        } else {
            // An unknown name does not fail; it yields the context's default provider, creating it
            // if needed.
            return get(ctx);
        }
    }

    public static void set(AppContext ctx, String timeProviderName, TimeProvider time)
    {
        Check.notNull("time provider instance", time);
        // putIfAbsent leaves any existing registration in place, so a non-null result means the
        // new instance was not stored and is rejected.
        TimeProvider old = ctx.putIfAbsent(TimeProvider.class, timeProviderName, time);
        if (old != null) {
            throw new IllegalStateException("TimeProvider already registered");
        }
    }

    public static void set(AppContext ctx, TimeProvider time)
    {
        Check.notNull("time provider instance", time);
        TimeProvider old = ctx.putIfAbsent(TimeProvider.class, time);
        if (old != null) {
            throw new IllegalStateException("TimeProvider already registered");
        }
    }



    public static class TimeProviderFactory
    {
        /**
         * Class names whose load failure has already been logged, so each failing name is reported
         * once per factory.
         */
        private final Set<String> alreadyWarned = Collections.synchronizedSet(new HashSet<String>(5));
        private boolean warnedSystem;

        public TimeProvider create() throws Exception
        {
            // The property is read only when set; a value outside the allowed names makes
            // instantiate return null, and the default chain below is used instead.
            if (DEFAULT_TIME_PROVIDER.isSet(System.getProperties())) {
                TimeProvider prov = instantiate(DEFAULT_TIME_PROVIDER.getString());
                if (prov != null) return prov;
            }

            // property not set (or not OK) => default global provider
            return createDefaultTimeProvider();
        }

        public TimeProvider createDefaultTimeProvider() {
            TimeProvider prov;
            // Below Java 9 only the native provider is tried; from 9 on the clock provider comes
            // first and the native one is the fallback.
            if (JVMVersions.current().major() < 9) {
                prov = instantiate(NATIVE_PROVIDER);
            } else {
                prov = instantiate(CLOCK_PROVIDER);
                if (prov == null) prov = instantiate(NATIVE_PROVIDER);
            }
            if (prov == null) {

                // Once set, this flag stops the fallback message from being logged again by this
                // factory.
                if (!warnedSystem) {
                    warnedSystem = true;
                    log.info("Could not initialize any TimeProvider with expected 1us resolution: "
                             +"revert to SystemTimeProvider with 1ms resolution.");
                }
                prov = new SystemClockTimeProvider();
            }
            return prov;
        }

        private TimeProvider instantiate(String className)
        {
            try {
                // Any other name throws here, and the catch below handles that like a load
                // failure: logged once, then null.
                if (
                    className.equals(CLOCK_PROVIDER) ||
                    className.equals(NATIVE_PROVIDER) ||
                    className.equals(OFFSET_ABLE_PROVIDER)) {
                    // ok go
                } else {
                    throw new IllegalArgumentException("Unauthorized time provider: " + className);
                }
                Class<?> clazz = Class.forName(className);
                // Class.newInstance needs an accessible no-argument constructor; any Throwable
                // from loading, construction or the cast ends in the catch.
                return (TimeProvider) clazz.newInstance();
            } catch (Throwable t) {
                if (alreadyWarned.add(className)) {
                    log.info("Cannot initialize %s, with expected microsecond resolution: %s", className, t);
                    if (log.isDebugEnabled()) log.debug(t, t);
                }
                return null;
            }
        }

    } // end nested class





}
