/*
 * Public registration point for player-data handlers, plus a private adapter that fits them to the
 * internal transfer registry. Registration checks, in order, that the handler is non-null, that
 * getHandlerId() returns non-null without throwing, and that getDataVersion() returns at least 1
 * without throwing. It then wraps the handler with those cached values and hands it to
 * WorldLinkCapabilityTransferRegistry. Each failure path logs a framed error block and returns
 * false. The adapter turns null arguments and thrown exceptions into logged false or null results;
 * the exception is shouldTransfer, which rethrows so the caller can abandon the whole capture.
 */
package com.lanlevio.worldlink.api;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferHandler;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class WorldLinkAPI {
    /**
     * Throwing here means even a reflective instantiation fails, since the class exposes only
     * static members.
     */
    private WorldLinkAPI() {
        throw new UnsupportedOperationException("WorldLinkAPI is a static API class.");
    }

    /**
     * Safely registers an arbitrary third-party player-data handler.
     *
     * <p>A handler that throws during capture or restore will not crash
     * WorldLink's load, capture, or restore pipeline. WorldLink catches and
     * logs handler failures with the handler ID, handler class, and exception.</p>
     *
     * @param handler the third-party handler implementation
     * @return true if registration succeeded, false if the handler was invalid,
     *         threw while supplying basic identity metadata, or was rejected
     *         by or failed inside the internal registry
     */
    public static boolean registerPlayerDataHandler(WorldLinkPlayerDataHandler handler) {
        if (handler == null) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Reason: handler is null.");
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            return false;
        }

        // The class name is read before any handler method runs, so every later failure log can
        // name the handler even when its id is unavailable.
        String handlerClass = handler.getClass().getName();

        ResourceLocation handlerId;
        // Catching Throwable rather than Exception means errors such as NoClassDefFoundError from
        // third-party code also end in a false result instead of escaping.
        try {
            handlerId = handler.getHandlerId();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Stage: getHandlerId()");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler threw while providing its ID.", throwable);
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            return false;
        }

        if (handlerId == null) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Reason: handler returned a null ID.");
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            return false;
        }

        int dataVersion;
        try {
            dataVersion = handler.getDataVersion();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Stage: getDataVersion()");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler threw while providing its data version.", throwable);
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            return false;
        }

        // Versions start at 1. A handler that reports 0 or -1 is rejected here and never reaches
        // the registry.
        if (dataVersion < 1) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Invalid data version: {}", dataVersion);
            WorldLinkMod.LOGGER.error("[WorldLink API] Data versions must be >= 1.");
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            return false;
        }

        // The id, version and class name are fixed at this point. The adapter reports these cached
        // values from then on, so the handler's getHandlerId() and getDataVersion() are each
        // called exactly once.
        WorldLinkCapabilityTransferHandler adapter =
                new PublicPlayerDataHandlerAdapter(
                        handler,
                        handlerId,
                        dataVersion,
                        handlerClass
                );

        boolean registered;
        try {
            // A thrown exception and a false return both reach the caller as false; only the
            // logged text tells them apart.
            registered = WorldLinkCapabilityTransferRegistry.register(adapter);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler version: {}", dataVersion);
            WorldLinkMod.LOGGER.error("[WorldLink API] Internal registry threw during registration.", throwable);
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            return false;
        }

        if (registered) {
            WorldLinkMod.LOGGER.info("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink API] PLAYER-DATA HANDLER REGISTERED");
            WorldLinkMod.LOGGER.info("[WorldLink API] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.info("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.info("[WorldLink API] Handler data version: {}", dataVersion);
            WorldLinkMod.LOGGER.info("[WorldLink API] Registration: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink API] ========================================");
        } else {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER REGISTRATION FAILURE");
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler data version: {}", dataVersion);
            WorldLinkMod.LOGGER.error("[WorldLink API] Internal registry rejected the handler.");
            WorldLinkMod.LOGGER.error("[WorldLink API] A duplicate handler ID or another registry validation failure may be present.");
            WorldLinkMod.LOGGER.error("[WorldLink API] Registration: FAIL");
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
        }

        // True only on the PASS branch, so the return value always agrees with what was logged.
        return registered;
    }

    /**
     * Wraps a third-party handler so the registry sees a WorldLinkCapabilityTransferHandler whose
     * id and version can no longer change or throw. Every delegate call is guarded by a null check
     * and a catch.
     */
    private static final class PublicPlayerDataHandlerAdapter implements WorldLinkCapabilityTransferHandler {
        private final WorldLinkPlayerDataHandler delegate;
        private final ResourceLocation handlerId;
        private final int dataVersion;
        /**
         * Kept only so failure logs can name the handler's implementing class.
         */
        private final String handlerClass;

        private PublicPlayerDataHandlerAdapter(
                WorldLinkPlayerDataHandler delegate,
                ResourceLocation handlerId,
                int dataVersion,
                String handlerClass
        ) {
            this.delegate = delegate;
            this.handlerId = handlerId;
            this.dataVersion = dataVersion;
            this.handlerClass = handlerClass;
        }

        @Override
        public ResourceLocation getHandlerId() {
            return handlerId;
        }

        @Override
        public int getDataVersion() {
            return dataVersion;
        }

        @Override
        public boolean shouldTransfer(ServerPlayer player) {
            // The player is checked before the delegate is reached, so handler code never receives
            // a null player here.
            if (player == null) {
                logHandlerFailure(
                        "SHOULD-TRANSFER FAILURE",
                        "WorldLink supplied a null ServerPlayer.",
                        null
                );
                return false;
            }

            try {
                // A true or false from the delegate passes through unchanged.
                return delegate.shouldTransfer(player);
            } catch (Throwable throwable) {
                logHandlerFailure(
                        "SHOULD-TRANSFER FAILURE",
                        "Handler threw from shouldTransfer(...). Complete player-data capture will be aborted.",
                        throwable
                );

                // Unlike the other adapter methods, this one rethrows after logging, wrapping the
                // cause in an IllegalStateException that names the handler id. The log line states
                // that the complete player-data capture will be aborted.
                throw new IllegalStateException(
                        "WorldLink player-data handler "
                                + handlerId
                                + " failed during shouldTransfer().",
                        throwable
                );
            }
        }

        @Override
        public CompoundTag capture(ServerPlayer player) {
            if (player == null) {
                logHandlerFailure(
                        "CAPTURE FAILURE",
                        "WorldLink supplied a null source ServerPlayer.",
                        null
                );
                return null;
            }

            try {
                CompoundTag captured = delegate.capture(player);

                // A null payload is logged and returned as null, the same result as a throw below,
                // so null is capture's only failure signal.
                if (captured == null) {
                    logHandlerFailure(
                            "CAPTURE FAILURE",
                            "Handler returned a null payload.",
                            null
                    );
                    return null;
                }

                // The caller gets the result of m_6426_() on the delegate's tag, not the tag
                // object the delegate returned.
                return captured.m_6426_();
            } catch (Throwable throwable) {
                logHandlerFailure(
                        "CAPTURE FAILURE",
                        "Handler threw from capture(...).",
                        throwable
                );
                return null;
            }
        }

        @Override
        public boolean restore(ServerPlayer player, CompoundTag data) {
            if (player == null) {
                logHandlerFailure(
                        "RESTORE FAILURE",
                        "WorldLink supplied a null destination ServerPlayer.",
                        null
                );
                return false;
            }

            // Both arguments are checked before the delegate runs, so a handler's restore never
            // sees null from this adapter.
            if (data == null) {
                logHandlerFailure(
                        "RESTORE FAILURE",
                        "WorldLink supplied a null transferred payload.",
                        null
                );
                return false;
            }

            try {
                // The delegate is given m_6426_() of the incoming tag rather than the tag itself.
                // Any throw becomes a logged false.
                return delegate.restore(player, data.m_6426_());
            } catch (Throwable throwable) {
                logHandlerFailure(
                        "RESTORE FAILURE",
                        "Handler threw from restore(...).",
                        throwable
                );
                return false;
            }
        }

        @Override
        public boolean verifyRestoredState(ServerPlayer player, CompoundTag expectedData) {
            if (player == null) {
                logHandlerFailure(
                        "VERIFICATION FAILURE",
                        "WorldLink supplied a null destination ServerPlayer.",
                        null
                );
                return false;
            }

            if (expectedData == null) {
                logHandlerFailure(
                        "VERIFICATION FAILURE",
                        "WorldLink supplied a null expected payload.",
                        null
                );
                return false;
            }

            // As with restore, the delegate receives m_6426_() of the expected payload. A false
            // result and a thrown exception both end as false.
            try {
                return delegate.verifyRestoredState(
                        player,
                        expectedData.m_6426_()
                );
            } catch (Throwable throwable) {
                logHandlerFailure(
                        "VERIFICATION FAILURE",
                        "Handler threw from verifyRestoredState(...).",
                        throwable
                );
                return false;
            }
        }

        /**
         * Shared framed error block that includes the cached id, class and version. The throwable
         * is optional: null-argument and null-payload failures pass null, and then no stack-trace
         * line is written.
         */
        private void logHandlerFailure(
                String stage,
                String reason,
                Throwable throwable
        ) {
            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink API] PLAYER-DATA HANDLER {}", stage);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler: {}", handlerId);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler class: {}", handlerClass);
            WorldLinkMod.LOGGER.error("[WorldLink API] Handler data version: {}", dataVersion);
            WorldLinkMod.LOGGER.error("[WorldLink API] Reason: {}", reason);

            if (throwable != null) {
                WorldLinkMod.LOGGER.error("[WorldLink API] Third-party handler exception:", throwable);
            }

            WorldLinkMod.LOGGER.error("[WorldLink API] ========================================");
        }
    }
}
