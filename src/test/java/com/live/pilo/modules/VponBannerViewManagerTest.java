/*
 * Checks that the first view manager ModulesPackage creates is a VponBannerViewManager named
 * VPonBanner whose view, built with a ThemedReactContext over a set-up Activity, is a FrameLayout
 * with no children.
 */
package com.live.pilo.modules;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VponBannerViewManagerTest {
    @Test
    public void bannerIsAnEmptyContainer() {
        ReactHost host = new ReactHost();
        // Index 0 relies on the banner being the package's first view manager; otherwise the cast
        // fails.
        VponBannerViewManager banner = (VponBannerViewManager) new ModulesPackage().createViewManagers(host.context).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout view = banner.createViewInstance(new ThemedReactContext(host.context, activity));
        assertEquals("VPonBanner", banner.getName());
        assertEquals(0, view.getChildCount());
        host.destroy();
    }
}
