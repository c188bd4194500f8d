/*
 * Serves a read-only artifact repository over HTTP without login, for clients using either Ivy or
 * Maven path layouts. The GET and HEAD routes both go through getArtifact and differ only in the
 * consumer: GET streams the file into the response, while HEAD passes a no-op so only the status
 * is set. Paths ending in .sha1 go to getShaSum, which serves the checksum file next to the
 * artifact or computes and stores it first. getPath maps a request path to a file under the Ivy
 * resolved directory, the extension jars directory or the jar cache. Every candidate passes
 * through within, so a request cannot reach a file outside its base directory.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.launchutils.CheckSumUtil;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.depman.ExtensionManager;

import flak.Response;
import flak.annotations.Head;
import flak.annotations.Route;
import flak.login.LoginNotRequired;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IvyRepositoryHandler extends AbstractHandler {

	public IvyRepositoryHandler(ProcessServer srv){
		super(srv);
	}

	/**
	 * Used to download repository artifact.
	 */
	@LoginNotRequired
	@Route("/repository/*path")
	public Response repositoryPathGet(String path) throws Exception {
		return getArtifact(path, p -> Files.copy(p, getResponse().getOutputStream()));
	}

	@LoginNotRequired
	@Head
	@Route("/repository/*path")
	public Response repositoryPathHead(String path) throws Exception {
		// Same 200 or 404 status as GET but no body, because the consumer ignores the path.
		return getArtifact(path, p -> {});
	}

	private Response getShaSum(String shaPath, ThrowingConsumer<Path> onAccept) throws Exception {
		Response response = getResponse();
		// The artifact must exist first; a checksum is never served for a missing artifact.
		Path path = getPath(stripSuffix(shaPath, ".sha1"));

		if (path == null || !Files.isRegularFile(path)) {
			response.setStatus(404);
			return response;
		}

		// The checksum sits beside the artifact under the same name plus .sha1, e.g.
		// lib-1.0.jar.sha1.
		Path sp = resolveShaPath(path);

		if (!Files.isRegularFile(sp)) {
			// Checksum files are never written into the extension base directory
			if (sp.startsWith(srv.opt.getExtBaseDir())) {
				response.setStatus(404);
				return response;
			}

			// Computed once and cached on disk. The temp file is created in the target's own
			// directory so the move can be atomic, and a concurrent reader never sees a
			// half-written checksum.
			String sum = CheckSumUtil.computeSHA1(path.toFile()).toLowerCase();
			Path tmp = Files.createTempFile(sp.getParent(), sp.getFileName().toString(), ".tmp");
			Files.write(tmp, sum.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, sp, StandardCopyOption.ATOMIC_MOVE);
		}

		response.setStatus(200);
		onAccept.accept(sp);

		return response;
	}

	private Response getArtifact(String path, ThrowingConsumer<Path> onAccept) throws Exception {
		Response response = getResponse();
		response.addHeader("Connection", "close");
		
		// Checks for .sha1 before anything else, so lib-1.0.jar.sha1 is never looked up as an
		// artifact.
		if (path.endsWith(".sha1")) 
			return getShaSum(path, onAccept);

		Path p = getPath(path);
		if (p != null && Files.isRegularFile(p)) {
			response.setStatus(200);
			onAccept.accept(p);
		} else 
			response.setStatus(404);
		
		return response;
	}

	/**
	 * Precondition: path ends with suffix, which the only caller checks before calling.
	 */
	@NotNull private String stripSuffix(String path, String suffix) {
		return path.substring(0, path.length() - suffix.length());
	}

	private Path resolveShaPath(Path path) {
		String shaFile = path.getFileName().toString() + ".sha1";
		return path.resolveSibling(shaFile);
	}

	private Path getPath(String path) {
        // Ivy descriptors resolve directly under the Ivy resolved path, without layout conversion.
        if (path.endsWith(".xml") && path.contains("/ivys/"))
            return within(srv.ivy.getIvyResolvedPath(), srv.ivy.getIvyResolvedPath().resolve(path));
        // A POM is only found in Maven layout; if the conversion fails the result is null, which
        // becomes a 404.
        if (path.endsWith(".pom")) {
            path = convertFromMaven(path);
            return path == null ? null : within(srv.ivy.getIvyResolvedPath(), srv.ivy.getIvyResolvedPath().resolve(path));
        }
        // Other paths may come in Maven layout or already in the five-part
        // org/name/rev/type/artifact layout.
        String fromMavenPath = convertFromMaven(path);
        if (fromMavenPath != null) path = fromMavenPath;
        return decodeIvyPath(path, (org, name, rev, type, artifact) -> {
            ExtensionManager extensionManager = srv.getEnvironment().getExtensionManager();
            Path extDir = extensionManager.getJarsDir();
            Path fromExt = within(extDir, extDir.resolve(org).resolve(name).resolve(rev)
                .resolve(type).resolve(artifact));
            Path cacheDir = srv.opt.getPsrvJarCache().toPath();
            Path base = cacheDir.resolve(org).resolve(name).resolve(rev);
            Path original = within(cacheDir, base.resolve(type).resolve(artifact));
            // Both candidates must stay inside their base directory, otherwise the request gets a
            // 404.
            if (fromExt == null || original == null) {
                return null;
            }
            // The cache copy wins over the extension copy whenever both exist.
            if (Files.exists(fromExt)) {
                return Files.exists(original) ? original : fromExt;
            }
            if (Files.notExists(original)) {
                // Fallback names for the cache, e.g. algos/x.zip becomes algos/x-algoserver.zip,
                // and a missing bundles/y.jar is looked up as jars/y.jar.
                if (type.equals("bundles")) {
                    original = base.resolve("jars").resolve(artifact);
                } else if (type.equals("algos") && !artifact.endsWith("-algoserver.zip")) {
                    original = base.resolve("algos").resolve(artifact.replace(".zip", "-algoserver.zip"));
                }
            }
            return within(cacheDir, original);
        });
    }

    // Returns the path if it stays inside the given base directory, null otherwise
    private static Path within(Path baseDir, Path path) {
        // Normalizing removes .. segments before the comparison, e.g. base /repo and
        // /repo/a/../../etc give /etc, which is rejected. The path is returned as it was passed
        // in, not normalized.
        Path b = baseDir.toAbsolutePath().normalize();
        Path p = path.toAbsolutePath().normalize();
        return p.startsWith(b) ? path : null;
    }

	// Converts a Maven layout path (org/as/dirs/name/rev/artifact) to org/name/rev/type/artifact
	private String convertFromMaven(String path) {
		// Example: com/acme/util/lib/1.0/lib-1.0.jar gives org com.acme.util, name lib, rev 1.0,
		// type jars, hence com.acme.util/lib/1.0/jars/lib-1.0.jar.
		List<String> parts = Arrays.asList(path.split("/"));
		if (parts.size() < 3)
			return null;
		String art = parts.get(parts.size()-1);
		String rev = parts.get(parts.size()-2);
		String name = parts.get(parts.size()-3);
		// Keeps the text after the last dot, e.g. "lib-1.0.jar" gives "jar"; a name with no dot is
		// kept whole.
		String ext = art.replaceAll(".*\\.([^.]+)$", "$1");

		// An artifact not named name-rev... is not taken as Maven layout, and the path is then
		// used unchanged.
		if (!art.startsWith(name+"-" + rev)) 
			return null;

		String org = String.join(".", parts.subList(0, parts.size() - 3));
		String type = ext + "s";

		return String.join("/", org, name, rev, type, art);
	}
	
    private <T> T decodeIvyPath(String path, ToHsoftIvyPattern<T> pattern) {
    	String[] parts = path.split("/");
    	// Only exactly five segments are accepted; anything else is null and ends as a 404.
    	if (parts.length != 5) 
    		return null;

		String org = parts[0];
		String name= parts[1];
		String rev = parts[2];
		String type= parts[3];
		String artifact = parts[4];

		return pattern.apply(org, name, rev, type, artifact);
	}

	private interface ToHsoftIvyPattern<T> {
		T apply(String org, String name, String rev, String type, String artifact);
	}

}
