/*
 * Runs NetUtils and MNet requests against a loopback HttpServer that is started before each test,
 * then checks both what the server received and what the client returned. The handler queues every
 * request and answers with a small JSON reply whose size field is the received body length, so a
 * test can match the returned text to the body it sent. The status field makes the server answer
 * with an error code. The NetUtils hook lists are static, so they are emptied after each test when
 * the server stops.
 */
package com.lansalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansalia.voiceaiexperience.utils.MNet;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** NetUtils / NetHttpUtils / NetHttpsUtils and MNet against an HTTP server made here. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    /**
     * Multipart boundary the test expects NetUtils to put in both the Content-Type header and the
     * body, so the client must use exactly this one.
     */
    private static final String BOUNDARY = "---------------------------123821742118716";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One received request: "METHOD path", then the content type, then the body (ISO-8859-1). */
    private final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * Set by test code and read on the server's handler thread, hence volatile; it applies to
     * every reply sent after it is set.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 leaves the queue
        // length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            // ISO-8859-1 maps each byte to one char, so the stored body keeps the exact bytes and
            // its length equals the byte count; tests re-decode it when they need UTF-8 text.
            received.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(body, StandardCharsets.ISO_8859_1)});
            // The newline shows how the client joins response lines: the tests expect it gone, so
            // a 2-byte body comes back as {"ok":true,"size":2}.
            byte[] reply = ("{\"ok\":true,\n\"size\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // These hooks outlive a test, so without clearing them a hook added in one test would fire
        // in the next.
        NetUtils.beforeConns.clear();
        NetUtils.afterConns.clear();
    }

    @Test
    public void jsonRequestWithoutHttpsGoesOverHttpAndRunsHooks() throws Exception {
        List<String> hooks = new ArrayList<>();
        NetUtils.beforeConns.add((connection, url, parm) -> hooks.add("before " + url + " " + parm));
        NetUtils.afterConns.add((connection, url, parm, resdata) -> hooks.add("after " + resdata));
        JSONObject data = new JSONObject().put("name", "张三").put("count", 2);

        String back = NetUtils.httpsRequest(base + "/api/json", "POST", data, null);

        // Waits up to five seconds; poll returns null on timeout, and indexing it then throws,
        // which fails the test.
        String[] request = received.poll(5, TimeUnit.SECONDS);
        assertEquals("POST /api/json", request[0]);
        assertEquals("application/json;charset=UTF-8", request[1]);
        // Turns the ISO-8859-1 text back into the sent bytes and decodes them as UTF-8, so the
        // Chinese name is checked as the client encoded it.
        JSONObject sent = new JSONObject(new String(request[2].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        assertEquals("张三", sent.getString("name"));
        assertEquals(2, sent.getInt("count"));
        // One char per byte, so this is the byte count the server put in its reply.
        int size = request[2].length();
        assertEquals("{\"ok\":true,\"size\":" + size + "}", back);
        assertEquals(2, hooks.size());
        // The before hook receives the full URL and the JSON object as passed; its string form is
        // compared here.
        assertEquals("before " + base + "/api/json " + data, hooks.get(0));
        assertEquals("after " + back, hooks.get(1));
    }

    @Test
    public void multipartRequestSendsFieldsAndFileWithProgress() throws Exception {
        byte[] audio = new byte[30 * 1024];
        // Each byte is i*31 cut to 8 bits, and 31 is odd, so the file cycles through all 256 byte
        // values; any re-encoding on the way would break the endsWith check.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        File file = folder.newFile("voice.wav");
        Files.write(file.toPath(), audio);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("file", file);
        data.put("groupname", "g1");
        List<Integer> progress = new ArrayList<>();

        // The map lists the file first, yet the test expects the text field first and the file
        // part last, where it closes the body.
        String back = NetUtils.httpsFileRequest2(base + "/upload", "POST", data, "", progress::add);

        String[] request = received.poll(5, TimeUnit.SECONDS);
        assertEquals("POST /upload", request[0]);
        assertEquals("multipart/form-data; boundary=" + BOUNDARY, request[1]);
        String body = request[2];
        String field = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"groupname\"\r\n\r\ng1\r\n";
        String filePart = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\n"
                + "Content-Type:audio/wav\r\n\r\n" + new String(audio, StandardCharsets.ISO_8859_1)
                + "\r\n--" + BOUNDARY + "--\r\n";
        assertTrue(body.contains(field));
        assertTrue(body.endsWith(filePart));
        assertTrue(body.indexOf(field) < body.indexOf(filePart));
        // The expected reports match thirds of the 30 KiB file cut down to whole percents:
        // 10240*100/30720 = 33, 20480*100/30720 = 66, then 100.
        assertEquals("[33, 66, 100]", progress.toString());
        assertEquals("{\"ok\":true,\"size\":" + body.length() + "}", back);
    }

    @Test
    public void plainHttpUrlHoldingHttpsGoesOverHttp() throws Exception {
        // These paths and this query contain the word https but sit on a plain http URL, and each
        // call must still reach this non-TLS server.
        String json = NetUtils.httpsRequest(base + "/api/https-check", "POST", new JSONObject(), null);
        String file = NetUtils.httpsFileRequest(base + "/upload?via=https", "POST", new LinkedHashMap<>(), null);
        String mnet = new MNet().httprequest(base + "/https-check", "POST", "{}", null);

        // An empty JSON object is sent as the 2-byte body {}, while an empty map gives an empty
        // body.
        assertEquals("{\"ok\":true,\"size\":2}", json);
        assertEquals("{\"ok\":true,\"size\":0}", file);
        assertEquals("{\"ok\":true,\"size\":2}", mnet);
    }

    @Test
    public void errorStatusThrowsWithItsCode() throws Exception {
        List<String> after = new ArrayList<>();
        NetUtils.afterConns.add((connection, url, parm, resdata) -> after.add(resdata));
        // The handler reads this field when it replies, so it must be set before the call.
        status = 404;
        try {
            NetUtils.httpRequest(base + "/missing", "POST", new JSONObject(), "UTF-8");
            fail("404 must throw");
        } catch (IOException e) {
            // The message is "errcode" followed by the status number.
            assertEquals("errcode404", e.getMessage());
        }
        status = 500;
        try {
            NetUtils.httpFileRequest(base + "/upload", "POST", new LinkedHashMap<>(), null);
            fail("500 must throw");
        } catch (IOException e) {
            assertEquals("errcode500", e.getMessage());
        }
        // The after hooks are expected not to run when the reply has an error status.
        assertTrue(after.isEmpty());
    }

    @Test
    public void mnetPushPostsItsThreeFieldsAsJson() throws Exception {
        MNet mNet = new MNet();

        // push returns true here because the server's default status is 200.
        assertTrue(mNet.push(base + "/push", "/api/app/verify", "{\"q\":1}", "{\"r\":2}"));

        String[] request = received.poll(5, TimeUnit.SECONDS);
        assertEquals("POST /push", request[0]);
        assertEquals("application/json;charset=UTF-8", request[1]);
        // All three values are ASCII, so the body parses without re-decoding.
        JSONObject sent = new JSONObject(request[2]);
        assertEquals("/api/app/verify", sent.getString("pathstr"));
        assertEquals("{\"q\":1}", sent.getString("requestjsonstr"));
        assertEquals("{\"r\":2}", sent.getString("responsejsonstr"));
    }

    @Test
    public void mnetFailuresGiveFalseOrEmptyText() {
        MNet mNet = new MNet();
        // A null URL makes push return false instead of throwing.
        assertFalse(mNet.push(null, "/p", "{}", "{}"));
        status = 500;
        // An error status makes httprequest return empty text instead of throwing.
        assertEquals("", mNet.httprequest(base + "/push", "POST", "{}", null));
    }

    /**
     * Reads the stream to its end in 4 KiB chunks; read returns -1 only at the end.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
