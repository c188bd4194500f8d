/*
 * Builds configuration and option objects for starting a test server. createServerConfig gives a
 * server config with test defaults and three free ports, and createEnvConfig an environment config
 * that forces authentication and does not start a local agent. createOptions turns an AppContext
 * and such a config into CSOptions after putting a crontab manager into the context.
 */
package com.dorsavia.psrv.test;

import com.dorsavia.agent.utils.cron.CronTabManager;
import com.dorsavia.agent.utils.cron.DummyCronTabManager;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Test server setup helpers for unit tests.
 */
public class PsrvTest {
  
  /**
   * The three ports come from one getAvailablePorts call, so the HTTP, agent and websocket ports
   * differ from one another; the extra pairs are then handed to Configs.fill together with the
   * created config.
   */
  public static Config createServerConfig(File home, Object... pairs) {
    int[] ports = getAvailablePorts(3);
    Config cfg = Configs.create(
        Settings.HOME, home.getAbsolutePath(),
        Settings.ALLOW_PKG_INSTALL_WITHOUT_DIST, true,
        Settings.AUTO_STOP_AFTER, "10m",
        Settings.ENV, "TEST",
        Settings.DEFAULT_ENV_KEYS, "/psrv-test-utils/default_env_keys.xml",
        Settings.FILE_LOADER_THROTTLE, 0,
        Settings.DISABLE_HINTS, true,
        Settings.SETUP, Setup.DEVELOPMENT,
        Settings.HTTP_PORT, ports[0],
        Settings.AGENT_PORT, ports[1],
        Settings.WEBSOCKET_PORT, ports[2]
        );
    return Configs.fill(cfg, pairs);
  }

  public static CSOptions createOptions(AppContext appContext, Config cfg) throws IOException {
    // DummyCronTabManager is given as the factory for the CronTabManager entry before CSOptions is
    // built, so the context holds a crontab manager when the options are constructed.
    appContext.getOrCreate(CronTabManager.class, DummyCronTabManager::new);
    return new CSOptions(appContext, cfg);
  }

  /**
   * Returns a number of available ports to be used for network services
   * during test (for instance Http port).
   *
   * @param count Number of ports to return. 
   */
  public static int[] getAvailablePorts(int count) {
    // Every socket stays open until all ports are taken, so the OS cannot hand out the same
    // ephemeral port twice within one call; count 3 yields three distinct ports. They are closed
    // before returning so the caller can bind them.
    ServerSocket[] srv = new ServerSocket[count];
    int[] ports = new int[count];
    try {
      for (int i = 0; i < ports.length; i++) {
        srv[i] = new ServerSocket(0);
        ports[i] = srv[i].getLocalPort();
      }
      for (ServerSocket s : srv)
        s.close();
      return ports;
    } catch (IOException e) {
      // Rethrown through ExceptUtils so callers need not declare IOException.
      throw ExceptUtils.rethrow(e);
    }
  }

  public static Config createEnvConfig() {
    return Configs.create(S.EnvSettings.FORCE_AUTHENTICATION, true,
                          S.EnvSettings.START_LOCAL_AGENT, false,
                          S.EnvSettings.AUTH_TOKEN_TIME, "60s");
  }
}
