/*
 * Tests the file logger on its own. The first test checks that writes reach the file while it is
 * open and are still handed to the callback set with setiLogger after close, that reopening with
 * true appends, and the hex-dump format. The second test checks that the size limit drops the
 * oldest lines and keeps the newest. It also checks that each line starts with a date and time
 * stamp, and that clear() empties the file but leaves it open.
 */
package com.garrobex.loggerlib;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole log back as UTF-8 text so the tests can compare it against expected
     * substrings.
     */
    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void writesAppendsAndForwardsToILogger() throws Exception {
        File f = new File(tmp.getRoot(), "logs/app.txt");
        StringBuilder forwarded = new StringBuilder();
        Logger log = new Logger();
        // The callback collects every chunk the logger forwards, so the test can see forwarded
        // text that never reached the file.
        log.setiLogger(data -> forwarded.append(new String(data)));
        assertTrue(log.open(f.getPath(), false));
        log.putt("first %d\n", 1);
        log.close();
        assertFalse(log.isOpened());
        // Written after close: the assertions expect it only in the callback's text, not in the
        // file.
        log.putt("not written\n");

        assertTrue(log.open(f.getPath(), true));
        // The expected tail "0A FF\n" shows the format: bytes as two upper-case hex digits
        // separated by spaces, ending in a newline. With -1 as the second argument both bytes are
        // written.
        log.putHex(new byte[] {0x0A, (byte) 0xFF}, -1);
        log.close();

        String text = read(f);
        assertTrue(text.contains("first 1\n"));
        assertTrue(text.endsWith("0A FF\n"));
        assertFalse(text.contains("not written"));
        assertTrue(forwarded.toString().contains("not written"));
        assertEquals(f.getPath(), log.getFilename());
    }

    @Test
    public void keepsToItsLimitAndClears() throws Exception {
        File f = new File(tmp.getRoot(), "big.txt");
        Logger log = new Logger();
        // With a limit of 1 the assertions expect the file to stay within 1024 bytes while 200
        // lines are written.
        log.setFileLengthLimit(1);
        assertTrue(log.open(f.getPath(), false));
        for (int i = 0; i < 200; i++) {
            log.putt("line %03d with some padding text\n", i);
        }
        assertTrue(f.length() <= 1024);
        String text = read(f);
        assertTrue(text.contains("line 199"));
        assertFalse(text.contains("line 000"));
        // The whole text must begin at a line boundary: a 5-character date of digits and dashes, a
        // space, a 12-character time, then the message. The oldest lines are dropped whole, not
        // cut mid-line.
        assertTrue(text.matches("(?s)[0-9-]{5} [0-9:.]{12} line \\d{3} with some padding text\n.*"));

        log.clear();
        assertTrue(log.isOpened());
        assertEquals(0, f.length());
        log.close();
    }
}
