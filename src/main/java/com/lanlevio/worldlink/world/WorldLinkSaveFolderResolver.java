/*
 * Derives a string naming a server's save folder. It prefers the last component of the world path
 * the server reports and falls back to a name read through m_129910_().m_5462_(). Every candidate
 * is trimmed, and blank, "." and ".." are rejected. Any failure yields an empty string rather than
 * an exception.
 */
package com.lanlevio.worldlink.world;

import com.lanlevio.worldlink.WorldLinkMod;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Resolves a server's current save-folder identity.
 */
public final class WorldLinkSaveFolderResolver {

    private WorldLinkSaveFolderResolver() {
    }

    public static String resolve(MinecraftServer server) {
        if (server == null) {
            return "";
        }

        try {
            Path worldRoot = server.m_129843_(LevelResource.f_78182_);
            if (worldRoot != null) {
                // toAbsolutePath then normalize turns a path such as /srv/saves/Alpha/. into
                // /srv/saves/Alpha, giving file name Alpha; a root path has no file name and drops
                // to the fallback.
                Path normalizedRoot = worldRoot.toAbsolutePath().normalize();
                Path fileName = normalizedRoot.getFileName();
                if (fileName != null) {
                    String folder = sanitize(fileName.toString());
                    if (isUsableSaveFolderName(folder)) {
                        return folder;
                    }
                }
            }
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Could not resolve save folder from normalized world path.",
                    throwable
            );
        }

        try {
            String fallback = sanitize(server.m_129910_().m_5462_());
            if (!isUsableSaveFolderName(fallback)) {
                return "";
            }
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Falling back to level name '{}' for save-folder identity.",
                    fallback
            );
            return fallback;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Could not resolve fallback level name.",
                    throwable
            );
            return "";
        }
    }

    public static boolean isUsableSaveFolderName(String value) {
        String folder = sanitize(value);
        return !folder.isBlank()
                && !folder.equals(".")
                && !folder.equals("..");
    }

    /**
     * Not the negation of isUsableSaveFolderName: blank input is neither usable nor malformed, so
     * only tokens like " .. " or "." return true.
     */
    public static boolean isMalformedSaveFolderToken(String value) {
        String folder = sanitize(value);
        return folder.equals(".") || folder.equals("..");
    }

    private static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }
}
