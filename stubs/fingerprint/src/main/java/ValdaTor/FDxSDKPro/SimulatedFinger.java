// Stand-in for the reader's sensor (part of the ValdaTor.FDxSDKPro stand-in): renders a grey
// fingerprint-like image and rates an image by its contrast.
package ValdaTor.FDxSDKPro;

import java.util.Random;

class SimulatedFinger {
    /**
     * Ridges are rings around a core point (period 9 px); each of a few phase singularities
     * adds one ridge ending or bifurcation. Outside the fingertip's ellipse the image is white.
     */
    static void render(byte[] img, int w, int h, long seed) {
        Random r = new Random(seed);
        double cx = w * (0.45 + 0.1 * r.nextDouble()), cy = h * (0.4 + 0.1 * r.nextDouble());
        int n = 8 + r.nextInt(8);
        double[][] sing = new double[n][3];
        for (int i = 0; i < n; i++) {
            sing[i][0] = w * (0.2 + 0.6 * r.nextDouble());
            sing[i][1] = h * (0.2 + 0.6 * r.nextDouble());
            sing[i][2] = r.nextBoolean() ? 1 : -1;
        }
        double ax = w * 0.46, ay = h * 0.48;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double ex = (x - w / 2.0) / ax, ey = (y - h / 2.0) / ay;
                if (ex * ex + ey * ey > 1) {
                    img[y * w + x] = (byte) 255;
                    continue;
                }
                double phase = 2 * Math.PI * Math.hypot(x - cx, (y - cy) * 0.8) / 9.0;
                for (double[] s : sing)
                    phase += s[2] * Math.atan2(y - s[1], x - s[0]);
                img[y * w + x] = (byte) (int) Math.round(128 + 110 * Math.cos(phase));
            }
        }
    }

    /** 0..100 from the image's contrast (the grey levels' standard deviation). */
    static int quality(byte[] img, int w, int h) {
        int n = Math.min(w * h, img.length);
        if (n <= 0)
            return 0;
        double sum = 0, sq = 0;
        for (int i = 0; i < n; i++) {
            int v = img[i] & 0xFF;
            sum += v;
            sq += (double) v * v;
        }
        double mean = sum / n;
        double sd = Math.sqrt(Math.max(0, sq / n - mean * mean));
        return (int) Math.min(100, Math.round(sd * 100 / 90));
    }
}
