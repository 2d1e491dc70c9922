/*
 * Changes the device password on request from one helper activity and reports the outcome as a
 * Resp XML result. The caller passes a lock_info XML string whose oldpass and password attributes
 * carry Base64 bytes, and getoldPass and getnewPass extract them with separate pull-parser passes.
 * onCreate checks the calling component, writes the new password through the shared library
 * object, reads it back, and returns errCode in the PID_DATA extra before finishing. errCode is
 * 995 for any other caller, 999 when the library, the old password or the new password is missing
 * or the read-back differs, and otherwise the setPassword return value.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RDLOCK extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long retvalue;
        Intent intent = getIntent();
        // A missing lock_info extra leaves both passwords null, which leads to errCode 999 below.
        String lock_info = intent.getStringExtra("lock_info");
        String oldpass = lock_info == null ? null : getoldPass(lock_info);
        String newpass = lock_info == null ? null : getnewPass(lock_info);
        String callingPackage = getCallingPackage(this);
        // getCallingActivity is only non-null when this activity was started for a result, so a
        // plain startActivity call always ends with 995.
        String callingActivity = this.getCallingActivity() == null ? null : this.getCallingActivity().getClassName();
        DevFunctions.appendLog("Calling package : "+callingPackage);
        DevFunctions.appendLog("Calling activity : "+callingActivity);
        retvalue = 999;
        // check callerActivity match RDHelper's Activity in RDHelper's own package: any app can declare an activity of that class name
        if (new ComponentName("com.valdator.rdservicehelper", "com.valdator.rdservicehelper.RDHelper").equals(this.getCallingActivity())) {
            if (MainActivity.masterjsgfplib != null && oldpass != null && newpass != null) {
                byte bytesOfOldpass[], bytesOfNewpass[];
                // The decoded new password must be exactly 16 bytes to ever equal the 16-byte
                // read-back buffer, since Arrays.equals also compares lengths.
                bytesOfOldpass = Base64.decode(oldpass.getBytes(), Base64.DEFAULT);
                bytesOfNewpass = Base64.decode(newpass.getBytes(), Base64.DEFAULT);
                // Sixteen 0xFF bytes; a match only adds a log line, and the change still goes
                // ahead.
                byte[] defaultpass = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

                if(Arrays.equals(defaultpass, bytesOfNewpass)){
                    DevFunctions.appendLog("New Password is default password");
                }

                // The LED stays on across the set and the read-back and is switched off
                // afterwards.
                MainActivity.masterjsgfplib.SetLedOn(true);
                long setReturn = MainActivity.masterjsgfplib.setPassword(bytesOfOldpass, bytesOfNewpass);
                DevFunctions.appendLog("Password Set return value :" + setReturn);
                byte[] pass = new byte[16];
                long value;
                // Reads the stored password back into a 16-byte buffer; this call's return code is
                // only logged.
                value = MainActivity.masterjsgfplib.ReadPassword(pass);
                DevFunctions.appendLog("read Password : " + value );
                // the set result is only reported when the password reads back correctly
                if(Arrays.equals(pass, bytesOfNewpass))
                {
                    DevFunctions.appendLog("Read password matches ");
                    retvalue = setReturn;
                }
                else
                {
                    DevFunctions.appendLog("Read password does not match");
                }
                MainActivity.masterjsgfplib.SetLedOn(false);
            } else {
                DevFunctions.appendLog("Error 999 ");
                retvalue = 999;
            }
        } else {
            retvalue = 995;
        }
        Intent returnIntent = new Intent();
        // The result is always RESULT_OK; the outcome is only in errCode, e.g. <Resp
        // errCode="995"/> for a foreign caller.
        String sPIDData = "<Resp errCode=\"" + retvalue + "\"/>";
        returnIntent.putExtra("PID_DATA", sPIDData);
        setResult(RESULT_OK, returnIntent);

        DevFunctions.appendLog("Password set returned :" + retvalue );
        finish();
    }

    /**
     * Prefers the platform's calling package and falls back to the androidx.core extra; here it is
     * only logged, and it may still be null.
     */
    public static  String getCallingPackage(Activity activity) {

        String res = activity.getCallingPackage();
        if (res == null) {
            res = activity.getIntent().getStringExtra("androidx.core.app.EXTRA_CALLING_PACKAGE");
        }
        return res;
    }


    /**
     * Walks every event of the XML, and each lock_info start tag overwrites the result, so the
     * last one wins. Returns "" when no lock_info tag occurs, and null when the last such tag
     * lacks the password attribute or when parsing fails partway.
     */
    public String getnewPass(String xmlstring){
        String newpass = "";
        XmlPullParserFactory factory=null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        factory.setNamespaceAware(true);
        XmlPullParser xpp=null;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }


        try {
            xpp.setInput(new StringReader(xmlstring));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // 0 is START_DOCUMENT, so if getEventType fails the loop still starts reading.
        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }


        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equals("lock_info")){
                    newpass = xpp.getAttributeValue(null,"password");
                }
            }
            try {
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return newpass;

    }

    /**
     * Same pass as getnewPass but for the oldpass attribute, with the same "" and null results.
     */
    public String getoldPass(String xmlstring){
        String old = "";
        XmlPullParserFactory factory=null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        factory.setNamespaceAware(true);
        XmlPullParser xpp=null;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }


        try {
            xpp.setInput(new StringReader(xmlstring));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }


        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equals("lock_info")){
                    old = xpp.getAttributeValue(null,"oldpass");
                }
            }
            try {
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return old;

    }
}
