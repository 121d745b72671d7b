// Stand-in for Forge's FMLPaths (net.minecraftforge.fml.loading): the game directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR;

    private static volatile Path gameDir = Paths.get("").toAbsolutePath();

    public Path get() {
        return gameDir;
    }

    /** Moves the game directory (tests); the default is the working directory. */
    public static void setGameDir(Path path) {
        gameDir = path.toAbsolutePath();
    }
}
