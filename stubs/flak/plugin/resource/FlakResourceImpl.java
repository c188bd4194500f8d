// Stand-in for the flak web framework, written from its callers in this tree.
package flak.plugin.resource;

import flak.App;
import flak.HttpException;
import flak.Response;
import flak.annotations.Route;
import flak.backend.jdk.JdkApp;
import flak.login.LoginNotRequired;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Serves static files under a URL prefix, with no login. */
public class FlakResourceImpl {
	private static final DefaultContentTypeProvider TYPES = new DefaultContentTypeProvider();
	private final JdkApp app;

	public FlakResourceImpl(App app) { this.app = (JdkApp) app; }

	/** Files from resPath in the class path or, failing that, on disk (PsrvWeb's dev mode RESOURCE_PATH). */
	public void servePath(String prefix, String resPath, ClassLoader loader, boolean unused) {
		app.scan(prefix, new Files(p -> {
			URL u = FlakResourceImpl.class.getResource(resPath + "/" + p);
			return u != null ? u.openStream() : open(new File(resPath, p));
		}));
	}

	public void serveDir(String prefix, File dir, boolean unused) { app.scan(prefix, new Files(p -> open(new File(dir, p)))); }

	private static InputStream open(File f) throws IOException { return f.isFile() ? new FileInputStream(f) : null; }

	interface Opener { InputStream open(String path) throws IOException; }

	public static class Files {
		private final Opener opener;

		Files(Opener opener) { this.opener = opener; }

		@Route("/*path")
		@LoginNotRequired
		public InputStream get(String path, Response r) throws IOException {
			String p = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
			InputStream in = p.isEmpty() || p.endsWith("/") || Arrays.asList(p.split("/")).contains("..") ? null : opener.open(p);
			if (in == null) throw new HttpException(404, "Not found: " + p);
			String type = TYPES.getContentType(p);
			if (type != null) r.addHeader("Content-Type", type);
			return in;
		}
	}
}
