// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Replaces the native toString with org.json serialization of toArrayList().
 */
@Implements(value = NativeArray.class, isInAndroidSdk = false)
public class ShadowNativeArray {
  @RealObject NativeArray realNativeArray;

  @Implementation @Override public String toString() {
    return new JSONArray(((ReadableNativeArray) realNativeArray).toArrayList()).toString();
  }
}
