package com.google.android.gles_jni;

/**
 * Stand-in for the device's GL context under Robolectric, which has no GPU (android-all's GLImpl needs native code):
 * EGL10's constants make one when the class loads (see javax.microedition.khronos.egl.EGLContext); nothing draws GL.
 */
public class GLImpl {
}
