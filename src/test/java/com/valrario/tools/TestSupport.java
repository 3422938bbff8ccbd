/*
 * Helpers the Robolectric tests share. run starts ffmpeg or ffprobe as a process on the host and
 * fails the test on a non-zero exit; video and duration build on it. Other helpers grant runtime
 * permissions on the shadow application and clear FileProvider's root cache by reflection. waitFor
 * drives the main looper until a condition holds.
 */
package com.valrario.tools;

import android.Manifest;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: real media made with the machine's ffmpeg, the storage permissions, and
 * waiting for background work (AsyncTask, ffmpeg) whose results are posted to the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs ffmpeg (or ffprobe) with these arguments and returns what it printed. */
    public static String run(String... command) throws Exception {
        // Stderr is merged into stdout so a failure shows ffmpeg's log; input comes from /dev/null
        // so the process can never wait on a prompt.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectInput(new File("/dev/null")).start();
        // All output is read before waitFor, so a full pipe cannot block the process.
        String output = new String(readAll(process.getInputStream()));
        // The output becomes the assertion message when the exit code is not 0.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A real mp4 of 160x120 with a key frame every second. */
    public static File video(File file, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        // At 10 frames per second, -g 10 puts a key frame every 10 frames, which is one per
        // second.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", String.valueOf(seconds),
                "-pix_fmt", "yuv420p", "-g", "10", file.toString());
        return file;
    }

    /** Duration in seconds that ffprobe reads from the file's container. */
    public static double duration(File file) throws Exception {
        // csv=p=0 prints the bare number, so it parses directly as seconds.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.toString()).trim());
    }

    public static void grantStoragePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** FileProvider keeps the roots it resolved in a static cache, which outlives a test's folders. */
    public static void clearFileProviderRoots() throws Exception {
        // Reads the private static field by its name "sCache" in the support library's
        // FileProvider.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, for up to a minute. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1200 rounds of 50 ms is about a minute, plus the time idle spends running posted tasks.
        for (int i = 0; i < 1200; i++) {
            // Runs everything posted to the main looper so far, such as results that background
            // work posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
