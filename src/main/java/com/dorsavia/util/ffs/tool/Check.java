/*
 * Verifies data written by Populate: each pj must hold its own name's bytes followed by the extra
 * bytes, all equal to j % 256. The extra count entered must be Populate's final length; for
 * example, p3 with 4 extra bytes must be "p3" then four bytes of 3. The first mismatch throws
 * RuntimeException.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ffs.FlatFileSystem;

import java.util.List;

public class Check extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        System.out.print("# items : ");
        int nitems = Integer.parseInt(readLine());
        System.out.print("extra bytes : ");
        int len = Integer.parseInt(readLine());

        for (int j = 0; j < nitems; j++) {
            String p = "p" + j;
            byte[] buf = ffs.cat(p);
            if ( buf.length != p.length() + len ) { throw new RuntimeException("Invalid length for " + p); }
            if ( !p.equals(new String(buf, 0, p.length())) ) { throw new RuntimeException("Invalid data beginning for " + p); }
            // Same fill value Populate uses; j = 300 expects 44.
            byte mod = (byte) (j % 256);
            for (int i = p.length(); i < buf.length; i++) {
                if ( buf[i] != mod ) { throw new RuntimeException("Invalid data end for " + p); }
            }
        }
        System.out.println("Test OK");
    }

}
