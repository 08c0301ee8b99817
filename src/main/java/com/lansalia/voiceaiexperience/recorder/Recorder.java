/*
 * Abstract face of the shared recorder. Screens get it through getInstance, install a
 * RecorderListener, adjust getRecorderConfig, and drive takes with startRecorder and stopRecorder.
 * The error constants are the codes that onAudioError reports. getInstance delegates to the
 * RecorderImpl singleton, so every caller shares one config and one listener slot.
 */
package com.lansalia.voiceaiexperience.recorder;

import android.content.Context;

/**
 * The app's one recorder. getInstance gives the same instance as RecorderImpl.getInstance, so a
 * config set on one screen holds on the next; each screen installs its listener in onResume.
 */
public abstract class Recorder {
    public static final int ERROR_NO_AUDIO = -1;
    public static final int ERROR_TOO_SHORT = 1000;
    public static final int ERROR_TOO_LONG = 1001;
    public static final int ERROR_TOO_SMALL = 1002;

    public static Recorder getInstance(Context context) {
        return RecorderImpl.getInstance(context);
    }

    /**
     * Starts a take on the recording thread. Ignored while a take is running.
     */
    public abstract void startRecorder();

    /**
     * Ends the running take; its result comes through the listener.
     */
    public abstract void stopRecorder();

    /**
     * There is one listener slot: a new listener replaces the previous one, and null silences the
     * callbacks.
     */
    public abstract void setRecorderListener(RecorderListener listener);

    public abstract RecorderConfig getRecorderConfig();

    /**
     * Applies a changed sample rate or audio source: the microphone is opened again for the next
     * take.
     */
    public abstract void updataConfig();

    /**
     * Drops the running take without a callback and releases the microphone. The recorder stays
     * usable: the next take opens the microphone again.
     */
    public abstract void onDestory();
}
