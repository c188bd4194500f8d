/*
 * Builds an id by shifting each field to its offset in IdUtil, runs IdUtil.main on it with
 * standard output captured, and checks that each argument is printed followed by its decoded
 * fields.
 */
package com.dorsavia.soa.util.idgen;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class IdUtilTest {

    @Test
    public void printsTheFieldsOfEachId() {
        // connectTime sits at the lowest bits with no shift; here it is 1.
        long id = (5L << IdUtil.COUNTER_OFFSET) | (3L << IdUtil.INSTANCE_ID_OFFSET) | (2L << IdUtil.SESSION_ID_OFFSET) | 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The original stream is restored in the finally block even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            // The second argument has only low bits set, so it decodes to connectTime alone, with
            // the other fields zero.
            IdUtil.main(new String[]{Long.toString(id), "16383"});
        } finally {
            System.setOut(old);
        }
        assertEquals(id + " = connectTime=1 sessionId=2 instanceId=3 counter=5" + System.lineSeparator()
                + "16383 = connectTime=16383 sessionId=0 instanceId=0 counter=0" + System.lineSeparator(), out.toString());
    }
}
