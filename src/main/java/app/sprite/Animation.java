package app.sprite;

import util.ObjectList;

/**
 * Playback cursor over an engine.Animation resource: current index, tick within it and attributes.
 */
public final class Animation {
  private boolean looping;
  public int tick;
  public int flip;
  public int frameIndex;
  public String resourceName;
  public boolean finished;
  public ObjectList attributes;
  public int duration;
  public int[] partLayers;

  public Animation(String name, int frameIndex, int flip) {
    this.flip = flip;
    this.resourceName = name;
    // A negative frameIndex stores the index without loading the resource.
    if (frameIndex < 0) {
      this.frameIndex = frameIndex;
    } else {
      setFrame(frameIndex);
    }
  }

  public final void setFrame(int index) {
    this.frameIndex = index;
    engine.Animation source = engine.Animation.loadAnimation(this.resourceName);
    source.triggerEvents(index, this.attributes);
    this.looping = source.isLooping(index);
    // duration comes from the resource's duration for this index, and tick restarts at 0.
    this.duration = source.getDuration(index);
    this.tick = 0;
  }

  // attributes are stored as alternating key/value entries
  public final void setAttribute(String key, String value) {
    if (this.attributes == null) {
      this.attributes = new ObjectList(4);
    }
    for (int i = 0; i < this.attributes.size(); i += 2) {
      // On a key match the entry after it is replaced.
      if (this.attributes.get(i).equals(key)) {
        this.attributes.set(i + 1, value);
        return;
      }
    }
    this.attributes.add(key);
    this.attributes.add(value);
  }

  /**
   * Ticks once. Returns true when a non-looping sequence reaches its end, and on every later call.
   * In a looping sequence of 3, tick goes 1, 2, 0. A sequence of length 1 is never reset.
   */
  public final boolean advance() {
    this.finished = false;
    this.tick++;
    if (this.tick >= this.duration) {
      if (this.looping) {
        if (this.duration > 1) {
          this.tick = 0;
        }
      } else {
        this.finished = true;
      }
    }
    return this.finished;
  }
}
