/*
 * Stand-in, not the real cloud: the two speech-to-text websockets of the voiceprint cloud, served by
 * CloudServer on its own port. /api/app/asr/streaming is ASRSDK's, /api/app/asr/minivoice is
 * ASRSDK_ConVoice's. The client first sends a JSON handshake {appid, access_token, clientid,
 * sample_rate, model_type, vpr_model_type, group_name}; the access token must be one CloudServer gave
 * at login, answered {"flag":true}, else {"flag":false,"error":{"errmsgid":"500002","hint":...}} and
 * the socket is closed. Then come binary frames (32-byte CRPV head + 16-bit PCM, the head alone with
 * its end flags set as the final frame, 4 bytes "VPRC" as heartbeat), answered with CRPV packets of a
 * 43-byte head and a UTF-8 body. The text is AsrTranscript's plain description of the voiced stretches
 * received (no speech recogniser is served here): realtime packets (type 0x0a) with the open
 * utterance's text while audio comes; at each utterance's end, on /streaming a realtime packet with the
 * final and end-of-section flags, on /minivoice a section packet (type 0) holding
 * {"section":[{"content","start_time","stop_time","user_info":null}]}.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

public class AsrSockets {
    public static final String STREAMING = "/api/app/asr/streaming", MINIVOICE = "/api/app/asr/minivoice";
    static final byte TYPE_SECTION = 0x00, TYPE_REALTIME = 0x0a;

    public static NanoWSD.WebSocket open(NanoHTTPD.IHTTPSession handshake, CloudServer server) {
        String path = handshake.getUri();
        boolean sections = MINIVOICE.equals(path);
        if (!sections && !STREAMING.equals(path)) {
            return new Session(handshake, null, false);
        }
        return new Session(handshake, server, sections);
    }

    /**
     * One CRPV answer packet. Head, little-endian: 0..3 "CRPV", 4..7 version 1, 8 sequence id 1,
     * 9..10 message type 0 2, 11 final flag, 12..15 length of what follows byte 15, 16..17 zero,
     * 18..21 offset into the realtime text kept so far, 22..25 body length, 26 final, 27 end of
     * section, 28 result type, 29..42 zero (34 speaker result type). Then the body.
     */
    static byte[] packet(byte type, boolean isFinal, boolean endOfSection, int offset, byte[] body) {
        byte[] packet = new byte[43 + body.length];
        packet[0] = 'C';
        packet[1] = 'R';
        packet[2] = 'P';
        packet[3] = 'V';
        packet[4] = 1;
        packet[8] = 1;
        packet[10] = 2;
        packet[11] = (byte) (isFinal ? 1 : 0);
        putInt(packet, 12, 27 + body.length);
        putInt(packet, 18, offset);
        putInt(packet, 22, body.length);
        packet[26] = (byte) (isFinal ? 1 : 0);
        packet[27] = (byte) (endOfSection ? 1 : 0);
        packet[28] = type;
        System.arraycopy(body, 0, packet, 43, body.length);
        return packet;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }

    static class Session extends AsrTranscript.Socket {
        private final CloudServer server;
        private final boolean sections;
        private AsrTranscript transcript;

        Session(NanoHTTPD.IHTTPSession handshake, CloudServer server, boolean sections) {
            super(handshake);
            this.server = server;
            this.sections = sections;
        }

        @Override
        protected void onOpen() {
            if (server == null) {
                closeWith(WebSocketFrame.CloseCode.PolicyViolation, "unknown path " + getHandshakeRequest().getUri());
            }
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            try {
                if (message.getOpCode() == WebSocketFrame.OpCode.Text) {
                    if (transcript == null) {
                        handshake(message.getTextPayload());
                    }
                } else if (message.getOpCode() == WebSocketFrame.OpCode.Binary && transcript != null) {
                    transcript.onFrame(message.getBinaryPayload());
                }
            } catch (IOException e) {
                closeWith(WebSocketFrame.CloseCode.InternalServerError, e.getMessage());
            }
        }

        private void handshake(String text) throws IOException {
            JsonObject request;
            try {
                request = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                refuse("500008", "the handshake is not a JSON object");
                return;
            }
            String token = request.has("access_token") ? request.get("access_token").getAsString() : null;
            if (token == null || !server.isValidToken(token)) {
                refuse("500002", "access token invalid");
                return;
            }
            int sampleRate = request.has("sample_rate") ? request.get("sample_rate").getAsInt() : 16000;
            transcript = new AsrTranscript(sampleRate, this);
            JsonObject answer = new JsonObject();
            answer.addProperty("flag", true);
            send(answer.toString());
        }

        private void refuse(String errmsgid, String hint) throws IOException {
            JsonObject error = new JsonObject();
            error.addProperty("errmsgid", errmsgid);
            error.addProperty("hint", hint);
            JsonObject answer = new JsonObject();
            answer.addProperty("flag", false);
            answer.add("error", error);
            send(answer.toString());
            closeWith(WebSocketFrame.CloseCode.PolicyViolation, hint);
        }

        @Override
        public void partial(String text, double endSeconds) {
            sendPacket(packet(TYPE_REALTIME, false, false, 0, text.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void section(String text, double startSeconds, double stopSeconds) {
            if (!sections) {
                sendPacket(packet(TYPE_REALTIME, true, true, 0, text.getBytes(StandardCharsets.UTF_8)));
                return;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("content", text);
            entry.addProperty("start_time", startSeconds);
            entry.addProperty("stop_time", stopSeconds);
            entry.add("user_info", JsonNull.INSTANCE);
            JsonArray list = new JsonArray();
            list.add(entry);
            JsonObject body = new JsonObject();
            body.add("section", list);
            sendPacket(packet(TYPE_SECTION, true, true, 0, body.toString().getBytes(StandardCharsets.UTF_8)));
        }

        private void sendPacket(byte[] packet) {
            try {
                send(packet);
            } catch (IOException e) {
                closeWith(WebSocketFrame.CloseCode.AbnormalClosure, e.getMessage());
            }
        }
    }
}
