/*
 * Reads a file written by AsyncBinaryLog, gunzipping it when the name ends in .gz or .gzip, and
 * passes each record to a Handler in file order. META records are consumed here to fill the
 * id-to-name maps, so handlers can resolve names through getTypeName. In follow mode the reader
 * waits at end of file for more data. Otherwise parse returns at end of file, even when the file
 * ends partway through a record.
 */
package com.dorsavia.netutils.binlog.impl;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.Files;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.TimeUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BinaryLogDecoder
{
    public static interface Handler
    {
        void handlePacket (int type, long time, byte [] buf);
    }

    private final InputStream in;
    private final boolean follow;
    private final IntMap<String> types = new IntHashMap3<String> (128);
    private final Map<String, Integer> typesByName = new HashMap<String, Integer> (128);

    public BinaryLogDecoder (File file) throws IOException
    {
        this (file, false);
    }

    public BinaryLogDecoder (File file, boolean follow) throws IOException
    {
        this.follow = follow;
        InputStream in = new FileInputStream (file);
        if (file.getName ().endsWith (".gzip") || file.getName ().endsWith (".gz"))
            in = Files.gunzip (in);
        this.in = in;
        types.put (AsyncBinaryLog.META, "META");
        types.put (AsyncBinaryLog.TEXT, "TEXT");
    }

    public void parse (Handler handler) throws IOException
    {
        try
        {
            for (;;)
            {
                byte [] head = new byte [14];
                read (head);

                // Header layout: bytes 0 to 7 hold the timestamp, 8 and 9 the type as unsigned 16
                // bits, and 10 to 13 the payload length; a length field of 100 leads to a 100-byte
                // payload read next.
                long time = BAIO.readLong (head, 0);
                int type = BAIO.readU16 (head, 8);
                int size = BAIO.readInt (head, 10);

                byte[] buf = new byte[size];
                read (buf);

                if (type == AsyncBinaryLog.META)
                {
                    // META records never reach the handler.
                    handleMeta (buf);
                }
                else
                {
                    handler.handlePacket (type, time, buf);
                }
            }
        }
        catch (EOFException e)
        {
            // expected
        }
    }

    private void read (byte[] buf) throws IOException
    {
        for (int len = buf.length, offset = 0; len > 0;)
        {
            // Loops because read may return fewer bytes than asked; offset and len track how many
            // are still needed.
            int count = in.read (buf, offset, len);
            if (count < 0)
                if (follow)
                    TimeUtils.sleep (250);
                else
                    throw new EOFException ("EOF (while trying to read " + len + " bytes)");
            else
            {
                offset += count;
                len -= count;
            }
        }
    }

    private void handleMeta (byte[] buf)
    {
        int type = BAIO.readU16 (buf, 0);
        String name = BAIO.readString (buf, 2);

        types.put (type, name);
        typesByName.put (name, type);
    }

    public static void main (String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.out.println ("Usage: BinaryLogDecoder [fileToDecode]");
            System.exit (1);
        }

        BinaryLogDecoder dec = new BinaryLogDecoder (new File (args [0]));
        try
        {
            dec.parse (new BasicHandler (dec, true));
        }
        finally
        {
            dec.close ();
        }
    }

    /**
     * Closes the underlying file.
     */
    public void close () throws IOException
    {
        in.close ();
    }

    public String getTypeName (int type)
    {
        return types.get (type);
    }

    public int getTypeId (String type)
    {
        Integer i = typesByName.get (type);
        // A result of -1 means no META record has named this type yet.
        return i != null ? i : -1;
    }
}
