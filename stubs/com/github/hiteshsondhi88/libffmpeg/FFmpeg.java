// Stand-in for the FFmpeg Android library, which ships an ffmpeg binary for Android CPUs only:
// this one hands the same arguments to the machine's ffmpeg (found as "ffmpeg" on PATH) on a
// background thread and reports to the handler on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final String BINARY = "ffmpeg";

    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Set while a command's process runs; cleared when it ends, before the final callbacks post.
    private boolean running;

    private FFmpeg() {
    }

    /**
     * The context is ignored here; the library uses it to find where its binary is installed.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks that "ffmpeg -version" runs and exits 0. Reports synchronously: onStart, then
     * onSuccess or onFailure, then onFinish.
     */
    public void loadBinary(LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
        // FFmpegNotSupportedException is never thrown here, unlike the library, which throws it on
        // a CPU it has no binary for; a missing or failing ffmpeg goes to onFailure instead.
        responseHandler.onStart();
        boolean ok;
        try {
            Process process = start(Arrays.asList(BINARY, "-version"));
            readAll(process.getInputStream(), null);
            ok = process.waitFor() == 0;
        } catch (IOException e) {
            ok = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ok = false;
        }
        if (ok) {
            responseHandler.onSuccess();
        } else {
            responseHandler.onFailure();
        }
        responseHandler.onFinish();
    }

    public void execute(String[] cmd, final ExecuteBinaryResponseHandler responseHandler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            running = true;
        }
        final List<String> command = new ArrayList<String>();
        command.add(BINARY);
        if (cmd != null) {
            command.addAll(Arrays.asList(cmd));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onStart();
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(command, responseHandler);
            }
        }, "ffmpeg-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void runCommand(List<String> command, final ExecuteBinaryResponseHandler responseHandler) {
        final StringBuilder output = new StringBuilder();
        boolean success;
        try {
            Process process = start(command);
            readAll(process.getInputStream(), new LineListener() {
                @Override
                public void onLine(final String line) {
                    output.append(line).append('\n');
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onProgress(line);
                        }
                    });
                }
            });
            success = process.waitFor() == 0;
        } catch (Exception e) {
            // Also covers a process that cannot start.
            output.append(e.toString());
            success = false;
        }
        synchronized (this) {
            running = false;
        }
        final boolean ok = success;
        final String message = output.toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    responseHandler.onSuccess(message);
                } else {
                    responseHandler.onFailure(message);
                }
                responseHandler.onFinish();
            }
        });
    }

    // stdin comes from /dev/null, so ffmpeg never waits for input; stderr joins stdout.
    private static Process start(List<String> command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        return builder.start();
    }

    private interface LineListener {
        void onLine(String line);
    }

    // Reads to the end, splitting on both \r and \n (ffmpeg ends progress lines with \r); empty
    // lines are skipped. A null listener just drains the stream.
    private static void readAll(InputStream in, LineListener listener) throws IOException {
        Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
        try {
            StringBuilder line = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                for (int i = 0; i < count; i++) {
                    char c = buffer[i];
                    if (c == '\r' || c == '\n') {
                        if (line.length() > 0 && listener != null) {
                            listener.onLine(line.toString());
                        }
                        line.setLength(0);
                    } else {
                        line.append(c);
                    }
                }
            }
            if (line.length() > 0 && listener != null) {
                listener.onLine(line.toString());
            }
        } finally {
            reader.close();
        }
    }
}
