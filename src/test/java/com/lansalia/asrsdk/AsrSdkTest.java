/*
 * Drives the asrsdk clients end to end under Robolectric. initSdk logs VPRCSDK in against the
 * local cloud that StandIns.cloud starts, and each test then starts a client, streams audio built
 * by Audio, and waits with Wait.until for callbacks that arrive on other threads. Probe is a local
 * websocket server that records every binary frame, so the heartbeat, frame-layout, ordering and
 * reconnect tests can inspect exactly what a client sent. The decoder tests feed CRPV packets
 * built by packet() straight into the message handlers, with no network involved.
 */
package com.lansalia.asrsdk;

import android.app.Application;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.ui.BaseActivity;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import testsupport.Audio;
import testsupport.StandIns;
import testsupport.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The asrsdk calls against the cloud stand-in, their connection rules, and the packet decoders. */
@RunWith(RobolectricTestRunner.class)
public class AsrSdkTest {
    /**
     * Matches one comma-separated piece of the expected text: start-end seconds with two decimals,
     * "s", a space and a frequency in Hz, for example "0.50-1.20s 150Hz".
     */
    private static final String STRETCH = "\\d+\\.\\d\\d-\\d+\\.\\d\\ds \\d+Hz";

    @Test
    public void streamsAudioAndReleases() {
        initSdk();
        ASRSDKInterface sdk = ASRSDK.getInstance();
        List<ASR_Result> results = new CopyOnWriteArrayList<>();
        List<ASR_Result> sections = new CopyOnWriteArrayList<>();
        List<String> events = listen(sdk::setStatueResponse);
        sdk.setHandleMessageCallback(collect(results, sections, sdk.onlyRealTime()));
        // A one-element array lets the lambda store the outcome. null means no answer yet, and
        // "ok" means the start had no error.
        Object[] started = new Object[1];
        sdk.start(new ASRConfig(VPRCSDK.getInstance(), ASRSDKInterface.MODEL_ASR_POWER, Audio.RATE), (s, e) -> started[0] = e == null ? "ok" : e);
        Wait.until("started", 10000, () -> started[0] != null);
        assertEquals("ok", started[0]);
        assertEquals(ASRSDKInterface.STATE_NORMAL, sdk.getStatue());
        assertTrue(events.contains("opened"));

        // 300 ms of silence then 180 ms of tone, sent in 640-byte slices. copyOfRange pads a short
        // last slice with zeros up to 640 bytes.
        byte[] pcm = Audio.pcm(Audio.concat(Audio.silence(300), Audio.voice(180, 0.6, 1100)));
        for (int at = 0; at < pcm.length; at += 640) {
            sdk.send(Arrays.copyOfRange(pcm, at, at + 640));
        }
        // A partial result must arrive before the closing silence and the final frame are sent.
        Wait.until("a partial text", 5000, () -> !results.isEmpty());
        sdk.sendAsync(Audio.pcm(Audio.silence(200)));
        sdk.sendfinal();
        // Waits until the newest result is final; its content must then be one or more stretches.
        Wait.until("the final text", 5000, () -> results.get(results.size() - 1).isIsfinal());
        ASR_Result last = results.get(results.size() - 1);
        assertTrue(last.getContent(), last.getContent().matches(STRETCH + "(, " + STRETCH + ")*"));
        assertTrue(last.isEndofsection());
        assertFalse(results.get(0).isIsfinal());
        // This model must produce no section callbacks.
        assertTrue(sections.isEmpty());

        sdk.release();
        // release makes the client unavailable at once, but its close event arrives later, hence
        // the wait.
        assertFalse(((ASRSDKAbstract) sdk).isAvailable());
        Wait.until("closed", 5000, () -> events.contains("close 1000"));
        // Exactly these two events must occur, with no error or recovering in between.
        assertEquals("[opened, close 1000]", events.toString());
        assertEquals(ASRSDKInterface.STATE_FINISH, sdk.getStatue());
    }

