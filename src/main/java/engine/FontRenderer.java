/*
 * Keeps a process-wide list of fonts, at most one per pixel size, and draws text with the selected
 * one through the GL adapter. create adds a renderer for a size. select and find look one up by
 * size, and select also makes it the current font returned by getCurrent. Drawing works out the
 * string width from per-character widths and shifts the position by the align code. It then paints
 * an optional shadow or outline pass, then the fill pass, and finally restores the shared render
 * colour.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaFont;

import engine.value.Color;
import util.ObjectList;
import util.Utils;

public final class FontRenderer {
    private static FontRenderer currentFont;
    private static ObjectList fonts;
    private static ObjectList releasedFonts;
    /**
     * 0 draws the fill only, 1 adds a shadow offset by (+1, +1), 2 adds an outline of four
     * one-pixel offsets; other values act like 0.
     */
    private int effectMode;
    private Color fillColor;
    private Color shadowColor;
    /**
     * Scratch characters shared by drawString and drawNumber, 256 long; drawNumber keeps index 0
     * for the minus sign.
     */
    private char[] charBuffer;
    private int size;
    private int textureBytes;
    private AdaFont font;

    public final int measure(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += this.font.charWidth(text.charAt(i));
        }

        return width;
    }

    private FontRenderer(int size, int style, int filterFlag) {
        super();
        this.charBuffer = new char[256];
        this.fillColor = GsConfig.getSystemColor(1);
        this.shadowColor = GsConfig.getSystemColor(0);
        this.size = size;
        // Memory is four bytes per pixel of a size × size square plus a fixed 51200; size 16 gives
        // 1024 + 51200 = 52224 bytes, requested before the font object is built.
        this.textureBytes = (size * size << 2) + 51200;
        MemoryManager.ensureFree(this.textureBytes);
        this.font = new AdaFont(size, style, filterFlag);
    }

    public static FontRenderer getCurrent() {
        return FontRenderer.currentFont;
    }

    /**
     * Linear search by size that makes the match current for getCurrent; a size never passed to
     * create ends in a RuntimeException.
     */
    public static FontRenderer select(int size) {
        for (int i = 0; i < FontRenderer.fonts.size(); ++i) {
            FontRenderer renderer = (FontRenderer)FontRenderer.fonts.get(i);
            if(renderer.size == size) {
                FontRenderer.currentFont = renderer;
                return renderer;
            }
        }

        throw new RuntimeException("Don\'t fint font " + size);
    }

    /**
     * A size already in the list is only reported, so the style and filterFlag of this later call
     * are ignored.
     */
    public static void create(int size, int style, int filterFlag) {
        for (int i = 0; i < FontRenderer.fonts.size(); ++i) {
            FontRenderer renderer = (FontRenderer)FontRenderer.fonts.get(i);
            if(renderer.size == size) {
                System.out.println("Font already create " + size);
                return;
            }
        }

        FontRenderer.fonts.append(new FontRenderer(size, style, filterFlag));
    }

    public static void clearTextures(AdaEGL11 gl) {
        for (int i = 0; i < FontRenderer.fonts.size(); ++i) {
            ((FontRenderer)FontRenderer.fonts.get(i)).font.clearTexture(gl);
        }
    }

    /**
     * Same search as select, but it leaves currentFont unchanged and returns null when absent.
     */
    public static FontRenderer find(int size) {
        for (int i = 0; i < FontRenderer.fonts.size(); ++i) {
            FontRenderer renderer = (FontRenderer)FontRenderer.fonts.get(i);
            if(renderer.size == size) {
                return renderer;
            }
        }

        return null;
    }

    public static void releaseTextures(AdaEGL11 gl) {
        for (int i = 0; i < FontRenderer.releasedFonts.size(); ++i) {
            ((FontRenderer)FontRenderer.releasedFonts.get(i)).font.clearTexture(gl);
        }

        // Emptied after clearing so the same fonts are not cleared again on the next call.
        FontRenderer.releasedFonts.clearReferences();
    }

    public final void drawNumber(AdaEGL11 gl, int value, int x, int y, int alignMode) {

        int digitInfo[] = Utils.digitsOf(value);
        // digitInfo[0] = number of digits
        // digitInfo[2..] = numeric digits

        int digits = digitInfo[0];

        // Write digits into charBuffer
        for (int i = 0; i < digits; i++) {
            // Digits start at index 1, leaving index 0 free for the sign.
            charBuffer[i + 1] = (char) ('0' + digitInfo[i + 2]);
        }

        int startIndex;

        // For -42 the buffer holds '-', '4', '2' and the draw covers index 0 with count 3; for 42
        // it starts at index 1 with count 2.
        if (value < 0) {
            startIndex = 0;
            charBuffer[0] = '-';
        } else {
            startIndex = 1;
        }

        drawChars(
                gl,
                charBuffer,
                startIndex,
                digits + 1 - startIndex,
                x,
                y,
                alignMode);
    }
    /**
     * Copies the text into the shared buffer and draws it from index 0; null draws nothing.
     */
    public final void drawString(AdaEGL11 gl, String text, int x, int y, int align) {
        if(text != null) {
            int length = text.length();
            for(int i = 0; i < length; ++i) {
                this.charBuffer[i] = text.charAt(i);
            }

            this.drawChars(gl, this.charBuffer, 0, length, x, y, align);
        }

    }
    public final void drawChars(AdaEGL11 gl, char[] chars, int offset, int count, int x, int y, int align) {
        int totalWidth = 0;
        // The same sum measure computes, used for horizontal alignment; vertical alignment uses
        // the font size as the line height.
        for (int i = offset; i < offset + count; ++i) {
            totalWidth += this.font.charWidth(chars[i]);
        }

        x += SpriteImage.alignX(align, totalWidth);
        y += SpriteImage.alignY(align, this.size);
        // Effect passes use shadowColor and go first, so the fill pass at the unshifted position
        // lands on top.
        switch(this.effectMode) {
            case 1: {
                this.shadowColor.applyColor(gl);
                this.font.drawText(gl, chars, offset, count, x + 1, y + 1);
                break;
            }
            case 2: {
                this.shadowColor.applyColor(gl);
                this.font.drawText(gl, chars, offset, count, x + 1, y);
                this.font.drawText(gl, chars, offset, count, x - 1, y);
                this.font.drawText(gl, chars, offset, count, x, y - 1);
                this.font.drawText(gl, chars, offset, count, x, y + 1);
                break;
            }
        }

        this.fillColor.applyColor(gl);
        this.font.drawText(gl, chars, offset, count, x, y);
        // Resets the colour to the one held by RenderCommands.state so later draws are not tinted
        // with fillColor.
        RenderCommands.state.applyColor(gl);
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * -1 in any argument keeps that setting; other colour values are system colour indexes passed
     * to GsConfig.
     */
    public final void setColors(int fillColor, int shadowColor, int effectMode) {
        if(fillColor != -1) {
            this.fillColor = GsConfig.getSystemColor(fillColor);
        }

        if(shadowColor != -1) {
            this.shadowColor = GsConfig.getSystemColor(shadowColor);
        }

        if(effectMode != -1) {
            this.effectMode = effectMode;
        }

    }

    public final int charWidth(int ch) {
        return this.font.charWidth(ch);
    }

    static {
        FontRenderer.currentFont = null;
        FontRenderer.fonts = new ObjectList();
        FontRenderer.releasedFonts = new ObjectList();
    }
}
