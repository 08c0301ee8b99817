/*
 * Plain data holder for one recognition result, filled through setters and read through getters,
 * with toString for logging. The speaker match lives in the nested VprInfoBean, and the result
 * only holds a reference to it. A result with no speaker keeps vpr_info null, and toString prints
 * "null" there. Nothing validates or links the fields, so type, isfinal and endofsection can be
 * set in any combination.
 */
package com.lansalia.asrsdk;

/**
 * One recognition result decoded from a CRPV packet: a realtime (partial) text, or one entry of a
 * section (final) result with its times and the speaker found for it.
 */
public class ASR_Result {
    /**
     * These are the values for type. A fresh result reads type 0, which equals RESULT_SECTION,
     * until setType is called.
     */
    public static final int RESULT_SECTION = 0;
    public static final int RESULT_REALTIME = 1;

    private String content;
    /**
     * Both flags stay false until they are set, and nothing ties them to type.
     */
    private boolean isfinal;
    private boolean endofsection;
    private int type;
    /**
     * Both times are 0.0 until set, and the setters do not check that start comes before end.
     */
    private double start_time;
    private double end_time;
    /**
     * Held by reference, so later changes to the bean show through getVpr_info.
     */
    private VprInfoBean vpr_info;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isIsfinal() {
        return isfinal;
    }

    public void setIsfinal(boolean isfinal) {
        this.isfinal = isfinal;
    }

    public boolean isEndofsection() {
        return endofsection;
    }

    public void setEndofsection(boolean endofsection) {
        this.endofsection = endofsection;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getStart_time() {
        return start_time;
    }

    public void setStart_time(double start_time) {
        this.start_time = start_time;
    }

    public double getEnd_time() {
        return end_time;
    }

    public void setEnd_time(double end_time) {
        this.end_time = end_time;
    }

    public VprInfoBean getVpr_info() {
        return vpr_info;
    }

    public void setVpr_info(VprInfoBean vpr_info) {
        this.vpr_info = vpr_info;
    }

    @Override
    public String toString() {
        // Strings are quoted and numbers are not, so a null content prints as content='null'.
        return "ASR_Result{content='" + content + "', isfinal=" + isfinal + ", endofsection=" + endofsection
                + ", type=" + type + ", start_time=" + start_time + ", end_time=" + end_time
                + ", vpr_info=" + vpr_info + "}";
    }

    /**
     * The speaker of a section entry: the matched user and the score against its threshold.
     */
    public static class VprInfoBean {
        /**
         * All fields start as null or 0.0, and the bean never compares value with threshold
         * itself.
         */
        private String client_name;
        private String clientid;
        private String create_time;
        private double threshold;
        private double value;

        public String getClient_name() {
            return client_name;
        }

        public void setClient_name(String client_name) {
            this.client_name = client_name;
        }

        public String getClientid() {
            return clientid;
        }

        public void setClientid(String clientid) {
            this.clientid = clientid;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public double getThreshold() {
            return threshold;
        }

        public void setThreshold(double threshold) {
            this.threshold = threshold;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // create_time is left out of this text.
            return "VprInfoBean{client_name='" + client_name + "', clientid='" + clientid + "', value=" + value
                    + ", threshold=" + threshold + "}";
        }
    }
}
