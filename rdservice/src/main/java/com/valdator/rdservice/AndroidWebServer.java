/*
 * Answers /rd/info, /rd/capture and / by clearing infoResp and asking rdws to start the driver. It
 * then spins until infoResp is filled or a time limit passes, and returns the field as plain text.
 * ActionAct fills the field from its activity result on another thread, which is why the field is
 * volatile and serve is synchronized. Any other path returns a demo HTML page that calls the three
 * endpoints with the custom RDSERVICE, CAPTURE and DEVICEINFO methods. Every response carries the
 * same Allow-Methods list, plus an origin header when the request comes from one of the server's
 * own pages.
 */
package com.valdator.rdservice;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AndroidWebServer extends NanoHTTPD {

    /**
     * serve calls this to launch the driver and, after each wait, to move the task back, so it
     * must be assigned before the first request to /rd/info, /rd/capture or /.
     */
    public WebService rdws;

    public AndroidWebServer(int port) {
        super(port);
    }

    public AndroidWebServer(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Reply slot shared with ActionAct: serve empties it and the driver result fills it. An empty
     * string means no reply yet, so any non-empty text, even an error message, ends the wait.
     */
    public volatile String infoResp = "";

    /**
     * CORS: only this server's own pages (the demo page, under either loopback name) may read its
     * answers; apps calling it directly need no CORS, and other web sites get none.
     */
    private void allowOwnOrigin(IHTTPSession session, Response r) {
        String origin = session.getHeaders().get("origin");
        if (("http://127.0.0.1:" + getListeningPort()).equals(origin) || ("http://localhost:" + getListeningPort()).equals(origin)) {
            r.addHeader("Access-Control-Allow-Origin", origin);
        }
    }

    /** One request at a time: every request waits for its answer in infoResp, which a second one would clear or take. */
    @Override
    public synchronized Response serve(IHTTPSession session) {


        long startTime = 0;
        double elapsedSeconds = 0;
        if (session.getUri().equals("/rd/info")) {
            // Clearing before the call matters, because a reply left over from an earlier request
            // would otherwise end this wait at once.
            infoResp = "";

            rdws.callRdServiceInfo();

            startTime = System.currentTimeMillis();

            // loop for 20 seconds or until we get response from driver
            while (true) {
                // The timeout takes two passes: once more than 20 s have elapsed (say 20.001),
                // infoResp becomes "TIMEOUT" and the next check breaks. The status stays 200
                // either way, so callers can tell a timeout from a reply only by the body.
                if (infoResp.length() >= 1) {
                    break;
                }
                long endTime = System.currentTimeMillis();
                elapsedSeconds = (endTime - startTime) / 1000.0;
                if (elapsedSeconds > 20) {
                    infoResp = "TIMEOUT";
                }

            }
            // Called after every wait, whether it ended with a reply or a timeout.
            rdws.moveTaskBack();
            Log.d("ok", infoResp);
            Response r = newFixedLengthResponse(Response.Status.OK, "text/plain", infoResp);
            r.setChunkedTransfer(false);
            allowOwnOrigin(session, r);

            // The method is not checked before the driver call above, so an OPTIONS request also
            // waits for a driver reply before getting this keep-alive header.
            if (Method.OPTIONS.equals(session.getMethod())) {
                r.addHeader("Connection", "keep-alive");
            }
            // allow the custom RD methods through CORS as well
            r.addHeader("Access-Control-Allow-Methods", Method.GET.name() + "," + Method.CAPTURE.name() + "," + Method.OPTIONS.name() + "," + Method.CONNECT.name() + "," + Method.DELETE.name() + "," + Method.HEAD.name() + "," + Method.PATCH.name() + "," + Method.POST.name() + "," + Method.PUT.name() + "," + Method.DEVICEINFO.name() + "," + Method.TRACE.name() + "," + Method.RDSERVICE.name());

            return r;
        } else if (session.getUri().equals("/rd/capture")) {
            Map<String, String> postData = new HashMap<>();

            // Bodies are parsed only for CAPTURE, DEVICEINFO and POST. For other methods, or when
            // parseBody throws, the map stays empty and the request takes the error-message path
            // below.
            Method m = session.getMethod();
            if (Method.CAPTURE.equals(m) || Method.DEVICEINFO.equals(m) || Method.POST.equals(m)) {
                try {
                    session.parseBody(postData);
                } catch (Exception e) {

                }
            }
            infoResp = "";

            // When PID_OPTIONS is present, its value goes to the driver as the capture options.
            // Otherwise the error HTML fills infoResp at once, so the loop below exits on its
            // first check and returns that text.
            if (postData.containsKey("PID_OPTIONS")) {
                String captureBody = postData.get("PID_OPTIONS");
                rdws.callRdCapture(captureBody);
            } else {
                infoResp = "<HTML><BODY><H1>Please use HTTP methods CAPTURE ..Also Please provide correct PID_OPTIONS !!!</H1></BODY></HTML>";
            }

            startTime = System.currentTimeMillis();
            while (true) {
                if (infoResp.length() >= 1) {
                    break;
                }
                long endTime = System.currentTimeMillis();
                elapsedSeconds = (endTime - startTime) / 1000.0;
                // Capture waits up to 30 s rather than 20, and its timeout answers "Error" instead
                // of "TIMEOUT".
                if (elapsedSeconds > 30) {
                    infoResp = "Error";
                }
            }
            rdws.moveTaskBack();
            Response r = newFixedLengthResponse(Response.Status.OK, "text/plain", infoResp);
            r.setChunkedTransfer(false);
            allowOwnOrigin(session, r);
            if (Method.OPTIONS.equals(session.getMethod())) {
                r.addHeader("Connection", "keep-alive");
            }
            r.addHeader("Access-Control-Allow-Methods", Method.GET.name() + "," + Method.CAPTURE.name() + "," + Method.OPTIONS.name() + "," + Method.CONNECT.name() + "," + Method.DELETE.name() + "," + Method.HEAD.name() + "," + Method.PATCH.name() + "," + Method.POST.name() + "," + Method.PUT.name() + "," + Method.DEVICEINFO.name() + "," + Method.TRACE.name() + "," + Method.RDSERVICE.name());
            return r;
        } else if (session.getUri().equals("/")) {
            infoResp = "";
            // The root path calls rdws.callRdService and then uses the same 20 s wait and
            // "TIMEOUT" reply as /rd/info.
            rdws.callRdService();

            startTime = System.currentTimeMillis();

            // loop for 20 seconds or until we get response from driver
            while (true) {
                if (infoResp.length() >= 1) {
                    break;
                }
                long endTime = System.currentTimeMillis();
                elapsedSeconds = (endTime - startTime) / 1000.0;
                if (elapsedSeconds > 20) {
                    infoResp = "TIMEOUT";
                }
            }
            rdws.moveTaskBack();
            Log.d("ok", infoResp);
            Response r = newFixedLengthResponse(Response.Status.OK, "text/plain", infoResp);
            r.setChunkedTransfer(false);
            allowOwnOrigin(session, r);
            if (Method.OPTIONS.equals(session.getMethod())) {
                r.addHeader("Connection", "keep-alive");
            }
            // allow the custom RD methods through CORS as well
            r.addHeader("Access-Control-Allow-Methods", Method.GET.name() + "," + Method.CAPTURE.name() + "," + Method.OPTIONS.name() + "," + Method.CONNECT.name() + "," + Method.DELETE.name() + "," + Method.HEAD.name() + "," + Method.PATCH.name() + "," + Method.POST.name() + "," + Method.PUT.name() + "," + Method.DEVICEINFO.name() + "," + Method.TRACE.name() + "," + Method.RDSERVICE.name());

            return r;
        } else {
            // The demo page's buttons send RDSERVICE to the root, CAPTURE with a sample PidOptions
            // body to /rd/capture, and DEVICEINFO to /rd/info, all on port 11100. Each alerts
            // either the reply text or the failing status.
            Response r = newFixedLengthResponse(Response.Status.OK, "text/html", "<!DOCTYPE html>\n<!-- saved from url=(0040)https://www.vendor.example/regdev.html -->\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">\n</head>\n<body>\t\n\t<center>\n\t\t<h1>\n\t\t<b>REGISTRED DEVICE DEMO  </b>\n\t\t</h1>\n\t</center>\n\n\t<center>\n\t<br> <center> <button type=\"button\" onclick=\"Info()\"> RDSERVICE INFO </button> </center> <br>\n\t<br> <center> <button type=\"button\" onclick=\"Capture()\"> FP CAPTURE </button> </center> <br>\n\t<br> <center> <button type=\"button\" onclick=\"DriverInfo()\"> DRIVER INFO </button> </center> <br>\n\t</center>\n\n<script>\n\tvar params = \"\";\n\tfunction Info()\n\t{\n\t\tvar\turi \t= \"http://127.0.0.1:11100\";\n\t\tvar\txmlhttp = new XMLHttpRequest();\n\t\txmlhttp.onreadystatechange=function()\n\t\t{\n\t\t\tif (xmlhttp.readyState==4 && xmlhttp.status==200)\n\t\t        {\n\t\t\t\tSucessInfo( xmlhttp.responseText);\n\t\t\t}\n\t\t\telse if ( xmlhttp.status == 404 )\n\t\t\t{\n\t\t\t\tfailCall(xmlhttp.status);\n\t\t\t}\n\t\t\telse if ( xmlhttp.status == 503 )\n\t\t\t{\n\t\t\t\tfailCall(xmlhttp.status);\n\t\t\t}\n\t\t}\n\t\n\t\txmlhttp.open(\"RDSERVICE\", uri, true );\n\t\txmlhttp.send();\n\n\t}   \n\tfunction Capture( ) \n       \t{\n\t\tvar\turi \t= \"http://localhost:11100/rd/capture\";\n\t\t// params  += \"&PidXML=\" + encodeURIComponent(enc_pid_b64);\n\t\tparams = '<PidOptions ver=\"1.0\"> <Opts fCount=\"1\"  format=\"0\" pidVer=\"2.0\" timeout=\"20000\" env=\"S\" posh=\"LEFT_INDEX\" />';\n\t\tparams += '</PidOptions>';\n\t\tvar\txmlhttp = new XMLHttpRequest();\n\t\txmlhttp.onreadystatechange=function()\n\t\t{\n\t\t\tif (xmlhttp.readyState==4 && xmlhttp.status==200)\n\t\t        {\n\t\t\t\tSucessInfo( xmlhttp.responseText);\n\t\t\t}\n\t\t\telse if ( xmlhttp.status == 404 )\n\t\t\t{\n\t\t\t\tfailCall(xmlhttp.status);\n\t\t\t}\n\t\t\telse if ( xmlhttp.status == 503 )\n\t\t\t{\n\t\t\t\talert(\"server Unavailable\");\n\t\t\t}\n\t\t}\n\t\t\t\txmlhttp.open(\"CAPTURE\", uri, true );\n\t\t//xmlhttp.send(encodeURIComponent(params));\n\t\txmlhttp.send(params);\n\t}\n\tfunction DriverInfo( ) \n       \t{\n\t\tvar\turi \t= \"http://localhost:11100/rd/info\";\n\t\tvar\txmlhttp = new XMLHttpRequest();\n\t\txmlhttp.onreadystatechange=function()\n\t\t{\n\n\t\t\tif (xmlhttp.readyState==4 && xmlhttp.status==200)\n\t\t        {\n\t\t\t\tSucessInfo( xmlhttp.responseText);\n\t\t\t}\n\t\t\telse if ( xmlhttp.status == 404 )\n\t\t\t{\n\t\t\t\tfailCall(xmlhttp.status);\n\t\t\t}\n\t\t\telse if ( xmlhttp.status == 503 )\n\t\t\t{\n\t\t\t\tfailCall(xmlhttp.status);\n\t\t\t}\n\t\t}\n\t\t\n\t\txmlhttp.open(\"DEVICEINFO\", uri, true );\n\t\txmlhttp.send();\n\t}\n\tfunction\tSucessInfo( result )\n\t{\n\t\t\talert(result);\n\t} \n\n\tfunction\tfailCall ( status )\n\t{\n\t\t\n\t\t/* \t\n\t\t\tIf you reach here, user is probabaly not running the \n\t\t\tservice. Redirect the user to a page where he can download the\n\t\t\texecutable and install it. \n\t\t*/\n\t\t//alert(\"Check if RDSERVICE is running \");\n\t\talert(status);\n\n\t}\n\n</script>\n\n</body></html>");
            r.setChunkedTransfer(false);
            allowOwnOrigin(session, r);

            if (Method.OPTIONS.equals(session.getMethod())) {
                r.addHeader("Connection", "keep-alive");
            }
            // allow the custom RD methods through CORS as well
            r.addHeader("Access-Control-Allow-Methods", Method.GET.name() + "," + Method.CAPTURE.name() + "," + Method.OPTIONS.name() + "," + Method.CONNECT.name() + "," + Method.DELETE.name() + "," + Method.HEAD.name() + "," + Method.PATCH.name() + "," + Method.POST.name() + "," + Method.PUT.name() + "," + Method.DEVICEINFO.name() + "," + Method.TRACE.name() + "," + Method.RDSERVICE.name());


            return r;
        }
    }

}
