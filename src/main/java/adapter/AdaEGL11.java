/*
 * Wraps the context's GL11 so that engine code draws through one object. Its constants hold GL11's
 * own values, and each gl-named method passes its arguments unchanged to the wrapped gl.
 * customDrawQuads chains several of these calls into one indexed quad draw, and
 * glColorMask(boolean) sets all four channel masks from one flag. Every call acts on the same GL
 * state, so any binding or pointer a method leaves behind still holds for the next call, whether
 * it came through this class or not.
 */
package adapter;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * The engine's view of the context's GL11: forwards the calls the engine makes and adds the
 * quad draw it uses for images and glyphs.
 */
public final class AdaEGL11 {
	/**
	 * Each constant is the GL11 value itself, so a value taken from here can go to the wrapped gl
	 * or to these methods with no translation.
	 */
	public static final int GL_ALPHA_TEST = GL11.GL_ALPHA_TEST;
	public static final int GL_ALWAYS = GL11.GL_ALWAYS;
	public static final int GL_ARRAY_BUFFER = GL11.GL_ARRAY_BUFFER;
	public static final int GL_CLAMP_TO_EDGE = GL11.GL_CLAMP_TO_EDGE;
	public static final int GL_COLOR_BUFFER_BIT = GL11.GL_COLOR_BUFFER_BIT;
	public static final int GL_CURRENT_COLOR = GL11.GL_CURRENT_COLOR;
	public static final int GL_ELEMENT_ARRAY_BUFFER = GL11.GL_ELEMENT_ARRAY_BUFFER;
	public static final int GL_EQUAL = GL11.GL_EQUAL;
	public static final int GL_FLOAT = GL11.GL_FLOAT;
	public static final int GL_KEEP = GL11.GL_KEEP;
	public static final int GL_LINEAR = GL11.GL_LINEAR;
	public static final int GL_LINE_LOOP = GL11.GL_LINE_LOOP;
	public static final int GL_MODELVIEW = GL11.GL_MODELVIEW;
	public static final int GL_REPLACE = GL11.GL_REPLACE;
	public static final int GL_RGBA = GL11.GL_RGBA;
	public static final int GL_SCISSOR_TEST = GL11.GL_SCISSOR_TEST;
	public static final int GL_STATIC_DRAW = GL11.GL_STATIC_DRAW;
	public static final int GL_STENCIL_BUFFER_BIT = GL11.GL_STENCIL_BUFFER_BIT;
	public static final int GL_STENCIL_TEST = GL11.GL_STENCIL_TEST;
	public static final int GL_TEXTURE_2D = GL11.GL_TEXTURE_2D;
	public static final int GL_TEXTURE_MAG_FILTER = GL11.GL_TEXTURE_MAG_FILTER;
	public static final int GL_TEXTURE_MIN_FILTER = GL11.GL_TEXTURE_MIN_FILTER;
	public static final int GL_TEXTURE_WRAP_S = GL11.GL_TEXTURE_WRAP_S;
	public static final int GL_TEXTURE_WRAP_T = GL11.GL_TEXTURE_WRAP_T;
	public static final int GL_TRIANGLE_FAN = GL11.GL_TRIANGLE_FAN;
	public static final int GL_UNSIGNED_BYTE = GL11.GL_UNSIGNED_BYTE;

	/**
	 * The one GL11 that every method of this object calls; this object never replaces or releases
	 * it.
	 */
	private final GL11 gl;

	public AdaEGL11(GL11 gl) {
		this.gl = gl;
	}

	/**
	 * Draws one textured quad: vertices of 2 shorts, texture coordinates of 2 floats, and the 4
	 * short indices at byteOffset in the index buffer, as a triangle fan.
	 */
	public void customDrawQuads(int texture, int vertexBuffer, int texCoordBuffer, int indexBuffer, int byteOffset) {
		// The order of the binds matters: glVertexPointer and glTexCoordPointer read from whatever
		// buffer is bound to GL_ARRAY_BUFFER when they are called. Binding texCoordBuffer before
		// the vertex pointer is set would take the vertices from the texture-coordinate buffer.
		// The method does not enable the vertex or texture-coordinate client states; the caller
		// must have enabled them for the draw to use these arrays. Afterwards the texture,
		// texCoordBuffer on GL_ARRAY_BUFFER and indexBuffer stay bound.
		gl.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBuffer);
		// Offset 0 is a byte offset into the bound buffer, not a client-memory address: each
		// vertex is two packed shorts, with stride 0.
		gl.glVertexPointer(2, GL11.GL_SHORT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		// The byte offset counts 2-byte shorts, so a quad whose four indices start at index 8
		// needs byteOffset 16. As a fan, indices 0,1,2,3 make the triangles (0,1,2) and (0,2,3),
		// so the four corners must go around the quad in order, not zig-zag.
		gl.glDrawElements(GL11.GL_TRIANGLE_FAN, 4, GL11.GL_UNSIGNED_SHORT, byteOffset);
	}

