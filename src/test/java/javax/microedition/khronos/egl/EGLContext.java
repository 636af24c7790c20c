package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's GPU under Robolectric, which has no EGL (android-all's EGLContext needs native code):
 * ahead of android-all on the test class path, its EGL answers one display with one config whose pbuffers may be
 * 4096 pixels wide, what DeviceInfo asks of it, and false or null to every other call.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglInitialize":
                    case "eglTerminate":
                        return true;
                    case "eglGetConfigs":
                        ((int[]) args[3])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        ((int[]) args[3])[0] = (Integer) args[2] == EGL10.EGL_MAX_PBUFFER_WIDTH ? 4096 : 0;
                        return true;
                    default:
                        return method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
