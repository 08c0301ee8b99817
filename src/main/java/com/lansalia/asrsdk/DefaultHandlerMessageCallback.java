package com.lansalia.asrsdk;

import java.util.List;

/**
 * DefaultHandlerMessage invokes both methods on the main thread.
 */
public interface DefaultHandlerMessageCallback {
    /**
     * 伪实时结果回调
     * @param asr_result
     */
    void onRealTime(ASR_Result asr_result);

    /**
     * section结果
     * @param asr_results
     */
    void onSection(List<ASR_Result> asr_results);

}
