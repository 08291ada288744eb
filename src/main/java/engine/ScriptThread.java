/*
 * Runs compiled script bytecode as cooperative threads that share one static scheduler. Scripts
 * are loaded into per-thread function tables with `start`, or during execution by a native call
 * that merges another script's functions. `stepAll` then gives each live, started and unpaused
 * thread in `allThreads` one slice of `execute`. A slice lasts until the thread sets a wait or
 * runs off the end of its code. Calls to names missing from the function table go to built-in
 * cases chosen by string hash, or else to the `CommandRunner` context. Child threads share their
 * parent's function table, script variables and thread group, and are destroyed along with the
 * parent.
 */
package engine;

import java.util.Enumeration;
import engine.value.DataTable;
import engine.value.MemoryCache;
import engine.value.NameIndex;
import engine.value.Value;
import util.ChainedHashTable;
import util.ObjectList;

/**
 * Bytecode interpreter thread for scripts
 */
public final class ScriptThread {

    /**
     * Sizes requested for the next child thread, set by a native call; the child constructor uses
     * them once and then zeroes them.
     */
    private static int pendingFrames;
    private static int pendingOperands;
    private static int pendingLocals;
    private static ScriptThread currentThread;

    /**
     * Count of bytecode words decoded since the last `stepAll` began, summed over every thread run
     * in that step.
     */
    private static int opCount;

    /**
     * Cache of loaded `DataTable`s, looked up by script file name so a script shared by several
     * threads is loaded only once.
     */
    private static MemoryCache cache = new MemoryCache(262144, 524288);

    static {
        MemoryManager.register(cache);
    }

    /**
     * Variables shared by every thread; operand roots other than -1 resolve here.
     */
    public static ChainedHashTable globals = new ChainedHashTable(128);
    /**
     * `NameIndex` entries looked up by position; values of kind 3 in `walkPath` and some native
     * calls index into this list.
     */
    private static ObjectList constants = new ObjectList();
    /**
     * Scheduling order for `stepAll`; only threads made by `newThread` with `isChild` false, plus
     * children placed by `insertThread` or `stepAll`, appear here.
     */
    private static ObjectList allThreads = new ObjectList();
    /**
     * Children spawned without `immediate`; they already ran one slice and join `allThreads` at
     * the start of the next `stepAll`.
     */
    private static ObjectList pendingThreads = new ObjectList();
    /**
     * Shared thread borrowed by `callFunction` for synchronous calls, and also appended to
     * `activeThreads` lists as a frame marker; it is never added to `allThreads`.
     */
    private static ScriptThread mainThread = new ScriptThread(null, 8, 16, 64);
    /**
     * Single Value returned by every `callFunction`, so its contents are replaced on the next
     * call.
     */
    private static Value result = new Value();

    /**
     * Scratch buffer for building call names; each user empties it after `toString`.
     */
    private static StringBuffer sb = new StringBuffer();

    /**
     * Argument buffers for built-in and context calls, up to nine arguments; the main thread fills
     * `nativeArgs` while every other thread shares `threadArgs`.
     */
    private static Value[] nativeArgs = new Value[9];
    private static Value[] threadArgs = new Value[9];

    static {
        new Value();
        for (int i=0;i<threadArgs.length;i++) {
            nativeArgs[i] = new Value();
            threadArgs[i] = new Value();
        }
    }

    /**
     * Function name to `FunctionInfo`; shared with children through the child constructor and
     * swapped into `mainThread` during `callFunction`.
     */
    private ChainedHashTable functions;
    private ChainedHashTable scriptVariables;
    /**
     * Ordered group shared by a root and its children; `isActive` treats the last member as the
     * active one.
     */
    private ObjectList threadGroup;
    /**
     * Spawned children, used to cascade `pause`, `resume` and `destroy`; a child removes itself on
     * `destroy`.
     */
    private ObjectList children = new ObjectList();
    /**
     * Children started by the running function, each frame's entries preceded by a `mainThread`
     * marker, so a return can destroy exactly that frame's children.
     */
    private ObjectList activeThreads = new ObjectList();
    private ScriptThread parent;
    private Slot[] callFrames;
    private Value[] operands;
    private Value[] locals;


    private FunctionInfo function;
    private String[] stringConsts;
    private short[] code;
    private String scriptName;
    private int[] intConsts;
    private boolean paused;
    private boolean started;
    private boolean alive;
    private Value returnValue = new Value();
    private CommandRunner context;
    /**
     * Names of the script and of the called functions, pushed on call and popped on return or
     * after a built-in call returns; `getCurrentCallTrace` exposes it.
     */
    private ObjectList callTrace = new ObjectList();
    /**
     * While nonzero, `execute` stops at once; `stepAll` lowers it by one after each slice.
     */
    private int waitFrames;
    /**
     * Memory charged to `MemoryManager` for this thread, returned in one amount by `destroy`.
     */
    private int memoryEstimate;
    /**
     * Interpreter registers: frame depth, operand stack size, base index of the current function's
     * locals, and index of the next code word.
     */
    private int callDepth, stackTop, localBase, pc;


    /**
     * Root thread with its own new function and variable tables and a group holding only itself.
     */
    private ScriptThread(CommandRunner renderer, int callStackSize, int operandStackSize, int localsSize) {
        functions = new ChainedHashTable(64);
        scriptVariables = new ChainedHashTable(64);
        threadGroup = new ObjectList();
        threadGroup.append(this);

        initialize(renderer, callStackSize, operandStackSize, localsSize);
    }

