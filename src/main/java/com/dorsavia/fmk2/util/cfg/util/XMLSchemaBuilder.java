/*
 * Builds a SchemaImpl tree from XML schema markup. init reads the element's attributes into a
 * schema, getSubBuilder picks a builder for each child element, and objectCreated attaches the
 * child's result to the schema being built. Nested <node> elements become child schemas, and
 * <property> elements arrive as Config objects that toProp turns into Property instances. A
 * <category> groups properties and nodes and stamps each with its name. Text is ignored, variables
 * are not evaluated, and <code>, <field> and <constant> children are discarded through
 * NullBuilder.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyBuilder;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.ixs.parse.builders.HTMLBuilder;
import com.dorsavia.ixs.parse.builders.NullBuilder;
import com.dorsavia.ixs.parse.builders.ObjectListBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ParseUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.xml.sax.Attributes;

public class XMLSchemaBuilder extends AbstractBuilder<SchemaImpl>
{
    private final static Log log = Logging.get(XMLSchemaBuilder.class);
    /**
     * This builder is static, so one instance is shared by every XMLSchemaBuilder, including
     * nested ones.
     */
    private final static XMLConfigBuilder PROP_BUILDER = new XMLConfigBuilder();
    /**
     * When non-null, init fills this existing schema instead of creating one. Nested <node>
     * elements then go to fresh rootless builders, so none of them reuses this root.
     */
    private final SchemaImpl root;
    
    /**
     * Collects the Configs of the <property> children of one <category> into a list and attaches
     * its <node> children directly to the enclosing schema, giving both this category's name.
     */
    static class CategoryBuilder extends ObjectListBuilder<Config>
    {
        private String name;
        public CategoryBuilder()
        {
            super("property",PROP_BUILDER);
        }
        @Override
        public List<Config> init(IXSReadContext ctx) throws Exception
        {
            // Each <category> gets its own CategoryBuilder, so this field holds that category's
            // name. It is null when the attribute is absent.
            name = ctx.getAttribute("name", null);
            return super.init(ctx);
        }
        @Override
        public IXSBuilder<?> getSubBuilder(IXSReadContext context,String name,Attributes attrs) throws Exception
        {
            if (name.equals("node"))
            {
                // Each node inside a category gets a new rootless builder, so it produces its own
                // SchemaImpl.
                return new XMLSchemaBuilder();
            }
            IXSBuilder<?> res=super.getSubBuilder(context,name,attrs);
            if (res==null)
            {
                log.warn("Ignoring <%s> under <category> at %s",
                        name,context.getLocation());
                return NullBuilder.INSTANCE;
            }
            return res;
        }
        @Override
        public void objectCreated(IXSReadContext ctx,String name,Object object)
        {
            switch (name)
            {
                case "node":
                    ((SchemaImpl)object).setCategory(this.name);
                    ((SchemaImpl)ctx.getParentObject(1)).addNode((Schema)object);
                    break;
                case "property":
                    ((Config)object).set("category",this.name);
                    break;
            }
        }
    };
    
    public XMLSchemaBuilder()
    {
        this(null);
    }
    
    public XMLSchemaBuilder(SchemaImpl root)
    {
        super(false,false);
        this.root=root;
        setEvaluateVariables(false);
        setIgnoreText(true);
        setStoreObjects(false);
    }
    
    @Override
    public SchemaImpl init(IXSReadContext ctx) throws Exception
    {
        SchemaImpl s=root!=null ? root:new SchemaImpl();
        setAttr(ctx,"name",s::setName);
        // Without a parent context only the name is read; all other attributes apply to nested
        // schemas. An absent attribute leaves the schema's own value, except mergeInParent and
        // showTreeNodes, which are always set and default to false and true.
        if (ctx.getParent()!=null)
        {
            setAttr(ctx,"category",s::setCategory);
            setAttr(ctx,"label",s::setLabel);
            setAttr(ctx,"labelPlural",s::setLabelPlural);
            setAttr(ctx,"keyProperty",s::setKeyProperty);
            setAttr(ctx,"enabledIf",s::setEnabledIf);
            setIntAttr(ctx,"minCardinality",s::setMinCardinality);
            setIntAttr(ctx,"maxCardinality",s::setMaxCardinality);
            s.setMergeInParent(ctx.getBooleanAttribute("mergeInParent",false));
            s.setShowTreeNodes(ctx.getBooleanAttribute("showTreeNodes",true));
            String showInParent=ctx.getAttribute("showInParent",null);
            if (showInParent!=null)
            {
                s.setShowInParent(
                        ParseUtils.splitParams(showInParent));
            }
        }
        return s;
    }

    /**
     * Text that is not an integer, such as "ten", makes Integer.parseInt throw
     * NumberFormatException, which propagates out of init.
     */
    private static void setIntAttr(IXSReadContext ctx,String attr,IntConsumer cons)
    {
        setAttr(ctx,attr,s->
        {
            if (s != null)
            {
                cons.accept(Integer.parseInt(s));
            }
        });
    }
    
    /**
     * When the attribute is absent the consumer is not called. Values are interned, so the same
     * attribute text repeated across many elements shares one String instance.
     */
    private static void setAttr(IXSReadContext ctx,String attr,Consumer<String> cons)
    {
        String value=ctx.getAttribute(attr, null);
        if (value!=null)
            cons.accept(value.intern());
    }

    @Override
    public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name)
    {
        switch (name)
        {
            case "property":    return PROP_BUILDER;
            case "code":
            case "field":
            case "constant":    return NullBuilder.INSTANCE;
            case "documentation":
            case "description":
            case "warnMsg":     return new HTMLBuilder();
            case "category":    return new CategoryBuilder();
            // Without a root, this same builder handles nested nodes and creates a new SchemaImpl
            // for each. With a root, a new rootless builder is used, so the nested node does not
            // get the root object.
            case "node":        return root==null ? this:new XMLSchemaBuilder();
        }
        log.warn("Ignoring <%s> in %s",name,context.getLocation());
        return NullBuilder.INSTANCE;
    }
    
    @Override
    public void objectCreated(IXSReadContext ctx, String name, Object object)
    {
        SchemaImpl schema=get(ctx);
        switch (name)
        {
            case "node":
                schema.addNode((SchemaImpl)object);
                return;
            
            case "property":
                schema.addProperty(toProp(object));
                return;
                
            // Each Config the category collected is converted exactly like a direct <property>;
            // its category name was already set by CategoryBuilder.
            case "category":
                ((List<Config>)object).forEach(c->schema.addProperty(toProp(c)));
                return;
                
            case "documentation":
                StringBuilder s=(StringBuilder)object;
                schema.setDocumentation(IndentUtil.dedent(s.toString()));
                return;
        }
    }
    
    /**
     * Converts a Config into a Property. The "type" string becomes a PtyType stored as metadata,
     * and the description and warnMsg texts are dedented into DOC and WARN_MSG. A BOOL property
     * without DEFAULT_VALUE gets "false" before PtyBuilder creates the result.
     */
    private Property<?> toProp(Object obj)
    {
        Config c=(Config)obj;
        
        PtyType type=PtyTypeUtil.toPtyType(c.getString("type"));
        Meta.TYPE.set(c,type);
        String description=c.getText("description");
        if (description!=null)
        {
            Meta.DOC.set(c,IndentUtil.dedent(description));
        }
        String warnMsg=c.getText("warnMsg");
        if (warnMsg!=null)
        {
            Meta.WARN_MSG.set(c,IndentUtil.dedent(warnMsg));
        }
        if (type==PtyType.BOOL
                && !Meta.DEFAULT_VALUE.isSet(c))
        {
            // Booleans without default value are false by default
            Meta.DEFAULT_VALUE.set(c,"false");
        }
        return new PtyBuilder(c).get();
    }
}
