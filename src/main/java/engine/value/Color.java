package engine.value;

import adapter.AdaEGL11;

/**
 * RGBA color with float components
 */
public final class Color {
  public float red, green, blue, alpha;

  public Color() {
    this.red = 1.0F;
    this.green = 1.0F;
    this.blue = 1.0F;
    this.alpha = 1.0F;
  }

  /**
   * The top byte is ignored and alpha is always 1. For example, 0xFF8000 gives red 1.0, green
   * about 0.502 and blue 0.
   */
  public Color(int rgb) {
    setFromArgb(rgb);
  }

  public final void setRgba(float r, float g, float b, float a) {
    this.red = r;
    this.green = g;
    this.blue = b;
    this.alpha = a;
  }

  public final void setFromArgb(int argb) {
    this.red   = ((argb >>> 16) & 0xFF) / 255f;
    this.green = ((argb >>> 8)  & 0xFF) / 255f;
    this.blue  =  (argb         & 0xFF) / 255f;
    this.alpha = 1.0F;
  }

  public final void applyColor(AdaEGL11 egl) {
    egl.glColor4f(red, green, blue, alpha);
  }
}
