// Stand-in for J2V8's Releasable (J2V8 natives load on Android only): a handle freed with release().
package com.eclipsesource.v8;

public interface Releasable {
    void release();
}
