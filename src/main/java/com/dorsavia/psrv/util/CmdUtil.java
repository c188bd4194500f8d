/*
 * Boots a throwaway process server for command-line tools and hands it to a callback, disposing of
 * it afterwards even when the callback throws. The config is built from the parsed arguments plus
 * fixed development settings and three free local ports. A fresh temporary home directory and a
 * default remote repository are added when the arguments set neither. loadDistribution picks a
 * requested version, or the latest one, from a file-system repository.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.test.PsrvTest;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.File;
import java.io.IOException;

class CmdUtil {
  private static final Log log = Logging.get(CmdUtil.class);
  private static final String DEFAULT_PACKAGING_URL =
      "https://git.company.example/packaging/packaging.git";

  /**
   * Adapts a callback with no result to the function form; the result returned is always null.
   */
  static <T> T makePsrv(Config fromArgs, ThrowingConsumer<ProcessServer> consumer)
      throws Exception {
    return makePsrv(
        fromArgs,
        psrv -> {
          consumer.accept(psrv);
          return null;
        });
  }

  static <T> T makePsrv(Config fromArgs, ThrowingFunction<ProcessServer, T> consumer)
      throws Exception {
    // The ports are used in order: the first for the server URL, the second for websockets and the
    // third for agents.
    int[] ports = PsrvTest.getAvailablePorts(3);
    Config cfg =
        Configs.fill(
            fromArgs,
            Settings.COMMIT_REPO_ON_START, false,
            Settings.ENV, "PIPO",
            Settings.SETUP, Setup.DEVELOPMENT,
            Settings.OPEN_BROWSER, false,
            Settings.SERVER_URL, "http://localhost:" + ports[0],
            Settings.WEBSOCKET_PORT, ports[1],
            Settings.AGENT_PORT, ports[2]);
    if (!cfg.isSet(Settings.HOME)) cfg.set(Settings.HOME, makeHome().getAbsolutePath());
    if (!cfg.isSet(Settings.REMOTE_REPOSITORY)) {
      cfg.set(Settings.REMOTE_REPOSITORY, DEFAULT_PACKAGING_URL);
    }
    cfg.remove(Settings.SERVER_URL);

    ProcessServer psrv = new PsrvBoot(new CSOptions(new DefaultAppContext(), cfg)).getServer();
    try {
      return consumer.apply(psrv);
    } finally {
      psrv.dispose();
    }
  }

  private static File makeHome() throws IOException {
    // A temp file is created only to reserve a unique name; it is then deleted and recreated as a
    // directory at that path.
    File res = File.createTempFile("psrv-tool-", null);
    Files.deleteRecursively(res);
    if (!res.mkdirs()) log.warn("Could not create " + res);
    res.deleteOnExit();
    return res;
  }

  static Distribution loadDistribution(FSRepository repo, String distribId, String reqVersion) {
    DistributionInfo info = repo.getDistribution(distribId);
    return reqVersion != null
        ? info.getVersion(reqVersion)
        : repo.getDistribution(distribId).getLatestVersion();
  }
}
