/*
 * Fetches the installed packages through SearchTools, reduces them to their distinct packageId
 * values, and posts one uninstall request per id through a single HTTP client.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SearchTools;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@ServerSafe
public class UninstallAll extends Command {
	public UninstallAll() {
		super("uninstallAll", false);
		setHelp("WARNING: Uninstalls all the packages from the environment");
	}

	
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient client = PsrvClient.get(this);
		Map<String, Map> packages = SearchTools.listInstalledPackages(client, null);
		// Collecting into a set drops repeated packageId values, so a package listed under several
		// keys gets one uninstall post.
		Set<String> packageIds = packages.values().stream().map(pkg -> (String)pkg.get("packageId")).collect(Collectors.toSet());
		SimpleClient clt = client.newHttpClient();
		packageIds.forEach(packageId -> clt.post(Urls.UNINSTALL_PACKAGE(packageId), null));
	}
}
