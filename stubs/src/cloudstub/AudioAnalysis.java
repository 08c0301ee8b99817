/*
 * Stand-in, not the real cloud: the plain audio analysis of the voiceprint cloud stand-in
 * (CloudServer) and of its speech-to-text websockets. 16-bit mono PCM, optionally in a WAV file.
 * - Voice activity by energy: 20 ms frames, voiced when the frame's RMS is above
 *   max(3 x noise floor (10th percentile), 5 % of the loudest frame, 30); gaps up to 40 ms are
 *   bridged, stretches under 60 ms dropped. Gives voice length, signal and noise energy (dB of the
 *   mean square) and SNR.
 * - Pitch by normalised autocorrelation over 40 ms frames (60..400 Hz); gender from pitch:
 *   gender = 1 / (1 + e^(-(pitch - 165) / 15)), so below 165 Hz reads male (< 0.5).
 * - Voiceprint: the long-term spectrum of the voiced frames in 24 mel-spaced bands
 *   (100..7200 Hz, FFT of 32 ms Hann frames), floored 30 dB below the loudest band, log10, minus
 *   its mean (loudness drops out); two voiceprints are compared by cosine (same voice >= 0.8).
 * - Liveness: a live voice changes: 0.5 x min(1, CV of the voiced frames' RMS / 0.4)
 *   + 0.5 x min(1, CV of the frame pitches / 0.015), live from 0.6; a steady tone scores near 0.
 * - Read texts: random 8-digit strings (number models) or phrases picked from a small list.
 * - Read-text check (no speech recogniser is served here): the spoken text is taken to match the
 *   read text when the number of voiced stretches is between a third of and twice the number of
 *   read units (digits, letters of a word count as one word, each CJK character one unit).
 */
package cloudstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AudioAnalysis {
    public static final int BANDS = 24;
    public static final double VOICEPRINT_THRESHOLD = 0.8;
    public static final double LIVENESS_THRESHOLD = 0.6;
    public static final double GENDER_PITCH = 165;

    /**
     * 16-bit little-endian samples; a RIFF (WAV) header of 44 bytes is dropped.
     */
    public static short[] toSamples(byte[] wavOrPcm) {
        int start = isWav(wavOrPcm) ? 44 : 0;
        int count = Math.max(0, (wavOrPcm.length - start) / 2);
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) ((wavOrPcm[start + 2 * i] & 0xff) | (wavOrPcm[start + 2 * i + 1] << 8));
        }
        return samples;
    }

    public static boolean isWav(byte[] data) {
        return data.length >= 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
    }

    /**
     * The sample rate in a WAV header, else fallback.
     */
    public static int sampleRate(byte[] data, int fallback) {
        if (!isWav(data)) {
            return fallback;
        }
        int rate = (data[24] & 0xff) | (data[25] & 0xff) << 8 | (data[26] & 0xff) << 16 | (data[27] & 0xff) << 24;
        return rate > 0 ? rate : fallback;
    }

    private static double[] frameRms(short[] samples, int frame) {
        double[] rms = new double[samples.length / frame];
        for (int f = 0; f < rms.length; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) {
                sum += (double) samples[i] * samples[i];
            }
            rms[f] = Math.sqrt(sum / frame);
        }
        return rms;
    }

    private static double threshold(double[] rms) {
        if (rms.length == 0) {
            return Double.MAX_VALUE;
        }
        double[] sorted = rms.clone();
        Arrays.sort(sorted);
        double noise = sorted[sorted.length / 10];
        return Math.max(Math.max(3 * noise, 0.05 * sorted[sorted.length - 1]), 30);
    }

    /**
     * The voiced stretches, {startSample, endSample} each.
     */
    public static List<int[]> voicedSegments(short[] samples, int sampleRate) {
        int frame = Math.max(1, sampleRate / 50);
        double[] rms = frameRms(samples, frame);
        double threshold = threshold(rms);
        List<int[]> frames = new ArrayList<>();
        int start = -1;
        int gap = 0;
        for (int f = 0; f <= rms.length; f++) {
            boolean voiced = f < rms.length && rms[f] > threshold;
            if (voiced) {
                if (start < 0) {
                    start = f;
                }
                gap = 0;
            } else if (start >= 0 && (++gap > 2 || f == rms.length)) {
                frames.add(new int[]{start, f - gap + 1});
                start = -1;
                gap = 0;
            }
        }
        List<int[]> segments = new ArrayList<>();
        for (int[] stretch : frames) {
            if (stretch[1] - stretch[0] >= 3) {
                segments.add(new int[]{stretch[0] * frame, stretch[1] * frame});
            }
        }
        return segments;
    }

    /**
     * The pitch of each voiced 40 ms frame (hop 10 ms); frames without a clear period are left
     * out.
     */
    public static List<Double> framePitches(short[] samples, int sampleRate) {
        List<Double> pitches = new ArrayList<>();
        int window = sampleRate / 25;
        int hop = sampleRate / 100;
        int minLag = sampleRate / 400;
        int maxLag = sampleRate / 60;
        double threshold = threshold(frameRms(samples, Math.max(1, sampleRate / 50)));
        double[] r = new double[maxLag + 2];
        for (int start = 0; start + window + maxLag + 1 <= samples.length; start += hop) {
            double energy = 0;
            for (int i = start; i < start + window; i++) {
                energy += (double) samples[i] * samples[i];
            }
            if (Math.sqrt(energy / window) <= threshold) {
                continue;
            }
            double best = 0;
            for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
                double cross = 0;
                double shifted = 0;
                for (int i = start; i < start + window; i++) {
                    cross += (double) samples[i] * samples[i + lag];
                    shifted += (double) samples[i + lag] * samples[i + lag];
                }
                r[lag] = shifted == 0 ? 0 : cross / Math.sqrt(energy * shifted);
                if (lag >= minLag && lag <= maxLag) {
                    best = Math.max(best, r[lag]);
                }
            }
            if (best < 0.5) {
                continue;
            }
            // The shortest period close to the best one: multiples of the period score as high.
            for (int lag = minLag; lag <= maxLag; lag++) {
                if (r[lag] >= 0.85 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
                    double denominator = r[lag - 1] - 2 * r[lag] + r[lag + 1];
                    double shift = denominator == 0 ? 0 : 0.5 * (r[lag - 1] - r[lag + 1]) / denominator;
                    pitches.add(sampleRate / (lag + shift));
                    break;
                }
            }
        }
        return pitches;
    }

    /**
     * The median pitch of the voiced frames, 0 when unvoiced.
     */
    public static double pitchHz(short[] samples, int sampleRate) {
        List<Double> pitches = framePitches(samples, sampleRate);
        if (pitches.isEmpty()) {
            return 0;
        }
        double[] sorted = new double[pitches.size()];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = pitches.get(i);
        }
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    /**
     * 0 (male) .. 1 (female) from the pitch; 0.5 at GENDER_PITCH.
     */
    public static double gender(double pitchHz) {
        return 1 / (1 + Math.exp(-(pitchHz - GENDER_PITCH) / 15));
    }

    /**
     * What is measured on one recording.
     */
    public static class Features {
        public double voiceLength;
        public double signalEnergy;
        public double noiseEnergy;
        public double snr;
        public double pitch;
        public double gender;
        public double liveness;
        public int segments;
    }

    public static Features features(short[] samples, int sampleRate) {
        Features features = new Features();
        int frame = Math.max(1, sampleRate / 50);
        List<int[]> segments = voicedSegments(samples, sampleRate);
        boolean[] voiced = voicedMask(segments, samples.length / frame, frame);
        double signal = 0;
        double noise = 0;
        int signalFrames = 0;
        List<Double> voicedRms = new ArrayList<>();
        double[] rms = frameRms(samples, frame);
        for (int f = 0; f < rms.length; f++) {
            if (voiced[f]) {
                signal += rms[f] * rms[f];
                signalFrames++;
                voicedRms.add(rms[f]);
            } else {
                noise += rms[f] * rms[f];
            }
        }
        features.segments = segments.size();
        features.voiceLength = (double) signalFrames * frame / sampleRate;
        features.signalEnergy = 10 * Math.log10(signal / Math.max(1, signalFrames) + 1);
        features.noiseEnergy = 10 * Math.log10(noise / Math.max(1, rms.length - signalFrames) + 1);
        features.snr = features.signalEnergy - features.noiseEnergy;
        List<Double> pitches = framePitches(samples, sampleRate);
        features.pitch = pitchHz(samples, sampleRate);
        features.gender = gender(features.pitch);
        features.liveness = 0.5 * Math.min(1, variation(voicedRms) / 0.4) + 0.5 * Math.min(1, variation(pitches) / 0.015);
        return features;
    }

    private static boolean[] voicedMask(List<int[]> segments, int frames, int frame) {
        boolean[] voiced = new boolean[frames];
        for (int[] segment : segments) {
            for (int f = segment[0] / frame; f < segment[1] / frame && f < frames; f++) {
                voiced[f] = true;
            }
        }
        return voiced;
    }

    /**
     * Standard deviation over mean; 0 for fewer than two values.
     */
    private static double variation(List<Double> values) {
        if (values.size() < 2) {
            return 0;
        }
        double mean = 0;
        for (double value : values) {
            mean += value;
        }
        mean /= values.size();
        double square = 0;
        for (double value : values) {
            square += (value - mean) * (value - mean);
        }
        return mean == 0 ? 0 : Math.sqrt(square / values.size()) / mean;
    }

    /**
     * The band-energy voiceprint of the recording's voiced stretches (onlyVoiced) or of all of
     * it; null when there is nothing to measure.
     */
    public static double[] voiceprint(short[] samples, int sampleRate, boolean onlyVoiced) {
        int size = 1;
        while (size < sampleRate * 32 / 1000) {
            size *= 2;
        }
        double top = Math.min(7200, sampleRate / 2.0);
        double[] edges = new double[BANDS + 1];
        for (int b = 0; b <= BANDS; b++) {
            edges[b] = fromMel(toMel(100) + (toMel(top) - toMel(100)) * b / BANDS);
        }
        List<int[]> segments = onlyVoiced ? voicedSegments(samples, sampleRate) : java.util.Collections.singletonList(new int[]{0, samples.length});
        double[] bands = new double[BANDS];
        int frames = 0;
        double[] re = new double[size];
        double[] im = new double[size];
        for (int[] segment : segments) {
            for (int start = segment[0]; start + size <= segment[1]; start += size / 2) {
                for (int i = 0; i < size; i++) {
                    re[i] = samples[start + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (size - 1)));
                    im[i] = 0;
                }
                fft(re, im);
                for (int k = 1; k < size / 2; k++) {
                    double hz = (double) k * sampleRate / size;
                    for (int b = 0; b < BANDS; b++) {
                        if (hz >= edges[b] && hz < edges[b + 1]) {
                            bands[b] += re[k] * re[k] + im[k] * im[k];
                            break;
                        }
                    }
                }
                frames++;
            }
        }
        if (frames == 0) {
            return null;
        }
        double loudest = 0;
        for (int b = 0; b < BANDS; b++) {
            loudest = Math.max(loudest, bands[b]);
        }
        double mean = 0;
        for (int b = 0; b < BANDS; b++) {
            bands[b] = Math.log10(Math.max(bands[b], loudest / 1000) + 1);
            mean += bands[b] / BANDS;
        }
        for (int b = 0; b < BANDS; b++) {
            bands[b] -= mean;
        }
        return bands;
    }

    public static double cosine(double[] a, double[] b) {
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }

    private static double toMel(double hz) {
        return 2595 * Math.log10(1 + hz / 700);
    }

    private static double fromMel(double mel) {
        return 700 * (Math.pow(10, mel / 2595) - 1);
    }

    /**
     * In-place radix-2 FFT; the length is a power of two.
     */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int length = 2; length <= n; length <<= 1) {
            double angle = -2 * Math.PI / length;
            for (int i = 0; i < n; i += length) {
                for (int k = 0; k < length / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    double xr = re[i + k + length / 2] * wr - im[i + k + length / 2] * wi;
                    double xi = re[i + k + length / 2] * wi + im[i + k + length / 2] * wr;
                    re[i + k + length / 2] = re[i + k] - xr;
                    im[i + k + length / 2] = im[i + k] - xi;
                    re[i + k] += xr;
                    im[i + k] += xi;
                }
            }
        }
    }

    private static final String[] PHRASES_ZH = {"春暖花开", "天气晴朗", "风和日丽", "鸟语花香", "山高水长", "万事如意", "一帆风顺", "心想事成", "马到成功", "笑口常开"};
    private static final String[] PHRASES_EN = {"good morning", "open the door", "blue sky today", "fresh green tea", "quiet river", "bright summer day", "warm cup of milk", "seven small boats"};

    /**
     * count read texts: 8 random digits each for number models (model_number, model_asr_number,
     * model_vpr_number...), else phrases in the language (2 English, otherwise Chinese).
     */
    public static List<String> readTexts(String modelType, int language, int count, Random random) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < Math.max(1, count); i++) {
            if (isNumberModel(modelType)) {
                StringBuilder digits = new StringBuilder();
                for (int d = 0; d < 8; d++) {
                    digits.append(random.nextInt(10));
                }
                texts.add(digits.toString());
            } else {
                String[] phrases = language == 2 ? PHRASES_EN : PHRASES_ZH;
                texts.add(phrases[random.nextInt(phrases.length)]);
            }
        }
        return texts;
    }

    public static boolean isNumberModel(String modelType) {
        return modelType != null && modelType.contains("number");
    }

    /**
     * The plain read-text check: the count of voiced stretches is between a third of and twice
     * the count of read units.
     */
    public static boolean matchesReadText(int voicedStretches, String readText) {
        int units = readUnits(readText);
        return units > 0 && voicedStretches * 3 >= units && voicedStretches <= 2 * units;
    }

    /**
     * Digits and CJK characters count one each, a run of Latin letters one.
     */
    public static int readUnits(String text) {
        int units = 0;
        boolean inWord = false;
        for (char c : text.toCharArray()) {
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (Character.isDigit(c) || (c >= '\u4e00' && c <= '\u9fa5')) {
                units++;
            } else if (letter && !inWord) {
                units++;
            }
            inWord = letter;
        }
        return units;
    }
}
