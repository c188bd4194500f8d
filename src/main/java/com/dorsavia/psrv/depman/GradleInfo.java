/*
 * Declares one method returning information as string key-value pairs.
 */
package com.dorsavia.psrv.depman;

import java.util.Map;

public interface GradleInfo {

    Map<String,String> getInfo();

}
