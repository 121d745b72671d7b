/*
 * Schedules the transfer cleaner from Forge events: one pass as soon as the server has started,
 * then further passes every configured number of minutes, counted in server ticks. Both handlers
 * share the static tick counter. It is reset at startup, whenever the cleaner is disabled or the
 * interval is invalid, and after each periodic pass.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "worldlink",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class WorldLinkTransferCleanupHandler {
    private static final long TICKS_PER_SECOND = 20L;
    private static final long SECONDS_PER_MINUTE = 60L;

    /**
     * Counts END-phase ticks since the last pass. Because it is static, it is reset in
     * onServerStarted so a restarted server starts a fresh interval.
     */
    private static long elapsedServerTicks = 0L;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        elapsedServerTicks = 0L;

        if (!WorldLinkConfig.ENABLE_TRANSFER_CLEANER.get()) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer cleaner startup pass skipped because the cleaner is disabled."
            );

            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] TRANSFER CLEANER STARTUP PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] Server startup is complete.");
        WorldLinkMod.LOGGER.info("[WorldLink] Running initial transfer-storage cleanup.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        runCleanupSafely("startup");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase makes each server tick add exactly one.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Resetting here means that once the cleaner is re-enabled, a full interval passes before
        // the first periodic run.
        if (!WorldLinkConfig.ENABLE_TRANSFER_CLEANER.get()) {
            elapsedServerTicks = 0L;
            return;
        }

        elapsedServerTicks++;

        long cleanupIntervalTicks = getConfiguredCleanupIntervalTicks();

        // A configured value of zero or less yields a non-positive count. That case warns on every
        // tick and never runs a pass.
        if (cleanupIntervalTicks <= 0L) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Transfer cleanup interval resolved to an invalid tick count: {}",
                    cleanupIntervalTicks
            );

            elapsedServerTicks = 0L;

            return;
        }

        // Example: a 30-minute interval is 36,000 ticks, so the pass runs on the tick where the
        // counter reaches 36,000, and the counter then restarts at zero.
        if (elapsedServerTicks < cleanupIntervalTicks) {
            return;
        }

        elapsedServerTicks = 0L;

        runCleanupSafely("periodic");
    }

    private static long getConfiguredCleanupIntervalTicks() {
        int configuredMinutes = WorldLinkConfig.TRANSFER_CLEANUP_INTERVAL_MINUTES.get();

        // Widening to long before multiplying keeps large minute values from overflowing int
        // arithmetic.
        return (long) configuredMinutes
                * SECONDS_PER_MINUTE
                * TICKS_PER_SECOND;
    }

    /**
     * Catches every Throwable so a cleanup failure is logged instead of propagating out of the
     * event handler. cleanupConfiguredStorage rechecks the enable toggle, so a disabled result is
     * reported as a skip.
     */
    private static void runCleanupSafely(String reason) {
        try {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Starting {} transfer cleanup pass.",
                    reason
            );

            WorldLinkTransferCleaner.CleanupResult result =
                    WorldLinkTransferCleaner.cleanupConfiguredStorage();

            if (!result.enabled()) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] {} transfer cleanup pass was skipped because cleaner is disabled.",
                        reason
                );

                return;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] {} transfer cleanup pass finished.",
                    reason
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Deleted files: {}",
                    result.totalDeleted()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Cleanup errors: {}",
                    result.totalErrors()
            );

        } catch (Throwable throwable) {
            /*
            The cleaner must never crash the server.
            Any unexpected failure is logged and cleanup will be retried
            on the next configured interval.
            */
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during {} transfer cleanup.",
                    reason,
                    throwable
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Server will continue running. No automatic cleanup retry will occur until the next configured interval."
            );
        }
    }

    private WorldLinkTransferCleanupHandler() {
    }
}
