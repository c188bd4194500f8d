/*
 * Renders one Markdown page per module instance: its label, module name and version, package link,
 * description, the plugins it accepts, the modules it can plug into, and its schema. The page
 * location depends on whether the instance's container process is a main process. If so, the page
 * goes in that process's folder; otherwise it goes in the shared "plugins/" folder with the
 * package id appended. Plugin and target sets come from `TargetUtil`: `canTarget` gives the
 * possible ones and `shouldTarget` the default ones. In tables, instances whose targets are all
 * "htPlugin" types appear as plain labels rather than links.
 */
package com.dorsavia.psrv.util.docgen;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.ModuleTarget;
import com.dorsavia.psrv.repo.CompositeInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.TargetUtil;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.col;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.header;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.md;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.optionalCol;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.relativeMdLink;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.table;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.write;

public class ModuleDocGen {

    private static final Log log = Logging.get(ModuleDocGen.class);

    private ModuleDocGen() {}

    /**
     * Main-process modules go to "<process folder>/<label><ext>". Others go to
     * "plugins/<label>-<packageId><ext>", so plugins with the same label from different packages
     * get different names. For example, label "Http In" in package "a.b" gives
     * "plugins/Http_In-a.b.md".
     */
    private static String getPathToModule(DocGenContext ctx, RepoInstance moduleInstance, String ext) {
        VersionedPackage pkg = ctx.getDist().getPackage(moduleInstance.getPackageId());
        Process process = pkg.getProcess(moduleInstance.getContainerId());
        if (ProcessDocGen.isMainProcess(process)) {
            return ProcessDocGen.getPathToMainProcessFolder(ctx, process) + "/" + MarkdownGenUtil.sanitizeFilename(getModuleLabel(moduleInstance)) + ext;
        }
        return "plugins/" + MarkdownGenUtil.sanitizeFilename(getModuleLabel(moduleInstance) + "-" + moduleInstance.getPackageId()) + ext;
    }

    public static String getPathToModule(DocGenContext ctx, RepoInstance moduleInstance) {
        return getPathToModule(ctx, moduleInstance, ".md");
    }

    public static String getPathToModuleHtmlIndex(DocGenContext ctx, RepoInstance moduleInstance) {
        // Same location with ".html", used for nav links in ".pages" files.
        return getPathToModule(ctx, moduleInstance, ".html");
    }

    public static String moduleLink(DocGenContext ctx, RepoInstance moduleInstance) {
        // Instances whose targets are all "htPlugin" types get their label as plain text instead
        // of a link.
        if (isHtPlugin(moduleInstance)) return getModuleLabel(moduleInstance);
        return relativeMdLink(ctx, getModuleLabel(moduleInstance), getPathToModule(ctx, moduleInstance));
    }

    /**
     * Plugins are those in `allPlugins` that can target this instance. Targets are the non-plugin
     * instances this one can target. The default sets use `shouldTarget` on the same inputs.
     */
    private static String markdownModule(DocGenContext ctx, RepoInstance moduleInstance, List<RepoInstance> allModuleInstances, List<RepoInstance> allPlugins) {
        Set<RepoInstance> possiblePlugins = getPossiblePlugins(allPlugins, moduleInstance);
        Set<RepoInstance> possiblePluginTargets = getPossiblePluginTargets(allModuleInstances, moduleInstance);
        Set<RepoInstance> defaultPlugins = getDefaultPlugins(allPlugins, moduleInstance);
        Set<RepoInstance> defaultPluginTargets = getDefaultPluginTargets(allModuleInstances, moduleInstance);
        return md(
                header(1, getModuleLabel(moduleInstance)),
                "**Module:** " + moduleInstance.getModule().getName(),
                "**Version:** " + moduleInstance.getModule().getVersion(),
                "**Package:** " + PackageDocGen.packageLink(ctx, ctx.getDist().getPackage(moduleInstance.getPackageId())),
                moduleInstance.getPackagingInfo().getDescription(),
                (moduleInstance.getAdapter() == null && possiblePlugins.isEmpty()) ? null : md(
                        header(2, "Plugins"),
                        "*The \"" + getModuleLabel(moduleInstance) + "\" module accepts the following plugins. They may provide additional configuration to the process.*",
                        moduleInstance.getAdapter() == null ? null : relativeMdLink(ctx, "Adapter", PackageDocGen.PATH_TO_ADAPTER),
                        possiblePlugins.isEmpty() ? null : markdownModuleTable(ctx, possiblePlugins, defaultPlugins, true, true)
                ),
                possiblePluginTargets.isEmpty() ? null : md(
                        header(2, "Targets"),
                        "*The \"" + getModuleLabel(moduleInstance) + "\" plugin can be plugged in the following modules.*",
                        markdownModuleTable(ctx, possiblePluginTargets, defaultPluginTargets, false, true)
                ),
                SchemaDocGen.markdownSchema(moduleInstance.getSchema(), 2, true)
        );
    }

