/*
 * Command-line tool that parses its options into a Config, opens a process server through
 * CmdUtil.makePsrv, loads the chosen distribution version and writes Markdown pages under docDir.
 * The adapter configuration page is written first. A first pass gathers every module instance of
 * the packages that pass the customer filter, leaving out HtPlugin modules, and picks the plugins
 * from them. The second pass writes a page for each package, for each of its main processes and
 * for each of its modules, and every module page receives those full lists. Sorted index pages for
 * processes, plugins and packages are written last.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.fmk2.util.cfg.argparse.ArgParser;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.DerivedFromModule;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.util.docgen.DocGenContext;
import com.dorsavia.psrv.util.docgen.MarkdownGenUtil;
import com.dorsavia.psrv.util.docgen.ModuleDocGen;
import com.dorsavia.psrv.util.docgen.PackageDocGen;
import com.dorsavia.psrv.util.docgen.ProcessDocGen;
import com.dorsavia.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class GenMarkdownDocCmd
{
  static private final Log log = Logging.get(GenMarkdownDocCmd.class);

  static private final String USAGE = StringUtils.join("\n", new String[]{
    "This tool generates Markdown documentation for a given distribution version, optionally for a specific client. Sample usage:",
    "",
    "    $ java -cp /path/to/psrv.jar " + GenMarkdownDocCmd.class.getName() + " -docDir /tmp/doc -selectedDistributionVersion 3.20.5 [-selectedCustomer QA]"
  });

  /**
   * Command-line options. docDir is required and selectedDistribution falls back to "HMM" when it
   * is not given. The distribution version is checked for null only after it has been loaded.
   */
  public interface Params extends Settings
  {
    StringPty SELECTED_DISTRIB = P.p("selectedDistribution").def("HMM").str();
    StringPty SELECTED_DISTRIB_VERSION = P.p("selectedDistributionVersion").str();
    StringPty SELECTED_CUSTOMER = P.p("selectedCustomer").str();
    StringPty DOC_DIR = P.p("docDir").reqd().str();
  }

  /**
   * The finally block exits the JVM with status 0 whether generation succeeds or fails. A failure
   * is only logged.
   */
  static public void main(String[] args)
  {
    ArgParser ap = new ArgParser(USAGE, Schema.create(Params.class));
    Config cfg = ap.parse(args).getConfig();
    try{
      generateMarkDownDoc(cfg);
    }catch(Exception e){
      log.error("Could not generate Markdown documentation: " + e, e);
    }finally{
      System.exit(0);
    }
  }

  static private void generateMarkDownDoc(Config cfg) throws Exception
  {
    CmdUtil.makePsrv(cfg, psrv -> {
      String distributionVersion = cfg.get(Params.SELECTED_DISTRIB_VERSION);
      String distribution = cfg.get(Params.SELECTED_DISTRIB);
      Distribution dist = DependencyListCmd.loadVersion(psrv, distribution, distributionVersion);
      if(distributionVersion == null){
        throw new IllegalStateException("Missing " + Params.SELECTED_DISTRIB_VERSION);
      }
      generateMarkDownDoc(psrv, dist, cfg.get(Params.SELECTED_CUSTOMER), cfg.get(Params.DOC_DIR));
    });
  }

  private static void generateMarkDownDoc(ProcessServer psrv, Distribution dist, String customer, String docDir) throws IOException
  {
    // The context carries the output directory and the distribution, and every page writer below
    // receives it.
    DocGenContext ctx = new DocGenContext(docDir, dist);
    PackageDocGen.writeAdapterConfig(ctx, psrv);
    // The same filter decides which packages go into the module lists and which get pages. The two
    // passes therefore cover the same packages.
    Predicate<VersionedPackage> packageFilter = DependencyListCmd.makePackageFilter(psrv, customer);

    // Built before any module page is written, because each module page receives the full set from
    // every filtered package and not just from its own package.
    List<RepoInstance> allModuleInstances = dist.getPackages().stream()
      .filter(packageFilter)
      .flatMap(pkg -> pkg.getModuleInstances(dist).stream().filter(m -> !ModuleDocGen.isHtPlugin(m)))
      .collect(Collectors.toList())
    ;
    // Plugins are a subset of the module instances above, so HtPlugin modules never show up here
    // either.
    List<RepoInstance> allPlugins = allModuleInstances.stream().filter(DerivedFromModule::isPlugin).collect(Collectors.toList());
    List<VersionedPackage> packagesToIndex = new ArrayList<>();
    List<Process> mainProcessesToIndex = new ArrayList<>();
    for (VersionedPackage pkg : dist.getPackages()) {
      if(!packageFilter.test(pkg)) continue;
      PackageDocGen.writePackage(ctx, pkg);
      packagesToIndex.add(pkg);
      // Only processes that ProcessDocGen counts as main processes get a page and an index entry.
      // All other processes are skipped.
      for (Process process : pkg.getProcesses()) {
        if(ProcessDocGen.isMainProcess(process)) {
          ProcessDocGen.writeMainProcess(ctx, process, pkg);
          mainProcessesToIndex.add(process);
        }
      }
      for (RepoInstance moduleInstance : pkg.getModuleInstances(dist)) {
        // Skipped with the same test used at the first pass, so every module that gets a page is
        // also in allModuleInstances.
        if(ModuleDocGen.isHtPlugin(moduleInstance)) continue;
        ModuleDocGen.writeModule(ctx, moduleInstance, allModuleInstances, allPlugins);
      }
    }
    // The processes index is sorted by default process name, and the packages index by package
    // name. The plugins index keeps the order in which packages and modules were met.
    mainProcessesToIndex.sort(Comparator.comparing(p -> ProcessDocGen.getDefaultProcessName(ctx, p)));
    writeProcessesIndex(ctx, mainProcessesToIndex);
    writePluginsIndex(ctx, allPlugins);
    packagesToIndex.sort(Comparator.comparing(VersionedPackage::getName));
    writePackagesIndex(ctx, packagesToIndex);
  }

  private static void writeProcessesIndex(DocGenContext ctx, List<Process> mainProcesses) throws IOException
  {
    // The leading YAML front-matter block asks the renderer to hide the table of contents on this
    // index page. The same block is used on all three index pages.
    MarkdownGenUtil.write(ctx, () -> MarkdownGenUtil.md("---\nhide:\n  - toc\n---",
        MarkdownGenUtil.header(1, "Processes"),
        ProcessDocGen.markdownMainProcessesTable(ctx, mainProcesses, true)
      ),
      "processes/index.md"
    );
  }

  private static void writePluginsIndex(DocGenContext ctx, List<RepoInstance> allPlugins) throws IOException
  {
    // Besides the plugin table, the plugins index holds a relative link to plugins/Adapter.md.
    MarkdownGenUtil.write(ctx, () -> MarkdownGenUtil.md("---\nhide:\n  - toc\n---",
        MarkdownGenUtil.header(1, "Plugins"),
        MarkdownGenUtil.relativeMdLink(ctx, "Adapter", "plugins/Adapter.md"),
        ModuleDocGen.markdownModuleTable(ctx, allPlugins, true, true)
      ),
      "plugins/index.md"
    );
  }

  private static void writePackagesIndex(DocGenContext ctx, List<VersionedPackage> packages) throws IOException
  {
    MarkdownGenUtil.write(ctx, () -> MarkdownGenUtil.md("---\nhide:\n  - toc\n---",
        MarkdownGenUtil.header(1, "Packages"),
        PackageDocGen.markdownPackageTable(ctx, packages)
      ),
      "packages/index.md"
    );
  }
}
