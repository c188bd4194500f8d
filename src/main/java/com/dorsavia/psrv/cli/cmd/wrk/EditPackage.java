/*
 * Implements the editPackage subcommand. It reads the single packageId argument, posts the parsed
 * options to the package-edit URL for that id, and prints the workDir entry of the map the server
 * returns.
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
public class EditPackage extends Command {

		public static final String PACKAGE_ID = "packageId";
		public static final String VERSION = "version";

		public EditPackage() {
			super( "editPackage", false );
			addArgument( PACKAGE_ID ).setRepeatable( false );
			addOption( new SimpleOption( VERSION ) );
			setHelp( "Edits a package. Returns the working directory of the package clone in the workspace" );
		}

		@SuppressWarnings( "unchecked" )
		@Override
		protected void selfExecute(ParseContext context) throws Exception {
			final SimpleClient clt = PsrvClient.get( this ).newHttpClient();

			final String packageId = context.getArgument( PACKAGE_ID );
			final String url = Urls.PACKAGE_EDIT( packageId );

			// The options from context.getOptions() form the POST body, so a given version reaches
			// the server this way. The reply is cast unchecked, so a non-map reply fails at the
			// get call.
			final Map<String, Object> clone = (Map<String, Object>) clt.post( url, context.getOptions() );
			println( clone.get( "workDir" ) );
		}
	}
