/*
 * Reads a builder description and returns a GenericBuilder configured from the root element's
 * attributes. A child element is handled by this same MetaBuilder, so nested descriptions give
 * nested GenericBuilders. A child with a 'builder' attribute instead gets a GenericBuilder
 * delegating to that builder class. Each finished child builder is registered on its parent's
 * GenericBuilder under the child's element name.
 */
package com.dorsavia.ixs.parse.builders.meta;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ReflectUtils;

import java.util.Arrays;

import org.xml.sax.Attributes;

public class MetaBuilder<T> extends AbstractBuilder<GenericBuilder<T>> {

    private static final Log log = Logging.get(MetaBuilder.class);

    private final Class<T> targetClass;
    /**
     * Extra constructor arguments that are tried first on every 'builder' class named in the
     * description.
     */
    private final Object[] builderInitArgs;

    public MetaBuilder() {
        this(null);
    }

    public MetaBuilder(Class<T> targetClass) {
        this(targetClass, new Object[0]);
    }
    
    public MetaBuilder(Class<T> targetClass, Object... builderInitArgs) {
    	super(false, false);
        this.targetClass = targetClass;
        this.builderInitArgs = builderInitArgs;
    }

    @Override
    public GenericBuilder<T> init(IXSReadContext ctx) throws Exception {
        // Each element's GenericBuilder gets the same target class and init args.
        return new GenericBuilder<T>(targetClass, ctx, builderInitArgs);
    }

    @Override
    public IXSBuilder<?> getSubBuilder(IXSReadContext c, String name, final Attributes attr) {
        // A sub-object name may be declared only once under the same parent. A repeat is rejected
        // before any builder is made.
        if (c.hasObject(name))
            throw new IllegalArgumentException("Sub-object already declared: "+name);
        if(attr.getValue("builder") != null){
            return new AbstractBuilder<IXSBuilder<?>>(){
                @Override
                public IXSBuilder<?> init(IXSReadContext ctx)
                        throws Exception {
                	IXSBuilder<?> b = null;
		            // As in GenericBuilder's constructor, the shared init args are tried first,
		            // and a failure only falls back to instanciate after a debug log.
		            if(MetaBuilder.this.builderInitArgs != null && MetaBuilder.this.builderInitArgs.length > 0){
		                try{
		                    b = ReflectUtils.construct3(attr.getValue("builder"), MetaBuilder.this.builderInitArgs);
		                }catch(Exception e){
		                    if(MetaBuilder.log.isDebugEnabled()){
		                        MetaBuilder.log.debug("No constructor found for %s with arguments %s (%s)", ctx.getAttribute("builder"), Arrays.toString(MetaBuilder.this.builderInitArgs), e);
		                    }
		                }
		            }
		            if(b == null){
		                b = ReflectUtils.instanciate(attr.getValue("builder"));
		            }
                    // targetClass is null here, so the child's object comes from its own rules or
                    // from the delegate set next.
                    GenericBuilder<?> gb = new GenericBuilder(null, ctx, MetaBuilder.this.builderInitArgs);
                    gb.setDelegate((AbstractBuilder<?>)b);
                    return gb;
                }
                
            };
        }
        // Children without 'builder' are read by this MetaBuilder again, so each produces its own
        // GenericBuilder through init.
        return this;
    }

    /**
     * The child's finished builder is registered with this element's GenericBuilder, keyed by
     * element name, so it can build matching children later.
     */
    @Override
    public void objectCreated(IXSReadContext ctx, String name, Object object) throws Exception {
        get(ctx).register(name, (IXSBuilder<?>) object);
    }
}
