/*
 * Reads MoinMoin-style changelogs: "== Version x ==" lines mark versions, and inside one "=== "
 * lines open sections, "@date: " and "@jira" lines set metadata, blank and "@revision" lines are
 * skipped and other lines become entries.
 */
package com.dorsavia.changes.parser;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Comparator;

public class MoinParser extends AbstractChangesParser {
    private static final Log log = Logging.get(MoinParser.class);

    public MoinParser(Comparator<String> versionComparator, String name, String rev, String prev) {
        super(versionComparator, name, rev, prev);
    }

    @Override
    protected void parseLine(String line) {
        line = line.trim();

        if (line.isEmpty() || line.startsWith("@revision")) {
            if (log.isDebugEnabled()) log.debug("Ignore line: %s", line);
            return;
        }

        if (line.startsWith("@date: ")) {
            changes.date(line.substring("@date: ".length()).trim());
            return;
        }

        if (line.startsWith("@jira")) {
            // Math.min keeps a bare "@jira" from running past the end; "@jira ABC-1" gives ABC-1,
            // a bare one adds nothing.
            String issue = line.substring(Math.min("@jira".length() + 1, line.length())).trim();
            if (!issue.isEmpty()) changes.issue(issue);
            return;
        }

        if (line.startsWith("=== ")) {
            // "=== Fixes ===" gives "Fixes"; such lines never reach readVersion's test, as their
            // third character is '=' not a space.
            changes.section(line.replaceAll("===(.*?)==+", "$1").trim());
            return;
        }

        changes.addLine(line);
    }

    @Override
    protected String readVersion(String line) {
        line = line.trim();
        if (line.startsWith("== ") && line.endsWith("=="))
            return line.replaceAll("== (?:Version )?(.*)==", "$1").trim();
        return null;
    }
}
