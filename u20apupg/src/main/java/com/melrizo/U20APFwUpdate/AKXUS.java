/*
 * Wraps native calls to a USB camera for firmware dump, compare, upgrade and revision queries,
 * EEPROM, sensor and extension-unit register access, and LED, power, reset and preview controls.
 * Nearly every public method follows one sequence: take the lock with tryLock, call nativeCam with
 * deviceHandle, unlock, map the raw return with Errors.toErrorCode, and pass it to checkResult,
 * which throws CameraException on any nonzero code. The register helpers xuRegRead and xuRegWrite
 * return ERR_BUSY as a code instead of throwing, so their callers report a busy device through
 * checkResult too. Values come back to callers through the arrays they pass in.
 */
package com.melrizo.U20APFwUpdate;

import com.melrizo.debuglog.DebugLog;

/**
 * Firmware upgrade and extension unit controls for a USB camera.
 */
public class AKXUS extends CameraControlBase {
  /**
   * Raised just before the native upgrade call in MpFwUpgrade and lowered right after that call
   * returns.
   */
  private boolean upgrading = false;

  protected AKXUS(AlCamNative nativeCam, int packetSize, long deviceID, AlCameraDevice cameraDevice) {
    super(nativeCam, packetSize, true, deviceID, cameraDevice);
	}

  /**
   * Levels accepted by SgSetSensorResetPin.
   */
  public static final byte RESET_PIN_LOW  = 0;
  public static final byte RESET_PIN_HIGH = 1;

  /**
   * Values for the enable argument of SgSetAutoPower.
   */
  public static final byte SG_AUTO_POWER_ON  = 1;
  public static final byte SG_AUTO_POWER_OFF = 0;


  /**
   * Stack frame 1 is the method that called checkResult, so a failing SgLedControl throws
   * "SgLedControl fail(...)" with the text from AlErrorCode.errorCode2String inside the
   * parentheses; a zero code returns silently.
   */
  private void checkResult(int ret) throws CameraException {
    String methodName = new Exception().getStackTrace()[1].getMethodName();
    DebugLog.logLine("testResult ret = " + ret);

    if (ret != 0) {
        DebugLog.logLine( "testResult  throws CameraException = ");
        throw new CameraException(methodName + " fail(" + AlErrorCode.errorCode2String(ret) + ")");        
    }
  }


  /**
   * Returns a code rather than throwing, so callers can pass a busy lock and a native failure
   * alike to checkResult.
   */
  private int xuRegWrite(short address, short length, byte[] buffer) {
    if (!tryLock())
      return AlErrorCode.ERR_BUSY;

    int ret = nativeCam.XuRegWrite(deviceHandle, address, length, buffer);
    unlock();
    return Errors.toErrorCode(ret);
  }

  public void MPFwDump(byte[] buffer, int timeoutInSeconds, int[] fileSizeReference) throws CameraException {
    if (!tryLock())
      throw new CameraException("ERR_BUSY");

    int ret = nativeCam.MpFwDump(deviceHandle, buffer, timeoutInSeconds, fileSizeReference);
    // The lock is released before checkResult runs, so a failure exception never leaves it held;
    // every wrapper below keeps this order.
    unlock();
    checkResult(Errors.toErrorCode(ret));
  }

  public void MpFwCompare(byte[] firmware, int timeoutInSeconds) throws CameraException {
    // The ext ROM query takes and releases the lock on its own before this method takes it, and
    // any failure there throws before the compare starts.
    MpQueryExtRom();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.MpFwCompare(deviceHandle, firmware, timeoutInSeconds);
    unlock();
    int result4logging = Errors.toErrorCode(ret);
    DebugLog.logLine("MpFwCompare ret = " + result4logging);
    checkResult(result4logging);
  }

  public void MpFwRevision(short[] revision, String[] headText) throws CameraException {
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    // Fixed 12-char holders for the native call; only revision and the head text reach the caller,
    // while build and patch stay local.
    char[] head=new char[12];
    char[] build=new char[12];
    short[] patch=new short[]{0};
    int ret = nativeCam.MpFwRevision(deviceHandle, revision, head, build, patch);
    unlock();
    // All 12 chars are copied, so any unused trailing chars of the native buffer end up in the
    // string.
    headText[0] = String.valueOf(head, 0, 12);
    // revision and headText are already filled when this throws.
    checkResult(Errors.toErrorCode(ret));
  }

  public void MpFwUpgrade(byte[] firmware, int timeoutInSeconds, byte[] fileName) throws CameraException {
    // Same ext ROM precheck as MpFwCompare: an error there stops the upgrade before the lock is
    // taken or the flag is raised.
    MpQueryExtRom();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    upgrading = true;
    int ret = nativeCam.MpFwUpgrade(deviceHandle, firmware, timeoutInSeconds, fileName);
    upgrading = false;
    unlock();
    checkResult(Errors.toErrorCode(ret));
  }

  public void MpQueryExtRom() throws CameraException {
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.MpQueryExtRom(deviceHandle, 0);
    unlock();
    checkResult(Errors.toErrorCode(ret));
  }

