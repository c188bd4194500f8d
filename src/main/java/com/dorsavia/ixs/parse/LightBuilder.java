package com.dorsavia.ixs.parse;

/**
 Specifies parsing rules to minimize time.
 */
public abstract class LightBuilder<T> extends AbstractBuilder<T> {
  /**
   * Subclasses needing text or variable evaluation must re-enable them after super().
   */
  public LightBuilder() {
    setCloneAttributes(false);
    setIgnoreText(true);
    setEvaluateVariables(false);
    setStoreObjects(false);
  }
}
