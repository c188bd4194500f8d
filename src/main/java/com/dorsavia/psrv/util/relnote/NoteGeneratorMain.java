/*
 * Command-line entry point that boots a process server, generates the changes between two
 * distribution versions for a customer and prints them as pretty-printed JSON. The arguments are
 * the new version, the previous version and the customer id, in that order.
 */
package com.dorsavia.psrv.util.relnote;

import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.util.appctx.DefaultAppContext;

public class NoteGeneratorMain {
  public static void main(String[] args) {
    try {
      CSOptions opt = CSOptions.initFromArgs(new DefaultAppContext(), args);
      ProcessServer srv = new PsrvBoot(opt).getServer();
      FSRepository repo = srv.getRepository();

      Distribution dist = repo.getDistribution("HMM", args[0]);
      Customer customer = repo.getCustomerManager().getCustomer(args[2]);

      // Only the new distribution is resolved here; the previous one is used as already stored.
      srv.modResolver.ensureProperlyResolved(ActivityManager.DUMMY, dist.getPackages(), dist);

      NoteGenerator gen =
          new NoteGenerator(repo, dist, repo.getDistribution("HMM", args[1]), customer,
              srv.getProjectResolver());

      DistChanges changes = gen.generateReleaseNote().getChanges();
      String changelog = Json.MAP.writerWithDefaultPrettyPrinter().writeValueAsString(changes);

      System.out.println("=================================");
      System.out.println(changelog);
      System.out.println("=================================");

      // Exit status 0 on success; any exception, including missing arguments, prints its stack
      // trace and exits with -1.
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }
}
