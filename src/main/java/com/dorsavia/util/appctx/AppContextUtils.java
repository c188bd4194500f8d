package com.dorsavia.util.appctx;

import com.dorsavia.Warning;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Holds an optional process-wide static context. It also tracks every DefaultAppContext created,
 * so that all of them can be released in one call.
 */
public class AppContextUtils {

  private static final Log log = Logging.deferred(AppContextUtils.class);

  /**
   * Read once at class load from a system property of the same name. It is false unless that
   * property is "true".
   */
  private static final boolean DISPOSE_PREVIOUS = Boolean.getBoolean("AppContextUtils.disposePreviousContext");

  /**
   * Every read and write happens inside synchronized static methods, so the class lock guards it.
   */
  private static AppContext CTX;

  /**
   * Replace the static context.
   * @param ctx the AppContext instance to set
   * @see #setCurrentContext(AppContext, boolean)
   */
  public static synchronized void setCurrentContext(AppContext ctx) {
    setCurrentContext(ctx, DISPOSE_PREVIOUS);
  }

  /**
   * Replace the static context and optionally dispose of the previous one.
   * @param ctx the AppContext instance to set
   * @param disposePrevious dispose of the previously set context
   */
  public static synchronized void setCurrentContext(AppContext ctx, boolean disposePrevious) {
    // Checked only when assertions are enabled. A null ctx simply clears the static context.
    assert ctx == null || !ctx.isDisposed() : "Attempting to set disposed context " + ctx + " as application context.";
    if (disposePrevious) {
      // Re-setting the current instance must not dispose it, or the context just installed would
      // arrive already disposed.
      if (CTX != null && CTX != ctx && !CTX.isDisposed()) {
        Dispose.dispose(CTX);
      }
    }
    CTX = ctx;
  }

  /**
   * Clear the static context and dispose of every known context that is still active.
   */
  public static synchronized void dispose() {
    CTX = null;
    // Iterate over a copy. Disposing a context calls removeInstance, which edits the live list on
    // this same thread, because the lock is reentrant.
    for (AppContextWrapper w : new ArrayList<AppContextWrapper>(instances) ) {
      if (w != null && !w.ctx.isDisposed()) {
        // The helper returns true, so this only logs when assertions are on and never fails.
        assert logNotDisposedContext(w);
        Dispose.dispose(w.ctx);
      }
    }
    // Drops any wrappers still left after the loop.
    instances.clear();
  }

  private static boolean logNotDisposedContext(AppContextWrapper w) {
    log.warn(w.stack, "Disposing of AppContext '%s' instantiated at", w.ctx.getName());
    return true;
  }

  /**
   *  Get the current static context. Intended to be deprecated. See how to build without it.
   * @return the static AppContext, or null if it is missing or was disposed
   * @see #getCurrentContext(boolean)
   * @see Dispose
   */
  @Deprecated
  public static synchronized AppContext getCurrentContext() {
    if (log.isDebugEnabled()) {
        log.debug("Deprecated method AppContextUtils.getCurrentContext() called.");
    }
    assert assertDeprecatedMethod("AppContextUtils.getCurrentContext()");
    // A disposed static context is dropped, so callers never receive one.
    if (CTX != null && CTX.isDisposed()) {
      assert warn("Static context is disposed: returning null.");
      CTX = null;
    }
    return CTX;
  }

  /**
   * Frame prefixes passed to ExceptionUtils.filterStack when the caller's stack is logged.
   */
  private static final String[] EXCLUDES = {
      "com.dorsavia.util.appctx", "sun.", "java.lang", "org.junit", "org.gradle", "java.util"
  };

  /**
   * Returns true so it can sit inside an assert and run only when assertions are enabled.
   */
  private static boolean assertDeprecatedMethod(String method) {
    log.info("Deprecated method " + method + " called:\n\tat " + StringUtils.join("\n\tat ", ExceptionUtils.filterStack(new Warning(), EXCLUDES)));
    return true;
  }

  private static boolean warn(String format, Object ...values) {
    log.warn(String.format(format, values) + " :\n\tat " + StringUtils.join("\n\tat ", ExceptionUtils.filterStack(new Warning(), EXCLUDES)));
    return true;
  }

