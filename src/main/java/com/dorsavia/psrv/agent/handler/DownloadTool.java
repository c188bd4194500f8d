/*
 * Serves tool archives over a peer socket. Only a URL that starts with /api/tools and splits into
 * four parts, with archive as the third part, is handled; anything else throws, which the base
 * class turns into an ERROR reply. getArchive picks an archive for the requested system (or the
 * local one) at the requested version (or the latest), then writes a metadata map and streams the
 * file.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.io.Files;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.launchutils.DownloadMeta;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.tools.repo.ToolsRepo;

import flak.Query;
import flak.backend.jdk.FormImpl;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DownloadTool extends AbstractDownloadHandler {

    private final ProcessServer srv;
    public DownloadTool(ProcessServer srv) {
        this.srv = srv;
    }

    @Override
    protected void exec0(P2PSlaveSocket s, Map<String, String> m) throws Exception {

        String url = m.get("url");

        if (!url.startsWith("/api/tools")) {
            throw invalidUrl(url);
        }

        // For /api/tools/archive/mytool the parts are api, tools, archive and mytool, so p[3] is
        // the tool name.
        String[] p = url.substring(1).split("/");

        if (p.length == 4 && p[2].equals("archive")) {
            getArchive(p[3], new FormImpl(m.get("query"), false), s);
            return;
        }

        throw invalidUrl(url);
    }

    private void getArchive(String name, Query q, P2PSlaveSocket s) throws IOException {
        ToolsRepo t = srv.web.getTools();
        String sys = q.get("system", t.getLocalSystem());
        String ver = q.get("version");

        Path f = ver == null
                ? t.getLatestArchive(name, sys)
                : t.resolveArchive(name, sys, ver);

        ver = f.toFile().getParentFile().getName(); // folder name is actual version

        Map<String,String> meta = new HashMap<>(4);
        meta.put(DownloadMeta.Key.TOOL_NAME.name(), name);
        meta.put(DownloadMeta.Key.FILE_NAME.name(), f.toFile().getName());
        meta.put(DownloadMeta.Key.TOOL_VERSION.name(), ver);
        // The metadata map goes out before the file bytes, so the reader must take the map first
        // and then read the rest of the stream as the archive.
        Serializers.DEFAULTS.mapSerializer.serialize(meta, s.getOutputStream());

        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f.toFile()))) {
            Files.pipe(in, s.getOutputStream(), true);
        }
    }

    @NotNull
    private static IllegalStateException invalidUrl(String url) {
        return new IllegalStateException("Invalid URL: " + url);
    }
}
