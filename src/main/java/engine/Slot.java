package engine;

/**
 * Offsets, flags and frame for a Popup. The constructor ignores its argument.
 */
final class Slot {
  public int offsetX, offsetY, flags;
  public Popup.Frame frame;

  Slot(Popup popup) {
  }

}