  /**
   * Get the static context. Intended to be deprecated. See how to build without it
   * @param create true if it should be created and set static if missing.
   * @return the static context, or null if it is missing and !create
   * @see #getCurrentContext()
   */
  @Deprecated
  public static synchronized AppContext getCurrentContext(boolean create) {
    if (log.isDebugEnabled()) {
        log.debug("Deprecated method AppContextUtils.getCurrentContext(" + create + ") called.");
    }
    assert assertDeprecatedMethod("AppContextUtils.getCurrentContext(" + create + ")");
    if (CTX != null && CTX.isDisposed()) {
      assert warn("Static context was disposed, %s a new one", create ? "creating" : "not creating");
      CTX = null;
    }
    if (CTX == null && create) {
      // The new context registers itself in instances, so dispose() will release it.
      CTX = new DefaultAppContext("STATIC");
    }
    return CTX;
  }

  /**
   * Inject an AppContext instance into a Properties object
   * @param props the output Properties object
   * @param ctx the context to store
   * @see #extract(Properties, boolean)
   */
  public static void inject(Properties props, AppContext ctx) {
    if (ctx != null && props != null) {
      props.put(AppContext.class.getName(), ctx);
    }
  }

  /**
   * Extract an AppContext instance from a Properties object
   * @param info the Properties to scan
   * @param fallbackStatic accept the static context if no local context found
   * @return the context extracted from properties, the static one (if fallbackStatic == true) or null
   * @see #inject(Properties, AppContext)
   */
  public static AppContext extract(Properties info, boolean fallbackStatic) {
    // get() is used instead of getProperty() because the stored value is an object, not a string.
    Object value = info.get(AppContext.class.getName());
    // A value of any other type is logged and treated as absent.
    if (value != null && !(value instanceof AppContext)) {
      log.warn(new Warning(), "Found invalid AppContext type in properties: " + value.getClass().getName() + " in " + info);
      value = null;
    }
    AppContext ctx = (AppContext) value;
    if (ctx != null) {
      return ctx;
    }
    // With fallbackStatic true this never returns null, because the static context is created if
    // missing.
    return fallbackStatic ? getCurrentContext(true) : null;
  }

  /**
   * Return the supplied application context, or the static application context if null.
   * @param ctx a context
   * @return the supplied context if it is not null, the static context elsewhere.
   */
  public static AppContext nonNull(AppContext ctx) {
    // Never returns null.
    return ctx != null ? ctx : getCurrentContext(true);
  }

  /**
   * Create an empty Properties object into which an AppContext instance is injected
   * @param ctx the context to store
   * @return the new Properties object
   * @see #inject(Properties, AppContext)
   * @see #extract(Properties, boolean)
   */
  public static Properties wrapInProps(AppContext ctx) {
    Properties props = new Properties();
    inject(props, ctx);
    return props;
  }

  /**
   * Wrapper for the AppContext instances, recording where each one was created
   */
  private static class AppContextWrapper {
    private final DefaultAppContext ctx;
    private final Exception stack;
    public AppContextWrapper(DefaultAppContext ctx) {
      this.ctx = ctx;
      // Captures the creation stack, which is logged if dispose() finds this context still active.
      this.stack = new Exception();
    }
  }

  /**
   * The list of instances, active of not
   */
  private static final ArrayList<AppContextWrapper> instances = new ArrayList<AppContextWrapper>();

  /**
   * Add a DefaultAppContext instance to the list
   * @param ctx DefaultAppContext instance
   */
  static synchronized void addInstance(DefaultAppContext ctx) {
    instances.add(new AppContextWrapper(ctx));
  }

  /**
   * Remove a DefaultAppContext instance from the list
   * @param ctx DefaultAppContext instance
   */
  static synchronized void removeInstance(DefaultAppContext ctx) {
    // Matches by identity and removes only the first matching wrapper.
    Iterator<AppContextWrapper> i = instances.iterator();
    while (i.hasNext()) {
      AppContextWrapper w = i.next();
      if (w.ctx == ctx) {
        i.remove();
        break;
      }
    }
  }

}
