/*
 * Mutable settings that the recorder reads at the start of each take. The time limits, volume
 * floor and file-saving mode are taken when a take begins, so changing them during a take affects
 * only the next one.
 */
package com.lansalia.voiceaiexperience.recorder;

import android.media.MediaRecorder;

/**
 * Settings of the shared Recorder. The rules (minimum and maximum time, minimum volume) apply only
 * while time control is on; the streaming screens turn it off and record until they stop.
 * Sample rate and audio source take effect at the next take after updataConfig.
 */
public class RecorderConfig {
    private boolean timeControl = true;
    private long mintime_msecond = 1000L;
    /**
     * The defaults allow takes of 1 s to 20 s. At 16000 Hz, 20 s is 20000 * 16000 / 1000 * 2 =
     * 640000 bytes of PCM.
     */
    private long maxtime_msecond = 20000L;
    /**
     * A take whose loudest frame stays under this many dB is too quiet.
     */
    private double minVolume = 40;
    /**
     * Sample rate in Hz: a 20 ms frame at 16000 Hz is 320 samples, or 640 bytes.
     */
    private int sampleFreq = 16000;
    private boolean fileSaveFlag = true;
    /**
     * An android.media.MediaRecorder.AudioSource constant, passed straight to AudioRecord.
     */
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;

    public boolean isTimeControl() {
        return timeControl;
    }

    public void setTimeControl(boolean timeControl) {
        this.timeControl = timeControl;
    }

    public long getMintime_msecond() {
        return mintime_msecond;
    }

    public void setMintime_msecond(long mintime_msecond) {
        this.mintime_msecond = mintime_msecond;
    }

    public long getMaxtime_msecond() {
        return maxtime_msecond;
    }

    public void setMaxtime_msecond(long maxtime_msecond) {
        this.maxtime_msecond = maxtime_msecond;
    }

    /**
     * There is no setter, so the floor stays 40 dB.
     */
    public double getMinVolume() {
        return minVolume;
    }

    public int getSampleFreq() {
        return sampleFreq;
    }

    public void setSampleFreq(int sampleFreq) {
        this.sampleFreq = sampleFreq;
    }

    /**
     * True keeps every take as its own file under the app's files dir; false keeps only the
     * latest take, in one file of the cache dir that the next take overwrites.
     */
    public boolean isFileSaveFlag() {
        return fileSaveFlag;
    }

    public void setFileSaveFlag(boolean fileSaveFlag) {
        this.fileSaveFlag = fileSaveFlag;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }
}
