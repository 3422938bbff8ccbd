/*
 * Trims an mp4 by copying whole samples into a new container, with no decoding. startTrim loads
 * the movie and keeps its video and sound tracks. It snaps the cut points to the sync samples of
 * the first video track, through syncTickAtOrBefore and syncTickAtOrAfter, which both build on
 * syncTicks. For each kept track it then finds the samples that start inside the cut and wraps
 * them in a CroppedTrack. Times from different timescales are compared exactly by
 * cross-multiplying rationals. chunkStarts drives the builder's Fragmenter, so every output track
 * gets a chunk about once per second.
 */
package com.valrario.tools.trimmerview;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.builder.Fragmenter;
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
        // Rejects null, missing, non-file and unreadable sources before any parsing.
        if (src == null || !src.isFile() || !src.canRead()) {
            throw new FileNotFoundException("Cannot read " + src);
        }
        Movie movie;
        try {
            movie = MovieCreator.build(src.getAbsolutePath());
        } catch (RuntimeException e) {
            // Parse failures are rethrown as IOException, so callers handle one exception type.
            throw new IOException("Cannot parse " + src, e);
        }
        try {
            List<Track> tracks = new ArrayList<Track>();
            Track videoTrack = null;
            for (Track track : movie.getTracks()) {
                String handler = track.getHandler();
                // Handler types "vide" and "soun" mark video and sound tracks; any other track is
                // left out of the result.
                if ("vide".equals(handler) || "soun".equals(handler)) {
                    tracks.add(track);
                }
                // Only a video track with a non-empty sync-sample list is used for snapping;
                // without one the cut uses the requested milliseconds as they are.
                if (videoTrack == null && "vide".equals(handler)
                        && track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    videoTrack = track;
                }
            }
            if (tracks.isEmpty()) {
                throw new IOException("No video or audio track in " + src);
            }

            // Cut times as fractions of a second, {numerator, denominator}, so that sample times
            // compare exactly
            long[] start = {startMs, 1000};
            long[] end = {endMs, 1000};
            if (videoTrack != null) {
                long timescale = videoTrack.getTrackMetaData().getTimescale();
                // Example: timescale 90000 with sync samples at 0, 90000 and 180000 (0, 1 and 2
                // s). startMs 1500 snaps back to {90000, 90000}, which is 1 s, and endMs 1500
                // snaps on to {180000, 90000}, which is 2 s.
                start = new long[]{syncTickAtOrBefore(videoTrack, startMs), timescale};
                end = new long[]{syncTickAtOrAfter(videoTrack, endMs), timescale};
            }

            Movie result = new Movie();
            result.setMatrix(movie.getMatrix());
            boolean hasSamples = false;
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                long timescale = track.getTrackMetaData().getTimescale();
                // -1 means no sample of this track starts at or after the cut start. The end
                // defaults to the sample count, so a cut reaching past the track keeps its tail.
                long startSample = -1;
                long endSample = durations.length;
                long tick = 0;
                for (int i = 0; i < durations.length; i++) {
                    // Tests tick/timescale >= start[0]/start[1] without division. Example: audio
                    // at timescale 44100 with 1024-tick samples and a 1 s start picks i = 44
                    // (45056 ticks, about 1.022 s), because 43 samples reach only 44032.
                    if (startSample < 0 && tick * start[1] >= start[0] * timescale) {
                        startSample = i;
                    }
                    // The end is exclusive: the first sample starting at or after the cut end is
                    // left out. If it is the same sample as the start, the track is empty and
                    // skipped.
                    if (tick * end[1] >= end[0] * timescale) {
                        endSample = i;
                        break;
                    }
                    tick += durations[i];
                }
                // Tracks with no samples in the range, such as audio ending before the cut start,
                // are left out of the result.
                if (startSample < 0 || endSample <= startSample) {
                    continue;
                }
                // Takes the half-open sample range [startSample, endSample) of the source track.
                result.addTrack(new CroppedTrack(track, startSample, endSample));
                hasSamples = true;
            }
            if (!hasSamples) {
                // Thrown only when every track came out empty.
                throw new IOException("No samples between " + startMs + " and " + endMs + " ms");
            }

            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The library's default chunking gives a short track (one key frame, about a
            // second) no chunk at all, which makes an unreadable file
            builder.setFragmenter(new Fragmenter() {
                @Override
                public long[] sampleNumbers(Track track) {
                    return chunkStarts(track);
                }
            });
            Container out = builder.build(result);
            // Creates dst, or overwrites it if it exists.
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                FileChannel fc = fos.getChannel();
                out.writeContainer(fc);
            } finally {
                // Closes the stream even when writing fails.
                fos.close();
            }
        } catch (RuntimeException e) {
            // Library errors while cutting or writing also reach the caller as IOException.
            throw new IOException("Cannot trim " + src, e);
        } finally {
            // Every source track is closed on every path, and close failures are ignored so they
            // cannot hide the exception in flight.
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
     * Numbers (from 1) of the samples that start a chunk: the first one, then one about every
     * second of track time, so chunks of all tracks line up.
     */
    private static long[] chunkStarts(Track track) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        List<Long> starts = new ArrayList<Long>();
        // The first sample always starts a chunk, so a track shorter than a second still gets one.
        starts.add(1L);
        long tick = 0;
        long nextChunk = timescale;
        for (int i = 0; i < durations.length; i++) {
            // Example: timescale 1000 and 400-tick samples give ticks 0, 400, 800, 1200, 1600,
            // 2000. Sample 4 (tick 1200) passes 1000, and sample 6 (tick 2000) passes 2000, so the
            // result is [1, 4, 6].
            if (i > 0 && tick >= nextChunk) {
                starts.add((long) i + 1);
                // Steps past every boundary the tick has reached, so one long sample spanning
                // several seconds starts only one chunk. Example: tick 3500 with nextChunk 1000
                // leaves nextChunk at 4000.
                while (nextChunk <= tick) {
                    nextChunk += timescale;
                }
            }
            tick += durations[i];
        }
        long[] result = new long[starts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = starts.get(i);
        }
        return result;
    }

    /**
     * Start times of the sync samples of track, in its timescale.
     */
    private static long[] syncTicks(Track track) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        long[] ticks = new long[syncSamples.length];
        int count = 0;
        long tick = 0;
        // Walks the samples and the sync list together, so the sync numbers must be ascending; it
        // stops once all have been found.
        for (int i = 0; i < durations.length && count < syncSamples.length; i++) {
            // Sync sample numbers start at 1
            if (syncSamples[count] == i + 1) {
                ticks[count++] = tick;
            }
            tick += durations[i];
        }
        // Shrinks the array when some sync numbers were never matched.
        long[] result = new long[count];
        System.arraycopy(ticks, 0, result, 0, count);
        return result;
    }

    /**
     * Time of the last sync sample at or before timeMs (the first one if none is), in the track's
     * timescale.
     */
    private static long syncTickAtOrBefore(Track track, long timeMs) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] ticks = syncTicks(track);
        // Falls back to the first sync sample when every one lies after timeMs, and to 0 when the
        // track has none.
        long result = ticks.length > 0 ? ticks[0] : 0;
        for (long tick : ticks) {
            // Tests tick/timescale <= timeMs/1000. The ticks ascend, so the last overwrite is the
            // latest sync sample that qualifies.
            if (tick * 1000 <= timeMs * timescale) {
                result = tick;
            }
        }
        return result;
    }

    /**
     * Time of the first sync sample at or after timeMs, or the end of the track if there is none,
     * in the track's timescale.
     */
    private static long syncTickAtOrAfter(Track track, long timeMs) {
        long timescale = track.getTrackMetaData().getTimescale();
        for (long tick : syncTicks(track)) {
            // The ticks ascend, so the first match is the earliest sync sample at or after timeMs.
            if (tick * 1000 >= timeMs * timescale) {
                return tick;
            }
        }
        // No later sync sample exists, so the end is the sum of all durations, which is the
        // track's length.
        long trackEnd = 0;
        for (long duration : track.getSampleDurations()) {
            trackEnd += duration;
        }
        return trackEnd;
    }
}
