package com.dorsavia.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;

/**
 * Expands a "%d" date placeholder in the file name whenever log4j sets the file.
 */
public class DateFileAppender extends FileAppender {

    private final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");


    @Override
    public void setFile(String file) {
        super.setFile(getCustomFileName(file));
    }

    /**
     * Formatting date into file name from property like %d{ddMMyyyy_HHmm}
     *
     * @param file file name with date format inside
     * @return real file name. Many files names will not match here as they have no "%d"
     */
    private String getCustomFileName(String file) {
        // "app-%d{yyyyMMdd}.log" becomes "app-" + formatted date + ".log". A trailing "%d" leaves
        // one piece after split, so that name is kept unchanged.
        String[] splitted = file.split("%d");
        if (splitted != null && splitted.length >= 2) {
            String start = splitted[0];
            String end = splitted[1];
            // Only a '{' directly after %d starts a custom pattern. Otherwise the default format
            // is inserted and the rest is kept.
            if (end.length() != 0 && end.charAt(0) == '{') {
                int index = end.indexOf("}");
                if (index == -1) {
                    throw new IllegalArgumentException("Unvalid file date format: missing '}' in " + file);
                }
                DateFormat df = new SimpleDateFormat(end.substring(1, index));
                int offset = end.length() > index ? index + 1 : index;
                return start + df.format(new Date(System.currentTimeMillis())) + end.substring(offset);
            } else {
                return start + FORMAT.format(new Date(System.currentTimeMillis())) + end;
            }
        }
        return file;
    }
}
