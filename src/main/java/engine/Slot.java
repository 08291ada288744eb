package engine;

/**
 * One call frame of a ScriptThread: the caller's pc, local base, stack top and function. The
 * constructor ignores its argument.
 */
final class Slot {
  public int pc, localBase, stackTop;
  public ScriptThread.FunctionInfo function;

  Slot(ScriptThread thread) {
  }

}
