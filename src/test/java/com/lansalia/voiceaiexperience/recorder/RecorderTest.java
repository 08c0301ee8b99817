package com.lansalia.voiceaiexperience.recorder;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Audio;
import testsupport.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The shared recorder on the Robolectric microphone: frames, volume, the WAV file and the rules. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Recorder recorder;
    private RecorderConfig config;
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private double loudest;

    @Before
    public void open() {
        recorder = Recorder.getInstance(RuntimeEnvironment.getApplication());
        config = recorder.getRecorderConfig();
    }

    @After
    public void restore() {
        recorder.onDestory();
        config.setTimeControl(true);
        config.setMintime_msecond(1000);
        config.setMaxtime_msecond(20000);
    }

    private String take(short[] samples, long holdMillis) throws InterruptedException {
        events.clear();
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
        Audio.feedMicrophone(samples);
        recorder.startRecorder();
        Thread.sleep(holdMillis);
        recorder.stopRecorder();
        Wait.until("the take's end", 5000, () -> events.size() > 1);
        assertEquals("start", events.get(0));
        return events.get(1);
    }

    @Test
    public void framesAndWavOfATake() throws Exception {
        assertSame(recorder, RecorderImpl.getInstance(RuntimeEnvironment.getApplication()));
        config.setMintime_msecond(300);
        short[] voice = Audio.voice(150, 0.6, 600);
        String end = take(voice, 800);
        assertTrue(end, end.startsWith("end "));
        byte[] wav = Files.readAllBytes(new File(end.substring(4)).toPath());
        byte[] pcm = frames.toByteArray();
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(16000, (wav[24] & 0xff) | (wav[25] & 0xff) << 8);
        assertEquals(pcm.length, (wav[40] & 0xff) | (wav[41] & 0xff) << 8 | (wav[42] & 0xff) << 16);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        byte[] fed = Audio.pcm(voice);
        assertArrayEquals(fed, Arrays.copyOf(pcm, fed.length));
        assertTrue("volume " + loudest, loudest > 60);
    }

    @Test
    public void rulesWithTimeControl() throws Exception {
        config.setMintime_msecond(1000);
        assertEquals("error 1000", take(Audio.voice(150, 0.6, 400), 400));
        config.setMaxtime_msecond(400);
        assertEquals("error 1001", take(Audio.voice(150, 0.6, 2000), 1500));
        config.setMaxtime_msecond(20000);
        config.setMintime_msecond(300);
        assertEquals("error 1002", take(Audio.tone(200, 600, 40), 600));
    }

    @Test
    public void withoutTimeControlEveryTakeEnds() throws Exception {
        config.setTimeControl(false);
        config.setMintime_msecond(2000);
        config.setMaxtime_msecond(300);
        String end = take(Audio.tone(200, 600, 40), 700);
        assertTrue(end, end.startsWith("end "));
        assertTrue(frames.size() > 16000 * 2 * 600 / 1000);
        // a dropped take reports nothing, and the recorder records again afterwards
        recorder.startRecorder();
        recorder.onDestory();
        Thread.sleep(200);
        assertFalse(new File(end.substring(4)).length() == 0);
        end = take(Audio.tone(200, 300, 40), 300);
        assertTrue(end, end.startsWith("end "));
    }
}
