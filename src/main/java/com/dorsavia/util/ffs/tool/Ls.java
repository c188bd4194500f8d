/*
 * Lists entries with their sizes: all names sorted when no argument is given, otherwise the glob
 * expansion in argument order, unsorted.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ffs.FlatFileSystem;

import java.util.Arrays;
import java.util.List;

public class Ls extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        String[] l;
        if ( args.isEmpty() ) {
            l = ffs.list();
            Arrays.sort(l);
        } else {
            l = tool.glob(args).toArray(new String[0]);
        }
        for (int i = 0; i < l.length; i++) {
            // Literal names from glob reach getSize even if they are absent.
            System.out.println(l[i] + " (" + ffs.getSize(l[i]) + " bytes)");
        }
    }

}
