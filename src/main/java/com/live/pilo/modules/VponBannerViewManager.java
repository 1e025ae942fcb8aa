/*
 * Registers a native view type for React Native that renders an empty FrameLayout. Creating each
 * view stores its context for sendEvent and resets the request counter.
 */
package com.live.pilo.modules;

import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;

import com.facebook.react.uimanager.ThemedReactContext;

public class VponBannerViewManager extends SimpleViewManager<FrameLayout> {
    private static final String NAME = "VPonBanner";

    private static final String BANNER_ID = "YOUR_BANNER_ID";
    private static final String COUNTRY_CODE = "TW";

    private int mRequestCount = 0;

    private ReactContext mReactContext;

    /**
     * Before the first view exists, mReactContext is null, and the resulting exception is
     * swallowed.
     */
    private void sendEvent(String eventName, Object params) {
        try {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } catch(Exception e) {
            // Do nothing.
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext reactContext) {
        // Each new view replaces the stored context, so sendEvent uses the most recently created
        // view's context.
        mReactContext = reactContext;
        mRequestCount = 0;

        return new FrameLayout(reactContext);
    }
}
