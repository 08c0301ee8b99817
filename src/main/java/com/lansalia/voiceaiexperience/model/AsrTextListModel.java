/*
 * Request body for Gson that holds the per-file read texts; it has only a setter and keeps the
 * list by reference.
 */
package com.lansalia.voiceaiexperience.model;

import java.util.List;

/**
 * The read texts sent with uploadAsrCheck, as Gson writes it: {"asrTextList":[{"key","asrText"}]}.
 */
public class AsrTextListModel {
    private List<AsrTextModel> asrTextList;

    public void setAsrTextList(List<AsrTextModel> asrTextList) {
        this.asrTextList = asrTextList;
    }
}
