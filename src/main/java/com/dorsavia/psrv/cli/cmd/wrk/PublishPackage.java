/*
 * Implements publishPackage. The single cloneId argument selects a package clone, and the parsed
 * options, such as version and releaseNotes, are posted to that clone's URL with "/publish"
 * appended. The version field of the returned map is then printed.
 */
package com.dorsavia.psrv.cli.cmd.wrk;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class PublishPackage extends Command {

	public static final String CLONE_ID = "cloneId";
	public static final String VERSION = "version";
	public static final String RELEASE_NOTES = "releaseNotes";

	public PublishPackage() {
		super( "publishPackage", false );
		addArgument( CLONE_ID ).setRepeatable( false );
		addOption( new SimpleOption( VERSION ) );
		addOption( new SimpleOption( RELEASE_NOTES ) );

		setHelp( "Publishes a package clone." );
	}

	@SuppressWarnings( "unchecked" )
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		final SimpleClient clt = PsrvClient.get( this ).newHttpClient();

		final String cloneId = context.getArgument( CLONE_ID );
		final String url = Urls.PACKAGE_CLONE( cloneId ) + "/publish";

		final Map<String, Object> versionedPackage = (Map<String, Object>) clt.post( url, context.getOptions() );
		// Only the version is written out, so a caller can capture the published version from
		// standard output.
		println( versionedPackage.get( "version" ) );

	}

}
