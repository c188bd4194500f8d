/*
 * Describes one remote method by its id, its name and a full descriptive name (FDN) of the form
 * "returnType name(paramType, ...)". It turns that string back into a Method and into
 * per-parameter serializers against the parent interface's classloader. The caller side uses
 * serializeCall and decodeReturnValue. The serving side uses invoke, which reads the arguments,
 * calls the method and serializes the result. An empty reply means a null result on both sides.
 * The method, the argument serializers and the return serializer are resolved lazily and cached.
 * Those that need serializers require that parent has been set.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.io.CLSerializer;
import com.dorsavia.io.IO;
import com.dorsavia.io.Serializer;
import com.dorsavia.io.custom.CustomSerializer;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ClassUtils;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * contains information about a remote method of an endpoint.
 */
public final class MethodInfo {

    private final static Log log = Logging.get(MethodInfo.class);
    /**
     * Group 1 is the return type, group 2 the method name and group 3 the raw parameter list, for
     * example "java.lang.String foo(int, java.util.List)".
     */
    private final static Pattern FDN_PAT = Pattern.compile("(\\S+) (.+)\\((.*)\\)");
    final String name;
    final String fdn;
    /**
     * Not final because updateFrom can replace it with the id of another instance.
     */
    private int id;
    private final boolean isBasic;
    private boolean isSync = true;
    private Method method;
    private Serializer<Object>[] argSer;
    private Serializer<Object> retSer;
    private RPCInfo<?> parent;

    public MethodInfo(int id, Method method) {
        this.id = id;
        this.method = method;
        name = method.getName();
        fdn = toFDN(method);
        isBasic = isMethodBasic(method);
        // isSync is false only for void methods; the FDN constructor reaches the same result from
        // the "void " prefix.
        isSync = method.getReturnType() != void.class;
    }

    public MethodInfo(int id, String name, String fdn, boolean isBasic) {
        this.id = id;
        this.isBasic = isBasic;
        method = null;
        this.name = name;
        this.fdn = fdn;
        isSync = !fdn.startsWith("void ");
    }

    public MethodInfo resolve(Class<?> ifc) {
        // An instance that already holds a Method is returned as is; otherwise a new copy is
        // built, and this instance is left unchanged.
        if(method != null) {return this;}
        if(log.isDebugEnabled()) {
            log.debug("Resolving method %s from interface %s (classloader=%s)", fdn, ifc, ifc.getClassLoader());
        }
        Matcher mat = FDN_PAT.matcher(fdn);
        Class<?>[] params;
        if(mat.matches()) {
            if(mat.group(3).isEmpty()) {
                params = new Class[0];
            } else {
                // Splitting on commas and whitespace turns "int, java.util.List" into ["int",
                // "java.util.List"].
                String[] args = mat.group(3).split("[,\\s]+");
                params = new Class[args.length];
                for(int i = 0; i < params.length; i++) {
                    params[i] = resolveClass(args[i], ifc.getClassLoader());
                }
            }
        } else {
            params = new Class[0];
        }
        if(log.isDebugEnabled()) {
            log.debug("Resolving method %s from interface %s (classloader=%s) with params %s", fdn, ifc,
                ifc.getClassLoader(), Arrays.toString(params));
        }
        Method m = null;
        try {
            m = ifc.getMethod(name, params);
        } catch(NoSuchMethodException e) {
            // When the lookup fails the copy is still returned, with a null method.
            log.error("Could not find method %s in %s", fdn, ifc);
        }
        MethodInfo res = new MethodInfo(id, name, fdn, isBasic);
        res.method = m;
        res.parent = parent;
        return res;
    }

    private void addSerializer(Class<?> cls, SerializeWith sw, Serializers ser) {
        // A serializer that is already registered for the class is kept, so the first annotation
        // checked wins.
        if(sw == null || ser.hasSerializer(cls)) {return;}

        // When create returns null, nothing is registered.
        CustomSerializer<?> s = RPCInfo.create(sw);
        if(s != null) {
            if(log.isDebugEnabled()) {
                log.debug("Adding serializer for %s (%d): %s", cls, sw.classId(), s);
            }
            ser.register(sw.classId(), cls, s);
        }

    }

