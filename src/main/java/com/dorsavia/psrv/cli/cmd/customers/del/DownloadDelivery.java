/*
 * Defines the "download" command, which fetches two files for one customer delivery: the service
 * pack (.spk) and its HTML release notes. selfExecute resolves the customer id and then calls
 * downloadSpk and downloadReleaseNote in that order. Each of these builds a default file name and
 * an export URL and hands them to Download.Downloader together with the parse context. The output
 * and force options are declared here but are not read in this class, only carried in that
 * context. With the deprecated syntax, a warning naming the new command form is printed before any
 * download.
 */
package com.dorsavia.psrv.cli.cmd.customers.del;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.Download;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

public class DownloadDelivery extends Command {

    /**
     * When true, the customer id is read from a positional argument and a deprecation warning is
     * printed.
     */
    private final boolean deprecatedSyntax;

    public DownloadDelivery(boolean deprecatedSyntax) {
        super("download", false);
        this.deprecatedSyntax = deprecatedSyntax;
        if (deprecatedSyntax) {
            addArgument("customerId");
        }
        addArgument("distId");
        addArgument("version");
        addOption(new SimpleOption("output")
                .setHelp("Path where you want the downloaded file to be saved. Must be the path to a file in an existing folder or an existing folder."));
        addOption(new BoolOption("force").setHelp("Overwrite file if it already exists."));
        setHelp("Download a delivery (Service Pack, .spk file)");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();

        String customerId;
        if (deprecatedSyntax) {
            warn("DEPRECATED: 'customers download CUSTOMER ...' should be replaced with 'customer -id CUSTOMER download ...'");
            customerId = context.getArgument("customerId");
        } else {
            customerId = context.findParent(SelectionContext.class).getId();
        }

        String distId = context.getArgument("distId");
        String version = context.getArgument("version");

        // The spk is fetched first, so if it throws, the release notes are not downloaded.
        downloadSpk(context, clt, customerId, distId, version);
        downloadReleaseNote(context, clt, customerId, distId, version);
    }

    private void downloadSpk(ParseContext context,
                             SimpleClient clt,
                             String customerId,
                             String distId,
                             String version)
            throws Exception {
        // For customer acme, dist core and version 2.1, the default name is acme-core-2.1.spk.
        String dlFileName = customerId + "-" + distId + "-" + version + ".spk";
        String url = Urls.EXPORT_CUSTOMER_DISTRIBUTION(customerId, distId, version);
        Download.Downloader(context, clt, dlFileName, url);
    }

    private void downloadReleaseNote(ParseContext context,
                                     SimpleClient clt,
                                     String customerId,
                                     String distId,
                                     String version)
            throws Exception {
        // This uses the same prefix as the spk with a different suffix, for example
        // acme-core-2.1-release-notes.html, so both files of one delivery sort together.
        String dlFileName = customerId + "-" + distId + "-" + version + "-release-notes.html";
        String url = Urls.EXPORT_CUSTOMER_RELEASE_NOTES(customerId, distId, version);
        Download.Downloader(context, clt, dlFileName, url);
    }
}
