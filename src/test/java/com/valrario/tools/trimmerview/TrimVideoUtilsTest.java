/*
 * Tests TrimVideoUtils.startTrim on files in a temporary folder: a clip cut from a generated video
 * must have the expected length, and a missing source must raise IOException.
 */
package com.valrario.tools.trimmerview;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

import static com.valrario.tools.TestSupport.duration;
import static com.valrario.tools.TestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TrimVideoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutsTheRangeOutToTheKeyFramesAroundIt() throws Exception {
        File src = video(new File(tmp.getRoot(), "a.mp4"), 6);
        // The range asked for is 2000 ms long (1500 to 3500), yet a duration of 3 within 0.15 is
        // expected, so the cut must widen out to the key frames around the range.
        assertEquals(3, duration(TrimVideoUtils.startTrim(src, tmp.getRoot() + "/b.mp4", 1500, 3500)), 0.15);
    }

    @Test
    public void aMissingSourceThrows() {
        assertThrows(IOException.class, () -> TrimVideoUtils.startTrim(new File(tmp.getRoot(), "x.mp4"), tmp.getRoot() + "/c.mp4", 0, 1000));
    }
}
