/*
 * Renderer stand-in: EGL and GL do not run under Robolectric (the platform's EGLImpl is native), so
 * this class of the platform's name, ahead of android-all on the class path, hands out the
 * recording EGL of GLRecorder instead.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL getEGL() {
        return GLRecorder.EGL;
    }

    public abstract GL getGL();
}
