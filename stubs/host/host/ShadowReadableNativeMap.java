// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import java.util.LinkedHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Backs the JNI import* calls with a Java map; values stored as RN's JNI would (numbers as Double). */
@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap extends ShadowNativeMap {
  @RealObject ReadableNativeMap real;
  final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  @Implementation protected String[] importKeys() { return values.keySet().toArray(new String[0]); }
  @Implementation protected Object[] importValues() { return values.values().toArray(); }
  @Implementation protected Object[] importTypes() {
    return values.values().stream().map(ShadowReadableNativeMap::typeOf).toArray();
  }

  static ReadableType typeOf(Object v) {
    if (v == null) return ReadableType.Null;
    if (v instanceof Boolean) return ReadableType.Boolean;
    if (v instanceof Number) return ReadableType.Number;
    if (v instanceof String) return ReadableType.String;
    if (v instanceof ReadableNativeMap) return ReadableType.Map;
    if (v instanceof ReadableNativeArray) return ReadableType.Array;
    throw new IllegalArgumentException("type " + v.getClass());
  }

  /** Drop ReadableNativeMap's cached copies after a write. */
  void put(String k, Object v) {
    values.put(k, v);
    for (String f : new String[] {"mKeys", "mLocalMap", "mLocalTypeMap"}) {
      ReflectionHelpers.setField(ReadableNativeMap.class, real, f, null);
    }
  }
}
