/*
 * Wraps an AKPU so each image control has a getter and a setter keyed by a fixed selector: 2 for
 * brightness, 3 for contrast, 4 for gain, 7 for saturation. Getters pass getPU a new PuAttribute
 * and a one-element int array, and return only the attribute, whose minimum, maximum, defaultValue
 * and current fields ProcessUnitDemo reads. exit sets the AKPU to null, so any later call throws
 * NullPointerException.
 */
package com.valdator.u20apupg;

import com.melrizo.U20APFwUpdate.AKPU;
import com.melrizo.U20APFwUpdate.CameraException;
import com.melrizo.U20APFwUpdate.PuAttribute;

public class ProcessUnitHelper {
    private AKPU mAkpu;

    public ProcessUnitHelper(AKPU akpu) {
        this.mAkpu = akpu;
    }

    public void exit() {
        mAkpu = null;
    }

    public PuAttribute puGetBrightness() throws CameraException {
        PuAttribute attribute = new PuAttribute();
        // The selector given to getPU here must match the one given to setPU for the same control,
        // as the pairs 2, 4, 7 and 3 do.
        mAkpu.getPU(2, new int[1], attribute);
        return attribute;
    }

    public void puSetBrightness(int v) throws CameraException {
        mAkpu.setPU(2, v);
    }

    public PuAttribute puGetGain() throws CameraException {
        PuAttribute attribute = new PuAttribute();
        mAkpu.getPU(4, new int[1], attribute);
        return attribute;
    }

    public void puSetGain(int v) throws CameraException {
        mAkpu.setPU(4, v);
    }

    public PuAttribute puGetSaturation() throws CameraException {
        PuAttribute attribute = new PuAttribute();
        mAkpu.getPU(7, new int[1], attribute);
        return attribute;
    }

    public void puSetSaturation(int v) throws CameraException {
        mAkpu.setPU(7, v);
    }

    public PuAttribute puGetContrast() throws CameraException {
        PuAttribute attribute = new PuAttribute();
        mAkpu.getPU(3, new int[1], attribute);
        return attribute;
    }

    public void puSetContrast(int v) throws CameraException {
        mAkpu.setPU(3, v);
    }
}
