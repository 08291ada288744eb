package engine;

/**
 * Offsets, flags and frame for a ScriptThread. The constructor ignores its argument.
 */
final class Slot {
  public int offsetX, offsetY, flags;
  public ScriptThread.FunctionInfo frame;

  Slot(ScriptThread popup) {
  }

}
