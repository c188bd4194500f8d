/*
 * Helpers to rethrow or wrap throwables as unchecked exceptions, find the innermost cause, build
 * formatted IllegalArgumentExceptions, read a message with a fallback, and filter stack frames.
 */
package com.dorsavia.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * Never returns normally: an IOException is rethrown as is and anything else is thrown through
     * asRuntime; the return type lets callers write throw throwIO(t).
     */
    public static IOException throwIO(final Throwable t)  throws IOException  {
        if ( t instanceof IOException) throw (IOException) t;
        throw asRuntime(t);
    }
    
    /**
     * Unwraps one InvocationTargetException level so a reflective failure surfaces as its cause;
     * anything not a RuntimeException, Errors included, is wrapped.
     */
    public static RuntimeException asRuntime(Throwable t) {
		if (t instanceof InvocationTargetException) {
			t = t.getCause();
		}
        return t instanceof RuntimeException ? (RuntimeException) t :  new RuntimeException(t);
    }
    
    public static RuntimeException toRuntime(final Throwable t) {throw asRuntime(t);}
    
    /**
     * Follows getCause to the innermost throwable; null input returns null.
     */
    public static Throwable getOriginalCause(Throwable t) {
		while (t!=null && t.getCause()!=null) t=t.getCause();
		return t;
    }
	public static IllegalArgumentException illegalArg(String fmt, final Object ... args) {
		return new IllegalArgumentException(String.format(fmt,args));
	}
	
	/** get exception message. If null, return name of the exception class */
	public static String getMessage(Throwable t) {
		final String msg = t.getMessage();
		return msg!=null ? msg : t.getClass().getName(); 
	}
	
	/**
	 * Drops each frame whose class.method text contains any exclude as a substring, so an exclude
	 * of "java.lang.reflect" removes every reflective frame.
	 */
	public static List<StackTraceElement> filterStack(Throwable t, String ... excludes) {
		final StackTraceElement[] stack = t.getStackTrace();
		final ArrayList<StackTraceElement> res = new ArrayList<StackTraceElement>(stack.length);
stacktrace:		
		for(StackTraceElement e : stack) {
			final String method = e.getClassName()+"."+e.getMethodName();
			for (String ex : excludes) {
				if (method.contains(ex)) {
					continue stacktrace;
				}
			}
			res.add(e);
		}
		return res;
	}

}
