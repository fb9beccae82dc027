/*
 * Captures what DateUtil.main prints to System.out and checks that it is 144; the previous stream
 * is restored in finally, so later tests print normally.
 */
package com.clj.teaiyang.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class DateUtilTest {

    @Test
    public void mainPrintsTheMinutesBetweenTheTwoTimes() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            DateUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // 12:00:00 to 14:22:99 (read as 14:23:39) is 143 minutes 39 seconds, rounded up
        assertEquals("144", buf.toString().trim());
    }
}
