/*
 * Stand-in for the device's GL driver (EGL 1.0 and OpenGL ES 1.1 behind
 * javax.microedition.khronos), which this host lacks: EGL hands out a display, a config, contexts
 * and window surfaces, and swaps buffers at the display's 60 frames a second; GL hands out
 * texture and buffer names and answers the queries the reader makes (no error, a 4096 pixel
 * texture limit). Nothing is drawn: read pixels stay as the caller left them and the page area
 * of a picture stays blank. EGLContext.getEGL() hands it out (stand-ins of EGLContext and
 * EGLContextImpl beside it).
 */
package standin.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class HostGl {

    public static final EGL10 EGL = (EGL10) proxy(EGL10.class, new Egl());

    private static final int MAX_TEXTURE_SIZE = 4096;

    private HostGl() {
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(HostGl.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /** EGL: one display, one config, contexts and window surfaces. */
    private static final class Egl implements InvocationHandler {
        private final EGLDisplay display = new EGLDisplay() { };
        private final EGLConfig config = new EGLConfig() { };

        public Object invoke(Object proxy, Method method, Object[] a) {
            switch (method.getName()) {
            case "eglGetDisplay":
                return display;
            case "eglChooseConfig":
                if (a[2] != null && (Integer) a[3] > 0) {
                    ((EGLConfig[]) a[2])[0] = config;
                }
                ((int[]) a[4])[0] = 1;
                return Boolean.TRUE;
            case "eglCreateContext":
                return new EGLContext() {
                    private final GL gl = (GL) proxy(GL11.class, new Gl());

                    @Override
                    public GL getGL() {
                        return gl;
                    }
                };
            case "eglCreateWindowSurface":
                return new EGLSurface() { };
            case "eglSwapBuffers":
                // a frame is shown at the display's next refresh, 60 a second
                try {
                    Thread.sleep(1000 / 60);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Boolean.TRUE;
            default:
                // eglInitialize, eglMakeCurrent, the destroy calls: done
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        }
    }

    /** GL of one context: names handed out in turn, queries answered, nothing drawn. */
    private static final class Gl implements InvocationHandler {
        private final AtomicInteger names = new AtomicInteger();

        public Object invoke(Object proxy, Method method, Object[] a) {
            switch (method.getName()) {
            case "glGenTextures":
            case "glGenBuffers":
                for (int i = 0; i < (Integer) a[0]; i++) {
                    if (a[1] instanceof IntBuffer) {
                        ((IntBuffer) a[1]).put(((IntBuffer) a[1]).position() + i, names.incrementAndGet());
                    } else {
                        ((int[]) a[1])[(Integer) a[2] + i] = names.incrementAndGet();
                    }
                }
                return null;
            case "glGetIntegerv":
                if ((Integer) a[0] == GL10.GL_MAX_TEXTURE_SIZE) {
                    if (a[1] instanceof IntBuffer) {
                        ((IntBuffer) a[1]).put(((IntBuffer) a[1]).position(), MAX_TEXTURE_SIZE);
                    } else {
                        ((int[]) a[1])[(Integer) a[2]] = MAX_TEXTURE_SIZE;
                    }
                }
                return null;
            case "glGetString":
                return (Integer) a[0] == GL10.GL_EXTENSIONS ? "" : "stand-in";
            case "glGetError":
                return Integer.valueOf(GL10.GL_NO_ERROR);
            default:
                // a call that changes GL state or draws: nothing to do
                return null;
            }
        }
    }
}