    /**
     * registers the serializers declared with {@link SerializeWith} on the
     * return type and the parameters of this method.
     */
    public void addSerializers(Serializers ser) {
        if(method != null) {
            Class<?> rt = method.getReturnType();
            if(!ser.hasSerializer(rt)) {
                // The annotation on the method is tried before the one on the return type's class.
                addSerializer(rt, method.getAnnotation(SerializeWith.class), ser);
                addSerializer(rt, rt.getAnnotation(SerializeWith.class), ser);
            }

            Class<?>[] params = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            for(int i = 0; i < params.length; i++) {
                // For each parameter, the annotation on its class is tried before the one on the
                // parameter itself.
                initSerialization(ser, params[i], params[i].getAnnotations());
                initSerialization(ser, params[i], annotations[i]);
            }
        }
    }

    private void initSerialization(Serializers ser, Class<?> cls, Annotation[] annotations) {
        for(Annotation a : annotations) {
            if(a.annotationType() == SerializeWith.class) {
                if(!ser.hasSerializer(cls)) {
                    addSerializer(cls, (SerializeWith) a, ser);
                }
            }
        }
    }

    /**
     * returns the full descriptive name of this method. This are the class name
     * of the return
     * type, the method name and within the parenthesis the comma separated list
     * of parameter
     * types.
     *
     * @param method
     *            the method to get the FDN off
     * @return the full descriptive name of the method
     */
    public static String toFDN(Method method) {
        StringBuilder b = new StringBuilder(128);
        // Class.getName is used, so array types appear in their binary form, such as
        // "[Ljava.lang.String;", which Class.forName accepts again.
        b.append(method.getReturnType().getName()).append(" ").append(method.getName()).append("(");
        boolean first = true;
        for(Class<?> cls : method.getParameterTypes()) {
            if(!first) {
                b.append(", ");
            }
            b.append(cls.getName());
            first = false;
        }
        b.append(")");
        return b.toString();
    }

    void setParent(RPCInfo<?> parent) {
        this.parent = parent;
    }

    public int getId() {
        return id;
    }

    public boolean isSync() {
        return isSync;
    }

    public boolean isBasic() {
        return isBasic;
    }

    public void serializeCall(AbstractClient bus, OutputStream out, Object[] args) {
        try {
            // The wire form is the method id as a short, followed by each argument in parameter
            // order; args must hold at least as many entries as there are parameters.
            IO.writeShort(out, id);
            int i = 0;
            for(Serializer<Object> ser : getArgSerializers(bus)) {
                ser.serialize(args[i++], out);
            }
        } catch(Exception e) {
            // Checked exceptions from serialization are rethrown as runtime exceptions.
            throw ExceptionUtils.asRuntime(e);
        }
    }

    private Serializer<Object>[] getArgSerializers(AbstractClient bus) {
        // The array is built once and cached. A RemoteObjSerializer in it stays bound to the bus
        // passed on the first call.
        if(argSer == null) {
            Matcher mat = FDN_PAT.matcher(fdn);
            if(mat.matches()) {
                if(log.isDebugEnabled()) {
                    log.debug("Resolving serializers for %s with bus %s", fdn, bus);
                }
                if(mat.group(3).isEmpty()) {
                    // empty param list
                    argSer = new Serializer[0];
                } else {
                    String[] args = mat.group(3).split("[,\\s]+");
                    Serializer<Object>[] res = new Serializer[args.length];
                    for(int i = 0; i < res.length; i++) {
                        res[i] = getSerializer(bus, args[i]);
                    }
                    argSer = res;
                }
            } else {
                log.error("%s did not match %s", fdn, FDN_PAT);
            }
        }
        return argSer;
    }

