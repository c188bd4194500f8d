/*
 * Exposes a Properties object; the nested Wrapper holds one given at construction.
 */
package com.dorsavia.util;

import java.util.Properties;

public interface HasProperties {
  public Properties getProperties();

  public static class Wrapper implements HasProperties {
    private final Properties info;
    public Wrapper(Properties info) {
      this.info = info;
    }
    @Override
    public Properties getProperties() {
      // Returns the held reference itself, so callers see and share later changes to it.
      return info;
    }
  }
}
