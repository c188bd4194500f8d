package com.dorsavia.soa;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Map;

public interface ServiceInfo {
  /**
   * 
   * @return the owner process id.
   */
  public String getProcessId();
  
  @JsonIgnore
  public default String getKey(){
    return toKey(getType(), getName());
  }
  
  /**
   * 
   * @return the class name of the service type.
   */
  public String getType();
  
  /**
   * 
   * @return the name of the instance.
   */  
  public String getName();
  
  /**
   * 
   * @return the frontEnds this service is available from.
   */
  public FrontEndInfo[] getFrontEndInfo();
  
  /**
   * User defined meta data.
   */
  public Map<String, String> getServiceMetaData();

  public boolean isShared();
  
  /**
   * 
   * @return the service implementation if available. 
   */
  @JsonIgnore
  public Service<?> getImpl();

  public Collection<AccessRestriction> getAccessRestrictions();

  @JsonIgnore
  public String toXML();

  /**
   * E.g. "a.b.Foo" gives "Foo". A type with no dot is returned whole; a null type throws
   * NullPointerException.
   */
  @JsonIgnore
  public default String getSimpleType(){
    String t = getType();
    return t.substring(t.lastIndexOf('.') + 1);
  }

  /**
   * A blank name counts as null: type "a.B" with name "  " gives "a.B-null", the same as a null
   * name.
   */
  public static String toKey(String type, String name){
    if (name != null && name.trim().isEmpty()) name = null;
    return type + "-" + name;
  }
}
