/*
 * Declares the Java side of a native library loaded under the name "valrono": a width/height pair,
 * integer result and classifier codes, and native methods for licensing, loading models and
 * images, scoring and error reporting. The library is loaded once when the class is first
 * initialized, before any instance or native call can exist, and the process exits if it cannot be
 * loaded. The Java code enforces no order of calls, such as initialize before loading images or
 * models.
 */
package valrono;

public class NexID_SDK {

    /**
     * Plain mutable pair with public fields and no checks on its values.
     */
    public static class Dim {
        public int w;
        public int h;
    }

    /**
     * Error codes run without gaps from 1 to 27, and OK is 0, so every code here except OK is
     * nonzero.
     */
    public static final int ERR_LICENSE = 1;
    public static final int ERR_VERSION = 2;
    public static final int ERR_NO_MEMORY = 3;
    public static final int ERR_FILE_OFFSET = 4;
    public static final int ERR_FILE_CORRUPT = 5;
    public static final int ERR_LIB_PNG = 6;
    public static final int ERR_LIB_LTC = 7;
    public static final int ERR_LIB = 8;
    public static final int ERR_FILE_OPEN = 9;
    public static final int ERR_FILE_UNLINK = 10;
    public static final int ERR_FILE_READ = 11;
    public static final int ERR_FILE_WRITE = 12;
    public static final int ERR_FILE_POSITION = 13;
    public static final int ERR_FILE_EXTENSION = 14;
    public static final int ERR_FILE_UNRECOGNIZED = 15;
    public static final int ERR_IMAGE_TYPE = 16;
    public static final int ERR_IMAGE_BITDEPTH = 17;
    public static final int ERR_IMAGE_COLORS = 18;
    public static final int ERR_IMAGE_MAX_AREA = 19;
    public static final int ERR_IMAGE_COMPRESSED = 20;
    public static final int ERR_IMAGE_PLANES = 21;
    public static final int ERR_IMAGE_SIZE = 22;
    public static final int ERR_NO_IMAGES = 23;
    public static final int ERR_TOO_FEW_IMAGES = 24;
    public static final int ERR_CLASSIFIER = 25;
    public static final int ERR_NO_MODEL_LOADED = 26;
    public static final int ERR_BAD_VAL = 27;

    /**
     * Classifier selectors continue at 28 to 30 after the error codes, so none of them equals an
     * error code or OK.
     */
    public static final int CLASSIFIER_ALL = 28;
    public static final int CLASSIFIER_MLP = 29;
    public static final int CLASSIFIER_SVM = 30;

    public static final int OK = 0;
    /**
     * 999 lies outside both the error and the classifier ranges.
     */
    public static final int UNDEFINED = 999;

    static {
        // If the first load fails, the same load is tried once more. Only when that also fails are
        // both messages and the first stack trace printed and the JVM halted with status -1.
        try {
            System.loadLibrary("valrono");
        } catch (UnsatisfiedLinkError ule0) {
            try {
                System.loadLibrary("valrono");
            } catch (UnsatisfiedLinkError ule1) {
                System.err.println("ERROR: Could not load NexID library. Exiting.");
                System.err.println("ERROR: " + ule0.getMessage());
                System.err.println("ERROR: " + ule1.getMessage());
                ule0.printStackTrace();
                System.exit(-1);
            }
        }
    }

    public NexID_SDK() {
    }

    public native void initialize(String licpath, String modelpath);

    public native int get_score(int target);

    public native void load_image_path(String imgPath);

    /**
     * The Java side does not check that the length of data fits w and h.
     */
    public native void load_image_bytes(byte[] data, int w, int h);

    public native int error_query();

    public native int error_print();

    public native void load_model(int index);

    public native void destroy_model();

    public native void destroy();
}