    /** ASRSDK1 on the transcription stand-in: its release ends the session with that socket's own close alone. */
    @Test
    public void transcriptionReleaseIsNoBreak() {
        initSdk();
        StandIns.transcribe();
        // The anonymous subclass gives this test its own client instead of a shared instance.
        ASRSDK1 sdk = new ASRSDK1() {
        };
        List<String> events = listen(sdk::setStatueResponse);
        // No start callback is passed, so readiness is detected by polling getStatue.
        sdk.start(new ASRConfig(VPRCSDK.getInstance(), ASRSDKInterface.MODEL_ASR_POWER, 16000), null);
        Wait.until("started", 10000, () -> sdk.getStatue() == ASRSDKInterface.STATE_NORMAL);
        sdk.release();
        Wait.until("closed", 5000, () -> events.contains("close 1000"));
        assertEquals("[opened, close 1000]", events.toString());
        assertEquals(ASRSDKInterface.STATE_FINISH, sdk.getStatue());
    }

    /** ASRSDK_ConVoice streams to /api/app/asr/minivoice, whose utterances come back as sections. */
    @Test
    public void conVoiceGetsSections() {
        initSdk();
        ASRSDKInterface sdk = ASRSDK_ConVoice.getInstance();
        List<ASR_Result> sections = new CopyOnWriteArrayList<>();
        sdk.setHandleMessageCallback(collect(new ArrayList<>(), sections, sdk.onlyRealTime()));
        sdk.start(new ASRConfig(VPRCSDK.getInstance(), ASRSDKInterface.MODEL_ASR_NUMBER, Audio.RATE), null);
        Wait.until("started", 10000, () -> sdk.getStatue() == ASRSDKInterface.STATE_NORMAL);
        // 500 ms of silence, 150 ms of tone, then 800 ms of silence. The section is expected at
        // about 0.5 s to 1.2 s, within 0.05.
        sdk.send(Audio.pcm(Audio.concat(Audio.silence(500), Audio.voice(150, 0.6, 700), Audio.silence(800))));
        Wait.until("a section", 5000, () -> !sections.isEmpty());
        ASR_Result section = sections.get(0);
        assertEquals(ASR_Result.RESULT_SECTION, section.getType());
        assertEquals(0.5, section.getStart_time(), 0.05);
        assertEquals(1.2, section.getEnd_time(), 0.05);
        // A single section's content holds two stretches.
        assertTrue(section.getContent(), section.getContent().matches(STRETCH + ", " + STRETCH));
        // No speaker info is attached to sections on this path.
        assertNull(section.getVpr_info());
        sdk.release();
    }

    /** A start without a token fails at once and opens nothing; a token the cloud refuses fails its handshake. */
    @Test
    public void startFailures() {
        StandIns.cloud();
        Object[] answers = new Object[3];
        ASRSDK sdk = new ASRSDK() {
        };
        ASRSDK1 sdk1 = new ASRSDK1() {
        };
        // With a null token, ASRSDK answers through the string argument, so the first slot keeps s
        // rather than e.
        sdk.start(config("http://localhost:18080", null, false), (s, e) -> answers[0] = s);
        // An empty token on ASRSDK1 answers through the error argument, which the test expects to
        // be a NullPointerException.
        sdk1.start(config("http://localhost:18080", "", false), (s, e) -> answers[1] = e);
        Wait.until("no-token answers", 2000, () -> answers[0] != null && answers[1] != null);
        assertEquals("appid or access_token is null", answers[0]);
        assertTrue(answers[1] instanceof NullPointerException);
        // Neither client leaves STATE_UNINIT, because nothing was opened.
        assertEquals(ASRSDKInterface.STATE_UNINIT, sdk.getStatue());
        assertEquals(ASRSDKInterface.STATE_UNINIT, sdk1.getStatue());

        List<String> events = listen(sdk::setStatueResponse);
        sdk.start(config("http://localhost:18080", "not-a-token", false), (s, e) -> answers[2] = e);
        Wait.until("refused", 10000, () -> answers[2] != null);
        // The refused token comes back as the cloud's error id "500002".
        assertEquals("500002", ((MThrowable) answers[2]).getErrmsgid());
        assertFalse(events.contains("opened"));
        // The failed handshake still ends with a close reported as -999 from the remote side, and
        // the state becomes STATE_ERROR.
        Wait.until("closed", 5000, () -> events.contains("close -999 remote"));
        assertEquals(ASRSDKInterface.STATE_ERROR, sdk.getStatue());
    }

