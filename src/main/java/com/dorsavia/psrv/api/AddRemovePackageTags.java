/*
 * Request payload listing package ids with tags to add and tags to remove; unknown JSON fields are
 * ignored when read.
 */
package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddRemovePackageTags {
  public Collection<String> packageIds;
  public Collection<String> addedTags;
  public Collection<String> removedTags;
}
