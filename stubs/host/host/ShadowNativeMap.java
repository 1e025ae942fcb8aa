// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeMap;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Replaces the native toString with org.json serialization of toHashMap().
 */
@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {
  @RealObject NativeMap realNativeMap;

  @Implementation @Override public String toString() {
    return new JSONObject(((ReadableNativeMap) realNativeMap).toHashMap()).toString();
  }
}
