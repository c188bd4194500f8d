package com.dorsavia.util.ffs;

/**
 * Simple componentization of a FFS factory class name
 */
public class FFSFactoryClassSupplier {

  /**
   * Stored exactly as given; nothing checks that the name resolves to a class.
   */
  private final String factoryClass;
  
  /**
   * @param factoryClass a string representation of a FFS factory class
   */
  public FFSFactoryClassSupplier( String factoryClass ) {
    
    this.factoryClass = factoryClass;
  }
  
  /**
   * @return the factory class supplied at instantiation
   */
  public String getFFSFactoryClass() { return factoryClass; }
}
