/*
 * Renders text through OpenGL ES 1.1 by drawing each glyph on demand into a fontSize-square
 * Bitmap, copying it into one slot of an atlas texture, and drawing that slot as a quad from
 * prebuilt vertex and texture-coordinate buffers. Slots work as a least-recently-used cache:
 * charMap finds a glyph's node, a doubly linked list orders nodes from head (most recent) to tail
 * (least recent), and a stack of free slot ids feeds new glyphs until the atlas is full, after
 * which the tail is evicted. GL objects are created lazily on the first miss or draw, and
 * clearTexture deletes them and empties the cache.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.opengl.GLES11;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class AdaFont {
	public static int idxBuffer;
	/**
	 * Zero-filled pixels copied over the glyph bitmap before each new glyph is drawn; static,
	 * shared by every font and only ever enlarged.
	 */
	private static int[] resetBuffer = new int[64 * 64];
	private static int[] genBuffer = new int[1];
	/**
	 * Index list 0..4095 shared by all fonts; idxBuffer holds its GL buffer name, where 0 means
	 * not uploaded yet.
	 */
	private static ShortBuffer idxContent = getByteBuffer(8192).asShortBuffer();
	static {
		for (short i = 0; i < 4096; i++)
			idxContent.put(i);
		idxContent.flip();
		AdaFont.idxBuffer = 0;
	}
	
	private int charWidth[] = new int[128], fontSize;
	private char[] charBuffer = new char[1];
	private Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private int textureID;
	private int verBuffer;
	private int texBuffer;
	private int[] free;
	/**
	 * limit is the number of atlas slots; free[0..top) holds slot ids not yet given to a glyph.
	 */
	private int sourceW, sourceH, limit, top;
	private HashMap<CharKey, Node> charMap = new HashMap<CharKey, Node>();
	private CharKey key = new CharKey();
	private Node head, tail;
	
	public AdaFont(int size, int sourceWidth, int sourceHeight) {
		fontSize = size;
		sourceW = sourceWidth;
		sourceH = sourceHeight;
		// Slots are fontSize wide but fontSize+1 apart vertically, leaving one spare pixel row;
		// e.g. size 16 on a 256x256 atlas gives 16 columns times 15 rows = 240 slots.
		limit = (sourceW / size) * (sourceH / (size + 1));
		if (resetBuffer.length < size * size)
			resetBuffer = new int[size * size];
		bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);
		// Advance widths are measured once for codes 31..126, then the space is forced to half the
		// font size.
		for (int i = 31; i < 127; i++) {
			charBuffer[0] = (char)i;
			charWidth[i] = Math.round(paint.measureText(charBuffer, 0, 1));
		}
		charWidth[32] = size / 2;
		free = new int[limit];
		for (int i = 0; i < limit; i++)
			free[i] = i;
		top = limit;
	}
	
	private void appendNode(Node node) {
		if (head != null) {
			node.next = head;
			head.last = node;
			head = node;
		} else
			head = tail = node;
		// A new CharKey is stored because the shared key field is mutated by every lookup.
		charMap.put(new CharKey(node.ch), node);
	}
	
	private int buildBuffer(AdaEGL11 egl, int target, FloatBuffer buffer) {
		egl.glGenBuffers(1, genBuffer, 0);
		egl.glBindBuffer(target, genBuffer[0]);
		// glBufferData takes bytes, so float counts are multiplied by four here and short counts
		// by two in the overload below.
		egl.glBufferData(target, buffer.limit() * 4, buffer, GLES11.GL_STATIC_DRAW);
		return genBuffer[0];
	}
	
	private int buildBuffer(AdaEGL11 egl, int target, ShortBuffer buffer) {
		egl.glGenBuffers(1, genBuffer, 0);
		egl.glBindBuffer(target, genBuffer[0]);
		egl.glBufferData(target, buffer.limit() * 2, buffer, GLES11.GL_STATIC_DRAW);
		return genBuffer[0];
	}
	
	private int buildTexture(AdaEGL11 egl) {
		egl.glGenTextures(1, genBuffer, 0);
		egl.glBindTexture(GLES11.GL_TEXTURE_2D, genBuffer[0]);
		egl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		egl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		egl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		egl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		// allocateDirect zeroes its contents, so the atlas starts fully transparent.
		ByteBuffer byteBuffer = getByteBuffer(sourceW * sourceH * 4);
		egl.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, sourceW, sourceH, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, byteBuffer);
		return genBuffer[0];
	}
	
	private void buildTextureBuffer(AdaEGL11 egl) {
		textureID = buildTexture(egl);
		// Each slot gets eight shorts and eight floats: four corners of a fontSize square at the
		// origin (top-left, bottom-left, bottom-right, top-right), with texture coordinates
		// normalized to the atlas at the same slot position getTextureID uploads to.
		ShortBuffer vtxBuffer = getByteBuffer(limit * 8 * 2).asShortBuffer();
		FloatBuffer texBuffer = getByteBuffer(limit * 8 * 4).asFloatBuffer();
		int countX = sourceW / fontSize, x, y, w, h;
		float sX, sY, eX, eY;
		for (int i = 0; i < limit; i++) {
			x = (short)((i % countX) * fontSize);
			y = (short)((i / countX) * (fontSize + 1));
			w = (short)fontSize;
			h = (short)fontSize;
			vtxBuffer.put((short)0);
			vtxBuffer.put((short)0);
			vtxBuffer.put((short)0);
			vtxBuffer.put((short)h);
			vtxBuffer.put((short)w);
			vtxBuffer.put((short)h);
			vtxBuffer.put((short)w);
			vtxBuffer.put((short)0);
			sX = x / (float)sourceW;
			sY = y / (float)sourceH;
			eX = (x + w) / (float)sourceW;
			eY = (y + h) / (float)sourceH;
			texBuffer.put(sX);
			texBuffer.put(sY);
			texBuffer.put(sX);
			texBuffer.put(eY);
			texBuffer.put(eX);
			texBuffer.put(eY);
			texBuffer.put(eX);
			texBuffer.put(sY);
		}
		vtxBuffer.flip();
		texBuffer.flip();
		verBuffer = buildBuffer(egl, GLES11.GL_ARRAY_BUFFER, vtxBuffer);
		this.texBuffer = buildBuffer(egl, GLES11.GL_ARRAY_BUFFER, texBuffer);
	}
	
	private void drawChar(AdaEGL11 egl, int id) {
		if (AdaFont.idxBuffer == 0)
			AdaFont.idxBuffer = buildBuffer(egl, GLES11.GL_ELEMENT_ARRAY_BUFFER, idxContent);
		// id*8 is where this slot's eight components start in the vertex and coordinate buffers.
		egl.customDrawQuads(textureID, verBuffer, texBuffer, AdaFont.idxBuffer, id * 8);
	}
	
	public static ByteBuffer getByteBuffer(int capacity) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}
	
	private Node getNode(int ch) {
		// Reusing the single key object avoids an allocation per character looked up.
		Node node = charMap.get(key.setKey(ch));
		// A hit that is not the head is unlinked and relinked at the head; not being head means
		// the list has at least two nodes, so head is non-null.
		if (node != null && node != head) {		// 移至链首
			if (node != tail) {
				node.last.next = node.next;
				node.next.last = node.last;
			} else {
				tail = tail.last;
				tail.next = null;
			}
			node.next = head;
			node.last = null;
			head.last = node;
			head = node;
		}
		return node;
	}
	
	private int getTextureID(AdaEGL11 egl, int ch) {
		Node node = getNode(ch);
		if (node != null)	// 从链中找到此字
			return node.id;
		// With every slot taken, the tail is evicted and its id pushed, so the pop just below
		// reuses it.
		if (charMap.size() >= limit) 	// 链满没产生free则强制从尾节点删除
			free[top++] = removeNode().id;
		node = new Node(ch, free[--top]);
		appendNode(node);	// 加入链首
		bitmap.setPixels(AdaFont.resetBuffer, 0, fontSize, 0, 0, fontSize, fontSize);	// 重置bitmap，避免绘制重影
		charBuffer[0] = (char)ch;
		FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(charBuffer, 0, 1, 0, -fm.top - fm.descent + 0.1f, paint);
		// The atlas and quad buffers are built on the first miss, before the upload below needs
		// them.
		if (textureID == 0)
			buildTextureBuffer(egl);
		int bufferSize = fontSize * fontSize * 4;
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
		bitmap.copyPixelsToBuffer(buffer);
		// Each pixel's first three bytes become 0xff and the fourth is kept, so the glyph uploads
		// as white with the drawn alpha as its coverage.
		for (int i = 0; i< bufferSize; i+= 4) {
			buffer.position(i);
			buffer.put((byte)0xff);
			buffer.put((byte)0xff);
			buffer.put((byte)0xff);
		}
		buffer.flip();
		int countX = sourceW / fontSize;
		egl.glBindTexture(GLES11.GL_TEXTURE_2D, textureID);
		// Slot position: column id%countX, row id/countX with a fontSize+1 row pitch, matching the
		// texture coordinates.
		egl.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, (node.id % countX) * fontSize, (node.id / countX) * (fontSize + 1), fontSize, fontSize, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, buffer);
		return node.id;
	}
	
	private Node removeNode() {
		Node last = tail;
		// Precondition: the list is non-empty; with one node both ends are cleared.
		if (tail != head) {
			tail = tail.last;
			tail.next = null;
		} else
			head = tail = null;
		charMap.remove(key.setKey(last.ch));
		return last;
	}
	
	public int charWidth(int ch) {
		// Codes 128 and above have no measured entry and advance by the full font size.
		return ch < 128? charWidth[ch]: fontSize;
	}

	public void clearTexture(AdaEGL11 egl) {
		egl.glDeleteBuffers(2, new int[] {verBuffer, texBuffer}, 0);
		verBuffer = texBuffer = 0;
		egl.glDeleteTextures(1, new int[]{textureID}, 0);
		textureID = 0;
		head = tail = null;
		for (int i = 0; i < limit; i++)
			free[i] = i;
		top = limit;
		charMap.clear();
		// The index buffer is static, so clearing one font makes every font re-upload it on its
		// next draw.
		if (AdaFont.idxBuffer != 0) {
			egl.glDeleteBuffers(1, new int[] {AdaFont.idxBuffer}, 0);
			AdaFont.idxBuffer = 0;
		}
	}
	
	public void destroy() {
		bitmap.recycle();
	}

	public void drawText(AdaEGL11 gl, char[] buffer, int offset, int len, int x, int y) {
		gl.glPushMatrix();
		if (x != 0 || y != 0)
			gl.glTranslatef(x, y, 0);
		for (int i = offset; i < offset + len; i++) {
			char ch = buffer[i];
			// Control codes and 129..255 are skipped without advancing; other characters are drawn
			// and the pen moves right by their width, inside a pushed matrix so the caller's
			// transform is restored.
			if (ch < 32 || (ch > 128 && ch < 256))
				continue;
			drawChar(gl, getTextureID(gl, ch));
			gl.glTranslatef(charWidth(ch), 0, 0);
		}
		gl.glPopMatrix();
	}
	
	private class CharKey {
		public int ch;
		
		public CharKey() {
		}
		
		public CharKey(int ch) {
			this.ch = ch;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality and hash use only the code, so the mutated lookup key matches a stored key
			// for the same character.
			return ch == ((CharKey)o).ch;
		}
		
		@Override
		public int hashCode() {
			return ch;
		}
		
		public CharKey setKey(int ch) {
			this.ch = ch;
			return this;
		}
	}
	
	private class Node {
		public int id, ch;
		public Node last, next;
		
		public Node(int ch, int id) {
			this.ch = ch;
			this.id = id;
		}
		
		@Override
		public boolean equals(Object o) {
			return ch == ((Node)o).ch;
		}
	}
}
