/*
 * Handles an import element. The context is renamed to the 'into' target, and a builder is chosen
 * for that target the way the parent would choose one, or from a 'subBuilder' class when the
 * parent permits override. The 'uri' document is then parsed with that builder against the parent
 * context. init returns the parsed data, and getInstance returns null.
 */
package com.dorsavia.ixs.parse;

import org.xml.sax.SAXParseException;

public class ImportBuilder extends AbstractBuilder<Object> {
  public static class Context {
    private final String uri;
    private final String target;
    private final IXSReadContext ctx;
    private final Object data;

    public Context(IXSReadContext ctx) throws Exception {
      this.ctx = ctx;
      uri = ctx.getAttribute("uri");
      // A missing 'into' makes the target "???", which is then used for the builder lookup.
      target = ctx.getAttribute("into", "???");
      ((HandlerContext) ctx).setName(target);
      IXSBuilder<?> builder = null;
      /* Need to find builder here */
      String className = ctx.getAttribute("subBuilder", null);
      // Unlike IXSHandler, an override the parent does not allow raises an error here instead of
      // falling back.
      if (className != null)
        if (ctx.getParent().getBuilder().allowsBuilderOverride(target))
          builder = tryInstanciateBuilder(className);
        else
          raiseError("Default builder cannot be overriden. Element = "
              + target + " builder = " + className);
      if (builder == null)
        builder = ctx.getParent().getBuilder().getSubBuilder(ctx.getParent(), target);
      if (builder == null)
        raiseError("No builder for element <" + target + "> at " + ctx.getLocation());
      data = IXS.parse(uri, builder, ctx.getParent());

    }

    public void raiseError(String string) throws SAXParseException {
      throw new SAXParseException(string, ctx.getLocator());
    }

    private IXSBuilder<?> tryInstanciateBuilder(final String className) throws SAXParseException {
      try {
        return (IXSBuilder<?>) Class.forName(className).newInstance();
      } catch (Exception e) {
        throw new SAXParseException("Could not instanciate builder " + className, ctx.getLocator(), e);
      }
    }
  }

  @Override
  public Object init(IXSReadContext ctx) throws Exception {
    return new Context(ctx).data;
  }

  @Override
  public Object getInstance(IXSReadContext ctx) throws Exception {
    return null;
  }

  public static final ImportBuilder INSTANCE = new ImportBuilder();
  public static final String NAME = "import";
}
