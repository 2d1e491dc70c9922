// Stand-in for the vendor SDK's error codes (ValdaTor.FDxSDKPro.SGFDxErrorCode).
package ValdaTor.FDxSDKPro;

public class SGFDxErrorCode {
    public static final long SGFDX_ERROR_NONE = 0;
    static final long SGFDX_ERROR_FUNCTION_FAILED = 2;
    static final long SGFDX_ERROR_INVALID_PARAM = 3;
    static final long SGFDX_ERROR_DEVICE_NOT_FOUND = 55;
    static final long SGFDX_ERROR_NO_PERMISSION = 56;
    static final long SGFDX_ERROR_KEYSTORE = 70;
    static final long SGFDX_ERROR_WRONG_PASSWORD = 301;
    static final long SGFDX_ERROR_PASSWORD_LENGTH = 302;
}
