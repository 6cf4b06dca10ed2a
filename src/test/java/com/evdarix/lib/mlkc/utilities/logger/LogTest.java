/*
 * Initialises FileLogger, writes warning, error and debug lines through Log, and rereads the log
 * file until they appear. It then checks the line format, the exception written after a null
 * message and the masked password. The path is cleared after each test so that logging to the file
 * stops.
 */
package com.evdarix.lib.mlkc.utilities.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void stopFileLogging() {
        FileLogger.INSTANCE.setLogFilePath(null);
    }

    @Test
    public void linesReachTheLogFileOfTheSupportEmail() throws Exception {
        FileLogger.INSTANCE.init(RuntimeEnvironment.getApplication());
        String path = FileLogger.INSTANCE.getLogFilePath();
        assertNotNull(path);

        Log.w("KCTest", "disk full");
        Log.e("KCTest", null, new IllegalStateException("boom"));
        Log.d("KCTest", "{\"login\":\"ann\",\"password\":\"s3cret\"}");

        // FileLogger writes on the io scheduler
        String text = "";
        // Reads the file up to 50 times, 100 ms apart (about five seconds), stopping once both the
        // error and the debug line are visible.
        for (int i = 0; i < 50 && !(text.contains("boom") && text.contains("password")); i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains("WARNING :: KCTest :: disk full"));
        // A null message is written as the text null, with the exception's class and message on
        // the next line.
        assertTrue(text, text.contains("ERROR :: KCTest :: null\njava.lang.IllegalStateException: boom"));
        // A password that is the body's last field is masked too
        assertTrue(text, text.contains("\"password\":\"**************\"}"));
        assertFalse(text, text.contains("s3cret"));
    }
}
