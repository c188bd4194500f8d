/*
 * Renders a configuration Schema as nested Markdown sections. Each public property gets its own
 * block of name, type, description, default value and allowed values. Properties and child nodes
 * are grouped by category, and uncategorized ones go into "Misc". Child nodes are rendered by
 * calling markdownSchema again, inside a block quote, with their cardinality in the title.
 */
package com.dorsavia.psrv.util.docgen;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyOption;
import com.dorsavia.fmk2.util.cfg.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.blockQuote;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.col;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.header;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.md;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.optionalHeader;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.table;

public class SchemaDocGen {

	private SchemaDocGen () {
	}

	/**
	 * Returns "" when the schema has no properties, even if it has child nodes. Otherwise the
	 * title takes `depth` and the property sections start one level deeper.
	 */
	public static String markdownSchema(int depth, String propertiesTitle, Schema schema, boolean withCategories, boolean blockQuoteProperties) {
		if (schema.getProperties().isEmpty()) { return ""; }
		String markdownProperties = markdownProperties(depth + 1, schema, withCategories);
		return md(
				header(depth, propertiesTitle),
				schema.getDocumentation(),
				blockQuoteProperties ? blockQuote(markdownProperties) : markdownProperties
		);
	}

	public static String markdownSchema(Schema schema, int depth, boolean withCategories) {
		return markdownSchema(depth, "Properties", schema, withCategories, false);
	}

	private static String markdownProperties(int depth, Schema schema, boolean withCategories) {
		// With categories, the category headers use `depth` and the items go one level below. For
		// example, depth 3 gives category headers at level 3 and property headers at level 4.
		final int propertyDepth = withCategories ? depth + 1 : depth;
		// LinkedHashMap keeps categories in first-seen order, and properties are added before
		// nodes. A category holding only nodes therefore comes after every category that has a
		// property.
		Map<String, List<String>> categoryContentsByName = new LinkedHashMap<>();
		for (Property<?> pty : schema.getProperties()) {
			// Private properties are left out of the documentation entirely.
			if (pty.isPrivate()) { continue; }
			categoryContentsByName.computeIfAbsent(Optional.ofNullable(pty.getCategory()).orElse("Misc"), __ -> new ArrayList<>())
					.add(markdownProperty(propertyDepth, pty));
		}
		for (Schema node : schema.getNodes()) {
			// Nested schemas are rendered without category headers and inside a block quote. A
			// node labelled "Servers" with cardinality 1 to 5 gets the title "Servers (1-5)".
			categoryContentsByName.computeIfAbsent(Optional.ofNullable(node.getCategory()).orElse("Misc"), __ -> new ArrayList<>())
					.add(markdownSchema(propertyDepth, getLabel(node) + " (" + node.getMinCardinality() + "-" + node.getMaxCardinality() + ")", node, false, true));
		}
		List<String> contents = new ArrayList<>();
		for (Map.Entry<String, List<String>> categoryContents : categoryContentsByName.entrySet()) {
			if (withCategories) {
				contents.add(header(depth, categoryContents.getKey()));
			}
			// Entries within one category are separated by a `<br/>` line.
			contents.add(String.join("\n<br/>\n\n", categoryContents.getValue().toArray(new String[0])));
		}
		return md(contents.toArray(new String[0]));
	}

	/**
	 * The label is chosen in order: plural label, then singular label, then the node name.
	 */
	private static String getLabel(Schema node) {
		String label = node.getLabelPlural();
		if (label == null) { label = node.getLabel(); }
		if (label == null) { label = node.getName(); }
		return label;
	}

	private static String markdownProperty(int depth, Property<?> pty) {
		// A null or empty default is shown as `<empty>` in the code block. When there are no
		// options, null is passed in place of the "Possible values" section.
		return md(header(depth, Optional.ofNullable(pty.getLabel()).orElse(pty.getName()) + (pty.isDeprecated() ? " (DEPRECATED)" : "")),
				"**Name:** `" + pty.getName() + "`",
				"**Type:** " + pty.getType(),
				optionalHeader(depth + 1, "Description", pty.getDocumentation()),
				header(depth + 1, "Default value"),
				"```\n" + (Optional.ofNullable(pty.getDefaultValue()).filter(s -> !s.isEmpty()).orElse("<empty>")) + "\n```",
				pty.getOptions().length == 0 ? null :
						md(header(depth + 1, "Possible values"),
								markdownPossibleValues(pty.getOptions() ))
		);
	}

	private static String markdownPossibleValues(PropertyOption[] options) {
		return table(Arrays.asList(options),
				col("Value", PropertyOption::getValue),
				col("Description", PropertyOption::getDescription)
		);
	}

}
