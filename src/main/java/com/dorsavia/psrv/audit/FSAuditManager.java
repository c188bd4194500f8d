/*
 * Stores audit events as one JSON object per line, in one file per day named by date under a fixed
 * directory. addEvent appends to the file for the event's own date, and getAuditEvents reads a
 * day's file back line by line. Because of this, each event must serialize on a single line.
 */
package com.dorsavia.psrv.audit;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.util.DateFormats;
import com.dorsavia.util.zip.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FSAuditManager implements AuditManager {
    private static final Log log = Logging.get(FSAuditManager.class);

    private final Path dir;

    public FSAuditManager(Path dir) {
        this.dir = dir;
    }

    @Override
    public List<AuditEvent> getAuditEvents(String date) {
        // A null date means today.
        if (date == null) {
            date = DateFormats.YYYY_MM_DD.format(new Date());
        }
        ArrayList<AuditEvent> res = new ArrayList<>();
        try (InputStream in = new FileInputStream(getAuditFile(date));
             BufferedReader r = new BufferedReader(new InputStreamReader(in));
        ) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                res.add(JsonUtils.MAPPER.readValue(line, AuditEvent.class));
            }
        } catch (FileNotFoundException e) {
            // A day with no file gives an empty list rather than an error.
            if (log.isDebugEnabled()) log.debug("No audit data on %s", date);
        } catch (IOException e) {
            // Events parsed before the failure stay in the returned list.
            log.error(e);
        }
        return res;
    }

    @NotNull
    public File getAuditFile(String date) {
        // The whole name must be digits and hyphens in YYYY-MM-DD form, so the resolved file sits
        // directly in dir; a formatted date that doesn't match makes addEvent throw.
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException("Invalid date format: " + date);
        return dir.resolve(date).toFile();
    }

    /**
     * Synchronized so that concurrent appends from this instance don't interleave their lines.
     */
    public synchronized void addEvent(AuditEvent e) throws IOException {
        String date = DateFormats.YYYY_MM_DD.format(new Date(e.getTime()));
        File file = getAuditFile(date);
        Files.createEnclosingDir(file);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // Wrapped so that writeValue, which closes its target by default, leaves out open for
            // the trailing newline.
            FilterOutputStream nc = FileUtil.nonCloseable(out);
            JsonUtils.MAPPER.writeValue(nc, e);
            out.write('\n');
        }
    }
}
