/*
 * Obtains `sun.misc.Unsafe` by reflection. During class initialisation it picks one string
 * strategy and one thread-name strategy by probing which private fields `String`, `StringBuilder`
 * and `Thread` declare. The public static methods delegate to those two strategies. `dumpFields`
 * is a separate helper that prints a class's instance-field offsets.
 */
package com.dorsavia.util.unsafe;

import com.dorsavia.util.BytesBuilder;
import com.dorsavia.util.ExceptionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import sun.misc.Unsafe;

/**
 * Relatively safe hack to access java classes internals. sun.misc.Unsafe is discouraged by Oracle but still works.
 *
 */
public class UnsafeTool {
    /**
     * Static fields and the static block run in textual order, so `UNSAFE` is ready before the
     * manipulator classes call `getField`, which depends on it.
     */
    static final Unsafe UNSAFE = initUnsafe();
    private static final StringManipulator STRING;
    private static final ThreadManipulator THREAD;

    static {
        STRING = initStringManipulator();
        THREAD = initThreadManipulator();
    }

    private static ThreadManipulator initThreadManipulator() {
        try {
            // A `String`-typed `name` field selects the `String`-based variant; any other type
            // selects the variant that reads the field as `char[]`. If the field is missing, class
            // initialisation fails.
            Field name = Thread.class.getDeclaredField("name");
            if (name.getType() == String.class) {
                return new ThreadManipulatorJDK8u111();
            } else {
                return new ThreadManipulatorInitial();
            }
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    private static Unsafe initUnsafe() {
        try {
            // `Unsafe` has no public constructor, so the singleton is read from its private static
            // field. Any failure stops class initialisation.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Unsafe unsafe() {
        return UNSAFE;
    }

    /**
     * Dumps class fields to stdout
     *
     * @param c class to dump
     */
    public static void dumpFields(final Class<?> c) {
        try {
            final Unsafe u = UNSAFE;
            ArrayList<Field> res = new ArrayList<>();
            // `exclude` true with mask `STATIC` collects only instance fields, from the class, its
            // superclasses and its interfaces.
            collect(res, c, null, true, Modifier.STATIC);

            Collections.sort(res, new Comparator<Field>() {
                @Override
                public int compare(Field o1, Field o2) {
                    // Sorts fields by their offset within the object, so the printout follows
                    // memory layout.
                    return (int) (u.objectFieldOffset(o1) - u.objectFieldOffset(o2));
                }
            });

            for (Field f : res) {
                System.out.printf("%8d %20s %-20s %-15s\n", u.objectFieldOffset(f), Modifier.toString(f.getModifiers()), f.getName(), f.getDeclaringClass().getSimpleName());
            }

        } catch (Exception ex) {
            throw ExceptionUtils.asRuntime(ex);
        }
    }

    /**
     * The `classes` set stops an interface reachable by several paths from being scanned twice.
     * When `exclude` is true, fields with any mask bit are dropped; when false, only fields with
     * all mask bits are kept.
     */
    private static void collect(ArrayList<Field> res, Class<?> cls, HashSet<Class<?>> classes, boolean exclude, int mask) throws
            IllegalArgumentException,
            IllegalAccessException {
        if (classes == null) {
            classes = new HashSet<>();
        }
        if (cls != null && !classes.contains(cls)) {
            classes.add(cls);
            for (Field f : cls.getDeclaredFields()) {
                if (exclude) {
                    if ((f.getModifiers() & mask) == 0) {
                        res.add(f);
                    }
                } else {
                    if ((f.getModifiers() & mask) == mask) {
                        res.add(f);
                    }
                }
            }
            collect(res, cls.getSuperclass(), classes, exclude, mask);
            for (Class<?> c : cls.getInterfaces()) {
                collect(res, c, classes, exclude, mask);
            }
        }
    }

    static long getField(Class<?> cls, String field) {
        try {
            // Any failure, including a missing field, yields -1, which `initStringManipulator`
            // treats as "field absent".
            return UNSAFE.objectFieldOffset(cls.getDeclaredField(field));
        } catch (Exception e) {
            return -1;
        }
    }

    public static String newString(char []chars) {
        return STRING.newString(chars);
    }

    public static void copyAsciiBytes(String s, byte[] buf, int offset) {
        STRING.getAsciiBytes(s, buf, offset);
    }

    private static StringManipulator initStringManipulator() {
        // The system property forces the public-API path. Otherwise probes run in a fixed order:
        // `coder` picks compact strings, then `count` picks the offset/count layout, then `value`
        // alone picks the plain `char[]` layout. The `coder` probe must come before the `value`
        // probe, because compact strings also have a `value` field.
        if (Boolean.getBoolean("icapi.disableStringManipulatorOpt")) {
            return new StringManipulatorSafe();
		} else if (StringManipulatorJDK9.String_coder > 0) {
			return new StringManipulatorJDK9();
		} else if (StringManipulatorJDK6.String_count > 0) {
			return new StringManipulatorJDK6();
		} else if (StringManipulatorJDK6.String_value > 0) {
            return new StringManipulatorJDK7();
        } else {
            return new StringManipulatorSafe();
        }
    }

	@Deprecated
	public static char[] getChars(StringBuilder s) {
    	// Reads `StringBuilder`'s backing field directly, bypassing the selected strategy. The
    	// array may be longer than `length()`.
    	return (char[]) UNSAFE.getObject(s, StringManipulator.stringBuilder_value);
	}
	
    public static char[] getChars(String s) {
        return STRING.getChars(s);
    }

    public static BytesBuilder appendThreadName(BytesBuilder sb, Thread thread) {
        return THREAD.appendThreadName(sb, thread);
    }
    
    public static BytesBuilder appendThreadName(BytesBuilder sb, Thread thread, int maxLength) {
        return THREAD.appendThreadName(sb, thread, maxLength);
    }

    public static char[] getThreadNameChars(Thread thread) {
        return THREAD.getThreadNameChars(thread);
    }

    public static boolean threadNameEquals(Thread thread, char []name) {
        return THREAD.threadNameEquals(thread, name);
    }

    /**
     * Index in the `getChars` array where the string begins. It can be non-zero only with the
     * offset/count layout.
     */
    public static int getOffset(String src) {
        return STRING.getOffset(src);
    }

    public static int encodeString(String s, byte []dst, int pos) {
        return STRING.encodeString(s, dst, pos);
    }

    public static int encodeStringBuilder(StringBuilder s, byte []dst, int pos) {
        return STRING.encodeStringBuilder(s, dst, pos);
    }

}
