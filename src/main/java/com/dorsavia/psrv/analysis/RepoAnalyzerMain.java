/*
 * Command-line entry point that opens the repository under the home directory given by the
 * options, with its module cache. It makes sure Git access exists, then runs the analyzer on the
 * home jars folder with dryRun on and customer scanning off. After printing the report it asks on
 * standard input whether to delete unreferenced modules, packages and jars. Because dryRun is on,
 * a yes answer only produces "Would delete" log lines. The process always ends through
 * System.exit.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.repo.fs.FSModuleCache;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RepoAnalyzerMain {

    private static final Log log = Logging.get(RepoAnalyzerMain.class);

    /**
     * One reader over System.in, shared by every ask call.
     */
    static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    static boolean ask(String question) throws IOException {
        String rep;
        do {
            log.info(question + "  (yes / no)");
            rep = in.readLine();
            // End of input ends the program with status 0 instead of asking again.
            if (rep == null)
                System.exit(0); // end of input
            // Answers are compared ignoring case; anything other than yes or no repeats the
            // question.
            if (rep.equalsIgnoreCase("yes"))
                return true;
            if (rep.equalsIgnoreCase("no"))
                return false;
        } while (true);
    }

    public static void main(String[] args) {
        try {
            DefaultAppContext ctx = new DefaultAppContext();
            CSOptions opt = CSOptions.initFromArgs(ctx, args);
            FSRepository repo = new FSRepository(opt, new File(opt.getHome(), "repo"), false);
            opt.fs.setRepo(repo);
            repo.setModuleCache(new FSModuleCache(new File(opt.getHome(), "module-cache")));

            // Git is checked only when the repository has no git handle yet;
            // deleteUnreferencedPackages later commits through repo.gt().
            if (repo.gt() == null) {
                repo.checkGit(false);
            }

            RepoAnalyzer ra = new RepoAnalyzer(repo,
                    new JarRepoAnalyzer(opt.getHome().toPath().resolve("jars")),
                    true, false);
            ra.analyze();
            ra.printReport();

            if (ra.foundUnreferenced()) {
                if (ask("Do you want to delete unreferenced entities?")) {
                    ra.deleteUnreferencedModules();
                    ra.deleteUnreferencedPackages();
                    ra.deleteUnreferencedJars();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        } finally {
            System.exit(0);
        }
    }


}
