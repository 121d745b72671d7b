/*
 * Holds WorldLink portal endpoints in memory, in an insertion-ordered map keyed by the trimmed
 * save folder and portal id joined with "|", so registering the same pair again replaces the
 * earlier entry. Every public method is static and synchronized on the class, so lookups, scans
 * and changes never interleave. Queries scan the map and filter by the save an endpoint belongs to
 * and, for return portals, by the save it points to and its geometry. Lookups and removals with a
 * null or blank save folder or id find nothing and change nothing.
 */
package com.lanlevio.worldlink.portal;

import com.lanlevio.worldlink.WorldLinkMod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime registry of known WorldLink portals.
 *
 * Important:
 *
 * - Portal endpoints are SAVE-relative, not dimension-relative.
 * - Endpoints are keyed by save folder and portal id.
 */
public final class WorldLinkPortalRegistry {

    /**
     * Insertion order is kept, so getAll, findInSave and findReturnPortals list endpoints in the
     * order they were first registered; re-registering an existing key replaces the value but
     * keeps its original position.
     */
    private static final Map<String, WorldLinkPortalEndpoint> ENDPOINTS = new LinkedHashMap<>();

    private WorldLinkPortalRegistry() {
    }

    /**
     * Null and invalid-identity endpoints are dropped without touching the map. The key comes from
     * the endpoint's own save folder and portal id, and the value put returns tells a first
     * registration (logged at info) from a refresh of the same key (logged at debug).
     */
    public static synchronized void register(WorldLinkPortalEndpoint endpoint) {
        if (endpoint == null) {
            return;
        }

        if (!endpoint.hasValidIdentity()) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Refusing to register portal endpoint with invalid identity: {}", endpoint);
            return;
        }

        String key = createKey(endpoint.getSaveFolder(), endpoint.getPortalId());

        WorldLinkPortalEndpoint previous = ENDPOINTS.put(key, endpoint);

