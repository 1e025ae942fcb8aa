// Stand-in for React Native's native (JNI) side under Robolectric; from shared/recipe.
package host;

import com.facebook.react.bridge.ReadableNativeArray;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeps elements in a Java list that the native import calls read instead.
 */
@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray extends ShadowNativeArray {
  @RealObject ReadableNativeArray real;
  final ArrayList<Object> values = new ArrayList<>();

  @Implementation protected Object[] importArray() { return values.toArray(); }
  @Implementation protected Object[] importTypeArray() {
    return values.stream().map(ShadowReadableNativeMap::typeOf).toArray();
  }

  void push(Object v) {
    values.add(v);
    ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalArray", null);
    ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalTypeArray", null);
  }
}
