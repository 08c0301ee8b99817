/*
 * Builds 16-bit mono PCM at 16 kHz in code for the tests. voice, tone and silence make sample
 * arrays, and concat joins them. pcm and wav turn samples into little-endian bytes and a WAV file,
 * and feedMicrophone makes Robolectric's AudioRecord read them. All of it uses the single RATE,
 * both for sample counts (16 per millisecond) and in the WAV header.
 */
package testsupport;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** PCM made in code for the tests: harmonic "voices", tones, silence, WAV bytes, and the microphone feed. */
public class Audio {
    public static final int RATE = 16000;

    /**
     * A voiced signal of pitch f0 whose harmonics fall off by brightness (0..1) per step, spoken as
     * syllables of 300 ms with 100 ms pauses, so it has voiced stretches and a changing envelope.
     */
    public static short[] voice(double f0, double brightness, int ms) {
        // The sample count comes from milliseconds: 3000 ms gives 48000 samples.
        int n = RATE * ms / 1000;
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / RATE;
            // Each syllable cycle is 6400 samples (400 ms); samples 4800 to 6399 stay zero as the
            // pause.
            int inSyllable = i % (RATE * 4 / 10);
            if (inSyllable >= RATE * 3 / 10) continue;
            // Half a sine over the 4800 voiced samples, so each syllable swells from 0 to 1 and
            // back.
            double env = Math.sin(Math.PI * inSyllable / (RATE * 3 / 10.0));
            double v = 0, a = 1;
            // Up to 12 harmonics, all below 8000 Hz, each one brightness times weaker than the one
            // before; at 120 Hz all 12 fit, since 12 × 120 = 1440.
            for (int k = 1; k * f0 < RATE / 2.0 && k <= 12; k++, a *= brightness) {
                // The time shift makes the pitch wobble by 3% at 3 Hz, because its derivative is 1
                // + 0.03·sin(6πt).
                v += a * Math.sin(2 * Math.PI * k * f0 * (t - 0.03 * Math.cos(2 * Math.PI * 3 * t) / (2 * Math.PI * 3)));
            }
            // Dividing by 1/(1-brightness), the sum of the geometric weights, keeps the peak near
            // 9000: with brightness 0.5 the weights sum to under 2.
            s[i] = (short) (9000 * env * v / (1 / (1 - brightness)));
        }
        return s;
    }

    public static short[] tone(double hz, int ms, double amplitude) {
        short[] s = new short[RATE * ms / 1000];
        // The amplitude is the peak sample value; the tests use 8000, well inside the short range.
        for (int i = 0; i < s.length; i++) s[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
        return s;
    }

    public static short[] silence(int ms) {
        return new short[RATE * ms / 1000];
    }

    public static short[] concat(short[]... parts) {
        int n = 0;
        for (short[] p : parts) n += p.length;
        short[] all = new short[n];
        int at = 0;
        for (short[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }
        return all;
    }

    public static byte[] pcm(short[] s) {
        // Two bytes per sample, low byte first.
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        return b;
    }

    public static byte[] wav(short[] s) {
        byte[] data = pcm(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        // The RIFF size counts everything after these 8 bytes, 36 header bytes plus the data: one
        // second is 32000 data bytes, so 32036.
        writeInt(out, 36 + data.length);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        // Format 1 is integer PCM, followed by a single channel.
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, RATE);
        // The byte rate is RATE × 2 bytes = 32000, then a block align of 2 bytes and 16 bits per
        // sample.
        writeInt(out, RATE * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public static File wavFile(File dir, String name, short[] s) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(wav(s));
        }
        return f;
    }

    /**
     * Makes the Robolectric microphone play these samples at their real pace, then silence.
     */
    public static void feedMicrophone(short[] samples) {
        // Both read methods share one position, so byte and short reads continue from each other;
        // past the end they return zeros.
        final int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Here size counts bytes, so n samples fill 2n bytes.
                int n = size / 2;
                pace(n);
                for (int i = 0; i < n; i++) {
                    short v = pos[0] < samples.length ? samples[pos[0]] : 0;
                    pos[0]++;
                    buf[offset + 2 * i] = (byte) v;
                    buf[offset + 2 * i + 1] = (byte) (v >> 8);
                }
                return n * 2;
            }

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Here size counts shorts, one per sample.
                pace(size);
                for (int i = 0; i < size; i++, pos[0]++) {
                    buf[offset + i] = pos[0] < samples.length ? samples[pos[0]] : 0;
                }
                return size;
            }
        });
    }

    private static void pace(int samples) {
        try {
            // Sleeps as long as the samples would take to record, so 1600 samples take 100 ms;
            // integer division means reads under 16 samples do not sleep.
            Thread.sleep(samples * 1000L / RATE);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void writeAscii(ByteArrayOutputStream o, String s) {
        for (char c : s.toCharArray()) o.write(c);
    }

    private static void writeInt(ByteArrayOutputStream o, int v) {
        // Little-endian: the low half goes first.
        writeShort(o, v);
        writeShort(o, v >> 16);
    }

    private static void writeShort(ByteArrayOutputStream o, int v) {
        o.write(v & 0xff);
        o.write((v >> 8) & 0xff);
    }
}
