/*
 * Gives React Native three native modules (Agora calls, streaming audio and PubNub messaging) and
 * a single banner view manager. Every call builds fresh instances bound to the given context.
 */
package com.live.pilo.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.live.pilo.modules.PubnubRTMModule.PubnubRTMManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules and the banner view with React Native.
 */
public class ModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new AgoraModulesManager(reactContext),
                new StreamingAudioManager(reactContext),
                new PubnubRTMManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new VponBannerViewManager());
    }
}
