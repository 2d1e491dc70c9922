/*
 * Builds the response of a fingerprint capture service. sgi_capture parses the PID options,
 * derives a device hash, captures and signs each requested finger, and wraps the result in a
 * PidData XML string. Each finger goes through capture_and_sign, which polls the scanner until the
 * image quality is high enough and then produces an FMR template, a WSQ-based FIR record with a
 * header from InitializeISOHeaders, or both, as BSElement objects. The collected elements become a
 * Pid block in XML or protobuf form, which is hashed, encrypted under a fresh session key and
 * HMACed through the scanner library, and sgi_deviceinfo adds the DeviceInfo element. init must
 * run before any capture, because it sets the default password, the domain bytes in dc and the
 * encoded MCC, and computeDih must succeed before fingers are captured because it fills dih.
 */
package com.valdator.rdservice;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;
import ValdaTor.FDxSDKPro.SGFingerInfo;

import android.app.Activity;
import android.util.Base64;

import com.google.protobuf.ByteString;

import in.gov.uidai.authserver.protobuf.Auth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SGIRDService {

    /**
     * Byte sizes for encryptAESGCM: a 12-byte IV, a 16-byte GCM tag (passed to GCMParameterSpec as
     * 128 bits) and 16 bytes of associated data, all cut from the same source array.
     */
    private int IV_LENGTH = 12;
    private int TAG_LENGTH = 16;
    private int AAD_LENGTH = 16;

    /**
     * Default 16-byte device password, filled with 0xFF in init; capture_and_sign passes it to
     * GetImage when no custom password was supplied, and ispass reports "N" while the stored
     * device password still equals it.
     */
    private byte[] m_password;
    private Activity cCalling;
    /**
     * srdsVer, sdpId, srdsId and smi are reassigned from staging or production values by both
     * computeDih and sgi_deviceinfo, so the hashed identifiers and the DeviceInfo attributes come
     * from the same set for the current environment.
     */
    private String srdsVer = "";
    private String pidVer = "2.0";
    static boolean bShouldNotOpen;
    private String sdpId = "";
    private String dpId_staging = "VALDATOR.SGI";
    private String dpId_prod = "VALDATOR.SGI";
    private String srdsId = "";
    /**
     * Domain URI bytes from init; they feed the device hash, every template and face signature,
     * and the dc attribute, so init has to run before any capture.
     */
    private byte[] dc = null;
    /**
     * Face image bytes decoded in the PA flow; encFaceData keeps the Base64 text that is embedded
     * unchanged as the FID Bio content.
     */
    private byte[] facedata = null;
    private String encFaceData = "";
    private String smi = "";
    private String mc = null;
    /**
     * Base64 of the mcc text given to init; getMc decodes it and strips the PEM markers for the mc
     * attribute.
     */
    private String MCC = null;
    private String pidOptVer = "1.0";
    private X509Certificate uidai_cert = null;
    private X509Certificate device_cert = null;
    private KeyStore rdks = null;
    private PrivateKey dev_pkey = null;
    private String idHash = null;

    /**
     * Serial buffer filled by ReadSerialNumber in capture_and_sign or initKeyStore; sgi_deviceinfo
     * reads it for the srno parameter, so the device info reflects the last read.
     */
    private byte[] devSerialNo = new byte[16];

    /**
     * Base64 SHA-256 device hash set by computeDih and written as the dih attribute of Bios.
     */
    private String dih = null;
    /**
     * Custom current and new passwords decoded from the pass and newpass options; a non-null
     * custpass replaces m_password in GetImage and must be exactly 16 bytes.
     */
    private byte[] custpass = null;
    private byte[] custnew_pass = null;
    Document doc = null;
    /**
     * Result codes returned by the helpers and emitted as errCode; RD_ERR_SUCCESS (0) is the only
     * success value, and sgi_capture maps each listed code to an errInfo text.
     */
    private int RD_ERR_INCORRECT_PASSWORD = 301;
    private int RD_ERR_INCORRECT_PASSWORD_API = 310;
    private int RD_ERR_INCORRECT_PASSWORD_LENGTH = 987;

    private int RD_ERR_INTERNAL = 999;
    private int RD_ERR_INTERNAL_HMAC = 998;
    private int RD_ERR_INTERNAL_ENCR_PID = 997;
    private int RD_ERR_INTERNAL_COMPUTE_DIH = 750;
    private int RD_ERR_INTERNAL_INIT_USB = 995;
    private int RD_ERR_INTERNAL_INIT_SGLIB = 994;
    private int RD_ERR_INTERNAL_DEVICE_INFO = 993;
    private int RD_ERR_INTERNAL_OPEN_DEVICE = 992;
    private int RD_ERR_INTERNAL_TEMPLATE_CREATE = 991;
    private int RD_ERR_INTERNAL_TEMPLATE_HASH = 990;
    private int RD_ERR_INTERNAL_SIGNATURE = 989;
    private int RD_ERR_CAPTURE_TIMEOUT = 700;
    private int RD_ERR_CAPTURE_FAILED = 730;
    private int RD_ERR_KEY_STORE = 988;
    private int RD_ERR_SUCCESS = 0;

    /**
     * Prepares state for later captures: fills the default password, keeps the activity (which the
     * other methods cast to Capture), encodes mcc with the platform charset into MCC and stores
     * the domainUri bytes in dc. A null mcc throws before the try block, while a null domainUri is
     * caught and leaves dc null.
     */
    public void init(Activity c, String domainUri, String mcc, String serverurl)
    {
        m_password = new byte[16];
        m_password[0]  =(byte) 0xFF;
        m_password[1]  =(byte) 0xFF;
        m_password[2]  =(byte) 0xFF;
        m_password[3]  =(byte) 0xFF;
        m_password[4]  =(byte) 0xFF;
        m_password[5]  =(byte) 0xFF;
        m_password[6]  =(byte) 0xFF;
        m_password[7]  =(byte) 0xFF;
        m_password[8]  =(byte) 0xFF;
        m_password[9]  =(byte) 0xFF;
        m_password[10]  =(byte) 0xFF;
        m_password[11]  =(byte) 0xFF;
        m_password[12]  =(byte) 0xFF;
        m_password[13]  =(byte) 0xFF;
        m_password[14]  =(byte) 0xFF;
        m_password[15]  =(byte) 0xFF;
        cCalling = c;
        byte[] mcc_data = mcc.getBytes();
        MCC = Base64.encodeToString(mcc_data,Base64.NO_WRAP);
        try {
            dc = domainUri.getBytes();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Runs one complete capture request and returns the PidData XML. The order is: parse options,
     * read custom passwords, compute dih, capture each finger (or only load the key store when
     * fCount is 0), build the Pid block in the requested format, hash and encrypt it, then
     * assemble Resp, DeviceInfo, Skey, Hmac and Data. On failure only the Resp header is returned,
     * closed by </PidData>.
     */
    public String sgi_capture(String pidOptionsString, boolean isPAFlow, int fidSize)
    {

        DevFunctions.appendLog("Start SGI Capture");

        JSGFPLib fplib =  ((Capture)cCalling).getSgFpLib();
        // In the PA flow the face image comes from the Capture activity as Base64; it is decoded
        // here and signed later as an FID Bio, so faceData has to be set before this call.
        if(isPAFlow) {
            encFaceData = ((Capture)cCalling).faceData;
            facedata =  Base64.decode(encFaceData.getBytes(),Base64.DEFAULT);
        }

        // stays successful once any finger has been captured, even if a later one fails
        int result = -1;

        PidOptions p = new PidOptions();

        // One timestamp serves the whole request: it is the Pid ts attribute and, as bytes, the ts
        // input to every template signature, the PID encryption and the HMAC, so they all agree.
        String ts = getTS();
        byte[] ts_16 = ts.getBytes();
        // Minimum image quality: capture_and_sign keeps taking images until GetImageQuality
        // reports at least 30 or the timeout runs out, and extractAndSign also receives this
        // value.
        int mis_quality = 30;
        ArrayList<BSElement> bioElements = new ArrayList<BSElement>();
        // parseXml returns RD_ERR_SUCCESS or an error code; on failure the device is never
        // touched, and the code reaches errCode through the fallback after the loop.
        int error = p.parseXml(pidOptionsString);

        //capture and sign
        if (error == RD_ERR_SUCCESS) {
            byte[] smartUID = null;
            // deviceAuth is read as smartUID and passed to computeDih and capture_and_sign; when
            // the option is absent both receive null.
            if(p.getCustOpts("deviceAuth") != null )
                smartUID = p.getCustOpts("deviceAuth").getBytes();
            // The fields are assigned only when the option is present, and a Base64 decode failure
            // is only logged, so in both cases the value from any earlier call stays in place.
            try {
                if (p.getCustOpts("pass") != null)
                    custpass = Base64.decode(p.getCustOpts("pass").getBytes(),Base64.DEFAULT);
                if (p.getCustOpts("newpass") != null)
                    custnew_pass = Base64.decode(p.getCustOpts("newpass").getBytes(),Base64.DEFAULT);

            } catch (Exception e) {
                DevFunctions.appendLog("Exception while reading custom password " + e.getMessage() + "\n");
            }
            // computeDih fills dih for the Bios element; if it fails, the whole capture loop is
            // skipped and its code becomes the result.
            error = computeDih(smartUID, fplib);
            if (error ==RD_ERR_SUCCESS)
            {
                String[] posh = p.getPosh();

                // With fCount 0, for example a face-only PA request, no finger is captured, but
                // initKeyStore still loads the key store and selects the certificate for the
                // encryption below, and its code becomes the result.
                if(p.getfCount() == 0) {
                    result = initKeyStore(p.getEnvPid());
                    error = result;
                }
                // One capture_and_sign call per requested finger in posh order; each call fills up
                // to two BSElement slots (FMR and, for fType 2, FIR), which are appended in slot
                // order.
                for (int i = 0; i < p.getfCount(); i++) {
                    BSElement[] bse = new BSElement[2];
                    if ((error = capture_and_sign(p.getTimeout(), smartUID, posh[i], mis_quality, ts_16, bse, p.getEnvPid(), p.getfType())) == RD_ERR_SUCCESS) {
                        for (int j = 0; j < bse.length; j++) {
                             if(bse[j]!= null)
                                 bioElements.add(bse[j]);
                        }
                        // The condition equals i + 1 < fCount, so a prompt appears only when
                        // another finger follows: with fCount 3, i = 0 shows "Place Finger 2 of
                        // 3", i = 1 shows "3 of 3", and i = 2 shows nothing.
                        if (p.getfCount() > 1 && (i+2) < p.getfCount()+1) {
                            final int nextFingerNum = i + 2;
                            final int ffcount = p.getfCount();
                            // The progress dialog is a UI object, so the new text is posted
                            // through runOnUiThread.
                            cCalling.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((Capture) cCalling).progress.setMessage("Place Finger " + Integer.toString(nextFingerNum) + " of " + Integer.toString(ffcount));
                                }
                            });

                            // Pauses about three seconds between fingers by reading the clock
                            // repeatedly until more than 3000 ms have passed; waitSec serves only
                            // as the loop flag and is set to 0 to exit.
                            int waitSec = 3000;
                            Date start = new Date();
                            while (waitSec > 0)
                            {
                                Date end = new Date();
                                if (end.getTime() - start.getTime() > 3 * 1000)
                                {
                                    waitSec = 0;
                                }
                            }
                        }
                        result = error;
                    }
                    else
                    {
                        // A failed finger still prompts for the next one and waits the same three
                        // seconds, so the loop goes on with the remaining fingers instead of
                        // stopping.
                        if (p.getfCount() > 1 && (i+2) < p.getfCount()+1) {
                            final int nextFingerNum = i + 2;
                            final int ffcount = p.getfCount();
                            cCalling.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((Capture) cCalling).progress.setMessage("Place Finger " + Integer.toString(nextFingerNum) + " of " + Integer.toString(ffcount));
                                }
                            });
                            int waitSec = 3000;
                            Date start = new Date();
                            while (waitSec > 0)
                            {
                                Date end = new Date();
                                if (end.getTime() - start.getTime() > 3 * 1000)
                                {
                                    waitSec = 0;
                                }
                            }

                        }
                    }
                }
            }
        }
        // Falls back to the last error only when no finger succeeded. Example: fCount 2, finger 1
        // succeeds and finger 2 times out with 700; result is still 0, so the response succeeds
        // with finger 1's elements, while two failed fingers would report the second error.
        if (result != RD_ERR_SUCCESS) {
            result = error;
        }

        //create PID block
        String pidblock = "";
        byte[] pidblock_b = null;
        String nmPoints = "NA";
        String qScore;
        String ci = "";
        byte[] skey;
        byte[] hmac;
        byte[] encryptPid;
        // Everything up to the errInfo mapping runs only on success; the else branch sets skey,
        // hmac and encryptPid to null so that nothing encrypted is emitted.
        if (result == RD_ERR_SUCCESS) {
            // format 0 builds the Pid block as an XML string, 1 builds a protobuf Pid, and any
            // other value gives an empty block with NA scores.
            int format = p.getFormat();
            if(format == 0) {
                // Attribute values are concatenated without escaping, so wadh and the demographic
                // XML have to be XML-safe text as supplied.
                pidblock += "<Pid ts=\"" + ts + "\" ver=\"" + pidVer + "\" wadh=\"" + p.getWadh() + "\" >";
                String demoXml = p.getDemoXml();
                if (demoXml != null)
                    pidblock += demoXml;
                // The Bios wrapper, carrying the dih from computeDih, is written only when there
                // is at least one finger element or a face image; otherwise the Pid holds only the
                // demographic and OTP parts.
                if (bioElements.size() > 0 || isPAFlow)
                    pidblock += "<Bios dih=\"" + dih + "\">";
                nmPoints = "";
                qScore = "";
                // Besides appending every element, the loop builds the comma-separated nmPoints
                // and qScore lists for the Resp header.
                for (int i = 0; i < bioElements.size(); i++) {
                    pidblock += bioElements.get(i).getBsElem();
                    // For fType 2 each finger contributes an FMR element followed by an FIR
                    // element, so with two fingers the FMR entries sit at indices 0 and 2; only
                    // those are counted, giving "a,b". With any other finger count only index 0 is
                    // counted.
                    if( p.getfType() ==2)
                    {
                        if (p.getfCount() == 2)
                        {
                            if(i == 0 || i == 2) {
                                nmPoints += bioElements.get(i).getMinutiaeCount();
                                qScore += bioElements.get(i).getQuality();
                                if (i == 0) {
                                    nmPoints += ",";
                                    qScore += ",";
                                }
                            }
                        }
                        else
                        {
                            if(i == 0) {
                                nmPoints += bioElements.get(i).getMinutiaeCount();
                                qScore += bioElements.get(i).getQuality();
                            }
                        }
                    }
                    else
                    {
                        // For fType 0 or 1 every element is counted, with commas between them:
                        // three fingers of quality 60, 55 and 70 give qScore "60,55,70".
                        nmPoints += bioElements.get(i).getMinutiaeCount();
                        qScore += bioElements.get(i).getQuality();
                        if (i < bioElements.size()-1) {
                            nmPoints += ",";
                            qScore += ",";
                        }
                    }
                }
                // The face image is signed with the same ts and dc as the fingers, and the Base64
                // text from the activity is embedded as the FID content.
                if (isPAFlow) {
                    byte[] sig_face = fplib.encSignTemplate(facedata, ts.getBytes(), dc);
                    String faceBio = " <Bio type=\"FID\" posh=\"FACE\" bs=\"" + new String(sig_face) +
                            "\">" + encFaceData + "</Bio>";
                    pidblock += faceBio;
                }
                if (bioElements.size() > 0 || isPAFlow)
                    pidblock += "</Bios>";

                String pv = p.getOtp();
                // In XML an OTP element is added only for values longer than one character; the
                // protobuf branch adds it for any non-null value.
                if (pv != null && pv.length() > 1) {
                    pidblock += "<Pv otp=\"" + p.getOtp() + "\"/>";
                }

                pidblock += "</Pid>";

                // XML has no binary form; later steps branch on format and use the string bytes
                // instead.
                pidblock_b = null;
            }
            else if(format == 1)
            {
                // The protobuf branch parses each signed Bio XML string again to fill Bio
                // messages, because capture_and_sign hands back XML for both template kinds.
                Auth.Pid.Builder pidBuilder = Auth.Pid.newBuilder();
                pidBuilder.setTs(ts);
                pidBuilder.setVer(pidVer);
                pidBuilder.setWadh(p.getWadh());
                Auth.Bios.Builder biosBuilder = Auth.Bios.newBuilder();
                biosBuilder.setDih(dih);
                nmPoints = "";
                qScore = "";
                for (int i = 0; i < bioElements.size(); i++) {
                    Auth.Bio.Builder bioBuilder = Auth.Bio.newBuilder();
                    // A new namespace-aware pull parser is created for every element string.
                    XmlPullParserFactory factory;
                    try {
                        factory = XmlPullParserFactory.newInstance();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        factory = null;
                    }
                    factory.setNamespaceAware(true);
                    XmlPullParser parser;
                    try {
                        parser = factory.newPullParser();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        parser = null;
                    }
                    try {
                        parser.setInput(new StringReader(bioElements.get(i).getBsElem()));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    int eventType;
                    try {
                        eventType = parser.getEventType();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        eventType = XmlPullParser.START_DOCUMENT;
                    }
                    // turn each <Bio> element into a protobuf Bio entry
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("Bio")) {
                                String bioPosh = parser.getAttributeValue(null, "posh");
                                // Maps the posh name to a numeric position: every name other than
                                // LEFT_INDEX starts at 13, and a later match overwrites it.
                                // Example: RIGHT_RING gives 13, then 11; an unlisted name such as
                                // UNKNOWN stays 13. capture_and_sign uses the same table.
                                int iso;
                                if(bioPosh.equals("LEFT_INDEX"))
                                    iso = 3;
                                else
                                    iso = 13;
                                if(bioPosh.equals("LEFT_LITTLE"))
                                    iso = 4;
                                if(bioPosh.equals("LEFT_MIDDLE"))
                                    iso = 5;
                                if(bioPosh.equals("LEFT_RING"))
                                    iso = 6;
                                if(bioPosh.equals("LEFT_THUMB"))
                                    iso = 7;
                                if(bioPosh.equals("RIGHT_INDEX"))
                                    iso = 8;
                                if(bioPosh.equals("RIGHT_LITTLE"))
                                    iso = 9;
                                if(bioPosh.equals("RIGHT_MIDDLE"))
                                    iso = 10;
                                if(bioPosh.equals("RIGHT_RING"))
                                    iso = 11;
                                if(bioPosh.equals("RIGHT_THUMB"))
                                    iso = 12;
                                Auth.Position position = Auth.Position.forNumber(iso);
                                // Only the literal type FMR becomes FMR; every other value,
                                // including FIR, becomes FIR.
                                Auth.BioType type = parser.getAttributeValue(null, "type").equals("FMR")
                                        ? Auth.BioType.FMR : Auth.BioType.FIR;
                                bioBuilder.setPosh(position);
                                bioBuilder.setType(type);
                                bioBuilder.setBs(parser.getAttributeValue(null, "bs"));
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Any end tag closes the current entry: the builder holding posh,
                            // type, bs and content is added to Bios and replaced by a fresh one,
                            // so a single <Bio> element adds exactly one entry.
                            biosBuilder.addBio(bioBuilder);
                            bioBuilder = Auth.Bio.newBuilder();
                        } else if (eventType == XmlPullParser.TEXT) {
                            // The text between the tags is the Base64 template or FIR record; it
                            // is decoded to raw bytes for the content field.
                            bioBuilder.setContent(ByteString.copyFrom(Base64.decode(parser.getText(), Base64.NO_WRAP)));
                        }
                        try {
                            eventType = parser.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("End document");
                    // Same nmPoints and qScore rules as the XML branch, applied per element.
                    if( p.getfType() ==2)
                    {
                        if (p.getfCount() == 2)
                        {
                            if(i == 0 || i == 2) {
                                nmPoints += bioElements.get(i).getMinutiaeCount();
                                qScore += bioElements.get(i).getQuality();
                                if (i == 0) {
                                    nmPoints += ",";
                                    qScore += ",";
                                }
                            }
                        }
                        else
                        {
                            if(i == 0) {
                                nmPoints += bioElements.get(i).getMinutiaeCount();
                                qScore += bioElements.get(i).getQuality();
                            }
                        }
                    }
                    else
                    {
                        nmPoints += bioElements.get(i).getMinutiaeCount();
                        qScore += bioElements.get(i).getQuality();
                        if (i < bioElements.size()-1) {
                            nmPoints += ",";
                            qScore += ",";
                        }
                    }
                }
                // The face entry is built directly rather than parsed: FACE position, FID type, a
                // signature over the decoded face bytes, and the decoded image as content.
                if (isPAFlow) {
                    Auth.Bio.Builder faceBuilder = Auth.Bio.newBuilder();
                    faceBuilder.setPosh(Auth.Position.FACE);
                    faceBuilder.setType(Auth.BioType.FID);
                    byte[] sig_face = fplib.encSignTemplate(facedata, ts.getBytes(), dc);
                    faceBuilder.setBs(new String(sig_face));
                    faceBuilder.setContent(ByteString.copyFrom(Base64.decode(encFaceData, Base64.NO_WRAP)));
                    biosBuilder.addBio(faceBuilder);
                }
                // Bios is attached only when it has entries, although dih was already set on
                // biosBuilder.
                if (bioElements.size() > 0 || isPAFlow)
                    pidBuilder.setBios(biosBuilder);
                String pv = p.getOtp();
                if (pv != null) {
                    Auth.Pv.Builder pvBuilder = Auth.Pv.newBuilder();
                    pvBuilder.setOtp(pv);
                    pidBuilder.setPv(pvBuilder);
                }
                // pidblock gets the protobuf text form, used only for logging, while pidblock_b
                // holds the serialized bytes that are hashed and encrypted.
                Auth.Pid pb = pidBuilder.build();
                pidblock = pb.toString();
                pidblock_b = pb.toByteArray();
            }
            else
            {
                nmPoints = "NA";
                qScore = "NA";
                pidblock_b = null;
                pidblock = "";
            }
            // Staging logs a copy passed through stripXML; parse or transform errors are only
            // printed, and the block itself is not changed.
            if (MainActivity.tstEnv.equals("Staging")) {
                try {
                    String res = stripXML(pidblock);
                    DevFunctions.appendLog("PID BLOCK"+"\n");
                    DevFunctions.appendLog(res);
                    DevFunctions.appendLog("\n" +"End PID BLOCK"+"\n");
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (TransformerException e) {
                    e.printStackTrace();
                }
            }

            //compute sha 256
            byte[] sha256 = null;
            // The hash covers exactly the bytes that are encrypted next: the XML string bytes for
            // format 0, the protobuf bytes otherwise.
            if(format == 0)
                sha256 = fplib.computeSha256(pidblock.getBytes());
            else
                sha256 = fplib.computeSha256(pidblock_b);
            // A null envPid is treated as P further down when the certificate is chosen.
            String envPid = p.getEnvPid();

            // Clearing and then generating the session key has to happen before
            // encEncryptSession_key, encEncryptPid and encEncryptHmac, which all run after it for
            // this response.
            fplib.clearSessionKey();

            fplib.genSessionKey();

            DevFunctions.appendLog("Encrypt Session Key "+"\n");
            // Any Throwable from the key encryption is logged and turned into a null key, which
            // sets the PID encryption error; the PID is still encrypted below, and a later HMAC
            // failure would replace that code.
            try {
                skey = fplib.encEncryptSession_key();
            } catch (Throwable e) {
                DevFunctions.appendLog("Crashed at Encrypt Session Key - " + e.getMessage());
                skey = null;
            }
            if (skey == null) {
                result = RD_ERR_INTERNAL_ENCR_PID;
            }
            DevFunctions.appendLog("Encrypt PID "+"\n");
            if(format == 0) {
                // The plaintext is the same representation that was hashed, passed with its byte
                // length and the ts bytes.
                encryptPid = fplib.encEncryptPid(pidblock.getBytes(), pidblock.getBytes().length, ts.getBytes());
            }
            else
            {
                encryptPid = fplib.encEncryptPid(pidblock_b, pidblock_b.length, ts.getBytes());
            }
            if (encryptPid != null) {

                DevFunctions.appendLog("Encrypt Hmac "+"\n");
                // The HMAC is computed over the SHA-256 of the plain block together with the ts
                // bytes, not over the encrypted data.
                hmac = fplib.encEncryptHmac(sha256, ts.getBytes());

                // get right certificate
                byte[] ci_cert;
                // Selects the certificate whose identifier goes into the Skey ci attribute: index
                // 0 in staging, otherwise 1 for envPid PP and 2 for anything else.
                // capture_and_sign and initKeyStore choose the index the same way.
                if (MainActivity.tstEnv.equals("Staging")) {
                    fplib.setCertFilePEM(0);
                    ci_cert = fplib.getCI(0);

                    ci = new String(ci_cert);
                } else {
                    if (envPid == null)
                        envPid = "P";

                    if (envPid.equals("PP")) {

                        fplib.setCertFilePEM(1);
                        ci_cert = fplib.getCI(1);
                        ci = new String(ci_cert);
                    } else {

                        fplib.setCertFilePEM(2);
                        ci_cert = fplib.getCI(2);
                        ci = new String(ci_cert);
                    }
                }
                // A null HMAC overrides any earlier session-key error code.
                if (hmac == null) {
                    result = RD_ERR_INTERNAL_HMAC;
                }
            } else {

                result = RD_ERR_INTERNAL_ENCR_PID;
                hmac = null;
                ci = "";

            }
        }
        else
        {
            qScore = "NA";
            hmac = null;
            skey = null;
            encryptPid = null;
        }

        // Maps the result code to errInfo through independent checks; only the listed codes change
        // the default text.
        String erInfo = "SUCCESS";
        if (result == RD_ERR_INTERNAL_COMPUTE_DIH) {
            erInfo = "Error while Computing Device Hash/Device Open Error";
        }
        if (result == RD_ERR_INTERNAL_DEVICE_INFO) {
            erInfo = "Error while getting Device Info";
        }

        if (result == RD_ERR_INCORRECT_PASSWORD ) {
            erInfo = "Incorrect password";
        }

        if (result == RD_ERR_INCORRECT_PASSWORD_LENGTH ) {
            erInfo = "Incorrect password length";
        }

        if (result == RD_ERR_INCORRECT_PASSWORD_API ) {
            erInfo = "Get Image Internal Error";
        }

        if (result == RD_ERR_INTERNAL_ENCR_PID) {
            erInfo = "Error while Encrypting PID";
        }

        if (result == RD_ERR_CAPTURE_FAILED) {
            erInfo = "Invalid UIDAI Certificate";
        }

        if (result == RD_ERR_INTERNAL_HMAC) {
            erInfo = "Error while generating HMAC";
        }

        if (result == RD_ERR_INTERNAL_INIT_SGLIB) {
            erInfo = "Error while Initializing Valdator Library";
        }

        if (result == RD_ERR_INTERNAL_INIT_USB) {
            erInfo = "Error while Initializing USB";
        }

        if (result == RD_ERR_INTERNAL_OPEN_DEVICE) {
            erInfo = "Error while Opening Fingerprint Device";
        }

        if (result == RD_ERR_INTERNAL_TEMPLATE_CREATE) {
            erInfo = "Error while Creating Template";
        }
        if (result == RD_ERR_INTERNAL_SIGNATURE) {
            erInfo = "Error while Computing Signature";
        }
        if (result == RD_ERR_INTERNAL_TEMPLATE_HASH) {
            erInfo = "Error while Creating Template Hash";
        }
        if (result == RD_ERR_CAPTURE_TIMEOUT) {
            erInfo = "Capture timeout error";
        }
        if (result == RD_ERR_KEY_STORE) {
            erInfo = "Key Store read error";
        }
        String fCountAttr = "";
        String fTypeAttr =  "";
        String pTypeValH = "";

        // In the PA flow the header always declares a single face capture (pType 0, pCount 1),
        // with the timeout and pgCount taken from the options.
        if(isPAFlow) {
            pTypeValH = "pType = \"0\" " + "pCount = \"" + Integer.toString(1) + "\" "+
                    "pTimeout=\"" + Integer.toString(p.getpTimeout()) + "\" " +
                    "pgCount=\"" + Integer.toString(p.getpgCount()) + "\"";
        }

        // fCount reports fingers rather than elements: with fType 2 each finger produced two
        // elements, so four elements give fCount 2.
        if(bioElements.size() > 0 ) {
            int fCountVal = bioElements.size();
            if(p.getfType() ==  2)
                fCountVal = fCountVal/2;
            fTypeAttr =   "fType = \"" + p.getfType() + "\" ";
            fCountAttr = "fCount = \"" + Integer.toString(fCountVal) + "\"";
        }

        // The Resp header is built for every outcome, with errCode, errInfo, the score lists and
        // the optional finger and face attributes.
        String header = "<PidData><Resp errCode=\"" + Integer.toString(result) +
                "\" errInfo=\"" + erInfo +
                "\"  nmPoints=\"" + nmPoints + "\"  " +
                fTypeAttr + fCountAttr + "  " +
                pTypeValH +
                " qScore=\"" + qScore + "\" />";

        DevFunctions.appendLog(header + "\n");
        DevFunctions.appendLog("CI for Skey : " + ci + "\n");

        // When logging is enabled in preferences, a summary with the caller activity and package,
        // error code, element count, scores and the password status from ispass goes to
        // DeviceSetup.SendLogs; its key-management and algorithm exceptions are only printed.
        if (PreferrenceConnector.readString(cCalling, "LogEnabled", "").equals("Y")) {
            String passstatus = ispass();
            String logCapture = "<LogCapture userAgent=\"" + Capture.callingActivity + "\" app=\"" + Capture.callingPackage
                    + "\" errCode=\"" + Integer.toString(result) + "\" fCount=\"" + Integer.toString(bioElements.size())
                    + "\" nmPoints=\"" + nmPoints + "\" qScore=\"" + qScore + "\" pass=\"" + passstatus + "\" />";
            try {
                DeviceSetup.SendLogs(logCapture, cCalling);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        String returnString = header;
        // Only a successful result carries DeviceInfo, Skey, Hmac and Data. The byte arrays are
        // turned into strings with the platform charset, and Data type X marks XML while P marks
        // protobuf.
        if (result == RD_ERR_SUCCESS) {
            String _skey = "<Skey ci=\"" + ci + "\" >" + new String(skey)+ "</Skey>";
            String _hmac = "<Hmac>" + new String(hmac) + "</Hmac>";
            String _data = "";
            if(p.getFormat() == 0)
                _data = "<Data type=\"X\">" + new String(encryptPid) + "</Data>";
            else
                _data = "<Data type=\"P\">" + new String(encryptPid) + "</Data>";
            // Device info is built after the capture, so devSerialNo already holds the serial read
            // during this request.
            String _deviceInfo = sgi_deviceinfo(isPAFlow, fidSize);
            returnString = header + _deviceInfo + _skey + _hmac + _data;
        }
        returnString += "</PidData>";
        // Staging logs the full response after stripXML has emptied the Data text, plus its
        // character count.
        if(MainActivity.tstEnv.equals("Staging")) {
            try {
                String res = stripXML(returnString);
                DevFunctions.appendLog("PID Data"+"\n");
                DevFunctions.appendLog(res);
                DevFunctions.appendLog("\n" +"End PID Data"+"\n");
                DevFunctions.appendLog("\n" +"PID Data Size :" + returnString.length());
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }
        return returnString;

    }

    /**
     * Encrypts a key with the certificate's RSA public key using PKCS#1 v1.5 padding. Any
     * exception, including one from a null certificate, ends in a null return, so callers have to
     * check the result.
     */
    public byte[] encryptSkey(byte[] skey, X509Certificate x509Cert) {
        byte[] encryptedSkey = null;
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey publicKey = x509Cert.getPublicKey();
            cipher.init(Cipher.ENCRYPT_MODE, publicKey  );
            encryptedSkey = cipher.doFinal(skey);
        }catch(Exception e){
        }

        return encryptedSkey;
    }
    /**
     * Returns the certificate's notAfter date formatted as eight digits, year then month then day,
     * using an English locale; on failure it logs the exception and returns null.
     */
    private String getCi(X509Certificate cert) {
        String strDate = null;
        try {

            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            Date notAfter = cert.getNotAfter();
            strDate = simpleDateFormat.format(notAfter);
        } catch (Exception e) {
            DevFunctions.appendLog("Caught exception during getCI" + "\n");
            DevFunctions.appendLog(e.getMessage());
            DevFunctions.appendLog("End exception during getCI" + "\n");
        }
        return strDate;

    }

    /**
     * AES-GCM encryption whose IV and associated data both come from iv_source: bytes 7 to 18 form
     * the 12-byte IV and bytes 3 to 18 the 16-byte AAD, so iv_source needs at least 19 bytes,
     * which a 19-character getTS timestamp provides exactly. The result is the ciphertext followed
     * by the 16-byte tag, as the Java GCM cipher appends it; any cipher failure returns null.
     */
    byte[] encryptAESGCM(byte[] pbt, byte[] iv_source, byte[] AES_Key) {
        byte[] encrypted = null;
        byte[] iv = new byte[IV_LENGTH]; // NOTE: For AES-GCM 12 bytes is the recommendation

        byte[] aad = new byte[AAD_LENGTH]; // AAD; associated data

        // The two ranges overlap in bytes 7 to 18; a source shorter than 19 bytes throws here,
        // outside the try block.
        System.arraycopy(iv_source, 7, iv, 0, IV_LENGTH);
        System.arraycopy(iv_source, 3, aad, 0, AAD_LENGTH);
        try {
            SecretKeySpec skp = new SecretKeySpec(AES_Key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH * 8, iv);
            cipher.init(Cipher.ENCRYPT_MODE, skp, gcmParameterSpec);
            cipher.updateAAD(aad);
            encrypted = cipher.doFinal(pbt);
        } catch (Exception e) {}
        return encrypted;
    }

    /**
     * Reads the device's stored 16-byte password and reports "N" while it still equals the 0xFF
     * default and "Y" once it differs; the result is the pass value in DeviceInfo and LogCapture.
     */
    public String ispass()
    {
        JSGFPLib fplib = ((Capture)cCalling).getSgFpLib();
        byte[] pass = new byte[16];

        fplib.ReadPassword(pass);
        if (Arrays.equals(m_password, pass)) {
            return "N";
        } else {
            return "Y";
        }
    }

    /**
     * Builds the DeviceInfo element from the environment's identifiers, the domain bytes, the mc
     * certificate text, and additional_info parameters for the app version, the optional face
     * size, the value of DeviceSetup.getImei under the name camera, the serial and the password
     * status. devSerialNo has to be read beforehand, as capture_and_sign and initKeyStore do.
     */
    public String sgi_deviceinfo( boolean isPAFlow, int fidSize)
    {
        // Same staging or production selection as computeDih, so dpId, rdsId, rdsVer and mi here
        // match the values hashed into dih.
        if (MainActivity.tstEnv.equals("Staging")) {

            sdpId = dpId_staging;
            srdsId = DeviceSetup.rdsId_staging;
            smi = DeviceSetup.mi_staging;
            srdsVer = MainActivity.RDSVer_staging;
        } else {

            smi = DeviceSetup.mi_prod;
            sdpId = dpId_prod;
            srdsId = DeviceSetup.rdsId_prod;
            srdsVer = MainActivity.RDSVer_prod;
        }
        String mis_version = cCalling.getString(R.string.version_build);
        // The 16-byte serial buffer is decoded with the platform charset; trim later removes
        // leading and trailing characters up to U+0020, which include NUL padding.
        String serialno = new String(devSerialNo);
        String mis_imei = DeviceSetup.getImei(cCalling);
        String passstatus = ispass();
        String fid_size = "";
        String fidsize = "";
        // The fid_size parameter is added only in the PA flow and carries the size passed by the
        // caller.
        if(isPAFlow == true)
        {
            fidsize = "fid_size";
            fid_size = "<Param name=\""+fidsize+"\" value=\"" + Integer.toString(fidSize)+ "\" />";
        }
        String mis_additional_info = "<Param name=\"version\" value=\"" + mis_version + "\" />" + fid_size +
                "<Param name=\"camera\" value=\"" + mis_imei +"\" />" +
                "<Param name=\"srno\" value=\"" + serialno.trim() + "\" />"+
                "<Param name=\"pass\" value=\"" + passstatus + "\" />";

        // The dc bytes are decoded with the platform charset back into the domain string, and mc
        // comes from getMc.
        String deviceInfo = "<DeviceInfo dpId=\"" + sdpId + "\" rdsId=\"" + srdsId + "\" rdsVer=\"" + srdsVer + "\"" + " dc=\"" + new String(dc) + "\" mi=\"" + smi + "\" " +
                "mc=\"" + getMc() + "\" ><additional_info>" + mis_additional_info + "</additional_info></DeviceInfo>";


        return deviceInfo;


    }

    /**
     * Masks a parsed PidData or Pid tree for logging: it descends into Bios, empties the text of
     * any Data element and empties the content of Bio elements whose type is FID, leaving
     * fingerprint Bio content in place. Only the direct children and the Bios subtree are visited,
     * so Data must be a child of the node passed in.
     */
    private static void browseChildNodesAndModifyValue(Node node) {
        NodeList nl = node.getChildNodes();
        // masking of "value" attributes is switched off
        Boolean maskValues = false;
        if (nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node child = nl.item(i);
                if (child.getNodeName().equals("Bios"))
                    browseChildNodesAndModifyValue(child);
                if (child.getNodeName().equals("Data"))
                    child.setTextContent("");
                if (child.getNodeName().equals("Bio")) {
                    DevFunctions.appendLog("Removing Bio");
                    NamedNodeMap attrs = child.getAttributes();
                    if (attrs == null) return;
                    boolean remove = false;
                    for (int j = 0; j < attrs.getLength(); j++) {
                        Node attr = attrs.item(j);
                        String attName = attr.getNodeName();
                        if (attName.equals("type")) {
                            if (attr.getNodeValue().equals("FID"))
                                remove = true;

                        } else if (attName.equals("value") && maskValues) {
                            attr.setNodeValue("maskingrealvaluewithdummy");

                        }
                    }
                    if (remove == true) {
                        child.setTextContent("");
                    }
                }
            }
        } else {
            // A node with no children has its own attributes checked in the same way.
            NamedNodeMap attrs = node.getAttributes();
            if (attrs == null) return;
            for (int j = 0; j < attrs.getLength(); j++) {
                Node attr = attrs.item(j);
                String attName = attr.getNodeName();
                if (attName.equals("type")) {
                    if (attr.getNodeValue().equals("FID")) {

                        Node parent = attr.getParentNode();
                        parent.removeChild(attr);
                    }

                } else if (attName.equals("value") && maskValues) {
                    attr.setNodeValue("maskingrealvaluewithdummy");

                }
            }
        }

    }

    /**
     * Parses the payload as UTF-8 XML, merges adjacent text nodes, masks the tree with
     * browseChildNodesAndModifyValue and serializes it with a default Transformer, which writes an
     * XML declaration. Input that is not well-formed XML, such as protobuf text, makes parse throw
     * SAXException, which the callers only print.
     */
    public String stripXML( String payload) throws ParserConfigurationException, IOException, SAXException, TransformerException {


        InputStream bais = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(bais);
        doc.getDocumentElement().normalize();
        // browse child nodes of current node
        browseChildNodesAndModifyValue(doc.getDocumentElement());


        Source source = new DOMSource(doc);
        StringWriter out = new StringWriter();
        Result dest = new StreamResult(out);
        Transformer transformer =
                TransformerFactory.newInstance().newTransformer();
        transformer.transform(source, dest);


        payload =  out.toString();
        return payload;
    }

    /**
     * Hashes the device serial: reads the device info, trims the serial string, takes its SHA-256
     * and returns the Base64 text (32 bytes become 44 characters). A missing library returns null,
     * and a GetDeviceInfo failure closes the device first; computeDih maps null to its device-hash
     * error.
     */
    private byte[] getIdhash(byte[] smt_dc) {
        SGDeviceInfoParam deviceInfoParam = new SGDeviceInfoParam();
        JSGFPLib fplib =  ((Capture)cCalling).getSgFpLib();
        if (fplib == null) {
            return null;
        }

        long l =  fplib.GetDeviceInfo(deviceInfoParam);

        if (l != 0) {
            fplib.Close();
            return null;
        }
        byte[] serial = new String(deviceInfoParam.deviceSN()).trim().getBytes();
        byte[] serialdata = fplib.computeSha256(serial);

        byte[] serialdata64 = Base64.encode(serialdata, Base64.NO_WRAP);
        return serialdata64;

    }

    /**
     * Sets dih to the Base64 SHA-256 of dpId, rdsId, rdsVer, the dc bytes, mi and the Base64
     * serial hash from getIdhash, joined in that order. It first selects those identifiers for the
     * environment. Returns the open-device error when no serial could be read and the hash error
     * when getIdhash fails.
     */
    private int computeDih(byte[] smt_dc, JSGFPLib fplib) {
        if (MainActivity.tstEnv.equals("Staging")) {

            sdpId = dpId_staging;
            srdsId = DeviceSetup.rdsId_staging;
            smi = DeviceSetup.mi_staging;
            srdsVer = MainActivity.RDSVer_staging;
        } else {

            smi = DeviceSetup.mi_prod;
            sdpId = dpId_prod;
            srdsId = DeviceSetup.rdsId_prod;
            srdsVer = MainActivity.RDSVer_prod;
        }

        byte[] serialNo = new byte[16];
        byte[] zeroSerialNo = new byte[16] ;

        byte[] serialdata ;

        fplib.ReadSerialNumber(serialNo);
        // an all-zero serial number means no device could be read
        if(Arrays.equals(serialNo, zeroSerialNo)) {
            return RD_ERR_INTERNAL_OPEN_DEVICE;
        }
        else
        {
            serialdata = getIdhash(smt_dc);

            if (serialdata == null) {
                return RD_ERR_INTERNAL_COMPUTE_DIH;
            } else {
                // Offsets are running sums of the earlier lengths: with dpId 12, rdsId 8 and
                // rdsVer 5 characters, dc starts at 25. String lengths count characters, so this
                // layout assumes single-byte characters in the identifiers.
                byte[] data = new byte[sdpId.length() + srdsId.length() + srdsVer.length() + dc.length + smi.length() + serialdata.length];
                System.arraycopy(sdpId.getBytes(), 0, data, 0, sdpId.length());
                System.arraycopy(srdsId.getBytes(), 0, data, sdpId.length(), srdsId.length());
                System.arraycopy(srdsVer.getBytes(), 0, data, sdpId.length() + srdsId.length(), srdsVer.length());
                System.arraycopy(dc, 0, data, sdpId.length() + srdsId.length() + srdsVer.length(), dc.length);
                System.arraycopy(smi.getBytes(), 0, data, sdpId.length() + srdsId.length() + srdsVer.length() + dc.length, smi.length());
                System.arraycopy(serialdata, 0, data, sdpId.length() + srdsId.length() + srdsVer.length() + dc.length + smi.length(), serialdata.length);

                byte[] serialhash = fplib.computeSha256(data);

                dih = Base64.encodeToString(serialhash, Base64.NO_WRAP);
                return RD_ERR_SUCCESS;
            }
        }

    }

    /**
     * Decodes MCC back to the certificate text given to init, removes the PEM begin and end
     * markers and all newlines, trims it, stores the result back in MCC and returns it for the mc
     * attribute.
     */
    private String getMc() {
        byte[] mcBytes = Base64.decode(MCC, Base64.NO_WRAP);

        MCC = new String(mcBytes);
        MCC = MCC.replace("-----BEGIN CERTIFICATE-----","");
        MCC = MCC.replace("-----END CERTIFICATE-----","");
        MCC = MCC.replace("\n","");
        MCC = MCC.trim();
        return MCC;
    }

    /**
     * Writes a certificate as PEM: a begin line, the Base64 of the DER encoding with a newline
     * after each run of 64 characters, then an end line. An encoding failure leaves only the begin
     * line.
     */
    private String certToString(X509Certificate cert) {
        StringWriter sw = new StringWriter();
        try {
            sw.write("-----BEGIN CERTIFICATE-----\n");
            sw.write(Base64.encodeToString(cert.getEncoded(), Base64.NO_CLOSE).replaceAll("(.{64})", "$1\n"));
            sw.write("\n-----END CERTIFICATE-----\n");
        } catch (CertificateEncodingException e) {
        }
        return sw.toString();
    }

    /**
     * Loads the key store and selects the authority certificate without capturing; sgi_capture
     * uses it when no finger is requested. It reads the serial into devSerialNo, builds the same
     * secret as capture_and_sign and returns RD_ERR_KEY_STORE when readKeyStore reports non-zero;
     * otherwise it picks certificate 0 in staging, 1 for PP and 2 for anything else, with null
     * counting as P.
     */
    private int initKeyStore(String pidAuthEnv)
    {
        JSGFPLib fplib = ((Capture)cCalling).getSgFpLib();
        String serviceID = ((Capture)cCalling).serviceID;
        fplib.ReadSerialNumber(devSerialNo);
        String serialno = new String(devSerialNo);

        DevFunctions.appendLog("Setting dev cert \n");
        fplib.setCertFilePEM(3);
        String devCi = new String(fplib.getCI(3));
        // key store secret: serial number + service id + device certificate id
        String con = serialno.trim() + serviceID + devCi;
        // The NUL is appended before the byte conversion, so the library receives a
        // zero-terminated byte string.
        String conNull = con + "\0";
        long iret = fplib.readKeyStore(conNull.getBytes());

        if (iret != 0) {
            DevFunctions.appendLog("Secret Mismatch");
            return RD_ERR_KEY_STORE;
        }

        DevFunctions.appendLog("Reading Key Store " + iret + " \n");

        DevFunctions.appendLog("Setting UIDAI Cert \n");
        if (MainActivity.tstEnv.equals("Staging")) {
            fplib.setCertFilePEM(0);
            fplib.setCurrentUIdAICert(0);
        } else if (((pidAuthEnv == null) ? "P" : pidAuthEnv).equals("PP")) {
            fplib.setCertFilePEM(1);
            fplib.setCurrentUIdAICert(1);
        } else {
            fplib.setCertFilePEM(2);
            fplib.setCurrentUIdAICert(2);
        }
        return RD_ERR_SUCCESS;
    }

    /**
     * One signed Bio element as produced by capture_and_sign, with the numbers the Resp header
     * reports: minutiae holds the template size written by extractAndSign, quality the image
     * quality that ended the capture loop, and posh the numeric finger position. sgi_capture puts
     * getBsElem into the Pid and the two counts into nmPoints and qScore.
     */
    class BSElement {
        private int minutiae;
        private int quality;
        private String bs_elem;
        private int posh;

        public void setMinutiaeCount(int m)
        {
            this.minutiae = m;
        }
        public void setQuality(int m)
        {
            this.quality = m;
        }
        public void setBsElem(String m)
        {
            this.bs_elem = m;
        }
        public void setPosh(int m) {this.posh = m;}
        public int getMinutiaeCount()
        {
            return this.minutiae;
        }
        public int getQuality()
        {
            return this.quality;
        }
        public String getBsElem()
        {
            return this.bs_elem ;
        }
        public int getPosh() {return  this.posh;}
    }

    /**
     * Captures one finger and fills mBSE. It checks the device, reads the serial into devSerialNo,
     * polls GetImage until the quality reaches mis_quality or timeout milliseconds are used up,
     * verifies the key store secret, selects the authority certificate and then builds the
     * elements that fType asks for. Returns RD_ERR_SUCCESS or the first error met; on error mBSE
     * may remain empty.
     */
    private int capture_and_sign(int timeout, byte[] smt_dc, String posh, int mis_quality, byte[] s_ts, BSElement[] mBSE, String pidAuthEnv, int fType)
    {
        SGDeviceInfoParam deviceInfoParam = new SGDeviceInfoParam();
        long l;

        JSGFPLib fplib = ((Capture)cCalling).getSgFpLib();
        if (fplib == null) {
            return RD_ERR_INTERNAL_INIT_USB;
        }

        l = fplib.GetDeviceInfo(deviceInfoParam);
        if (l != 0)
        {
            DevFunctions.appendLog("error 2 \n");
            return RD_ERR_INTERNAL_DEVICE_INFO;

        }

        fplib.ReadSerialNumber(devSerialNo);

        String serialno = new String(devSerialNo);


        idHash = Base64.encodeToString(fplib.computeSha256(devSerialNo), Base64.NO_WRAP);
        int pimageWidth = deviceInfoParam.imageWidth;
        int pimageHeight = deviceInfoParam.imageHeight;
        // One byte per pixel, sized from the image dimensions the device reports.
        byte[] imgBuffer = new byte[pimageWidth * pimageHeight];
        long fdxProError = -1;
        int[] qualityScore = new int[1];
        qualityScore[0] = 0;
        // Each pass subtracts its own elapsed time from timeout: with timeout 10000 and 400 ms per
        // image, about 25 images are tried. A pass whose GetImage fails leaves the quality
        // unchanged and retries; a timeout of 0 or less skips the loop and reports a capture
        // timeout.
        while ((timeout > 0) && (qualityScore[0] < mis_quality)) {
            fplib.SetLedOn(true);
            Date startTime = new Date();
            if(custpass != null)
            {
                // A custom password of any length other than 16 bytes is rejected before the
                // scanner is asked for an image.
                if(custpass.length != 16)
                {
                    fplib.SetLedOn(false);
                    return RD_ERR_INCORRECT_PASSWORD_LENGTH;
                }
                else
                {
                    fdxProError = fplib.GetImage(imgBuffer, custpass) ;
                    // A GetImage result of 301 is a password rejection. Reading back the stored
                    // password splits it into two cases: if it equals the password just used, the
                    // code is 310 (image internal error), otherwise 301 (incorrect password). A
                    // result of 302 is reported as the password length error.
                    if(fdxProError == RD_ERR_INCORRECT_PASSWORD)
                    {
                        fplib.SetLedOn(false);
                        DevFunctions.appendLog("Incorrect password used" + "\n");
                        byte[] pass = new byte[16] ;
                        fplib.ReadPassword(pass);
                        boolean isequal = Arrays.equals(custpass, pass);
                        DevFunctions.appendLog("Password check : " + String.valueOf(isequal) +  "\n");
                        fplib.SetLedOn(false);
                        if(isequal==true)
                            return RD_ERR_INCORRECT_PASSWORD_API;
                        else
                            return RD_ERR_INCORRECT_PASSWORD;
                    }
                    else if(fdxProError == 302 )
                    {
                        fplib.SetLedOn(false);
                        return RD_ERR_INCORRECT_PASSWORD_LENGTH;
                    }
                }
            }
            else
            {
                // Without a custom password the 0xFF default is used, with the same handling of
                // 301 and 302.
                fdxProError = fplib.GetImage(imgBuffer, m_password) ;
                if(fdxProError == RD_ERR_INCORRECT_PASSWORD)
                {
                    DevFunctions.appendLog("Incorrect password error \n");
                    byte[] pass = new byte[16] ;
                    fplib.ReadPassword(pass);
                    boolean isequal = Arrays.equals(m_password, pass);
                    DevFunctions.appendLog("Password check : " + String.valueOf(isequal) +  "\n");
                    fplib.SetLedOn(false);
                    if(isequal==true) {
                        return RD_ERR_INCORRECT_PASSWORD_API;
                    }
                    else {
                        return RD_ERR_INCORRECT_PASSWORD;
                    }
                }
                else if(fdxProError == 302 )
                {
                    fplib.SetLedOn(false);
                    return RD_ERR_INCORRECT_PASSWORD_LENGTH;
                }
            }
            // Quality is measured only for a successful image; the loop condition reads it from
            // qualityScore[0].
            if (fdxProError == 0)
                fplib.GetImageQuality(pimageWidth, pimageHeight, imgBuffer, qualityScore);
            Date endTime = new Date();
            int diffTime = (int) (endTime.getTime() - startTime.getTime());
            timeout = timeout - diffTime;
        }

        fplib.SetLedOn(false);
        // Leaving the loop below the quality floor means the time ran out; the LED is already off.
        if (qualityScore[0] < mis_quality) {
            return RD_ERR_CAPTURE_TIMEOUT;
        }
        DevFunctions.appendLog("Got Fp Image \n");

        String serviceID = ((Capture)cCalling).serviceID;

        DevFunctions.appendLog("Setting dev cert \n");
        fplib.setCertFilePEM(3);
        String devCi = new String(fplib.getCI(3));
        // key store secret: serial number + service id + device certificate id
        String con = serialno.trim() + serviceID + devCi;
        String conNull = con + "\0";
        // The key store must open with the secret built from the trimmed serial, service id and
        // device certificate id; any non-zero result stops the capture before a template is made.
        long iret = fplib.readKeyStore(conNull.getBytes());

        if (iret != 0) {
            DevFunctions.appendLog("Secret Mismatch");
            return RD_ERR_KEY_STORE;
        }

        DevFunctions.appendLog("Reading Key Store " + iret + " \n");


        // pTemplateSize is written only by extractAndSign, so in the fType 1 branch it stays 0 and
        // so does the reported minutiae count.
        int maximumTemplateSize = 2400;
        byte[] pTemplate = new byte[maximumTemplateSize];
        int[] pMaxTemplateSize = new int[1];

        SGFingerInfo fpInfo = new SGFingerInfo();
        fpInfo.FingerNumber = 0;
        fpInfo.ImageQuality = 0;
        fpInfo.ImpressionType = 0;
        fpInfo.ViewNumber = 1;
        fplib.GetTemplateSize(pTemplate, pMaxTemplateSize);
        int[] pTemplateSize = new int[1];
        try {

            DevFunctions.appendLog("Setting UIDAI Cert \n");
            // Certificate choice matches sgi_capture: 0 in staging, 1 for PP, 2 for anything else,
            // with null treated as P.
            if ( !MainActivity.tstEnv.equals("Staging")) {
                if (((pidAuthEnv == null) ? "P":pidAuthEnv).equals("PP") )
                {

                    fplib.setCertFilePEM(1);
                    fplib.setCurrentUIdAICert(1);

                }
                else {

                    fplib.setCertFilePEM(2);
                    fplib.setCurrentUIdAICert(2);
                    byte[] valSKID = null;
                    valSKID = fplib.getPEMstr(2);
                    String issuerSki = Base64.encodeToString(MainActivity.masterjsgfplib.computeSha256(valSKID), Base64.NO_WRAP);
                }
            }
            else
            {
                fplib.setCertFilePEM(0);
                fplib.setCurrentUIdAICert(0);
            }

            // Same posh-to-number table as the protobuf branch of sgi_capture; an unlisted name
            // keeps 13.
            int iso;
            if(posh.equals("LEFT_INDEX"))
                iso = 3;
             else
                iso = 13;
            if(posh.equals("LEFT_LITTLE"))
                iso = 4;
            if(posh.equals("LEFT_MIDDLE"))
                iso = 5;
            if(posh.equals("LEFT_RING"))
                iso = 6;
            if(posh.equals("LEFT_THUMB"))
                iso = 7;
            if(posh.equals("RIGHT_INDEX"))
                iso = 8;
            if(posh.equals("RIGHT_LITTLE"))
                iso = 9;
            if(posh.equals("RIGHT_MIDDLE"))
                iso = 10;
            if(posh.equals("RIGHT_RING"))
                iso = 11;
            if(posh.equals("RIGHT_THUMB"))
                iso = 12;

            // a failure while building the template fails the capture
            try {
                // fType 0: extractAndSign builds and signs a template from the image with the
                // NUL-terminated position name and returns a signed Bio element as text, stored in
                // mBSE[0].
                if (fType == 0) {
                    String fingerPosition = posh + "\0";

                    //Catpure and Sign Fingerprint Template
                    DevFunctions.appendLog("Extract and Sign \n");
                    byte[] signedTemplate = fplib.extractAndSign(imgBuffer, s_ts, dc, fingerPosition.getBytes(), mis_quality, pTemplateSize);
                    String bs_elem = new String(signedTemplate);
                    BSElement bse = new BSElement();
                    bse.setMinutiaeCount(pTemplateSize[0]);
                    bse.setQuality(qualityScore[0]);
                    bse.setBsElem(bs_elem);
                    bse.setPosh(iso);
                    mBSE[0] = bse;
                }
                else if (fType == 1)
                {

                    // fType 1: the raw image is WSQ-compressed at ratio 0.5, 8 bits per pixel and
                    // 500 ppi, first asking for the encoded size and then encoding into a buffer
                    // of exactly that size.
                    int[] iCompressedSize = new int[1];
                    double compressRatio = 0.5;
                    int bpp = 8;
                    int ppi = 500;
                    fplib.WSQGetEncodedImageSize(iCompressedSize, (float) compressRatio, imgBuffer, pimageWidth, pimageHeight, bpp, ppi);
                    byte[] pImageBytes = new byte[iCompressedSize[0]];
                    fplib.WSQEncode(pImageBytes, (float) compressRatio, imgBuffer, pimageWidth, pimageHeight, bpp, ppi);
                    // The FIR record is the 46-byte header from InitializeISOHeaders followed by
                    // the WSQ bytes, and the header's length fields come from the compressed size.
                    // Example: 20000 WSQ bytes give a 20046-byte record.
                    byte[] isoHeader = InitializeISOHeaders(iCompressedSize[0], pimageWidth, pimageHeight, bpp, ppi, (byte)iso);
                    byte[] isoFIr = new byte[isoHeader.length+pImageBytes.length];

                    DevFunctions.appendLog("FIR Encoded size " + Integer.toString(isoHeader.length+pImageBytes.length) + " \n");


                    System.arraycopy(isoHeader, 0, isoFIr, 0, isoHeader.length);
                    System.arraycopy(pImageBytes, 0, isoFIr, isoHeader.length, pImageBytes.length);


                    // The signature covers the whole FIR record with the request ts and dc and
                    // goes into the bs attribute; the record itself becomes the Base64 content.
                    byte[] sig_fp = fplib.encSignTemplate(isoFIr, s_ts, dc);
                    String bs_elem =  " <Bio type=\"FIR\" posh=\"" + posh + "\" bs=\"" + new String(sig_fp) +
                            "\">" + Base64.encodeToString(isoFIr,Base64.NO_WRAP) + "</Bio>";

                    BSElement bse = new BSElement();
                    bse.setMinutiaeCount(pTemplateSize[0]);
                    bse.setQuality(qualityScore[0]);
                    bse.setBsElem(bs_elem);
                    bse.setPosh(iso);
                    mBSE[0] = bse;
                }
                else
                {
                    // fType 2, and any other value, builds both: the FMR element in mBSE[0] and
                    // the FIR element in mBSE[1], from the same image and quality.
                    String fingerPosition = posh + "\0";

                    //Catpure and Sign Fingerprint Template
                    DevFunctions.appendLog("Extract and Sign \n");
                    byte[] signedTemplate = fplib.extractAndSign(imgBuffer, s_ts, dc, fingerPosition.getBytes(), mis_quality, pTemplateSize);
                    String bs_elem = new String(signedTemplate);
                    BSElement bse = new BSElement();
                    bse.setMinutiaeCount(pTemplateSize[0]);
                    bse.setQuality(qualityScore[0]);
                    bse.setBsElem(bs_elem);
                    bse.setPosh(iso);
                    mBSE[0] = bse;

                    int[] iCompressedSize = new int[1];
                    double compressRatio = 0.5;
                    int bpp = 8;
                    int ppi = 500;
                    fplib.WSQGetEncodedImageSize(iCompressedSize, (float) compressRatio, imgBuffer, pimageWidth, pimageHeight, bpp, ppi);
                    byte[] pImageBytes = new byte[iCompressedSize[0]];
                    fplib.WSQEncode(pImageBytes, (float) compressRatio, imgBuffer, pimageWidth, pimageHeight, bpp, ppi);
                    byte[] isoHeader = InitializeISOHeaders(iCompressedSize[0], pimageWidth, pimageHeight, bpp, ppi, (byte)iso);
                    byte[] isoFIr = new byte[isoHeader.length+pImageBytes.length];

                    DevFunctions.appendLog("FIR Encoded size " + Integer.toString(isoHeader.length+pImageBytes.length) + " \n");


                    System.arraycopy(isoHeader, 0, isoFIr, 0, isoHeader.length);
                    System.arraycopy(pImageBytes, 0, isoFIr, isoHeader.length, pImageBytes.length);


                    byte[] sig_fp = fplib.encSignTemplate(isoFIr, s_ts, dc);
                    String bs_elem_fir =  " <Bio type=\"FIR\" posh=\"" + posh + "\" bs=\"" + new String(sig_fp) +
                            "\">" + Base64.encodeToString(isoFIr,Base64.NO_WRAP) + "</Bio>";

                    BSElement bse_fir = new BSElement();
                    bse_fir.setMinutiaeCount(pTemplateSize[0]);
                    bse_fir.setQuality(qualityScore[0]);
                    bse_fir.setBsElem(bs_elem_fir);
                    bse_fir.setPosh(iso);
                    mBSE[1] = bse_fir;
                }
            } catch (Throwable t) {
                DevFunctions.appendLog(t.getMessage());
                return RD_ERR_INTERNAL_SIGNATURE;
            }
            return RD_ERR_SUCCESS;

        } catch(Exception e) {

            DevFunctions.appendLog(e.getMessage());
            DevFunctions.appendLog("\n\n");
            DevFunctions.appendLog(e.toString());
            return RD_ERR_INTERNAL_SIGNATURE;
        }

    }

    /**
     * JDK SHA-256 helper that returns null when the digest is unavailable or the input is null.
     */
    public static byte[] computeSHA256(byte[] data) {
        byte[] result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            result = md.digest(data);
        } catch (Exception e) {
            return null;
        }
        return result;
    }
    /**
     * Local wall-clock time with no time zone, 19 characters in this pattern with ASCII digits; it
     * becomes the Pid ts and the byte input to signatures, encryption and HMAC.
     */
    private String getTS() {
        Date date = new Date();
        SimpleDateFormat timeF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String mis_ts = timeF.format(date);
        return mis_ts;
    }

    public static void main(String[] args) {
    }

    /**
     * Returns a 46-byte header for an FIR record holding isoImageLength bytes of WSQ data, written
     * big-endian field by field. The total record length (image plus 46) goes to offsets 10 to 13,
     * the image length plus 14 to offsets 32 to 35, the resolution to offsets 20 to 27, the width
     * to 41 and 42 and the height to 43 and 44.
     */
    public byte[] InitializeISOHeaders(int isoImageLength, int width, int height,
                                        int bpp, int resolution, byte fingerPosition ) {

        int fmrLength = 46;
        byte[] header = new byte[fmrLength];
        byte[] field = "FIR".getBytes();
        // Bytes 0 to 2 hold the ASCII letters FIR, and byte 3 stays 0.
        System.arraycopy(field, 0, header, 0, 3);
        //CBEFF.Urk
        field = "010".getBytes();
        System.arraycopy(field, 0, header, 4, 3);
        //CBEFF.Tmd
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort((short) 0);
        field = bb.array();
        System.arraycopy(field, 0, header, 8, 2);

        //Fmd.Length
        int headerLength = isoImageLength + fmrLength;
        // Example: 20000 image bytes give 20046 = 0x00004E4E, stored as 00 00 4E 4E at offsets 10
        // to 13; ByteBuffer writes big-endian by default.
        bb = ByteBuffer.allocate(4);
        bb.putInt(headerLength);
        byte[] intBytes = bb.array();
        // the list holds the whole array as one element, so the bytes stay big-endian
        List<byte[]> list = Arrays.asList(intBytes);
        Collections.reverse(list);
        intBytes = bb.array();
        field = intBytes;
        System.arraycopy(field, 0, header, 10, 4);

        // FMD.VendorID
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        int value = 0;
        bb.putShort((short) value);
        field = bb.array();
        System.arraycopy(field, 0, header, 14, 2);

        // FMD.VendorCode
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        value = 30;
        bb.putShort((short) value);
        field = bb.array();
        System.arraycopy(field, 0, header, 16, 2);

        //Fmd.Frm.Position
        header[18] = 1;
        //Fmd.Frm.NumberofViews
        header[19] = 1;
        //Fmd.Frm.ImageHorizontalResolution
        int hRes_inch = resolution;
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        // 500 ppi is 0x01F4, stored as 01 F4.
        bb.putShort((short) hRes_inch);
        field = bb.array();
        System.arraycopy(field, 0, header, 20, 2);
        //Fmd.Frm.ImageVericalResolution
        int vRes_inch = resolution;
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) vRes_inch);
        field = bb.array();
        System.arraycopy(field, 0, header, 22, 2);
        //Fmd.Frm.ImageHorizontalLength
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) hRes_inch);
        field = bb.array();
        System.arraycopy(field, 0, header, 24, 2);
        //Fmd.Frm.ImageVericalLength
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) vRes_inch);
        field = bb.array();
        System.arraycopy(field, 0, header, 26, 2);
        //Resereved
        header[28] = 8;
        //FIR-Quality
        header[29] = 2;
        // Number of minutiae
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) 0);
        field = bb.array();
        System.arraycopy(field, 0, header, 30, 2);
        //Fmd.Frm.CertificattionBlockLength
        bb = ByteBuffer.allocate(4);
        // Example: 20000 image bytes give 20014 = 0x00004E2E at offsets 32 to 35.
        bb.putInt(isoImageLength + 14);
        intBytes = bb.array();
        List<byte[]> list_cert = Arrays.asList(intBytes);
        Collections.reverse(list_cert);
        intBytes = bb.array();
        field = intBytes;

        System.arraycopy(field, 0, header, 32, 4);
        //Offset to start of the certificate block
        header[36] = 0;
        //Fmd.Frm.CertificationVersionNumber
        header[37] = 1;
        //Fmd.Frm.ExtendedMinutiaData
        header[38] = 1;
        header[39] = 100;
        // Fmd.Frm.ScanningDirection[2]
        header[40] = 0;
        // Fmd.Frm.NoBytesPerScanLine[2]

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        // Width and height are cast to short, so a 260 by 300 image is stored as 01 04 and 01 2C.
        bb.putShort((short) width);
        field = bb.array();
        System.arraycopy(field, 0, header, 41, 2);
        //Fmd.Frm.NoVerticalScanLines[2]
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) height);
        field = bb.array();
        System.arraycopy(field, 0, header, 43, 2);
        header[45] = 0; //Set CertificatedFlag

        return header;

    }


}
