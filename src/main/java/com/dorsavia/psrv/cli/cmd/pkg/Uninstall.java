/*
 * Uninstalls a whole package, or with -groupId only one installed group of it. In that case it
 * first checks that the group exists and belongs to the package.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ConfigException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class Uninstall extends Command {

    public Uninstall(){
        super("uninstall", false);
        addArgument("packageId");
        addOption(new SimpleOption("groupId", "ID")
                .setHelp("Uninstall only package instance with specified ID"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {

        String packageId = context.getArgument("packageId");
        String groupId = (String) context.getOption("groupId");

        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        if( groupId == null) {
            // Without -groupId, the package-wide uninstall endpoint receives a post with a null
            // body.
            clt.post(Urls.UNINSTALL_PACKAGE(packageId), null);
        } else {
            // All groups are fetched to check membership before deleting, so a bad group id fails
            // with ConfigException and nothing is deleted.
            Map<String, Map> groups = ListPkg.getGroups(clt);
            Map grp = groups.get(groupId);
            if( grp == null ) {
                throw new ConfigException("No such group");
            }
            // The comparison ignores case, so "PkgA" matches a group whose packageId is "pkga"; a
            // group with no packageId fails this check.
            if( ! packageId.equalsIgnoreCase((String)grp.get("packageId"))) {
                throw new ConfigException("Group "+grp.get("id")+" does not belong to package "+packageId);
            }
            clt.delete(Urls.PROCESS_GROUP(groupId));
        }
    }
}
