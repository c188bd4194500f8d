/*
 * Lets a generated XML fragment be parsed as if its elements were children of an existing element.
 * Every handler context it creates has parentContext as its parent. Sub-builder lookups, character
 * data, created objects and the override and null-object flags are all delegated to the parent
 * builder, with parentContext in place of the fragment's own context. init returns the parent's
 * object, so the fragment root adds nothing of its own. The constructor reuses the parent's
 * application context.
 */
package com.dorsavia.ixs.parse;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

public class TBuilder extends AbstractBuilder {
    private final AbstractBuilder parent;
    private final IXSReadContext parentContext;

    public TBuilder(AbstractBuilder parent, IXSReadContext parentContext){
        this.parent = parent;
        this.parentContext = parentContext;
        withContext(parent.getAppContext());
    }

    @Override
    protected HandlerContext newContext(HandlerContext current, IXSBuilder subBuilder, String qName, Attributes attributes, Locator locator, VariableResolver variables, boolean ignored) throws Exception {
        // Using parentContext instead of current puts each generated element directly under the
        // real parent.
        return new HandlerContext(parentContext, subBuilder, qName, attributes, locator, variables, ignored);
    }

    @Override
    public Object init(IXSReadContext ctx) throws Exception {
        return parentContext.get();
    }

    @Override
    public IXSBuilder getSubBuilder(IXSReadContext context, String name, Attributes attrs) throws Exception {
        return parent.getSubBuilder(parentContext, name, attrs);
    }

    @Override
    public IXSBuilder getSubBuilder(IXSReadContext context, String name) {
        return parent.getSubBuilder(parentContext, name);
    }

    @Override
    public void objectCreated(IXSReadContext ctx, String name, Object object) throws Exception {
        if(parent.mustStoreObjects()) {
            // Objects are stored in the parent context only when the parent builder stores
            // objects, matching a literal child element.
            parentContext.storeObject(name, object);
        }
        parent.objectCreated(parentContext, name, object);
    }

    @Override
    public Object getInstance(IXSReadContext ctx) throws Exception {
        // Placeholder result of the fragment root.
        return "N/A";
    }

    @Override
    public void characters(IXSReadContext context, char[] chars, int start, int length) {
        parent.characters(parentContext, chars, start, length);
    }

    @Override
    public boolean allowsBuilderOverride(String name) {
        return parent.allowsBuilderOverride(name);
    }

    @Override
    public boolean acceptNullObjects() {
        return parent.acceptNullObjects();
    }
}
