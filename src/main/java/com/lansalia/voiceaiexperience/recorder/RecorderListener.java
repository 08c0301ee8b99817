/*
 * Callbacks the recorder drives for each take: onRecordStart once the microphone runs, then
 * onRecordFrame and onVolumeChange for each frame, then at most one of onRecordEnd or
 * onAudioError. A take that fails before the microphone starts gets only onAudioError, and a
 * discarded take gets nothing further.
 */
package com.lansalia.voiceaiexperience.recorder;

/**
 * Callbacks of the shared Recorder. All of them arrive on the main looper, in the order the
 * recording thread produced them, so the screens may touch their views in them.
 */
public interface RecorderListener {
    void onRecordStart();

    /**
     * The take ended normally; filepath is the WAV file holding it.
     */
    void onRecordEnd(String filepath);

    /**
     * The take ended by a rule or a microphone fault: -1 no audio from the microphone, 1000 too
     * short, 1001 too long, 1002 too quiet (BaseActivity.getErrorcode words them).
     */
    void onAudioError(int code, String message);

    /**
     * Volume of the latest frame in dB (10 * log10 of the mean square of its 16-bit samples).
     */
    void onVolumeChange(double volume);

    /**
     * One buffer of 16-bit mono little-endian PCM as read from the microphone.
     */
    void onRecordFrame(byte[] frame);
}
