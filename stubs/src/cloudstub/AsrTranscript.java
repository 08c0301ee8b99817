/*
 * Stand-in, not the real recogniser: the speech-to-text part shared by the two ASR stand-ins
 * (AsrSockets for the cloud's CRPV websockets, TranscribeServer for the transcription server).
 * Speech recognition has no served package here, so the "transcript" of an utterance is a plain
 * description computed from the audio received: each voiced stretch (AudioAnalysis.voicedSegments)
 * with its start and end in seconds from the session start and its pitch (AudioAnalysis.pitchHz),
 * e.g. "0.40-0.70s 182Hz, 0.80-1.10s 181Hz". While audio comes, each 200 ms of new audio gives a
 * partial text of the open utterance that only grows at its end, as a recogniser's does: each
 * stretch's start, then the pitch of each new piece of it, e.g. "0.40s 180Hz/182Hz, 0.80s 181Hz".
 * A pause of 600 ms after voice, or the end of the audio, closes it with a final text.
 */
package cloudstub;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

public class AsrTranscript {
    /** Pause that ends an utterance, and the amount of new audio between two partial texts. */
    static final double PAUSE_SECONDS = 0.6, STEP_SECONDS = 0.2;

    public interface Listener {
        void partial(String text, double endSeconds);

        void section(String text, double startSeconds, double stopSeconds);
    }

    /** The websocket side both stand-in servers share: it closes quietly and ignores pongs and errors. */
    abstract static class Socket extends NanoWSD.WebSocket implements Listener {
        Socket(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        void closeWith(WebSocketFrame.CloseCode code, String reason) {
            try {
                close(code, reason == null ? "" : reason, false);
            } catch (IOException ignored) {
                // already gone
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    private final int sampleRate;
    private final Listener listener;
    private short[] utterance = new short[0];
    /** Sample index, from the session start, of utterance[0]. */
    private long utteranceStart;
    private int analysedLength;
    private String lastPartial;
    /** Sample index, from the session start, of the end of the voice that the partial text holds. */
    private long partialEnd;

    public AsrTranscript(int sampleRate, Listener listener) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 16000;
        this.listener = listener;
    }

    /**
     * Reads a client audio frame: the 32-byte CRPV head (little-endian length at 12..15 = audio
     * length + 16, end flags at 11 and 24) then 16-bit PCM. The 4-byte "VPRC" heartbeat and other
     * frames carry no audio. Returns true when the frame is the final one.
     */
    public boolean onFrame(byte[] frame) {
        if (frame.length < 32 || frame[0] != 'C' || frame[1] != 'R' || frame[2] != 'P' || frame[3] != 'V') {
            return false;
        }
        int length = (frame[12] & 0xff) | (frame[13] & 0xff) << 8 | (frame[14] & 0xff) << 16 | (frame[15] & 0xff) << 24;
        int audio = Math.min(length - 16, frame.length - 32);
        if (audio > 0) {
            add(AudioAnalysis.toSamples(Arrays.copyOfRange(frame, 32, 32 + audio)));
        }
        boolean isFinal = frame[11] == 1 || frame[24] == 1;
        if (isFinal) {
            end();
        }
        return isFinal;
    }

    public void add(short[] samples) {
        short[] all = Arrays.copyOf(utterance, utterance.length + samples.length);
        System.arraycopy(samples, 0, all, utterance.length, samples.length);
        utterance = all;
        if (utterance.length - analysedLength >= STEP_SECONDS * sampleRate) {
            analyse(false);
        }
    }

    /** Closes the open utterance: its final text if it holds voice. */
    public void end() {
        analyse(true);
    }

    private void analyse(boolean atEnd) {
        int from = lastPartial == null ? 0 : analysedLength;
        analysedLength = utterance.length;
        List<int[]> segments = AudioAnalysis.voicedSegments(utterance, sampleRate);
        if (segments.isEmpty()) {
            // Keeps the last pause's worth of silence only, so the buffer stays short between words.
            drop(atEnd ? utterance.length : Math.max(0, utterance.length - (int) (PAUSE_SECONDS * sampleRate)));
            return;
        }
        int lastEnd = segments.get(segments.size() - 1)[1];
        if (atEnd || utterance.length - lastEnd >= PAUSE_SECONDS * sampleRate) {
            listener.section(describe(segments), seconds(segments.get(0)[0]), seconds(lastEnd));
            drop(atEnd ? utterance.length : lastEnd);
        } else {
            String text = grow(segments, from);
            if (text.length() > 0 && !text.equals(lastPartial)) {
                lastPartial = text;
                listener.partial(text, seconds(utterance.length));
            }
        }
    }

    private String describe(List<int[]> segments) {
        StringBuilder text = new StringBuilder();
        for (int[] segment : segments) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(String.format(Locale.ROOT, "%.2f-%.2fs %dHz", seconds(segment[0]), seconds(segment[1]), pitch(segment[0], segment[1])));
        }
        return text.toString();
    }

    /**
     * The partial text so far followed by the voice in utterance[from..]: a stretch that the text
     * does not hold yet adds its start, and each piece of at least 40 ms adds its pitch ("/" between
     * the pieces of one stretch).
     */
    private String grow(List<int[]> segments, int from) {
        StringBuilder text = new StringBuilder(lastPartial == null ? "" : lastPartial);
        for (int[] segment : segments) {
            int start = Math.max(segment[0], from);
            if (segment[1] - start < sampleRate / 25) {
                continue;
            }
            if (text.length() == 0 || utteranceStart + segment[0] > partialEnd) {
                text.append(text.length() > 0 ? ", " : "").append(String.format(Locale.ROOT, "%.2fs ", seconds(segment[0])));
            } else {
                text.append('/');
            }
            text.append(pitch(start, segment[1])).append("Hz");
            partialEnd = utteranceStart + segment[1];
        }
        return text.toString();
    }

    /** The pitch of utterance[start..end], followed by as much silence so that pitchHz's loudness gate (set by the quietest frames) keeps its own frames. */
    private long pitch(int start, int end) {
        short[] alone = new short[2 * (end - start)];
        System.arraycopy(utterance, start, alone, 0, end - start);
        return Math.round(AudioAnalysis.pitchHz(alone, sampleRate));
    }

    private double seconds(int index) {
        return (utteranceStart + index) / (double) sampleRate;
    }

    private void drop(int samples) {
        utterance = Arrays.copyOfRange(utterance, samples, utterance.length);
        utteranceStart += samples;
        analysedLength = utterance.length;
        lastPartial = null;
    }
}