    public static void writeModule(DocGenContext ctx, RepoInstance moduleInstance, List<RepoInstance> allModuleInstances, List<RepoInstance> allPlugins) throws IOException {
        log.info("Writing module: " + getModuleLabel(moduleInstance) + " to: " + getPathToModule(ctx, moduleInstance));
        // Content is built lazily inside `write`, after the context holds this page's path, so
        // package and module links resolve from the module page.
        write(ctx, () -> markdownModule(ctx, moduleInstance, allModuleInstances, allPlugins), getPathToModule(ctx, moduleInstance));
    }

    /**
     * Rows are sorted by label. Configurable shows "No" when not configurable. It shows "Not in
     * target" when the check flag is set and the instance is configurable but not in its target;
     * otherwise it shows "Yes". The "Plugged by default" column is left out when the default
     * collection is null.
     */
    public static String markdownModuleTable(DocGenContext ctx, Collection<RepoInstance> modules, Collection<RepoInstance> modulesPluggedByDefault, boolean checkNotConfigurableInTarget, boolean displayPackageColumn) {
        return table(
                modules.stream()
                        .sorted(Comparator.comparing(ModuleDocGen::getModuleLabel))
                        .collect(Collectors.toList()),
                col("Name", p -> moduleLink(ctx, p)),
                col("Version", p -> p.getModule().getVersion()),
                optionalCol(displayPackageColumn, "Package", p -> PackageDocGen.packageLink(ctx, ctx.getDist().getPackage(p.getPackageId()))),
                col("Configurable", p -> p.isConfigurable() ? (checkNotConfigurableInTarget && !p.isConfigurableInTarget() ? "Not in target" : "Yes") : "No"),
                modulesPluggedByDefault == null ? null : col("Plugged by default", p -> modulesPluggedByDefault.contains(p) ? "Yes" : "No")
        );
    }

    /**
     * Leaves out the "Plugged by default" column.
     */
    public static String markdownModuleTable(DocGenContext ctx, Collection<RepoInstance> modules, boolean checkNotConfigurableInTarget, boolean displayPackageColumn) {
        return markdownModuleTable(ctx, modules, null, checkNotConfigurableInTarget, displayPackageColumn);
    }

    public static String getModuleLabel(RepoInstance instance) {
        // The label falls back from the packaging label, to the module label, to the module name.
        String label = instance.getPackagingInfo().getLabel();
        if (label == null) label = instance.getModule().getLabel();
        if (label == null) label = instance.getModule().getName();
        return label;
    }

    private static Set<RepoInstance> getPossiblePluginTargets(List<RepoInstance> moduleInstances, CompositeInstance plugin) {
        // Plugins are excluded as targets. `LinkedHashSet` keeps input order and drops duplicates.
        return moduleInstances.stream()
                .filter(i -> !i.isPlugin())
                .filter(i -> TargetUtil.canTarget(plugin, i))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Set<RepoInstance> getDefaultPluginTargets(List<RepoInstance> moduleInstances, CompositeInstance plugin) {
        return moduleInstances.stream()
                .filter(i -> !i.isPlugin())
                .filter(i -> TargetUtil.shouldTarget(plugin, i, false))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Set<RepoInstance> getPossiblePlugins(List<RepoInstance> plugins, CompositeInstance instance) {
        // Every entry of `plugins` is checked against the instance with `canTarget`.
        return plugins.stream().filter(plugin -> TargetUtil.canTarget(plugin, instance)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Set<RepoInstance> getDefaultPlugins(List<RepoInstance> plugins, CompositeInstance instance) {
        return plugins.stream().filter(plugin -> TargetUtil.shouldTarget(plugin, instance, false)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static boolean isHtPlugin(CompositeInstance plugin) {
        Collection<ModuleTarget> targets = plugin.getTargets();
        // An instance with no targets is not counted, and one target of a different type is enough
        // to make this false.
        return !targets.isEmpty() && targets.stream().allMatch(t -> t.getType().startsWith("htPlugin"));
    }

}
