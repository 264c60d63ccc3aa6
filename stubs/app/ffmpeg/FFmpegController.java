package ffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the FFmpeg library that the app's teaser maker calls (no FFmpeg for Android is
 * served by the registries). Runs an ffmpeg executable found on the PATH to label and re-encode teaser clips. The
 * constructor fails when no executable is found.
 */
public final class FFmpegController {

    public final String executable;

    public FFmpegController() throws IOException {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, "ffmpeg");
                if (candidate.canExecute()) {
                    executable = candidate.getAbsolutePath();
                    return;
                }
            }
        }
        throw new IOException("No ffmpeg executable on the PATH");
    }

    /**
     * Both encodes write 30 fps, the endings' rate, so that their H.264 setups match and the app
     * can append one track to the other.
     *
     * Scales src to size[0] x size[1] and lays the png (of the same size) over it. With keepAudio
     * the audio track is copied, else it is dropped.
     */
    public void overlay(File src, File png, int[] size, boolean keepAudio, File out) throws IOException, InterruptedException {
        ArrayList<String> args = new ArrayList<>(Arrays.asList("-i", src.getAbsolutePath(), "-i", png.getAbsolutePath(),
                "-filter_complex", "[0:v]scale=" + size[0] + ":" + size[1] + "[v];[v][1:v]overlay=0:0",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-r", "30"));
        if (keepAudio) {
            args.addAll(Arrays.asList("-c:a", "aac"));
        } else {
            args.add("-an");
        }
        args.add(out.getAbsolutePath());
        run(args);
    }

    /**
     * Re-encodes in to H.264/AAC at 640x360 (orientation 2) or 360x640 (any other), with the png
     * laid over it when given.
     */
    public void transcode(File in, File png, File out, int orientation) throws IOException, InterruptedException {
        String size = orientation == 2 ? "640:360" : "360:640";
        ArrayList<String> args = new ArrayList<>(Arrays.asList("-i", in.getAbsolutePath()));
        if (png != null) {
            args.addAll(Arrays.asList("-i", png.getAbsolutePath(), "-filter_complex", "[0:v]scale=" + size + "[v];[v][1:v]overlay=0:0"));
        } else {
            args.addAll(Arrays.asList("-vf", "scale=" + size));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-r", "30", "-c:a", "aac", out.getAbsolutePath()));
        run(args);
    }

    private void run(List<String> args) throws IOException, InterruptedException {
        ArrayList<String> command = new ArrayList<>();
        command.add(executable);
        command.add("-y");
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The log is read to its end so a full pipe cannot stall ffmpeg.
        try (InputStream log = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            while (log.read(buffer) != -1) {
                // discarded
            }
        }
        int code = process.waitFor();
        if (code != 0) {
            throw new IOException("ffmpeg exited with " + code);
        }
    }
}
