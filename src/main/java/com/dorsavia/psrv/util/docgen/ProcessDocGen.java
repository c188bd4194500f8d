/*
 * Builds Markdown pages and tables that document processes from a distribution. Every path, link
 * and heading starts from getDefaultProcessName, which swaps the `${install.imsId}` placeholder
 * for a default taken from the package's install schema. The folder name therefore changes if that
 * default changes. writeMainProcess writes a process's index.md and a .pages file into its folder,
 * and markdownMainProcessesTable links back to those pages.
 */
package com.dorsavia.psrv.util.docgen;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.col;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.header;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.md;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.optionalCol;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.optionalHeader;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.pages;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.table;
import static com.dorsavia.psrv.util.docgen.MarkdownGenUtil.write;

public class ProcessDocGen {

	private static final Log log = Logging.get(ProcessDocGen.class);

	private ProcessDocGen () {
	}

	/**
	 * The package id is added to the name, so two packages whose processes resolve to the same
	 * name still get separate folders. For example, name "crm Loader" and package id 42 give
	 * "processes/" plus the sanitized form of "crm Loader-42".
	 */
	public static String getPathToMainProcessFolder(DocGenContext ctx, com.dorsavia.psrv.repo.Process process) {
		return "processes/" + MarkdownGenUtil.sanitizeFilename(getDefaultProcessName(ctx, process) + "-" + process.getPackageId());
	}

	public static String getPathToMainProcessIndex(DocGenContext ctx, com.dorsavia.psrv.repo.Process process) {
		return getPathToMainProcessFolder(ctx, process) + "/index.md";
	}

	public static String getPathToMainProcessHtmlIndex(DocGenContext ctx, com.dorsavia.psrv.repo.Process process) {
		return getPathToMainProcessFolder(ctx, process) + "/index.html";
	}

	/**
	 * The link text is the resolved process name and the target is the index.md path, made
	 * relative through ctx.
	 */
	public static String mainProcessLink(DocGenContext ctx, com.dorsavia.psrv.repo.Process process) {
		return MarkdownGenUtil.relativeMdLink(ctx, getDefaultProcessName(ctx, process), getPathToMainProcessIndex(ctx, process));
	}

	/**
	 * Only container and task types count as main processes.
	 */
	public static boolean isMainProcess(com.dorsavia.psrv.repo.Process process) {
		return process.getType().isContainer() || process.getType().isTask();
	}

	public static String getDefaultProcessName(DocGenContext ctx, com.dorsavia.psrv.repo.Process process) {
		VersionedPackage pkg = ctx.getDist().getPackage(process.getPackageId());
		// The fallback to the package name is used when there is no install schema, when no
		// property is named "imsId", or when that property's default value is null.
		String defaultImsId = Optional.ofNullable(pkg.getInstallSchema())
				.map(Schema::getProperties)
				.flatMap(props -> props.stream().filter(p -> "imsId".equals(p.getName())).findFirst())
				.map(Property::getDefaultValue)
				.orElse(pkg.getName());
		// String.replace swaps every occurrence of the exact placeholder; any other `${...}` text
		// stays as written.
		return process.getName().replace("${install.imsId}", defaultImsId);
	}

	public static String toDisplayInstanceType(ProcessType type) {
		// The two template types are shown without the template wording. For example,
		// TASK_CONTAINER_TEMPLATE shows as "TASK", and every other type shows its enum name.
		switch (type) {
			case TASK_CONTAINER_TEMPLATE:
				return "TASK";
			case CONTAINER_TEMPLATE:
				return "CONTAINER";
			default:
				return type.name();
		}
	}

	public static String markdownProcess(DocGenContext ctx, com.dorsavia.psrv.repo.Process process, VersionedPackage pkg) {
		// The package description section is optional. The module list is limited to this
		// process's module instances in the package.
		return md(
				header(1, getDefaultProcessName(ctx, process)),
				"**Type:** " + toDisplayInstanceType(process.getType()),
				"**Package:** " + PackageDocGen.packageLink(ctx, pkg),
				optionalHeader(2, "Package description", pkg.getDescription()),
				header(2, "Modules"),
				ModuleDocGen.markdownModuleTable(ctx, pkg.getModuleInstances(ctx.getDist(), process.getId()), false, false)
		);
	}

	public static void writeMainProcess(DocGenContext ctx, com.dorsavia.psrv.repo.Process process, VersionedPackage pkg) throws IOException {
		String processName = getDefaultProcessName(ctx, process);
		log.info("Writing main process: " + processName + " to: " + getPathToMainProcessFolder(ctx, process));
		// Content is passed as a supplier to write. The index page is written first, then the
		// .pages file titled with the same resolved name.
		write(ctx, () -> markdownProcess(ctx, process, pkg), getPathToMainProcessIndex(ctx, process));
		write(ctx, () -> pages(processName), getPathToMainProcessFolder(ctx, process) + "/.pages");
	}

	public static String markdownMainProcessesTable(DocGenContext ctx, Collection<com.dorsavia.psrv.repo.Process> processes, boolean displayPackageInfo) {
		Distribution dist = ctx.getDist();
		// The Modules cell joins module links with "<br>" so each module sits on its own line
		// inside one table cell. The two package columns appear only when displayPackageInfo is
		// true.
		return table(processes,
				col("Type", (p) -> toDisplayInstanceType(p.getType())),
				col("Name", (p) -> mainProcessLink(ctx, p)),
				col("Modules", (p) -> dist.getPackage(p.getPackageId()).getModuleInstances(dist, p.getId()).stream().map((m) -> ModuleDocGen.moduleLink(ctx, m)).collect(Collectors.joining("<br>"))),
				optionalCol(displayPackageInfo, "Package", p -> PackageDocGen.packageLink(ctx, dist.getPackage(p.getPackageId()))),
				optionalCol(displayPackageInfo, "Package description", p -> dist.getPackage(p.getPackageId()).getDescription())
		);
	}

}
