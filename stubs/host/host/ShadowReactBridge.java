// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Skips SoLoader.loadLibrary("reactnativejni") (and Systrace). */
@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {
  @Implementation protected static void staticInit() {}
}
