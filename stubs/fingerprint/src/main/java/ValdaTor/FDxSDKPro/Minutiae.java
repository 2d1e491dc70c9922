// Stand-in for the SDK's template extractor (part of the ValdaTor.FDxSDKPro stand-in): finds
// ridge endings and bifurcations in a fingerprint image and writes them as an ISO 19794-2 record.
package ValdaTor.FDxSDKPro;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

class Minutiae {
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};
    private static final int MARGIN = 12;

    /** Each minutia as {type (1 ending, 2 bifurcation), x, y, angle in 1/256 turns}. */
    static int[][] extract(byte[] img, int w, int h) {
        boolean[] ridge = new boolean[w * h];
        boolean[] print = new boolean[w * h];
        for (int i = 0; i < w * h; i++) {
            int v = img[i] & 0xFF;
            print[i] = v != 255;
            ridge[i] = v < 128;
        }
        thin(ridge, w, h);
        List<int[]> found = new ArrayList<>();
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                if (!ridge[y * w + x] || !inside(print, w, h, x, y))
                    continue;
                int cn = 0;
                for (int k = 0; k < 8; k++) {
                    boolean a = ridge[(y + DY[k]) * w + x + DX[k]];
                    boolean b = ridge[(y + DY[(k + 1) % 8]) * w + x + DX[(k + 1) % 8]];
                    if (a != b)
                        cn++;
                }
                cn /= 2;
                if (cn == 1 || cn == 3)
                    found.add(new int[]{cn == 1 ? 1 : 2, x, y, angle(ridge, w, h, x, y)});
            }
        }
        // minutiae closer than a ridge period to each other are noise of the thinning
        List<int[]> kept = new ArrayList<>();
        for (int[] m : found) {
            boolean lone = true;
            for (int[] o : found)
                if (o != m && Math.abs(o[1] - m[1]) < 6 && Math.abs(o[2] - m[2]) < 6)
                    lone = false;
            if (lone && kept.size() < 255)
                kept.add(m);
        }
        return kept.toArray(new int[0][]);
    }

    private static boolean inside(boolean[] print, int w, int h, int x, int y) {
        if (x < MARGIN || y < MARGIN || x >= w - MARGIN || y >= h - MARGIN)
            return false;
        for (int k = 0; k < 8; k++)
            if (!print[(y + DY[k] * MARGIN) * w + x + DX[k] * MARGIN])
                return false;
        return true;
    }

    /** Direction of the ridge leaving the point, followed for up to 8 pixels. */
    private static int angle(boolean[] ridge, int w, int h, int x0, int y0) {
        int x = x0, y = y0, px = -1, py = -1;
        for (int step = 0; step < 8; step++) {
            int nx = -1, ny = -1;
            for (int k = 0; k < 8 && nx < 0; k++) {
                int qx = x + DX[k], qy = y + DY[k];
                if (qx < 0 || qy < 0 || qx >= w || qy >= h || (qx == px && qy == py) || (qx == x0 && qy == y0))
                    continue;
                if (ridge[qy * w + qx]) {
                    nx = qx;
                    ny = qy;
                }
            }
            if (nx < 0)
                break;
            px = x;
            py = y;
            x = nx;
            y = ny;
        }
        double a = Math.atan2(y0 - y, x - x0);
        return (int) Math.round((a < 0 ? a + 2 * Math.PI : a) * 256 / (2 * Math.PI)) & 0xFF;
    }

    /** Zhang-Suen thinning of the ridge pixels to one-pixel lines. */
    private static void thin(boolean[] p, int w, int h) {
        boolean changed = true;
        List<Integer> del = new ArrayList<>();
        while (changed) {
            changed = false;
            for (int pass = 0; pass < 2; pass++) {
                del.clear();
                for (int y = 1; y < h - 1; y++) {
                    for (int x = 1; x < w - 1; x++) {
                        if (!p[y * w + x])
                            continue;
                        boolean[] n = new boolean[8];
                        int b = 0;
                        for (int k = 0; k < 8; k++) {
                            n[k] = p[(y + DY[k]) * w + x + DX[k]];
                            if (n[k])
                                b++;
                        }
                        int a = 0;
                        for (int k = 0; k < 8; k++)
                            if (!n[k] && n[(k + 1) % 8])
                                a++;
                        // n[0] north, n[2] east, n[4] south, n[6] west
                        boolean c = pass == 0 ? !(n[0] && n[2] && n[4]) && !(n[2] && n[4] && n[6])
                                : !(n[0] && n[2] && n[6]) && !(n[0] && n[4] && n[6]);
                        if (b >= 2 && b <= 6 && a == 1 && c)
                            del.add(y * w + x);
                    }
                }
                for (int i : del)
                    p[i] = false;
                if (!del.isEmpty())
                    changed = true;
            }
        }
    }

    /** ISO finger position of a PID posh name (0 unknown). */
    static int isoPosition(String posh) {
        String[] names = {"UNKNOWN", "RIGHT_THUMB", "RIGHT_INDEX", "RIGHT_MIDDLE", "RIGHT_RING", "RIGHT_LITTLE",
                "LEFT_THUMB", "LEFT_INDEX", "LEFT_MIDDLE", "LEFT_RING", "LEFT_LITTLE"};
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(posh))
                return i;
        return 0;
    }

    /** An ISO/IEC 19794-2:2005 finger minutiae record with one view, 500 ppi (197 px/cm). */
    static byte[] record(int[][] minutiae, int w, int h, int position, int quality) {
        int len = 24 + 4 + 6 * minutiae.length + 2;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{'F', 'M', 'R', 0, ' ', '2', '0', 0});
        put(o, len, 4);
        put(o, 0, 2);
        put(o, w, 2);
        put(o, h, 2);
        put(o, 197, 2);
        put(o, 197, 2);
        o.write(1);
        o.write(0);
        o.write(position);
        o.write(0);
        o.write(quality);
        o.write(minutiae.length);
        for (int[] m : minutiae) {
            put(o, (m[0] << 14) | m[1], 2);
            put(o, m[2], 2);
            o.write(m[3]);
            o.write(quality);
        }
        put(o, 0, 2);
        return o.toByteArray();
    }

    private static void put(ByteArrayOutputStream o, int v, int n) {
        for (int i = n - 1; i >= 0; i--)
            o.write((v >> (8 * i)) & 0xFF);
    }

    /** The length field of an FMR record in the buffer, 0 when it holds none. */
    static int recordLength(byte[] t) {
        if (t == null || t.length < 12 || t[0] != 'F' || t[1] != 'M' || t[2] != 'R')
            return 0;
        return ((t[8] & 0xFF) << 24) | ((t[9] & 0xFF) << 16) | ((t[10] & 0xFF) << 8) | (t[11] & 0xFF);
    }
}
