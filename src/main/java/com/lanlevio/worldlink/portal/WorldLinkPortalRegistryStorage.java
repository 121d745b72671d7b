/*
 * Saves the in-memory portal registry as a versioned JSON file under the game directory and reads
 * it back into the registry. load clears the registry, checks each stored endpoint and registers
 * the valid ones, and rewrites the file when some were rejected. save writes each endpoint with a
 * valid identity to a temporary file and then moves it over the real file. Two static flags are
 * shared by all methods: loaded makes ensureLoaded read the disk once before the first save,
 * register or remove, and readOnly stops saves after a newer-format or unreadable file. All public
 * methods are synchronized on the class.
 */
package com.lanlevio.worldlink.portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.world.WorldLinkSaveFolderResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Disk persistence for WorldLink portal endpoints.
 *
 * Stores registry here:
 *
 *     <game directory>/worldlink/portal_registry.json
 *
 * This is infrastructure only.
 *
 * It does NOT decide transfer targets.
 * It does NOT create portals.
 * It does NOT modify savedata NBT.
 */
public final class WorldLinkPortalRegistryStorage {

    /**
     * Written into every saved file; a file with a larger version is left alone, and a file
     * without a version key is read as this version.
     */
    private static final int FORMAT_VERSION = 1;

    private static final String WORLDLINK_DIRECTORY = "worldlink";
    private static final String REGISTRY_FILE_NAME = "portal_registry.json";
    /**
     * The temporary file sits in the same directory as the registry file, so the final move stays
     * inside one directory.
     */
    private static final String TEMP_FILE_NAME = REGISTRY_FILE_NAME + ".tmp";

    private static final String JSON_VERSION = "version";
    private static final String JSON_ENDPOINTS = "endpoints";

    private static final String JSON_SAVE_FOLDER = "saveFolder";
    private static final String JSON_PORTAL_ID = "portalId";
    private static final String JSON_PORTAL_NAME = "portalName";
    private static final String JSON_DESTINATION_SAVE_FOLDER = "destinationSaveFolder";
    private static final String JSON_DIMENSION_ID = "dimensionId";

    private static final String JSON_ANCHOR_X = "anchorX";
    private static final String JSON_ANCHOR_Y = "anchorY";
    private static final String JSON_ANCHOR_Z = "anchorZ";

    private static final String JSON_AXIS = "axis";
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";

    /**
     * Pretty printing applies only to writing; reading goes through JsonParser.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Every exit path of load sets this to true, including failures, so ensureLoaded reads the
     * disk once until reload.
     */
    private static boolean loaded = false;

    /**
     * Set when the file on disk is of a newer format or could not be read, so save leaves it as
     * it is.
     */
    private static boolean readOnly = false;

    private WorldLinkPortalRegistryStorage() {
    }

    public static Path getWorldLinkDirectory() {
        // Resolved on every call from the game directory that FML reports.
        return FMLPaths.GAMEDIR.get().resolve(WORLDLINK_DIRECTORY);
    }

