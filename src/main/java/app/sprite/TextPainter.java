/*
 * Lays out a string with inline color, alignment and newline codes into wrapped lines once, at
 * construction, and then draws a chosen range of those lines. Each character becomes a packed int
 * token. When fontMetrics is given, ASCII 32 to 127 is measured with its per-glyph widths;
 * everything else is measured with the FontRenderer. lineBreaks records each line's start and
 * pixel width, which draw uses for alignment. draw can also reveal text gradually: setMovie sets
 * how many calls pass between reveals and how many characters each reveal adds, and the
 * "textMovie" config flag shows whether a reveal is running.
 */
package app.sprite;

import adapter.AdaEGL11;
import engine.FontRenderer;
import engine.GsConfig;
import engine.SpriteImage;
import util.IntList;
import util.Utils;

public final class TextPainter {
  private FontRenderer font;
  private int lineWidth;
  private int movieFrames;
  private int movieStep;
  /**
   * movieCounter counts draw calls toward the next reveal step.
   */
  private int movieCounter;
  /**
   * movieLimit is the number of characters draw may show.
   */
  private int movieLimit;
  private IntList glyphTokens = new IntList();
  private IntList lineBreaks = new IntList();
  /**
   * Collects consecutive FontRenderer characters of one color until they are drawn together.
   */
  private char[] lineChars = new char[256];
  private FrameData fontMetrics;
  private int lineSpacing;
  public int y;
  public int x;
  private int blockAlign;

  public TextPainter(String text, FrameData fontMetrics, int fontId, int width, int spacing, int color, int blockAlign) {
    this(text, fontMetrics, fontId, width, spacing, color, 0, 0, blockAlign);
  }

