package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NexLiveFingerDetectorTest {
    private static final int W = 60, H = 40;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A caller's detector with its image size and threshold table. */
    static class Detector extends NexLiveFingerDetector {
        Detector(String root, String models) {
            super(root);
            m_imageWidth = W;
            m_imageHeight = H;
            m_nDefaultThreshold = 3;
            for (int i = 0; i < m_numThresholds; i++)
                _MLPFakeThreshold[i] = i * 10;
            Initialize(root, models);
        }
    }

    /** Diagonal ridges 9 pixels apart. */
    private static byte[] ridges() {
        byte[] image = new byte[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                image[y * W + x] = (byte) Math.round(128 + 110 * Math.cos(2 * Math.PI * (x + y) / 9.0));
        return image;
    }

    private static byte[] flat() {
        byte[] image = new byte[W * H];
        java.util.Arrays.fill(image, (byte) 128);
        return image;
    }

    @Test
    public void initializeThenIsFakeAgainstThreshold() throws Exception {
        Detector d = new Detector(tmp.getRoot().getPath(), tmp.newFolder("models").getPath());
        assertTrue(d.Init());
        assertEquals(30.0, d.GetThresholdValue(), 0);
        double[] score = new double[1];
        assertFalse(d.IsFake(ridges(), W, H, score));
        assertTrue(score[0] >= 30);
        assertEquals(ridges()[7], d.GetImage(null)[7]);
        assertTrue(d.IsFake(flat(), W, H, score));
        d.SetThreshold(15);
        assertEquals(100.0, d.GetThresholdValue(), 0);
        assertTrue(d.CheckFake(ridges(), W, H, null));
        d.SetThreshold(-3);
        assertEquals(0.0, d.GetThresholdValue(), 0);
        assertFalse(d.CheckFake(flat(), W, H, null));
    }

    @Test
    public void engineErrorLeavesDetectorUninitializedAndCountsAsFake() {
        Detector d = new Detector(tmp.getRoot().getPath(), new File(tmp.getRoot(), "missing").getPath());
        assertFalse(d.Init());
        assertTrue(d.CheckFake(ridges(), W, H, null));

        Detector ok = new Detector(tmp.getRoot().getPath(), tmp.getRoot().getPath());
        ok.SetThreshold(0);
        assertTrue(ok.CheckFake(new byte[10], W, H, null));
    }
}
