/*
 * Exposes two POST routes that need the INSTALL permission. One sets a force-boot flag on the boot
 * object. The other uninstalls the installed distribution inside a git commit, optionally queues a
 * distribution version for the next boot, and then calls getServer.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.util.vcs.GitTool;

import flak.Query;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

public class BootFailHandler {

	private static final Log log = Logging.get(BootFailHandler.class);

	private final PsrvBoot boot;

	public BootFailHandler(PsrvBoot boot) {
		this.boot = boot;
	}

	@Post
	@Route("/api/boot/forceBoot")
	@WithPermission("INSTALL")
	@JSON
	public void forceBoot() {
		boot.setForceBoot();
	}

	@Post
	@Route("/api/boot/uninstallDistribution")
	@WithPermission("INSTALL")
	@JSON
	public void uninstallDistribution(Query q) {
		String nextVersion = q.get("nextVersion");
		Environment env = boot.getEnvironment();
		InstalledDistrib dist = env.getInstalledDistrib();
		if (dist!=null) {
			GitTool git = env.gt();
			log.info("Uninstalling distribution");
			// The uninstall runs inside a git commit whose message names the distribution id.
			git.commit(() -> {
				env.uninstall(dist.getId());
			}, "Uninstall distribution %s", dist.getId());
		}
		// distId defaults to the uninstalled distribution's id. For example, with nextVersion
		// given and a distribution installed, that same distribution is set for the next boot at
		// nextVersion. Without nextVersion, nothing is set.
		String distId = q.get("distId", dist!=null ? dist.getId() : null);
		if (distId!=null && nextVersion!=null)
			boot.setNextDistribVersion(boot.repo.getDistribution( distId, nextVersion));
		boot.getServer();
	}

}
