// Stand-in for the vendor SDK's finger description (ValdaTor.FDxSDKPro.SGFingerInfo).
package ValdaTor.FDxSDKPro;

public class SGFingerInfo {
    public int FingerNumber;
    public int ImageQuality;
    public int ImpressionType;
    public int ViewNumber;
}