  /**
   * x and y are where draw is queued; blockAlign is the block alignment code in draw.
   */
  public TextPainter(String text, FrameData fontMetrics, int fontId, int width, int spacing, int color, int y, int x, int blockAlign) {
    this.font = FontRenderer.select(fontId);
    this.fontMetrics = fontMetrics;
    this.lineWidth = width;
    this.lineSpacing = spacing;
    this.y = y;
    this.x = x;
    this.blockAlign = blockAlign;
    this.glyphTokens.clear();
    this.lineBreaks.clear();
    // each token packs char << 16 | alignment << 8 | color; "$A", "$C" and "$N" are control codes
    IntList tokens = new IntList(text.length());
    int currentAttr = 0;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      // The code letter is consumed too. $A and $C then read the next two digits, so "$C05" sets
      // color 5. Unknown codes drop both characters; a '$' that ends the text is drawn.
      if (ch == '$' && i + 1 < text.length()) {
        i++;
        switch (text.charAt(i)) {
          case 'A':
          case 'a':
            currentAttr = Utils.parseIntRange(text, i + 1, i + 3);
            i += 2;
            break;
          case 'C':
          case 'c':
            color = Utils.parseIntRange(text, i + 1, i + 3);
            i += 2;
            break;
          case 'N':
          case 'n':
            tokens.add(0);
            break;
        }
      } else {
        // Example: 'A' (65) with attribute 1 and color 5 packs to 0x410105.
        int token = (ch << 16) | (currentAttr << 8) | color;
        tokens.add(token);
      }
    }
    // lineBreaks holds a (start index, width) pair for every line
    int lineStart = 0;
    int widthSum = 0;
    boolean lineReset = false;
    for (int j = 0; j < tokens.size(); j++) {
      int token = tokens.get(j);
      int codepoint = token >>> 16;
      int glyphWidth;
      // Image glyph widths are indexed from the space character, so codepoint 65 reads glyphs[33].
      if (fontMetrics != null && codepoint >= 32 && codepoint < 128) {
        glyphWidth = fontMetrics.glyphs[codepoint - 32];
      } else {
        glyphWidth = this.font.charWidth(codepoint);
      }
      if (codepoint == 0) {
        // Removes the newline and steps back so the next token isn't skipped, which keeps start
        // indexes matching glyphTokens. A newline at the start or right after a wrap adds no line,
        // while repeated newlines add empty ones.
        j--;
        tokens.removeAt(j + 1);
        if (widthSum != 0 || lineReset) {
          this.lineBreaks.add(lineStart);
          this.lineBreaks.add(widthSum);
          lineStart = j + 1;
          widthSum = 0;
          lineReset = true;
        }
      } else {
        if (widthSum + glyphWidth > this.lineWidth) {
          this.lineBreaks.add(lineStart);
          this.lineBreaks.add(widthSum);
          lineReset = false;
          widthSum = 0;
          lineStart = j;
        }
        widthSum += glyphWidth;
        this.glyphTokens.add(token);
      }
    }
    // The last line is always recorded, so an empty text still yields one line of width 0.
    this.lineBreaks.add(lineStart);
    this.lineBreaks.add(widthSum);
  }

  /**
   * A stepFrames of 0 or less turns the reveal off. Otherwise the counter starts full, so the
   * first draw call already adds visibleIncrement characters.
   */
  public final void setMovie(int stepFrames, int visibleIncrement) {
    this.movieFrames = stepFrames;
    this.movieStep = visibleIncrement;
    this.movieCounter = stepFrames;
    this.movieLimit = 0;
    GsConfig.setBoolean("textMovie", stepFrames > 0);
  }

  /**
   * A negative lineCount draws through the last line. The block is placed with blockAlign, using
   * lineWidth and the height of the lines drawn.
   */
  public final void draw(AdaEGL11 gl, int startLine, int lineCount, int x, int y) {
    int totalLines = this.lineBreaks.size() / 2;
    int endLine = startLine + lineCount;
    if (endLine > totalLines) {
      endLine = totalLines;
    }
    if (lineCount < 0) {
      endLine = totalLines;
    }
    int drawX = x + SpriteImage.alignX(this.blockAlign, this.lineWidth);
    int drawY = y + SpriteImage.alignY(this.blockAlign, this.lineSpacing * (endLine - startLine));
    boolean reachedEnd = true;
    // With no movie running, every character is visible.
    if (this.movieFrames <= 0) {
      this.movieLimit = Integer.MAX_VALUE;
    } else {
      this.movieCounter++;
      if (this.movieCounter >= this.movieFrames) {
        this.movieLimit += this.movieStep;
        this.movieCounter = 0;
      }
    }
    int drawnCount = 0;
    int lineX = drawX;
    for (int i = startLine; i < endLine; i++) {
      int lineStart = this.lineBreaks.get(i << 1);
      // Stops at a line that starts past the last glyph, such as the empty line left by a trailing
      // newline.
      if (lineStart >= this.glyphTokens.size()) {
        break;
      }
      int lineEnd;
      // A line ends where the next line starts, and the last line ends at the final glyph.
      if (i < totalLines - 1) {
        lineEnd = this.lineBreaks.get((i + 1) << 1);
      } else {
        lineEnd = this.glyphTokens.size();
      }
      // typewriter effect: cut the line once the visible character limit is reached
      drawnCount += lineEnd - lineStart;
      // Example: with movieLimit 7 and lines of 5 and 4 glyphs, the second line is cut to 2
      // glyphs, and reachedEnd turns false so the reveal continues.
      if (drawnCount > this.movieLimit) {
        lineEnd -= drawnCount - this.movieLimit;
        reachedEnd = false;
      }
      // A line that lies wholly past the limit ends the loop.
      if (lineEnd < lineStart) {
        break;
      }
      int rowWidth = this.lineBreaks.get((i << 1) + 1);
      // Alignment comes from the line's first token: 0 is left, 1 centered and 2 right. Any other
      // code keeps the previous line's x.
      switch ((this.glyphTokens.get(lineStart) >> 8) & 0xFF) {
        case 0:
          lineX = drawX;
          break;
        case 1:
          lineX = drawX + (this.lineWidth - rowWidth) / 2;
          break;
        case 2:
          lineX = drawX + this.lineWidth - rowWidth;
          break;
      }
      int prevColor = this.glyphTokens.get(lineStart) & 0xFF;
      this.font.setColors(prevColor, -1, -1);
      SpriteImage glyphImage = null;
      if (this.fontMetrics != null) {
        glyphImage = SpriteImage.load(this.fontMetrics.name);
      }
      int pendingRunX = 0;
      int glyphOffsetX = 0;
      boolean runStarted = false;
      int pendingChars = 0;
      for (int j = lineStart; j < lineEnd; j++) {
        int packed = this.glyphTokens.get(j);
        int nextPacked = 0;
        if (j < lineEnd - 1) {
          nextPacked = this.glyphTokens.get(j + 1);
        }
        int cp = packed >>> 16;
        // Image glyphs below codepoint 128 are drawn one at a time; any buffered FontRenderer run
        // is drawn first, at the x where it began.
        if (glyphImage != null && cp < 128) {
          if (pendingChars > 0) {
            this.font.drawChars(gl, this.lineChars, 0, pendingChars, lineX + pendingRunX, drawY, 0);
            pendingChars = 0;
          }
          glyphImage.drawAt(gl, cp - 32, lineX + glyphOffsetX, drawY);
          glyphOffsetX += this.fontMetrics.glyphs[cp - 32];
          pendingRunX = glyphOffsetX;
        } else {
          // pendingRunX is the x at which the current FontRenderer run began.
          this.lineChars[pendingChars++] = (char) cp;
          int nextColor = nextPacked & 0xFF;
          // flush the buffered run when the color changes or the line ends
          if (nextColor != prevColor || j == lineEnd - 1) {
            this.font.drawChars(gl, this.lineChars, 0, pendingChars, lineX + pendingRunX, drawY, 0);
            this.font.setColors(nextColor, -1, -1);
            pendingChars = 0;
            runStarted = true;
          }
          glyphOffsetX += this.font.charWidth(cp);
          // After a flush, the next run starts just past this character.
          if (runStarted) {
            pendingRunX = glyphOffsetX;
            runStarted = false;
          }
          prevColor = nextColor;
        }
      }
      drawY += this.lineSpacing;
    }
    // Once a single call shows everything, the movie stops and the config flag is cleared.
    if (reachedEnd) {
      this.movieFrames = 0;
      GsConfig.setBoolean("textMovie", false);
    }
  }

  public final boolean isMovieRunning() {
    return this.movieFrames > 0;
  }

  public final int getLineCount() {
    return this.lineBreaks.size() / 2;
  }
}
