/*
 * Turns a sprite image, or a bare rectangle, into a touch button that onTick drives once per tick.
 * The pointer state and an optional trigger key move it between states 0 to 4. frameMap maps each
 * state to an animation frame, and sounds can give each state a sound effect. Static activeSprite
 * lets only one instance own the pointer at a time. isActive reports whether a sprite holds the
 * pointer or has released it since the last reset. bounds holds the hit rectangle as x, y, width
 * and height, shifted by flip and by the paint offset.
 */
package app.sprite;

import engine.KeyState;
import engine.MusicManager;
import engine.PointerTracker;
import engine.RenderCommands;
import engine.ScriptThread;
import engine.SpriteImage;
import util.IntList;

public final class Sprite {
  private Animation animation;
  private String[] sounds;
  private int frameIndex;
  /**
   * Set when the owning sprite gives up the pointer; reset clears it.
   */
  private static boolean stateChanged;
  private int offsetX;
  private int offsetY;
  private int[] bounds = new int[4];
  private int state = 0;
  private int triggerKey;
  private boolean suspended;
  private static IntList frameFlags = new IntList();
  private int[] frameMap;
  private static Sprite activeSprite;
  private boolean inside;
  private boolean wasInside;

  /**
   * Builds an animation-less hit area that uses the type 4 frame map, with its rectangle taken
   * from width, height and the align code.
   */
  public Sprite(int width, int height, int align, int triggerKey, int flip) {
    this(null, 4, triggerKey, 0, 0, flip);
    bounds[0] = SpriteImage.alignX(align, width);
    bounds[1] = SpriteImage.alignY(align, height);
    bounds[2] = width;
    bounds[3] = height;
  }

  public Sprite(int width, int height, int align, int triggerKey, int xOffset, int yOffset, int flip) {
    this(null, 4, triggerKey, 0, 0, flip);
    bounds[0] = SpriteImage.alignX(align, width);
    bounds[1] = SpriteImage.alignY(align, height);
    bounds[2] = width;
    bounds[3] = height;
    setOffset(xOffset, yOffset);
  }

  public Sprite(String imagePath, int type, int triggerKey, int flip) {
    this(imagePath, type, triggerKey, 0, 0, flip);
  }

  public Sprite(String imagePath, int type, int triggerKey, int xOffset, int yOffset, int flip) {
    if (imagePath != null) {
      // Created with -1 so the resource loads only once, in the setFrame(0) call that follows.
      animation = new Animation(imagePath, -1, flip);
      animation.setFrame(0);
      frameFlags.clear();
      // frameFlags is shared static scratch, so it is cleared first. Entries 1 to 4 become x, y, width
      // and height.
      engine.Animation.loadAnimation(animation.resourceName).collectFrameFlags(frameFlags, 0, 0);
      for (int i = 1; i < 5; i++) {
        bounds[i - 1] = frameFlags.get(i);
      }
    }

    // maps each touch state to the animation frame shown for it
    switch (type) {
      // The index is the state. Type 1 changes frame only when suspended, while types 3 and 4 show
      // frames 1, 2 and 3 for states 1, 3 and 4. State 2 looks up entry 1 or 0 depending on
      // whether the pointer is inside.
      case 1:
        frameMap = new int[]{0, 0, 0, 0, 1};
        break;
      case 2:
        frameMap = new int[]{0, 1, 0, 0, 2};
        break;
      case 3:
      case 4:
        frameMap = new int[]{0, 1, 0, 2, 3};
        break;
      default:
        break;
    }
    this.triggerKey = triggerKey;
    int oldX = bounds[0];
    int oldY = bounds[1];
    // Flip 2 falls through and mirrors both axes, flip 6 mirrors y only, and flip 4 mirrors x
    // only. Example: x 10 with width 20 becomes x -30, so the span 10..30 turns into -30..-10.
    switch (flip) {
      case 2:
        bounds[0] = -oldX - bounds[2];
      case 6:
        bounds[1] = -oldY - bounds[3];
        break;
      case 4:
        bounds[0] = -oldX - bounds[2];
        break;
      default:
        break;
    }

    // Applied after the flip, so the offset moves the mirrored rectangle.
    setOffset(xOffset, yOffset);
  }

  /**
   * Meant to run once per frame: it clears the one-frame stateChanged flag and frees pointer
   * ownership once the pointer state is 0.
   */
  public static void reset() {
    if (PointerTracker.getState() == 0) {
      activeSprite = null;
    }
    stateChanged = false;
  }

