package com.melrizo.U20APFwUpdate;

/** The name AlCameraDevice uses for Errors' mapping. */
public class ReturnCodeMapper {
    public static int toErrorCode(int nativeResult) {
        return Errors.toErrorCode(nativeResult);
    }
}
