/*
 * Renderer stand-in: an EGL that always succeeds and a GL11 that draws nothing but records the
 * calls it is given, frame by frame (a frame ends at eglSwapBuffers), with a readable summary of
 * what was asked to be drawn. It hands out increasing texture and buffer names and answers the
 * current colour. It lives in this javax package so that the host's part and the
 * program, loaded in Robolectric's sandbox, share it.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL11;

/**
 * Proxies for EGL11 and GL11 share static state: each GL call is logged as text, a few also update
 * colour, a translate/scale stack, last vertex data or generated names for the summary, and
 * eglSwapBuffers moves the logs into the last-frame lists.
 */
public final class GLRecorder {
    private static final List<String> calls = new ArrayList<>();
    private static final List<String> summary = new ArrayList<>();
    private static final List<String> textures = new ArrayList<>();
    private static List<String> lastFrame = new ArrayList<>();
    private static List<String> lastSummary = new ArrayList<>();
    private static int frames;
    private static int names;
    private static float[] color = {1, 1, 1, 1};
    private static float[] vertices = new float[0];
    private static final List<float[]> matrices = new ArrayList<>(List.of(new float[] {0, 0, 1, 1}));

    public static final GL GL = (GL) Proxy.newProxyInstance(GL11.class.getClassLoader(),
        new Class<?>[] {GL11.class}, (proxy, method, args) -> {
            record(method.getName(), args == null ? new Object[0] : args);
            // Unlike a real GL, nothing is drawn, and every boolean call answers true, every int
            // call 0, and any other call null.
            return defaultFor(method.getReturnType());
        });

    static final EGL EGL = (EGL) Proxy.newProxyInstance(EGL11.class.getClassLoader(),
        new Class<?>[] {EGL11.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "eglGetDisplay": return new EGLDisplay() { };
                case "eglCreateWindowSurface": return new EGLSurface() { };
                case "eglCreateContext": return new EGLContext() {
                    public GL getGL() { return GL; }
                };
                case "eglChooseConfig":
                    ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                    ((int[]) args[4])[0] = 1;
                    return true;
                case "eglSwapBuffers": endFrame(); return true;
                // Unlike a real EGL, which reports failures here, this always answers success, and
                // eglChooseConfig fills one config whatever attributes it is asked for.
                case "eglGetError": return EGL10.EGL_SUCCESS;
                default: return defaultFor(method.getReturnType());
            }
        });

    private static Object defaultFor(Class<?> type) {
        if (type == boolean.class) return true;
        if (type == int.class) return 0;
        return null;
    }

    private static String text(Object arg) {
        if (arg instanceof FloatBuffer) {
            FloatBuffer b = ((FloatBuffer) arg).duplicate();
            float[] values = new float[Math.min(b.remaining(), 16)];
            b.get(values);
            return Arrays.toString(values);
        }
        if (arg instanceof ShortBuffer) {
            ShortBuffer b = ((ShortBuffer) arg).duplicate();
            short[] values = new short[Math.min(b.remaining(), 16)];
            b.get(values);
            return Arrays.toString(values);
        }
        if (arg instanceof Buffer) return "buffer";
        if (arg instanceof int[]) return Arrays.toString((int[]) arg);
        if (arg instanceof float[]) return Arrays.toString((float[]) arg);
        return String.valueOf(arg);
    }

    private static synchronized void record(String name, Object[] args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) call.append(i > 0 ? ", " : "").append(text(args[i]));
        calls.add(call.append(')').toString());
        float[] m = matrices.get(matrices.size() - 1);
        switch (name) {
            case "glClearColor":
                summary.add(String.format("clear colour %.3f %.3f %.3f", args[0], args[1], args[2]));
                break;
            case "glGenTextures":
            case "glGenBuffers":
                for (int i = 0; i < (int) args[0]; i++) ((int[]) args[1])[(int) args[2] + i] = ++names;
                break;
            case "glGetFloatv":
                if ((int) args[0] == 2816) System.arraycopy(color, 0, (float[]) args[1], (int) args[2], 4);
                break;
            case "glColor4f":
                color = new float[] {(float) args[0], (float) args[1], (float) args[2], (float) args[3]};
                break;
            case "glLoadIdentity": matrices.set(matrices.size() - 1, new float[] {0, 0, 1, 1}); break;
            case "glPushMatrix": matrices.add(m.clone()); break;
            case "glPopMatrix": if (matrices.size() > 1) matrices.remove(matrices.size() - 1); break;
            case "glTranslatef":
                m[0] += (float) args[0] * m[2];
                m[1] += (float) args[1] * m[3];
                break;
            case "glScalef":
                m[2] *= (float) args[0];
                m[3] *= (float) args[1];
                break;
            case "glBufferSubData":
                if (args[3] instanceof FloatBuffer) {
                    FloatBuffer b = ((FloatBuffer) args[3]).duplicate();
                    vertices = new float[b.remaining()];
                    b.get(vertices);
                }
                break;
            case "glTexImage2D":
                textures.add("texture " + args[3] + "x" + args[4]);
                break;
            case "glDrawArrays":
            case "glDrawElements":
                summary.add(String.format("%s mode %s at %.1f,%.1f scale %.2f,%.2f colour %.3f %.3f %.3f %.3f%s",
                    name.equals("glDrawArrays") ? "shape" : "quad", args[0], m[0], m[1], m[2], m[3],
                    color[0], color[1], color[2], color[3],
                    name.equals("glDrawArrays") && (int) args[2] == 4 ? " corners " + Arrays.toString(vertices) : ""));
                break;
            default:
        }
    }

    private static synchronized void endFrame() {
        frames++;
        lastFrame = new ArrayList<>(calls);
        lastSummary = new ArrayList<>(summary);
        calls.clear();
        summary.clear();
    }

    /** The GL calls of the last frame shown. */
    public static synchronized List<String> lastFrame() { return new ArrayList<>(lastFrame); }

    /** What the last frame shown drew: clears and draws with position, scale and colour. */
    public static synchronized List<String> lastSummary() { return new ArrayList<>(lastSummary); }

    /** Every texture uploaded so far, with its size. */
    public static synchronized List<String> textures() { return new ArrayList<>(textures); }

    public static synchronized int frames() { return frames; }
}
