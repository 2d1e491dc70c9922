/*
 * Drives device registration with a remote XML-over-HTTP service and parses the replies into
 * shared preferences and UI actions. Request methods choose staging or production endpoints and
 * ids from MainActivity.tstEnv, build an XML string, increment the shared txnNo and post it
 * through a helper poster class. The on-prefixed methods pull-parse response XML, store flags,
 * certificates and ids in preferences, and call back into callingActivity, cast to Info, Capture
 * or MainActivity. Init and InitChecks must run first because they set callingActivity and
 * iSource, which every later step reads. Server certificate checks chain from one type to the next
 * until DoneCerts starts activation, and onADRResp follows a successful activation with a
 * key-signing request.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All members are static, so the class holds a single registration session: a second Init or
 * DryRun replaces callingActivity, iSource and the progress dialog used by any replies still
 * pending.
 */
public class DeviceSetup {

    /**
     * Production paths add a "ValdaTor/" prefix that staging paths do not have.
     */
    private  static String PROD_URL = PreferrenceConnector.readString(ValdaTorRDApp.getAppContext(), "server", "https://203.0.113.10/");
    /**
     * Built once when the class loads, from the "server" preference read in the line above. A
     * later change to that preference does not reach this field or any URL below until the class
     * is loaded again. A stored server ending in "/" yields that same string followed by
     * "staging/".
     */
    private  static String STAGING_URL = PROD_URL + "staging/";
    /**
     * Certificate type indexes. CheckSCStatus sends index + 1 as the request Type, so staging
     * sends "1", pre-production "2" and production "3".
     */
    private static int UIDAI_STAGING = 0;
    private static int UIDAI_PRE_PROD = 1;
    private static int UIDAI_PROD = 2;

    /**
     * Filled from the dc attribute of the Device element in an activation reply and written to the
     * "dc" preference in the same step.
     */
    static String devCode;
    /**
     * Set through getDeviceInstanceID before DC status checks, log uploads and activation. It is
     * also mixed into the auth data sent with activation and signing requests.
     */
    static String serviceID = "";
    /**
     * Starts empty. It is sent as the Device Serial attribute in status, activation and signing
     * requests, and it is part of the auth data input.
     */
    static String deviceSerial = "";
    /**
     * Sent as idHash in activation and signing requests. It is stored as the "idHash" preference
     * only after a signing reply returns a certificate.
     */
    static String deviceIdHash = "";
    /**
     * Set to "ADS" by an ActivateDeviceV2Resp element and to "SDR" by a SignDeviceKeyV2Resp
     * element. After parsing, onADRResp uses it to choose between sending the signing request and
     * finishing. The value persists between calls.
     */
    static String eType = "";
    /**
     * Picks the cast applied to callingActivity for alerts and returns: 0 means Info and 1 means
     * Capture. For any other value those paths do nothing, and a mismatched activity type throws
     * ClassCastException.
     */
    static int aCode = 0;
    /**
     * The activity used as preference context, for UI-thread posts and as the callback target. It
     * is set by Init, InitChecks and DryRun.
     */
    static Activity callingActivity;
    static byte[] password;
    static KeyPairGenerator keyGen;
    static KeyPair pair;
    /**
     * Created on the UI thread inside Init. It stays at its earlier value, possibly null, when the
     * activity is already finishing.
     */
    static ProgressDialog progress;
    /**
     * 0 always runs activation after the certificate checks. 1 activates only when the stored
     * idHash is shorter than 3 characters, and otherwise returns straight to the activity.
     */
    static int iSource;
    /**
     * The RDS version of the current environment, copied here by each request method. onADRResp
     * stores it as "RDSVerinUse" once certificates are installed.
     */
    static String sRDSVer;
    /**
     * One counter shared by every request type. It is incremented after each request string is
     * built, so the first request carries txn="1" and the next one txn="2".
     */
    static int txnNo = 1;
    /**
     * Error attribute of the last activation reply. Init clears it and iCSRError after InitChecks
     * returns.
     */
    static String iADRError = "";
    /**
     * Error attribute of the last signing reply. A value of "0" decides whether a Device element
     * is treated as holding certificates.
     */
    static String iCSRError = "";


    private byte[] dc = null;

    //Global staging URL
    private static String URL_ACTIVATE_STAGING =STAGING_URL+"rest/register/activatedevicev2req";
    private static String URL_SIGNDEVKEY_STAGING =STAGING_URL+"rest/common/signdevicekeyv2";
    private static String URL_GETUIDAICERT_STAGING =STAGING_URL+"rest/common/checkscstatusreq";
    private static String URL_CHECKDC_STAGING =STAGING_URL+"rest/common/checkdcstatusreq";
    private static String URL_CHECKRDSTATUS_STAGING =STAGING_URL+"rest/common/checkrdstatusv2req";
    private static String URL_SENDLOG_STAGING =STAGING_URL+"rest/common/setcapturestatusreq";
    /**
     * Production endpoints use one of two path prefixes, chosen per endpoint. Staging endpoints
     * all sit directly under STAGING_URL.
     */
    private static String URL_ACTIVATE_PROD =PROD_URL+"SecuGen/rest/register/activatedevicev2req";
    private static String URL_SIGNDEVKEY_PROD =PROD_URL+"SecuGen/rest/common/signdevicekeyv2";
    private static String URL_GETUIDAICERT_PROD =PROD_URL+"ValdaTor/rest/common/checkscstatusreq";
    private static String URL_CHECKDC_PROD =PROD_URL+"ValdaTor/rest/common/checkdcstatusreq";
    private static String URL_CHECKRDSTATUS_PROD =PROD_URL+"SecuGen/rest/common/checkrdstatusv2req";
    private static String URL_SENDLOG_PROD =PROD_URL+"ValdaTor/rest/common/setcapturestatusreq";
    private static String URL_RESETPASS_PROD =PROD_URL+"ValdaTor/rest/common/setlockstatusreq";
    private static String URL_RESETPASS_STAGING =STAGING_URL+"rest/common/setlockstatusreq";


