/*
 * Fingerprints an MP4 file by running sampled bytes of its first video track through MD5. fromFile
 * parses the file and finds the track, then drains the track's samples, wrapped in a SampleStream,
 * through a DigestInputStream. AvatarFiles.toHashString turns the digest into the stored string,
 * and equality and hashing depend only on that string.
 */
package app.helpers;

import android.util.Log;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import velmevio.AvatarFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.IntBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * generate video content hashes
 */
public final class VideoHash {
    public static final class SampleStream extends InputStream {
        public IntBuffer buffer;
        public final Iterator<Sample> samples;

        @Override
        public final int read() {
            int skipped = 0;
            try {
                return this.buffer.get();
            } catch (BufferUnderflowException e) {
                // jump ahead so that only samples spread over the track are read
                int limit = this.skipCount;
                // With skipCount at a fifth of the sample count, each refill skips skipCount-1
                // samples, so 20 samples give skipCount 4 and samples 0, 4, 8, 12 and 16 are read;
                // below 10 samples nothing is skipped.
                while (skipped < limit - 1) {
                    if (!this.samples.hasNext()) {
                        return -1;
                    }
                    this.samples.next();
                    skipped++;
                }
                if (this.samples.hasNext()) {
                    // asIntBuffer exposes only whole four-byte groups, so the last 1 to 3 bytes of
                    // a sample are never read.
                    this.buffer = this.samples.next().asByteBuffer().asIntBuffer();
                    return this.buffer.get();
                } else {
                    return -1;
                }
            }
        }

        public final int skipCount;

        public SampleStream(List<Sample> sampleList) {
            samples = sampleList.iterator();
            // The first sample is loaded at once, so the list must hold at least one sample or
            // next() throws.
            buffer = samples.next().asByteBuffer().asIntBuffer();
            skipCount = sampleList.size() / 5;
        }
    }

    public static VideoHash fromFile(File file) {
        Movie movie;
        try {
            movie = MovieCreator.build(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("VideoHash", "broken mp4 file: " + file.getName());
            // A parse failure surfaces as the same undeclared IOException as a missing video
            // track.
            throw sneakyThrow(new IOException("Can't find video track for " + file));
        }
        Iterator<Track> it = movie.getTracks().iterator();
        Track found = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Track obj = it.next();
            Track candidate = obj;
            // "vide" is the MP4 handler type of video tracks, and the first match wins.
            if (candidate.getHandler().equals("vide")) {
                found = obj;
                break;
            }
        }
        Track videoTrack = found;
        if (videoTrack == null) {
            throw sneakyThrow(new IOException("Can't find video track for " + file));
        }
        final SampleStream sampleStream = new VideoHash.SampleStream((List<Sample>) videoTrack.getSamples());
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            DigestInputStream digestStream = new DigestInputStream((InputStream) sampleStream, (MessageDigest) digest);
            // The empty loop only drains the stream, since DigestInputStream feeds the low byte of
            // each value read into the digest.
            do  {
            }
            while ((long) digestStream.read() != -1);
            byte[] hashBytes = digest.digest();

            return new VideoHash(AvatarFiles.toHashString(hashBytes));
        } catch (NoSuchAlgorithmException e) {
            // Without an MD5 provider the caller gets null instead of a hash.
            return null;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is rethrown unchanged, and the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    public final String hash;

    public VideoHash(String str) {
        hash = str;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VideoHash) && ((VideoHash) obj).hash.equals(hash);
    }

    @Override
    public String toString() {
        return this.hash;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash);
    }
}
