/*
 * Talks HTTP to WebService over a loopback socket as a browser page would, while doing Android's
 * part on the test thread. An RD request makes WebService start ActionAct, which starts a screen
 * for a result. requestThroughActionAct runs that chain while the socket call blocks on the client
 * executor. Answers must carry CORS headers for the page's own origin and none for another. The
 * capture must not print its OTP to System.out, and a request sent while another waits for its
 * screen still gets its own answer.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * One thread for the blocking socket call, keeping the test thread free to run the main looper
     * and the activities the request waits on.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    private ServiceController<WebService> service;
    private Application app;

    @Before
    public void startService() {
        app = RdRig.start();
        service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
        client.shutdownNow();
    }

    /** The origin of the demo page that the server serves, as a browser names it. */
    private static final String PAGE = "http://localhost:" + WebService.PORT;

    private static String request(String method, String path, String body) throws Exception {
        return request(method, path, body, PAGE);
    }

    /** One request on loopback as a browser page of that origin would send it; the whole answer, head and body. */
    private static String request(String method, String path, String body, String origin) throws Exception {
        // readAllBytes reads to end of stream, so the answer is complete only once the server
        // closes the connection, which the Connection: close header asks for.
        try (Socket s = new Socket(WebService.HOST, WebService.PORT)) {
            // Content-Length must count UTF-8 bytes rather than characters, so the body is encoded
            // before the head is written.
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:11100\r\nOrigin: " + origin + "\r\nContent-Length: " + b.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String requestThroughActionAct(String method, String path, String body) throws Exception {
        return requestThroughActionAct(method, path, body, () -> null);
    }

    /**
     * Sends the request and meanwhile plays Android: runs the ActionAct that WebService starts, the
     * screen that ActionAct starts for a result, and hands that screen's answer back to ActionAct.
     * meanwhile runs once ActionAct is started, before the screen answers.
     */
    private String requestThroughActionAct(String method, String path, String body, Callable<?> meanwhile) throws Exception {
        // Forgets earlier starts, so the first start seen after sending is the one this request
        // caused.
        shadowOf(app).clearNextStartedActivities();
        Future<String> answer = client.submit(() -> request(method, path, body));
        // Polls the main looper until WebService, reached from the client thread, has started
        // ActionAct.
        RdRig.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionAct.class.getName(), started.getComponent().getClassName());
        meanwhile.call();

        // ActionAct is built from the exact Intent WebService sent; setup runs it until it starts
        // its screen for a result.
        Activity action = Robolectric.buildActivity(ActionAct.class, started).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(action).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(screen.intent.getComponent().getClassName());
        // A copy, because answerOf calls setClass on the Intent it gets and screen.intent is still
        // needed for receiveResult; ActionAct is named as the caller.
        Intent result = RdRig.answerOf(screenClass, new Intent(screen.intent), new ComponentName(app, ActionAct.class));
        // Delivers the screen's answer to ActionAct as a RESULT_OK result, after which ActionAct
        // must finish and the socket call return.
        shadowOf(action).receiveResult(screen.intent, Activity.RESULT_OK, result);
        assertTrue(action.isFinishing());
        // Bounded so that a request that never gets its answer fails the test instead of hanging
        // it.
        return answer.get(60, TimeUnit.SECONDS);
    }

    private static void assertCors(String answer) {
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(answer, answer.contains("\r\nAccess-Control-Allow-Origin: " + PAGE + "\r\n"));
        // The allowed-methods header must list CAPTURE, DEVICEINFO and RDSERVICE in that order,
        // with RDSERVICE ending the line.
        assertTrue(answer, answer.matches("(?s).*\r\nAccess-Control-Allow-Methods: [^\r]*CAPTURE[^\r]*DEVICEINFO[^\r]*RDSERVICE\r\n.*"));
    }

    @Test
    public void rdServiceDeviceInfoAndCaptureOverLoopback() throws Exception {
        RdRig.attachReader("H20000008101", true);

        // RDSERVICE goes to path /, and its answer must name the HTTP paths of capture and info.
        String rdService = requestThroughActionAct("RDSERVICE", "/", "");
        assertCors(rdService);
        assertTrue(rdService, rdService.contains("<RDService "));
        assertTrue(rdService, rdService.contains("path=\"/rd/capture\""));
        assertTrue(rdService, rdService.contains("path=\"/rd/info\""));

        String info = requestThroughActionAct("DEVICEINFO", "/rd/info", "");
        assertCors(info);
        assertTrue(info, info.contains("<DeviceInfo "));

        // Output is captured only around the capture call and restored in finally even when it
        // throws, so the OTP check sees that call's printing.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String pidData;
        try {
            pidData = requestThroughActionAct("CAPTURE", "/rd/capture",
                    CaptureTest.pidOptions("fCount=\"1\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" otp=\"424242\""));
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().contains("424242"));
        assertCors(pidData);
        // errCode is read from the PidData element onward, past the HTTP head.
        assertEquals("0", CaptureTest.errCode(pidData.substring(pidData.indexOf("<PidData>"))));
    }

    @Test
    public void captureWithoutPidOptionsAndOtherPaths() throws Exception {
        // Sent straight from the test thread with nobody to run ActionAct, so this answer has to
        // come without any screen.
        String noOptions = request("CAPTURE", "/rd/capture", "");
        assertCors(noOptions);
        assertTrue(noOptions, noOptions.contains("Please provide correct PID_OPTIONS"));

        String other = request("GET", "/index.html", "");
        assertCors(other);
        assertTrue(other, other.contains("REGISTRED DEVICE DEMO"));

        // A foreign origin still gets an answer, but without Allow-Origin a browser keeps it from
        // that page.
        String otherSite = request("CAPTURE", "/rd/capture", "", "https://www.example.com");
        assertFalse(otherSite, otherSite.contains("Access-Control-Allow-Origin"));
    }

    @Test
    public void aRequestWhileAnotherWaitsGetsItsOwnAnswer() throws Exception {
        RdRig.attachReader("H20000008102", true);
        // A separate executor, since the client thread is busy with the info request.
        ExecutorService second = Executors.newSingleThreadExecutor();
        // A list because the lambda cannot assign a local variable; it ends up holding the single
        // pending answer.
        List<Future<String>> noOptions = new ArrayList<>();
        // a second page asks while device info waits for its screen, and reaches the server first
        String info = requestThroughActionAct("DEVICEINFO", "/rd/info", "", () -> {
            noOptions.add(second.submit(() -> request("CAPTURE", "/rd/capture", "")));
            Thread.sleep(500);
            return null;
        });
        assertTrue(info, info.contains("<DeviceInfo "));
        // This answer must be the missing-options message, not anything meant for the waiting info
        // request.
        assertTrue(noOptions.get(0).get(60, TimeUnit.SECONDS).contains("Please provide correct PID_OPTIONS"));
        second.shutdownNow();
    }
}
