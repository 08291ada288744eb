/*
 * Loads packed sprite sheets from resources or a caller-given stream, keeps them in a MemoryCache
 * sized from the ImageMemory setting and keyed by path, and draws them with fixed-function GL. The
 * constructor reads only the header, the quad rectangles, the frame table and the transform list.
 * The first drawQuads call inflates the pixels into a shared buffer, uploads the texture, and
 * builds this sheet's vertex and texture-coordinate buffers. Frames are lists of transformed quads
 * or nested frames, and the text, number, nine-patch, scaled and mirrored helpers are built on
 * them. Disposed sheets queue their GL handles for deleteTextures or release, and init must run
 * before load.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;

import engine.value.Cacheable;
import engine.value.MemoryCache;
import util.ObjectList;
import util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.zip.GZIPInputStream;

public final class SpriteImage implements Cacheable {
    private static MemoryCache cache;
    /**
     * Each entry pairs {vertexVbo, texCoordVbo} with {textureId}; dispose queues entries and
     * deleteTextures frees them.
     */
    private static ObjectList textureHandles;
    /**
     * 2048 floats; its full capacity sizes quadVbo when that buffer is first created, and drawRect
     * and drawCircle then overwrite its start.
     */
    private static FloatBuffer quadVertexBuffer;
    private static int quadVbo;
    /**
     * 72 unit-circle points, one every 5 degrees, filled by init.
     */
    private static FloatBuffer circleVertices;
    private static float[] colorTemp;
    private static int[] tempIds;
    /**
     * Scratch filled by drawQuads with eight shorts per quad, so 4096 bytes hold 256 quads;
     * texCoordBuffer below holds eight floats per quad in 8192 bytes, also 256 quads.
     */
    private static ShortBuffer positionBuffer;
    private static FloatBuffer texCoordBuffer;
    /**
     * 4 MiB RGBA staging area, enough for 1024 × 1024 pixels, refilled by loadPixels right before
     * each texture upload.
     */
    private static ByteBuffer pixelBuffer;
    private static byte[] compressedBuffer;
    private static byte[] readBuffer;
    /**
     * Indices 0..1023 in order, uploaded once as indexVbo and shared by every sheet.
     */
    private static ShortBuffer quadIndexBuffer;
    private static int indexVbo;
    /**
     * Frame tick of the last load call that returned this image; isEvicted compares it with the
     * current tick.
     */
    private int creationTick;
    /**
     * Four shorts per quad: source x, y, width and height in texture pixels.
     */
    private short[] vertexData;
    /**
     * Six shorts per frame: [0] start offset into frameTransforms, [3] width, [4] height, [5]
     * number of transform entries; the other slots are not read in this class.
     */
    private short[] frameData;
    /**
     * Seven floats per entry: quad index (negative for a nested frame), x and y offset, x and y
     * scale, rotation in degrees, and an alpha multiplier.
     */
    private float[] frameTransforms;
    private int width;
    private int height;
    private int vertexVbo;
    private int texCoordVbo;
    private int textureId;
    /**
     * Bytes left in the resource after the header, so loadPixels can skip straight to the pixel
     * data.
     */
    private long dataLength;
    private String resourcePath;
    /**
     * Sum of the three estimates passed to MemoryManager.ensureFree in the constructor, reported
     * to the cache.
     */
    private int memorySize;
    /**
     * Set only for caller-given streams, which stay open so loadPixels can read the raw pixels
     * from them.
     */
    private DataInputStream streamSource;

    private static ByteBuffer allocateBuffer(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }

    /**
     * Align codes: 0, 6 and 7 keep x as the left edge, 1, 5 and 8 centre, and 2, 3 and 4 use x as
     * the right edge; unknown codes keep x. Width 30 at code 8 shifts x by -15.
     */
    public static int alignX(int alignFlags, int width) {
        switch (alignFlags) {
            case 0: case 6: case 7: {
                return 0;
            }
            case 1: case 5: case 8: {
                return -width / 2;
            }
            case 2: case 3: case 4: {
                return -width;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * 4, 5 and 6 use y as the bottom edge, and 3, 7 and 8 centre vertically; anything else,
     * including 0, 1 and 2, keeps y as the top. Together with alignX, 0 is top-left, 8 is the
     * centre and 4 is bottom-right.
     */
    public static int alignY(int alignFlags, int height) {
        switch (alignFlags) {
            case 4: case 5: case 6: {
                return -height;
            }
            case 3: case 7: case 8: {
                return -height / 2;
            }
            default: {
                return 0;
            }
        }
    }

    public static void clearCache() {
        SpriteImage.cache.clear();
    }

    /**
     * Needs a current GL context; each queued entry frees two buffers and one texture, and the
     * queue is then emptied.
     */
    public static void deleteTextures(AdaEGL11 gl) {
        for (int i = 0; i < SpriteImage.textureHandles.size(); i++) {
            int[][] handles = (int[][]) SpriteImage.textureHandles.get(i);
            gl.glDeleteBuffers(2, handles[0], 0);
            gl.glDeleteTextures(1, handles[1], 0);
        }

        SpriteImage.textureHandles.clearReferences();
    }

    /**
     * The buffer is always bound to GL_ARRAY_BUFFER and stays bound, with limit × 4 bytes. Both
     * upload helpers return the id from tempIds[0], which the next generate call overwrites.
     */
    private static int uploadFloatBuffer(AdaEGL11 gl, int target, FloatBuffer buffer) {
        gl.glGenBuffers(1, SpriteImage.tempIds, 0);
        gl.glBindBuffer(AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.tempIds[0]);
        gl.glBufferData(AdaEGL11.GL_ARRAY_BUFFER, (buffer.limit() << 2), buffer, AdaEGL11.GL_STATIC_DRAW);
        return SpriteImage.tempIds[0];
    }

    /**
     * limit × 2 bytes for shorts, bound to target and left bound.
     */
    private static int uploadShortBuffer(AdaEGL11 gl, int target, ShortBuffer buffer) {
        gl.glGenBuffers(1, SpriteImage.tempIds, 0);
        gl.glBindBuffer(target, SpriteImage.tempIds[0]);
        gl.glBufferData(target, (buffer.limit() << 1), buffer, AdaEGL11.GL_STATIC_DRAW);
        return SpriteImage.tempIds[0];
    }

    public static SpriteImage load(String path) {
        return SpriteImage.load(path, null);
    }

    /**
     * On a hit or a miss the image's tick is set to the current frame, so it does not count as
     * evicted during that frame.
     */
    public static SpriteImage load(String path, DataInputStream stream) {
        SpriteImage image;
        SpriteImage cached = (SpriteImage)SpriteImage.cache.get(path);
        if(cached == null) {
            image = new SpriteImage(path, stream);
            image.creationTick = GsManager.getFrameTick();
            SpriteImage.cache.add(image);
        }
        else {
            image = cached;
            image.creationTick = GsManager.getFrameTick();
        }

        return image;
    }

    public static void init() {
        // ImageMemory is in kilobytes, so 512 becomes 524288 bytes; a value of zero or less raises
        // AnimationException 2.
        int memory = GsConfig.getNumber("ImageMemory") << 10;
        if(memory <= 0) {
            throw new AnimationException(2, "Image Memory must be define");
        }
        else {
            SpriteImage.cache = new MemoryCache((memory / 2), memory);
            MemoryManager.register(SpriteImage.cache);
            // Angles 0, 5, …, 355 give 72 cos/sin pairs, the count drawCircle draws; the buffer is
            // then flipped for reading.
            for (int angle = 0; angle < 360; angle += 5) {
                double radians = Math.toRadians(angle);
                SpriteImage.circleVertices.put((float)Math.cos(radians));
                SpriteImage.circleVertices.put((float)Math.sin(radians));
            }

            ((Buffer) SpriteImage.circleVertices).flip();
        }
    }

    /**
     * Clears the cache, deletes the shared quad and index buffers and resets their ids to 0 so the
     * next draw recreates them, then frees the queued sheet handles.
     */
    public static void release(AdaEGL11 gl) {
        SpriteImage.cache.clear();
        if(SpriteImage.quadVbo != 0) {
            SpriteImage.tempIds[0] = SpriteImage.quadVbo;
            gl.glDeleteBuffers(1, SpriteImage.tempIds, 0);
            SpriteImage.quadVbo = 0;
        }

        if(SpriteImage.indexVbo != 0) {
            SpriteImage.tempIds[0] = SpriteImage.indexVbo;
            gl.glDeleteBuffers(1, SpriteImage.tempIds, 0);
            SpriteImage.indexVbo = 0;
        }

        SpriteImage.deleteTextures(gl);
    }

    public static void drawCircle(AdaEGL11 gl, int x, int y, int radius, int mode) {
        // The first caller creates quadVbo from the cleared quadVertexBuffer, so it gets the full
        // 8192-byte capacity; later uploads only replace its start.
        if(SpriteImage.quadVbo == 0) {
            ((Buffer) SpriteImage.quadVertexBuffer).clear();
            SpriteImage.quadVbo = SpriteImage.uploadFloatBuffer(gl, AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.quadVertexBuffer);
            gl.glTexCoordPointer(2, AdaEGL11.GL_FLOAT, 0, 0);
        }

        gl.glBindBuffer(AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.quadVbo);
        gl.glBufferSubData(AdaEGL11.GL_ARRAY_BUFFER, 0, (SpriteImage.circleVertices.limit() << 2), SpriteImage.circleVertices);
        gl.glVertexPointer(2, AdaEGL11.GL_FLOAT, 0, 0);
        // Texturing is turned off for the untextured shape and turned back on afterwards.
        gl.glBindTexture(AdaEGL11.GL_TEXTURE_2D, 0);
        gl.glDisable(AdaEGL11.GL_TEXTURE_2D);
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0);
        // The unit circle is translated to the centre and scaled by radius, so radius 10 puts the
        // 90-degree point at (x, y + 10).
        gl.glScalef(radius, radius, 1);
        gl.glDrawArrays(mode, 0, 72);
        gl.glPopMatrix();
        gl.glEnable(AdaEGL11.GL_TEXTURE_2D);
    }

    public static void drawRect(AdaEGL11 gl, int x, int y, int w, int h, int mode) {
        if(SpriteImage.quadVbo == 0) {
            ((Buffer) SpriteImage.quadVertexBuffer).clear();
            SpriteImage.quadVbo = SpriteImage.uploadFloatBuffer(gl, AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.quadVertexBuffer);
            gl.glTexCoordPointer(2, AdaEGL11.GL_FLOAT, 0, 0);
        }

        ((Buffer) SpriteImage.quadVertexBuffer).clear();
        // Corners run (x,y), (x,y+h), (x+w,y+h), (x+w,y), in order around the rectangle, so the
        // same four points work for a filled or an outlined mode.
        SpriteImage.quadVertexBuffer.put((float)x);
        SpriteImage.quadVertexBuffer.put((float)y);
        SpriteImage.quadVertexBuffer.put((float)x);
        SpriteImage.quadVertexBuffer.put((float)(y + h));
        SpriteImage.quadVertexBuffer.put((float)(x + w));
        SpriteImage.quadVertexBuffer.put((float)(y + h));
        SpriteImage.quadVertexBuffer.put((float)(x + w));
        SpriteImage.quadVertexBuffer.put((float)y);
        ((Buffer) SpriteImage.quadVertexBuffer).flip();
        gl.glBindBuffer(AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.quadVbo);
        gl.glBufferSubData(AdaEGL11.GL_ARRAY_BUFFER, 0, (SpriteImage.quadVertexBuffer.limit() << 2), SpriteImage.quadVertexBuffer);
        gl.glVertexPointer(2, AdaEGL11.GL_FLOAT, 0, 0);
        gl.glBindTexture(AdaEGL11.GL_TEXTURE_2D, 0);
        gl.glDisable(AdaEGL11.GL_TEXTURE_2D);
        gl.glDrawArrays(mode, 0, 4);
        gl.glEnable(AdaEGL11.GL_TEXTURE_2D);
    }

    /**
     * Quads 0 to 8 form a 3×3 grid. Corners 0, 2, 6 and 8 are drawn unscaled, edges 1 and 7
     * stretch horizontally, 3 and 5 stretch vertically, and 4 stretches both ways. Frame 0's width
     * and height serve as the corner size.
     */
    public static void drawNinePatch(AdaEGL11 gl, SpriteImage image, int x, int y, int width, int height) {
        int cornerWidth = image.getFrameWidth(0);
        int cornerHeight = image.getFrameHeight(0);
        image.drawAt(gl, 0, x, y);
        image.drawAt(gl, 2, x + width - cornerWidth, y);
        image.drawAt(gl, 6, x, y + height - cornerHeight);
        image.drawAt(gl, 8, x + width - cornerWidth, y + height - cornerHeight);
        gl.glPushMatrix();
        gl.glTranslatef((x + cornerWidth), y, 0);
        // Width 100 with corner width 10 gives (100 - 20) / 10 = 8, so a 10-pixel edge quad covers
        // 80 pixels.
        float scaleX = (float)(width - (cornerWidth << 1)) / cornerWidth;
        gl.glScalef(scaleX, 1, 1);
        image.drawQuads(gl, 1);
        // This follows an x-only scale, so the y move stays in plain pixels and places the bottom
        // edge.
        gl.glTranslatef(0, (height - cornerHeight), 0);
        image.drawQuads(gl, 7);
        gl.glPopMatrix();
        gl.glPushMatrix();
        gl.glTranslatef(x, (y + cornerHeight), 0);
        float scaleY = (float)(height - (cornerHeight << 1)) / cornerHeight;
        gl.glScalef(1, scaleY, 1);
        image.drawQuads(gl, 3);
        // After a y-only scale the x move is in plain pixels, placing the right edge.
        gl.glTranslatef((width - cornerWidth), 0, 0);
        image.drawQuads(gl, 5);
        gl.glPopMatrix();
        gl.glPushMatrix();
        gl.glTranslatef((cornerWidth + x), (cornerHeight + y), 0);
        gl.glScalef(scaleX, scaleY, 1);
        image.drawQuads(gl, 4);
        gl.glPopMatrix();
    }

    public static void drawScaled(AdaEGL11 gl, SpriteImage image, int frameIndex, int x, int y, int drawWidth, int drawHeight) {
        int frameWidth = image.getFrameWidth(frameIndex);
        int frameHeight = image.getFrameHeight(frameIndex);
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0);
        // A 20×10 frame drawn at 40×30 is scaled by 2 and 3.
        gl.glScalef((float)drawWidth / frameWidth, (float)drawHeight / frameHeight, 1);
        image.drawFrames(gl, frameIndex);
        gl.glPopMatrix();
    }

    public static void removeImage(String path) {
        SpriteImage.cache.remove(path);
    }

    /**
     * Reads only the header and tables. Pixels are read later by loadPixels. Any failure,
     * including a negative count from a signed readShort, is rethrown as AnimationException 1.
     */
    private SpriteImage(String path, DataInputStream stream) {
        super();
        this.textureId = 0;
        try {
            DataInputStream input = stream;
            if(stream == null) {
                input = new DataInputStream(AdaResource.getResourceContent(path));
            }

            // The data must open with the int 110; anything else aborts through the catch below.
            if(input.readInt() != 110) {
                throw new RuntimeException();
            }

            int vertexCount = input.readShort();
            int frameCount = input.readShort();
            int transformCount = input.readShort();
            // Bytes for the three tables are 8 per quad, 12 per frame and 28 per transform: 10
            // quads, 3 frames and 5 transforms give 80 + 36 + 140 = 256.
            int size = ((vertexCount << 2) << 1) + (frameCount * 6 << 1) + (transformCount * 7 << 2);
            this.memorySize += size;
            MemoryManager.ensureFree(size);
            this.vertexData = new short[vertexCount << 2];
            for (int index = 0; index < vertexCount; ++index) {
                int offset = index << 2;
                this.vertexData[offset] = input.readShort();
                this.vertexData[offset + 1] = input.readShort();
                this.vertexData[offset + 2] = input.readShort();
                this.vertexData[offset + 3] = input.readShort();
            }

            this.frameData = new short[frameCount * 6];
            for (int index = 0; index < frameCount; ++index) {
                int offset = index * 6;
                this.frameData[offset] = input.readShort();
                this.frameData[offset + 1] = input.readShort();
                this.frameData[offset + 2] = input.readShort();
                this.frameData[offset + 3] = input.readShort();
                this.frameData[offset + 4] = input.readShort();
                this.frameData[offset + 5] = input.readShort();
            }

            this.frameTransforms = new float[transformCount * 7];
            for (int index = 0; index < transformCount; ++index) {
                int offset = index * 7;
                this.frameTransforms[offset] = input.readFloat();
                this.frameTransforms[offset + 1] = input.readFloat();
                this.frameTransforms[offset + 2] = input.readFloat();
                this.frameTransforms[offset + 3] = input.readFloat();
                this.frameTransforms[offset + 4] = input.readFloat();
                this.frameTransforms[offset + 5] = input.readFloat();
                this.frameTransforms[offset + 6] = input.readFloat();
            }

            // 48 bytes per quad for the GL buffers drawQuads builds: 8 shorts (16 bytes) of
            // positions plus 8 floats (32 bytes) of texture coordinates.
            size = (this.vertexData.length / 4 * 48);
            this.memorySize += size;
            MemoryManager.ensureFree(size);
            this.width = input.readInt();
            this.height = input.readInt();
            // Four bytes per pixel for the RGBA texture, so 256 × 128 needs 131072.
            size = ((this.width * this.height) << 2);
            this.memorySize = (this.memorySize + size);
            MemoryManager.ensureFree(size);
            if(stream == null) {
                // Taken right after the header, so it counts only the bytes holding the pixel
                // data.
                this.dataLength = input.available();
                input.close();
            }
            else {
                // Kept open; its pixels are read only on the first draw.
                this.streamSource = input;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace(System.out);
            throw new AnimationException(1, "Don\'t load image " + path);
        }

        // Reached only after a successful read, since any failure leaves through the exception.
        this.resourcePath = path;
    }

    // 将压缩的像素数据解压到 pixelBuffer
    private void loadPixels() {
        // Expected RGBA byte count; each loop stops once it reaches zero or a read returns
        // nothing.
        int remaining = this.width * this.height << 2;
        ((Buffer) SpriteImage.pixelBuffer).position(0);
        try {
            if (this.streamSource == null) {
                DataInputStream stream = new DataInputStream(AdaResource.getResourceContent(this.resourcePath));
                // Skips the header: the resource's total available bytes minus dataLength.
                stream.skip(stream.available() - this.dataLength);
                // After the header a resource holds an int length, then that many gzip bytes,
                // inflated into pixelBuffer in chunks of at most 16 KiB.
                int compressedLength = stream.readInt();
                stream.readFully(SpriteImage.compressedBuffer, 0, compressedLength);
                stream.close();
                GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(SpriteImage.compressedBuffer, 0, compressedLength));
                int chunk = Math.min(SpriteImage.readBuffer.length, remaining);
                do {
                    int read = gzipStream.read(SpriteImage.readBuffer, 0, chunk);
                    if (read <= 0) {
                        break;
                    }
                    SpriteImage.pixelBuffer.put(SpriteImage.readBuffer, 0, read);
                    remaining -= read;
                    chunk = Math.min(SpriteImage.readBuffer.length, remaining);
                } while (remaining > 0);
            } else {
                // Caller streams carry raw, uncompressed RGBA bytes.
                int chunk = Math.min(SpriteImage.readBuffer.length, remaining);
                do {
                    int read = this.streamSource.read(SpriteImage.readBuffer, 0, chunk);
                    if (read <= 0) {
                        break;
                    }
                    SpriteImage.pixelBuffer.put(SpriteImage.readBuffer, 0, read);
                    remaining -= read;
                    chunk = Math.min(SpriteImage.readBuffer.length, remaining);
                } while (remaining > 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            throw new AnimationException(4, "Don\'t load image " + this.resourcePath);
        }
        ((Buffer) SpriteImage.pixelBuffer).position(0);
    }

    private void drawQuads(AdaEGL11 gl, int quadIndex) {
        if (this.vertexData == null) {
            return; // 没有顶点数据不能画
        }
        // The shared index buffer is made once for all sheets and reset to 0 only by release.
        if (SpriteImage.indexVbo == 0) {
            SpriteImage.indexVbo = SpriteImage.uploadShortBuffer(gl, AdaEGL11.GL_ELEMENT_ARRAY_BUFFER, SpriteImage.quadIndexBuffer);
        }
        // textureId stays 0 until the first draw, so loading a sheet does no GL work.
        if (this.textureId == 0) {
            gl.glGenTextures(1, SpriteImage.tempIds, 0);
            gl.glBindTexture(AdaEGL11.GL_TEXTURE_2D, SpriteImage.tempIds[0]);
            gl.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_WRAP_S, AdaEGL11.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_WRAP_T, AdaEGL11.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_MIN_FILTER, AdaEGL11.GL_LINEAR);
            gl.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_MAG_FILTER, AdaEGL11.GL_LINEAR);
            loadPixels(); // 加载像素
            gl.glTexImage2D(AdaEGL11.GL_TEXTURE_2D, 0, AdaEGL11.GL_RGBA, this.width, this.height, 0, AdaEGL11.GL_RGBA, AdaEGL11.GL_UNSIGNED_BYTE, SpriteImage.pixelBuffer);
            this.textureId = SpriteImage.tempIds[0];
            ((Buffer) SpriteImage.positionBuffer).clear();
            ((Buffer) SpriteImage.texCoordBuffer).clear();
            for (int i = 0; i < this.vertexData.length; i += 4) {
                short srcX = this.vertexData[i];
                short srcY = this.vertexData[i + 1];
                short srcW = this.vertexData[i + 2];
                short srcH = this.vertexData[i + 3];
                // Positions are relative to the quad's own origin, (0,0), (0,h), (w,h), (w,0), in
                // the same corner order as the texture coordinates below.
                SpriteImage.positionBuffer.put((short) 0);
                SpriteImage.positionBuffer.put((short) 0);
                SpriteImage.positionBuffer.put((short) 0);
                SpriteImage.positionBuffer.put(srcH);
                SpriteImage.positionBuffer.put(srcW);
                SpriteImage.positionBuffer.put(srcH);
                SpriteImage.positionBuffer.put(srcW);
                SpriteImage.positionBuffer.put((short) 0);
                // Coordinates are normalized by the sheet size: a 16×16 quad at (32,0) in a 64×64
                // sheet gives left 0.5, top 0, right 0.75, bottom 0.25.
                float left = (float) srcX / this.width;
                float top = (float) srcY / this.height;
                float right = (float) (srcX + srcW) / this.width;
                float bottom = (float) (srcY + srcH) / this.height;
                SpriteImage.texCoordBuffer.put(left);
                SpriteImage.texCoordBuffer.put(top);
                SpriteImage.texCoordBuffer.put(left);
                SpriteImage.texCoordBuffer.put(bottom);
                SpriteImage.texCoordBuffer.put(right);
                SpriteImage.texCoordBuffer.put(bottom);
                SpriteImage.texCoordBuffer.put(right);
                SpriteImage.texCoordBuffer.put(top);
            }
            ((Buffer) SpriteImage.positionBuffer).flip();
            ((Buffer) SpriteImage.texCoordBuffer).flip();
            this.vertexVbo = SpriteImage.uploadShortBuffer(gl, AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.positionBuffer);
            this.texCoordVbo = SpriteImage.uploadFloatBuffer(gl, AdaEGL11.GL_ARRAY_BUFFER, SpriteImage.texCoordBuffer);
        }
        // quadIndex << 3 matches the eight values stored per quad in the position and coordinate
        // buffers.
        gl.customDrawQuads(this.textureId, this.vertexVbo, this.texCoordVbo, SpriteImage.indexVbo, quadIndex << 3);
    }

    /**
     * Draws a whole frame, pushing a matrix only when the offset is nonzero.
     */
    private void drawAtOffset(AdaEGL11 gl, int frameIndex, int x, int y) {
        boolean needTransform = false;
        if (x != 0 || y != 0) {
            needTransform = true;
        }
        if (needTransform) {
            gl.glPushMatrix();
            gl.glTranslatef(x, y, 0.0f);
        }
        drawFrames(gl, frameIndex);
        if (needTransform) {
            gl.glPopMatrix();
        }
    }

    static {
        SpriteImage.cache = null;
        SpriteImage.textureHandles = new ObjectList();
        SpriteImage.quadVertexBuffer = SpriteImage.allocateBuffer(8192).asFloatBuffer();
        SpriteImage.quadVbo = 0;
        SpriteImage.circleVertices = SpriteImage.allocateBuffer(576).asFloatBuffer();
        SpriteImage.colorTemp = new float[16];
        SpriteImage.tempIds = new int[2];
        SpriteImage.positionBuffer = SpriteImage.allocateBuffer(4096).asShortBuffer();
        SpriteImage.texCoordBuffer = SpriteImage.allocateBuffer(8192).asFloatBuffer();
        SpriteImage.pixelBuffer = SpriteImage.allocateBuffer(4194304);
        // compressedBuffer holds at most 1 MiB of a resource's compressed pixels, and readBuffer
        // sets the 16 KiB chunk size in loadPixels.
        SpriteImage.compressedBuffer = new byte[1048576];
        SpriteImage.readBuffer = new byte[16384];
        SpriteImage.quadIndexBuffer = SpriteImage.allocateBuffer(2048).asShortBuffer();

        // Fills 0..1023, then flips so the upload in drawQuads sends exactly these 1024 shorts.
        for (int index = 0; index < 1024; index++) {
            SpriteImage.quadIndexBuffer.put((short) index);
        }

        ((Buffer) SpriteImage.quadIndexBuffer).flip();
        SpriteImage.indexVbo = 0;
    }

    /**
     * Source width of a quad, the third of its four shorts.
     */
    public final int getQuadWidth(int index) { return this.vertexData[(index << 2) + 2]; }

    /**
     * Draws every transform entry of a frame; frame indices past the table draw nothing, and a
     * disposed sheet with null frameData is skipped.
     */
    public final void drawFrames(AdaEGL11 gl, int frameIndex) {
        if (this.frameData != null) {
            int baseIndex = frameIndex * 6;
            if (baseIndex < this.frameData.length) {
                short start = this.frameData[baseIndex];
                int count = this.frameData[baseIndex + 5];
                // start and end are float offsets into frameTransforms; start 14 with count 2
                // covers entries at 14 and 21.
                int end = start + count * 7;
                for (int i = start; i < end; i += 7) {
                    int quadIndex = (int)this.frameTransforms[i];
                    int tx = (int)this.frameTransforms[i + 1];
                    int ty = (int)this.frameTransforms[i + 2];
                    float sx = this.frameTransforms[i + 3];
                    float sy = this.frameTransforms[i + 4];
                    float rotation = this.frameTransforms[i + 5];
                    float alpha = this.frameTransforms[i + 6];
                    gl.glPushMatrix();
                    float blue = 0f;
                    float green = 0f;
                    float red = 0f;
                    float savedAlpha = 0f;
                    // Any alpha other than 1 reads the current colour and scales only its alpha:
                    // 0.8 times an entry alpha of 0.5 draws at 0.4. The saved colour is put back
                    // after the draw.
                    if (alpha != 1f) {
                        gl.glGetFloatv(AdaEGL11.GL_CURRENT_COLOR, SpriteImage.colorTemp, 0);
                        red = SpriteImage.colorTemp[0];
                        green = SpriteImage.colorTemp[1];
                        blue = SpriteImage.colorTemp[2];
                        savedAlpha = SpriteImage.colorTemp[3];
                        gl.glColor4f(red, green, blue, savedAlpha * alpha);
                    }
                    // Translate, then rotate, then scale, so vertices are scaled first, rotated
                    // about the entry origin, then moved.
                    if (tx != 0 || ty != 0) {
                        gl.glTranslatef((float)tx, (float)ty, 0f);
                    }
                    if (rotation != 0f) {
                        gl.glRotatef(rotation, 0f, 0f, 1f);
                    }
                    if (sx != 1f || sy != 1f) {
                        gl.glScalef(sx, sy, 1f);
                    }
                    // 负索引表示嵌套的帧
                    if (quadIndex < 0) {
                        // Quad index -1 draws frame 0 and -3 draws frame 2; the nested frame
                        // inherits this entry's matrix and colour.
                        this.drawFrames(gl, -quadIndex - 1);
                    } else {
                        this.drawQuads(gl, quadIndex);
                    }
                    if (alpha != 1f) {
                        gl.glColor4f(red, green, blue, savedAlpha);
                    }
                    gl.glPopMatrix();
                }
            }
        }
    }

    /**
     * Draws a single quad, not a frame, pushing a matrix only when the offset is nonzero.
     */
    public final void drawAt(AdaEGL11 gl, int quadIndex, int x, int y) {
        boolean needTransform = false;

        if (x != 0 || y != 0) {
            needTransform = true;
        }

        if (needTransform) {
            gl.glPushMatrix();
            gl.glTranslatef(x, y, 0.0f);
        }

        drawQuads(gl, quadIndex);

        if (needTransform) {
            gl.glPopMatrix();
        }
    }

    /**
     * Frame n draws the character ' ' + n; each character advances by frame 0's width plus
     * letterSpacing.
     */
    public final void drawString(
            AdaEGL11 gl,
            String text,
            int letterSpacing,
            int x,
            int y,
            int alignMode) {

        if (text != null) {
            int length = text.length();
            int charWidth = getFrameWidth(0) + letterSpacing;
            // The total leaves off the trailing spacing: 3 characters of width 8 with spacing 2
            // advance by 10 and span 28.
            int startX = alignX(alignMode, length * charWidth - letterSpacing) + x;
            int startY = alignY(alignMode, getFrameHeight(0)) + y;

            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                int frameIndex = c - ' ';

                // Characters outside frames 0..95 fall back to frame 31, the frame for '?'.
                if (frameIndex < 0 || frameIndex > 95) {
                    frameIndex = 95 - 64;
                }

                drawAtOffset(gl, frameIndex, startX, startY);
                startX += charWidth;
            }
        }
    }

    public final int getFrameWidth(int index) { return this.frameData[index * 6 + 3]; }

    public final void drawTransformed(
            AdaEGL11 gl,
            int frameIndex,
            int x,
            int y,
            int transformType) {

        boolean needTransform = false;

        // A nonzero transformType forces the push even at the origin, so the flip gets its own
        // matrix.
        if (x != 0 || y != 0 || transformType != 0) {
            needTransform = true;
        }

        if (needTransform) {
            gl.glPushMatrix();
            gl.glTranslatef(x, y, 0.0f);

            // 4 mirrors left-right, 6 top-bottom, and 2 both, which equals a half turn; other
            // types only translate. Mirroring is about the point (x, y), so art drawn to the right
            // of the origin ends up to its left.
            switch (transformType) {
                case 4:
                    gl.glScalef(-1.0f, 1.0f, 1.0f);
                    break;

                case 6:
                    gl.glScalef(1.0f, -1.0f, 1.0f);
                    break;

                case 2:
                    gl.glScalef(-1.0f, -1.0f, 1.0f);
                    break;

                default:
                    break;
            }
        }

        drawFrames(gl, frameIndex);

        if (needTransform) {
            gl.glPopMatrix();
        }
    }

    /**
     * Frames 0..9 are the digits and frame 10 is the minus sign.
     */
    public final void drawNumber(
            AdaEGL11 gl,
            int value,
            int letterSpacing,
            int x,
            int y,
            int alignMode) {

        int digitInfo[] = Utils.digitsOf(value);

        // digitInfo[0] is number of digits
        // digitInfo[2..] are numeric digits

        int digits = digitInfo[0];
        int charWidth = getFrameWidth(0) + letterSpacing;

        // The width counts the sign: -42 with frame width 8 and spacing 0 spans 3 × 8 = 24.
        int startX =
                alignX(
                        alignMode,
                        ((value < 0 ? 1 : 0) + digits) * charWidth - letterSpacing) + x;

        int startY = y + alignY(alignMode, getFrameHeight(0));

        if (value < 0) {
            drawAtOffset(gl, 10, startX, startY);
            startX += charWidth;
        }

        for (int i = 0; i < digits; ++i) {
            drawAtOffset(gl, digitInfo[i + 2], startX, startY);
            startX += charWidth;
        }
    }

    /**
     * Zero after dispose.
     */
    public final int getQuadCount() { return this.vertexData != null ? this.vertexData.length / 4 : 0; }

    public final int getFrameHeight(int index) { return this.frameData[index * 6 + 4]; }

    @Override
    public final boolean equals(Object other) { return this.resourcePath.equals(other); }

    @Override
    public final boolean isEvicted() { return this.creationTick < GsManager.getFrameTick(); }

    @Override
    public final int getMemorySize() { return this.memorySize; }

    @Override
    public final void dispose() {
        // dispose gets no GL object, so the handles are queued for deleteTextures to free.
        SpriteImage.textureHandles.append(
            new int[][]{
                new int[]{this.vertexVbo, this.texCoordVbo},
                new int[]{this.textureId}
            });
        // A null vertexData makes later drawQuads calls return at once, while textureId keeps its
        // value.
        this.vertexData = null;
        this.frameData = null;
        this.frameTransforms = null;
        this.streamSource = null;
    }
}