  public void SgEepromRead(short address, short length, byte[] buffer) throws CameraException {
    DebugLog.logEntry();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.SgEepromRead(deviceHandle, address, length, buffer);
    unlock();
    checkResult(Errors.toErrorCode(ret));

  }

  public void SgEepromWrite(short address, short length, byte[] buffer) throws CameraException {

    DebugLog.logEntry();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.SgEepromWrite(deviceHandle, address, length, buffer);
    unlock();
    checkResult(Errors.toErrorCode(ret));
  }

  public void SgLedControl(byte turnOn) throws CameraException {
    DebugLog.logEntry();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.SgLedControl(deviceHandle, turnOn);
    unlock();
    checkResult(Errors.toErrorCode(ret));


  }

  public static final byte PREVIEW_CONTINUOUS_MODE = 0;
  public static final byte PREVIEW_SNAPSHOT_MODE = 1;

  public void SgPreviewModeRead(byte[] previewMode) throws CameraException {
    DebugLog.logEntry();
    // Reads one byte from extension-unit register 0xB88, the same register SgPreviewModeWrite
    // writes.
    int ret = xuRegRead((short)(0xB88), (short)1,previewMode);
    checkResult(ret);
  }

  public void SgPreviewModeWrite(byte previewMode) throws CameraException {
    DebugLog.logEntry();
    byte[] modeBuffer= new byte[1];
      // Only 0 and 1 are accepted; any other value, such as 2, throws "Invalid parameter 2" before
      // the device is touched.
      if(
        (previewMode== PREVIEW_CONTINUOUS_MODE) ||
        (previewMode== PREVIEW_SNAPSHOT_MODE)
      ){
        modeBuffer[0]=previewMode;
      }else{
          throw new CameraException("Invalid parameter " + previewMode);
      }
    int ret = xuRegWrite((short)(0xB88), (short)1,modeBuffer);
    checkResult(ret);
  }

  public void SgSetAutoPower(byte enable) throws CameraException {
      DebugLog.logEntry();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.SgSetAutoPower(deviceHandle, enable);
    unlock();
    checkResult(Errors.toErrorCode(ret));

  }

  public void SgSetSensorResetInit() throws CameraException {
    DebugLog.logEntry();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.SgSetSensorResetInit(deviceHandle);
    unlock();
    checkResult(Errors.toErrorCode(ret));

  }

  public void SgSetSensorResetPin(Byte level) throws CameraException {
    DebugLog.logEntry();
      if (!tryLock())
        throw new CameraException("ERR_BUSY");
      // The boxed level is unboxed into a one-byte array; this native call takes no device handle.
      byte[] data = {level};
      int ret = nativeCam.SgSensorResetPin(data);
      unlock();
      checkResult(Errors.toErrorCode(ret));
  }

  public void SgTouchStatus(byte[] touched) throws CameraException {
    if (!tryLock())
        throw new CameraException("ERR_BUSY");
    int ret = nativeCam.SgTouchStatus(deviceHandle, touched);
    unlock();
    checkResult(Errors.toErrorCode(ret));
  }

  public void SgUsbSpeed(byte[] linkSpeed) throws CameraException {
    DebugLog.logEntry();
    if (!tryLock())
        throw new CameraException("ERR_BUSY");
    int ret = nativeCam.SgUsbSpeed(deviceHandle, linkSpeed);
    unlock();
    checkResult(Errors.toErrorCode(ret));

  }

  public void XuChipReset() throws CameraException {
    if (!tryLock())
        throw new CameraException("ERR_BUSY");
    int ret = nativeCam.XuChipReset(deviceHandle);
    unlock();
    checkResult(Errors.toErrorCode(ret));

  }

    public void XuSensorRead(short address, short length, byte[] buffer) throws CameraException {
        DebugLog.logEntry();
        if (!tryLock())
            throw new CameraException("ERR_BUSY");

        int ret = nativeCam.XuSensorRead(deviceHandle, address, length, buffer);
        unlock();
        checkResult(Errors.toErrorCode(ret));
    }

  public void XuSensorWrite(short address, short length, byte[] buffer) throws CameraException {
    if (!tryLock())
        throw new CameraException("ERR_BUSY");

    int ret = nativeCam.XuSensorWrite(deviceHandle, address, length, buffer);
    unlock();
    checkResult(Errors.toErrorCode(ret));
  }

    public void SgImageTrigger() throws CameraException {
        byte[] b_data = new byte[1];
        b_data[0] = 0x03;
        // The register write goes through xuRegWrite, which locks and unlocks by itself, and a
        // failure throws here, so the snapshot call below runs only after the write succeeded.
        int ret = xuRegWrite((short)(0xB78), (short)1, b_data);
        checkResult(ret);
        if (!tryLock())
            throw new CameraException("ERR_BUSY");

        nativeCam.nativeValdatorSnapshotFix(deviceHandle,1);
        unlock();
    }

    /**
     * Counterpart of xuRegWrite; SgPreviewModeRead is its only caller here.
     */
    private int xuRegRead(short address, short length, byte[] buffer) {
        if (!tryLock())
            return AlErrorCode.ERR_BUSY;

        int ret = nativeCam.XuRegRead(deviceHandle, address, length, buffer);
        unlock();
        return Errors.toErrorCode(ret);
    }
}
