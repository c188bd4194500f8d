/*
 * Holds one version's changelog, split into named sections of lines. section() switches to an
 * existing section with the same name or appends a new one. addLine writes to the current section
 * and opens "Misc" when none has been chosen.
 */
package com.dorsavia.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ModuleVersion {
    public final String rev;
    public final List<Section> sections;
    private Section current;
    private String date;

    public ModuleVersion(String newVersion) {
        // The date stays null until setDate is called.
        this(newVersion, null, new ArrayList<>());
    }

    @JsonCreator
    public ModuleVersion(@JsonProperty("rev")String newVersion, @JsonProperty("date") String date, @JsonProperty("sections")List<Section> sections) {
        this.rev = newVersion;
        this.date = date;
        this.sections = sections;
    }

    public Section section(String section) {
        // Names are matched exactly with equals, so "Fixed" and "fixed" are separate. Going back
        // to "Added" after "Fixed" reuses the first "Added" section rather than adding another.
        Optional<Section> exists = sections.stream().filter(s -> section.equals(s.section)).findFirst();
        if (exists.isPresent()) {
            current = exists.get();
        } else {
            current = new Section(section);
            sections.add(current);
        }
        return current;
    }

    public void addLine(String line) {
        getCurrent().addLine(line);
    }

    /**
     * After construction, including from JSON, current is null, so the first addLine without a
     * section() call goes to "Misc".
     */
    private Section getCurrent() {
        if (current == null) {
            section("Misc");
        }
        return current;
    }

	public void setDate(String date) {
		this.date = date;
	}

    public String getDate() {
	    return date;
    }
}
