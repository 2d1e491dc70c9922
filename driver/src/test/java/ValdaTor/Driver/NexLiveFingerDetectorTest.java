/*
 * Robolectric tests of NexLiveFingerDetector through a subclass that sets a 60 by 40 image size
 * before Initialize and points it at an empty temporary models folder. The tests expect Init to
 * fail there. IsFake is then expected to report a ridge image fake, while GetImage still hands
 * back that image. SetThreshold is expected to clamp its argument into 0..10.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NexLiveFingerDetectorTest {
    private static final int W = 60, H = 40;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A caller's detector with its image size. */
    static class Detector extends NexLiveFingerDetector {
        /**
         * The size fields are set after the super constructor and before Initialize is called.
         */
        Detector(String root, String models) {
            super(root);
            m_imageWidth = W;
            m_imageHeight = H;
            Initialize(root, models);
        }
    }

    /** Diagonal ridges 9 pixels apart. */
    private static byte[] ridges() {
        // Each pixel is 128 + 110·cos(2π(x+y)/9), so values stay within 18..238 and repeat every 9
        // pixels along rows and columns.
        byte[] image = new byte[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                image[y * W + x] = (byte) Math.round(128 + 110 * Math.cos(2 * Math.PI * (x + y) / 9.0));
        return image;
    }

    @Test
    public void unlicensedEngineLeavesDetectorUninitializedAndCountsEveryImageFake() throws Exception {
        Detector d = new Detector(tmp.getRoot().getPath(), tmp.newFolder("models").getPath());
        assertFalse(d.Init());
        assertTrue(d.IsFake(ridges(), W, H, new double[1]));
        assertEquals(ridges()[7], d.GetImage(null)[7]);
    }

    @Test
    public void setThresholdClampsToTheTable() throws Exception {
        Detector d = new Detector(tmp.getRoot().getPath(), tmp.newFolder("models").getPath());
        // 15 lies above the table and is expected back as 10 with a threshold value of 0.0; -3 is
        // expected back as 0.
        d.SetThreshold(15);
        assertEquals(10, d.GetThreshold());
        assertEquals(0.0, d.GetThresholdValue(), 0);
        d.SetThreshold(-3);
        assertEquals(0, d.GetThreshold());
    }
}