    private Serializer<Object> getSerializer(AbstractClient bus, String type) {
        // Names are resolved with the parent interface's classloader, so parent must be set before
        // any serializers are built.
        Class<?> cls = resolveClass(type, parent.getInterface().getClassLoader());
        Serializer<Object> ser = getSerializer(bus, cls);
        if(log.isDebugEnabled()) {
            log.debug("method '%s#%s': for type '%s' resolved class '%s'(%s) and serializer '%s'", parent.getInterface()
                .getName(), name, type, cls.getCanonicalName(), parent.getInterface().getClassLoader(), ser);
        }
        return ser;
    }

    @SuppressWarnings("unchecked")
    private Serializer<Object> getSerializer(AbstractClient bus, Class<?> cls) {
        // Remote interface types are sent as object references and are never looked up in the
        // parent's serializer table.
        if(RPCInfo.isRemote(cls)) {
            return new RemoteObjSerializer(bus, cls);
        } else if(cls.isPrimitive()) {
            // Primitives are looked up by their boxed type, so int goes through the serializer
            // registered for Integer.
            cls = ClassUtils.getBoxedType(cls);
        }

        Serializer<Object> ser = (Serializer<Object>) parent.getSerializer(cls);
        if(ser != null) {
            return ser;
        } else if(Serializable.class.isAssignableFrom(cls)) {
            Serializer<?> ser1 = new CLSerializer(parent.getInterface().getClassLoader());
            return (Serializer<Object>) ser1;
        } else {
            throw new RuntimeException("No serializer known for type " + cls);
        }
    }

