// Stand-in for J2V8's JavaVoidCallback on Rhino: a Java function called from script, returning undefined.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
