/*
 * Reads Markdown changelogs: "# " lines are version headers, and inside a version "## " lines open
 * sections, ">@date " and ">@issues " lines set metadata, ">@author" lines are dropped and other
 * non-blank lines become entries.
 */
package com.dorsavia.changes.parser;

import java.util.Comparator;

public class MDParser extends AbstractChangesParser {
    public MDParser(Comparator<String> versionComparator, String name, String rev, String prev) {
        super(versionComparator, name, rev, prev);
    }

    @Override
    protected void parseLine(String line) {
        line = line.trim();

        if (line.isEmpty()) return;

        if (line.startsWith(">@author"))
            return;

        if (line.startsWith(">@date ")) {
            // Adding one skips the leading '>' too, so ">@date x" yields "x".
            changes.date(line.substring("@date ".length() + 1).trim());
            return;
        }

        if (line.startsWith(">@issues ")) {
            // Cutting at the length of "@issues " leaves the space in front, so the split yields
            // an empty first token that the check drops; ">@issues A-1, B-2" gives A-1 and B-2.
            for (String s : line.substring("@issues ".length()).split("[\\s,]+")) {
                if (!s.isEmpty())
                    changes.issue(s);
            }
            return;
        }

        if (line.startsWith("## ")) {
            changes.section(line.substring(3).trim());
            return;
        }

        changes.addLine(line);
    }

    @Override
    protected String readVersion(String line) {
        if (line.startsWith("# "))
            return line.substring(2).trim();
        return null;
    }
}