	/**
	 * Turns writes to red, green, blue and alpha on or off together; no single channel can be
	 * masked alone.
	 */
	public void glColorMask(boolean enabled) {
		gl.glColorMask(enabled, enabled, enabled, enabled);
	}

	public void glAlphaFunc(int func, float ref) { gl.glAlphaFunc(func, ref); }
	public void glBindBuffer(int target, int buffer) { gl.glBindBuffer(target, buffer); }
	public void glBindTexture(int target, int texture) { gl.glBindTexture(target, texture); }
	public void glBlendFunc(int sfactor, int dfactor) { gl.glBlendFunc(sfactor, dfactor); }
	/**
	 * size is in bytes, not elements; data may be null to only reserve storage.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage) { gl.glBufferData(target, size, data, usage); }
	public void glBufferSubData(int target, int offset, int size, Buffer data) { gl.glBufferSubData(target, offset, size, data); }
	public void glClear(int mask) { gl.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { gl.glClearColor(red, green, blue, alpha); }
	public void glColor4f(float red, float green, float blue, float alpha) { gl.glColor4f(red, green, blue, alpha); }
	public void glCullFace(int mode) { gl.glCullFace(mode); }
	public void glDeleteBuffers(int n, int[] buffers, int offset) { gl.glDeleteBuffers(n, buffers, offset); }
	public void glDeleteTextures(int n, int[] textures, int offset) { gl.glDeleteTextures(n, textures, offset); }
	public void glDisable(int cap) { gl.glDisable(cap); }
	public void glDrawArrays(int mode, int first, int count) { gl.glDrawArrays(mode, first, count); }
	public void glEnable(int cap) { gl.glEnable(cap); }
	public void glEnableClientState(int array) { gl.glEnableClientState(array); }
	public void glGenBuffers(int n, int[] buffers, int offset) { gl.glGenBuffers(n, buffers, offset); }
	public void glGenTextures(int n, int[] textures, int offset) { gl.glGenTextures(n, textures, offset); }
	public void glGetFloatv(int pname, float[] params, int offset) { gl.glGetFloatv(pname, params, offset); }
	public void glHint(int target, int mode) { gl.glHint(target, mode); }
	public void glLoadIdentity() { gl.glLoadIdentity(); }
	public void glMatrixMode(int mode) { gl.glMatrixMode(mode); }
	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) { gl.glOrthof(left, right, bottom, top, zNear, zFar); }
	public void glPopMatrix() { gl.glPopMatrix(); }
	public void glPushMatrix() { gl.glPushMatrix(); }
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { gl.glReadPixels(x, y, width, height, format, type, pixels); }
	public void glRotatef(float angle, float x, float y, float z) { gl.glRotatef(angle, x, y, z); }
	public void glScalef(float x, float y, float z) { gl.glScalef(x, y, z); }
	public void glScissor(int x, int y, int width, int height) { gl.glScissor(x, y, width, height); }
	public void glShadeModel(int mode) { gl.glShadeModel(mode); }
	public void glStencilFunc(int func, int ref, int mask) { gl.glStencilFunc(func, ref, mask); }
	public void glStencilOp(int fail, int zfail, int zpass) { gl.glStencilOp(fail, zfail, zpass); }
	/**
	 * The int offset form reads from the bound GL_ARRAY_BUFFER, as in customDrawQuads.
	 */
	public void glTexCoordPointer(int size, int type, int stride, int offset) { gl.glTexCoordPointer(size, type, stride, offset); }
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { gl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
	public void glTexParameterf(int target, int pname, float param) { gl.glTexParameterf(target, pname, param); }
	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) { gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels); }
	public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); }
	public void glVertexPointer(int size, int type, int stride, int offset) { gl.glVertexPointer(size, type, stride, offset); }
	public void glViewport(int x, int y, int width, int height) { gl.glViewport(x, y, width, height); }
}