    /**
     * sdpId, smi and srdsId are overwritten by every request method with the values for the active
     * environment, so they reflect whichever request was built last.
     */
    private static String sdpId = "";
    private static String dpId_staging = "VALDATOR.SGI";
    private static String dpId_prod = "VALDATOR.SGI";
    private static String smi ="";

    /**
     * Sent as the rdsID attribute in RD status, capture log and activation requests.
     */
    private static String srdsId = "";

    /**
     * Both ids start from the same string resource when the class loads, and setupParams replaces
     * them according to the device version.
     */
    public static String rdsId_staging = ValdaTorRDApp.getAppContext().getString(R.string.rds_id);
    public static String rdsId_prod =  ValdaTorRDApp.getAppContext().getString(R.string.rds_id);

    public static String mi_staging = ValdaTorRDApp.getAppContext().getString(R.string.mi);
    public static String mi_prod =  ValdaTorRDApp.getAppContext().getString(R.string.mi);


    /**
     * Selects rdsId, mi and RDS version from the device version code and MainActivity.bisManaged,
     * then persists the values for the active environment under "MI", "RDSID" and "RDSVER". For
     * example, "2203" with bisManaged false gives "SGI.AND.002", "1.0.3" and "HU10". Unknown codes
     * fall to the default set, and a null dversion throws NullPointerException from the string
     * switch.
     */
    public static void setupParams(String dversion ) {

        switch (dversion) {
            case "2200":
            case "22BA":
                if (MainActivity.bisManaged) {
                    rdsId_staging = "SGI.AND.201";
                    rdsId_prod = "SGI.AND.201";
                    MainActivity.RDSVer_staging = "1.0.2";
                    MainActivity.RDSVer_prod = "1.0.2";
                }else {
                    rdsId_staging = "SGI.AND.001";
                    rdsId_prod = "SGI.AND.001";
                    MainActivity.RDSVer_staging = "1.0.5";
                    MainActivity.RDSVer_prod = "1.0.5";
                }
                mi_staging = "HU20";
                mi_prod = "HU20";
                break;
            case "2203":
                if (MainActivity.bisManaged){
                    rdsId_staging = "SGI.AND.202";
                    rdsId_prod = "SGI.AND.202";
                    MainActivity.RDSVer_staging = "1.0.1";
                    MainActivity.RDSVer_prod = "1.0.1";

                }else {
                    rdsId_staging = "SGI.AND.002";
                    rdsId_prod = "SGI.AND.002";
                    MainActivity.RDSVer_staging = "1.0.3";
                    MainActivity.RDSVer_prod = "1.0.3";
                }
                mi_staging = "HU10";
                mi_prod = "HU10";
                break;
            case "2220":
            case "2360":

                // For these two codes only the rdsId depends on the managed flag. The version and
                // mi are the same either way.
                if (MainActivity.bisManaged){
                    rdsId_staging = "SGI.AND.999";
                    rdsId_prod = "SGI.AND.999";
                }else {
                    rdsId_staging = "SGI.AND.003";
                    rdsId_prod = "SGI.AND.003";
                }
                MainActivity.RDSVer_staging = "1.0.3";
                MainActivity.RDSVer_prod = "1.0.3";
                mi_staging = "HU20AP";
                mi_prod = "HU20AP";
                break;

            default:
                rdsId_staging = "SGI.AND.000";
                rdsId_prod = "SGI.AND.000";
                MainActivity.RDSVer_staging = "1.0.0";
                MainActivity.RDSVer_prod = "1.0.0";
                mi_staging = "UNKNOWN";
                mi_prod = "UNKNOWN";
                break;
        }

        Context ctx = ValdaTorRDApp.getAppContext();

        // Here any value other than exactly "Production" writes the staging set, whereas the
        // request methods treat any value other than "Staging" as production. The staging and
        // production values assigned above are identical in every case.
        if (MainActivity.tstEnv.equals("Production")) {

            PreferrenceConnector.writeString(ctx, "MI", mi_prod);
            PreferrenceConnector.writeString(ctx, "RDSID", rdsId_prod);
            PreferrenceConnector.writeString(ctx, "RDSVER", MainActivity.RDSVer_prod);
        }
       else {
            PreferrenceConnector.writeString(ctx, "MI", mi_staging);
            PreferrenceConnector.writeString(ctx, "RDSID", rdsId_staging);
            PreferrenceConnector.writeString(ctx, "RDSVER", MainActivity.RDSVer_staging);

        }
    }

    /**
     * Reports a RESET lock operation with its error code for a device serial. The request goes
     * through devCheck, and failures are only printed, so callers get no signal that it did not go
     * out.
     */
    public static void logdevicelock(String devserial, long ecode, Activity act) {

        String URL;

        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_RESETPASS_STAGING;

        } else {
            URL = URL_RESETPASS_PROD;
        }

        // Values are concatenated into attribute text without escaping, so devserial must not
        // contain quotes, '<' or '&'.
        String lockStatusReq = "<SetLockStatusReq ver=\"1.0\" ts=\"" + getCurrentTimeStamp() + "\" txn=\"" + txnNo + "\"><Device Serial=\"" + devserial + "\"  /><LockStatus  LockOp=\"RESET\" errCode=\"" + String.valueOf(ecode) + "\" app=\"com.valdator.rdservice\"/></SetLockStatusReq>";

