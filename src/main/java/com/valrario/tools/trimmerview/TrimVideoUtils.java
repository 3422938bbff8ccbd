package com.valrario.tools.trimmerview;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a time range out of an mp4 file without re-encoding, using mp4parser.
 */
public class TrimVideoUtils {

    private TrimVideoUtils() {
    }

    /**
     * Writes the part of src between startMs and endMs to dst and returns new File(dst). Video and
     * audio tracks are kept. The start moves back to the key frame at or before it and the end
     * moves on to the next key frame (or the end of the video), so the clip starts decodable.
     *
     * @throws IOException when src cannot be read or the range holds no samples
     */
    public static File startTrim(File src, String dst, long startMs, long endMs) throws IOException {
        if (src == null || !src.isFile() || !src.canRead()) {
            throw new FileNotFoundException("Cannot read " + src);
        }
        Movie movie;
        try {
            movie = MovieCreator.build(src.getAbsolutePath());
        } catch (RuntimeException e) {
            throw new IOException("Cannot parse " + src, e);
        }
        try {
            List<Track> tracks = new ArrayList<Track>();
            Track videoTrack = null;
            for (Track track : movie.getTracks()) {
                String handler = track.getHandler();
                if ("vide".equals(handler) || "soun".equals(handler)) {
                    tracks.add(track);
                }
                if (videoTrack == null && "vide".equals(handler)
                        && track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    videoTrack = track;
                }
            }
            if (tracks.isEmpty()) {
                throw new IOException("No video or audio track in " + src);
            }

            double startTime = startMs / 1000.0;
            double endTime = endMs / 1000.0;
            if (videoTrack != null) {
                startTime = snapToSyncSample(videoTrack, startTime, false);
                endTime = snapToSyncSample(videoTrack, endTime, true);
            }

            Movie result = new Movie();
            result.setMatrix(movie.getMatrix());
            boolean hasSamples = false;
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                long startSample = -1;
                long endSample = durations.length;
                double time = 0;
                for (int i = 0; i < durations.length; i++) {
                    if (startSample < 0 && time >= startTime) {
                        startSample = i;
                    }
                    if (time >= endTime) {
                        endSample = i;
                        break;
                    }
                    time += durations[i] / timescale;
                }
                if (startSample < 0 || endSample <= startSample) {
                    continue;
                }
                result.addTrack(new CroppedTrack(track, startSample, endSample));
                hasSamples = true;
            }
            if (!hasSamples) {
                throw new IOException("No samples between " + startMs + " and " + endMs + " ms");
            }

            Container out;
            try {
                out = new DefaultMp4Builder().build(result);
            } catch (RuntimeException e) {
                throw new IOException("Cannot build " + dst, e);
            }
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                FileChannel fc = fos.getChannel();
                out.writeContainer(fc);
            } finally {
                fos.close();
            }
        } finally {
            for (Track track : movie.getTracks()) {
                try {
                    track.close();
                } catch (IOException ignored) {
                }
            }
        }
        return new File(dst);
    }

    /**
     * Returns the time in seconds of the sync sample at or before time, or, when next is true, of
     * the first one at or after it (the track's end when there is none).
     */
    private static double snapToSyncSample(Track track, double time, boolean next) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        double[] syncTimes = new double[syncSamples.length];
        int syncIndex = 0;
        double current = 0;
        for (int i = 0; i < durations.length && syncIndex < syncSamples.length; i++) {
            // Sync sample numbers start at 1
            if (syncSamples[syncIndex] == i + 1) {
                syncTimes[syncIndex++] = current;
            }
            current += durations[i] / timescale;
        }
        double trackEnd = 0;
        for (long duration : durations) {
            trackEnd += duration / timescale;
        }
        double previous = syncTimes[0];
        for (int i = 0; i < syncIndex; i++) {
            if (syncTimes[i] > time) {
                return next ? syncTimes[i] : previous;
            }
            previous = syncTimes[i];
            if (next && syncTimes[i] == time) {
                return time;
            }
        }
        return next ? trackEnd : previous;
    }
}
