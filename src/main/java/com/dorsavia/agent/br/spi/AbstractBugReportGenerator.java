/*
 * Runs a bug report either for real, zipping its files straight onto a socket, or as a dry run
 * that only measures them. Both paths use the same BugReportHelper, which the subclass picks for
 * each request. A dry run differs only in the consumer it passes in.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportHelper;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.ibus.P2PSlaveSocket;

import java.io.BufferedOutputStream;
import java.util.Map;

public abstract class AbstractBugReportGenerator 
{
	public void exec(P2PSlaveSocket socket, Map map) throws Exception
	{
		// The raw request map becomes a Config, so the request keeps every key it was sent.
		Config cfg = Configs.fromMap(map);
		BugReportProcessImpl req = new BugReportProcessImpl(cfg);

		// A 64 KiB buffer sits between the zip and the socket stream.
		Zipper zip = new Zipper(new BufferedOutputStream(socket.getOutputStream(), 65536));
		zip.setLevel(2);
		try 
		{
			// The zip serves as both the lock and the target, so every write that goes through
			// ZipperConsumer is serialized on it.
			getHelper(req).genBugReport(req,new ZipperConsumer(zip,zip));
		}
		finally
		{
			// Closing in finally ends the archive even when report generation throws.
			zip.close();
		}
	}
	
	public Promise<BugReportContents> dryRun(BugReportProcess req)
	{
		return Promise.of(() ->
		{
			// DryRunConsumer records paths and sizes in place of the data, so the result lists
			// what exec would have zipped.
			DryRunConsumer dry = new DryRunConsumer();
			getHelper(req).genBugReport(req,dry);
			return dry.getContents();
		});
	}

	protected abstract BugReportHelper getHelper(BugReportProcess req) throws Exception;
	
	
}