        txnNo++;

        devCheck aXmlPost = new devCheck();

        try {
            aXmlPost.post(URL, lockStatusReq, act);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every '&' is escaped before parsing so the pull parser accepts bare ampersands in attribute
     * values. Text that already holds an entity such as "&amp;" therefore comes back as those
     * literal characters, not as '&'.
     */
    public static void onRDUStatus(String staData) throws XmlPullParserException, IOException {

        staData = staData.replace("&", "&amp;");
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        Log.d("Response", staData);
        String errCode = "";
        xml.setInput(new StringReader(staData));
        // The pull loop advances one event per pass, and only START_TAG events are inspected.
        int event = xml.getEventType();
        String status ="";

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (xml.getName().equals("CheckRDStatusV2Resp")) {
                        errCode = xml.getAttributeValue(null, "error");
                    }

                    if (xml.getName().equals("DeviceFlags")) {
                        // A missing Wlen attribute makes parseInt throw NumberFormatException,
                        // which ends parsing.
                        int wlen = Integer.parseInt(xml.getAttributeValue(null, "Wlen"));

                        if (wlen > 0) {
                            String whitelist = PreferrenceConnector.readString(callingActivity, "whitelist", "all");
                            // The default stored whitelist "all" has 3 characters, so the "> 4"
                            // test skips it. A real stored list whose length differs from Wlen,
                            // say 20 characters against Wlen 25, clears idHash. That makes
                            // DoneCerts reactivate when iSource is 1. status is logged empty if
                            // the RDS element has not been seen yet.
                            if ((whitelist.length() != wlen) && (whitelist.length() > 4)) {
                                PreferrenceConnector.writeString(callingActivity, "idHash", "");
                                DevFunctions.appendLog("Whitelist changed :" + status);
                            }
                        }
                    }

                    if (xml.getName().equals("RDS")) {
                        status = xml.getAttributeValue(null, "Status");
                        String rdsVer = xml.getAttributeValue(null, "rdsVer");
                        String rdsURL = xml.getAttributeValue(null, "rdsUrl");
                        String rdsMsg = xml.getAttributeValue(null, "rdsMsg");
                        String rdsExp = xml.getAttributeValue(null, "rdsExp");
                        String customer = xml.getAttributeValue(null, "Cust");
                        // customer is written even when the Cust attribute is absent, in which
                        // case the value passed is null.
                        PreferrenceConnector.writeString(callingActivity,"customer",customer);
                        String updateType = xml.getAttributeValue(null, "updateType");

                        if (rdsMsg != null) {
                            PreferrenceConnector.writeString(callingActivity, "rdsMsg", rdsMsg);
                            DevFunctions.appendLog("RDS Message : " +rdsMsg + "\n");
                        }
                        if (rdsExp != null) {
                            PreferrenceConnector.writeString(callingActivity, "rdsExp", rdsExp);
                            DevFunctions.appendLog("RDS Expiry : " +rdsExp + "\n");
                        }

                        // updateType must be present, because equals is called on it. Only the
                        // exact text "SETUP" marks the build invalid, and any other value resets
                        // the flag to "False".
                        if (updateType.equals("SETUP")) {
                            PreferrenceConnector.writeString(callingActivity,"invalidBuild","True");
                        }
                        else
                            PreferrenceConnector.writeString(callingActivity,"invalidBuild","False");

                    }
                    break;
            }

            event = xml.next();

        }

        System.out.println("End document");

