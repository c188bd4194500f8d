package com.dorsavia.util;

import com.dorsavia.Debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

public class ReflectUtils {

    /**
     * Same as {@link java.lang.Class#getMethod(String, Class...)} but logs an error and returns null when no method was found,
     * instead of throwing an exception.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... types) {
        // Callers must handle a null result; lookup failures are only logged.
        try {
            return cls.getMethod(name, types);
        } catch (SecurityException ex) {
            Debug.error("SecurityError while getting method " + name + " in class " + cls.getName());
        } catch (NoSuchMethodException ex) {
            Debug.error("Method " + name + " not found in class " + cls.getName());
        }
        return null;
    }

    /**
     * When fields are collected in exclude mode, any field carrying at least one of these
     * modifiers is skipped.
     */
    public static final int DEFAULT_MASK = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;

    /**
     * Use this method to empty all fields from an object (except private, static and final).
     *
     * @param obj The object to empty the fields from
     * @return The list of emptied fields
     */
    public static Collection<Field> nullifyFields(final Object obj) throws IllegalArgumentException, IllegalAccessException {
        return nullifyFields(obj, DEFAULT_MASK);
    }

    /**
     * See {@link #nullifyFields(Object)}; adds the possibility to specify with which modifier mask to exclude fields to nullify.
     *
     * @return The list of fields that were set to null by this method.
     * Fields that were already null are not included.
     */
    public static Collection<Field> nullifyFields(final Object obj, final int mask) throws IllegalArgumentException, IllegalAccessException {
        return nullifyFields(obj, mask, (Class[]) null);
    }

    /**
     * See {@link #nullifyFields(Object, int)}; adds the possibility to specify which classes not to nullify.
     *
     * @param keptTypes The set of types to keep and not nullify. Useful for example to keep atomic types such as
     * Boolean, Integer, String, ...
     */
    public static Collection<Field> nullifyFields(final Object obj, final int mask, final Class<?>... keptTypes) throws IllegalArgumentException, IllegalAccessException {
        final ArrayList<Field> res = new ArrayList<Field>();
        // The label lets a keptTypes match skip straight to the next field.
        OUT:
        for (final Field f : getAllFields(obj, mask)) {
            if (keptTypes != null) {
                for (final Class<?> t : keptTypes) {
                    // Types are compared by identity, so keeping Number.class does not keep an
                    // Integer field.
                    if (t == f.getType()) {
                        continue OUT;
                    }
                }
            }

            // Needed because a custom mask can let non-public fields through.
            if (!f.isAccessible()) {
                f.setAccessible(true);
            }

            // Primitive fields are never touched, and fields that are already null are not
            // reported.
            if (!f.getType().isPrimitive() && f.get(obj) != null) {
                f.set(obj, null);
                res.add(f);
            }
        }
        return res;
    }

    /**
     * Gives the list of fields declared in the hierarchy of the provided object.
     * Recursive consideration is given to superclasses and interfaces.
     */
    public static Collection<Field> getAllFields(Object o) throws IllegalArgumentException, IllegalAccessException {
        return getAllFields(o, DEFAULT_MASK);
    }

    public static Collection<Field> getAllFields(final Object o, final int mask) throws IllegalArgumentException, IllegalAccessException {
        final ArrayList<Field> allFields = new ArrayList<Field>();
        // Starts from the runtime class, in exclude mode.
        collect(allFields, o.getClass(), new HashSet<Class<?>>(), true, mask);
        return allFields;
    }