    /** The handshake reply starts a 4-byte heartbeat every 3 s; send() frames the audio behind head() and stops it. */
    @Test
    public void heartbeatAndFrames() throws Exception {
        Probe probe = Probe.open();
        ASRSDK sdk = new ASRSDK() {
        };
        // Probe accepts any token and answers every text message with {"flag":true}; that reply is
        // what lets the start complete.
        sdk.start(config("http://localhost:" + probe.getPort(), "token", false), null);
        Wait.until("started", 5000, () -> sdk.getStatue() == ASRSDKInterface.STATE_NORMAL);
        // Within 4 s exactly one 4-byte frame must arrive, and its bytes are "VPRC".
        Wait.until("a heartbeat", 4000, () -> probe.count(4) == 1);
        assertArrayEquals("VPRC".getBytes(), probe.frames.get(0));

        // After one audio frame no new heartbeat arrives within 3.5 s, even though more than one 3
        // s period passes.
        sdk.send(new byte[640]);
        Thread.sleep(3500);
        assertEquals(1, probe.count(4));
        sdk.sendfinal();
        Wait.until("two frames", 2000, () -> probe.frames.size() == 3);
        byte[] frame = probe.frames.get(1);
        // 640 audio bytes behind a 32-byte head give 672.
        assertEquals(672, frame.length);
        assertArrayEquals(ASRSDK.head(false, 640), Arrays.copyOf(frame, 32));
        // The little-endian 16-bit value in bytes 12-13 must be 656, which is 640 + 16.
        assertEquals(656, (frame[12] & 0xff) | (frame[13] & 0xff) << 8);
        byte[] last = probe.frames.get(2);
        // The final frame is a bare 32-byte head with length 0 and the final flag, equal to what
        // ASRSDK1.head builds. Bytes 11 and 24 are 1.
        assertArrayEquals(ASRSDK1.head(true, 0), last);
        assertEquals(1, last[11]);
        assertEquals(1, last[24]);
        sdk.release();
        probe.stop();
    }

    /** Without restart a second start opens a new socket and answers; async audio and the final frame keep their order. */
    @Test
    public void secondStartAndAsyncOrder() throws Exception {
        Probe probe = Probe.open();
        ASRSDK sdk = new ASRSDK() {
        };
        List<String> events = listen(sdk::setStatueResponse);
        List<Throwable> starts = new CopyOnWriteArrayList<>();
        ASRConfig config = config("http://localhost:" + probe.getPort(), "token", false);
        sdk.start(config, (s, e) -> starts.add(e));
        Wait.until("started", 5000, () -> starts.size() == 1);
        // A second start on a running client, without the restart flag, must open a new socket and
        // answer with a null error.
        sdk.start(config, (s, e) -> starts.add(e));
        Wait.until("started again", 5000, () -> starts.size() == 2);
        assertNull(starts.get(1));
        assertEquals(2, probe.opened);
        assertEquals(ASRSDKInterface.STATE_NORMAL, sdk.getStatue());
        // No close reporting -999 may appear for the first socket.
        assertFalse(events.toString(), events.contains("close -999 remote"));

        // 100 one-byte frames (33 bytes with the head) are sent, then the final frame (32 bytes).
        for (int i = 0; i < 100; i++) {
            sdk.sendAsync(new byte[]{(byte) i});
        }
        sdk.sendfinalAsync();
        Wait.until("the frames", 5000, () -> probe.count(33) == 100 && probe.count(32) == 1);
        int next = 0;
        // Each payload byte must equal the next index, and the 32-byte final frame may appear only
        // after all 100. 4-byte heartbeats are ignored.
        for (byte[] frame : probe.frames) {
            if (frame.length == 33) {
                assertEquals(next++, frame[32]);
            } else if (frame.length == 32) {
                assertEquals(100, next);
            }
        }
        sdk.release();
        probe.stop();
    }

