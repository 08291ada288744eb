/*
 * Stand-in for the game's script compiler: the game's compiled scripts are outside this project,
 * so the stand-in game (stubs/game/*.asm) and the tests write scripts as readable assembly, and
 * this class turns them into the script file format that engine.value.DataTable.load reads.
 */
package host;

import adapter.AdaResource;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import util.Utils;

/**
 * Source: "function Name_N" starts a function; each other line is "mnemonic [operand]", or
 * "label:" (";" also ends a line). Operands are numbers, except: str takes a string constant (quotes optional), num an
 * int constant, bin/unary an operator symbol or code, and the jumps (jf, jmp, case, jtk, jfk) a
 * label. "call Name_N OFFSET" pushes the callee's local offset and calls a script function;
 * "native HASH ARITY" calls the native matched by that hash through a name built to have it.
 * "#" starts a comment.
 */
public final class ScriptAssembler {
    private static final String[] MNEMONICS = {null, "bool", "int", "num", "str", "local", "get", "set",
        "put", "pop", "null", "opset", "opput", "call", "ret", "jf", "jmp", "case", "unary", "bin", "ref",
        "refpath", "setslot", "append", "jtk", "jfk"};
    private static final String[] OPERATORS = {null, null, ">", "<", "==", "<=", ">=", "!=", "||", "&&",
        "!", "+", "-", "*", "/", "neg", "%", "|", "&", "<<", ">>"};

    private static final class Function {
        final String name;
        final List<String> strings = new ArrayList<>();
        final List<Integer> ints = new ArrayList<>();
        final List<String[]> lines = new ArrayList<>();
        final Map<String, Integer> labels = new HashMap<>();
        Function(String name) { this.name = name; }
    }

    public static byte[] assemble(String source) throws IOException {
        List<Function> functions = new ArrayList<>();
        Function fn = null;
        for (String raw : source.split("[\n;]")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("function")) {
                functions.add(fn = new Function(parts[1]));
            } else if (line.endsWith(":")) {
                fn.labels.put(line.substring(0, line.length() - 1), fn.lines.size());
            } else if (parts[0].equals("call")) {
                String[] operands = parts[1].split("\\s+");
                fn.lines.add(new String[] {"int", operands[1]});
                fn.lines.add(new String[] {"call", operands[0]});
            } else if (parts[0].equals("native")) {
                String[] operands = parts[1].split("\\s+");
                fn.lines.add(new String[] {"int", "0"});
                fn.lines.add(new String[] {"call", nativeName(Integer.parseInt(operands[0]), Integer.parseInt(operands[1]))});
            } else {
                fn.lines.add(parts);
            }
        }
        List<String> pool = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<short[]> codes = new ArrayList<>();
        for (Function f : functions) codes.add(encode(f));
        out.writeShort(functions.size());
        for (Function f : functions) out.writeUTF(f.name);
        for (Function f : functions) for (String s : f.strings) if (!pool.contains(s)) pool.add(s);
        out.writeShort(pool.size());
        for (String s : pool) out.writeUTF(s);
        out.writeShort(functions.size());
        for (Function f : functions) {
            out.writeShort(f.strings.size());
            for (String s : f.strings) out.writeShort(pool.indexOf(s));
        }
        out.writeShort(functions.size());
        for (Function f : functions) {
            out.writeShort(f.ints.size());
            for (int i : f.ints) out.writeInt(i);
        }
        out.writeShort(functions.size());
        for (short[] code : codes) {
            out.writeShort(code.length);
            for (short word : code) out.writeShort(word);
        }
        byte[] payload = bytes.toByteArray();
        Utils.xorBytes(payload, String.valueOf(payload.length).getBytes());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(payload.length);
        file.write(payload);
        return file.toByteArray();
    }

    private static short[] encode(Function f) {
        short[] code = new short[f.lines.size()];
        for (int pc = 0; pc < code.length; pc++) {
            String[] line = f.lines.get(pc);
            int op = Arrays.asList(MNEMONICS).indexOf(line[0]);
            if (op < 0) throw new IllegalArgumentException("Unknown mnemonic " + line[0]);
            String arg = line.length > 1 ? line[1] : "0";
            int value;
            switch (op) {
                case 15: case 16: case 17: case 24: case 25:
                    code[pc] = (short) (f.labels.get(arg) << 5 | op);
                    continue;
                case 4: case 13:
                    value = indexOf(f.strings, arg.replaceAll("^\"|\"$", ""));
                    break;
                case 3:
                    value = indexOf(f.ints, Integer.valueOf(arg));
                    break;
                case 18: case 19:
                    value = Arrays.asList(OPERATORS).contains(arg) ? Arrays.asList(OPERATORS).indexOf(arg) : Integer.parseInt(arg);
                    break;
                default:
                    value = Integer.parseInt(arg);
            }
            code[pc] = (short) ((value + 1024) << 5 | op);
        }
        return code;
    }

    /**
     * A name ending in "_" and the arity whose hashCode() is the given hash: seven letters from 'A'
     * whose hash, shifted past the suffix, makes up the rest.
     */
    public static String nativeName(int hash, int arity) {
        String suffix = "_" + arity;
        int inverse = 961;
        for (int i = 0; i < 5; i++) inverse *= 2 - 961 * inverse;
        int target = (hash - suffix.hashCode()) * inverse;
        int letters = 0;
        for (int i = 0; i < 7; i++) letters = letters * 31 + 'A';
        long rest = Integer.toUnsignedLong(target - letters);
        char[] prefix = new char[7];
        for (int i = 6; i >= 0; i--, rest /= 31) prefix[i] = (char) ('A' + rest % 31);
        return new String(prefix) + suffix;
    }

    private static <T> int indexOf(List<T> list, T item) {
        if (!list.contains(item)) list.add(item);
        return list.indexOf(item);
    }

    /** Writes an assembled script into the program's update folder, where it is read first. */
    public static void install(String name, String source) throws IOException {
        AdaResource.setFileContent(AdaResource.UpdateDirectory + "/" + name, assemble(source), false);
    }

    /** Installs a folder of game files: each "name.asm" as script "name", any other file as it is. */
    public static void installAll(File folder) throws IOException {
        for (File f : folder.listFiles(File::isFile)) {
            if (f.getName().endsWith(".asm")) {
                install(f.getName().replaceAll("\\.asm$", ""), Files.readString(f.toPath(), StandardCharsets.UTF_8));
            } else {
                AdaResource.setFileContent(AdaResource.UpdateDirectory + "/" + f.getName(), Files.readAllBytes(f.toPath()), false);
            }
        }
    }
}
