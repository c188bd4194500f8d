/*
 * Rewrites a Gradle distribution URI from the extbuilder settings. A configured version replaces
 * the URI's version number, and when redirect is on the download points at rootUrl's gradle
 * endpoint. URIs outside the distributions path are returned unchanged.
 */
package com.dorsavia.agent.utils;

import com.dorsavia.agent.utils.U.ExtBuilder;
import com.dorsavia.fmk2.util.cfg.Config;

public class GradleUtils {

  private static final String GRADLE_SERVICES_URL = "https://services.gradle.org/";
  
  public static String modifyDistribUri(String distribUri, Config conf, String rootUrl) {
    boolean redirect = ExtBuilder.EXTBUILDER_REDIRECT_DOWNLOAD.get(conf);
    String gradleVersion = ExtBuilder.EXTBUILDER_GRADLE_VERSION.get(conf);
    String gradleUrl = GRADLE_SERVICES_URL+"distributions/";
    if (distribUri.startsWith(gradleUrl)) {
      if (gradleVersion != null) {
        distribUri = overrideVersion(distribUri, gradleVersion);
      }
      if (redirect) {
        distribUri = distribUri.replace(gradleUrl, rootUrl+"/api/download/gradle/"); 
      }
    }
    return distribUri;
  }

  private static String overrideVersion(String uri, String gradleVersion) {
    // Replaces every three-part number: with version 8.1.0, gradle-7.4.2-bin.zip becomes
    // gradle-8.1.0-bin.zip. A two-part version such as 7.4 is not matched and stays as it is.
    return uri.replaceAll("\\d+\\.\\d+\\.\\d+", gradleVersion);
  }
}
