/*
 * Writes each package's folder "packages/<sanitized id>/". Its "index.md" lists the main
 * processes, the plugin modules and the install schema, and a ".pages" file gives the navigation
 * for that folder. Plugins here are the module instances of every non-main process, excluding
 * those whose targets are all "htPlugin" types. The page and the nav use the same filter, so they
 * list the same modules. The class also renders a package overview table and the shared adapter
 * page at `PATH_TO_ADAPTER`.
 */
package com.dorsavia.psrv.util.docgen;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.col;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.header;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.md;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.navLink;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.navSection;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.optionalContent;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.pages;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.relativeMdLink;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.sanitizeFilename;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.table;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.write;
import static com.dorsavia.psrv.util.docgen.ProcessDocGen.isMainProcess;
import static com.dorsavia.psrv.util.docgen.SchemaDocGen.markdownSchema;

public class PackageDocGen {
    private static final Log log = Logging.get(PackageDocGen.class);

    private PackageDocGen() {}

    // Paths functions
    public static final String PATH_TO_ADAPTER = "plugins/Adapter.md";

    public static String getPathToPackageFolder(VersionedPackage pkg) {
        return "packages/" + sanitizeFilename(pkg.getPackageId());
    }

    public static String getPathToPackageIndex(VersionedPackage pkg) {
        return getPathToPackageFolder(pkg) + "/index.md";
    }

    public static String packageLink(DocGenContext ctx, VersionedPackage pkg) {
        return relativeMdLink(ctx, getPackageNameWithInfo(pkg), getPathToPackageIndex(pkg));
    }

    public static String getPackageNameWithInfo(VersionedPackage pkg) {
        return pkg.getName() + (pkg.isDeprecated() ? " (DEPRECATED)" : "");
    }

    private static String markdownPackage(DocGenContext ctx, VersionedPackage pkg) {
        List<Process> mainProcesses = pkg.getProcesses().stream().filter(ProcessDocGen::isMainProcess).collect(Collectors.toList());
        // Each non-main process contributes all its module instances. HtPlugin-only ones are
        // removed because they get no link.
        List<RepoInstance> plugins = pkg.getProcesses().stream().filter(p -> !isMainProcess(p)).flatMap(p -> pkg.getModuleInstances(ctx.getDist(), p.getId()).stream()).filter(m -> !ModuleDocGen.isHtPlugin(m)).collect(Collectors.toList());
        Schema installSchema = pkg.getInstallSchema();
        return md(
                header(1, getPackageNameWithInfo(pkg)),
                "**Version:** " + pkg.getVersion(),
                optionalContent("**Category:** ", pkg.getCategory()),
                pkg.getDescription(),
                mainProcesses.isEmpty() ? null : md(
                        header(2, "Processes"),
                        ProcessDocGen.markdownMainProcessesTable(ctx, mainProcesses, false)
                ),
                plugins.isEmpty() ? null : md(
                        header(2, "Plugins"),
                        ModuleDocGen.markdownModuleTable(ctx, plugins, true, false)
                ),
                installSchema == null ? null : markdownSchema(2, "Installation properties", installSchema, true, false)
        );
    }

    public static void writePackage(DocGenContext ctx, VersionedPackage pkg) throws IOException {
        log.info("Writing package: " + pkg.getName() + " to: " + getPathToPackageFolder(pkg));
        // The index is written first, then ".pages". Each `write` sets its own current path, so at
        // "packages/id/.pages" the nav links get the prefix "../..".
        write(ctx, () -> markdownPackage(ctx, pkg), getPathToPackageIndex(pkg));
        write(ctx, () -> {
            List<String> nav = new ArrayList<>();
            List<String> mainProcessLinks = pkg.getProcesses().stream().filter(ProcessDocGen::isMainProcess)
                    .map(p -> navLink(ctx, ProcessDocGen.getDefaultProcessName(ctx, p), ProcessDocGen.getPathToMainProcessHtmlIndex(ctx, p)))
                    .collect(Collectors.toList());
            // A section is added only when it has entries. `pages` then puts "index.md" first and
            // "..." last.
            if (!mainProcessLinks.isEmpty()) nav.add(navSection("Processes", mainProcessLinks));
            List<String> pluginLinks = pkg.getProcesses().stream().filter(p -> !isMainProcess(p))
                    .flatMap(p -> pkg.getModuleInstances(ctx.getDist(), p.getId()).stream())
                    .filter(m -> !ModuleDocGen.isHtPlugin(m))
                    .map(m -> navLink(ctx, ModuleDocGen.getModuleLabel(m), ModuleDocGen.getPathToModuleHtmlIndex(ctx, m)))
                    .collect(Collectors.toList());
            if (!pluginLinks.isEmpty()) nav.add(navSection("Plugins", pluginLinks));
            return pages(getPackageNameWithInfo(pkg), nav, true, true);
        }, getPathToPackageFolder(pkg) + "/.pages");
    }

    public static String markdownPackageTable(DocGenContext ctx, Collection<VersionedPackage> packages) {
        // Rows follow the collection's iteration order, unsorted. Null categories or descriptions
        // become empty cells.
        return table(
                packages,
                col("Name", p -> packageLink(ctx, p)),
                col("Version", VersionedPackage::getVersion),
                col("Category", VersionedPackage::getCategory),
                col("Description", VersionedPackage::getDescription)
        );
    }

    public static void writeAdapterConfig(DocGenContext ctx, ProcessServer psrv) throws IOException {
        // The adapter schema is taken from the version of "com.dorsavia.fmk2-imc" locked in the
        // distribution being documented.
        VersionedModule adapterModule = psrv.getRepository().modules().getModule("com.dorsavia.fmk2-imc", "imc2-imc-adapter", ctx.getDist().getLockedVersion("com.dorsavia.fmk2-imc"));
        // Written to `PATH_TO_ADAPTER`, the target of the adapter links on module pages.
        write(ctx, () -> md(
                header(1, "Adapter"),
                markdownSchema(adapterModule.getSchema(), 2, true)
        ), PATH_TO_ADAPTER);
    }
}
