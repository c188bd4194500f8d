/*
 * Writes data that Check can verify: in each round every pj gets its name bytes followed by the
 * extra bytes filled with j % 256, and the extra count grows by the increment. For example, 2
 * items, 2 updates, 3 extra and increment 1 leave p1 as "p1" plus four bytes of 1.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ffs.FlatFileSystem;

import java.util.Arrays;
import java.util.List;

public class Populate extends FFSCommand {

    @Override
    public void exec(FlatFileSystem ffs, List<String> args) throws Exception {
        System.out.print("# items : ");
        int nitems = Integer.parseInt(readLine());
        System.out.print("# updates : ");
        int updates = Integer.parseInt(readLine());
        System.out.print("extra bytes : ");
        int len = Integer.parseInt(readLine());
        System.out.print("increment : ");
        int inc = Integer.parseInt(readLine());

        for (int i = 0; i < updates; i++) {

            for (int j = 0; j < nitems; j++) {
                String p = "p" + j;
                byte[] buf = new byte[len + p.length()];
                // Names are ASCII, so the byte count of getBytes equals p.length().
                System.arraycopy(p.getBytes(), 0, buf, 0, p.length());
                Arrays.fill(buf, p.length(), buf.length, (byte) (j % 256));

                ffs.store(p, buf);
            }
            len += inc;
        }
    }

}
