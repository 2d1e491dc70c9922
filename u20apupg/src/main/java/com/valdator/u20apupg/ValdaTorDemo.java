/*
 * Drives a USB camera through DeviceHelper and its AKXUS and image calls, offering streaming,
 * snapshot, register, LED and firmware-upgrade test actions. Opening with autoRun chains
 * callbacks: OpenCameraCallback starts the camera, StartCameraAutoRunCallback then starts a
 * FramePollingThread and a one-shot timer that stops polling, turns the LED off and stops the
 * camera after STREAMING_TIME seconds. The polling thread calls getImage, which fires
 * SgImageTrigger first when mCurrentPreviewMode is snapshot mode, then fills mImageBuffer, which
 * the thread shows through uiPreviewCallback and saves. Most register helpers call one AKXUS
 * method and put the result or the exception text on a TextView. Firmware upgrade runs
 * FirmwareHelper.upgrade in an AsyncTask and reports 0 or -1 to an OnReadyCallback on completion.
 */
package com.valdator.u20apupg;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.widget.TextView;

import com.melrizo.U20APFwUpdate.AKXUS;
import com.melrizo.U20APFwUpdate.AlDevManager;
import com.melrizo.U20APFwUpdate.AlErrorCode;
import com.melrizo.U20APFwUpdate.AlFrame;
import com.melrizo.U20APFwUpdate.CameraException;
import com.melrizo.U20APFwUpdate.StreamConfig;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdaTorDemo {
	/**
	 * Preview mode for autoRun starts and the initial value of mCurrentPreviewMode, so getImage
	 * triggers captures until testStreaming sets another mode.
	 */
	public static final Byte DEFAULT_PREVIEW_MODE = AKXUS.PREVIEW_SNAPSHOT_MODE;
	/**
	 * Set by testStreaming; when null, polled frames are still saved but not shown.
	 */
	private PreviewCallback uiPreviewCallback;
	private AlDevManager mDevMng;
	protected DeviceHelper mCameraH;
	/**
	 * Held weakly so this object does not keep the Context alive; TaskFwUpgrade reads it when it
	 * runs.
	 */
	private WeakReference<Context> mWeakContext;
	/**
	 * In seconds; setTimerToStopLoop turns 10 into 10 * 1000 = 10000 ms.
	 */
	private final static int STREAMING_TIME = 10;
	/**
	 * Replaced on each startCamera or testSnapshot; showImageYUV reads its width and height to
	 * size the bitmap.
	 */
	private StreamConfig mCurrCfg;
	private OnReadyCallback mfirmwareUpgradeCallback;
	private String mfileName;
	/**
	 * Frame buffer reused for every poll and rebuilt from mCurrCfg on each start, so its size
	 * follows the latest config.
	 */
	private AlFrame mImageBuffer;
	/**
	 * Non-null while a poller is started; startFramePollingThread refuses a second one and
	 * stopFramePollingThread clears it.
	 */
	private FramePollingThread mPollingTh;
	/**
	 * Read later by OpenCameraCallback and StopCameraCallback, so it must be set before open is
	 * requested.
	 */
	private boolean isAutoStart = false;
	/**
	 * Fixed test addresses: SensorRead reads from the first, EEPROMRead and EEPROMWrite use the
	 * second.
	 */
	private static final int SENSOR_TEST_START_ADDRESS = 0x00F0;
	private static final int EEPROM_TEST_START_ADDRESS = 0x2400;
	private byte testWriteValue = 0;
	/**
	 * Decides in getImage whether a software trigger precedes each frame read.
	 */
	private Byte mCurrentPreviewMode = DEFAULT_PREVIEW_MODE;
	/**
	 * Assigned only by the three-argument constructor; methods that write log messages require
	 * that constructor.
	 */
	private LogMessage2UI log;

	public ValdaTorDemo(UsbDevice dev, Context context) {
		init(dev, context);
	}

	public ValdaTorDemo(UsbDevice dev, Context context, LogMessage2UI logUI) {
		init(dev, context, logUI);
	}

	/**
	 * With autoRun the open callback chains the rest: open, then start in DEFAULT_PREVIEW_MODE,
	 * then polling, then the 10 s timer. Without it, the camera is only opened.
	 */
	public void openCamera(Boolean autoRun) {
		// Stored before open so the open callback sees the requested mode.
		isAutoStart = autoRun;
		if (autoRun) {
			mCameraH.open(new OpenCameraCallback());
		} else {
			// A null callback means no start follows the open.
			mCameraH.open(null);
		}
	}

	/**
	 * Uses the caller's callback and leaves isAutoStart unchanged, so the inner callbacks' checks
	 * keep the earlier value.
	 */
	public void openCamera(com.valdator.u20apupg.OpenCameraCallback cb) {
		mCameraH.open(cb);
	}

	private void init(UsbDevice dev, Context context, LogMessage2UI logUI) {
		MyLog.enter();
		log = logUI;
		mWeakContext = new WeakReference<Context>(context);
		// One manager per getInstance call, handed to DeviceHelper, which does all device I/O for
		// this class.
		mDevMng = AlDevManager.getInstance(context);
		mCameraH = new DeviceHelper(context, dev, mDevMng);
	}

	private void init(UsbDevice dev, Context context) {
		mWeakContext = new WeakReference<Context>(context);
		mDevMng = AlDevManager.getInstance(context);

		mCameraH = new DeviceHelper(context, dev, mDevMng);

	}

	@SuppressWarnings("deprecation")
	private class LedBlinkTask extends AsyncTask<Void, Void, Integer> {
		private static final int PERIOD = 500;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(Void... params) {
			int i = 0;
			while (i < 5) {
				MyLog.d("Set LED on");
				LedOn();
				try {
					Thread.sleep(PERIOD);
				} catch (InterruptedException e) {
					return -1;
				}

				MyLog.d("Set LED off");
				LedOff();
				try {
					Thread.sleep(PERIOD);
					// The counter advances only after the off half completes, so each counted
					// cycle ends with the LED off.
					i++;
				} catch (InterruptedException e) {
					return -1;
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

		}

	} // end of class LedBlinkTask

	/**
	 * Stores the preview callback and mode before starting, so the poller started later both shows
	 * frames and triggers correctly; the LED stays on until the timer calls LedOff.
	 */
	public void testStreaming(byte previewMode, PreviewCallback previewCB)
			throws CameraException {
		uiPreviewCallback = previewCB;
		mCurrentPreviewMode = previewMode;

		LedOn();

		// On a ready result of 0 this callback starts polling and the 10 s stop timer.
		startCamera(previewMode, new StartCameraAutoRunCallback());
	}

	/**
	 * Order of steps: select preview mode 1, LED on, start video, trigger, wait up to 2000 ms for
	 * one frame, stop video, LED off. Any exception skips the rest, so a failure before
	 * SgLedControl(0) leaves the LED on, and is thrown to the caller.
	 */
	public void testSnapshot() throws CameraException {
		// Same config request as startCamera, so the frame buffer matches the stream being
		// captured.
		mCurrCfg = mCameraH.getDefaultCfg(4);
		try {
			mImageBuffer = new AlFrame(mCurrCfg);

			mCameraH.getAKXUS().SgPreviewModeWrite(AKXUS.PREVIEW_SNAPSHOT_MODE);
			mCameraH.getAKXUS().SgLedControl((byte) 1);
			mCameraH.getAKImage().videoStart(mCurrCfg, AKXUS.PREVIEW_SNAPSHOT_MODE);
			mCameraH.getAKXUS().SgImageTrigger();
			// The result is logged but not checked; the video is stopped and the LED turned off
			// either way.
			int result = mCameraH.getAKImage().getVideo(mImageBuffer, 2000);
			log.write("testSnapshot getAKImage result " + result);
			mCameraH.getAKImage().videoStop(mCurrCfg);
			mCameraH.getAKXUS().SgLedControl((byte) 0);

		} catch (Exception e) {
			throw e;
		}
	}

	public void startFramePollingThread() {
		// Only one poller may run; a second call logs and returns.
		if (mPollingTh != null) {
			MyLog.e("It is streaming already");
			return;
		}
		mPollingTh = new FramePollingThread();
		// isPause starts true in FramePollingThread, so it must be cleared before start or
		// checkPause would sleep forever.
		mPollingTh.setPause(false);
		mPollingTh.setRunning(true);
		mPollingTh.start();
	}

	public void stopFramePollingThread() {
		if (mPollingTh != null) {
			mPollingTh.setRunning(false);
			// The interrupt cuts short a sleep in doDelay or checkPause, which sets go2End;
			// clearing running ends the loop at its next check.
			mPollingTh.interrupt();
			// Clearing the field lets a later start create a fresh thread.
			mPollingTh = null;
		}
	}

	public boolean isStreaming() {
		return mCameraH.isStreaming();
	}

	private void setTimerToStopLoop() {

		// A new Timer per call; the task cancels its own timer after running so the timer thread
		// ends.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				log.write("Time's up");
				stopFramePollingThread();
				LedOff();
				// stopCamera calls stopFramePollingThread again, which does nothing because the
				// field is already null.
				stopCamera();
				timer.cancel();
			}
		};
		timer.schedule(task, STREAMING_TIME * 1000);

	}

	public void closeCamera() {
		// The prefix shows the last four digits of this object's hash code to tell instances apart
		// in the log.
		log.write(hashCode2String(this.hashCode()) + "closeCamera");
		mCameraH.close();
	}

	public void startCamera(byte previewMode, OnReadyCallback readyCallback)
			throws CameraException {
		log.write(hashCode2String(this.hashCode()) + "======== test startCamera =========");
		// The config is fetched before starting, and the frame buffer is built from the same
		// config after the start request.
		mCurrCfg = mCameraH.getDefaultCfg(4);
		mCameraH.startCamera(mCurrCfg, readyCallback, previewMode);
		mImageBuffer = new AlFrame(mCurrCfg);
	}

	public void stopCamera() {
		log.write(hashCode2String(this.hashCode()) + "stopCamera");
		// Polling stops first so no getImage call runs against a stopped stream.
		stopFramePollingThread();
		// A null callback means StopCameraCallback's close is not run here.
		mCameraH.stopCamera(null);
	}

	public void GetVersion(TextView tv) {
		MyLog.d("======GetVersion=====>");
		// One-element arrays act as output parameters filled by MpFwRevision; if it throws, the
		// text still shows 0 and null.
		short[] fwVer = { 0 };
		String[] fwVerString = new String[1];
		int ret = 0;
		try {
			MyLog.d("======MpFwRevision=====>");
			mCameraH.getAKXUS().MpFwRevision(fwVer, fwVerString);
			// Four zero-padded hex digits, so a value of 258 prints as 0102.
			MyLog.d("fwVer=" + String.format("%04x", fwVer[0]));
			MyLog.d("fwVerString=" + fwVerString[0]);
			MyLog.d("======MpFwRevision=====< ret =" + ret);
		} catch (CameraException e) {
			MyLog.e("GetVersion fail " + e.toString());
		}

		tv.setText("firmware version:" + fwVerString[0] + "-"
				+ String.format("%04x", fwVer[0]) + "\n UsbBcd:"
				+ mCameraH.getUsbBcd());
	}

	public void EEPROMRead(TextView tv) {
		// Reads 32 bytes starting at EEPROM address 0x2400.
		byte[] buf = new byte[32];
		String str = new String();
		MyLog.d("======SG_EepromRead=====>");
		try {
			mCameraH.getAKXUS().SgEepromRead(
					(short) EEPROM_TEST_START_ADDRESS, (short) buf.length, buf);
			MyLog.d("======SG_EepromRead=====<");
			for (int i = 0; i < buf.length; i++) {
				// Masking with 0xFF prints bytes as unsigned, so -1 shows as ff, not ffffffff.
				str = str + "Read buf[" + i + "]=0x"
						+ Integer.toHexString(buf[i] & 0xFF) + "\n";
				MyLog.d("Read buf[" + i + "]=0x"
						+ Integer.toHexString(buf[i] & 0xFF));
			}
		} catch (CameraException e) {
			str = "EEPROMRead fail " + e.toString();
			MyLog.e("EEPROMRead fail " + e.toString());
		}
		tv.setText("SG_EepromRead:\n" + str);
	}

	/**
	 * Fixed payload that EEPROMWrite sends in full to EEPROM_TEST_START_ADDRESS; its array length
	 * is the write length.
	 */
	private byte[] eepData = { 0x40, 0x00, 0x01, 0x09, 0x02, (byte) 0xD6, 0x00,
			0x02, 0x01, 0x00, (byte) 0x80, 0x41, 0x09, 0x02, (byte) 0xD6, 0x00,
			0x02, 0x01, 0x00, (byte) 0x80, 0x41, 0x08, 0x0B, 0x00, 0x02,
			(byte) 0xFF, 0x00, 0x00, 0x04, 0x08, 0x0B, 0x00, 0x02, (byte) 0xFF,
			0x00, 0x00, 0x04, 0x09, 0x04, 0x00, 0x00, 0x01, (byte) 0xFF, 0x01,
			0x00, 0x04, 0x00, 0x01, 0x01, 0x00, (byte) 0xD6, 0x09, 0x02,
			(byte) 0xD6, 0x00, 0x02, 0x01, 0x00, (byte) 0x80, 0x41, 0x08, 0x0B,
			0x00, 0x02, (byte) 0xFF, 0x00, 0x00, 0x04, 0x09, 0x04, 0x00, 0x00,
			0x01, (byte) 0xFF, 0x01, 0x00, 0x04, 0x0D, 0x24, 0x01, 0x00, 0x01,
			0x4F, 0x00, (byte) 0x80, (byte) 0xC3, (byte) 0xC9, 0x01, 0x01, 0x01,
			0x1C, 0x24, 0x06, 0x06, (byte) 0xB0, (byte) 0xD0, (byte) 0xBB, 0x68,
			(byte) 0xA4, 0x61, (byte) 0x83, 0x4B, (byte) 0x90, (byte) 0xB7,
			(byte) 0xA6, 0x21, 0x5F, 0x3C, 0x4F, 0x70, 0x18, 0x01, 0x02, 0x03,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x12, 0x24, 0x02,
			0x01, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x03, 0x00, 0x00, 0x00, 0x0B, 0x24, 0x05, 0x02, 0x01, 0x00, 0x00,
			0x02, 0x00, 0x00, 0x00, 0x09, 0x24, 0x03, 0x03, 0x01, 0x01, 0x00,
			0x02, 0x00, 0x07, 0x05, (byte) 0x81, 0x03, 0x10, 0x00, 0x07, 0x05,
			0x25, 0x03, 0x10, 0x00, 0x09, 0x04, 0x01, 0x00, 0x01, 0x0E, 0x02,
			0x00, 0x00, 0x07, 0x05, (byte) 0x82, 0x02, 0x00, 0x02, 0x01, 0x00,
			0x00, 0x16, 0x0C, 0x15, 0x00, (byte) 0xF4, 0x00, 0x74, 0x00,
			(byte) 0xA0, 0x04, (byte) 0x88, 0x03, 0x00, 0x00, 0x32, 0x02, 0x00,
			0x4B, 0x26, 0x00, 0x00, 0x02, 0x00, 0x19, 0x4C, 0x00, 0x32, 0x02,
			0x00, 0x00, 0x73, 0x00, 0x00, 0x02, 0x00, 0x00, (byte) 0x9A, 0x00,
			0x00, 0x01, 0x00, 0x4B, (byte) 0xC1, 0x00, 0x00, 0x01, 0x00, 0x19,
			(byte) 0xE8, 0x00, 0x32, 0x01, 0x00, 0x00, 0x10, 0x01, 0x32, 0x01,
			0x00, 0x00, 0x38, 0x01, 0x00, 0x01, 0x00, 0x00, 0x60, 0x01, 0x32,
			0x00, 0x00, 0x4B, (byte) 0x88, 0x01, 0x32, 0x00, 0x00, 0x32,
			(byte) 0xB1, 0x01, 0x00, 0x00, 0x00, 0x32, (byte) 0xD9, 0x01, 0x00,
			0x00, 0x00, 0x32, 0x01, 0x02, 0x32, 0x00, 0x00, 0x32, 0x2A, 0x02,
			0x00, 0x00, 0x00, 0x32, 0x52, 0x02, 0x00, 0x00, 0x00, 0x32, 0x7A,
			0x02, 0x00, 0x00, 0x00, 0x32, (byte) 0xA2, 0x02, 0x32, 0x00, 0x00,
			0x32, (byte) 0xCB, 0x02, 0x00, 0x00, 0x00, 0x32, (byte) 0xF3, 0x02,
			0x00, 0x00, 0x00, 0x32, 0x1B, 0x03, 0x00, 0x00, 0x00, 0x4B, 0x42,
			0x03, 0x32, 0x01, 0x00, 0x00, 0x6A, 0x03, 0x00, 0x01, 0x00, 0x00,
			(byte) 0x92, 0x03, 0x00, 0x01, 0x00, 0x00, (byte) 0xB9, 0x03, 0x00,
			0x01, 0x00, 0x00, (byte) 0xE0, 0x03, 0x32, 0x01, 0x00, 0x00, 0x07,
			0x04, 0x32, 0x01, 0x00, 0x00, 0x2D, 0x04, 0x32, 0x01, 0x00, 0x19,
			0x53, 0x04, 0x32, 0x01, 0x00, 0x4B, 0x79, 0x04, 0x32, 0x02, 0x00,
			0x00, (byte) 0x9F, 0x04, 0x32, 0x02, 0x00, 0x00, 0x01, 0x00, 0x32,
			0x16, 0x00, 0x00, 0x26, 0x00, 0x4B, 0x16, 0x00, 0x00, 0x4D, 0x00,
			0x19, 0x16, 0x00, 0x00, 0x73, 0x00, 0x4B, 0x16, 0x00, 0x00,
			(byte) 0x9A, 0x00, 0x4B, 0x15, 0x00, 0x4B, (byte) 0xC1, 0x00, 0x4B,
			0x15, 0x00, 0x32, (byte) 0xE9, 0x00, 0x19, 0x15, 0x00, 0x32, 0x11,
			0x01, 0x00, 0x15, 0x00, 0x32, 0x39, 0x01, 0x00, 0x15, 0x00, 0x32,
			0x60, 0x01, 0x4B, 0x15, 0x00, 0x32, (byte) 0x88, 0x01, 0x4B, 0x15,
			0x00, 0x32, (byte) 0xB1, 0x01, 0x19, 0x15, 0x00, 0x32, (byte) 0xD9,
			0x01, 0x32, 0x15, 0x00, 0x32, 0x01, 0x02, 0x4B, 0x15, 0x00, 0x32,
			0x2A, 0x02, 0x00, 0x15, 0x00, 0x32, 0x52, 0x02, 0x00, 0x15, 0x00,
			0x32, 0x7A, 0x02, 0x00, 0x15, 0x00, 0x32, (byte) 0xA2, 0x02, 0x19,
			0x15, 0x00, 0x32, (byte) 0xCA, 0x02, 0x32, 0x15, 0x00, 0x32,
			(byte) 0xF2, 0x02, 0x32, 0x15, 0x00, 0x32, 0x1A, 0x03, 0x32, 0x15,
			0x00, 0x32, 0x42, 0x03, 0x00, 0x15, 0x00, 0x32, 0x69, 0x03, 0x32,
			0x15, 0x00, 0x32, (byte) 0x91, 0x03, 0x19, 0x15, 0x00, 0x32,
			(byte) 0xB8, 0x03, 0x32, 0x15, 0x00, 0x32, (byte) 0xDF, 0x03, 0x4B,
			0x15, 0x00, 0x19, 0x06, 0x04, 0x32, 0x15, 0x00, 0x00, 0x2C, 0x04,
			0x32, 0x15, 0x00, 0x00, 0x52, 0x04, 0x4B, 0x15, 0x00, 0x00, 0x78,
			0x04, 0x32, 0x15, 0x00, 0x00, (byte) 0x9E, 0x04, 0x32, 0x15, 0x00,
			0x00, 0x03, 0x00, 0x19, 0x2A, 0x00, 0x32, 0x28, 0x00, 0x4B, 0x2A,
			0x00, 0x32, 0x4E, 0x00, 0x4B, 0x2A, 0x00, 0x32, 0x75, 0x00, 0x19,
			0x2A, 0x00, 0x32, (byte) 0x9C, 0x00, 0x19, 0x2A, 0x00, 0x32,
			(byte) 0xC3, 0x00, 0x19, 0x2A, 0x00, 0x4B, (byte) 0xEA, 0x00, 0x32,
			0x2B, 0x00, 0x00, 0x12, 0x01, 0x19, 0x2B, 0x00, 0x19, 0x3A, 0x01,
			0x00, 0x2B, 0x00, 0x32, 0x61, 0x01, 0x32, 0x2B, 0x00, 0x32,
			(byte) 0x89, 0x01, 0x32, 0x2B, 0x00, 0x32, (byte) 0xB1, 0x01, 0x4B,
			0x2B, 0x00, 0x32, (byte) 0xDA, 0x01, 0x00, 0x2B, 0x00, 0x32, 0x02,
			0x02, 0x00, 0x2B, 0x00, 0x32, 0x2A, 0x02, 0x00, 0x2B, 0x00, 0x32,
			0x52, 0x02, 0x00, 0x2B, 0x00, 0x32, 0x7A, 0x02, 0x00, 0x2B, 0x00,
			0x32, (byte) 0xA2, 0x02, 0x00, 0x2B, 0x00, 0x32, (byte) 0xCA, 0x02,
			0x00, 0x2B, 0x00, 0x32, (byte) 0xF1, 0x02, 0x32, 0x2B, 0x00, 0x32,
			0x19, 0x03, 0x32, 0x2B, 0x00, 0x00, 0x41, 0x03, 0x00, 0x2A, 0x00,
			0x32, 0x68, 0x03, 0x32, 0x2A, 0x00, 0x32, (byte) 0x8F, 0x03, 0x4B,
			0x2A, 0x00, 0x32, (byte) 0xB7, 0x03, 0x00, 0x2A, 0x00, 0x32,
			(byte) 0xDE, 0x03, 0x19, 0x2A, 0x00, 0x19, 0x04, 0x04, 0x4B, 0x2A,
			0x00, 0x00, 0x2A, 0x04, 0x32, 0x2A, 0x00, 0x00, 0x51, 0x04, 0x00,
			0x29, 0x00, 0x4B, 0x76, 0x04, 0x32, 0x29, 0x00, 0x32, (byte) 0x9C,
			0x04, 0x32, 0x29, 0x00, 0x32, 0x05, 0x00, 0x19, 0x3F, 0x00, 0x32,
			0x2A, 0x00, 0x4B, 0x3F, 0x00, 0x32, 0x50, 0x00, 0x4B, 0x3F, 0x00,
			0x4B, 0x77, 0x00, 0x00, 0x40, 0x00, 0x19, (byte) 0x9E, 0x00, 0x00,
			0x40, 0x00, 0x32, (byte) 0xC5, 0x00, 0x00, 0x40, 0x00, 0x32,
			(byte) 0xEC, 0x00, 0x00, 0x41, 0x00, 0x00, 0x13, 0x01, 0x32, 0x41,
			0x00, 0x32, 0x3B, 0x01, 0x19, 0x41, 0x00, 0x32, 0x62, 0x01, 0x4B,
			0x41, 0x00, 0x32, (byte) 0x8A, 0x01, 0x32, 0x41, 0x00, 0x4B,
			(byte) 0xB2, 0x01, 0x32, 0x42, 0x00, 0x00,
			(byte) 0xDA, 0x01, 0x32, 0x42, 0x00, 0x00, 0x02, 0x02, 0x32, 0x42,
			0x00, 0x19, 0x2A, 0x02, 0x00, 0x42, 0x00, 0x32, 0x52, 0x02, 0x00,
			0x42, 0x00, 0x32, 0x7A, 0x02, 0x00, 0x42, 0x00, 0x19,
			(byte) 0xA2, 0x02, 0x00, 0x41, 0x00, 0x4B, (byte) 0xC9, 0x02, 0x32,
			0x41, 0x00, 0x32, (byte) 0xF1, 0x02, 0x00, 0x41, 0x00, 0x32, 0x18,
			0x03, 0x32, 0x41, 0x00, 0x32, 0x40, 0x03, 0x00, 0x41, 0x00, 0x00,
			0x67, 0x03, 0x32, 0x40, 0x00, 0x32, (byte) 0x8E, 0x03, 0x32, 0x40,
			0x00, 0x32, (byte) 0xB5, 0x03, 0x32, 0x40, 0x00, 0x19,
			(byte) 0xDC, 0x03, 0x4B, 0x3F, 0x00, 0x4B, 0x03, 0x04, 0x19, 0x3F,
			0x00, 0x32, 0x29, 0x04, 0x00, 0x3F, 0x00, 0x19, 0x4F, 0x04, 0x19,
			0x3E, 0x00, 0x4B, 0x74, 0x04, 0x4B, 0x3E, 0x00, 0x32, (byte) 0x9A,
			0x04, 0x32, 0x3E, 0x00, 0x32, 0x08, 0x00, 0x00, 0x55, 0x00, 0x19,
			0x2D, 0x00, 0x19, 0x55, 0x0D };

	public void EEPROMWrite(TextView tv) {
		// The payload length is passed as a short, the type SgEepromWrite takes for lengths.
		short length = (short) eepData.length;
		byte[] writeBuf = new byte[length];
		MyLog.d("======EEPROMWrite=====>");

		if (eepData.length < length) {
			MyLog.d("=  eepData data is too short");
			return;
		}

		testWriteValue++;

		String str = new String();
		for (int i = 0; i < length; i++) {
		}

		try {
			MyLog.d("======SG_EepromWrite=====>");
			MyLog.d("addr=" + Integer.toHexString(EEPROM_TEST_START_ADDRESS)
					+ " length =" + length);
			// Writes the whole payload at 0x2400; on success str stays empty, so the TextView
			// shows only the heading.
			mCameraH.getAKXUS().SgEepromWrite(
					(short) EEPROM_TEST_START_ADDRESS, length, eepData);
			MyLog.d("======SG_epromWrite=====< ");
		} catch (CameraException e) {
			str = "EEPROMWrite fail " + e.toString();
			MyLog.e("EEPROMWrite fail " + e.toString());
		}

		tv.setText("SG_EepromWrite result:\n" + str);
	}

	public void AutoPowerCtrlEnable(TextView tv) {
		String str = new String();
		try {
			MyLog.d("======SgSetAutoPower=====>");
			// Turns automatic power control on; the Disable method below differs only in passing
			// SG_AUTO_POWER_OFF.
			mCameraH.getAKXUS().SgSetAutoPower(AKXUS.SG_AUTO_POWER_ON);
			MyLog.d("======SgSetAutoPower=====<");
			str = "success";
		} catch (CameraException e) {
			str = "AutoPowerCtrlEnable fail " + e.toString();
			MyLog.e("AutoPowerCtrlEnable fail " + e.toString());
		}
		tv.setText("SgSetAutoPower result:\n" + str);
	}

	public void AutoPowerCtrlDisable(TextView tv) {
		String str = new String();
		try {
			MyLog.d("======SgSetAutoPower=====>");
			mCameraH.getAKXUS().SgSetAutoPower(AKXUS.SG_AUTO_POWER_OFF);
			MyLog.d("======SgSetAutoPower=====<");
			str = "success";
		} catch (CameraException e) {
			str = "AutoPowerCtrlDisable fail " + e.toString();
			MyLog.e("AutoPowerCtrlDisable fail " + e.toString());
		}
		tv.setText("SgSetAutoPower result:\n" + str);
	}

	public void UsbSpeed(TextView tv) {
		// Three-byte output buffer for SgUsbSpeed; only the first byte is shown, so 0x03 displays
		// as speed=3.
		byte[] speed = { 0, 0, 0 };

		String str = new String();
		try {
			MyLog.d("======SgUsbSpeed=====>");
			mCameraH.getAKXUS().SgUsbSpeed(speed);
			MyLog.d("======SgUsbSpeed=====<   speed=" + speed);
			str = "speed=" + Integer.toHexString(speed[0] & 0xFF);
		} catch (CameraException e) {
			str = "UsbSpeed fail " + e.toString();
			MyLog.e("UsbSpeed fail " + e.toString());
		}
		tv.setText("SgUsbSpeed result:\n" + str);
	}

	public void SensorReset(TextView tv) {
		String str = new String();
		try {

			MyLog.d("======SgSetSensorResetInit=====>");
			mCameraH.getAKXUS().SgSetSensorResetInit();
			MyLog.d("======SgSetSensorResetInit=====<");
			str = "success";
		} catch (CameraException e) {
			str = "SensorReset fail " + e.toString();
			MyLog.e("SensorReset fail " + e.toString());
		}
		tv.setText("SgSetSensorResetInit result:\n" + str);
	}

	/**
	 * Unlike the TextView helpers, this throws failures to the caller.
	 */
	public void SensorResetPinSet(byte val) throws CameraException {
		mCameraH.getAKXUS().SgSetSensorResetPin(val);
	}

	/**
	 * A failed write is only logged; nothing is shown on the TextView.
	 */
	public void SgSetPreviewMode(TextView tv, byte mode) {

		try {

			MyLog.d("======SgSetPreviewMode " + mode + "=====>");
			mCameraH.getAKXUS().SgPreviewModeWrite(mode);
			MyLog.d("======SgSetPreviewMode=====<");
		} catch (CameraException e) {
			MyLog.e("SgPreviewModeWrite fail " + e.toString());
		}

	}

	/**
	 * Public wrapper that getImage calls in snapshot mode.
	 */
	public void SgImageTrigger() throws CameraException {
		mCameraH.getAKXUS().SgImageTrigger();
	}

	public void LedTest(TextView tv) {
		// Starts the blink task and returns at once; the blinking continues in the background.
		new LedBlinkTask().execute();
	}

	public void LedOn() {
		setLed((byte) 1);
	}

	public void LedOff() {
		setLed((byte) 0);
	}

	/**
	 * Failures are logged and swallowed, so LedOn and LedOff never throw and cannot stop the
	 * timer's cleanup sequence.
	 */
	private void setLed(byte ctrl) {
		try {
			mCameraH.getAKXUS().SgLedControl(ctrl);
		} catch (CameraException e) {
			MyLog.d(e.toString());
		}
	}

	public void SensorRead(TextView tv) {
		// Reads 8 bytes from sensor address 0x00F0 and lists them in hex.
		byte[] buf = new byte[8];
		String str = new String();
		MyLog.d("======SensorRead=====>");
		try {
			AKXUS xus = mCameraH.getAKXUS();
			if (xus == null) {
				MyLog.d("======xu is null XXXXXXX=====<");
			}
			xus.XuSensorRead((short) SENSOR_TEST_START_ADDRESS,
					(short) buf.length, buf);
			MyLog.d("======SensorRead=====<");
			for (int i = 0; i < buf.length; i++) {
				str = str + "Read buf[" + i + "]=0x"
						+ Integer.toHexString(buf[i] & 0xFF) + "\n";
				MyLog.d("Read buf[" + i + "]=0x"
						+ Integer.toHexString(buf[i] & 0xFF));
			}
		} catch (CameraException e) {
			str = "SensorRead fail " + e.toString();
			MyLog.e("SensorRead fail " + e.toString());
		}
		tv.setText("SensorRead:\n" + str);
	}

	public void throwError(int err) {
		mfirmwareUpgradeCallback.deviceReady(-1);
	}

	/**
	 * Parses a status JSON and starts the upgrade only when isvalid reads as the string true, for
	 * example {"isvalid":"true"}; a missing key or bad JSON raises JSONException, which is printed
	 * and starts nothing.
	 */
	public void ondevCheckStatus(String result) {
		String isValid = null;
		try {
			JSONObject status = new JSONObject(result);
			isValid = status.getString("isvalid");
			if (isValid.equals("true")) {
				if (mfirmwareUpgradeCallback != null) {
					TaskFwUpgrade task = new TaskFwUpgrade();
					task.setFileName(mfileName);
					task.execute(mfirmwareUpgradeCallback);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the upgrade in the background; the callback gets 0 or -1 from onPostExecute on the UI
	 * thread.
	 */
	public void upgrade(String filename, OnReadyCallback callback) {
		TaskFwUpgrade task = new TaskFwUpgrade();
		task.setFileName(filename);
		task.execute(callback);
	}

	public class TaskFwUpgrade extends
			AsyncTask<OnReadyCallback, Void, Integer> {

		/**
		 * Saved in doInBackground so onPostExecute can report to it.
		 */
		private OnReadyCallback callback;

		private String fileName;

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * Returns 0 on success and -1 when upgrade throws, which deviceReady receives. The context
		 * is held weakly, so get() yields null once it has been collected.
		 */
		@Override
		protected Integer doInBackground(OnReadyCallback... callbacks) {
			MyLog.d("TaskFwUpgrade");
			// Only the first callback passed to execute is used.
			callback = callbacks[0];
			try {
				FirmwareHelper.upgrade(mWeakContext.get(),
						mCameraH.getAKXUS(), fileName);
			} catch (Exception e) {
				e.getMessage();
				return -1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A null callback is allowed; the result is then dropped.
			if (callback != null)
				callback.deviceReady(result);
		}
	}

	public void reset() throws CameraException {
		mCameraH.reset();
	}

	public int getImage() throws CameraException {
		long startTime = System.currentTimeMillis();
		MyLog.d("mCurrentPreviewMode ="+mCurrentPreviewMode);
		if (mCurrentPreviewMode == AKXUS.PREVIEW_SNAPSHOT_MODE) {
			// Trigger calls are serialised on this object so concurrent getImage calls do not
			// overlap their triggers.
			synchronized (this) {
				MyLog.d("========PREVIEW_SNAPSHOT_MODE=========");
				SgImageTrigger();
			}
		}

		// Fills mImageBuffer; 0 means a frame was read.
		int result = mCameraH.getImage(mImageBuffer);
		long endTime = System.currentTimeMillis();

		if (result == 0) {
			// The duration covers the trigger and the read; a start at 1000 ms and end at 1085 ms
			// logs duration=85.
			log.write(hashCode2String(this.hashCode()) + "getImage " + mImageBuffer.validBufferLength +" duration="+(endTime-startTime));
		} else if(result==AlErrorCode.ERR_TIMEOUT){
			log.write(hashCode2String(this.hashCode()) + "ERR_TIMEOUT duration="+(endTime-startTime));
		}else{
			log.write(hashCode2String(this.hashCode()) + "getImage " + AlErrorCode.errorCode2String(result));
		}
		return result;
	}

	/**
	 * On success starts polling and the stop timer; on failure it only logs. Its return value is 0
	 * either way.
	 */
	class StartCameraAutoRunCallback implements OnReadyCallback {
		@Override
		public int deviceReady(int err) {
			log.write("Start Camera result " + err);

			if (err == 0) {
				startFramePollingThread();
				setTimerToStopLoop();
			}
			return 0;
		}

	}

	/**
	 * Closes the camera only after a successful stop, and only when it was opened with autoRun.
	 */
	class StopCameraCallback implements OnReadyCallback {
		@Override
		public int deviceReady(int err) {
			MyLog.enter();
			if (err == 0) {
				if (isAutoStart) {
					closeCamera();
				}
			}
			return 0;
		}
	}

	/**
	 * Starts the camera only when the open succeeded and autoRun was requested. A start failure
	 * is printed and not passed on.
	 */
	class OpenCameraCallback implements OnReadyCallback {
		@Override
		public int deviceReady(int err) {
			MyLog.enter();

			if (err == 0) {
				try {
					if (isAutoStart == true) {
						startCamera(DEFAULT_PREVIEW_MODE,
								new StartCameraAutoRunCallback());
					}
				} catch (CameraException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	}

	/**
	 * Loop: wait while paused, try an image read at most every 100 ms, then sleep 30 ms. With
	 * sleeps of 30 ms and no other delay, checks run near 30, 60, 90 and 120 ms, so the first read
	 * happens near 120 ms, about every fourth pass.
	 */
	class FramePollingThread extends Thread implements Runnable {
		private boolean running = true;
		private boolean isPause = true;
		private boolean go2End = false;
		private final int DELAY_MILLI_S = 30; // each loop
		private final int POLLING_IMAGE_MILLI_S = 100;
		long nextPollingTime;

		public void setRunning(boolean running) {
			this.running = running;
		}

		public void setPause(boolean pause) {
			isPause = pause;
		}

		protected boolean isRunning() {
			return running;
		}

		private void doImageRoutine() {
			long nowTime = System.currentTimeMillis();
			// Returns early until the polling interval has passed, so most loop passes only sleep.
			if (nowTime < nextPollingTime)
				return;

			// The next time is set before reading, so a read taking longer than 100 ms is followed
			// by another read on the next pass.
			nextPollingTime = nowTime + POLLING_IMAGE_MILLI_S;

			try {
				int result = getImage();
				// Frames with no valid bytes are neither shown nor saved.
				if (result == 0
						&& mImageBuffer.validBufferLength > 0) {
					showImageYUV(mImageBuffer);
					mCameraH.saveImage(mImageBuffer);
				}
			} catch (CameraException e) {
				e.printStackTrace();
			}
		}

		private void doDelay(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// An interrupt during the sleep flags the thread to end; run checks the flag after
				// the next checkPause.
				go2End = true;
				MyLog.d(e.toString());
			}
		}

		private void checkPause(long millis) {
			while (isPause) {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					go2End = true;
					MyLog.d(e.toString());
				}
			}
		}

		@Override
		public void run() {
			MyLog.enter();
			// The first read comes no sooner than 100 ms after the thread starts.
			nextPollingTime = System.currentTimeMillis() + POLLING_IMAGE_MILLI_S;
			while (running) {
				checkPause(300);

				// The flag is checked after the pause wait, so an interrupt during doDelay ends
				// the loop on the next pass before any further read.
				if (go2End) {
					break;
				}

				doImageRoutine();
				doDelay(DELAY_MILLI_S);
			}
			MyLog.leave();
		}

		private void showImageYUV(AlFrame imgFrame) {
			if (mCameraH == null) {
				return;
			}
			byte[] imgData = imgFrame.getFrameByteArray();
			StreamConfig cfg = new StreamConfig();
			// The bitmap conversion gets the configured width and twice the configured height, so
			// a 640 by 480 config converts as 640 by 960.
			cfg.height = mCurrCfg.height * 2;
			cfg.width = mCurrCfg.width;
			Bitmap bmp = mCameraH.YUV2Bitmap(imgData, cfg);
			// A failed conversion skips the UI update for this frame only.
			if (bmp == null) {
				return;
			}
			if (uiPreviewCallback != null)
				uiPreviewCallback.updateOnUI(bmp);
		}

	}

	/**
	 * Returns the last four decimal characters of the hash in brackets with a trailing space:
	 * 123456789 gives "[6789] ", and -12345 gives "[2345] ".
	 */
	private String hashCode2String(int hash) {
		int rightDigit = 4;
		int digits = Integer.toString(hash).length();
		String hashText = Integer.toString(hash);
		String code = String.format("[%s] ",
				hashText.substring(digits - rightDigit, digits));
		return code;
	}

}
