// Stand-in for the GL thread and GL ES 1 context a device gives each GLSurfaceView (under
// Robolectric the view never gets a surface, so its renderer never runs): a GL10/GL11 that hands
// out texture and buffer names and draws nothing (NativeHelpers' own GL calls go to the host's
// library without a context), and a driver that runs the renderer of every GLSurfaceView shown
// in the app's windows on the calling (main) thread, as the GL thread would between frames.
package org.dalvavo.stubs;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlStub {

    /** The context of a view that got a surface, its size, and whether it was shown last frame. */
    private static final class Surface {
        final GL11 gl = newGl();
        int width, height;
        boolean shown;
    }

    private static final Map<GLSurfaceView, Surface> surfaces = new WeakHashMap<GLSurfaceView, Surface>();

    private GlStub() {
    }

    /**
     * A GL ES 1.1 context: glGenTextures and glGenBuffers hand out new names (counting from 1,
     * each kind on its own); every other void call does nothing, so glReadPixels leaves the pixels
     * as given.
     */
    public static GL11 newGl() {
        final int[] textures = { 0 }, buffers = { 0 };
        return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
                        int[] counter = name.equals("glGenTextures") ? textures : buffers;
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            ((int[]) args[1])[(Integer) args[2] + i] = ++counter[0];
                        }
                    } else if (method.getDeclaringClass() == Object.class) {
                        return name.equals("equals") ? proxy == args[0]
                                : name.equals("hashCode") ? System.identityHashCode(proxy) : "GlStub";
                    } else if (method.getReturnType() != void.class) {
                        throw new UnsupportedOperationException(name);
                    }
                    return null;
                });
    }

    /**
     * Draws one frame of every GLSurfaceView shown in the app's windows. A view's first frame gets
     * onSurfaceCreated first; a view shown again, or at a new size, gets onSurfaceChanged (a new
     * surface, as when the view comes back on screen). Hidden views get no frames.
     */
    public static void drawFrames() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            drawFrames(root);
        }
    }

    private static void drawFrames(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawFrames(((ViewGroup) view).getChildAt(i));
            }
        }
        if (!(view instanceof GLSurfaceView)) {
            return;
        }
        GLSurfaceView glView = (GLSurfaceView) view;
        Surface surface = surfaces.get(glView);
        int width = glView.getWidth(), height = glView.getHeight();
        if (!glView.isShown() || width == 0 || height == 0) {
            if (surface != null) {
                surface.shown = false;
            }
            return;
        }
        GLSurfaceView.Renderer renderer = renderer(glView);
        if (surface == null) {
            surface = new Surface();
            surfaces.put(glView, surface);
            renderer.onSurfaceCreated(surface.gl, null);
        }
        if (!surface.shown || surface.width != width || surface.height != height) {
            surface.shown = true;
            surface.width = width;
            surface.height = height;
            renderer.onSurfaceChanged(surface.gl, width, height);
        }
        renderer.onDrawFrame(surface.gl);
    }

    /** The renderer given to setRenderer (GLSurfaceView keeps it in a private field). */
    private static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
