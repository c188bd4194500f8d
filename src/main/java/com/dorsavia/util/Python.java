package com.dorsavia.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Python-style helpers built on reflection; checked reflection exceptions are passed to the
 * caller.
 */
public class Python {
    /**
     * Returns arg1 unless it is null; if both are null the result is null.
     */
    public final static <T> T or(T arg1, T arg2) {
        if (arg1 != null) return arg1;
        return arg2;
    }

    public final static <T> T or(T... args) {
        // Returns the first non-null argument, or null when all are null or none are given.
        for (int i = 0; i < args.length; i++) if (args[i] != null) return args[i];
        return null;
    }
    
    /**
     * Equivalent to the Python builtin map(). <br/>
     * Applies function m to each element of the list. Returns the result in a list.
     * @see #map(Method, Collection)
     * @param m The method to be applied. Either a static method taking the element as its single parameter,
     * or an instance method of the elements taking no parameter. Any other signature will raise an {@link IllegalArgumentException}.
     * @param list The list of items.
     * @throws IllegalAccessException If the method is not accessible.
     */
    public static <I,O> List<O> map(Method m, List<I> list) throws IllegalAccessException, InvocationTargetException {
        // Casts to the raw Collection type so the Collection overload is chosen instead of this
        // one.
        return map(m, (Collection)list);
    }

    /**
     * Equivalent to the Python builtin map(). <br/>
     * Applies function m to each element of the collection. Returns the result in a list.
     * @param m The method to be applied. Either a static method taking the element as its single parameter,
     * or an instance method of the elements taking no parameter. Any other signature will raise an {@link IllegalArgumentException}.
     * @param list The collection of items.
     * @throws IllegalAccessException If the method is not accessible.
     */
    public static <I,O> List<O> map(Method m, Collection<I> list) throws IllegalAccessException, InvocationTargetException {
        // A static m gets each element as its argument; an instance m is called on the element, so
        // a null element then fails inside invoke.
        boolean isStatic = (m.getModifiers() & Modifier.STATIC) != 0;
        ArrayList<O> res = new ArrayList<>();
        // Let's not try to do some magic: argument count checking is done by java.lang.reflect, and type matching is done by the runtime.
        for (I obj: list) res.add((O)(isStatic ? m.invoke(null, obj) : m.invoke(obj)));
        return res;
    }

