/*
 * Holds a font image name, frame index, mode and letter spacing; when hasGlyphs is set it loads
 * the image and caches each quad's width in glyphs, indexed by quad number.
 */
package app.sprite;

import engine.SpriteImage;

public final class FrameData {
  public int mode;
  public int letterSpacing;
  public int frameIndex;
  public String name;
  public int[] glyphs;

  public FrameData(String imagePath, int frameIndex, int mode, int letterSpacing, boolean hasGlyphs) {
    this.name = imagePath;
    this.letterSpacing = letterSpacing;
    this.frameIndex = frameIndex;
    this.mode = mode;
    if (hasGlyphs) {
      SpriteImage image = SpriteImage.load(this.name);
      glyphs = new int[image.getQuadCount()];
      for (int i = 0; i < glyphs.length; i++) {
        glyphs[i] = image.getQuadWidth(i);
      }
    }
  }
}