        if (errCode.equals("0")) {

        } else {

        }
    }

    /**
     * Parses the reply to a dry-run status check. Each CheckRDStatusV2Resp start tag reports 0 to
     * MainActivity, whatever its error attribute holds, so callingActivity must be a MainActivity,
     * as DryRun arranges.
     */
    public static void onRDServerStatus(String staData) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        Log.d("Response", staData);
        String errCode = "";
        xml.setInput(new StringReader(staData));
        int event = xml.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (xml.getName().equals("CheckRDStatusV2Resp")) {
                        errCode = xml.getAttributeValue(null, "error");

                        ((MainActivity) callingActivity).onDryRunRespone(0);
                    }

                    break;
            }

            event = xml.next();

        }

        System.out.println("End document");

        if (errCode.equals("0")) {

        } else {

        }
    }

    /**
     * Parses the DC status reply. An invalid device certificate wipes the stored registration, and
     * the LogCapture flag is saved.
     */
    public static void onCDCStatus(String staData) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        xml.setInput(new StringReader(staData));
        int event = xml.getEventType();
        String errCode = "";
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (xml.getName().equals("CheckDCStatusResp")) {
                        errCode = xml.getAttributeValue(null, "error");

                    }

                    if (xml.getName().equals("DeviceCert")) {

                        String status = xml.getAttributeValue(null, "Status");

                        // Any Status other than exactly "Valid" clears idHash, certchain, dc and
                        // dcertexpiry and removes device.p12 from the app files directory. With
                        // idHash cleared, DoneCerts under iSource 1 activates again. A missing
                        // Status attribute throws NullPointerException here.
                        if (!status.equals("Valid")) {
                            PreferrenceConnector.writeString(callingActivity, "idHash", "");
                            PreferrenceConnector.writeString(callingActivity, "certchain", "");
                            PreferrenceConnector.writeString(callingActivity, "dc","");
                            PreferrenceConnector.writeString(callingActivity, "dcertexpiry","");
                            final String filepath = callingActivity.getFilesDir().getPath();
                            File file = new File(filepath +"/device.p12");

                            try {

                                // File.delete returns false instead of throwing when the file is
                                // absent, so the catch only covers unexpected failures.
                                file.delete();
                            }
                            catch(Throwable e){

                            }
                        }

                        DevFunctions.appendLog("Checking CDC Status :" + status);
                    }

                    if (xml.getName().equals("DeviceFlags")) {
                        String logCapture = xml.getAttributeValue(null, "LogCapture");
                        // LogCapture is stored as given and may be null if the attribute is
                        // missing.
                        PreferrenceConnector.writeString(callingActivity, "LogEnabled", logCapture);
                        DevFunctions.appendLog("LogCapture Status :" + logCapture);
                    }
                    break;
            }

            event = xml.next();

        }

        System.out.println("End document");

        if (errCode.equals("0")) {

        } else {

        }
    }

    /**
     * Parses a server certificate status reply for the type in certtype. It replaces a non-valid
     * certificate and then either requests the next type or calls DoneCerts.
     */
    public static void onCSCStatus(String staData, int certtype) throws XmlPullParserException, IOException, NoSuchAlgorithmException, KeyManagementException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        xml.setInput(new StringReader(staData));
        int event = xml.getEventType();
        String errCode = "";
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (xml.getName().equals("CheckSCStatusResp")) {
                        errCode = xml.getAttributeValue(null, "error");
                        // A non-zero error shows the code in an alert on Info or Capture, chosen
                        // by aCode, and dismisses the progress dialog. The return stops parsing,
                        // so no further certificate is checked and DoneCerts is not reached.
                        if (!errCode.equals("0")) {

                            if (aCode == 0) {
                                ((Info) callingActivity).ShowAlert(errCode, "Error");
                                progress.dismiss();
                            } else {
                                ((Capture) callingActivity).ShowAlert(errCode, "Error");
                                progress.dismiss();
                            }
                            return;
                        }
                    }

                    if (xml.getName().equals("Cert")) {
                        String status = xml.getAttributeValue(null, "Status");
                        String pem = xml.getAttributeValue(null, "pem");

                        if (!status.equals("Valid")) {
                            // Type 3 is rewritten from the bundled raw resource uidai_auth_prod
                            // instead of the pem attribute. The other types use the
                            // server-supplied pem.
                            if (certtype == 3) {
                                try (InputStream stream = callingActivity.getResources().openRawResource(R.raw.uidai_auth_prod)) {
                                    // The buffer is sized from available() and filled by a single
                                    // read. Base64.DEFAULT inserts line breaks, so the encoded
                                    // text is multi-line.
                                    byte[] buffer = new byte[stream.available()];
                                    stream.read(buffer);
                                    String new_base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
                                    DevFunctions.WriteUIDAICertToPEM(certtype, new_base64, callingActivity);
                                }

                            } else {
                                DevFunctions.WriteUIDAICertToPEM(certtype, pem, callingActivity);
                            }

                        }

                        // In production the chain is: certtype 1 requests Type "2", certtype 2
                        // requests Type "3", and certtype 3 calls DoneCerts. Before each request
                        // the expiry for that index is saved. Every Cert element in a reply
                        // triggers its step.
                        if (MainActivity.tstEnv.equals("Production")) {

                            if (certtype == 1) {
                                //Write pre-production status to prefs
                                String CI = DevFunctions.getCI(UIDAI_PRE_PROD, callingActivity);
                                PreferrenceConnector.writeString(ValdaTorRDApp.getAppContext(), "ppcertexpiry", CI);
                                CheckSCStatus(UIDAI_PRE_PROD, CI);
                            }
                            if (certtype == 2) {
                                //Write production status to prefs
                                String CI = DevFunctions.getCI(UIDAI_PROD, callingActivity);
                                PreferrenceConnector.writeString(ValdaTorRDApp.getAppContext(), "pcertexpiry", CI);
                                CheckSCStatus(UIDAI_PROD, CI);
                            }

                            if (certtype == 3) {
                                DoneCerts();
                            }
                        } else {
                            //Write staging status to prefs
                            String CI = DevFunctions.getCI(UIDAI_STAGING, callingActivity);
                            PreferrenceConnector.writeString(ValdaTorRDApp.getAppContext(), "scertexpiry", CI);
                            DoneCerts();

                        }

                    }
                    break;
            }

            event = xml.next();

        }

        System.out.println("End document");

        if (errCode.equals("0")) {

        } else {

        }
    }

    /**
     * Runs after the certificate checks. It records the sync time, then either activates the
     * device or returns control to the calling activity, depending on iSource and the stored
     * idHash.
     */
    public static void DoneCerts() throws NoSuchAlgorithmException, KeyManagementException {

        String currentTimeStamp = getCurrentTimeStamp();
        PreferrenceConnector.writeString(callingActivity, "lastsync", currentTimeStamp);
        DevFunctions.appendLog("Sync time : " + currentTimeStamp);

        // With iSource 0, serviceID is refreshed and activation runs, but only if a progress
        // dialog exists. When Init skipped the dialog because the activity was finishing, nothing
        // further happens.
        if (iSource == 0) {
            serviceID = getDeviceInstanceID(callingActivity);
            if (progress != null) {
                callingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMessage("Activating Device");
                    }
                });
                ActivateDeviceRequest();
            }
        } else if (iSource == 1) {

            // An idHash shorter than 3 characters, which includes the empty value written by
            // onCDCStatus or onRDUStatus, means the device needs activating again.
            if (PreferrenceConnector.readString(callingActivity, "idHash", "").length() < 3) {

                if (progress != null) {
                    callingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setMessage("Activating Device");
                        }
                    });
                    ActivateDeviceRequest();
                }
            } else {

                if (progress != null) {
                    callingActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
                if (aCode == 0) {
                    ((Info) callingActivity).returnfromActivity();
                } else if (aCode == 1) {
                    ((Capture) callingActivity).returnStart();
                }
            }
        }
    }

    /**
     * Starts a full registration check. It records the activity and source, posts creation of the
     * progress dialog to the UI thread, then sends the three InitChecks requests. When called off
     * the UI thread, the dialog may appear after those requests have been handed to their posters.
     */
    public static void Init(final Activity act, int source) throws NoSuchAlgorithmException, KeyManagementException {
        callingActivity = act;
        iSource = source;
        callingActivity.runOnUiThread(new Runnable() {
            public void run() {
                String msg = "";
                if (iSource == 0) {
                    msg = "Downloading UIDAI Certificates";

                } else {
                    msg = "Checking UIDAI Certificates";

                }

                // A finishing activity cannot host a dialog, so the dialog is skipped and progress
                // keeps its earlier value.
                if (!callingActivity.isFinishing()) {
                    progress = ProgressDialog.show(callingActivity, "Registering", msg, true);
                }
            }
        });
        InitChecks(act, source);
        iADRError = "";
        iCSRError = "";
    }

    /**
     * Sends only the RD status request, without a dialog. The outcome reaches MainActivity as 0
     * through onRDServerStatus or -1 through onRDServerError.
     */
    public static void DryRun(Activity act, int source) throws NoSuchAlgorithmException, KeyManagementException {
        callingActivity = act;
        iSource = source;

        CheckRDServerStatus();
    }

    /**
     * Sends the RD update check, the DC status check and the server certificate check in that
     * order, then clears MainActivity.bDeviceOpened.
     */
    public static void InitChecks(Activity act, int source) throws NoSuchAlgorithmException, KeyManagementException {
        iSource = source;
        callingActivity = act;
        CheckRDUpdateStatus();
        CheckDCStatus();
        CheckAllSCStatus();
        MainActivity.bDeviceOpened = false;
    }

    /**
     * Reports the current rdsID, version and device serial, plus the password-protection flag, to
     * the status endpoint. The reply is handled by RDUpdateStatus.
     */
    public static void CheckRDUpdateStatus() throws KeyManagementException, NoSuchAlgorithmException {

        String URL;
        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_CHECKRDSTATUS_STAGING;
            sdpId = dpId_staging;
            smi = mi_staging;
            srdsId = rdsId_staging;
            sRDSVer = MainActivity.RDSVer_staging;
        } else {
            URL = URL_CHECKRDSTATUS_PROD;
            smi = mi_prod;
            sdpId = dpId_prod;
            srdsId = rdsId_prod;
            sRDSVer = MainActivity.RDSVer_prod;
        }
        String currentTimeStamp = getCurrentTimeStamp();

        String passwordProtected = DevFunctions.ispasswordprotected();

        // The closing tag has a space before '>', which XML allows in end tags.
        String rdStatusReq = "<CheckRDStatusV2Req ver=\"1\" ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><RDS rdsID=\"" + srdsId + "\" rdsVer=\"" + sRDSVer + "\" OSVer=\"1\" updateID=\"0\" /><Device Serial=\"" +deviceSerial+"\" pass=\""+passwordProtected+"\"/> </CheckRDStatusV2Req >";

        txnNo++;

        RDUpdateStatus aXmlPost = new RDUpdateStatus();

        try {

            aXmlPost.post(URL, rdStatusReq, callingActivity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same status request as CheckRDUpdateStatus but without the pass attribute. It is posted
     * through RDServerStatus for the dry-run path.
     */
    public static void CheckRDServerStatus() throws KeyManagementException, NoSuchAlgorithmException {

        String URL;
        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_CHECKRDSTATUS_STAGING;
            sdpId = dpId_staging;
            smi = mi_staging;
            srdsId = rdsId_staging;
            sRDSVer = MainActivity.RDSVer_staging;
        } else {
            URL = URL_CHECKRDSTATUS_PROD;
            smi = mi_prod;
            sdpId = dpId_prod;
            srdsId = rdsId_prod;
            sRDSVer = MainActivity.RDSVer_prod;
        }
        String currentTimeStamp = getCurrentTimeStamp();
        String rdStatusReq = "<CheckRDStatusV2Req ver=\"1\" ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><RDS rdsID=\"" + srdsId + "\" rdsVer=\"" + sRDSVer + "\" OSVer=\"1\" updateID=\"0\" /><Device Serial=\"" +deviceSerial+"\"/></CheckRDStatusV2Req >";

        txnNo++;

        RDServerStatus aXmlPost = new RDServerStatus();

        try {

            aXmlPost.post(URL, rdStatusReq, callingActivity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server about the device certificate stored as "dc". Before the first activation, or
     * after onCDCStatus clears it, an empty dc is sent. serviceID is refreshed here, which
     * ActivateDeviceRequest relies on under iSource 1.
     */
    public static void CheckDCStatus() throws KeyManagementException, NoSuchAlgorithmException {
        String URL;
        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_CHECKDC_STAGING;
            smi = mi_staging;
            sdpId = dpId_staging;
            srdsId = rdsId_staging;
        } else {
            URL = URL_CHECKDC_PROD;
            smi = mi_prod;
            sdpId = dpId_prod;
            srdsId = rdsId_prod;
        }
        String dc = PreferrenceConnector.readString(callingActivity, "dc", "");
        String currentTimeStamp = getCurrentTimeStamp();
        serviceID = getDeviceInstanceID(callingActivity);
        String dcStatusReq = "<CheckDCStatusReq ver=\"1\"  ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><Device dc=\"" + dc + "\" ServiceID=\"" + serviceID + "\" /></CheckDCStatusReq>";
        txnNo++;

        CheckDCStatus aXmlPost = new CheckDCStatus();

        try {

            aXmlPost.post(URL, dcStatusReq, callingActivity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads capture logs inside a SetCaptureStatusReq. It uses act instead of callingActivity
     * for preferences and posting, so it can run outside a registration session.
     */
    public static void SendLogs(String captureLogs, final Activity act) throws KeyManagementException, NoSuchAlgorithmException {
        String URL;
        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_SENDLOG_STAGING;
            smi = mi_staging;
            sdpId = dpId_staging;
            srdsId = rdsId_staging;
            sRDSVer = MainActivity.RDSVer_staging;
        } else {
            URL = URL_SENDLOG_PROD;
            smi = mi_prod;
            sdpId = dpId_prod;
            srdsId = rdsId_prod;
            sRDSVer = MainActivity.RDSVer_prod;
        }
        String currentTimeStamp = getCurrentTimeStamp();
        String dc = PreferrenceConnector.readString(act, "dc", "");

        serviceID = getDeviceInstanceID(act);
        // captureLogs is inserted as raw XML, so it must be a well-formed fragment or an empty
        // string.
        String captureStatusReq = "<SetCaptureStatusReq ver=\"1\"  ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><Device dc=\"" + dc + "\" ServiceID=\"" + serviceID + "\" /><RDS rdsID=\"" + srdsId + "\" rdsVer=\"" + sRDSVer + "\" OSVer=\"1\" />" + captureLogs + "</SetCaptureStatusReq>";
        txnNo++;
        DevFunctions.appendLog("Sending capture Log\n");
        DevFunctions.appendLog(captureLogs);
        SendLog aXmlPost = new SendLog();

        try {

            aXmlPost.post(URL, captureStatusReq, act);
            // This marker is logged only when post returns without throwing.
            DevFunctions.appendLog("End capture Log\n");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the certificate chain at the first type for the environment: staging sends Type "1",
     * and production sends Type "2", from which onCSCStatus continues to "3".
     */
    public static void CheckAllSCStatus() {
        String CI = DevFunctions.getCI(UIDAI_STAGING, callingActivity);
        try {
            if (MainActivity.tstEnv.equals("Staging")) {

                CheckSCStatus(UIDAI_STAGING, CI);
            } else {

                String CI2 = DevFunctions.getCI(UIDAI_PRE_PROD, callingActivity);
                CheckSCStatus(UIDAI_PRE_PROD, CI2);
            }

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * certno is an index, and certno + 1 is both the Type attribute and the type passed to the
     * poster. For example, UIDAI_PRE_PROD (1) sends Type "2". Only IOException is caught here, so
     * the declared exceptions propagate to the caller.
     */
    public static void CheckSCStatus(int certno, String CI) throws KeyManagementException, NoSuchAlgorithmException {
        String URL;
        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_GETUIDAICERT_STAGING;
            smi = mi_staging;
            sdpId = dpId_staging;
            srdsId = rdsId_staging;
        } else {
            URL = URL_GETUIDAICERT_PROD;
            smi = mi_prod;
            sdpId = dpId_prod;
            srdsId = rdsId_prod;
        }
        String dc = PreferrenceConnector.readString(callingActivity, "dc", "");

        String currentTimeStamp = getCurrentTimeStamp();
        String CertType = String.valueOf(certno + 1);
        String scStatusReq = "<CheckSCStatusReq ver=\"1\" ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><Cert Type=\"" + CertType + "\" ci=\"" + CI + "\"/><Device Serial=\"" +deviceSerial+"\" /></CheckSCStatusReq >";
        txnNo++;
        CheckSCStatus aXmlPost = new CheckSCStatus();


        try {
            DevFunctions.appendLog("Checking UIDAI Cert CI : " + CI);
            aXmlPost.post(URL, scStatusReq, callingActivity, certno + 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the activation request. serviceID must already be set, which DoneCerts does under
     * iSource 0 and CheckDCStatus does earlier in InitChecks. The auth data is derived from
     * serviceID, the timestamp and the serial concatenated in that order.
     */
    public static void ActivateDeviceRequest() throws KeyManagementException, NoSuchAlgorithmException {
        DevFunctions.appendLog("Starting Activate Dev req\n");
        String URL;
        if (MainActivity.tstEnv.equals("Staging")) {
            URL = URL_ACTIVATE_STAGING;
            smi = mi_staging;
            sdpId = dpId_staging;
            srdsId = rdsId_staging;
            sRDSVer = MainActivity.RDSVer_staging;
        } else {
            URL = URL_ACTIVATE_PROD;
            smi = mi_prod;
            sdpId = dpId_prod;
            srdsId = rdsId_prod;
            sRDSVer = MainActivity.RDSVer_prod;
        }
        String currentTimeStamp = getCurrentTimeStamp();

        String authdata = DevFunctions.getAuthData(serviceID + currentTimeStamp + deviceSerial);

        String build = callingActivity.getString(R.string.version_build);
        String device = "";
        DevFunctions.appendLog("Getting build details");
        try {
            // If reading the build fields throws, device stays empty, and the host string still
            // carries the build version.
            device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            DevFunctions.appendLog("Host Info String :" + "Exception occured  when building host string" + "\n");
        }
        String host = "Device Info : " +device +" Build Version : "+ build;
        DevFunctions.appendLog("Host Info String :" + host + "\n");

        // The host text contains spaces and device-supplied strings and is placed in the Info
        // attribute unescaped.
        String activateReq = "<ActivateDeviceV2Req ver=\"1\"  ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><Device Serial=\"" + deviceSerial + "\" idHash=\"" + deviceIdHash + "\"/><Service ID=\"" + serviceID + "\" /><RDS rdsID=\"" + srdsId + "\" rdsVer=\"" + sRDSVer + "\" OSVer=\"1\" /><Auth Data=\"" + authdata + "\" /><Host Info=\"" + host + "\"/></ActivateDeviceV2Req>";
        txnNo++;
        ADRCSRPost aXmlPost = new ADRCSRPost();
        try {
            aXmlPost.post(URL, activateReq, callingActivity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    public static void SignDeviceKeyRequest() {
    }

    /**
     * Called on a socket failure. It shows a fixed "sockerror" alert and dismisses the dialog for
     * aCode 0 or 1, and does nothing for other values.
     */
    public static void onSockError(String error) {
        if (aCode == 0) {
            ((Info) callingActivity).ShowAlert("sockerror", "Error");
            progress.dismiss();
        } else if (aCode == 1) {
            ((Capture) callingActivity).ShowAlert("sockerror", "Error");
            progress.dismiss();
        }
    }

    /**
     * Reports -1 to MainActivity, so callingActivity must be a MainActivity, as it is after
     * DryRun.
     */
    public static void onRDServerError(String error) {

        ((MainActivity) callingActivity).onDryRunRespone(-1);
    }

    /**
     * Handles both activation and signing replies. The root element sets eType, and after parsing,
     * an activation success triggers the signing request while a signing success finishes
     * registration.
     */
    public static void onADRResp(String staData) throws XmlPullParserException, IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, KeyManagementException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        Log.d("Response", staData);
        xml.setInput(new StringReader(staData));
        int event = xml.getEventType();


        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if (xml.getName().equals("ActivateDeviceV2Resp")) {
                        iADRError = xml.getAttributeValue(null, "error");
                        eType = "ADS";

                    }
                    if (xml.getName().equals("DeviceFlags")) {

                        String logCapture = xml.getAttributeValue(null, "LogCapture");
                        PreferrenceConnector.writeString(callingActivity, "LogEnabled", logCapture);

                        String resetPass = xml.getAttributeValue(null, "ResetPassword");
                        PreferrenceConnector.writeString(callingActivity, "ResetPassword", resetPass);
                        DevFunctions.appendLog("LogCapture Status :" + logCapture);
                        DevFunctions.appendLog("ResetPassword :" + resetPass);
                    }

                    if (xml.getName().equals("DeviceApps")) {
                        String whitelist = xml.getAttributeValue(null, "List");
                        // A List of 3 characters or fewer is replaced by "all", the value
                        // onRDUStatus treats as no list. A missing List attribute throws
                        // NullPointerException.
                        if (whitelist.length() > 3) {
                            PreferrenceConnector.writeString(callingActivity, "whitelist", whitelist);
                        } else {
                            PreferrenceConnector.writeString(callingActivity, "whitelist", "all");
                        }
                        DevFunctions.appendLog("Whitelisted apps :" + whitelist);
                    }

                    if (xml.getName().equals("SignDeviceKeyV2Resp")) {

                        iCSRError = xml.getAttributeValue(null, "error");
                        eType = "SDR";
                    }

                    // dc is stored only for an activation reply whose error is "0" or the exact
                    // text "Device already registered".
                    if (xml.getName().equals("Device") && (iADRError.equals("0") || iADRError.equals("Device already registered")) && eType.equals("ADS")) {
                        devCode = xml.getAttributeValue(null, "dc");
                        PreferrenceConnector.writeString(callingActivity, "dc", devCode);
                    }

                    // iCSRError keeps the value from an earlier reply until Init clears it, so a
                    // Device element in a later activation reply is also taken as holding
                    // certificates if that value is "0".
                    if (xml.getName().equals("Device") && (iCSRError.equals("0"))) {

                        String cert = xml.getAttributeValue(null, "Cert");
                        String provCert = xml.getAttributeValue(null, "ProvCert");

                        // Cert and ProvCert arrive Base64-encoded and are decoded to UTF-8 text
                        // for PEM handling. Missing attributes throw NullPointerException.
                        byte[] decodedBytes = Base64.decode(cert.getBytes(), Base64.DEFAULT);
                        byte[] decodedProvBytes = Base64.decode(provCert.getBytes(), Base64.DEFAULT);

                        String certChain = "";
                        try {
                            // UTF-8 is a charset every Java platform must support, so these empty
                            // catch blocks are not reached.
                            certChain = new String(decodedBytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }

                        String provCertPem = "";
                        try {
                            provCertPem = new String(decodedProvBytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }
                        PreferrenceConnector.writeString(callingActivity, "certchain", certChain);
                        // Storing idHash here is what lets DoneCerts skip activation on later runs
                        // with iSource 1.
                        PreferrenceConnector.writeString(callingActivity, "idHash", deviceIdHash);

                        DevFunctions df = new DevFunctions();
                        df.devServiceID = serviceID;
                        df.devSerial = deviceSerial;
                        df.setCertificatetoPEM(certChain, provCertPem, aCode, callingActivity);
                        PreferrenceConnector.writeString(callingActivity, "RDSVerinUse", sRDSVer);
                    }

                    break;
            }

            event = xml.next();

        }

        System.out.println("End document");

        // After an activation error other than "0", including "Device already registered", the
        // alert branch runs and no signing request is sent, even though dc may have been stored
        // above.
        if (eType.equals("ADS")) {
            if (iADRError.equals("0")) {
                String idHash = deviceIdHash;

                DevFunctions.appendLog("Sign Dev key\n");
                String URL;

                if (MainActivity.tstEnv.equals("Staging")) {
                    URL = URL_SIGNDEVKEY_STAGING;
                } else {
                    URL = URL_SIGNDEVKEY_PROD;
                }
                String currentTimeStamp = getCurrentTimeStamp();
                callingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMessage("Requesting Certificates");
                    }
                });

                try {

                    final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

                    final String filesPath = callingActivity.getFilesDir().getPath();

                } catch (Throwable t) {
                    DevFunctions.appendLog("Trying \n");
                    DevFunctions.appendLog(t.getMessage());
                    DevFunctions.appendLog("Trying \n");
                }

                String signDevRequest = "";

                String csr = "";
                try {
                    DevFunctions df = new DevFunctions();
                    df.devSerial = deviceSerial;
                    df.devServiceID = serviceID;
                    // Any Throwable from CSR generation is swallowed and a one-character string
                    // goes into the csr attribute, so the request is still sent.
                    csr = df.getCSR(aCode, callingActivity);
                } catch (Throwable t) {
                    csr = "'";
                }

                String authdata = DevFunctions.getAuthData(serviceID + currentTimeStamp + deviceSerial);

                signDevRequest = "<SignDeviceKeyV2Req ver=\"1.0\" ts=\"" + currentTimeStamp + "\" txn=\"" + txnNo + "\"><Device Serial=\"" + deviceSerial + "\" idHash=\"" + idHash + "\" /><Service ID=\"" + serviceID + "\" /><Key csr=\"" + csr + "\" /><Auth Data=\"" + authdata + "\" /><Server Env=\"" + MainActivity.tstEnv + "\" /></SignDeviceKeyV2Req>";

                txnNo++;
                DevFunctions.appendLog("End sign dev key\n");

                ADRCSRPost aXmlPost = new ADRCSRPost();

                // Posted through the same ADRCSRPost class as activation. A reply rooted at
                // SignDeviceKeyV2Resp sets eType to "SDR" and takes the final branch below.
                aXmlPost.post(URL, signDevRequest, callingActivity);
            } else {
                // Show error message to user
                if (aCode == 0) {
                    progress.dismiss();
                    ((Info) callingActivity).ShowAlert(iADRError, "Error");
                } else if (aCode == 1) {
                    progress.dismiss();
                    ((Capture) callingActivity).ShowAlert(iADRError, "Error");
                }

            }
        } else {

            // A successful signing reply dismisses the dialog, records the sync time and hands
            // control back to Info or Capture. On failure only the alert is shown.
            if (iCSRError.equals("0")) {
                callingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });
                String currentTimeStamp = getCurrentTimeStamp();
                PreferrenceConnector.writeString(callingActivity, "lastsync", currentTimeStamp);
                if (aCode == 0) {
                    ((Info) callingActivity).returnfromActivity();
                } else if (aCode == 1) {
                    ((Capture) callingActivity).returnStart();
                }
            } else {
                if (aCode == 0) {
                    ((Info) callingActivity).ShowAlert(iCSRError, "Error");
                } else if (aCode == 1) {
                    ((Capture) callingActivity).ShowAlert(iCSRError, "Error");
                }
            }
        }
    }

    /**
     * Returns the local time to the second, with no zone offset, in the pattern
     * yyyy-MM-dd'T'HH:mm:ss. A fresh formatter per call means no SimpleDateFormat instance, which
     * is not thread-safe, is shared.
     */
    public static String getCurrentTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        String currentTimeStamp = dateFormat.format(new Date());

        return currentTimeStamp;
    }


    /**
     * Returns the cached "serviceID" preference when it is at least 7 characters long. Otherwise
     * it builds serial-androidId-mac, stores it and returns it. Unmanaged devices use serial "0".
     * Managed devices use the managed serial with "0" for the other two parts.
     */
    public static String getDeviceInstanceID(Activity act) {
        String androidId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        String wifiAddress = getMacAddr();
        final TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceSerialNo ="0";
        String instanceId = "";
        if(MainActivity.bisManaged){
            // A managed serial shorter than 5 characters is reloaded from the "managedserial"
            // preference before use.
            if (MainActivity.sManagedSerial.length()<5) {
                MainActivity.sManagedSerial = PreferrenceConnector.readString(act,"managedserial","");
                DevFunctions.appendLog("Managed serial for host :" + MainActivity.sManagedSerial);
            }
            deviceSerialNo = MainActivity.sManagedSerial;
            androidId= "0";
            wifiAddress= "0";
        }
        instanceId = PreferrenceConnector.readString(act, "serviceID", "");

        // With an empty managed serial the value is "-0-0", only 4 characters. It is still saved,
        // but the length test fails on every call, so it is rebuilt each time.
        if (instanceId.length() < 7) {
            instanceId = deviceSerialNo + "-" + androidId + "-" + wifiAddress;
            PreferrenceConnector.writeString(act, "serviceID", instanceId);
        }
        return instanceId;
    }

    /**
     * Always returns "0"; the TelephonyManager lookup does not affect the result.
     */
    public static String getImei(Activity act) {
        final TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        return "0";
    }

    /**
     * Formats the hardware address of the interface named wlan0, compared case-insensitively, as
     * upper-case hex pairs joined by colons. A null address returns an empty string. No wlan0
     * interface, or any exception, returns the fixed fallback below.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // For a Byte argument, %02X prints the unsigned value, so a byte of -1
                        // becomes "FF". Six bytes give a 17-character string once the trailing
                        // colon is dropped.
                        res1.append(String.format("%02X:",b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }


}
