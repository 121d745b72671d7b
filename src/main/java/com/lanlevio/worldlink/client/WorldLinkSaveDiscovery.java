/*
 * Scans the client's "saves" folder under the game directory for subfolders holding a regular
 * level.dat or level.dat_old file, and returns their trimmed names sorted case-insensitively. The
 * one-argument overload reuses that scan and drops one folder name from the result.
 * localWorldExists applies the same marker-file rule to a single name, but only after insisting
 * that it is a bare folder name. A missing client, a missing saves path, or a path that is not a
 * directory gives an empty list, and an I/O failure partway through keeps the names already found.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Discovers the single-player worlds currently installed in the local client's
 * Minecraft saves folder.
 */
public final class WorldLinkSaveDiscovery {

    private WorldLinkSaveDiscovery() {
        // Utility class.
    }

    /**
     * Returns local single-player save folder names that look like valid worlds.
     */
    public static List<String> discoverLocalWorlds() {
        // A new mutable list is returned on every path, which is what lets the overload below
        // remove entries from it.
        List<String> worlds = new ArrayList<>();
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Cannot discover local worlds because Minecraft instance is null.");
            return worlds;
        }

        Path gameDirectory = minecraft.f_91069_.toPath();
        Path savesDirectory = gameDirectory.resolve("saves");

        WorldLinkMod.LOGGER.info("[WorldLink] Scanning local saves directory: {}", savesDirectory.toAbsolutePath());

        if (!Files.exists(savesDirectory)) {
            WorldLinkMod.LOGGER.info("[WorldLink] Saves directory does not exist: {}", savesDirectory.toAbsolutePath());
            return worlds;
        }

        if (!Files.isDirectory(savesDirectory)) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Saves path is not a directory: {}", savesDirectory.toAbsolutePath());
            return worlds;
        }

        // The stream is closed by try-with-resources, and DirectoryIteratorException is how an I/O
        // error during iteration surfaces; in either case the names gathered so far are still
        // sorted and returned.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(savesDirectory)) {
            for (Path candidate : stream) {
                if (!Files.isDirectory(candidate)) {
                    continue;
                }

                Path levelDat = candidate.resolve("level.dat");
                Path levelDatOld = candidate.resolve("level.dat_old");

                // Either file qualifies, so a folder holding only level.dat_old is still listed.
                if (!Files.isRegularFile(levelDat) && !Files.isRegularFile(levelDatOld)) {
                    continue;
                }

                Path fileName = candidate.getFileName();
                if (fileName == null) {
                    continue;
                }

                String saveFolder = fileName.toString().trim();
                if (saveFolder.isBlank()) {
                    continue;
                }

                worlds.add(saveFolder);
                WorldLinkMod.LOGGER.info("[WorldLink] Detected local world: {}", saveFolder);
            }
        } catch (IOException | DirectoryIteratorException exception) {
            WorldLinkMod.LOGGER.error("[WorldLink] Failed while scanning local Minecraft saves.", exception);
        }

        // Ordering compares lower-cased copies, so ["Zed", "apple"] becomes ["apple", "Zed"]
        // rather than the natural order that puts upper-case letters first.
        worlds.sort(Comparator.comparing(String::toLowerCase));

        WorldLinkMod.LOGGER.info("[WorldLink] Local world discovery complete. Found {} world(s).", worlds.size());

        return worlds;
    }

    /**
     * Returns discovered worlds while excluding the given save folder
     * (compared case-insensitively).
     */
    public static List<String> discoverLocalWorlds(String currentSaveFolder) {
        List<String> worlds = discoverLocalWorlds();

        // Null or blank means there is nothing to exclude, so the full scan result comes back
        // unchanged.
        if (currentSaveFolder == null || currentSaveFolder.isBlank()) {
            return worlds;
        }

        String cleanedCurrentFolder = currentSaveFolder.trim();
        // Every entry equal ignoring case is removed; for example " MyWorld " trims to "MyWorld"
        // and drops "myworld".
        worlds.removeIf(world -> world.equalsIgnoreCase(cleanedCurrentFolder));

        return worlds;
    }

    /**
     * Returns whether the supplied save folder currently exists on this client.
     */
    public static boolean localWorldExists(String saveFolder) {
        if (saveFolder == null || saveFolder.isBlank()) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return false;
        }

        Path savesDirectory = minecraft.f_91069_.toPath().resolve("saves");
        Path requestedName;
        try {
            // Path.of throws a RuntimeException for strings this file system cannot parse, and
            // getFileName is null for a root path; both count as not existing.
            requestedName = Path.of(saveFolder.trim()).getFileName();
        } catch (RuntimeException exception) {
            return false;
        }

        if (requestedName == null) {
            return false;
        }

        // Only plain folder names are accepted, no nested or relative paths.
        String safeFolderName = requestedName.toString();
        // Example: "a/b" yields the last element "b", which differs from the input, so it is
        // rejected.
        if (!safeFolderName.equals(saveFolder.trim())) {
            return false;
        }

        Path worldDirectory = savesDirectory.resolve(safeFolderName);
        if (!Files.isDirectory(worldDirectory)) {
            return false;
        }

        return Files.isRegularFile(worldDirectory.resolve("level.dat"))
                || Files.isRegularFile(worldDirectory.resolve("level.dat_old"));
    }
}
