/*
 * Implements testDistribution, which installs a distribution clone on the server. When no cloneId
 * is given, it lists the workspace's distribution clones and needs exactly one of them. It then
 * enables the local-releases Ivy resolver and posts the options to the clone's installClone URL,
 * optionally with a versionLock query parameter. Finally it prints the returned version.
 */
package com.dorsavia.psrv.cli.cmd.wrk;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.URLEncodeUtil;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class TestDistribution extends Command {

    public static final String CLONE_ID = "cloneId";

    public TestDistribution() {
        super("testDistribution", false);
        addArgument(CLONE_ID).setRepeatable(false).setOptional(true);
        addOption(new SimpleOption("versionLock")
                .setHelp("specify version lock (e.g. com.hsoft.hmm-common:4.78.0)"));

        setHelp("Test a distribution before publish.");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        final SimpleClient clt = PsrvClient.get(this).newHttpClient();

        String cloneId = context.getArgument(CLONE_ID, null);
        if (cloneId == null) {
            List<Map<String, Object>> clones = clt.getList("/api/workspace/distribClone");
            // Without an explicit id the clone must be unambiguous: an empty list throws, and so
            // does a list of several clones, e.g. two clones give "Wrong change request count =
            // 2".
            if (clones.size() != 1) {
                throw new IllegalStateException("Wrong change request count = " + clones.size());
            }
            cloneId = clones.get(0).get("id").toString();
        }

        // The resolver is enabled with an empty body before the install call, and its reply is
        // ignored.
        clt.post(Urls.IVY_RESOLVER("local-releases") + "/enable", new HashMap<>());

        String url = Urls.DISTRIB_CLONE(cloneId) + "/installClone";

        String versionLock = (String) context.getOption("versionLock");
        if (versionLock != null) {
            // The lock value is URL-encoded before it goes into the query string, so a value such
            // as group:artifact:version stays one parameter.
            url += "?versionLock=" + URLEncodeUtil.encode("versionLock", versionLock);
        }

        final Map<String, Object> versionedPackage = (Map<String, Object>) clt.post(
                url, context.getOptions());

        println(versionedPackage.get("version"));
    }

}