    public byte[] invoke(Object obj, InputStream in, AbstractClient bus, int peer) throws Exception {
        if(method == null) {
            resolveMethod();
        }
        Serializer<Object>[] ser = getArgSerializers(bus);
        Object[] args = new Object[ser.length];
        for(int i = 0; i < args.length; i++) {
            // Arguments are read from the stream in the same order serializeCall wrote them.
            args[i] = ser[i].deserialize(in);
        }
        try {
            RPCLogUtils.log(peer, bus.getId(), method.getDeclaringClass().getName(), method, args, obj);
            // The caller id is set only for the duration of the call and is reset to -1 in
            // finally, even when the call throws.
            bus.setRPCCallerId(peer);
            Object res = method.invoke(obj, args);
            RPCLogUtils.logResult(bus.getId(), peer, method, res);
            if(res != null) {
                if(retSer == null) {
                    retSer = getSerializer(bus, method.getReturnType());
                }
                if(RPCInfo.isRemote(method.getReturnType())) {
                    // A remote return value is registered in the pool for the calling peer before
                    // it is serialized.
                    bus.addToPool(res, peer, method.getReturnType());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                retSer.serialize(res, out);
                return out.toByteArray();
            }
        } catch(InvocationTargetException ex) {
            RPCLogUtils.logFailure(bus.getId(), peer, method, ex.getCause());
            log.error("Error while invoking " + fdn + ": " + ex, ex);
            // The cause is rethrown on its own so callers see the method's exception; a cause that
            // is an Error leaves the wrapper to be thrown.
            if(ex.getCause() instanceof Exception) {
                // only pass on underlying exception
                throw (Exception) ex.getCause();
            } else {
                throw ex;
            }
        } catch(Exception ex) {
            RPCLogUtils.logFailure(bus.getId(), peer, method, ex);
            log.error("Error while invoking " + fdn + ": " + ex, ex);
            throw ex;
        } finally {
            bus.setRPCCallerId(-1);
        }
        // Reached for void methods and for null results; decodeReturnValue turns this empty array
        // back into null.
        return Empty.BYTE_ARRAY;
    }

    @SuppressWarnings("rawtypes")
    private Class<?> resolveClass(String type, ClassLoader loader) {
        // Class.forName cannot load primitives by name, so the primitive names listed here are
        // mapped directly.
        if(type.equals("int")) {
            return int.class;
        } else if(type.equals("short")) {
            return short.class;
        } else if(type.equals("long")) {
            return long.class;
        } else if(type.equals("double")) {
            return double.class;
        } else if(type.equals("float")) {
            return float.class;
        } else if(type.equals("boolean")) {
            return boolean.class;
        } else if(type.equals("char")) {
            return char.class;
        }
        try {
            return Class.forName(type, true, loader);
        } catch(ClassNotFoundException e) {
            // The ClassNotFoundException is replaced by an IllegalArgumentException that names the
            // type and does not keep the original as its cause.
            throw new IllegalArgumentException("Invalid type '" + type + "'");
        }
    }

    public synchronized Method getMethod() {
        return method;
    }

    private void resolveMethod() {
        Class<?> cls = parent.getInterface();
        // With no interface available, method stays null.
        if(cls == null) {return;}
        Matcher mat = FDN_PAT.matcher(fdn);
        if(mat.matches()) {
            Class<?>[] types = null;
            // An empty parameter list leaves types null, which getMethod treats as no parameters.
            if(!mat.group(3).isEmpty()) {
                String[] args = mat.group(3).split("[,\\s]+");
                types = new Class[args.length];
                for(int i = 0; i < types.length; i++) {
                    types[i] = resolveClass(args[i], parent.getInterface().getClassLoader());
                }
            }
            try {
                method = cls.getMethod(mat.group(2), types);
            } catch(Exception e) {
                // method does not exist in this JVM
                log.warn("Method not found: " + fdn);
                // The warning is logged and the call then fails; the caller gets an
                // IllegalStateException.
                throw new IllegalStateException("Method not found: " + fdn, e);
            }

        } else {
            throw new IllegalStateException("Invalid fdn: " + fdn);
        }
    }

    public Object decodeReturnValue(byte[] resp, AbstractClient bus) throws IOException {
        // An empty reply decodes to null before any method resolution, so void and null results
        // need no serializer.
        if(resp.length == 0) {
            return null;
        } else if(method == null) {
            resolveMethod();
        }
        if(retSer == null) {
            retSer = getSerializer(bus, method.getReturnType());
        }
        return retSer.deserialize(new ByteArrayInputStream(resp));
    }

    public void toXML(XMLWriter w) throws IOException {
        w.startElement("method");
        w.addAttribute("id", id);
        w.addAttribute("name", name);
        w.addAttribute("fdn", fdn);
        w.addAttribute("basic", isBasic);
        w.endElement("method");
    }

    /**
     * Reads the same four attributes that toXML writes, so a method description round-trips
     * through IXS without a Method; resolve or resolveMethod supplies one later.
     */
    protected static final IXSBuilder<MethodInfo> BUILDER = new AbstractBuilder<MethodInfo>() {

        @Override
        public MethodInfo init(IXSReadContext ctx) throws Exception {
            return new MethodInfo(ctx.getIntAttribute("id"), ctx.getAttribute("name"), ctx.getAttribute("fdn"),
                ctx.getBooleanAttribute("basic"));
        }
    };

    private static boolean isMethodBasic(Method m) {
        // A method counts as basic when neither its return type nor any of its parameter types is
        // a remote type.
        if(RPCInfo.isRemote(m.getReturnType())) {return false;}
        for(Class<?> type : m.getParameterTypes()) {
            if(RPCInfo.isRemote(type)) {return false;}
        }
        return true;
    }

    public void addArgsToPool(AbstractClient bus, int busId, Object[] args) {
        Serializer<Object>[] ser = getArgSerializers(bus);
        for(int i = 0; i < ser.length; i++) {
            // Only arguments sent by reference are pooled, under the bus given by busId; null
            // arguments are skipped.
            if(ser[i] instanceof RemoteObjSerializer) {
                if(args[i] != null) {
                    bus.addToPool(args[i], busId, ((RemoteObjSerializer) ser[i]).getType());
                }
            }
        }
    }

    public void updateFrom(MethodInfo mi) {
        // Only the id is copied; the name, FDN and cached serializers stay as they are.
        this.id = mi.id;
    }

    @Override
    public String toString() {
        return "Method[" + name + "@" + id + "]";

    }
}
