// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Writes go to a Java map rather than native code; putInt stores a Double.
 */
@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation protected void putBoolean(String k, boolean v) { put(k, v); }
  @Implementation protected void putDouble(String k, double v) { put(k, v); }
  @Implementation protected void putInt(String k, int v) { put(k, (double) v); }
  @Implementation protected void putNull(String k) { put(k, null); }
  @Implementation protected void putString(String k, String v) { put(k, v); }
  @Implementation protected void putNativeMap(String k, ReadableNativeMap v) { put(k, v); }
  @Implementation protected void putNativeArray(String k, ReadableNativeArray v) { put(k, v); }
  @Implementation protected void mergeNativeMap(ReadableNativeMap src) {
    ShadowReadableNativeMap s = Shadow.extract(src);
    s.values.forEach(this::put);
  }
}
