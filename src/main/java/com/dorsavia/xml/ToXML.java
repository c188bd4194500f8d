/*
 * Contract for objects that write themselves to an XMLWriter, given a path string.
 */
package com.dorsavia.xml;

import java.io.IOException;

public interface ToXML {
  void write(XMLWriter out, String path) throws IOException;
}
