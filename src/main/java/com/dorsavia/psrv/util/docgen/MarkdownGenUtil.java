/*
 * Static helpers that build Markdown fragments, tables, links and ".pages" navigation text, and
 * write generated files under the context's output folder. `write` stores the target path in the
 * context before calling the content supplier, so every relative link built inside the supplier is
 * resolved from that file. It clears the path again once the file is written.
 */
package com.dorsavia.psrv.util.docgen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MarkdownGenUtil {

    public static final String YAML_FRONT_MATTER_HIDE_TOC = "---\nhide:\n  - toc\n---";

    private MarkdownGenUtil() {}

    /**
     * Null and empty parts are skipped, so callers pass null to leave a section out. If every part
     * is null, the result is "".
     */
    public static String md(String... contents) {
        return Arrays.stream(contents)
                .filter(Objects::nonNull)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining("\n\n"));
    }

    public static String optionalContent(String prefix, String optionalSuffix) {
        // A missing suffix is returned unchanged (null or ""), so `md` drops the whole line,
        // prefix included.
        if (optionalSuffix == null || optionalSuffix.isEmpty()) return optionalSuffix;
        return prefix + optionalSuffix;
    }

    public static String blockQuote(String content) {
        if (content == null) return null;
        // Every line is quoted, for example "a\nb" becomes "> a\n> b".
        return "> " + content.replace("\n", "\n> ");
    }

    public static String header(int depth, String title) {
        return repeat("#", depth) + " " + title;
    }

    public static String optionalHeader(int depth, String title, String content) {
        if (content == null || content.isEmpty()) return content;
        return md(repeat("#", depth) + " " + title, content);
    }

    private static String repeat(String str, int times) {
        // This builds `times` NUL characters and swaps each one for `str`, so ("#", 3) gives
        // "###". A depth of 0 gives "", and a negative count throws.
        return new String(new char[times]).replace("\0", str);
    }

    @SafeVarargs
    public static <T> String table(Iterable<T> rows, SimpleEntry<String, Function<T, String>>... columns) {
        // Null entries from disabled `optionalCol` calls are removed first, so the header,
        // separator and row cell counts always match.
        List<SimpleEntry<String, Function<T, String>>> filteredColumns = Arrays.stream(columns)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        StringBuilder table = new StringBuilder();
        table.append(filteredColumns.stream().map(SimpleEntry::getKey).collect(Collectors.joining(" | "))).append("\n");
        String[] separators = new String[filteredColumns.size()];
        // The separator row has one "-" per column, so three columns give "- | - | -".
        Arrays.fill(separators, "-");
        table.append(String.join(" | ", separators)).append("\n");
        for (T r : rows) {
            // Null cell values become empty cells, and newlines become "<br>" so each row stays on
            // one Markdown line.
            table.append(String.join(" | ", filteredColumns.stream()
                    .map(SimpleEntry::getValue)
                    .map(e -> e.apply(r))
                    .map(val -> val == null ? "" : val.replace("\n", "<br>"))
                    .toArray(String[]::new))).append("\n");
        }
        // A trailing blank line ends the table before any following content.
        return table.append("\n").toString();
    }

    public static <T> SimpleEntry<String, Function<T, String>> col(String header, Function<T, String> valueExtractor) {
        return new SimpleEntry<>(header, valueExtractor);
    }

    public static <T> SimpleEntry<String, Function<T, String>> optionalCol(boolean enabled, String header, Function<T, String> valueExtractor) {
        // The null returned when disabled is dropped by `table`.
        return enabled ? col(header, valueExtractor) : null;
    }

    public static String relativeMdLink(DocGenContext ctx, String label, String to) {
        return "[" + label + "](" + getRelativeLink(ctx, to) + ")";
   }

    public static String getRelativeLink(DocGenContext ctx, String to) {
        // The "../" prefix for the current file is joined to the target, and backslash separators
        // are normalised. For example, writing "packages/x/index.md" and linking
        // "plugins/Adapter.md" gives "../../plugins/Adapter.md".
        return Paths.get(ctx.getRelativePathToDocDir(), to).toString().replace("\\","/");
    }

    public static void write(DocGenContext ctx, Supplier<String> contentsSupplier, String path) throws IOException {
        // The path must be set before `contentsSupplier.get()` runs, because the supplier builds
        // relative links from it.
        ctx.setCurrentFilePath(path);
        Path finalPath = Paths.get(ctx.getOutputDocDir(), path);
        // Missing parent folders are created before the file is written.
        mkdir(finalPath.getParent());
        Files.write(finalPath, contentsSupplier.get().getBytes(StandardCharsets.UTF_8));
        ctx.setCurrentFilePath("");
    }

    private static void mkdir(String first, String... more) {
        Path path = Paths.get(first, more);
        path.toFile().mkdirs();
    }

    private static void mkdir(Path first, String... more) {
        mkdir(first.toString(), more);
    }

    public static String sanitizeFilename(String inputName) {
         // Any character outside letters, digits, '-', '_' and '.' becomes '_', so "My Module"
         // becomes "My_Module".
         return inputName.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }

    /**
     * Builds a ".pages" file whose nav lists "index.md" first (if requested), then the given
     * items, then "..." (if requested). For example, title "P" with no items and both flags set
     * gives "title: P\nnav:\n    - index.md\n    - ...". With no items at all, only "nav:" is
     * written.
     */
    public static String pages(String title, Collection<String> nav, boolean addIndex, boolean addRemainingItemsInFolder) {
        StringBuilder pages = new StringBuilder();
        if (title != null) pages.append("title: ").append(title).append("\n");
        List<String> navItems = new ArrayList<>();
        if (addIndex) navItems.add("index.md");
        if (nav != null) navItems.addAll(nav);
        if (addRemainingItemsInFolder) navItems.add("...");
        pages.append("nav:");
        if (!navItems.isEmpty()) pages.append("\n    - ").append(String.join("\n    - ", navItems));
        return pages.toString();
    }

    public static String pages(String title) {
        return "title: " + title + "\n";
    }

    public static String navLink(DocGenContext ctx, String title, String url) {
        // The URL is made relative to the file currently being written and quoted after the title.
        return title + ": \"" + getRelativeLink(ctx, url) + "\"";
    }

    public static String navSection(String title, Collection<String> contents) {
        StringBuilder section = new StringBuilder();
        section.append(title).append(":\n");
        // Entries are indented eight spaces, deeper than the four used by `pages`, so they nest
        // under the section title. An empty collection leaves just "title:".
        if (!contents.isEmpty()) section.append("        - ").append(String.join("\n        - ", contents));
        return section.toString();
    }
}
