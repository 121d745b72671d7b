package com.lanlevio.worldlink;

import com.lanlevio.worldlink.config.WorldLinkConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;
import standin.Console;
import standin.Out;

/**
 * The stand-in game started once for all tests, as the console starts it, in a temporary game
 * directory.
 */
public final class TestGame {
    private static Console console;
    private static Path gameDir;

    private TestGame() {
    }

    public static synchronized Console console() {
        if (console == null) {
            try {
                gameDir = Files.createTempDirectory("worldlink-game");
                FMLPaths.setGameDir(gameDir);
                console = Console.start("Player");
                // The default transfer folder is relative to the working directory: keep it in the game dir.
                WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(gameDir.resolve("transfers").toString());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        return console;
    }

    public static Path gameDir() {
        console();
        return gameDir;
    }

    /** Runs console actions and returns the lines they printed. */
    public static List<String> run(String... actions) {
        Console game = console();
        Out.clear();
        for (String action : actions) {
            game.run(action);
        }
        return Out.lines();
    }
}
