/*
 * Stand-in for the platform's EGLContext on this host, where getEGL() would set up the device's
 * native EGL driver. Robolectric leaves javax.* classes to the test class path, where this one
 * comes before android-all's: getEGL() hands out the GL driver stand-in, standin.gl.HostGl.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

import standin.gl.HostGl;

public abstract class EGLContext {

    public static EGL getEGL() {
        return HostGl.EGL;
    }

    public abstract GL getGL();
}
