/*
 * Implements the ':if' and ':ifnot' elements. When the element starts, a predicate is evaluated
 * from its attributes. The raw XML of each child element is collected as text. At the end of the
 * element, if the condition held, the collected children are re-parsed inside an ixs:transparent
 * root by a TBuilder over the parent's builder and context, so they are built as direct children
 * of the parent. The element itself yields null.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.ixs.parse.builders.RawStringBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.CompareUtils;

import java.io.IOException;

import org.xml.sax.SAXException;

final class IfBuilder extends AbstractBuilder<Object> {
  private static final Log log = Logging.get(IfBuilder.class);


  public static final String NAME = ":if";

    public static final String NAME2 = "ixs:if";


    public static final String IFNOT_NAME = ":ifnot";

    public static final String IFNOT_NAME2 = "ixs:ifnot";

    public static final IfBuilder INSTANCE = new IfBuilder(true), IFNOT_INSTANCE = new IfBuilder(false);

    final static class IfContext {
    private final IXSBuilder<?> builder;
    private final boolean positive;
    private final StringBuilder doc = new StringBuilder(1024).append("<ixs:transparent xmlns:ixs='http://xml.vendor.example/ns/ixs'>");
    public IfContext(IXSReadContext ctx, boolean successCondition) throws Exception {
      this.builder = ctx.getParent().getBuilder();
      // Example: for ':ifnot' (successCondition false), a false predicate makes 'positive' true.
      positive = successCondition == evalPredicate(ctx);
    }

    /**
     * The first attribute present wins, in this order: isset, exists, isfalse, istrue, var with
     * equals, eval with equals. For example, isset resolving to " False " trims to "False" and
     * gives false. 'exists' is true for any variable that is set, even one set to an empty value.
     */
    private static boolean evalPredicate(IXSReadContext ctx) {
      String x = ctx.getAttribute("isset", null);
      if(x != null) {
        String val = ctx.getVariablesResolver().resolve(x.trim(), "").trim();
        return (!val.isEmpty()) && !val.equalsIgnoreCase("false");
      }
      x = ctx.getAttribute("exists", null);
      if(x != null) {
        String val = ctx.getVariablesResolver().resolve(x.trim(), null);
        return val != null;
      }
      x = ctx.getAttribute("isfalse", null);
      if(x != null) {
        String val = ctx.getVariablesResolver().resolve(x.trim(), "").trim();
        return val.isEmpty() ||  val.equalsIgnoreCase("false");
      }
      x = ctx.getAttribute("istrue", null);
      if(x != null) {
        String val = ctx.getVariablesResolver().resolve(x.trim(), "").trim();
        return "true".equalsIgnoreCase(val);
      }
      x = ctx.getAttribute("var", null);
      if(x != null) {
        String varname = ctx.getAttribute("var");
        String value = ctx.getVariablesResolver().resolve(varname, "").trim();
        String comp = ctx.getAttribute("equals");
        return CompareUtils.equals(comp, value);
      }
      x = ctx.getAttribute("eval", null);
      if(x != null) {
        String eval = ctx.getAttribute("eval");
        String value = ctx.getVariablesResolver().evaluate(eval).trim();

        String comp = ctx.getAttribute("equals");
        return CompareUtils.equals(comp, value);
      }
      throw new RuntimeException("Either isset='varname' or isfalse='varname' or istrue='varname' or var='varname' equals='...' or eval='var1=var2=def' equals='def' expected in <:if> predicate");
    }
    public void apply(IXSReadContext ctx) throws SAXException, IOException {
      if(positive) {
        TBuilder transparentBuilder = new TBuilder((AbstractBuilder)builder,ctx.getParent());
        // The closing tag is appended here, which works because getInstance calls apply once per
        // element.
        doc.append("\n</ixs:transparent>");
        String xml = doc.toString();
        if(log.isDebugEnabled())
          log.debug("Evaluating "+xml);
        IXS.parseStr(xml, transparentBuilder, null, ctx.getVariablesResolver());
      }
    }
    public void addNode(String xml) {
      doc.append('\n').append(xml);
    }
  }

  private final boolean successCondition;
  public IfBuilder(boolean successCondition) {
    this.successCondition = successCondition;
  }
  /**
   * Override and extension lookup are disabled, so every child, including a nested ':if', reaches
   * getSubBuilder and is captured as raw text until it is re-parsed.
   */
  @Override
  public boolean allowsBuilderOverride(String name) {
    return false;
  }
  @Override
  public boolean mustEvaluateIXSExtensions() {
    return false;
  }
  @Override
  public Object init(IXSReadContext ctx) throws Exception {
    return new IfContext(ctx, successCondition);
  }
  @Override
  public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
    return new RawStringBuilder();

  }
  @Override
  public void objectCreated(IXSReadContext ctx, String name, Object object) throws Exception {
   // Each child's object is the StringBuilder of raw XML produced by RawStringBuilder.
   IfContext c = (IfContext) get(ctx);
   StringBuilder s = (StringBuilder)object;
   c.addNode(s.toString());
  }

  @Override
  public Object getInstance(IXSReadContext ctx) throws Exception {
    IfContext c = (IfContext) get(ctx);
    c.apply(ctx);
    return null;
  }

}
