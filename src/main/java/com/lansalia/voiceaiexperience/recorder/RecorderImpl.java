/*
 * Singleton that keeps control apart from the recording work. startRecorder, stopRecorder and
 * onDestory run synchronized on the caller's thread and only create or flag Take objects. The
 * single-thread executor runs record, openAudioRecord and releaseAudioRecord in the order they
 * were submitted. Each start gets its own Take, so a flag set on an old take can never end a newer
 * one. The AudioRecord is reused across takes and reopened lazily after a queued release.
 */
package com.lansalia.voiceaiexperience.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.lansalia.voiceaiexperience.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records with android.media.AudioRecord (the config's audio source and sample rate, mono,
 * 16-bit) on its own thread, in 20 ms frames. Each frame goes to onRecordFrame and its volume to
 * onVolumeChange; the take is written to a WAV file whose path goes to onRecordEnd. With time
 * control on, a take under the minimum time ends in ERROR_TOO_SHORT, one reaching the maximum is
 * stopped there and ends in ERROR_TOO_LONG, and one whose loudest frame is under the minimum volume
 * ends in ERROR_TOO_SMALL. Takes, the opening and the release of the microphone run one after
 * another on the recording thread; listener calls are posted to the main looper.
 */
public class RecorderImpl extends Recorder {
    private static final String TAG = "RecorderImpl";
    private static final int WAV_HEADER_LENGTH = 44;
    private static RecorderImpl instance;

