// Stand-in for the native liveness engine behind valrono.NexID_SDK (library "valrono"): a
// Robolectric shadow that scores a loaded fingerprint image by its ridge structure.
package fingerprint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(className = "valrono.NexID_SDK", isInAndroidSdk = false)
public class ShadowNexIDSDK {
    private static final int OK = 0, ERR_FILE_OPEN = 9, ERR_IMAGE_SIZE = 22, ERR_NO_IMAGES = 23,
            ERR_NO_MODEL_LOADED = 26, ERR_BAD_VAL = 27, CLASSIFIER_ALL = 28, CLASSIFIER_SVM = 30;

    private int error = OK;
    private boolean initialized;
    private int model;
    private byte[] image;
    private int rows, cols;

    /** The model directory (second path) must exist. */
    @Implementation
    protected void initialize(String licpath, String modelpath) {
        initialized = modelpath != null && new File(modelpath).exists();
        error = initialized ? OK : ERR_FILE_OPEN;
    }

    @Implementation
    protected int error_query() {
        return error;
    }

    @Implementation
    protected void load_model(int index) {
        if (!initialized) {
            error = ERR_NO_MODEL_LOADED;
        } else if (index < CLASSIFIER_ALL || index > CLASSIFIER_SVM) {
            error = ERR_BAD_VAL;
        } else {
            model = index;
            error = OK;
        }
    }

    /** The image as rows (height) then columns (width), one byte per pixel. */
    @Implementation
    protected void load_image_bytes(byte[] data, int h, int w) {
        image = null;
        if (data == null || h <= 2 || w <= 2 || data.length < h * w) {
            error = ERR_IMAGE_SIZE;
            return;
        }
        image = data.clone();
        rows = h;
        cols = w;
        error = OK;
    }

    /**
     * 0..100: the mean grey-level step between neighbouring pixels, high across a live finger's
     * sharp ridges, low for a smooth or flat (cast) surface.
     */
    @Implementation
    protected int get_score(int target) {
        if (model == 0) {
            error = ERR_NO_MODEL_LOADED;
            return 0;
        }
        if (target != model && target != CLASSIFIER_ALL) {
            error = ERR_BAD_VAL;
            return 0;
        }
        if (image == null) {
            error = ERR_NO_IMAGES;
            return 0;
        }
        long sum = 0;
        for (int y = 0; y < rows - 1; y++)
            for (int x = 0; x < cols - 1; x++) {
                int v = image[y * cols + x] & 0xFF;
                sum += Math.abs(v - (image[y * cols + x + 1] & 0xFF)) + Math.abs(v - (image[(y + 1) * cols + x] & 0xFF));
            }
        error = OK;
        return (int) Math.min(100, sum / (2L * (rows - 1) * (cols - 1)));
    }

    @Implementation
    protected void destroy_model() {
        model = 0;
    }

    @Implementation
    protected void destroy() {
        model = 0;
        image = null;
        initialized = false;
    }
}
