/*
 * Pairs a DistChanges with release-note text that extractReleaseNotes derives from it. The text is
 * gathered from every fetched module-version section whose title contains "release note" in any
 * letter case, grouped under one "## module" heading per module. Both values can also be supplied
 * directly through the JSON constructor.
 */
package com.dorsavia.psrv.util.relnote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.changes.ModuleChanges;
import com.dorsavia.changes.ModuleVersion;
import com.dorsavia.changes.OrgChange;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class DistReleaseNote {
  private final DistChanges changes;
  private String notes;

  @JsonCreator
  public DistReleaseNote(
      @JsonProperty("changes") DistChanges changes, @JsonProperty("notes") String notes) {
    this.changes = changes;
    this.notes = notes;
  }

  public DistChanges getChanges() {
    return changes;
  }

  public String getNotes() {
    return notes;
  }

  /**
   * Replaces any previous notes. Example: module core with two versions whose release-note
   * sections hold lines "a" and "b" respectively yields "## core\na\nb"; with no matching section
   * anywhere the result is the empty string.
   */
  public void extractReleaseNotes() {
    ArrayList<String> lines = new ArrayList<>();

    for (OrgChange oc : changes.getOrgChanges()) {
      for (ModuleChanges mc : oc.getModuleChanges()) {
        // Fresh per module, so a heading is written once per module and only when that module has
        // a matching section; an atomic holder is used because the lambda below cannot assign a
        // local variable.
        AtomicBoolean headerAdded = new AtomicBoolean();
        for (ModuleVersion v : mc.getVersions()) {
          v.sections.stream().filter(s -> s.section.toLowerCase().contains("release note"))
              .forEach(s -> {
                if (headerAdded.compareAndSet(false, true)) {
                  lines.add("## " + mc.name);
                }
                lines.addAll(s.lines);
              });
        }
      }
    }

    notes = lines.stream().collect(Collectors.joining("\n"));
  }
}
