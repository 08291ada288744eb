package app.sprite;

import util.ObjectList;

/**
 * Playback cursor over an engine.Animation resource: current index, tick within it and attributes.
 */
public final class Animation {
  private boolean looping;
  public int frame;
  public int duration;
  public int currentIndex;
  public String resourceName;
  public boolean finished;
  public ObjectList attributes;
  public int frameCount;
  public int[] frameEnds;

  public Animation(String name, int marker, int layer) {
    this.duration = layer;
    this.resourceName = name;
    // A negative marker stores the index without loading the resource.
    if (marker < 0) {
      this.currentIndex = marker;
    } else {
      setFrame(marker);
    }
  }

  public final void setFrame(int index) {
    this.currentIndex = index;
    engine.Animation source = engine.Animation.loadAnimation(this.resourceName);
    source.triggerEvents(index, this.attributes);
    this.looping = source.isLooping(index);
    // frameCount comes from the resource's duration for this index, and frame restarts at 0.
    this.frameCount = source.getDuration(index);
    this.frame = 0;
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
   * In a looping sequence of 3, frame goes 1, 2, 0. A sequence of length 1 is never reset.
   */
  public final boolean advance() {
    this.finished = false;
    this.frame++;
    if (this.frame >= this.frameCount) {
      if (this.looping) {
        if (this.frameCount > 1) {
          this.frame = 0;
        }
      } else {
        this.finished = true;
      }
    }
    return this.finished;
  }
}
