package com.live.pilo.modules;

import io.agora.rtc.RtcEngine;

/**
 * Holds the engine of the running video call for the app; null when no video call runs.
 */
public class VideoCallEngineHolder {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final VideoCallEngineHolder INSTANCE = new VideoCallEngineHolder();

    private RtcEngine mRtcEngine;

    public static VideoCallEngineHolder getInstance() {
        return INSTANCE;
    }

    public void setRtcEngine(RtcEngine engine) {
        mRtcEngine = engine;
    }
}