        if (previous == null) {
            WorldLinkMod.LOGGER.info("[WorldLink] Portal endpoint registered: {}", endpoint);
        } else {
            WorldLinkMod.LOGGER.debug("[WorldLink] Portal endpoint refreshed: {}", endpoint);
        }
    }

    public static synchronized void remove(String saveFolder, String portalId) {
        // createKey returns "" when either part is null or blank after trimming, e.g. remove(" ",
        // "p1"), so the isBlank check turns such calls into no-ops.
        String key = createKey(saveFolder, portalId);

        if (key.isBlank()) {
            return;
        }

        WorldLinkPortalEndpoint removed = ENDPOINTS.remove(key);

        if (removed != null) {
            WorldLinkMod.LOGGER.info("[WorldLink] Portal endpoint removed: {}", removed);
        }
    }

    public static synchronized WorldLinkPortalEndpoint get(String saveFolder, String portalId) {
        // A blank key gives null, the same result as a key that isn't registered.
        String key = createKey(saveFolder, portalId);

        if (key.isBlank()) {
            return null;
        }

        return ENDPOINTS.get(key);
    }

    public static synchronized Collection<WorldLinkPortalEndpoint> getAll() {
        // Returns a read-only snapshot copy, so callers can iterate it while the registry keeps
        // changing, and cannot change the registry through it.
        return Collections.unmodifiableList(new ArrayList<>(ENDPOINTS.values()));
    }

    public static synchronized List<WorldLinkPortalEndpoint> findInSave(String saveFolder) {
        // The save folder is trimmed here, but whether an endpoint matches is decided by
        // belongsToSave; the result is an immutable copy.
        String normalizedSaveFolder = sanitize(saveFolder);

        if (normalizedSaveFolder.isBlank()) {
            return List.of();
        }

        List<WorldLinkPortalEndpoint> matches = new ArrayList<>();

        for (WorldLinkPortalEndpoint endpoint : ENDPOINTS.values()) {
            if (endpoint.belongsToSave(normalizedSaveFolder)) {
                matches.add(endpoint);
            }
        }

        return List.copyOf(matches);
    }

    /**
     * Finds return portals located in the destination save that point back to sourceSaveFolder.
     *
     * Example:
     *
     *     destinationSaveFolder = Alpha
     *     sourceSaveFolder = New World
     *
     * Finds:
     *
     *     Alpha portal that points to New World
     */
    public static synchronized List<WorldLinkPortalEndpoint> findReturnPortals(String destinationSaveFolder, String sourceSaveFolder) {
        // An endpoint must pass three checks in order: it lives in the destination save, it points
        // to the source save, and it has valid geometry. With destination "Alpha" and source "New
        // World", only an Alpha endpoint pointing at New World with valid geometry is returned. A
        // blank argument on either side gives an empty list.
        String normalizedDestination = sanitize(destinationSaveFolder);
        String normalizedSource = sanitize(sourceSaveFolder);

        if (normalizedDestination.isBlank() || normalizedSource.isBlank()) {
            return List.of();
        }

        List<WorldLinkPortalEndpoint> matches = new ArrayList<>();

        for (WorldLinkPortalEndpoint endpoint : ENDPOINTS.values()) {
            if (!endpoint.belongsToSave(normalizedDestination)) {
                continue;
            }

            if (!endpoint.pointsToSave(normalizedSource)) {
                continue;
            }

            if (!endpoint.hasValidGeometry()) {
                continue;
            }

            matches.add(endpoint);
        }

        return List.copyOf(matches);
    }

    /**
     * Finds one exact unique destination portal.
     *
     * If zero are found, returns null.
     * If more than one are found, the ambiguity is logged and null is returned.
     */
    public static synchronized WorldLinkPortalEndpoint findUniqueReturnPortal(String destinationSaveFolder, String sourceSaveFolder) {
        // Calling the other synchronized method from here is allowed because the class lock is
        // reentrant. The log lines print the arguments as passed, before trimming.
        List<WorldLinkPortalEndpoint> matches = findReturnPortals(destinationSaveFolder, sourceSaveFolder);

        if (matches.size() == 1) {
            return matches.get(0);
        }

        if (matches.size() > 1) {
            WorldLinkMod.LOGGER.info("[WorldLink] Automatic destination portal is ambiguous.");
            WorldLinkMod.LOGGER.info("[WorldLink] Destination save: {}", destinationSaveFolder);
            WorldLinkMod.LOGGER.info("[WorldLink] Source save: {}", sourceSaveFolder);
            WorldLinkMod.LOGGER.info("[WorldLink] Matching return portals: {}", matches.size());
        }

        return null;
    }

    public static synchronized void clearSave(String saveFolder) {
        // Removes every endpoint that belongs to the trimmed save folder, with no logging; a blank
        // folder removes nothing.
        String normalizedSaveFolder = sanitize(saveFolder);

        if (normalizedSaveFolder.isBlank()) {
            return;
        }

        ENDPOINTS.entrySet().removeIf(entry -> entry.getValue().belongsToSave(normalizedSaveFolder));
    }

    public static synchronized void clear() {
        ENDPOINTS.clear();
        WorldLinkMod.LOGGER.info("[WorldLink] Runtime portal endpoint registry cleared.");
    }

    public static synchronized int size() {
        return ENDPOINTS.size();
    }

    private static String createKey(String saveFolder, String portalId) {
        // Trimming both parts keeps keys stable, e.g. (" Alpha ", "p1 ") and ("Alpha", "p1") both
        // give "Alpha|p1".
        String normalizedSaveFolder = sanitize(saveFolder);
        String normalizedPortalId = sanitize(portalId);

        if (normalizedSaveFolder.isBlank() || normalizedPortalId.isBlank()) {
            return "";
        }

        return normalizedSaveFolder + "|" + normalizedPortalId;
    }

    private static String sanitize(String value) {
        // Only null handling and trimming take place; case is kept, so "alpha" and "Alpha" are
        // different saves.
        if (value == null) {
            return "";
        }

        return value.trim();
    }
}
