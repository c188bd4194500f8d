/*
 * A named list of changelog lines, kept in the order added, with duplicates kept.
 */
package com.dorsavia.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Section {

	public final List<String> lines;
	public final String section;

	public Section(String section) {
		this(section, new ArrayList<>());
	}

    @JsonCreator
	public Section(@JsonProperty("section") String section, @JsonProperty("lines") List<String> lines) {
		this.section = section;
		this.lines = lines;
	}

	public void addLine(String line) {
		lines.add(line);
	}

}