    public static Path getRegistryFile() {
        return getWorldLinkDirectory().resolve(REGISTRY_FILE_NAME);
    }

    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }

        load();
    }

    public static synchronized void load() {
        Path registryFile = getRegistryFile();

        WorldLinkMod.LOGGER.info("[WorldLink] Loading portal registry from {}", registryFile.toAbsolutePath());

        // The runtime registry is cleared before the disk is read, so endpoints that were only
        // registered in memory are discarded. The flag is reset so an earlier refusal doesn't
        // outlive a new load.
        WorldLinkPortalRegistry.clear();
        readOnly = false;

        // Each early exit here and below (no file, a path that is not a regular file, blank
        // content, a root that is not an object) leaves the registry empty and writable.
        if (!Files.exists(registryFile)) {
            WorldLinkMod.LOGGER.info("[WorldLink] No persistent portal registry exists yet.");
            loaded = true;
            return;
        }

        if (!Files.isRegularFile(registryFile)) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Portal registry path exists but is not a file: {}", registryFile.toAbsolutePath());
            loaded = true;
            return;
        }

        try {
            String json = Files.readString(registryFile, StandardCharsets.UTF_8);

            if (json.isBlank()) {
                WorldLinkMod.LOGGER.warn("[WorldLink] Portal registry file is empty.");
                loaded = true;
                return;
            }

            JsonElement rootElement = JsonParser.parseString(json);

            if (!rootElement.isJsonObject()) {
                WorldLinkMod.LOGGER.error("[WorldLink] Portal registry root is not a JSON object.");
                loaded = true;
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();

            // A missing or non-numeric version falls back to FORMAT_VERSION, so such files load as
            // version 1.
            int version = getInt(root, JSON_VERSION, FORMAT_VERSION);

            if (version > FORMAT_VERSION) {
                WorldLinkMod.LOGGER.warn("[WorldLink] Portal registry uses newer format version {}. "
                                + "Current WorldLink supports version {}. Registry will not be loaded or modified.",
                        version, FORMAT_VERSION);
                // The registry stays empty and later saves are refused, so the newer file on disk
                // is not overwritten.
                readOnly = true;
                loaded = true;
                return;
            }

            if (!root.has(JSON_ENDPOINTS) || !root.get(JSON_ENDPOINTS).isJsonArray()) {
                WorldLinkMod.LOGGER.info("[WorldLink] Portal registry contains no endpoint array.");
                loaded = true;
                return;
            }

            JsonArray endpoints = root.getAsJsonArray(JSON_ENDPOINTS);

            int loadedCount = 0;
            int rejectedCount = 0;

            // Elements that are not objects count as rejected; the inner try means one bad entry
            // is counted and skipped without stopping the rest.
            for (JsonElement endpointElement : endpoints) {
                if (!endpointElement.isJsonObject()) {
                    rejectedCount++;
                    continue;
                }

                try {
                    WorldLinkPortalEndpoint endpoint = deserializeEndpoint(endpointElement.getAsJsonObject());

                    // These are the same checks registerAndSave uses, so every endpoint that is
                    // accepted here could also have been persisted through that path.
                    if (endpoint == null
                            || !endpoint.hasValidIdentity()
                            || !WorldLinkSaveFolderResolver.isUsableSaveFolderName(endpoint.getSaveFolder())
                            || WorldLinkSaveFolderResolver.isMalformedSaveFolderToken(endpoint.getDestinationSaveFolder())) {
                        rejectedCount++;
                        WorldLinkMod.LOGGER.warn("[WorldLink] Rejecting malformed portal registry endpoint: {}", endpoint);
                        continue;
                    }

                    WorldLinkPortalRegistry.register(endpoint);
                    loadedCount++;
                } catch (Throwable throwable) {
                    rejectedCount++;
                    WorldLinkMod.LOGGER.warn("[WorldLink] Failed to load one portal registry endpoint.", throwable);
                }
            }

            loaded = true;

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] PORTAL REGISTRY LOADED");
            WorldLinkMod.LOGGER.info("[WorldLink] Loaded endpoints: {}", loadedCount);
            WorldLinkMod.LOGGER.info("[WorldLink] Rejected endpoints: {}", rejectedCount);
            WorldLinkMod.LOGGER.info("[WorldLink] Runtime registry size: {}", WorldLinkPortalRegistry.size());
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            if (rejectedCount > 0) {
                WorldLinkMod.LOGGER.info("[WorldLink] Cleaning {} malformed portal registry endpoint(s) from persistent storage.", rejectedCount);
                // Rewriting the file keeps only the accepted endpoints and so removes the rejected
                // ones from disk. loaded is already true at this point, so the ensureLoaded call
                // inside save does not run load again.
                save();
            }
        } catch (Throwable throwable) {
            // A failure that reaches here, such as a read or JSON parse error, marks the storage
            // read-only so the file that could not be read is kept as it is, while the registry
            // stays as it was after clearing.
            readOnly = true;
            loaded = true;
            WorldLinkMod.LOGGER.error("[WorldLink] Failed to load portal registry from {}", registryFile.toAbsolutePath(), throwable);
        }
    }

    public static synchronized boolean save() {
        // Loading first means a save before any load pulls the stored endpoints into the registry,
        // so they are written back instead of lost.
        ensureLoaded();

        Path directory = getWorldLinkDirectory();
        Path registryFile = getRegistryFile();
        Path temporaryFile = directory.resolve(TEMP_FILE_NAME);

        // Returns false without writing; callers such as registerAndSave ignore the result, so
        // their in-memory change remains.
        if (readOnly) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Portal registry was not loaded, so {} is not modified.", registryFile.toAbsolutePath());
            return false;
        }

        try {
            Files.createDirectories(directory);

            JsonObject root = new JsonObject();
            root.addProperty(JSON_VERSION, FORMAT_VERSION);

            JsonArray endpointArray = new JsonArray();

            Collection<WorldLinkPortalEndpoint> endpoints = WorldLinkPortalRegistry.getAll();

            for (WorldLinkPortalEndpoint endpoint : endpoints) {
                // Entries with an invalid identity are left out of the file; load would reject
                // them anyway.
                if (endpoint == null || !endpoint.hasValidIdentity()) {
                    continue;
                }

                endpointArray.add(serializeEndpoint(endpoint));
            }

            root.add(JSON_ENDPOINTS, endpointArray);

            // The whole JSON goes to the temporary file first, and the registry file is replaced
            // only by the move below, so a failed write leaves the old file intact.
            Files.writeString(temporaryFile, GSON.toJson(root), StandardCharsets.UTF_8);

            try {
                Files.move(
                        temporaryFile,
                        registryFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (IOException atomicMoveFailure) {
                // Atomic move is not supported everywhere; fall back to a plain replace.
                Files.move(
                        temporaryFile,
                        registryFile,
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            WorldLinkMod.LOGGER.debug("[WorldLink] Portal registry saved. {} endpoint(s).", endpointArray.size());
            return true;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Failed to save portal registry to {}", registryFile.toAbsolutePath(), throwable);

            try {
                // The temporary file is removed so a partial write is not left behind; an error
                // while deleting it is ignored because the original failure is already logged.
                Files.deleteIfExists(temporaryFile);
            } catch (IOException ignored) {
            }

            return false;
        }
    }

    /**
     * Registers one endpoint into runtime memory and disk.
     */
    public static synchronized void registerAndSave(WorldLinkPortalEndpoint endpoint) {
        // Loading first means disk entries are in the registry before save rewrites the file with
        // them. The validation matches load, so a persisted endpoint will not be rejected on the
        // next load.
        ensureLoaded();

        if (endpoint == null
                || !endpoint.hasValidIdentity()
                || !WorldLinkSaveFolderResolver.isUsableSaveFolderName(endpoint.getSaveFolder())
                || WorldLinkSaveFolderResolver.isMalformedSaveFolderToken(endpoint.getDestinationSaveFolder())) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Refusing to persist malformed portal endpoint: {}", endpoint);
            return;
        }

        WorldLinkPortalRegistry.register(endpoint);
        save();
    }

    public static synchronized void removeAndSave(String saveFolder, String portalId) {
        // save runs even when remove found nothing, which rewrites the file with unchanged
        // contents.
        ensureLoaded();

        WorldLinkPortalRegistry.remove(saveFolder, portalId);
        save();
    }

    public static synchronized void reload() {
        // Forces a fresh read; since load clears the registry first, in-memory entries that were
        // never saved are discarded.
        loaded = false;
        load();
    }

    /**
     * Clears persistent and runtime registry.
     */
    public static synchronized void clearPersistentRegistry() {
        // The runtime registry is cleared even if deleting the file fails; in that case the flags
        // keep their previous values. On success the flags are set so later saves write a new file
        // without reading the disk first.
        WorldLinkPortalRegistry.clear();

        Path registryFile = getRegistryFile();

        try {
            Files.deleteIfExists(registryFile);
            loaded = true;
            readOnly = false;

            WorldLinkMod.LOGGER.info("[WorldLink] Persistent portal registry cleared.");
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error("[WorldLink] Failed to delete persistent portal registry.", exception);
        }
    }

    private static JsonObject serializeEndpoint(WorldLinkPortalEndpoint endpoint) {
        JsonObject json = new JsonObject();

        json.addProperty(JSON_SAVE_FOLDER, endpoint.getSaveFolder());
        json.addProperty(JSON_PORTAL_ID, endpoint.getPortalId());
        json.addProperty(JSON_PORTAL_NAME, endpoint.getPortalName());
        json.addProperty(JSON_DESTINATION_SAVE_FOLDER, endpoint.getDestinationSaveFolder());
        json.addProperty(JSON_DIMENSION_ID, endpoint.getDimensionId());

        BlockPos anchor = endpoint.getPortalAnchor();

        // The anchor's three coordinates are stored under the X, Y and Z keys that
        // deserializeEndpoint reads back.
        json.addProperty(JSON_ANCHOR_X, anchor.m_123341_());
        json.addProperty(JSON_ANCHOR_Y, anchor.m_123342_());
        json.addProperty(JSON_ANCHOR_Z, anchor.m_123343_());

        // The axis is stored by its enum name, which parseAxis turns back into the constant.
        json.addProperty(JSON_AXIS, endpoint.getPortalAxis().name());
        json.addProperty(JSON_WIDTH, endpoint.getPortalWidth());
        json.addProperty(JSON_HEIGHT, endpoint.getPortalHeight());

        return json;
    }

    private static WorldLinkPortalEndpoint deserializeEndpoint(JsonObject json) {
        // Missing fields take defaults: an empty save folder or portal id later fails the identity
        // check in load, name and dimension get fixed defaults, the anchor coordinates become 0,
        // the axis becomes X, and width and height become 0.
        String saveFolder = getString(json, JSON_SAVE_FOLDER, "");
        String portalId = getString(json, JSON_PORTAL_ID, "");
        String portalName = getString(json, JSON_PORTAL_NAME, "WorldLink Portal");
        String destinationSaveFolder = getString(json, JSON_DESTINATION_SAVE_FOLDER, "");
        String dimensionId = getString(json, JSON_DIMENSION_ID, "minecraft:overworld");

        int anchorX = getInt(json, JSON_ANCHOR_X, 0);
        int anchorY = getInt(json, JSON_ANCHOR_Y, 0);
        int anchorZ = getInt(json, JSON_ANCHOR_Z, 0);

        Direction.Axis axis = parseAxis(getString(json, JSON_AXIS, Direction.Axis.X.name()));

        int width = getInt(json, JSON_WIDTH, 0);
        int height = getInt(json, JSON_HEIGHT, 0);

        return new WorldLinkPortalEndpoint(
                saveFolder,
                portalId,
                portalName,
                destinationSaveFolder,
                dimensionId,
                new BlockPos(anchorX, anchorY, anchorZ),
                axis,
                width,
                height
        );
    }

    private static Direction.Axis parseAxis(String value) {
        if (value == null || value.isBlank()) {
            return Direction.Axis.X;
        }

        try {
            // Matching ignores case and surrounding spaces, e.g. " z " gives Z; an unknown name
            // such as "w" falls back to X, just as a blank value does.
            return Direction.Axis.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return Direction.Axis.X;
        }
    }

    private static String getString(JsonObject json, String key, String fallback) {
        // A missing key, a JSON null, or a value that getAsString cannot read gives the fallback;
        // a string value comes back trimmed.
        if (json == null || key == null || !json.has(key)) {
            return fallback;
        }

        try {
            JsonElement element = json.get(key);

            if (element == null || element.isJsonNull()) {
                return fallback;
            }

            String value = element.getAsString();

            if (value == null) {
                return fallback;
            }

            return value.trim();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        // A missing key, a JSON null, or a value that cannot be read as an int gives the fallback;
        // e.g. a string "12" is parsed to 12, while "abc" falls back.
        if (json == null || key == null || !json.has(key)) {
            return fallback;
        }

        try {
            JsonElement element = json.get(key);

            if (element == null || element.isJsonNull()) {
                return fallback;
            }

            return element.getAsInt();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }
}
