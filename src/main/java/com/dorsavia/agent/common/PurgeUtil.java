/*
 * Deletes files older than a given number of days, and deletes directories that are empty, logging
 * each deletion.
 */
package com.dorsavia.agent.common;

import com.dorsavia.logging.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;

public class PurgeUtil {



    public static void purgeDir(File dir, int days, Log log) {

        // With days 7, the threshold is the current time minus 604800000 ms. With days 0, any file
        // last modified before now qualifies.
        final long threshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        // Only regular files directly inside dir are checked; subdirectories are not descended
        // into.
        for(File file : listDir(dir, f -> f.isFile() && f.lastModified() < threshold)){
            PurgeUtil.purgeIfThreshold(file, threshold, log);
        }

    }

    public static void purgeIfThreshold(File file, long threshold, Log log){
        if(file.lastModified() < threshold){
            log.info("Deleting file %s", file);
            if(!file.delete()) log.error("Could not delete file %s", file);
        }
    }

    public static File[] listDir(File parent, FileFilter filter){
        File[] files = parent.listFiles(filter);
        // listFiles returns null when the path is not a directory or cannot be read; an empty
        // array lets callers loop without checking.
        if(files == null) return new File[0];

        return files;
    }

    public static void deleteIfEmpty(File dir, Log log) {
        if(dir.exists() && listDir(dir, null).length == 0){
            log.info("Deleting empty directory %s", dir);
            // A failed delete here is not logged, unlike in purgeIfThreshold.
            dir.delete();
        }
    }
}
