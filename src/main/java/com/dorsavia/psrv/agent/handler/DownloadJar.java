package com.dorsavia.psrv.agent.handler;

import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.io.Files;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.util.zip.SandBoxedFiles;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

public class DownloadJar extends AbstractDownloadHandler {
    private final Path jarCache, extraLibs;
    public DownloadJar(ProcessServer server) {
        this.jarCache = server.opt.getPsrvJarCache().toPath();
        this.extraLibs = server.extraLibMgr.getDir().toPath();
    }

    @Override
    protected void exec0(P2PSlaveSocket s, Map<String, String> m) throws Exception {
        String url = m.get("url");
        // As over HTTP (PsrvWeb), "/extraLibs/..." is resolved under the extra libraries; otherwise the
        // first "/jars/" is removed and the rest is resolved under the jar cache, through
        // SandBoxedFiles.safeAccess.
        boolean extra = url.startsWith("/extraLibs/");
        Path jar = SandBoxedFiles.safeAccess(extra ? extraLibs : jarCache, url.replaceFirst(extra ? "/extraLibs/" : "/jars/", ""));
        // A null map is the header here. An exception before this line lets the base class send an
        // error map instead.
        Serializers.DEFAULTS.mapSerializer.serialize(null, s.getOutputStream());
        try (InputStream in = new BufferedInputStream(new FileInputStream(jar.toFile()))) {
            Files.pipe(in, s.getOutputStream(), true);
        }
    }
}
