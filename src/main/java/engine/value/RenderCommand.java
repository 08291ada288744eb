package engine.value;

import engine.CommandRunner;

/**
 * One pooled draw command. RenderCommands fills the opcode and its arguments; a custom draw
 * (opcode 90) carries its name and arguments for the runner's drawCustom instead.
 */
public final class RenderCommand {
    public int opcode;
    public int arg1, arg2, arg3, arg4, arg5, arg6, arg7;
    public Object target;
    public CommandRunner runner;

    public String name;
    public int index, x, y, width, height, alpha;
}
