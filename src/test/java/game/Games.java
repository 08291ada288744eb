package game;

import host.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A game folder: the stand-in game with its own start script. */
public final class Games {
    public static File withStart(File folder, String startSource) throws Exception {
        for (File f : new File("stubs/game").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(new File(folder, "start.cs.asm").toPath(), startSource);
        return folder;
    }

    /** Script text: on the command named in the global Cmd, clear it and run the body. */
    public static String on(String command, String body) {
        return "str Cmd;int 1;get -2;str " + command + ";bin ==;jf n" + command + ";str Cmd;int 1;null;put -2;" + body + "n" + command + ":;";
    }

    /** Runs the README start with these options and answers what it printed. */
    public static String start(String... args) throws Exception {
        System.setProperty("launcher.args", String.join("\n", args));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            new Launcher().run();
        } finally {
            System.setOut(out);
        }
        out.print(printed.toString(StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }
}
