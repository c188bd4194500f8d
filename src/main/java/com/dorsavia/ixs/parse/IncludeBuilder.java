/*
 * Handles an include element. The attributes are read when the element starts; when it ends, the
 * URI is loaded as a DOM. The document root, or each xpath match, is selected, and each selected
 * element is optionally replaced by its child elements. Every remaining element is parsed on its
 * own, wrapped in an ixs:transparent root, through a TBuilder over the parent's builder and
 * context, so it is built as if written under the parent.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.dom.DOMUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IncludeBuilder extends AbstractBuilder<Object> {
  private static final Log log = Logging.get(IncludeBuilder.class);

  public static class Context {
    private final String uri;
    private final IXSReadContext ctx;
    private final String xpath;
    private final IXSBuilder<?> parentBuilder;
    private final boolean childrenOnly;
    private final boolean required;

    public Context(IXSReadContext ctx) throws Exception {
      this.ctx = ctx;
      parentBuilder = ctx.getParent().getBuilder();
      uri = ctx.getAttribute("uri");
      xpath = ctx.getAttribute("xpath",null);
      // By default the selected elements are included themselves, and a missing file is an error.
      childrenOnly=ctx.getBooleanAttribute("childrenOnly",false);
      required = ctx.getBooleanAttribute("required",true);
    }

    public void apply(IXSReadContext ctx) throws Exception {
      Document document;

      try {
        document = DOMUtils.open(uri);
      }
      catch(RuntimeException ex) {
        // Only a missing file is tolerated, and only when 'required' is false; in that case
        // nothing is included.
        if(ex.getCause() instanceof FileNotFoundException) {
          if(required)
            throw ex;
          else {
            log.info("File %s does not exists: do not include, as 'required' property is false.", uri);
            return;
          }
        }
        else throw ex;
      }
      TBuilder transparentBuilder = new TBuilder((AbstractBuilder)parentBuilder,ctx.getParent());
      Element[] toAdd;
      if(xpath != null)
        toAdd = DOMUtils.findElements(document, xpath);
      else
        toAdd = new Element[]{document.getDocumentElement()};
      // For example, a root with three child elements becomes three separate parses.
      if(childrenOnly) {
        List<Element> elements = new ArrayList<Element>(50);
        for(Element el: toAdd) {
          elements.addAll(DOMUtils.getChildElements(el));
        }
        toAdd = elements.toArray(new Element[0]);
      }
      if(toAdd.length == 0 && log.isDebugEnabled())
        log.debug("No elements selected from uri %s with xpath %s (childrenOnly=%b)", uri, xpath, childrenOnly);
      // Each element gets its own document and parse, in selection order.
      for(Element el: toAdd) {
        Document nd = DOMUtils.newDocument();
        Element root = nd.createElementNS("http://xml.vendor.example/ns/ixs", "ixs:transparent");
        nd.appendChild(root);
        root.appendChild(nd.importNode(el, true));
        if (log.isDebugEnabled())
					log.debug("Evaluating %s",DOMUtils.toXMLString(nd));
        IXS.parseStr(DOMUtils.toXMLString(nd), transparentBuilder,null,ctx.getVariablesResolver());

      }
    }
  }

  @Override
  public Object init(IXSReadContext ctx) throws Exception {
    return new Context(ctx);
  }
  @Override
  public Object getInstance(IXSReadContext ctx) throws Exception {
    Context c = (Context) get(ctx);
    c.apply(ctx);
    return null;
  }
  public static final IncludeBuilder INSTANCE = new IncludeBuilder();

  public static final String NAME = ":include";
  public static final String NAME2 = "ixs:include";
}
