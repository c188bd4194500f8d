/*
 * Prints each decoded packet as one line of timestamp, type name and text, to standard output
 * unless setOutput redirects it. TEXT packets are shown as strings. Other types go to a
 * PrettyPrinter when pretty printing is on and one is registered for the type's name; otherwise
 * they are shown as LogUtils renders the raw bytes.
 */
package com.dorsavia.netutils.binlog.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.DateFormats;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.LogUtils;
import com.dorsavia.util.TLDateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class BasicHandler implements BinaryLogDecoder.Handler
{
    private static final Log log = Logging.get (BasicHandler.class);

    private final BinaryLogDecoder dec;
    private final boolean prettyPrint;
    private final IntMap<PrettyPrinter> printers = new IntHashMap3<PrettyPrinter> ();
    private final Map<String, PrettyPrinter> printersByName = new HashMap<String, PrettyPrinter> ();
    private PrintStream out = System.out;
    private SimpleDateFormat timestampFormat = DateFormats.TIMESTAMP_ISO8601;

    public BasicHandler (BinaryLogDecoder dec, boolean prettyPrint)
    {
        this.dec = dec;
        this.prettyPrint = prettyPrint;
    }

    public void handlePacket (int type, long time, byte[] buf)
    {
        if (type == AsyncBinaryLog.TEXT)
        {
            print (type, time, new String (buf));
        }
        else
        {
            PrettyPrinter pp = prettyPrint ? getPrinter (type) : null;
            if (pp == null)
                print (type, time, LogUtils.toString (buf));
            try
            {
                if (pp != null)
                {
                    // A null result prints nothing for this packet, and an exception prints the
                    // raw bytes marked ERROR IN instead.
                    String ppt = pp.prettyPrint (type, buf, 0, buf.length);
                    if (ppt != null)
                        print (type, time, ppt);
                }
            }
            catch (Exception ex)
            {
                log.error (ex, ex);
                print (type, time, "ERROR IN: " + LogUtils.toString (buf));
            }
        }
    }

    private PrettyPrinter getPrinter (int type)
    {
        PrettyPrinter p;
        p = printers.get (type);
        if (p == null)
            p = printersByName.get (dec.getTypeName (type));
        return p;
    }

    private void print (int type, long time, String s)
    {
        // The timestamp is right-aligned in 20 columns and the type name left-aligned in 9; an id
        // with no known name prints as null.
        out.printf ("%20s  %-9s  %s\n", timestampFormat.format (new Date (time)), dec.getTypeName (type), s);
    }

    public void addDecoder (String type, PrettyPrinter printer)
    {
        printersByName.put (type, printer);
    }

    public void setOutput (File outputFile) throws FileNotFoundException
    {
        PrintStream previous = this.out;
        this.out = new PrintStream (outputFile);
        // The previous stream is closed unless it is standard output, which must stay open.
        if (previous != System.out)
            previous.close ();
    }

    public void setTimeZone (TimeZone tz) throws FileNotFoundException
    {
        // A new format with the same pattern is built so that the shared DateFormats instance
        // keeps its own time zone.
        TLDateFormat fmt = new TLDateFormat (DateFormats.TIMESTAMP_ISO8601.toPattern ());
        fmt.setTimeZone (tz);
        this.timestampFormat = fmt;
    }
}
