package com.garmevan.cakmade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the app as a phone would (README, "Start the app"): opens the screen named by the
 * property "start" ("" = the first launcher) and follows the user actions, one a line, read from
 * the file named by "start.script" (/dev/tty to type them). Outside such a run it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        final String screen = System.getProperty("start");
        // Without the "start" property this is an ordinary test run, so the test passes without
        // opening anything.
        if (screen == null) {
            return;
        }
        // An empty property means the first launcher, which is passed on as null.
        final Phone phone = new Phone().open(screen.isEmpty() ? null : screen);
        System.out.println("opened " + phone.activity.getClass().getSimpleName());
        final String script = System.getProperty("start.script", "/dev/tty");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines and lines starting with # are skipped, and "quit" ends the run
                // before the end of the file.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                if (line.trim().equals("quit")) {
                    break;
                }
                System.out.println("> " + line.trim());
                // The trimmed line is only echoed; phone.act gets the line as read.
                System.out.println(phone.act(line));
                System.out.flush();
            }
        }
        phone.close();
    }
}
