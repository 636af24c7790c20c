// Stand-in for J2V8's TypeAdapter (J2V8 natives load on Android only): lets a caller convert some values
// itself during V8ObjectUtils conversions; DEFAULT hands a value back to the default conversion.
package com.eclipsesource.v8.utils;

public interface TypeAdapter {
    Object DEFAULT = new Object();

    /** type is one of V8Value's type constants; value is the Java value or V8 handle. */
    Object adapt(int type, Object value);
}
