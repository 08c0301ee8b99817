/*
 * Drives the Recorder singleton through a fake microphone built on Robolectric's ShadowAudioRecord
 * and checks what each take produces. speak loads a sample array as the source. take registers a
 * listener, starts and stops the recorder, and returns the event that follows the start, while
 * frames and loudest collect what the listener saw. The recorder and its config are shared across
 * tests, so setup and teardown restore time control, limits and sample rate and destroy the
 * recorder.
 */
package com.lansalia.voiceaiexperience.recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import testsupport.Audio;
import testsupport.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The shared recorder on the Robolectric microphone: frames, volume, the WAV file and the rules. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Recorder recorder;
    private RecorderConfig config;
    /**
     * Listener events in order: "start" first, then a single "end <path>" or "error <code>".
     */
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private double loudest;

    /**
     * The microphone gives these samples as fast as they are read, then nothing (reads of 0), so a
     * take holds exactly them; the flag turns true once all were read.
     */
    public static AtomicBoolean speak(short[] samples) {
        byte[] pcm = Audio.pcm(samples);
        int[] at = {0};
        // Starts true when there are no samples, because no read would ever set it.
        AtomicBoolean heard = new AtomicBoolean(pcm.length == 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Copies at most the requested size; once the array is used up every read returns
                // 0, so a take can hold no more than these samples.
                int n = Math.min(size, pcm.length - at[0]);
                System.arraycopy(pcm, at[0], buffer, offset, n);
                at[0] += n;
                // Updated after each read, so the flag turns true on the read that takes the last
                // byte.
                heard.set(at[0] == pcm.length);
                return n;
            }
        });
        return heard;
    }

    @Before
    public void open() {
        // getInstance returns the shared recorder, so config changes made here carry into later
        // tests unless restore undoes them.
        recorder = Recorder.getInstance(RuntimeEnvironment.getApplication());
        config = recorder.getRecorderConfig();
        config.setTimeControl(true);
        config.setMintime_msecond(1000);
    }

    @After
    public void restore() {
        recorder.onDestory();
        // Restores the limits and rate the tests change; open sets time control again before each
        // test.
        config.setMintime_msecond(1000);
        config.setMaxtime_msecond(20000);
        config.setSampleFreq(16000);
    }

    private String take(short[] samples) {
        events.clear();
        frames.reset();
        recorder.setRecorderListener(new RecorderListener() {
            public void onRecordStart() {
                events.add("start");
            }

            public void onRecordEnd(String path) {
                events.add("end " + path);
            }

            public void onAudioError(int code, String message) {
                events.add("error " + code);
            }

            public void onVolumeChange(double volume) {
                loudest = Math.max(loudest, volume);
            }

            public void onRecordFrame(byte[] frame) {
                frames.write(frame, 0, frame.length);
            }
        });
        AtomicBoolean heard = speak(samples);
        recorder.startRecorder();
        // Waits until every sample is read, or until an end or error has already arrived, as it
        // does when the max time is shorter than the audio; stopping earlier would cut the take
        // short.
        Wait.until("the samples read", 5000, () -> heard.get() || events.size() > 1);
        recorder.stopRecorder();
        // The end or error event arrives after stopRecorder returns, so this waits for it.
        Wait.until("the take's end", 5000, () -> events.size() > 1);
        assertEquals("start", events.get(0));
        return events.get(1);
    }

    @Test
    public void framesAndWavOfATake() throws Exception {
        // Both getInstance methods must return the same object.
        assertSame(recorder, RecorderImpl.getInstance(RuntimeEnvironment.getApplication()));
        config.setMintime_msecond(300);
        short[] voice = Audio.voice(150, 0.6, 600);
        String end = take(voice);
        assertTrue(end, end.startsWith("end "));
        byte[] wav = Files.readAllBytes(new File(end.substring(4)).toPath());
        // The file must equal the WAV that Audio builds for these samples, and the frames must
        // equal the raw PCM, so nothing is dropped or added.
        assertArrayEquals(Audio.wav(voice), wav);
        assertArrayEquals(Audio.pcm(voice), frames.toByteArray());
        assertTrue("volume " + loudest, loudest > 60);
    }

    @Test
    public void rulesWithTimeControl() {
        config.setMintime_msecond(1000);
        // With a 1000 ms minimum, a 900 ms take is too short.
        assertEquals("error " + Recorder.ERROR_TOO_SHORT, take(Audio.voice(150, 0.6, 900)));
        config.setMaxtime_msecond(400);
        assertEquals("error " + Recorder.ERROR_TOO_LONG, take(Audio.voice(150, 0.6, 2000)));
        // The too-long take is cut at the 400 ms limit: 16000 samples/s × 2 bytes × 0.4 s = 12800
        // bytes of frames, although 2000 ms were available.
        assertEquals(16000 * 2 * 400 / 1000, frames.size());
        config.setMaxtime_msecond(20000);
        config.setMintime_msecond(300);
        // This 600 ms tone passes the 300 ms minimum and is still rejected as too small.
        assertEquals("error " + Recorder.ERROR_TOO_SMALL, take(Audio.tone(200, 600, 40)));
    }

    @Test
    public void withoutTimeControlEveryTakeEnds() throws Exception {
        config.setTimeControl(false);
        config.setMintime_msecond(2000);
        // Without time control these limits would reject nothing: the 600 ms take ends normally
        // with all 16000 × 2 × 0.6 = 19200 bytes.
        config.setMaxtime_msecond(300);
        String end = take(Audio.tone(200, 600, 40));
        assertTrue(end, end.startsWith("end "));
        assertEquals(16000 * 2 * 600 / 1000, frames.size());
        // a dropped take reports nothing, and the recorder records again afterwards
        speak(Audio.voice(150, 0.6, 600));
        recorder.startRecorder();
        recorder.onDestory();
        // its thread stops within one read: let it, so that it reads none of the next take's samples
        Thread.sleep(300);
        // The next take must arrive whole: 16000 × 2 × 0.3 = 9600 bytes for its 300 ms.
        end = take(Audio.tone(200, 300, 40));
        assertTrue(end, end.startsWith("end "));
        assertEquals(16000 * 2 * 300 / 1000, frames.size());
    }

    @Test
    public void updataConfigOpensTheMicrophoneAtTheNewRate() throws Exception {
        // This first take opens the microphone at 16000 Hz, before the rate changes.
        take(Audio.voice(150, 0.6, 1200));
        config.setSampleFreq(8000);
        recorder.updataConfig();
        String end = take(Audio.voice(150, 0.6, 1200));
        byte[] wav = Files.readAllBytes(new File(end.substring(4)).toPath());
        // Bytes 24 to 27 of a WAV header hold the sample rate in little-endian order; the low two
        // bytes are enough for 8000.
        assertEquals(8000, (wav[24] & 0xff) | (wav[25] & 0xff) << 8);
    }
}
