/*
 * Collects one module's changelog as it is read. startVersion opens a new ModuleVersion, and later
 * section, addLine and date calls go to the latest one. If none was started, they go to a version
 * named "???". Issue ids are gathered in one set across all versions. Jackson annotations map the
 * fields and the edit link to JSON.
 */
package com.dorsavia.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModuleChanges {

    public final String name;
    private final List<ModuleVersion> versions;
    private final Set<String> issues;
    private ModuleVersion current;
    private String link;

    public ModuleChanges(String name) {
        this(name, new ArrayList<>(), new HashSet<>());
    }

    @JsonCreator
    public ModuleChanges(@JsonProperty("name") String name, @JsonProperty("versions") List<ModuleVersion> versions, @JsonProperty("issues") Set<String> issues) {
        this.name = name;
        this.versions = versions;
        this.issues = issues;
    }

	public void startVersion(String newVersion) {
		current = new ModuleVersion(newVersion);
		// Versions keep the order they were started in. Starting the same version string twice
		// adds a second entry.
		versions.add(current);
	}

	public void section(String section) {
		currentVersion().section(section);
	}

	@JsonIgnore
	public boolean isEmpty() {
		// Counts only versions, so issues or an edit link alone still leave this empty.
		return versions.isEmpty();
	}

    public Collection<ModuleVersion> getVersions() {
        return versions;
    }

    public Collection<String> getIssues() {
        return issues;
    }

	public void addLine(String line) {
		currentVersion().addLine(line);
	}

	private ModuleVersion currentVersion() {
		if (current == null) {
			startVersion("???");
		}
		return current;
	}

	public void date(String date) {
		currentVersion().setDate(date);
	}

	public void issue(String issueId) {
		// Repeated ids collapse when the set is a HashSet, as with the one-argument constructor.
		issues.add(issueId);
	}

    public void setEditLink(String link) {
        this.link = link;
    }

    @JsonProperty
    public String getEditLink() {
        return link;
    }
}
