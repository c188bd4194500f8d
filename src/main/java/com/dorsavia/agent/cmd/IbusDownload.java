/*
 * Fetches a jar over a bus peer socket as an alternative to HTTP. download opens a socket to the
 * configured server id and sends a JSON request naming the command and the URL's path and query.
 * It then reads a metadata map back and streams the remaining socket bytes into the local file.
 * The socket is closed in the finally block, so it is released whether the transfer succeeds, the
 * server reports an error or an I/O call fails.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.io.Files;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.launchutils.DownloadMeta;
import com.dorsavia.launchutils.DownloadSource;
import com.dorsavia.launchutils.MapDownloadMeta;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class IbusDownload implements DownloadSource {
    private static final Log log = Logging.get(IbusDownload.class);

    private final String command;
    private final BusConnection bus;
    private final int srvId;

    public IbusDownload(String command, BusConnection bus, int srvId) {
        this.command = command;
        this.bus = bus;
        this.srvId = srvId;
    }

    @Override
    public DownloadMeta download(URL url, File localJar) throws IOException {
        MapDownloadMeta res;
        P2PSocket socket = null;
        try {
            log.info("Downloading " + localJar);
            socket = bus.createSocket(srvId);
            // An initial capacity of 4 with load factor 1 gives a resize threshold of 4, so the
            // three entries fit without a rehash.
            Map<String, String> params = new HashMap<>(4, 1);
            params.put("req", command);
            params.put("url", url.getPath());
            // getQuery returns null for a URL without a query, so the request can carry a null
            // "query" value.
            params.put("query", url.getQuery());
            socket.getOutputStream().write(RunUtils.JSON.writeValueAsBytes(params));
            // The metadata map and the jar body share one input stream, so the map must be read
            // first; the piping below then takes every byte that follows it.
            Map<String, String> meta = Serializers.DEFAULTS.mapSerializer.deserialize(socket.getInputStream());
            res = new MapDownloadMeta(meta);
            String error = res.get(DownloadMeta.Key.ERROR);
            // An ERROR entry aborts before the FileOutputStream is opened, so an existing local
            // jar is neither truncated nor overwritten.
            if (error != null) {
                throw new RuntimeException(error);
            }
            // FileOutputStream truncates any existing file, and closing the buffered stream
            // flushes the last bytes before the socket is closed.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localJar))) {
                Files.pipe(socket.getInputStream(), out, false);
            }
        } finally {
            Close.close(socket);
        }
        return res;
    }
}