    /** A dropped connection reconnects with isRestart (onRecovering, started again); without it onClose -999, STATE_ERROR. */
    @Test
    public void droppedConnection() throws Exception {
        Probe probe = Probe.open();
        String url = "http://localhost:" + probe.getPort();
        ASRSDK restarting = new ASRSDK() {
        };
        List<String> events = listen(restarting::setStatueResponse);
        List<Throwable> starts = new CopyOnWriteArrayList<>();
        restarting.start(config(url, "token", true), (s, e) -> starts.add(e));
        Wait.until("started", 5000, () -> starts.size() == 1);
        // Probe closes the connection normally. The restarting client must report onRecovering and
        // be in STATE_RESTARTING.
        probe.dropAll();
        Wait.until("recovering", 3000, () -> events.contains("recovering"));
        assertEquals(ASRSDKInterface.STATE_RESTARTING, restarting.getStatue());
        // The reconnect ends with a second start callback that has no error; Probe counts two
        // opens.
        Wait.until("started again", 8000, () -> starts.size() == 2);
        assertNull(starts.get(1));
        assertEquals(ASRSDKInterface.STATE_NORMAL, restarting.getStatue());
        assertEquals(2, probe.opened);
        restarting.release();

        ASRSDK plain = new ASRSDK() {
        };
        List<String> plainEvents = listen(plain::setStatueResponse);
        plain.start(config(url, "token", false), null);
        Wait.until("started", 5000, () -> plain.getStatue() == ASRSDKInterface.STATE_NORMAL);
        probe.dropAll();
        // Without restart, the remote close 1000 is followed by a -999 close, and the state
        // becomes STATE_ERROR.
        Wait.until("closed", 3000, () -> plainEvents.contains("close -999 remote"));
        assertTrue(plainEvents.contains("close 1000 remote"));
        assertEquals(ASRSDKInterface.STATE_ERROR, plain.getStatue());
        // The pause gives any late reconnect time to appear. None may, so opens stay at 3: two
        // from the first client plus this one.
        Thread.sleep(300);
        assertFalse(plainEvents.contains("recovering"));
        assertEquals(3, probe.opened);
        probe.stop();
    }

    /** DefaultHandlerMessage, _JR and 1 on realtime packets: split, offset splice, final and section ends. */
    @Test
    public void decodersOnRealtimePackets() {
        List<ASR_Result> results = new ArrayList<>();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A stray byte comes before the first packet, and a packet cut 2 bytes short comes at the
        // end; neither may yield a result.
        stream.write(7);
        // Offset 6 splices "there" after "hello " to give "hello there". After the final "done",
        // offset 2 does not splice, and the result is just "next". The empty-body packet yields
        // nothing, so 5 packets give 4 results.
        write(stream, packet(0x0a, 0, 0, 0, "hello world"), packet(0x0a, 0, 0, 6, "there"), packet(0x0a, 1, 1, 0, "done"),
                packet(0x0a, 0, 0, 2, "next"), packet(0x0a, 0, 0, 0, ""));
        byte[] cut = packet(0x0a, 0, 0, 0, "cut off");
        stream.write(cut, 0, cut.length - 2);
        collect(results, null, false).onMessage(ByteBuffer.wrap(stream.toByteArray()));
        Wait.until("posted", 1000, () -> results.size() == 4);
        List<String> texts = new ArrayList<>();
        for (ASR_Result r : results) {
            texts.add(r.getContent() + (r.isIsfinal() ? "|final" : "") + (r.isEndofsection() ? "|end" : ""));
        }
        assertEquals(Arrays.asList("hello world", "hello there", "done|final|end", "next"), texts);

        List<String> jr = new ArrayList<>();
        stream.reset();
        // Expected for _JR: "c" at offset 1 splices into "ab" even though end-of-section was set,
        // giving "ac". After that final result, "d" at offset 1 stands alone.
        write(stream, packet(0x0a, 0, 1, 0, "ab"), packet(0x0a, 1, 0, 1, "c"), packet(0x0a, 0, 0, 1, "d"));
        new DefaultHandlerMessage_JR((text, isFinal, e) -> jr.add(text + isFinal)).onMessage(ByteBuffer.wrap(stream.toByteArray()));
        Wait.until("posted", 1000, () -> jr.size() == 3);
        assertEquals(Arrays.asList("abfalse", "actrue", "dfalse"), jr);

        List<String> one = new ArrayList<>();
        DefaultHandlerMessage1 handler1 = collect1(one, true);
        // The sampleRate message yields a result without alternatives, noted "none". The JSON
        // results carry a transcript and a final flag, and a binary CRPV packet is read as well.
        handler1.onMessage("{\"sampleRate\":16000}");
        handler1.onMessage("{\"isFinal_\":false,\"alternatives_\":[{\"transcript_\":\"ab\"}]}");
        handler1.onMessage("{\"isFinal_\":true,\"alternatives_\":[{\"transcript_\":\"abc\"}]}");
        handler1.onMessage(ByteBuffer.wrap(packet(0x0a, 1, 1, 0, "x")));
        Wait.until("posted", 1000, () -> one.size() == 4);
        assertEquals(Arrays.asList("none", "abfalse", "abctrue", "xtrue"), one);
    }

