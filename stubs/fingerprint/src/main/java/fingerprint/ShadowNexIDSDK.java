// Stand-in for the native liveness engine behind valrono.NexID_SDK (library "valrono"): a
// Robolectric shadow that refuses every licence, since none can be had here, so initialize and
// every call after it report ERR_LICENSE.
package fingerprint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valrono.NexID_SDK", isInAndroidSdk = false)
public class ShadowNexIDSDK {
    private static final int ERR_LICENSE = 1;

    @Implementation
    protected void initialize(String licpath, String modelpath) {
    }

    @Implementation
    protected int error_query() {
        return ERR_LICENSE;
    }
}