    private final RecorderConfig config = new RecorderConfig();
    /**
     * With a single thread, a take queued while another is still finishing waits for it, and a
     * release never overlaps a take.
     */
    private final ExecutorService recordThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Recorder");
        thread.setDaemon(true);
        return thread;
    });
    private volatile RecorderListener listener;
    private volatile Context context;
    /**
     * The running take, or null. Set and cleared on the caller's thread only.
     */
    private Take take;
    /**
     * Opened at the first take and kept for the next ones; only the recording thread touches it.
     */
    private AudioRecord audioRecord;

    /**
     * One take: stopped ends it, discarded drops its result, done is set once it has ended.
     */
    private static class Take {
        /**
         * Volatile because the caller's thread writes stopped and discarded while the recording
         * thread and the main looper read them, and done goes the other way.
         */
        volatile boolean stopped;
        volatile boolean discarded;
        volatile boolean done;
    }

    private RecorderImpl() {
    }

    public static synchronized RecorderImpl getInstance(Context context) {
        if (instance == null) {
            instance = new RecorderImpl();
        }
        // The latest context is kept, so files go to the running application's dirs.
        instance.context = context.getApplicationContext();
        return instance;
    }

    @Override
    public synchronized void startRecorder() {
        // stopRecorder clears take, so a new start is accepted at once even while the old take is
        // still finishing; the new take then waits behind it on the recording thread.
        if (take != null && !take.done) {
            return;
        }
        final Take current = new Take();
        take = current;
        recordThread.execute(() -> record(current));
    }

    @Override
    public synchronized void stopRecorder() {
        if (take != null) {
            // Only the flag is set here. record sees it after the current read returns, finishes
            // the file and posts the result itself.
            take.stopped = true;
            take = null;
        }
    }

    @Override
    public void setRecorderListener(RecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public RecorderConfig getRecorderConfig() {
        return config;
    }

    @Override
    public void updataConfig() {
        // The release is queued rather than run here, so it cannot release the microphone in the
        // middle of a take; the next record reopens it with the new config.
        recordThread.execute(this::releaseAudioRecord);
    }

    @Override
    public synchronized void onDestory() {
        if (take != null) {
            // discarded is set before stopped, so when the recording thread sees stopped it
            // already finds discarded set.
            take.discarded = true;
            take.stopped = true;
            take = null;
        }
        recordThread.execute(this::releaseAudioRecord);
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void openAudioRecord() {
        int sampleFreq = config.getSampleFreq();
        int frameBytes = sampleFreq / 50 * 2;
        int minBuffer = AudioRecord.getMinBufferSize(sampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least ten 20 ms frames (6400 bytes at 16000 Hz), or the platform
        // minimum if that is larger.
        audioRecord = new AudioRecord(config.getAudioSource(), sampleFreq, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, frameBytes * 10));
    }

    private void record(Take current) {
        boolean timeControl = config.isTimeControl();
        long mintime = config.getMintime_msecond();
        long maxtime = config.getMaxtime_msecond();
        double minVolume = config.getMinVolume();
        File file = null;
        long total = 0;
        double loudest = 0;
        boolean tooLong = false;
        int sampleRate = 0;
        try {
            if (audioRecord == null) {
                openAudioRecord();
            }
            // A failed open is released at once, so the next take tries a fresh AudioRecord
            // instead of the broken one.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseAudioRecord();
                fail(current, null, ERROR_NO_AUDIO, "the microphone could not be opened");
                return;
            }
            sampleRate = audioRecord.getSampleRate();
            byte[] buffer = new byte[sampleRate / 50 * 2];
            // The rate actually granted sets the limit. For example, 20000 ms at 16000 Hz gives
            // 640000 bytes; the long maxtime makes this product a long.
            long maxBytes = maxtime * sampleRate / 1000 * 2;
            file = takeFile();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Truncation matters when takes are not saved, because the same cache file is
                // reused and a shorter take must not keep old bytes at its end.
                out.setLength(0);
                out.write(new byte[WAV_HEADER_LENGTH]);
                audioRecord.startRecording();
                // startRecording can fail without throwing, so the state is checked; fail then
                // deletes the file, which holds only the placeholder header.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    fail(current, file, ERROR_NO_AUDIO, "the microphone could not be started");
                    return;
                }
                post(current, l -> l.onRecordStart());
                while (!current.stopped) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        audioRecord.stop();
                        fail(current, file, ERROR_NO_AUDIO, "the microphone gave error " + read);
                        return;
                    }
                    if (read == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    // The frame is copied because buffer is reused for the next read while the
                    // main looper may still hold the posted frame.
                    byte[] frame = Arrays.copyOf(buffer, read);
                    out.write(frame);
                    total += read;
                    double volume = volumeOf(frame);
                    loudest = Math.max(loudest, volume);
                    post(current, l -> l.onRecordFrame(frame));
                    post(current, l -> l.onVolumeChange(volume));
                    if (timeControl && total >= maxBytes) {
                        tooLong = true;
                        break;
                    }
                }
                audioRecord.stop();
                writeWavHeader(out, sampleRate, total);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // RuntimeException is caught as well, so an AudioRecord IllegalStateException also
            // ends as ERROR_NO_AUDIO, and the thread stays free for later takes.
            Logger.e(TAG, "record: " + e);
            fail(current, file, ERROR_NO_AUDIO, String.valueOf(e.getMessage()));
            return;
        }
        // Duration in ms from the byte count: 320000 bytes at 16000 Hz is 160000 samples, or 10000
        // ms. The rules are tested in order, so a take that is both too long and too quiet reports
        // ERROR_TOO_LONG.
        long duration = total / 2 * 1000 / sampleRate;
        if (timeControl && tooLong) {
            fail(current, file, ERROR_TOO_LONG, "too long: over " + maxtime + " ms");
        } else if (timeControl && duration < mintime) {
            fail(current, file, ERROR_TOO_SHORT, "too short: " + duration + " ms, under " + mintime + " ms");
        } else if (timeControl && loudest < minVolume) {
            fail(current, file, ERROR_TOO_SMALL, "too quiet: " + loudest + " dB, under " + minVolume + " dB");
        } else if (current.discarded) {
            fail(current, file, 0, null);
        } else {
            current.done = true;
            String path = file.getAbsolutePath();
            post(current, l -> l.onRecordEnd(path));
        }
    }

    /**
     * Ends the take with an error (no callback when it was discarded) and deletes its file.
     */
    private void fail(Take current, File file, int code, String message) {
        // Setting done lets startRecorder accept a new take even when stopRecorder was never
        // called, as after a take stopped at the maximum time.
        current.done = true;
        if (file != null) {
            file.delete();
        }
        Logger.i(TAG, "take ended: " + code + " " + message);
        post(current, l -> l.onAudioError(code, message));
    }

    private interface Call {
        void on(RecorderListener listener);
    }

    /**
     * Runs the call on the main looper with the listener installed at that time, unless the take
     * was discarded.
     */
    private void post(Take current, Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The listener is read at delivery time, so a screen that installs its listener after
            // the take began still gets the later callbacks.
            RecorderListener l = listener;
            if (l != null && !current.discarded) {
                call.on(l);
            }
        });
    }

    private File takeFile() {
        if (config.isFileSaveFlag()) {
            File dir = new File(context.getFilesDir(), "record");
            dir.mkdirs();
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            return new File(dir, "record_" + name + ".wav");
        }
        // The name is fixed, so each unsaved take overwrites this file, and a path from
        // onRecordEnd stays valid only until the next take writes.
        return new File(context.getCacheDir(), "record.wav");
    }

    static double volumeOf(byte[] frame) {
        double sum = 0;
        int samples = frame.length / 2;
        for (int i = 0; i < samples; i++) {
            // Little-endian 16-bit: the low byte is masked to 0..255, the high byte keeps its sign
            // through the shift, and the short cast keeps the value in -32768..32767.
            int sample = (short) ((frame[2 * i] & 0xff) | (frame[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double mean = samples == 0 ? 0 : sum / samples;
        // For example, a constant 32767 gives about 10 * log10(1.07e9), roughly 90.3 dB; a mean
        // square of 1 or less, silence included, gives 0.
        return mean > 1 ? 10 * Math.log10(mean) : 0;
    }

    private static void writeWavHeader(RandomAccessFile out, int sampleRate, long dataLength) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        // The RIFF size is the 36 header bytes after this field plus the data. reverseBytes turns
        // RandomAccessFile's big-endian writes into WAV's little-endian order.
        out.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 is PCM with 1 channel; the byte rate is sampleRate * 2 and the block align is
        // 2, because samples are mono 16-bit.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(sampleRate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataLength));
    }
}
