package com.dorsavia.launchutils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface DownloadSource
{
	public static final DownloadSource HTTP = new HttpDownload();

	/** 
	 * Downloads remote into local and returns the meta-data of the download.
	 */
	DownloadMeta download(URL remote, File local) throws IOException;
}
