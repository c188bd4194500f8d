/*
 * Declares a lookup from a class name to dependency rows, each a string array.
 */
package com.dorsavia.psrv.depman;

import java.util.List;

public interface ExtraModelBuilder {

    List<String[]> getDependencies(String classname);
}
