package app.sprite;

import engine.SpriteImage;

public final class FrameData {
  public int height;
  public int depth;
  public int width;
  public String name;
  public int[] glyphs;

  /**
   * TextPainter reads each glyphs entry as the advance width of character index + 32.
   */
  public FrameData(String imagePath, int columns, int rows, int cellScale, boolean hasGlyphs) {
    this.name = imagePath;
    this.depth = cellScale;
    this.width = columns;
    this.height = rows;
    if (hasGlyphs) {
      SpriteImage image = SpriteImage.load(this.name);
      glyphs = new int[image.getQuadCount()];
      for (int i = 0; i < glyphs.length; i++) {
        glyphs[i] = image.getSourceX(i);
      }
    }
  }
}
