/*
 * Looks up variables in a Properties object first, then in an optional delegate, then falls back
 * to the default.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.util.HasProperties;
import com.dorsavia.util.PropUtils;

import java.util.Properties;

/**
 Builds upon a properties defining the context
 */
public class PropertiesResolver extends AbstractVariableResolver implements HasProperties  {
  public PropertiesResolver(Properties info) {
    this.props = info;
  }
  private final Properties props;
  public String resolve(String key, String def) {
    String res = props.getProperty(key);
    if(res != null)return res;
    if(delegate != null)return delegate.resolve(key,def);
    return def;
  }

  /**
   * When the delegate returns variables, local namespace-filtered properties are merged over them,
   * so local values win on shared keys; otherwise only the filtered local properties are returned.
   */
  public Properties getVariables(String ...namespace) {
    Properties res=null;
    if(delegate != null)
      res = delegate.getVariables(namespace);
    if(res==null)
      return PropUtils.filterNamespace(props, namespace);
    res.putAll(PropUtils.filterNamespace(props, namespace));
    return res;
  }

  private VariableResolver delegate;
  public void setDelegate(VariableResolver res) {
    this.delegate = res;
  }

  public Properties getProperties() {
    return props;
  }
}