  /**
   * The index is a state. Nothing happens while the mapped frame is already shown, so a sound
   * plays only on a frame change, and never in state 2.
   */
  private void setFrame(int index) {
    if (frameIndex != frameMap[index]) {
      frameIndex = frameMap[index];
      if (sounds != null && sounds[index] != null && state != 2) {
        MusicManager.playSfx(sounds[index], false);
      }
      if (animation != null) {
        animation.setFrame(frameMap[index]);
      }
    }
  }

  private void setState(int newState) {
    // only one sprite at a time owns the pointer
    if (activeSprite == this || activeSprite == null) {
      if (newState == 0) {
        if (activeSprite == this) {
          stateChanged = true;
          activeSprite = null;
        }
      } else {
        activeSprite = this;
      }
      // Leaving state 3 keeps the activation frame on screen; onTick returns to frame 0 only after
      // the animation finishes while idle.
      boolean releasing = (this.state == 3 && newState == 0);
      this.state = newState;
      int frame = newState;
      // While dragging, frame index 1 shows the pressed look if the pointer is inside the padded
      // bounds, and index 0 shows otherwise.
      if (newState == 2) {
        frame = this.inside ? 1 : 0;
      }
      if (!releasing) {
        setFrame(frame);
      }
    }
  }

  public static boolean isActive() {
    return activeSprite != null || stateChanged;
  }

  /**
   * The comparisons are strict, so the edges miss. Padding widens each side by 32: bounds 0, 0,
   * 100, 50 accept x from -31 to 131.
   */
  private boolean hitTest(boolean padded) {
    int padX = padded ? 32 : 0;
    int padY = padded ? 32 : 0;
    int touchX = PointerTracker.getLastX();
    int touchY = PointerTracker.getLastY();
    return touchX > bounds[0] - padX && touchX < bounds[0] + bounds[2] + padX && touchY > bounds[1] - padY && touchY < bounds[1] + bounds[3] + padY;
  }

  public final int onTick(ScriptThread thread) {
    // An idle sprite falls back to frame 0 after its animation ends, or on every tick if it has no
    // animation or its frame lasts one tick.
    if (animation == null || animation.advance() || animation.duration == 1) {
      if (state == 0) {
        setFrame(0);
      }
    }
    if (suspended) {
      return 0;
    }
    // A sprite in state 3 sees no pointer, so the next tick drops it back to 0 and state 3 is
    // returned for exactly one tick. An inactive thread also reads as no pointer.
    int touchState = thread.isActive() && this.state != 3 ? PointerTracker.getState() : 0;
    if (touchState == 0) {
      // Lifting the pointer after a press, or after a drag that ended inside the padded area,
      // activates the sprite.
      if (this.state == 1 || this.state == 2 && this.inside) {
        setState(3);
      } else {
        setState(0);
      }
      this.wasInside = false;
    }
    if (touchState == 1) {
      // A press starts only when the pointer was up on the previous tick and lands inside the
      // unpadded bounds. Because wasInside is set while the pointer is down, sliding onto the
      // sprite does not press it.
      if (this.state == 0 && !this.wasInside && hitTest(false)) {
        setState(1);
      }
      this.wasInside = true;
    }
    if (touchState == 2 && (this.state == 1 || this.state == 2)) {
      this.inside = hitTest(true);
      setState(2);
    }
    // The trigger key can activate the sprite only while it is idle.
    if (triggerKey != -1 && this.state == 0 && KeyState.isKeyActive(triggerKey)) {
      setState(3);
    }
    return this.state;
  }

  /**
   * The old offset is subtracted before the new one is added, so bounds always carry exactly the
   * current offset.
   */
  public final void setOffset(int x, int y) {
    if (offsetX != x || offsetY != y) {
      bounds[0] -= offsetX;
      bounds[1] -= offsetY;
      offsetX = x;
      offsetY = y;
      bounds[0] += offsetX;
      bounds[1] += offsetY;
    }
  }

  public final void setAttribute(String key, String value) {
    if (animation != null) {
      animation.setAttribute(key, value);
    }
  }

  /**
   * Suspension forces state 4, and resuming forces state 0. Either way the matching frame is shown
   * and pointer ownership is dropped without setting stateChanged.
   */
  public final void setSuspended(boolean suspend) {
    if (suspended != suspend) {
      suspended = suspend;
      if (suspend) {
        state = 4;
      } else {
        state = 0;
      }
      setFrame(state);
      if (activeSprite == this) {
        activeSprite = null;
      }
    }
  }

  public final void setSounds(String[] soundRefs) {
    sounds = soundRefs;
  }

  public final void paint() {
    if (animation != null) {
      RenderCommands.drawAnimation(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, -1, animation.tick, offsetX, offsetY, animation.flip, animation.attributes);
    }
  }

  public final void release() {
    setState(0);
  }

  /**
   * Returns the live array, so callers see later offset changes.
   */
  public final int[] getBounds() {
    return bounds;
  }
}
