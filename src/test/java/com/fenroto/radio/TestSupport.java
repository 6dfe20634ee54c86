/*
 * Gives the tests one fixture folder, a wait that drains the main looper before each check so that
 * posted callbacks have run, and a fresh data folder per call built on the fixture's audio.
 */
package com.fenroto.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The stand-ins' data and a wait for the app's background work, shared by the tests. */
final class TestSupport {
    /**
     * The path is relative, so it resolves against the working directory and the tests must run
     * from the project root.
     */
    static final File DATA = new File("stubs/data");

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** A data folder for the station server holding the given file, beside the stream's audio. */
    static File dataWith(String fileName, String content) throws Exception {
        File dir = Files.createTempDirectory("station").toFile();
        // stream.mp3 must exist in DATA or the copy throws; each call makes a new temporary
        // folder, so tests never share the files they write.
        Files.copy(new File(DATA, "stream.mp3").toPath(), new File(dir, "stream.mp3").toPath());
        Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
