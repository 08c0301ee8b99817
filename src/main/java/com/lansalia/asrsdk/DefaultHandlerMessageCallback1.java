package com.lansalia.asrsdk;

import java.util.List;

/**
 * DefaultHandlerMessage1 invokes these on the main thread; onRealTime receives ASR_Result1.
 */
public interface DefaultHandlerMessageCallback1 {
    /**
     * 伪实时结果回调
     * @param asr_result
     */
    void onRealTime(ASR_Result1 asr_result);

    /**
     * section结果
     * @param asr_results
     */
    void onSection(List<ASR_Result> asr_results);

}
