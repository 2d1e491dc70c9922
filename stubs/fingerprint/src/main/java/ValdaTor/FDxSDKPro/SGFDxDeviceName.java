// Stand-in for the vendor SDK's device-name constants (ValdaTor.FDxSDKPro.SGFDxDeviceName).
package ValdaTor.FDxSDKPro;

public class SGFDxDeviceName {
    /** Any attached ValdaTor reader. */
    public static final long SG_DEV_AUTO = 255;
}