    /**
     * Child thread sharing the function tables and thread group of its parent
     */
    private ScriptThread(ScriptThread source) {
        functions = source.functions;
        scriptVariables = source.scriptVariables;
        threadGroup = source.threadGroup;
        // Sizes left by the sizing native call are used only when all three are positive, then
        // cleared so later children fall back to the defaults.
        if (pendingFrames > 0 && pendingOperands > 0 && pendingLocals > 0) {
            initialize(source.context, pendingFrames, pendingOperands, pendingLocals);
            pendingFrames = 0;
            pendingOperands = 0;
            pendingLocals = 0;
        } else {
            initialize(source.context, 8, 16, 32);
        }
        // `parent` is set after `initialize`, and `scriptName` is copied so call traces name the
        // same script.
        parent = source;
        scriptName = source.scriptName;
    }


    /**
     * Pops a path count and that many path elements, then returns the Value they address. For
     * example, stack [..., "score", 1] with idx -2 gives `globals["score"]`, created if absent.
     * With idx 0 and stack [..., k1, k2, 2], the path is walked from local 0 by k1 then k2.
     */
    private Value resolveOperand(int idx) {
        Value current;
        // The count sits on top of the stack with the path elements just below it, so stackTop
        // drops by count + 1 and `pathStart` points at the first element.
        int count = operands[stackTop - 1].getScalar();
        stackTop -= count + 1;
        int pathStart = stackTop;
        if (idx < 0) {
            ChainedHashTable table = (idx == -1) ? scriptVariables : globals;
            current = getOrCreate(table, operands[pathStart].getString()).deref();
            // A root with no further path elements is returned directly; otherwise the first
            // element, the variable name, is consumed before walking.
            if (count == 1) return current;
            pathStart++; count--;
        } else {
            current = locals[localBase + idx].deref();
        }
        current = walkPath(current, pathStart, count);
        return current;
    }



    /**
     * Returns the table entry for var, first inserting an empty Value when it is missing, so reads
     * through a path never yield null.
     */
    private static Value getOrCreate(ChainedHashTable table, String var) {
        Value val = (Value)table.get(var);
        if (val == null) {
            val = new Value();
            table.put(var, val);
        }
        return val;
    }


    /**
     * Follows count index Values from `operands[pathStart]` onward, creating missing entries on
     * the way. It returns the final element dereferenced, so assignments land on a reference's
     * target.
     */
    private Value walkPath(Value start, int pathStart, int count) {
        Value current = start;
        for (int i=0;i<count;i++) {
            Value idx = operands[pathStart + i];
            Value next = current.getIndexed(idx, constants);
            if (next == null) {
                // A kind-3 index is turned into a number through the `NameIndex` at `current`'s
                // scalar before the slot is created. The number is staged in `returnValue`, which
                // built-in calls later overwrite.
                if (idx.getKind() == 3) {
                    int num = ((NameIndex)constants.get(current.getScalar())).indexOf(idx.getString());
                    returnValue.setNumber(num);
                    current.clearAt(returnValue, null);
                } else {
                    current.clearAt(idx, null);
                }
                // The lookup is repeated with the original index after `clearAt` so `next` is the
                // newly created entry.
                next = current.getIndexed(idx, constants);
            }
            current = next;
        }
        return current.deref();
    }


    /**
     * Builds a root thread and schedules it unless it is a child; non-child threads are the only
     * ones `start` will run `Construct_0` and `Main_0` for.
     */
    public static ScriptThread newThread(CommandRunner renderer, int callStackSize, int operandStackSize, int localsSize, boolean isChild) {
        ScriptThread thread = new ScriptThread(renderer, callStackSize, operandStackSize, localsSize);
        if (!isChild) {
            allThreads.add(thread);
        }
        return thread;
    }


    /**
     * Creates a child of parent running the function named by `args[0]` plus "_" and the argument
     * count. For example, fnName ending in '3' with `args[0]` "Walk" runs "Walk_2" with the
     * remaining two arguments shifted into `args[0..1]`.
     */
    private ScriptThread spawn(ScriptThread parent, String fnName, Value[] args, boolean immediate) {
        // The borrowed main thread may not spawn threads.
        if (this == mainThread) throw new RuntimeException("Don't start thread");
        ScriptThread newThread = new ScriptThread(parent);
        int count = argCount(fnName) - 1;
        sb.append(args[0].getString()).append('_').append(count);
        fnName = sb.toString();
        sb.setLength(0);
        for (int i=0;i<count;i++) {
            args[i].assign(args[i + 1]);
        }
        parent.children.add(newThread);
        newThread.invoke(fnName, args);
        // An immediate child is placed in `allThreads` right away. Otherwise the child runs one
        // slice now, has one wait frame consumed, and is queued in `pendingThreads` for the next
        // `stepAll`.
        if (immediate) {
            insertThread(parent, newThread);
        } else {
            newThread.execute();
            if (newThread.waitFrames > 0) newThread.waitFrames--;
            pendingThreads.add(newThread);
        }
        return newThread;
    }

    public static void reset() {
        cache.clear();
    }


    /**
     * Copies the first count arguments onto the operand stack in order; a count of zero never
     * reads args, so null is accepted then.
     */
    private void pushArgs(int count, Value[] args) {
        for (int i=0;i<count;i++) {
            operands[stackTop++].assign(args[i]);
        }
    }


