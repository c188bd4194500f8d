/*
 * Prints each path from tool.glob, with the bytes rendered by LogUtils.toString. The header
 * depends on how many arguments were typed, not on how many names matched, so a lone pattern such
 * as "p*" prints every match without headers.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.LogUtils;
import com.dorsavia.util.ffs.FlatFileSystem;

import java.io.IOException;
import java.util.List;

public class Cat extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        for (String s : tool.glob(args)) {
            cat(s, args.size() > 1, ffs);
        }
    }

    private void cat(String path, boolean header, FlatFileSystem ffs) throws IOException {
        byte[] b = ffs.cat(path);
        if ( header ) {
            System.out.println("::::::::::::::::::");
            System.out.println(path);
            System.out.println("::::::::::::::::::");
        }
        System.out.println(LogUtils.toString(b));
    }

}
