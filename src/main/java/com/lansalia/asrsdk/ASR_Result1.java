/*
 * A plain holder for one recognition result: a final flag, a stability value, an end time and a
 * list of alternative transcripts with confidences. dealTextView in ASRSDKAbstract1 reads only the
 * final flag and the first alternative's transcript.
 */
package com.lansalia.asrsdk;

import java.util.List;

public class ASR_Result1 {

    /**
     * Boxed types, so any field that was never set stays null.
     */
    private Boolean isFinal_;
    private Double stability_;
    private ResultEndTimeBean resultEndTime_;
    private List<AlternativesBean> alternatives_;

    public List<AlternativesBean> getAlternatives_() {
        return alternatives_;
    }

    public void setAlternatives_(List<AlternativesBean> alternatives_) {
        this.alternatives_ = alternatives_;
    }

    public Boolean getFinal_() {
        return isFinal_;
    }

    public void setFinal_(Boolean final_) {
        isFinal_ = final_;
    }

    public Double getStability_() {
        return stability_;
    }

    public void setStability_(Double stability_) {
        this.stability_ = stability_;
    }

    public ResultEndTimeBean getResultEndTime_() {
        return resultEndTime_;
    }

    public void setResultEndTime_(ResultEndTimeBean resultEndTime_) {
        this.resultEndTime_ = resultEndTime_;
    }

    /**
     * Has no getters or setters, so its fields can be filled or read only through reflection.
     */
    public static class ResultEndTimeBean {

        private Integer seconds_;
        private Integer nanos_;

    }

    /**
     * One candidate transcript. dealTextView uses only element 0 of the list.
     */
    public static class AlternativesBean {

        private String transcript_;
        private Double confidence_;

        public String getTranscript_() {
            return transcript_;
        }

        public void setTranscript_(String transcript_) {
            this.transcript_ = transcript_;
        }

        public Double getConfidence_() {
            return confidence_;
        }

        public void setConfidence_(Double confidence_) {
            this.confidence_ = confidence_;
        }
    }
}
