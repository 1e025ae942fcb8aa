package g.q.a.a;

import io.agora.rtc.RtcEngine;

/**
 * Holds the engine of the running video call for the app; null when no video call runs.
 */
public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private RtcEngine mRtcEngine;

    public static c_2 a() {
        return INSTANCE;
    }

    public void c(RtcEngine engine) {
        mRtcEngine = engine;
    }
}
