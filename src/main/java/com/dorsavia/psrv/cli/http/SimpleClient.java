package com.dorsavia.psrv.cli.http;

import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;

public class SimpleClient extends RestTool
{

	private final static Log log = Logging.get( SimpleClient.class );

	public SimpleClient(String httpProtocol, String host, int port,
						boolean relyOnStaticCookieHandler) {
		this( httpProtocol + "://" + host + ":" + port, relyOnStaticCookieHandler );
	}

	public SimpleClient(String rootUrl, boolean relyOnStaticCookieHandler) {
		super( rootUrl, relyOnStaticCookieHandler );
	}

	/**
	 * Opens the specified resource for input. The InputStream is the direct InputStream resulting from the server.
	 * 
	 * @param path e.g. "/api/resource/list"
	 */
	public InputStream getAndOpen(String path) throws IOException
	{
		if( log.isDebugEnabled() )
			log.debug( "Opening %s", path );
		// A GET sends no body, so the data argument is null.
		return super.doHTTP( path, null, "GET", null );
	}

	public InputStream postAndOpen(String path, String data) throws IOException
	{
		return doHTTP( path, data, "POST", null );
	}

}
