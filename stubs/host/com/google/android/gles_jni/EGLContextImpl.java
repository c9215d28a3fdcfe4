/*
 * Stand-in for the platform's JNI-backed EGL context, of which EGL10 makes its EGL_NO_CONTEXT: on
 * this host it keeps its handle only, without the device's native GL object. Like the EGLContext
 * stand-in beside it on the test class path, it comes before android-all's.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
