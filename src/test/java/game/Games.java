package game;

import java.io.File;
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
}
