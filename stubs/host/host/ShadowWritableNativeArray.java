// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each push appends to the Java list instead of calling native code; pushInt stores a Double.
 */
@Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {
  @Implementation protected void pushNull() { push(null); }
  @Implementation protected void pushBoolean(boolean v) { push(v); }
  @Implementation protected void pushDouble(double v) { push(v); }
  @Implementation protected void pushInt(int v) { push((double) v); }
  @Implementation protected void pushString(String v) { push(v); }
  @Implementation protected void pushNativeArray(ReadableNativeArray v) { push(v); }
  @Implementation protected void pushNativeMap(ReadableNativeMap v) { push(v); }
}
