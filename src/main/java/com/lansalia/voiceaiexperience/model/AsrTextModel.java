/*
 * A pair of file key and read-aloud text, filled through setters and serialised by field name.
 */
package com.lansalia.voiceaiexperience.model;

/**
 * The text read aloud in one uploaded file; key names the file ("file1").
 */
public class AsrTextModel {
    private String key;
    private String asrText;

    public void setKey(String key) {
        this.key = key;
    }

    public void setAsrText(String asrText) {
        this.asrText = asrText;
    }
}
