// Stand-in for the vendor SDK's device information record (ValdaTor.FDxSDKPro.SGDeviceInfoParam).
package ValdaTor.FDxSDKPro;

public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
    byte[] serial = new byte[16];

    /** The reader's serial number, NUL-padded to 16 bytes. */
    public byte[] deviceSN() {
        return serial;
    }
}