    /**
     * With exclude=true, fields having none of the mask bits are kept; with false, only fields
     * having all of them, e.g. PUBLIC|STATIC|FINAL keeps public static final fields. Order:
     * declared fields, then the superclass chain, then interfaces.
     */
    public static void collect(final ArrayList<Field> res, final Class<?> cls, HashSet<Class<?>> classes, boolean exclude, final int mask) throws IllegalArgumentException, IllegalAccessException {
        if (classes == null) {
            classes = new HashSet<Class<?>>();
        }
        // The visited set stops an interface reached through several paths from being collected
        // twice; a null class ends the superclass chain.
        if (cls == null || classes.contains(cls)) return;

        classes.add(cls);
        for (Field f : cls.getDeclaredFields()) {
            if (exclude) {
                if ((f.getModifiers() & mask) == 0) {
                    res.add(f);
                }
            }
            else {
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
    @SuppressWarnings("unchecked")
    public static <T> T instanciate(String cname) {
        if (cname == null) return null;
        try {
            return (T) Class.forName(cname).newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Object invoke(Object object, String methodName, Object... args) {
        try {
            final Class<?> clazz = object.getClass();
            // Null arguments leave a null slot, which matches any non-primitive parameter.
            final Class<?>[] sig = toClass(args);
            final Method meth = findMethod(clazz, methodName, sig, true);
            // Coercion turns String arguments into the primitive parameter types accepted by the
            // coercible match.
            return meth.invoke(object, coerceArgs(meth.getParameterTypes(), args));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] argTypes) {
        return findMethod(clazz, methodName, argTypes, false);
    }

    public static Method findMethod(Class<?> clazz, String methodName, Class<?>[] argTypes, boolean coerce) {
        try {
            // Exact lookup first; any failure falls through to scanning the public methods.
            return clazz.getMethod(methodName, argTypes);
        } catch (Exception e) {
            // No exact match, look for a compatible method below
        }

        // The first match wins. getMethods() has no defined order, so when several overloads fit,
        // which one is picked is not fixed.
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(methodName)) {
                if (coerce) {
                    if (isSignatureCoercible(m.getParameterTypes(), argTypes)) {
                        return m;
                    }
                }
                else {
                    if (isSignatureCompatible(m.getParameterTypes(), argTypes)) {
                        return m;
                    }
                }
            }
        }

        throw new RuntimeException("Method " + methodName + Arrays.toString(argTypes) + " not found in " + clazz.getName());
    }

    @SuppressWarnings("unchecked")
	public static <T> Constructor<T> findConstructor(Class<T> clazz, Class<?>[] sig) {
        try {
            return clazz.getConstructor(sig);
        } catch (Exception ex) { /* Nothing, let's look for a compatible constructor */ }

        // Same first-match rule as findMethod, over public constructors only.
        for (Constructor<?> m : clazz.getConstructors()) {
            if (isSignatureCompatible(m.getParameterTypes(), sig)) {
                return (Constructor<T>)m;
            }
        }
        throw new RuntimeException("Constructor not found in " + clazz.getName() + " with signature " + Arrays.toString(sig));
    }

    /**
     * A null slot matches any reference parameter but no primitive one; a boxed argument matches
     * its primitive, e.g. Integer.class for int.
     */
    private static boolean isSignatureCompatible(Class<?>[] types, Class<?>[] sig) {
        if (types.length != sig.length) {
            return false;
        }
        for (int i = 0; i < sig.length; i++) {
            if (sig[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            }
            else if ((types[i].isPrimitive() && boxed(types[i]) == sig[i]) || types[i].isAssignableFrom(sig[i])) {
                // fine
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Like isSignatureCompatible, but a String argument is also accepted for any primitive
     * parameter.
     */
    private static boolean isSignatureCoercible(Class<?>[] sig, Class<?>[] args) {
        if (sig.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                if (sig[i].isPrimitive()) {
                    return false;
                }
            }
            else if (sig[i] == args[i] || sig[i].isAssignableFrom(args[i])) {
                // fine
            }
            else if (sig[i].isPrimitive() && boxed(sig[i]) == args[i]) {
                // fine
            }
            else if (args[i] == String.class && sig[i].isPrimitive()) {
                // fine: string are coerced
            }
            else {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> prim) {
        if (prim == Integer.TYPE) {
            return Integer.class;
        }
        if (prim == Long.TYPE) {
            return Long.class;
        }
        if (prim == Double.TYPE) {
            return Double.class;
        }
        if (prim == Boolean.TYPE) {
            return Boolean.class;
        }
        if (prim == Character.TYPE) {
            return Character.class;
        }
        if (prim == Byte.TYPE) {
            return Byte.class;
        }
        if (prim == Short.TYPE) {
            return Short.class;
        }
        if (prim == Float.TYPE) {
            return Float.class;
        }

        // Reached only when prim is none of the eight primitives listed above.
        try {
            return Class.forName("java.lang." + StringUtils.capitalize(prim.getName()));
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Not a supported primitive type: " + prim.getName());
        }
    }

    /**
     * This method allows to invoke a method by specifying its precise signature.
     * Note that this is not the most efficient way to call a method;
     * for this method to work, the method must be accessible ("public").
     *
     * For every parameter you need to specify both the argument type and the argument value in
     * consecutive order. The order of the parameter pairs gives the expected parameter
     * list for the method itself, for example:<ul>
     * <li><code>invoke2(obj, "toString") -> obj.toString()</code></li>
     * <li><code>invoke2(obj, "testInt", int.class, myIntVar) -> obj.testInt(myIntVar)</code></li>
     * <li><code>invoke2(obj, "testEither", Integer.class, null, String.class, "foo") -> obj.testEither((Integer)null, "foo")</code></li>
     * <li><code>invoke2(obj, "testInt", int.class, (int)5) -> obj.testInt((int)5)</code></li>
     * <li><code>invoke2(obj, "testBoth", int.class, (int)1, double.class, (double)5.5) -> obj.testBoth((int)1, (double)5.5)</code></li>
     * </ul>
     */
    public static Object invoke2(Object obj, String methodName, Object... sigAndValues) {
        try {
            return obj.getClass().getMethod(methodName, extractSig(sigAndValues)).invoke(obj, extractValues(sigAndValues));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calls the constructor for class <code>Class.forName(cname)</code> using reflectivity.
     * The constructor is chosen from the runtime types of the arguments.
     */
    public static <T> T construct(String cname, Object... argsAndValues) {
        try {
            @SuppressWarnings("unchecked")
            final Class<T> clazz = (Class<T>) Class.forName(cname);
            final Class<?>[] sig = ReflectUtils.toClass(argsAndValues);
            final Constructor<T> ctor = ReflectUtils.findConstructor(clazz, sig);
            // Arguments are passed without coercion, so primitive parameters only match their
            // boxed argument types.
            return ctor.newInstance(argsAndValues);
        } catch (Exception ex) {
            throw ExceptionUtils.asRuntime(ex);
        }
    }

    /**
     * Same as {@link #construct(String, Object[]) normal construct}, but allows specifying the parameters signature pair by pair.
     *
     * @return The constructed component
     */
    public static <T> T construct2(String cname, Object... sigAndValues) {
        // Type and value come in pairs, so an odd count is rejected here. invoke2 and
        // invokeStatic2 do not check this.
        if (sigAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Expecting even number of args: type, value, type, value, ...");
        }
        try {
            @SuppressWarnings("unchecked")
            final Class<T> clazz = (Class<T>) Class.forName(cname);
            final Constructor<T> ctor = clazz.getConstructor(extractSig(sigAndValues));
            return ctor.newInstance(extractValues(sigAndValues));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as {@link #construct(String, Object[]) regular construction} but string arguments are coerced to the constructor's primitive parameter types.
     *
     * @param cname The fully qualified class name.
     * @param strArgs The args to pass to the constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T construct3(String cname, Object... strArgs) {
        try {
            return ReflectUtils.<T>construct3((Class<? extends T>) Class.forName(cname), strArgs);
        } catch (ClassNotFoundException ex) {
            throw ExceptionUtils.asRuntime(ex);
        }
    }

    /**
     * Same as {@link #construct(String, Object[]) regular construction} but string arguments are coerced to the constructor's primitive parameter types.
     * Exactly one public constructor must match the arguments.
     */
    public static <T> T construct3(Class<? extends T> clazz, Object... strArgs) {
        try {
            final Class<?>[] sig = ReflectUtils.toClass(strArgs);
            Constructor<T> ctor = null;
            final Constructor<T>[] ctors = (Constructor<T>[]) clazz.getConstructors();
            for (int i = 0; i < ctors.length; i++) {
                if (isSignatureCoercible(ctors[i].getParameterTypes(), sig)) {
                    // Ambiguity is reported as an error rather than settled by picking one
                    // constructor.
                    if (ctor != null) {
                        throw new IllegalArgumentException("Found several matching constructors matching " + clazz.getName() + Arrays.toString(strArgs) + " in class " + clazz.getName());
                    }
                    ctor = ctors[i];
                }
            }
            if (ctor == null) {
                throw new IllegalArgumentException("Found no constructor matching " + clazz.getName() + Arrays.toString(strArgs) + " in class " + clazz.getName());
            }
            return ctor.newInstance(coerceArgs(ctor.getParameterTypes(), strArgs));
        } catch (Exception ex) {
            throw ExceptionUtils.asRuntime(ex);
        }
    }

    private static <T> Object[] coerceArgs(Class<?>[] sig, Object... arr) {
        final Object[] res = new Object[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // coerce2 gets the argument's runtime class, or null for a null argument.
            res[i] = Coerce.coerce2(arr[i], arr[i] != null ? arr[i].getClass() : null, sig[i]);
        }
        return res;
    }

    private static Object[] extractValues(Object[] sigAndValues) {
        // A trailing odd element is dropped: 5 elements give 2 values.
        Object[] args = new Object[sigAndValues.length / 2];
        for (int i = 0; i < sigAndValues.length / 2; i++) {
            args[i] = sigAndValues[2 * i + 1];
        }
        return args;
    }

    private static Class<?>[] extractSig(Object[] sigAndValues) {
        Class<?>[] sig = new Class<?>[sigAndValues.length / 2];
        for (int i = 0; i < sigAndValues.length / 2; i++) {
            sig[i] = (Class<?>) sigAndValues[i * 2];
        }
        return sig;
    }

    private static Class<?>[] toClass(Object[] args) {
        Class<?>[] res = new Class<?>[args.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = args[i] != null ? args[i].getClass() : null;
        }
        return res;
    }

    public static void setProperty(Object obj, String param, String value) throws Exception {
        // "name" becomes "setName". An empty param makes substring throw.
        final String setter = "set" + param.substring(0, 1).toUpperCase() + param.substring(1);
        for (final Method m : obj.getClass().getMethods()) {
            // The first public one-argument method with that name wins, even when it is
            // overloaded.
            if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                m.invoke(obj, Coerce.coerce(value, String.class, m.getParameterTypes()[0]));
                return;
            }
        }
        throw new IllegalArgumentException("Method not found " + setter + "() in " + obj.getClass());
    }

    /**
     * Invokes a static method by using reflectivity.<br/>
     * The only constraint is the class &amp; method must be made available at runtime.
     *
     * @param cname The fully qualified class name
     * @param methodName The name of the method to be called
     * @param args The arguments to pass on to the method, whatever their types.
     * @return the results of <pre>cname.methodName(args)</pre>
     */
    public static Object invokeStatic(String cname, String methodName, Object... args) {
        try {
            final Class<?> clazz = Class.forName(cname);
            final Class<?>[] sig = toClass(args);
            final Method meth = ReflectUtils.findMethod(clazz, methodName, sig);
            // Arguments are not coerced here, unlike invoke.
            return meth.invoke(null, args);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * See {@link #invokeStatic(String, String, Object[]) invokeStatic} and {@link #invoke2(Object, String, Object[]) invoke2}
     * for descriptions of behavior. This variant allows for type to value association, similarly to {@link #construct2(String, Object[]) construct2}:
     * the signature is given pair by pair, type then value.
     */
    public static Object invokeStatic2(String cname, String methodName, Object... sigAndValues) {
        try {
            final Class<?> clazz = Class.forName(cname);
            return clazz.getMethod(methodName, extractSig(sigAndValues)).invoke(null, extractValues(sigAndValues));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Tests whether the named class has a public constructor with exactly the specified parameter types.
     *
     * @param className the fully qualified name of the class.
     * @param types parameter types of the prospective constructor.
     * @return true if the specified constructor exists.
     * @throws ClassNotFoundException if the class does not exist.
     */
    public static boolean hasConstructor(final String className, final Class<?>... types) throws ClassNotFoundException {
        final Class<?> c = Class.forName(className);
        try {
            // getConstructor never returns null; any exception, including a non-public
            // constructor, gives false.
            return (c.getConstructor(types) != null);
        } catch (final Exception e) {
            Debug.debug("hasConstructors returns false because of "+e);
            return false;
        }
    }

    /**
     * Returns the values of all public static final fields declared in the hierarchy of the source class
     * whose type is assignable to the provided constant type.
     *
     * @param source the class whose members (and those of its superclasses and interfaces) are looked up.
     * @param constantType the type of the constants to collect.
     * @return the collected constant values.
     */
    public static <T> Collection<T> collectConstants(final Class<?> source, final Class<T> constantType) {
        final ArrayList<Field> flds = new ArrayList<Field>();
        final ArrayList<T> res = new ArrayList<T>();
        Class<T> boxedConstantType = constantType;
        // Boxing lets the cast succeed, since f.get returns an int constant as an Integer.
        // Matching still uses constantType, so int.class selects only int fields.
        if (constantType.isPrimitive()) boxedConstantType = (Class<T>)ReflectUtils.boxed(constantType);
        try {
            collect(flds, source, null, false, Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
            for (final Field f: flds) {
                if (constantType.isAssignableFrom(f.getType())) {
                    res.add(boxedConstantType.cast(f.get(null)));
                }
            }
        } catch (final Exception ex) {
            // Errors are logged and whatever was collected so far is returned.
            Debug.error(ex, ex);
        }

        return res;
    }

    public static Collection<Method> findMethods(final Class<?> cls, final Pattern pattern, final int nbArgs) {
        final ArrayList<Method> res = new ArrayList<Method>();
        for (final Method m: cls.getMethods()) {
            // The regex must match the whole method name.
            if (pattern.matcher(m.getName()).matches() && m.getParameterTypes().length == nbArgs) {
                res.add(m);
            }
        }
        return res;
    }

    /**
     * Dynamically resolves a dotted path of public fields. Eg resolves "a.b.c" by first reading the "a"
     * field of context, then using the returned object to lookup "b", etc. The last field "c" is evaluated on
     * the last object and returned to the caller.
     */
    public static Object resolve(Object context, String field) {
        // For "a.b.c", "a" is read first and "b.c" is then resolved on its value. A null
        // intermediate ends in the wrapped RuntimeException below.
        int dot = field.indexOf('.');
        if (dot == -1) {
            try {
                return context.getClass().getField(field).get(context);
            } catch (Exception ex) {
                throw new RuntimeException("Cannot resolve " + field + " in " + context + " because of " + ex, ex);
            }
        }
        return resolve(ReflectUtils.resolve(context, field.substring(0, dot)), field.substring(dot+1));
    }

    /**
     * This method tells where the class was found. If the classes comes from a jar, then the response
     * is the jar file (no 'jar:' nor '!' at the end of the 'jar:&lt;jarpath&gt;!&lt;classPAth&gt;' URL).
     * Returns null if the class resource cannot be found.
     */
    public static String getClassOrigin(final Class<?> cls) {
        // The leading slash makes the lookup absolute; nested classes keep their $ name, which
        // matches the class file name.
        final URL res = cls.getResource('/'+cls.getName().replace('.', '/')+".class");
        if (res == null) return null;
        String url = res.toString();
        try {
            // e.g. "jar:file:/lib/x.jar!/com/a/B.class" becomes "file:/lib/x.jar", and then
            // getFile() gives "/lib/x.jar".
            if (url.startsWith("jar:")) url = url.replaceAll("^jar:(.*)![^!]+\\.class$", "$1");
            if (url.startsWith("file:")) url = new URL(url).getFile();
            return url;
        } catch (Exception ex) { return url; }
    }
}