    /**
     * Allocates frames, locals and operands with minimums of 8, 32 and 16 regardless of the
     * request, then charges an estimate. For 8 frames and 32 locals that is 8*34 + 48*28 + 160 =
     * 1776.
     */
    private void initialize(CommandRunner renderer, int callStackSize, int operandStackSize, int localsSize) {
        this.context = renderer;
        alive = true;
        
        callFrames = new Slot[Math.max(callStackSize, 8)];
        for (int i=0;i<callFrames.length;i++) {
            callFrames[i] = new Slot(this);
        }
        locals = new Value[Math.max(localsSize, 32)];
        for (int i=0;i<locals.length;i++) {
            locals[i] = new Value();
        }
        operands = new Value[Math.max(operandStackSize, 16)];
        for (int i=0;i<operands.length;i++) {
            operands[i] = new Value();
        }
        memoryEstimate = (callFrames.length * 34) + ((locals.length + 16) * 28) + 160;
        MemoryManager.ensureFree(memoryEstimate);
    }


    /**
     * Inserts thread after target and after every later thread whose parent chain reaches target,
     * at the first non-descendant; if none is found, it appends to the end.
     */
    private static void insertThread(ScriptThread target, ScriptThread thread) {
        for (int i=allThreads.indexOf(target)+1;i<allThreads.size();i++) {
            ScriptThread ancestor = (ScriptThread)allThreads.get(i);
            boolean hit = false;
            while (true) {
                if (ancestor.parent == null) {
                    break;
                } else if (ancestor.parent == target) {
                    hit = true;
                    break;
                } else {
                    ancestor = ancestor.parent;
                }
            }
            if (!hit) {
                allThreads.insert(i, thread);
                return;
            }
        }
        allThreads.add(thread);
    }


    /**
     * Updates an existing global in place so references to it stay valid; a new one is stored as a
     * copy of value.
     */
    public static void setGlobal(String varName, Value value) {
        Value old = (Value)globals.get(varName);
        if (old == null) {
            globals.put(varName, new Value(value));
        } else {
            old.assign(value);
        }
    }


    /**
     * Merges a script's functions into this thread's table. Existing override entries are kept
     * unless override is true. Replaced entries keep their old owner and override flag, and only
     * new names add 44 to the memory estimate.
     */
    private void loadFunctions(String scriptFile, boolean override) {
        DataTable data = (DataTable)cache.get(scriptFile);
        if (data == null) {
            data = DataTable.load(scriptFile);
            cache.add(data);
        }
        for (int i=0;i<data.functionNames.length;i++) {
            FunctionInfo fi = (FunctionInfo)functions.get(data.functionNames[i]);
            if (fi != null && fi.isOverride && !override) continue;
            if (fi == null) {
                memoryEstimate += 44;
                MemoryManager.ensureFree(44);
            }
            String owner = (fi == null) ? scriptFile : fi.owner;
            boolean isOverride = (fi == null) ? false : fi.isOverride;
            fi = new FunctionInfo(owner, data.functionNames[i], data.stringConstants[i], data.intConstants[i], data.code[i], isOverride);
            functions.put(data.functionNames[i], fi);
        }
    }


    /**
     * Sets up the thread to run `fnName` only if it has not yet executed anything, pushing the
     * arguments and starting the call trace. The `mainThread` marker ends the top frame's list of
     * active children.
     */
    private void invoke(String fnName, Value[] args) {
        if (pc == 0) {
            enterFunction(fnName);
            pushArgs(argCount(fnName), args);
            callTrace.append("Script " + scriptName);
            callTrace.append(fnName);
            activeThreads.append(mainThread);
            started = true;
        }
    }




