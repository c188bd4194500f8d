/*
 * Creates an object of type T for an element by following rules taken from that element's
 * attributes. The constructor records the 'init', 'exec', 'class', 'onCreate' and 'builder' rules.
 * init can create the object from an 'init' constructor or the target class, and an 'exec' call's
 * result can replace it. getInstance can construct it from the 'class' rule, falling back to the
 * base builder, then passes it to an 'onCreate' call on the parent object. Rule arguments are
 * resolved by parseArg from the element's attributes, its text, the read context or stored
 * sub-objects.
 */
package com.dorsavia.ixs.parse.builders.meta;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Coerce;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ParseDuration;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.ReflectUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericBuilder<T> extends AbstractBuilder<T> {

    private static final Log log = Logging.get(GenericBuilder.class);

    private static final String IXS_CTX = "_ctx";
    private static final String NODE_TEXT = "_text";
    /**
     * Matches 'Name' or 'Name(args)', where the name may contain dots and '$'. Group 1 is the
     * name, and group 2 is the raw argument text, which is null when there are no parentheses.
     */
    private static Pattern CTR = Pattern.compile("([.\\w\\$]+)(?:\\(([^)]*)\\))?");
    /**
     * Matches 'target.method(args)' with non-empty arguments. Group 2 is the method path and group
     * 3 the arguments; execute does not use group 1.
     */
    private static Pattern CMD = Pattern.compile("(\\w+)\\.([.\\w]+)\\(([^)]+)\\)");
    /**
     * Matches 'name[:type][=default]'. For example, 'timeout:int=30' gives name 'timeout', type
     * 'int' and default '30', and 'x=' gives an empty default.
     */
    private static Pattern ARG = Pattern.compile("(\\w+[\\.\\w]*)(?::(\\w+))?(?:=(\\w*))?");
    /**
     * Matches 'obj.name' or 'obj.name?', which refers to a sub-object stored in the read context
     * under that name.
     */
    private static Pattern SUBOBJ = Pattern.compile("\\s*obj\\.(\\w+\\??)\\s*");
    private String init, onCreate;
    private String clazz;
    private String pkg;
    private final Class<T> targetClass;
    private String initExec;

    public GenericBuilder(IXSReadContext ctx) {
        this(null, ctx);
    }

    public GenericBuilder(Class<T> targetClass, IXSReadContext ctx, Object... builderInitArgs) {
        this.targetClass = targetClass;
        if (targetClass != null) 
            this.pkg = targetClass.getPackage().getName();
        if (ctx.hasAttribute("onCreate"))
            setOnCreate(ctx);
        if (ctx.hasAttribute("exec"))
            setExec(ctx);
        if (ctx.hasAttribute("init"))
            setInit(ctx);
        if (ctx.hasAttribute("class"))
            setClass(ctx);
        if (ctx.hasAttribute("builder")){
            AbstractBuilder<?> b = null;
            // The shared builderInitArgs are tried first on the 'builder' class. If that throws,
            // the exception is only logged at debug level and ReflectUtils.instanciate is used
            // instead.
            if(builderInitArgs != null && builderInitArgs.length > 0){
                try{
                    b = ReflectUtils.construct3(ctx.getAttribute("builder"), builderInitArgs);
                }catch(Exception e){
                    if(log.isDebugEnabled()){
                        log.debug("No constructor found for %s with arguments %s (%s)", ctx.getAttribute("builder"), Arrays.toString(builderInitArgs), e);
                    }
                }
            }
            if(b == null){
                b = ReflectUtils.instanciate(ctx.getAttribute("builder"));
            }
            setDelegate(b);
        }
        // At least one rule is required unless a target class is given, since otherwise nothing
        // says how to make the object.
        if (targetClass == null && this.initExec == null && this.init == null && this.clazz == null && getDelegate() == null && onCreate == null)
            throw new IllegalStateException("Expecting 'init', 'exec', 'class', 'builder' or 'onCreate' attribute.");
        this.setNullAllowed(true);
    }

    /**
     * A null argument falls back to the form without init args. An argument that is not an array
     * reaches MetaBuilder's varargs constructor as a single-element array.
     */
    public static <T> GenericBuilder<T> parseAtx(Object builderInitArgs, Class<T> clazz, String... atx) throws Exception{
        if(builderInitArgs == null) return parseAtx(clazz, atx);
        if(builderInitArgs instanceof Object[])
            return IXS.parseATX(new MetaBuilder<T>(clazz, (Object[]) builderInitArgs), atx);
        else
            return IXS.parseATX(new MetaBuilder<T>(clazz, builderInitArgs), atx);
    }

    public static <T> GenericBuilder<T> parseAtx(Class<T> clazz, String... atx) throws Exception{
        return IXS.parseATX(new MetaBuilder<T>(clazz), atx);
    }

    public static <T> GenericBuilder<T> parseAtx(String... atx) throws Exception{
        return IXS.parseATX(new MetaBuilder<T>(), atx);
    }

    public void setInit(IXSReadContext ctx) {
        String ctr = ctx.getAttribute("init");
        if (!CTR.matcher(ctr).matches()) 
            throw new IllegalArgumentException("Invalid format for init rule: " + ctr + ". Expecting ClassName(args)");
        this.init = ctr;
    }

    public void setExec(IXSReadContext ctx) {
        String cmd = ctx.getAttribute("exec");
        if (!CTR.matcher(cmd).matches()) 
            throw new IllegalArgumentException("Invalid format for exec rule: " + cmd);
        this.initExec = cmd;
    }

    public void setClass(IXSReadContext ctx) {
        String ctr = ctx.getAttribute("class");
        clazz = ctr;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T init(IXSReadContext ctx) throws Exception {
        // With no 'init' rule, 'exec' rule or target class, creation at this stage is left to the
        // base builder, for example when only 'class', 'onCreate' or a delegate is set.
        if (init == null && targetClass == null && initExec == null)
            return super.init(ctx);
        T res=null;
        if (init != null) {
            Matcher m = CTR.matcher(init);
            // matches() must run before group() can be read. setInit already validated the
            // pattern, so the result is not checked.
            m.matches();

            Class<?> cls = findClass(m.group(1));
            String raw = Python.or(m.group(2), "").trim();
            // Arguments are split on commas and whitespace. So 'Foo(host, port:int)' yields 'host'
            // and 'port:int', and '()' or no parentheses yield an empty array.
            String[] sargs = raw.length() > 0 ? raw.split("[,\\s]+") : Empty.STRING_ARRAY;
            Object[] oargs = new Object[sargs.length];
            for (int i = 0; i < sargs.length; i++) {
                oargs[i] = parseArg(ctx, sargs[i]);
            }
            res = (T) ReflectUtils.construct3(cls, oargs);
        }else if(targetClass != null){
            // Uses the class's no-argument constructor.
            res = targetClass.newInstance();
        }
        // The exec call's return value replaces res. res, possibly null, is passed wherever the
        // arguments say '_' or 'this'.
        if(initExec != null){
            res = (T) execute(ctx, res, initExec);
        }

        if(res == null && initExec == null && getDelegate() == null)
            throw new IllegalStateException("Target class unknown and no constructor specified.");
        return res;
    }


    private Class<?> findClass(String name) throws ClassNotFoundException {
        // A simple name is looked up in the target class's package, so 'Foo' with target a.b.Bar
        // becomes a.b.Foo. A dotted name, or one with no package set, is used as given.
        if(pkg == null || name.contains(".")){
            return Class.forName(name);
        }else{
            return Class.forName(pkg + "." + name);
        }
    }

    /**
     * Checks in order: '_ctx' gives the context itself, '_text' gives the element text, an 'obj.'
     * form gives a stored sub-object, and anything else is read as an attribute rule through ARG.
     */
    private Object parseArg(IXSReadContext ctx, String attr) {
        if (IXS_CTX.equals(attr)) return ctx;
        if (NODE_TEXT.equals(attr)) return ctx.getText();
        Matcher m = SUBOBJ.matcher(attr);
        if (m.matches()) {
            String obj = m.group(1);
            // A trailing '?' makes the sub-object optional, yielding null when it is absent
            // instead of calling getObject.
            if (obj.endsWith("?")) {
                obj = obj.substring(0, obj.length()-1);
                return ctx.hasObject(obj) ? ctx.getObject(obj) : null;
            }
            else return ctx.getObject(obj);
        }
        m = ARG.matcher(attr);
        if (!m.matches()) 
            throw new IllegalArgumentException("Invalid argument declaration: "+attr);
        String name = m.group(1);
        String type = m.group(2);
        String deft = m.group(3);
        Object value;
        // Without a default the attribute is read by name alone. A default of 'NULL', in any case,
        // turns a missing attribute into null, and any other default text is used as the fallback
        // value.
        if (deft == null) value = ctx.getAttribute(name);
        else if ("NULL".equalsIgnoreCase(deft)) value = ctx.getAttribute(name, null);
        else value = ctx.getAttribute(name, deft);
        // 'duration' goes through ParseDuration. Any other type name is resolved by
        // ParseUtils.parseType and the value is coerced from String to it.
        if ("duration".equals(type)) {
            value = ParseDuration.parseDuration((String)value);
        }
        else if (type != null) {
            Class<?> clazz = ParseUtils.parseType(type);
            value = Coerce.coerce2(value, String.class, clazz);
        }
        return value;
    }

    public void setOnCreate(IXSReadContext ctx) {
        String cmd = ctx.getAttribute("onCreate");
        if (!CTR.matcher(cmd).matches()) 
            throw new IllegalArgumentException("Invalid format for onCreate rule: " + cmd);
        this.onCreate = cmd;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getInstance(IXSReadContext ctx) throws Exception {
        T res = null;
        // Unlike init, the 'class' rule's name goes to construct3 as given, without findClass's
        // package lookup.
        if (clazz != null) {
            Matcher m = CTR.matcher(clazz);
            m.matches();
            String raw = Python.or(m.group(2), "").trim();
            String[] sargs = raw.length() > 0 ? raw.split("[,\\s]+") : Empty.STRING_ARRAY;
            Object[] oargs = new Object[sargs.length];
            for (int i = 0; i < sargs.length; i++) {
                oargs[i] = parseArg(ctx, sargs[i]);
            }
            res = (T) ReflectUtils.construct3(m.group(1), oargs);
        }
        // If there is no 'class' rule, or it gives null, the base builder supplies the object.
        if (res == null)
            res = super.getInstance(ctx);
        // onCreate's return value is discarded. It only receives the object built here, through
        // '_' or 'this'.
        if(onCreate != null){
            execute(ctx, res, onCreate);
        }
        return res;
    }

    /**
     * Shared by 'exec' and 'onCreate'. It parses cmd with CMD rather than CTR, so the rule must
     * have the 'target.method(args)' shape with at least one argument, or it fails here at build
     * time.
     */
    private Object execute(IXSReadContext ctx, T res, String cmd) {
        Matcher m = CMD.matcher(cmd);
        if (!m.matches()) 
            throw new IllegalArgumentException("Invalid syntax for onCreate: "+cmd);
        String raw = m.group(3).trim();
        String[] sargs = raw.length() > 0 ? raw.split("[,\\s]+") : Empty.STRING_ARRAY;
        Object[] args = new Object[sargs.length];
        for (int i = 0; i < args.length; i++) {
            if (sargs[i].equals("_") || sargs[i].equals("this")) args[i] = res;
            else args[i] = parseArg(ctx, sargs[i]);
        }
        // The method is invoked on the object one level up in the context, not on res. The element
        // therefore needs a parent object.
        return ReflectUtils.invoke(ctx.getParentObject(1), m.group(2), args);
    }

    @Override
    public String toString() {
        return "GenericBuilder("+init+")";
    }

    /**
     * Replaces the package that findClass uses for simple class names in 'init' rules.
     */
    public void setPackage(String pkg) {
        this.pkg = pkg;
    }
}