    /**
     * Equivalent to the Python builtin map(). <br/>
     * Calls the named public no-argument method on each element of the collection. Returns the result in a list.
     * The method is looked up on the class of the first element.
     * @param methodName The name of the method to be called on each element.
     * @param items The collection of items.
     * @throws IllegalAccessException If the method is not accessible.
     */
    public static <I,O> List<O> map(String methodName, Collection<I> items) throws SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Returns an immutable empty list without any lookup. Otherwise the method comes from the
        // first element's runtime class, and later elements must be instances of the class that
        // declares it.
        if (items.isEmpty()) return Collections.emptyList();
        return map(items.iterator().next().getClass().getMethod(methodName), items);
    }
    
    /**
     * Equivalent to the Python builtin map(). <br/>
     * Applies function m to each element of the array arr, which may be an array of primitives.
     * Returns the result in an array whose component type is the return type of m.
     * @param m The method to be applied. Must be a static method taking one parameter of the type of the array elements.
     * Any other signature will raise an {@link IllegalArgumentException}.
     * @param arr The array of items to be mapped.
     * @throws IllegalAccessException If the method is not accessible.
     */
    public static Object pmap(Method m, Object arr) throws IllegalAccessException, InvocationTargetException {
        // When m returns a primitive such as int, the result is a primitive array and Array.set
        // unboxes each returned value.
        Class<?> cls = m.getReturnType();
        int length = Array.getLength(arr);
        Object res = Array.newInstance(cls, length);
        // Let's not try to do some magic: argument count checking is done by java.lang.reflect, and type matching is done by the runtime.
        for (int i=0; i<length; i++) Array.set(res, i, m.invoke(null, Array.get(arr, i)));
        return res;
    }

    public static Object pmap(Method m, IntArray arr) throws IllegalAccessException, InvocationTargetException {
        // A null target means m must be static.
        return pmap(m, arr, (Object)null);
    }
    
    public static Object pmap(Method m, IntArray arr, Object target) throws IllegalAccessException, InvocationTargetException {
        Class<?> cls = m.getReturnType();
        int length = arr.length;
        // Iterates up to arr.length and reads each value from arr.arr.
        Object res = Array.newInstance(cls, length);
        // Let's not try to do some magic: argument count checking is done by java.lang.reflect, and type matching is done by the runtime.
        for (int i=0; i<length; i++) Array.set(res, i, m.invoke(target, arr.arr[i]));
        return res;
    }
    
    /**
     * Equivalent to the Python builtin map(). <br/>
     * Applies function m to each element of the array arr. Returns the result in an array whose component type is the return type of m.
     * @param m The method to be applied. Must be a static method taking one parameter of the type of the array elements.
     * @param arr The array of items to be mapped.
     * @throws IllegalAccessException If the method is not accessible.
     */
    public static Object[] map(Method m, Object[] arr) throws IllegalAccessException, InvocationTargetException {
        return map(m.getReturnType(), m, arr);
    }
    
    /**
     * Equivalent to the Python builtin map(). <br/>
     * Applies function m to each element of the array arr. Returns the result in an array of component type cls.
     * @param cls The component type of the result array. Must be compatible (i.e. assignable) with the type returned by m.
     * @param m The method to be applied. Must be a static method taking one parameter of the type of the array elements.
     * @param arr The array of items to be mapped.
     * @throws IllegalAccessException If the method is not accessible.
     */
    public static Object[] map(Class<?> cls, Method m, Object[] arr) throws IllegalAccessException, InvocationTargetException {
        Object res = Array.newInstance(cls, arr.length);
        // Let's not try to do some magic: argument count checking is done by java.lang.reflect, and type matching is done by the runtime.
        for (int i=0; i<arr.length; i++) Array.set(res, i, m.invoke(null, arr[i]));
        // cls must be a reference type: a primitive cls makes a primitive array, and this cast
        // then throws ClassCastException.
        return (Object[])res;
    }
    
    /**
     * m must be a static two-argument method. With no initial value, reduce(add, null, 1, 2, 3)
     * computes add(add(1, 2), 3); with initial 10 it computes add(add(add(10, 1), 2), 3).
     */
    public final static <T> T reduce(Method m, T initial, T... obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (initial == null && obj.length == 0) throw new IllegalArgumentException("Empty sequence to reduce and no initial value.");
        T temp = initial;
        int i = 0;
        // A null initial value cannot be told apart from a missing one, so the first element
        // becomes the seed.
        if (initial == null) {
            temp = obj[0];
            i = 1;
        }
        
        for (; i<obj.length; i++) {
            temp = (T)m.invoke(null, temp, obj[i]);
        }
        return temp;
    }

    public static IntArray filter(Method m, Range r) throws IllegalAccessException, InvocationTargetException {
        return r.filter(m, null);
    }
    
    public static IntArray filter(Method m, Range r, Object target) throws IllegalAccessException, InvocationTargetException {
        return r.filter(m, target);
    }
    
    /**
     * Returns a cleaned-up version of the argument, where only non-null elements are kept.
     * @param arr The input array
     * @return An array of the same element type, with all null elements filtered out.
     */
    public static final <T> T[] filterNonNull(T... arr) {
        // The component type comes from the runtime array, so the result keeps the caller's
        // element type even though T is erased.
        final Class<?> cls = arr.getClass().getComponentType();
        ArrayList<T> l = new ArrayList<>();
        for (int i=0; i<arr.length; i++) if (arr[i] != null) l.add(arr[i]);
        T[] res = (T[])Array.newInstance(cls, l.size());
        return l.toArray(res);
    }

    /**
     * A workaround for Iterator which does not implement Iterable&lt;T&gt;.
     * Beware that the returned list is assessed immediately by iterating over the provided iterator. This is usually
     * not ideal for iterators used in a streaming way.
     */
    public static final <T> List<T> list(Iterator<T> iterator) {
        // The iterator is drained completely before this returns, so it never returns on an
        // endless iterator.
        ArrayList<T> res = new ArrayList<>();
        while(iterator.hasNext()) res.add(iterator.next());
        return res;
    }
    
    public static boolean not(Collection<?> arr) { return (arr == null || arr.isEmpty()); }
    public static boolean not(Object[] arr) { return (arr == null || arr.length == 0); }
    public static boolean not(int[] arr) { return (arr == null || arr.length == 0); }
    public static boolean not(String s) { return (s == null || s.length() == 0); }
    /**
     * longValue() truncates, so a Double of 0.5 counts as empty here.
     */
    public static boolean not(Number n) { return (n == null || n.longValue() == 0); }
    
    /**
     * Equivalent to the python builtin <code>dict([(key(e), e), ...])</code>. <br/>
     * Converts a list into a Map. Key elements are obtained calling the named method on every argument element;
     * the method is looked up on the class of the first element.
     * @param keyMapper The name of the public no-argument method on the elements used to obtain the key.
     */
    @SuppressWarnings("unchecked")
    public static <K,V> Map<K,V> dict(String keyMapper, Iterable<V> data) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Duplicate keys keep the last element. The key method is resolved on the first element's
        // class only. Empty input gives an immutable empty map.
        Iterator<V> it = data.iterator();
        if (!it.hasNext()) return Collections.emptyMap();
        
        V next = it.next();
        Method method = next.getClass().getMethod(keyMapper);
        HashMap<K,V> map = new HashMap<>();
        map.put((K)method.invoke(next), next);
        while (it.hasNext()) {
            next = it.next();
            map.put((K)method.invoke(next), next);
        }
        return map;
    }
    
    @SuppressWarnings("unchecked")
    public static <K,V> Map<K,V> dict(String keyMapper, V[] data) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Same rules as the Iterable overload: the key method comes from the first element, and
        // later duplicates overwrite earlier ones.
        if (data.length == 0) return Collections.emptyMap();
        V first = data[0];
        Method method = first.getClass().getMethod(keyMapper);
        HashMap<K,V> map = new HashMap<>();
        for (V next: data) map.put((K)method.invoke(next), next);
        return map;
    }
}
