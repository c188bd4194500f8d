/*
 * Implements a loop element. Each child element is captured as raw XML text and appended to one
 * buffer inside a transparent wrapper, and when the element ends that buffer is parsed again once
 * per loop value. init creates a Context that reads the 'var' and 'in' attributes, objectCreated
 * feeds each child's text into it, and getInstance runs the reparses and yields null. Each pass
 * binds the loop variable in a PropertiesResolver that delegates to the enclosing resolver, so
 * other variables stay visible.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.ixs.parse.builders.RawStringBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.Range;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ForBuilder extends AbstractBuilder<Object> {

  private static final Log log = Logging.get(ForBuilder.class);

  public static final String NAME = ":for";

  public static final String NAME2 = "ixs:for";

  public static final ForBuilder INSTANCE = new ForBuilder();

  private static final Pattern RANGE = Pattern.compile("^range\\((\\d+)(?:\\s*,\\s*(\\d+)(?:\\s*,\\s*(\\d+))?)?\\)$");
  //                                                      val1       val2       val2      val3      val3

  static class Context {

    private final IXSBuilder<?> builder;
    private final String variable;
    private final String[] values;

    /**
     * The opening wrapper lets several captured child fragments form one well-formed document.
     * apply appends the matching closing tag, so text added after apply would fall outside it.
     */
    private final StringBuilder doc = new StringBuilder(1024).append("<ixs:transparent xmlns:ixs='http://xml.dorsavia.com/ns/ixs'>");

    public Context(IXSReadContext ctx) throws Exception {
      this.builder = ctx.getParent().getBuilder();
      this.variable = ctx.getAttribute("var");
      this.values = create(ctx.getAttribute("in"));
    }

    public void apply(final IXSReadContext ctx) throws Exception {
      // Each reparse is given the parent's builder and, through IXS.parseStr, the parent context
      // as root context.
      TBuilder transparentBuilder = new TBuilder((AbstractBuilder) this.builder, ctx.getParent());
      doc.append("\n</ixs:transparent>");
      for (String value : values) {
        String xml = doc.toString();
        if (log.isDebugEnabled()) log.debug("Reparsing with %s=%s : %s", variable, value, xml);
        Properties variables = new Properties();
        variables.put(variable, value);
        PropertiesResolver res = new PropertiesResolver(variables);
        res.setDelegate(ctx.getVariablesResolver());
        IXS.parseStr(xml, transparentBuilder, null, res);
      }
    }

    public void addNode(String xml) {
      doc.append('\n').append(xml);
    }
  }

  @Override
  public Object init(IXSReadContext ctx) throws Exception {
    return new Context(ctx);
  }

  @Override
  public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
    return new RawStringBuilder();
  }

  @Override
  public boolean allowsBuilderOverride(String name) {
    return false;
  }

  @Override
  public boolean mustEvaluateIXSExtensions() {
    return false;
  }

  @Override
  public void objectCreated(IXSReadContext ctx, String name, Object object) throws Exception {
    Context c = (Context) get(ctx);
    StringBuilder w = (StringBuilder) object;
    c.addNode(w.toString());
  }

  @Override
  public Object getInstance(IXSReadContext ctx) throws Exception {
    Context c = (Context) get(ctx);
    c.apply(ctx);
    return null;
  }

  /**
   * 'range()' yields no values. range(n) starts at 1, range(a,b) uses step 1 and range(a,b,c) uses
   * step c, and each form raises the end passed to Range by one, so range(3) builds Range(1, 4,
   * 1). Any other text is split with ParseUtils.splitParams.
   */
  public static String[] create(String value) {
    if ("range()".equals(value))
      return Empty.STRING_ARRAY;
    Matcher m = RANGE.matcher(value.trim());
    if (!m.matches()) return ParseUtils.splitParams(value);
    String s1 = m.group(1);
    String s2 = m.group(2);
    String s3 = m.group(3);
    if (s3 != null)  {
      return new Range(Integer.parseInt(s1), Integer.parseInt(s2) + 1, Integer.parseInt(s3)).toStringArray();
    } else if (s2 != null) {
      return new Range(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) + 1, 1).toStringArray();
    } else if (s1 != null) {
      return new Range(1, Integer.parseInt(m.group(1)) + 1, 1).toStringArray();
    }
    throw new RuntimeException("Unexpected value for 'in' parameter: '" + value + "'.");
  }

}
