/*
 * Starts the app and lets a fresh thread die of an uncaught exception. It then searches the log
 * directory for a .slog file that contains the exception's message, and checks the file's app id
 * line, its user id line for the current member, and the stack trace naming this class.
 */
package com.bravano.vvportal.logs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 31: an exception that nothing catches is written as a .slog crash log. */
public class LogInitializerTest extends AppTest {

    @Test
    public void uncaughtExceptionIsWrittenAsACrashLog() throws Exception {
        launch();

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("shelf sync broke");
        });
        worker.start();
        // join returns only after the thread has ended, and the uncaught handler runs on that
        // thread before it ends, so the log can be read without waiting.
        worker.join();

        String log = null;
        for (File file : CacheFileUtil.getLogDir().listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Every file in the directory is read, but only a .slog that holds this message is
            // kept; earlier logs are skipped.
            if (file.getName().endsWith(".slog") && text.contains("shelf sync broke")) {
                log = text;
            }
        }
        assertNotNull(log);
        assertTrue(log.contains("app_id:1483061965\n"));
        assertTrue(log.contains("user_id:" + MyApplication.instance.pushSetting.memberId + "\n"));
        // The trace must name this test class, where the throwing lambda is declared.
        assertTrue(log.contains(LogInitializerTest.class.getName()));
    }
}
