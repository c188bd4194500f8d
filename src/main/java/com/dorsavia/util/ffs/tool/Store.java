/*
 * Prompts for a path and a length; a blank length stores the next line's bytes, otherwise a
 * zero-filled buffer of that size is stored, and then the FFS state is dumped.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ffs.FlatFileSystem;

import java.util.List;

public class Store extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        System.out.print("store path : ");
        String path = readLine();
        System.out.print("buf length (return for manual input): ");
        String lin = readLine().trim();
        if ( lin.equals("") ) {
            System.out.println("Data : ");
            ffs.store(path, readLine().getBytes());
        } else {
            // A non-numeric length throws NumberFormatException before anything is stored.
            int len = Integer.parseInt(lin);
            byte[] buf = new byte[len];
            ffs.store(path, buf);

        }
        ffs.dump();
        ffs.dumpInfo();
    }

}
