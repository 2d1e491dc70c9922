package com.melrizo.camera;

/**
 * This package's AlDevManager over the native layer of com.melrizo.U20APFwUpdate, with the two
 * calls it makes reachable from this package.
 */
public class AlCamNative extends com.melrizo.U20APFwUpdate.AlCamNative {
    @Override
    protected int nativeInitialLib() {
        return super.nativeInitialLib();
    }

    @Override
    protected int nativeExitLib() {
        return super.nativeExitLib();
    }
}
