/*
 * Stand-in, not the real transcription server: what ASRSDK1 reaches at
 * ws://asr.aicloud.voiceaitech.com:48888/transcribe (stubs/hosts points that name at this machine,
 * given to the JVM as -Djdk.net.hosts.file). The client sends its JSON config first
 * {sampleRate, addPunctuation, needTimeinfo, convertNumbers, pauseTime, liveRecordingScene, modelName},
 * answered with {"sampleRate":..,"modelName":..}; then binary frames (32-byte CRPV head + 16-bit PCM,
 * 4 bytes "VPRC" as heartbeat), answered with JSON results in the shape ASR_Result1 reads:
 * {"isFinal_","resultEndTime_":{"seconds_","nanos_"},"alternatives_":[{"transcript_"}]}, partial while
 * audio comes and final at each utterance's end. The transcript is AsrTranscript's plain description of
 * the voiced stretches received (no speech recogniser is served here).
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.BindException;

import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

public class TranscribeServer extends NanoWSD {
    public static final int PORT = 48888;
    public static final String PATH = "/transcribe";
    /** Idle limit of a connection; the client's heartbeat comes every 3 s. */
    static final int READ_TIMEOUT = 30000;
    private static TranscribeServer local;

    public TranscribeServer(int port) {
        super(port);
    }

    /** Starts the server on 48888 once; a port already in use means it is already running. */
    public static synchronized void startLocal() {
        if (local != null) {
            return;
        }
        TranscribeServer server = new TranscribeServer(PORT);
        try {
            server.start(READ_TIMEOUT, true);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException("transcription stand-in failed to start on " + PORT, e);
        }
        local = server;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Session(handshake);
    }

    static class Session extends AsrTranscript.Socket {
        private AsrTranscript transcript;

        Session(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            if (!PATH.equals(getHandshakeRequest().getUri())) {
                closeWith(WebSocketFrame.CloseCode.PolicyViolation, "unknown path " + getHandshakeRequest().getUri());
            }
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            if (message.getOpCode() == WebSocketFrame.OpCode.Text && transcript == null) {
                JsonObject config;
                try {
                    config = JsonParser.parseString(message.getTextPayload()).getAsJsonObject();
                } catch (RuntimeException e) {
                    closeWith(WebSocketFrame.CloseCode.InvalidFramePayloadData, "the config is not a JSON object");
                    return;
                }
                int sampleRate = config.has("sampleRate") ? config.get("sampleRate").getAsInt() : 16000;
                transcript = new AsrTranscript(sampleRate, this);
                JsonObject answer = new JsonObject();
                answer.addProperty("sampleRate", sampleRate);
                if (config.has("modelName")) {
                    answer.add("modelName", config.get("modelName"));
                }
                sendText(answer.toString());
            } else if (message.getOpCode() == WebSocketFrame.OpCode.Binary && transcript != null) {
                transcript.onFrame(message.getBinaryPayload());
            }
        }

        @Override
        public void partial(String text, double endSeconds) {
            sendText(result(text, false, endSeconds));
        }

        @Override
        public void section(String text, double startSeconds, double stopSeconds) {
            sendText(result(text, true, stopSeconds));
        }

        private static String result(String text, boolean isFinal, double endSeconds) {
            JsonObject alternative = new JsonObject();
            alternative.addProperty("transcript_", text);
            JsonArray alternatives = new JsonArray();
            alternatives.add(alternative);
            JsonObject endTime = new JsonObject();
            endTime.addProperty("seconds_", (int) endSeconds);
            endTime.addProperty("nanos_", (int) Math.round((endSeconds - (int) endSeconds) * 1e9));
            JsonObject result = new JsonObject();
            result.addProperty("isFinal_", isFinal);
            result.add("resultEndTime_", endTime);
            result.add("alternatives_", alternatives);
            return result.toString();
        }

        private void sendText(String text) {
            try {
                send(text);
            } catch (IOException e) {
                closeWith(WebSocketFrame.CloseCode.AbnormalClosure, e.getMessage());
            }
        }
    }
}
