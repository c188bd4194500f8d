/*
 * Stores the second argument, converted by LogUtils.toBytes, under the path given first; any
 * argument count other than two throws RuntimeException.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.LogUtils;
import com.dorsavia.util.ffs.FlatFileSystem;

import java.io.IOException;
import java.util.List;

public class Put extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        if ( args.size() != 2 ) { throw new RuntimeException("Expecting two arguments: path and data"); }
        put(ffs, args.get(0), args.get(1));
    }

    private void put(FlatFileSystem ffs, String path, String data) throws IOException {
        ffs.store(path, LogUtils.toBytes(data));
    }

}
