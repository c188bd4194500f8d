package com.dorsavia.io;

/**
 * Tags for encoded values. NULL (0xff) lies outside both the class range 0x01–0x13 and the boolean
 * pair 0x2a/0x2b.
 */
public interface ClassID {

  /** Int identifier used for encoding null values. */
  int NULL = 0xff;

  /**
   * Int identifiers reserved to predefined Java classes used for encoding objects.
   *
   */
  int INTEGER = 0x01, DOUBLE = 0x02, BOOLEAN = 0x03, STRING = 0x04, DATE = 0x05, CHARACTER = 0x06, JAVA = 0x07, ARRAY_INT = 0x08, MAP = 0x09, ARRAY_OBJECT = 0x0a, SHORT = 0x0b, HASHMAP = 0x0c, LONG = 0x0d, FLOAT = 0x0e, HASHTABLE = 0x0f, ARRAY_BYTE = 0x10, BYTE = 0x11, ARRAY_DOUBLE = 0x12, LIST = 0x13;

  /** boolean types as special predefined integers. These are the "classIDs" of fields of boolean type. */
  int TRUE = 0x2a, FALSE = 0x2b;

}
