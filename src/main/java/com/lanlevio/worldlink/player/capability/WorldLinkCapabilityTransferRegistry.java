/*
 * Keeps a process-wide registry of capability transfer handlers, keyed by ResourceLocation, and
 * uses it to move modded player data in three passes. register admits a handler only with a
 * non-null ID, a positive data version and an unused ID. captureAllResult walks a snapshot of the
 * handlers in registration order and nests each applicable handler's payload, with its data
 * version, under the handler ID inside a container stamped with a format version. restoreAll and
 * verifyAll take such a container, check its format, match each entry to the locally registered
 * handler with the same data version, and hand it the payload. Any handler error ends the whole
 * operation at once rather than skipping that handler.
 */
package com.lanlevio.worldlink.player.capability;

import com.lanlevio.worldlink.WorldLinkMod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class WorldLinkCapabilityTransferRegistry {

    /**
     * Written into every captured container and compared exactly on restore and verification, so a
     * container carrying any other value, higher or lower, is rejected as a whole.
     */
    private static final int REGISTRY_FORMAT_VERSION = 1;

    private static final String KEY_REGISTRY_FORMAT_VERSION = "RegistryFormatVersion";
    private static final String KEY_HANDLERS = "Handlers";
    private static final String KEY_DATA_VERSION = "DataVersion";
    private static final String KEY_DATA = "Data";

    /**
     * Insertion order is kept, so capture writes handler entries in registration order; the map
     * itself is not thread-safe, so every read and write goes through REGISTRATION_LOCK.
     */
    private static final Map<ResourceLocation, WorldLinkCapabilityTransferHandler> HANDLERS = new LinkedHashMap<>();
    private static final Object REGISTRATION_LOCK = new Object();

    private WorldLinkCapabilityTransferRegistry() {
    }

    /**
     * Returns true only when the handler is stored. It rejects, with a logged reason, a null
     * handler, a getHandlerId or getDataVersion that throws, a null ID, a data version of zero or
     * less, and an ID that is already registered. The handler's own methods are called before the
     * lock is taken, so they never run while the lock is held.
     */
    public static boolean register(WorldLinkCapabilityTransferHandler handler) {
        if (handler == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot register null capability transfer handler.");
            return false;
        }

        ResourceLocation handlerId;
        try {
            handlerId = handler.getHandlerId();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] Capability handler threw while providing its handler ID.", throwable);
            return false;
        }

        if (handlerId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability transfer handler {} returned a null handler ID.",
                    handler.getClass().getName()
            );
            return false;
        }

        int dataVersion;
        try {
            dataVersion = handler.getDataVersion();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability handler {} threw while providing its data version.",
                    handlerId,
                    throwable
            );
            return false;
        }

        // Example: a handler reporting version 0 or -1 is refused here; capture applies the same
        // rule again because the value is read afresh there.
        if (dataVersion <= 0) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability handler {} has invalid data version {}.",
                    handlerId,
                    dataVersion
            );
            return false;
        }

        // The duplicate check and the put share one locked block, so two threads registering the
        // same ID cannot both succeed; the first registration stays and later ones are refused,
        // never replacing it.
        synchronized (REGISTRATION_LOCK) {
            if (HANDLERS.containsKey(handlerId)) {
                WorldLinkCapabilityTransferHandler existing = HANDLERS.get(handlerId);

                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Duplicate capability transfer handler ID rejected: {}",
                        handlerId
                );

                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Existing handler: {}",
                        existing == null ? "unknown" : existing.getClass().getName()
                );

                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Rejected handler: {}",
                        handler.getClass().getName()
                );

                return false;
            }

            HANDLERS.put(handlerId, handler);
        }

        // Logging runs after the lock is released, so the count read below may already include
        // handlers registered by other threads in the meantime.
        WorldLinkMod.LOGGER.info("[WorldLink] Capability transfer handler registered: {}", handlerId);
        WorldLinkMod.LOGGER.info("[WorldLink] Handler class: {}", handler.getClass().getName());
        WorldLinkMod.LOGGER.info("[WorldLink] Handler data version: {}", dataVersion);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Registered capability handler count: {}",
                getRegisteredHandlerCount()
        );

        return true;
    }

    /**
     * Builds a container shaped as RegistryFormatVersion = 1 and Handlers = { "<handler id>": {
     * DataVersion, Data } }. Failures not yet tied to a handler ID return failure(null); once an
     * ID is known, failure names that handler. With no handlers, or when every handler declines
     * the player, the result is still a success carrying an empty Handlers compound.
     */
    public static WorldLinkCapabilityCaptureResult captureAllResult(ServerPlayer player) {
        if (player == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot capture capability transfer data: ServerPlayer is null.");
            return WorldLinkCapabilityCaptureResult.failure(null);
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA CAPTURE STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
        WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", player.m_20148_());
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Registered capability handlers: {}",
                getRegisteredHandlerCount()
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        CompoundTag root = new CompoundTag();
        root.m_128405_(KEY_REGISTRY_FORMAT_VERSION, REGISTRY_FORMAT_VERSION);

        CompoundTag handlersTag = new CompoundTag();

        // Copied under the lock so that registration or clear during capture neither alters the
        // loop nor breaks iteration; handler methods then run outside the lock.
        List<WorldLinkCapabilityTransferHandler> handlers = getHandlersSnapshot();
        int participatingHandlers = 0;

        for (WorldLinkCapabilityTransferHandler handler : handlers) {
            if (handler == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Null capability handler found in registry snapshot.");
                return WorldLinkCapabilityCaptureResult.failure(null);
            }

            ResourceLocation handlerId;
            try {
                // ID and data version are read again rather than reused from registration, so a
                // handler that now returns a null ID or bad version fails this capture.
                handlerId = handler.getHandlerId();
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler threw while resolving ID during capture.",
                        throwable
                );
                return WorldLinkCapabilityCaptureResult.failure(null);
            }

            if (handlerId == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} returned null ID during capture.",
                        handler.getClass().getName()
                );
                return WorldLinkCapabilityCaptureResult.failure(null);
            }

            boolean shouldTransfer;
            try {
                shouldTransfer = handler.shouldTransfer(player);
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} threw during shouldTransfer().",
                        handlerId,
                        throwable
                );
                return WorldLinkCapabilityCaptureResult.failure(handlerId);
            }

            // Declining is not a failure: the handler simply gets no entry, so restore and
            // verification will not call it for this player.
            if (!shouldTransfer) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Capability handler {} does not apply to this player; skipped.",
                        handlerId
                );
                continue;
            }

            int dataVersion;
            try {
                dataVersion = handler.getDataVersion();
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} threw while resolving data version.",
                        handlerId,
                        throwable
                );
                return WorldLinkCapabilityCaptureResult.failure(handlerId);
            }

            // The version stored here is later compared exactly against the destination handler's
            // version in resolveHandlerEntry.
            if (dataVersion <= 0) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} returned invalid data version {}.",
                        handlerId,
                        dataVersion
                );
                return WorldLinkCapabilityCaptureResult.failure(handlerId);
            }

            CompoundTag payload;
            try {
                payload = handler.capture(player);
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} threw during capture().",
                        handlerId,
                        throwable
                );
                return WorldLinkCapabilityCaptureResult.failure(handlerId);
            }

            if (payload == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} returned null from capture().",
                        handlerId
                );
                return WorldLinkCapabilityCaptureResult.failure(handlerId);
            }

            // Each entry keeps the version beside the payload so the destination can check
            // compatibility before passing the payload on.
            CompoundTag handlerEntry = new CompoundTag();
            handlerEntry.m_128405_(KEY_DATA_VERSION, dataVersion);
            handlerEntry.m_128365_(KEY_DATA, payload.m_6426_());

            // Keyed by the ID's string form, which resolveHandlerEntry parses back into a
            // ResourceLocation on the receiving side.
            handlersTag.m_128365_(handlerId.toString(), handlerEntry);

            // Counts only handlers that produced an entry; skipped handlers are not included.
            participatingHandlers++;

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Capability capture: PASS | handler={} version={} payloadKeys={}",
                    handlerId,
                    dataVersion,
                    payload.m_128431_().size()
            );
        }

        root.m_128365_(KEY_HANDLERS, handlersTag);

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA CAPTURE: PASS");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Participating handlers: {}",
                participatingHandlers
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Captured handler entries: {}",
                handlersTag.m_128431_().size()
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Capability container format: {}",
                REGISTRY_FORMAT_VERSION
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        // Reached only after every applicable handler has captured, so a partly filled container
        // is never returned.
        return WorldLinkCapabilityCaptureResult.success(root);
    }

    /**
     * Collapses the result to the container or null, losing which handler failed; null means
     * failure, while an empty Handlers compound means there was nothing to transfer.
     */
    public static CompoundTag captureAll(ServerPlayer player) {
        WorldLinkCapabilityCaptureResult result = captureAllResult(player);

        if (result == null || result.isFailure()) {
            return null;
        }

        return result.getCapturedData();
    }

    /**
     * Returns true only when every entry in the container is restored. Entries are applied one at
     * a time in the container's key order and the first failure returns false; handlers restored
     * before it are not rolled back. A null player or an invalid container fails before any
     * handler is called.
     */
    public static boolean restoreAll(ServerPlayer player, CompoundTag transferredData) {
        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot restore capability data: destination ServerPlayer is null."
            );
            return false;
        }

        CompoundTag handlersTag = validateAndGetHandlersTag(transferredData, "restore");

        if (handlersTag == null) {
            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA RESTORE STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
        WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", player.m_20148_());
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transferred handler entries: {}",
                handlersTag.m_128431_().size()
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        // An empty Handlers compound succeeds at once; the format checks above still had to pass
        // first.
        if (handlersTag.m_128456_()) {
            WorldLinkMod.LOGGER.info("[WorldLink] No modded capability payloads were present.");
            WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA RESTORE: PASS");
            return true;
        }

        // Driven by the container's keys, not the registry: a registered handler with no entry is
        // never called, while an entry with no registered handler fails the restore.
        for (String handlerIdString : handlersTag.m_128431_()) {
            HandlerEntry resolved = resolveHandlerEntry(
                    handlersTag,
                    handlerIdString,
                    "restore"
            );

            if (resolved == null) {
                return false;
            }

            boolean restored;
            try {
                restored = resolved.handler().restore(
                        player,
                        resolved.data().m_6426_()
                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} threw during restore().",
                        resolved.handlerId(),
                        throwable
                );
                return false;
            }

            // A false return is treated like a throw and stops the remaining entries.
            if (!restored) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability restore: FAIL | handler={}",
                        resolved.handlerId()
                );
                return false;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Capability restore: PASS | handler={} version={}",
                    resolved.handlerId(),
                    resolved.dataVersion()
            );
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA RESTORE: PASS");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Restored handlers: {}",
                handlersTag.m_128431_().size()
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return true;
    }

    /**
     * Runs the same container checks and entry resolution as restoreAll but calls
     * verifyRestoredState for each entry, returning true only when all pass. There is no separate
     * empty-container branch; an empty Handlers compound skips the loop and reports PASS.
     */
    public static boolean verifyAll(ServerPlayer player, CompoundTag transferredData) {
        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot verify capability restoration: destination ServerPlayer is null."
            );
            return false;
        }

        CompoundTag handlersTag = validateAndGetHandlersTag(
                transferredData,
                "verification"
        );

        if (handlersTag == null) {
            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA VERIFICATION STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Handler entries to verify: {}",
                handlersTag.m_128431_().size()
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        for (String handlerIdString : handlersTag.m_128431_()) {
            HandlerEntry resolved = resolveHandlerEntry(
                    handlersTag,
                    handlerIdString,
                    "verification"
            );

            if (resolved == null) {
                return false;
            }

            boolean verified;
            try {
                verified = resolved.handler().verifyRestoredState(
                        player,
                        resolved.data().m_6426_()
                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability handler {} threw during verifyRestoredState().",
                        resolved.handlerId(),
                        throwable
                );
                return false;
            }

            if (!verified) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Capability verification: FAIL | handler={}",
                        resolved.handlerId()
                );
                return false;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Capability verification: PASS | handler={} version={}",
                    resolved.handlerId(),
                    resolved.dataVersion()
            );
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] MODDED PLAYER DATA VERIFICATION: PASS");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Verified handlers: {}",
                handlersTag.m_128431_().size()
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return true;
    }

    /**
     * Shared by restore and verification; the operation string appears only in log messages.
     * Returns null when the container is null, lacks an integer RegistryFormatVersion, carries a
     * version other than REGISTRY_FORMAT_VERSION, or lacks a Handlers compound. Example: a
     * container with RegistryFormatVersion 2 returns null after logging expected 1 and received 2.
     */
    private static CompoundTag validateAndGetHandlersTag(
            CompoundTag transferredData,
            String operation
    ) {
        if (transferredData == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: transferred capability container is null.",
                    operation
            );
            return null;
        }

        // 3 = int tag
        if (!transferredData.m_128425_(KEY_REGISTRY_FORMAT_VERSION, 3)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: registry format version is missing.",
                    operation
            );
            return null;
        }

        // Read only after the type check above, so a missing or differently typed key is reported
        // as missing instead of being read as some default.
        int formatVersion = transferredData.m_128451_(KEY_REGISTRY_FORMAT_VERSION);

        if (formatVersion != REGISTRY_FORMAT_VERSION) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed because registry format is incompatible.",
                    operation
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Expected registry format: {}",
                    REGISTRY_FORMAT_VERSION
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Received registry format: {}",
                    formatVersion
            );
            return null;
        }

        // 10 = compound tag
        if (!transferredData.m_128425_(KEY_HANDLERS, 10)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: handler container is missing.",
                    operation
            );
            return null;
        }

        return transferredData.m_128469_(KEY_HANDLERS);
    }

    /**
     * Turns one Handlers key into a HandlerEntry, checking in order that the entry is a compound,
     * the key parses as an ID, a handler with that ID is registered here, DataVersion is present
     * and equals the handler's current version, and Data is a compound. Any failed check logs and
     * returns null, and both callers then stop with false.
     */
    private static HandlerEntry resolveHandlerEntry(
            CompoundTag handlersTag,
            String handlerIdString,
            String operation
    ) {
        // Type 10 is the same compound tag code used for the Handlers check.
        if (!handlersTag.m_128425_(handlerIdString, 10)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: handler entry {} is not a compound.",
                    operation,
                    handlerIdString
            );
            return null;
        }

        CompoundTag handlerEntry = handlersTag.m_128469_(handlerIdString);

        ResourceLocation handlerId;
        try {
            handlerId = ResourceLocation.m_135820_(handlerIdString);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed while parsing handler ID {}.",
                    operation,
                    handlerIdString,
                    throwable
            );
            return null;
        }

        if (handlerId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: invalid handler ID {}.",
                    operation,
                    handlerIdString
            );
            return null;
        }

        // A missing destination handler is a failure, not a skip, so transferred data for a
        // handler this side lacks is never dropped without notice.
        WorldLinkCapabilityTransferHandler handler = getHandler(handlerId);

        if (handler == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed because destination handler is unavailable: {}",
                    operation,
                    handlerId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Refusing to silently discard transferred modded player data."
            );

            return null;
        }

        if (!handlerEntry.m_128425_(KEY_DATA_VERSION, 3)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: data version missing for handler {}.",
                    operation,
                    handlerId
            );
            return null;
        }

        int storedDataVersion = handlerEntry.m_128451_(KEY_DATA_VERSION);

        int destinationDataVersion;
        try {
            destinationDataVersion = handler.getDataVersion();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability handler {} threw while reporting data version during {}.",
                    handlerId,
                    operation,
                    throwable
            );
            return null;
        }

        // Exact match only; example: stored version 2 against a destination handler at version 3
        // fails, and so does 3 against 2, since no conversion between versions exists here.
        if (storedDataVersion != destinationDataVersion) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed because handler data versions do not match.",
                    operation
            );
            WorldLinkMod.LOGGER.error("[WorldLink] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer data version: {}",
                    storedDataVersion
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Destination handler version: {}",
                    destinationDataVersion
            );
            return null;
        }

        // Checked after the version match, so a version mismatch is reported before a missing
        // payload for the same entry.
        if (!handlerEntry.m_128425_(KEY_DATA, 10)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability {} failed: payload missing for handler {}.",
                    operation,
                    handlerId
            );
            return null;
        }

        CompoundTag payload = handlerEntry.m_128469_(KEY_DATA);

        return new HandlerEntry(
                handlerId,
                handler,
                storedDataVersion,
                payload.m_6426_()
        );
    }

    /**
     * A null ID returns null without taking the lock or touching the map.
     */
    public static WorldLinkCapabilityTransferHandler getHandler(
            ResourceLocation handlerId
    ) {
        if (handlerId == null) {
            return null;
        }

        synchronized (REGISTRATION_LOCK) {
            return HANDLERS.get(handlerId);
        }
    }

    /**
     * Same lookup as getHandler but reports presence only; a null ID gives false.
     */
    public static boolean isRegistered(ResourceLocation handlerId) {
        if (handlerId == null) {
            return false;
        }

        synchronized (REGISTRATION_LOCK) {
            return HANDLERS.containsKey(handlerId);
        }
    }

    public static int getRegisteredHandlerCount() {
        synchronized (REGISTRATION_LOCK) {
            return HANDLERS.size();
        }
    }

    /**
     * Returns a point-in-time list of IDs in registration order, wrapped read-only; later
     * registrations or clear do not change it.
     */
    public static Collection<ResourceLocation> getRegisteredHandlerIds() {
        synchronized (REGISTRATION_LOCK) {
            return Collections.unmodifiableList(
                    new ArrayList<>(HANDLERS.keySet())
            );
        }
    }

    /**
     * Gives capture a copy of the handlers it can iterate without holding the lock.
     */
    private static List<WorldLinkCapabilityTransferHandler> getHandlersSnapshot() {
        synchronized (REGISTRATION_LOCK) {
            return new ArrayList<>(HANDLERS.values());
        }
    }

    /**
     * After clearing, capture yields an empty Handlers compound, and restore or verification of
     * any non-empty container fails because no entry resolves to a handler.
     */
    public static void clear() {
        synchronized (REGISTRATION_LOCK) {
            int previousCount = HANDLERS.size();

            HANDLERS.clear();

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Capability transfer registry cleared. Removed {} handlers.",
                    previousCount
            );
        }
    }

    /**
     * Carries one resolved entry from resolveHandlerEntry to the restore and verification loops;
     * dataVersion is the stored value, which by then equals the destination handler's version.
     */
    private record HandlerEntry(
            ResourceLocation handlerId,
            WorldLinkCapabilityTransferHandler handler,
            int dataVersion,
            CompoundTag data
    ) {
    }
}
