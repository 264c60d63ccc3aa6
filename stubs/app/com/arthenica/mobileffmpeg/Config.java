package com.arthenica.mobileffmpeg;

import ffmpeg.FFmpegController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for mobile-ffmpeg's Config (FFmpeg for Android, which no registry serves), with only
 * the members the import worker's probe calls. A command runs in the ffmpeg found on the PATH (as
 * FFmpegController finds it) in place of the library's built-in one: its log goes line by line
 * into the output buffer c while d is set, waking threads that wait on c, and its exit code is
 * returned. Without an ffmpeg the command fails with code 1.
 */
public final class Config {

    /** The output buffer of the command that runs. */
    public static final AtomicReference<StringBuffer> c = new AtomicReference<>(new StringBuffer());

    /** Whether the command's log is collected in c. */
    public static volatile boolean d;

    private static volatile Process running;

    public static int nativeExecute(String[] arguments) {
        try {
            ArrayList<String> command = new ArrayList<>();
            command.add(new FFmpegController().executable);
            command.addAll(Arrays.asList(arguments));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running = process;
            try (BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = log.readLine(); line != null; line = log.readLine()) {
                    if (d) {
                        synchronized (c) {
                            c.get().append(line).append('\n');
                            c.notifyAll();
                        }
                    }
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        } finally {
            running = null;
        }
    }

    /** Stops the command that runs, if any. */
    public static void nativeCancel() {
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }
}