    /**
     * Scans every scheduled thread's functions and returns true when one has an owner equal to the
     * given string.
     */
    public static boolean hasFunction(String fnName) {
        for (int i=0;i<allThreads.size();i++) {
            ScriptThread thread = (ScriptThread)allThreads.get(i);
            Enumeration fns = thread.functions.elements();
            while (fns.hasMoreElements()) {
                FunctionInfo fi = (FunctionInfo)fns.nextElement();
                if (fi.owner.equals(fnName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Value getGlobal(String varName) {
        return (Value)globals.get(varName);
    }


    public static void removeGlobal(String varName) {
        globals.remove(varName);
    }

    /**
     * Resets the registers to run fi from its first word on an empty stack; it throws when the
     * name is not in this thread's table.
     */
    private void enterFunction(String fnName) {
        FunctionInfo fi = (FunctionInfo)functions.get(fnName);
        if (fi == null) throw new AnimationException(2, "Invalid function " + fnName);
        function = fi;
        localBase = 0;
        stringConsts = function.stringConstants;
        intConsts = function.intConstants;
        code = function.code;
        callDepth = 0;
        stackTop = 0;
        pc = 0;
    }


    /**
     * Reads the last character as a digit, so "Main_0" gives 0; names must end in a digit for this
     * to be meaningful.
     */
    private static int argCount(String fnName) {
        return fnName.charAt(fnName.length() - 1) - 48;
    }


    /**
     * Runs one scheduling step and returns true once no threads remain.
     */
    public static boolean stepAll() {
        Runtime.getRuntime().freeMemory();

        opCount = 0;

        // Deferred children are inserted at their parent's index, ahead of the parent. Children
        // whose parent has died are dropped when the list is cleared.
        for (int i=0;i<pendingThreads.size();i++) {
            ScriptThread t = (ScriptThread)pendingThreads.get(i);
            ScriptThread p = t.parent;
            if (!p.alive) continue;
            int idx = allThreads.indexOf(p);
            allThreads.insert(idx, t);
        }
        pendingThreads.clear();

        for (int i=0;i<allThreads.size();i++) {
            ScriptThread t = (ScriptThread)allThreads.get(i);
            if (!t.alive) {
                // Dead threads are removed in place, and i is stepped back so the next thread is
                // not skipped.
                allThreads.removeAt(i);
                i--;
            } else {
                if (!t.started || t.paused) continue;
                currentThread = t;
                // A thread whose code ran to the end is destroyed, and its children with it.
                if (t.execute()) t.destroy();
                if (t.waitFrames > 0) t.waitFrames--;
            }
        }

        Runtime.getRuntime().freeMemory();
        return allThreads.size() == 0;
    }

    public static ObjectList getCurrentCallTrace() {
        return currentThread.callTrace;
    }

    public static int getOpCount() {
        return opCount;
    }


    /**
     * Execute thread bytecode until it pauses or ends
     */
    private boolean execute() {
        while (true) {
            if (waitFrames != 0 || pc >= code.length) break;
            opCount++;

            // Each 16-bit word packs an opcode in the low 5 bits and an operand biased by 1024 in
            // the upper 11 bits, giving values from -1024 to 1023. For example, 32802 is (1025 <<
            // 5) | 2, which decodes to opcode 2 with value 1. Jump opcodes use word >> 5 unbiased
            // as the target pc, from 0 to 2047.
            int word = code[pc] & 0xffff;
            pc++;
            int opcode = word & 31;
            int value = (word >> 5) - 1024;

            switch (opcode) {
                case 1: {
                    // Opcodes 1 to 4 push the operand as a boolean or number, or push the integer
                    // or string constant at that index.
                    operands[stackTop].setBoolean(value != 0);
                    stackTop++;
                } break;
                case 2: {
                    operands[stackTop].setNumber(value);
                    stackTop++;
                } break;
                case 3: {
                    operands[stackTop].setNumber(intConsts[value]);
                    stackTop++;
                } break;
                case 4: {
                    operands[stackTop].setString(stringConsts[value]);
                    stackTop++;
                } break;
                case 5: {
                    // Opcode 5 pushes a copy of the local's referenced target; opcode 20 pushes a
                    // reference to the local slot itself.
                    Value local = locals[localBase + value].deref();
                    operands[stackTop].assign(local);
                    stackTop++;
                } break;
                case 20: {
                    Value ref = locals[value + localBase];
                    operands[stackTop].setReference(ref);
                    stackTop++;
                } break;
                case 21: {
                    // Opcode 21 pushes a reference to the path target and opcode 6 pushes a copy,
                    // both resolved through `resolveOperand`.
                    Value current = resolveOperand(value);
                    operands[stackTop].setReference(current);
                    stackTop++;
                } break;
                case 6: {
                    Value current = resolveOperand(value);
                    operands[stackTop].assign(current);
                    stackTop++;
                } break;
                case 9: {
                    stackTop--;
                } break;
                case 7: {
                    // Stores the popped value into a local. When the local holds kind 6 and the
                    // value does not, the store goes through `deref` to the target, so references
                    // keep pointing at their target.
                    stackTop--;
                    Value local = locals[localBase + value];
                    if (local.getKind() == 6 && operands[stackTop].getKind() != 6) {
                        local = local.deref();
                    }
                    local.assign(operands[stackTop]);
                } break;
                case 22: {
                    // Opcode 22 stores without dereferencing, replacing whatever the local held,
                    // reference included.
                    stackTop--;
                    locals[localBase + value].assign(operands[stackTop]);
                } break;
                // The stack holds the path elements, then their count, then the value to assign. A
                // negative operand names a root: -1 selects scriptVariables and any other negative
                // value selects globals. A one-element path assigns the root entry directly.
                case 8: {
                    Value rhs = operands[stackTop - 1];
                    int count = operands[stackTop - 2].getScalar();
                    // Pops rhs, the count and the path; rhs stays readable because the slots are
                    // only reused after this assignment.
                    stackTop -= count + 2;
                    int pathStart = stackTop;
                    Value start;
                    if (value < 0) {
                        ChainedHashTable namespace = (value == -1) ? this.scriptVariables : globals;
                        start = getOrCreate(namespace, operands[pathStart].getString()).deref();
                        if (count == 1) {
                            start.assign(rhs);
                            // The `continue` skips the `walkPath` below; it is equivalent to the
                            // `break` at the case end since nothing follows the switch.
                            continue;
                        }
                        pathStart++;
                        count--;
                    } else {
                        start = locals[value + localBase].deref();
                    }
                    Value current = walkPath(start, pathStart, count);
                    current.assign(rhs);
                } break;
                case 23: {
                    // Appends a copy of the popped value to the list in the local, creating the
                    // list on first use.
                    Value local = locals[localBase + value];
                    ObjectList list = local.getArray();
                    if (list == null) {
                        list = new ObjectList();
                        local.setObject(list);
                    }
                    list.add(new Value(operands[--stackTop]));
                } break;
                case 24: {
                    // Opcodes 24 and 25 jump on the top value without popping it, so the condition
                    // stays on the stack for the code after the jump.
                    if (operands[stackTop - 1].asBoolean()) pc = word >> 5;
                } break;
                case 25: {
                    if (!operands[stackTop - 1].asBoolean()) pc = word >> 5;
                } break;
                case 13: {
                    stackTop--;
                    // Below the arguments the caller pushed a number that becomes the offset of
                    // the callee's locals from the current `localBase`; it is popped first.
                    int stackBase = operands[stackTop].getScalar();

                    String fnName = stringConsts[value];
                    int argCount = argCount(fnName);
                    int hash = fnName.hashCode();
                    String callName;

                    // Indirect call: the target name is built from the first argument
                    if (hash < -1442983381 || hash > -1442983373) {
                        callName = null;
                    } else {
                        // The first argument is the name prefix; each later argument, plus the
                        // popped base slot, moves down one place, and the extra top slot is
                        // dropped. For example, [p, a, b] with three arguments becomes [a, b]
                        // calling "p_2".
                        String prefix = operands[stackTop - argCount].getString();
                        sb.append(prefix).append('_').append(argCount - 1);
                        callName = sb.toString();
                        sb.setLength(0);
                        for (int i=argCount;i>0;i--) {
                            operands[stackTop - i].assign(operands[stackTop - i + 1]);
                        }
                        stackTop--;
                    }
                    if (callName != null) {
                        argCount--;
                    } else {
                        callName = fnName;
                    }
                    callTrace.append(callName);
                    // Names found in the function table run as script code; all others fall into
                    // the built-in dispatch, whose result is pushed in place of the arguments.
                    FunctionInfo fi = (FunctionInfo)functions.get(callName);
                    if (fi == null) {
                        Value[] args;
                        if (this == mainThread) {
                            args = nativeArgs;
                        } else {
                            args = threadArgs;
                        }
                        Value rv;
                        // Arguments are copied out so the result can be written at the slot where
                        // they began.
                        stackTop -= argCount;
                        for (int i=0;i<argCount;i++) {
                            args[i].assign(operands[stackTop + i]);
                        }

                        // Built-ins are chosen by the hash of the call name; any hash without a
                        // case goes to the context's `invoke`.
                        switch (callName.hashCode()) {

                            case 1600144837: {
                                Value target = args[0].deref();
                                // Initializes the array in the referenced target using the
                                // position of `args[1]` in constants.
                                target.initArray(constants.indexOf(args[1].getString()));
                                rv = null;
                                break;
                            }
                            case 2001045816: {
                                // Returns the size of `args[0]`.
                                returnValue.setNumber(args[0].size());
                                rv = returnValue;
                                break;
                            }
                            case 1346376399: {
                                args[0].deref().removeLast();
                                rv = null;
                                break;
                            }
                            case 1261970595: {
                                // Appends `args[1]` to the referenced list and returns the
                                // appended value.
                                args[0].deref().append(args[1]);
                                returnValue.assign(args[1]);
                                rv = returnValue;
                                break;
                            }
                            case -240364744: {
                                // Moves this thread to the end of its group, which makes it the
                                // active member for `isActive`.
                                if (this != threadGroup.last()) {
                                    threadGroup.remove(this);
                                    threadGroup.append(this);
                                }
                                rv = null;
                                break;
                            }
                            case 606431309: {
                                // Stores `args[2]` under `args[1]` in the referenced target and
                                // returns what `putItem` gives back.
                                returnValue.assign(args[0].deref().putItem(args[1], args[2]));
                                rv = returnValue;
                                break;
                            }
                            case -28462019:
                            case -28462020:
                            case -28462021:
                            case -28462022:
                            case -28462023:
                            case -28462024:
                            case -28462025:
                            case -28462026:
                            case -28462027: {
                                // Spawns a deferred child under the root thread, so its lifetime
                                // is tied to the root rather than the caller.
                                returnValue.setObject(spawn(root(), callName, args, false));
                                rv = returnValue;
                                break;
                            }
                            case -1161610552:
                            case -1161610551:
                            case -1161610550:
                            case -1161610549:
                            case -1161610548:
                            case -1161610547:
                            case -1161610546:
                            case -1161610545:
                            case -1161610544: {
                                // Spawns an immediate child of this thread that lives until this
                                // thread or the child ends.
                                returnValue.setObject(spawn(this, callName, args, true));
                                rv = returnValue;
                                break;
                            }
                            case -791767482:
                            case -791767481:
                            case -791767483:
                            case -791767484:
                            case -791767485:
                            case -791767486:
                            case -791767487:
                            case -791767488:
                            case -791767480: {
                                // Spawns an immediate child and records it in the current frame's
                                // active list, so it is destroyed when the calling function
                                // returns.
                                ScriptThread child = spawn(this, callName, args, true);
                                activeThreads.append(child);
                                returnValue.setObject(child);
                                rv = returnValue;
                                break;
                            }
                            case 86957174: {
                                // Converts to a number, parsing the string form for values not of
                                // kind 2; `parseInt` throws `NumberFormatException` on text that
                                // is not an integer.
                                if (args[0].getKind() != 2) {
                                    int num = Integer.parseInt(args[0].getString());
                                    returnValue.setNumber(num);
                                } else {
                                    returnValue.setNumber(args[0].getScalar());
                                }
                                rv = returnValue;
                                break;
                            }
                            case -1704881250: {
                                // These return a copy of the referenced list's last, first or
                                // second element, or remove and return its first element.
                                returnValue.assign(args[0].deref().peekLast());
                                rv = returnValue;
                                break;
                            }
                            case 1145431326: {
                                returnValue.assign(args[0].deref().peekFirst());
                                rv = returnValue;
                                break;
                            }
                            case -907012468: {
                                returnValue.assign(args[0].deref().peekSecond());
                                rv = returnValue;
                                break;
                            }
                            case -2113664436: {
                                returnValue.assign(args[0].deref().removeFirst());
                                rv = returnValue;
                                break;
                            }
                            case -335570487: {
                                // Puts `args[1]` at the front of the referenced list and returns
                                // it.
                                args[0].deref().prepend(args[1]);
                                returnValue.assign(args[1]);
                                rv = returnValue;
                                break;
                            }
                            case -2060038241: {
                                // A child leaves its group; a root thread stays.
                                if (parent != null) threadGroup.remove(this);
                                rv = null;
                                break;
                            }
                            case -615940232: {
                                ((ScriptThread)args[0].getPayload()).pause();
                                rv = null;
                                break;
                            }
                            case -771474775: {
                                ((ScriptThread)args[0].getPayload()).resume();
                                rv = null;
                                break;
                            }
                            case -615940233: {
                                // Pauses or resumes every other scheduled thread that shares this
                                // thread's context.
                                for (int i=0;i<allThreads.size();i++) {
                                    ScriptThread t = (ScriptThread)allThreads.get(i);
                                    if (t.context == context && t != this) t.pause();
                                }
                                rv = null;
                                break;
                            }
                            case -771474776: {
                                for (int i=0;i<allThreads.size();i++) {
                                    ScriptThread t = (ScriptThread)allThreads.get(i);
                                    if (t.context == context && t != this) t.resume();
                                }
                                rv = null;
                                break;
                            }
                            case 464674174: {
                                // Destroys `args[0]` only when it holds a thread; other payloads
                                // are ignored.
                                if (args[0].getPayload() instanceof ScriptThread) {
                                    ((ScriptThread)args[0].getPayload()).destroy();
                                }
                                rv = null;
                                break;
                            }
                            case 1541639476: {
                                int fps = GsConfig.getNumber("FramesPerSecond");
                                int wt = args[0].getScalar();
                                // Scales `args[0]` by `FramesPerSecond` / 1000 to whole frames,
                                // rounded to nearest. For example, 250 at 30 gives (7500 + 500) /
                                // 1000 = 8 frames.
                                waitFrames = (wt * fps + 500) / 1000;
                                rv = null;
                                break;
                            }
                            case 1252859530: {
                                // Sets the wait directly in frames, or to one frame for the case
                                // below; either stops `execute` after this instruction.
                                waitFrames = args[0].getScalar();
                                rv = null;
                                break;
                            }
                            case 1252859529: {
                                waitFrames = 1;
                                rv = null;
                                break;
                            }
                            case 1264181185: {
                                String varName = args[0].getString();
                                // Returns whether the function table has an entry for `args[0]`.
                                returnValue.setBoolean(functions.get(varName) != null);
                                rv = returnValue;
                                break;
                            }
                            case -611829181: {
                                returnValue.setString(args[0].getKindName());
                                rv = returnValue;
                                break;
                            }
                            case -232486942: {
                                Value res = returnValue;
                                sb.setLength(0);
                                // Returns counts as "threads,globals,scriptVariables", for example
                                // "3,10,4".
                                sb.append(allThreads.size()).append(',');
                                sb.append(globals.size()).append(',');
                                sb.append(scriptVariables.size());
                                res.setString(sb.toString());
                                sb.setLength(0);
                                rv = returnValue;
                                break;
                            }
                            case -448178345: {
                                returnValue.assign(args[0].deref().getItem(args[1]));
                                rv = returnValue;
                                break;
                            }
                            case -526561474: {
                                // Returns `args[0]` as a string, using the decimal scalar for
                                // values not of kind 3.
                                if (args[0].getKind() != 3) {
                                    returnValue.setString("" + args[0].getScalar());
                                } else {
                                    returnValue.setString(args[0].getString());
                                }
                                rv = returnValue;
                                break;
                            }
                            case 1256577949: {
                                Value res = returnValue;
                                // Returns the name of the `NameIndex` at that position, or "none"
                                // for -1.
                                if (args[0].getScalar() != -1) {
                                    NameIndex ni = (NameIndex)constants.get(args[0].getScalar());
                                    res.setString(ni.name);
                                } else {
                                    res.setString("none");
                                }
                                rv = returnValue;
                                break;
                            }
                            case 168237322: {
                                // Stores sizes for the next child thread, raised to at least 8, 16
                                // and 32.
                                pendingFrames = Math.max(args[0].getScalar(), 8);
                                pendingOperands = Math.max(args[1].getScalar(), 16);
                                pendingLocals = Math.max(args[2].getScalar(), 32);
                                rv = null;
                                break;
                            }
                            case 205528677: {
                                String scriptFile = args[0].getString();
                                // Merges a script without replacing override entries, then merges
                                // the script named by the global of the same name with override
                                // on.
                                loadFunctions(scriptFile, false);
                                Value overrideScript = getGlobal(scriptFile);
                                if (overrideScript != null && overrideScript.getString() != null) {
                                    loadFunctions(overrideScript.getString(), true);
                                }
                                rv = null;
                                break;
                            }
                            case 557520195: {
                                // Registers a `NameIndex` from `args[0]` and `args[1]` when
                                // `indexOf` of `args[0]`'s string finds nothing.
                                if (constants.indexOf(args[0].getString()) == -1) {
                                    constants.add(new NameIndex(args[0].getString(), args[1].getString()));
                                }
                                rv = null;
                                break;
                            }
                            case 2004637079: {
                                String unloadName = args[0].getString();
                                // Unloads only scripts present in the cache. Names are collected
                                // first so the table is not changed during its enumeration, and
                                // each removed function returns 44 to the memory estimate.
                                if ((DataTable)cache.get(unloadName) != null) {
                                    Enumeration fns = functions.elements();
                                    ObjectList removeList = new ObjectList();
                                    while (fns.hasMoreElements()) {
                                        FunctionInfo info = (FunctionInfo)fns.nextElement();
                                        if (info.owner != null && info.owner.equals(unloadName)) {
                                            removeList.add(info.name);
                                        }
                                    }
                                    for (int i=0;i<removeList.size();i++) {
                                        memoryEstimate -= 44;
                                        MemoryManager.addFreeMemory(44);
                                        functions.remove(removeList.get(i));
                                    }
                                }
                                rv = null;
                                break;

                            }
                            default: {
                                rv = context.invoke(this, callName, args);
                            }
                        }

                        // The built-in result takes the first argument's slot; cases with no
                        // result pass null to `assign`.
                        operands[stackTop].assign(rv);
                        stackTop++;
                        fi = null;
                    }



                    if (fi == null) {
                        // A built-in call's name leaves the trace at once; a script call keeps it
                        // until opcode 14 pops it.
                        callTrace.removeLast();
                    } else {
                        try {
                            Slot frame = callFrames[callDepth];
                            FunctionInfo savedFunction = function;
                            int savedPc = pc;
                            int savedLocalBase = localBase;
                            // The saved stack height excludes the arguments, so the return can put
                            // the result where the first argument was.
                            int savedStackTop = stackTop - argCount;
                            frame.function = savedFunction;
                            frame.pc = savedPc;
                            frame.localBase = savedLocalBase;
                            frame.stackTop = savedStackTop;
                            callDepth++;
                        } catch (IndexOutOfBoundsException aoob) {
                            throw new AnimationException(3, "Function stack overflow");
                        }
                        function = fi;
                        localBase += stackBase;
                        stringConsts = function.stringConstants;
                        intConsts = function.intConstants;
                        code = function.code;
                        pc = 0;
                        // Marks the start of the callee's list of active children for the return
                        // opcode.
                        activeThreads.append(mainThread);
                    }
                } break;
                case 10: {
                    // Pushes an emptied value.
                    operands[stackTop].reset();
                    stackTop++;
                } break;
                case 11: {
                    stackTop -= 2;
                    Value local = locals[localBase + value].deref();
                    // Opcode 11 pops rhs and an operation number, then applies the operation to
                    // the local's target in place.
                    local.applyBinary(operands[stackTop], operands[stackTop + 1].getScalar());
                } break;
                case 12: {
                    int op = operands[stackTop - 1].getScalar();
                    Value rhs = operands[stackTop - 2];
                    int count = operands[stackTop - 3].getScalar();
                    // Stack order for a compound path update is path, count, rhs, op, with op on
                    // top; all of them are popped.
                    stackTop -= count + 3;
                    int pathStart = stackTop;
                    Value start;
                    if (value < 0) {
                        ChainedHashTable namespace = (value == -1) ? scriptVariables : globals;
                        start = getOrCreate(namespace, operands[pathStart].getString()).deref();
                        if (count == 1) {
                            start.applyBinary(rhs, op);
                            continue;
                        }
                        pathStart++;
                        count--;
                    } else {
                        start = locals[value + localBase].deref();
                    }
                    Value current = walkPath(start, pathStart, count);
                    current.applyBinary(rhs, op);
                } break;
                case 14: {
                    // A return at depth zero ends the thread's code, so `execute` returns true.
                    if (callDepth <= 0) {
                        pc = code.length;
                        break;
                    }
                    callTrace.removeLast();
                    callDepth--;
                    Slot frame = callFrames[callDepth];
                    function = frame.function;
                    localBase = frame.localBase;
                    pc = frame.pc;
                    // Restores the caller and leaves one result slot. For example, if the call
                    // saved 8, stackBase is 9; a callee top of 12 copies `operands[11]` to
                    // `operands[8]` and sets stackTop to 9.
                    int stackBase = frame.stackTop + 1;
                    if (stackTop != stackBase) {
                        operands[stackBase - 1].assign(operands[stackTop - 1]);
                    }
                    stackTop = stackBase;
                    stringConsts = function.stringConstants;
                    intConsts = function.intConstants;
                    code = function.code;
                    // Destroy threads started by the returning function, up to its marker
                    while (true) {
                        // Destroys threads the returning function spawned with tracking, stopping
                        // at its marker; the marker itself is removed too.
                        ScriptThread thread = (ScriptThread)activeThreads.removeLast();
                        if (thread == mainThread) break;
                        thread.destroy();
                    }
                } break;
                case 15: {
                    stackTop--;
                    // Opcode 15 pops the condition and jumps when it is false, unlike 25, which
                    // keeps it.
                    if (!operands[stackTop].asBoolean()) pc = word >> 5;
                } break;
                case 18: {
                    // Opcode 18 applies a unary operation to the top value in place; opcode 19
                    // pops the right operand and combines it into the new top.
                    operands[stackTop - 1].applyUnary(value);
                } break;
                case 19: {
                    stackTop--;
                    operands[stackTop - 1].applyBinary(operands[stackTop], value);
                } break;
                case 16: {
                    pc = word >> 5;
                } break;
                case 17: {
                    // Compares the top two values. On a match both are popped and control jumps;
                    // otherwise only the top is popped and the lower value stays.
                    if (operands[stackTop - 1].equals(operands[stackTop - 2])) {
                        stackTop -= 2;
                        pc = word >> 5;
                    } else {
                        stackTop--;
                    }
                } break;
                default: {
                    throw new AnimationException(2, "Invalid command " + opcode);
                }
            }
        }

        return pc >= code.length;
    }



    /**
     * Follows parent links to the thread with no parent.
     */
    private ScriptThread root() {
        ScriptThread t = this;
        while (t.parent != null) t = t.parent;
        return t;
    }


    /**
     * Runs `fnName` to completion on the shared main thread, using this thread's context,
     * functions and variables. It returns the top of stack, or a reset value when the stack is
     * empty. The lock serializes use of `mainThread`, and the returned Value is the shared
     * `result`.
     */
    public final Value callFunction(String fnName, Value[] args) {
        synchronized (mainThread) {
            ScriptThread main = mainThread;
            Value ret = result;

            main.context = this.context;
            main.functions = this.functions;
            main.scriptVariables = this.scriptVariables;
            main.enterFunction(fnName);
            main.pushArgs(argCount(fnName), args);

            while (true) {
                if (main.execute()) break;
                // A called function runs to its end within this call, so its waits are dropped.
                main.waitFrames = 0;
            }

            if (main.stackTop > 0) {
                ret.assign(main.operands[main.stackTop - 1]);
            } else {
                ret.reset();
            }
            
            // Detaches the borrowed tables so the main thread holds none of this thread's state
            // between calls.
            main.context = null;
            main.functions = null;
            main.scriptVariables = null;
            return ret;
        }
    }


    /**
     * Reloads this thread from a script: it clears both tables, loads every function flagged as
     * override, resets the group and applies any override script named by a global. Only a
     * scheduled thread then runs `Construct_0` synchronously and prepares `Main_0` for `stepAll`.
     */
    public final void start(String scriptName) {
        this.functions.clear();
        this.scriptVariables.clear();
        DataTable data = (DataTable)cache.get(scriptName);
        if (data == null) {
            data = DataTable.load(scriptName);
            cache.add(data);
        }
        int inc = data.functionNames.length * 44;
        this.memoryEstimate += inc;
        MemoryManager.ensureFree(inc);

        for (int i=0;i<data.functionNames.length;i++) {
            String fnName = data.functionNames[i];
            FunctionInfo fi = new FunctionInfo(scriptName, fnName, data.stringConstants[i], data.intConstants[i], data.code[i], true);
            this.functions.put(fnName, fi);
        }
        threadGroup.clear();
        threadGroup.append(this);
        Value overrideScript = getGlobal(scriptName);
        if (overrideScript != null && overrideScript.getString() != null) {
            loadFunctions(overrideScript.getString(), true);
        }
        this.scriptName = scriptName;
        if (allThreads.indexOf(this) >= 0) {
            if (functions.containsKey("Construct_0")) {
                callFunction("Construct_0", null);
            }
            // `invoke` acts only while pc is 0, so a thread that has already run does not restart
            // `Main_0` here.
            invoke("Main_0", null);
        }
    }


    /**
     * Pauses descendants first, then raises the wait so a slice in progress stops at its next
     * instruction. `stepAll` only lowers waits for unpaused threads, so that extra frame is spent
     * after resume.
     */
    public final void pause() {
        for (int i=0;i<children.size();i++) {
            ScriptThread t = (ScriptThread)children.get(i);
            t.pause();
        }
        paused = true;
        waitFrames++;
    }


    public final void resume() {
        for (int i=0;i<children.size();i++) {
            ScriptThread t = (ScriptThread)children.get(i);
            t.resume();
        }
        paused = false;
    }

    
    /**
     * Ends this thread and every descendant once; later calls return at once. Each child removes
     * itself from `children`, so the loop ends. A root runs `Destroy_0` synchronously, the raised
     * wait stops an `execute` loop running this thread, and `stepAll` removes it on its next pass.
     */
    public final void destroy() {
        if (!alive) return;
        while (children.size() > 0) {
            ScriptThread t = (ScriptThread)children.get(0);
            t.destroy();
        }
        if (this.parent == null) {
            if (functions.containsKey("Destroy_0")) {
                callFunction("Destroy_0", null);
            }
        } else {
            parent.activeThreads.remove(this);
            parent.children.remove(this);
        }
        threadGroup.remove(this);
        alive = false;
        waitFrames++;
        MemoryManager.addFreeMemory(memoryEstimate);
    }


    public final boolean isPaused() {
        return paused;
    }


    @Override
    public final boolean equals(Object obj) {
        return this == obj;
    }


    public final boolean isAlive() {
        return alive;
    }

    /**
     * Reports the root's frame, operand and local array sizes, as allocated after the minimums.
     */
    public final int[] getSizes() {
        ScriptThread root = root();
        return new int[] {root.callFrames.length, root.operands.length, root.locals.length};
    }


    /**
     * A group member is active when it is last in the group. A thread outside the group is active
     * when any ancestor is last, which covers children that left their group.
     */
    public final boolean isActive() {
        if (threadGroup.indexOf(this) == -1) {
            for (ScriptThread t = parent; t != null; t = t.parent) {
                if (t == threadGroup.last()) return true;
            }
        } else {
            if (this == threadGroup.last()) return true;
        }
        return false;
    }



    /**
     * Compiled code and constant tables of one function, with the script file that provided it.
     */
    final class FunctionInfo {

        public String owner;
        public String name;
        public String[] stringConstants;
        public int[] intConstants;
        public short[] code;
        /**
         * When true, loads without the override flag leave this entry in place.
         */
        public boolean isOverride;


        public FunctionInfo(String owner, String name, String[] stringConsts, int[] intConsts, short[] code, boolean isOverride) {
            this.owner = owner;
            this.name = name;
            this.stringConstants = stringConsts;
            this.intConstants = intConsts;
            this.code = code;
            this.isOverride = isOverride;
        }



    }

}