    /** Section packets: entries with empty content are skipped, user_info becomes the speaker; onlyRealTime reads them as text. */
    @Test
    public void decodersOnSectionPackets() {
        // The single quotes are turned into double quotes, which keeps the JSON readable here.
        String body = ("{'section':[{'content':'','start_time':0,'stop_time':1,'user_info':null},{'content':'0.50-1.20s 150Hz',"
                + "'start_time':0.5,'stop_time':1.2,'user_info':{'client_name':'li','clientid':'7','create_time':'2024','threshold':0.8,'value':0.91}}]}")
                .replace('\'', '"');
        // Type 0, with the final and end flags set, marks this as a section packet, unlike the
        // 0x0a packets of the realtime tests.
        ByteBuffer packet = ByteBuffer.wrap(packet(0, 1, 1, 0, body));
        List<ASR_Result> sections = new ArrayList<>();
        List<ASR_Result> realtime = new ArrayList<>();
        // The same packet goes through collectors with onlyRealTime false and then true. It
        // appears once as a section, and once as realtime text holding the raw body.
        collect(realtime, sections, false).onMessage(packet);
        collect(realtime, sections, true).onMessage(packet);
        List<String> sections1 = new ArrayList<>();
        // The entry with empty content is skipped, so only the second entry reaches the section
        // callback.
        collect1(sections1, false).onMessage(packet);
        Wait.until("posted", 1000, () -> sections.size() == 1 && realtime.size() == 1 && sections1.size() == 1);
        ASR_Result section = sections.get(0);
        assertEquals("0.50-1.20s 150Hz", section.getContent());
        assertEquals(1.2, section.getEnd_time(), 1e-9);
        assertTrue(section.isEndofsection());
        assertEquals("li", section.getVpr_info().getClient_name());
        assertEquals(0.91, section.getVpr_info().getValue(), 1e-9);
        assertEquals(body, realtime.get(0).getContent());
        assertEquals("section 0.50-1.20s 150Hz", sections1.get(0));
    }

