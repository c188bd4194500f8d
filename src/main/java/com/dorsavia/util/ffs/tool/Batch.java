/*
 * Load generator: reads an item count, a number of rounds, a buffer length and an increment, then
 * in each round stores a zero-filled buffer under p0 to p(n-1) and grows the length by the
 * increment. For example, 2 items, 3 updates, length 10 and increment 5 store 10, 15 and then 20
 * bytes into p0 and p1.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ffs.FlatFileSystem;

import java.util.List;

public class Batch extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        System.out.print("# items : ");
        int nitems = Integer.parseInt(readLine());
        System.out.print("# updates : ");
        int updates = Integer.parseInt(readLine());
        System.out.print("buf length : ");
        int len = Integer.parseInt(readLine());
        System.out.print("increment : ");
        int inc = Integer.parseInt(readLine());

        for (int i = 0; i < updates; i++) {

            for (int j = 0; j < nitems; j++) {
                String p = "p" + j;
                byte[] buf = new byte[len];

                ffs.store(p, buf);
            }
            len += inc;
        }
    }

}