    /** dealTextView replaces the open last line, ends a line on isLastLine, and reads a CRPV packet put in text. */
    @Test
    public void dealTextViewLines() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // Each non-final call overwrites the open last line. isLastLine true closes it, so "x"
        // starts a new line.
        ASRSDK.dealTextView(view, "ab", false);
        ASRSDK.dealTextView(view, "abc", false);
        ASRSDK.dealTextView(view, "abcd", true);
        ASRSDK.dealTextView(view, "x", false);
        assertEquals("abcd\nx", view.getText().toString());
        // ISO-8859-1 maps each byte to one char, so the packet survives inside the String. The
        // text before the CRPV head is dropped, and the final result ends its line.
        ASRSDK.dealTextView(view, "noise" + new String(packet(0x0a, 1, 1, 0, "hello"), StandardCharsets.ISO_8859_1), false);
        assertEquals("abcd\nhello\n", view.getText().toString());
    }

    /** Test.main runs against the stand-in and prints its outcome. */
    @Test
    public void testMainPrintsOutcome() throws Exception {
        initSdk();
        // System.out is swapped to capture the output and restored in finally even if the wait
        // fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // main runs on its own thread so the wait can time out instead of hanging the test.
            Thread main = new Thread(() -> com.lansalia.asrsdk.Test.main(new String[0]));
            main.start();
            Wait.until("Test.main", 15000, () -> !main.isAlive());
        } finally {
            System.setOut(out);
        }
        // Passes when the printed output contains the expected success line.
        assertTrue(printed.toString("UTF-8").contains("打开成功,当前状态true"));
    }

    private static void initSdk() {
        StandIns.cloud();
        Application app = RuntimeEnvironment.getApplication();
        Object[] answer = new Object[1];
        // The callback stores either the result or the error, so a failed assert shows which one
        // came back.
        VPRCSDK.getInstance().init(app, BaseActivity.getConfig(app), (result, e) -> answer[0] = e == null ? result : e);
        Wait.until("VPRCSDK.init", 10000, () -> answer[0] != null);
        assertEquals("true", answer[0]);
    }

    private static ASRConfig config(String url, String token, boolean restart) {
        // Builds a config for a given server, token and restart flag, with every other argument
        // fixed.
        return new ASRConfig(url, "vai-demo-app", token, 16000, ASRSDKInterface.MODEL_ASR_POWER, null, null, false, restart);
    }

    private static DefaultHandlerMessage collect(List<ASR_Result> realtime, List<ASR_Result> sections, boolean onlyRealTime) {
        return new DefaultHandlerMessage(new DefaultHandlerMessageCallback() {
            public void onRealTime(ASR_Result result) {
                realtime.add(result);
            }

            public void onSection(List<ASR_Result> list) {
                sections.addAll(list);
            }
        }, onlyRealTime);
    }

    /** DefaultHandlerMessage1 noting each realtime transcript with its final flag, and each section's first content. */
    private static DefaultHandlerMessage1 collect1(List<String> notes, boolean onlyRealTime) {
        return new DefaultHandlerMessage1(new DefaultHandlerMessageCallback1() {
            public void onRealTime(ASR_Result1 r) {
                // Notes "none" when alternatives is null, otherwise the first transcript followed
                // by the final flag, for example "abfalse".
                notes.add(r.getAlternatives_() == null ? "none" : r.getAlternatives_().get(0).getTranscript_() + r.getFinal_());
            }

            public void onSection(List<ASR_Result> list) {
                notes.add("section " + list.get(0).getContent());
            }
        }, onlyRealTime);
    }

    private static List<String> listen(Consumer<StatueResponse> sdk) {
        List<String> events = new CopyOnWriteArrayList<>();
        // Events are recorded as strings so a test can compare the whole sequence, for example
        // "[opened, close 1000]"; remote closes get the suffix " remote".
        sdk.accept(new StatueResponse() {
            public void onOpened() {
                events.add("opened");
            }

            public void onError(Exception ex) {
                events.add("error");
            }

            public void onClose(int code, String reason, boolean remote) {
                events.add("close " + code + (remote ? " remote" : ""));
            }

            public void onRecovering() {
                events.add("recovering");
            }
        });
        return events;
    }

    /** A CRPV answer packet: 43-byte head (offset at 18, body length at 22, final 26, end 27, type 28), then the body. */
    static byte[] packet(int type, int isFinal, int endOfSection, int offset, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The packet is the 43-byte head plus the body, little-endian so the ints at 18 and 22 are
        // written low byte first. For example, "hello" gives 48 bytes.
        ByteBuffer packet = ByteBuffer.allocate(43 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The relative put of "CRPV" moves the position to 4, and the absolute putInt calls leave
        // it there.
        packet.put("CRPV".getBytes()).putInt(18, offset).putInt(22, body.length);
        // position(43) skips the rest of the head, which stays zero, before the body is appended.
        packet.put(26, (byte) isFinal).put(27, (byte) endOfSection).put(28, (byte) type).position(43);
        return packet.put(body).array();
    }

    private static void write(ByteArrayOutputStream stream, byte[]... parts) {
        for (byte[] part : parts) {
            stream.write(part, 0, part.length);
        }
    }

    /** A websocket server on a free port that accepts any handshake and keeps the binary frames it gets. */
    static class Probe extends WebSocketServer {
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        volatile int opened;
        volatile boolean started;

        Probe() {
            // Port 0 lets the OS pick a free port, which the tests read with getPort.
            super(new InetSocketAddress("localhost", 0));
        }

        static Probe open() {
            Probe probe = new Probe();
            probe.start();
            // start() returns before the server listens, so this waits for onStart to set started.
            Wait.until("probe", 5000, () -> probe.started);
            return probe;
        }

        /**
         * Frames are told apart by length alone: 4 for a heartbeat, 32 for a bare head, and 32
         * plus the payload otherwise.
         */
        int count(int length) {
            int n = 0;
            for (byte[] frame : frames) {
                n += frame.length == length ? 1 : 0;
            }
            return n;
        }

        void dropAll() {
            for (WebSocket connection : getConnections()) {
                // The close comes from the server side with code 1000, which clients report as a
                // remote close 1000.
                connection.close(CloseFrame.NORMAL, "dropped");
            }
        }

        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            // Incremented on the server thread; volatile lets the test thread see the new count.
            opened++;
        }

        public void onMessage(WebSocket connection, String message) {
            // Any text message, including the start handshake, is answered with flag true.
            connection.send("{\"flag\":true}");
        }

        public void onMessage(WebSocket connection, ByteBuffer message) {
            // Only position to limit of the backing array is copied, so each stored frame has the
            // message's exact length.
            frames.add(Arrays.copyOfRange(message.array(), message.position(), message.limit()));
        }

        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        }

        public void onError(WebSocket connection, Exception ex) {
        }

        public void onStart() {
            started = true;
        }
    }
}
