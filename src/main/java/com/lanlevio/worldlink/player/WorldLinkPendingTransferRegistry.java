/*
 * Keeps player snapshots awaiting transfer in a process-wide concurrent map keyed by a random
 * transfer id, each entry valid for five minutes after it is stored. store() sweeps expired
 * entries and returns a new id, which callers later pass to get(), contains() or remove(). Expiry
 * is enforced lazily: get() drops an expired entry on lookup, while store() and size() sweep the
 * whole map. clear() empties the map without checking age.
 */
package com.lanlevio.worldlink.player;

import com.lanlevio.worldlink.WorldLinkMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class WorldLinkPendingTransferRegistry {

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long TRANSFER_EXPIRATION_MILLIS = 5L * 60L * 1000L;

    /**
     * Static and concurrent, so all threads share one registry; entries stay until removed,
     * expired or cleared.
     */
    private static final Map<UUID, PendingTransfer> TRANSFERS = new ConcurrentHashMap<>();

    public static UUID store(ServerPlayer player, WorldLinkPlayerSnapshot snapshot) {
        if (player == null) {

            WorldLinkMod.LOGGER.error(

                    "[WorldLink] Cannot store pending transfer: player is null."

            );

            // A null return signals failure, and callers must check it before using the id.
            return null;

        }

        if (snapshot == null) {

            WorldLinkMod.LOGGER.error(

                    "[WorldLink] Cannot store pending transfer for {}: snapshot is null.",

                    player.m_36316_().getName()

            );

            return null;

        }

        // Sweeping on each store keeps abandoned transfers from piling up when get() is never
        // called for them.
        removeExpiredTransfers();

        // Because the id is random, a second store for the same player creates a separate entry
        // instead of replacing the first.
        UUID transferId = UUID.randomUUID();

        PendingTransfer transfer = new PendingTransfer(

                transferId,

                player.m_20148_(),

                player.m_36316_().getName(),

                snapshot,

                System.currentTimeMillis()

        );

        TRANSFERS.put(transferId, transfer);

        WorldLinkMod.LOGGER.info(

                "[WorldLink] Pending transfer stored: {} for player {}.",

                transferId,

                transfer.playerName()

        );

        return transferId;

    }

    /**
     * Returns null for a null id, an unknown id or an expired entry, and removes the expired entry
     * as a side effect.
     */
    public static PendingTransfer get(UUID transferId) {
        if (transferId == null) {

            return null;

        }

        PendingTransfer transfer = TRANSFERS.get(transferId);

        if (transfer == null) {

            return null;

        }

        if (isExpired(transfer)) {

            TRANSFERS.remove(transferId);

            WorldLinkMod.LOGGER.warn(

                    "[WorldLink] Pending transfer {} expired and was removed.",

                    transferId

            );

            return null;

        }

        return transfer;

    }

    /**
     * Removes without checking expiry, so an expired entry that has not yet been swept can still
     * be returned here.
     */
    public static PendingTransfer remove(UUID transferId) {
        if (transferId == null) {

            return null;

        }

        PendingTransfer removed = TRANSFERS.remove(transferId);

        if (removed != null) {

            WorldLinkMod.LOGGER.info(

                    "[WorldLink] Pending transfer removed: {}",

                    transferId

            );

        }

        return removed;

    }

    public static boolean contains(UUID transferId) {
        // Delegates to get(), so a check can also remove an expired entry.
        return get(transferId) != null;

    }

    public static int size() {
        // Sweeps first so the count leaves out expired entries.
        removeExpiredTransfers();

        return TRANSFERS.size();

    }

    public static void clear() {
        // No sweep happens here, so the logged count can include expired entries.
        int oldSize = TRANSFERS.size();

        TRANSFERS.clear();

        if (oldSize > 0) {

            WorldLinkMod.LOGGER.info(

                    "[WorldLink] Pending transfer registry cleared. Removed {} transfer(s).",

                    oldSize

            );

        }

    }

    private static void removeExpiredTransfers() {
        long now = System.currentTimeMillis();

        TRANSFERS.entrySet().removeIf(entry -> {

            PendingTransfer transfer = entry.getValue();

            if (transfer == null) {

                return true;

            }

            // Strictly greater than: an entry created at 1,000 ms survives at 301,000 ms
            // (difference 300,000) and expires at 301,001 ms.
            boolean expired = now - transfer.createdAtMillis() > TRANSFER_EXPIRATION_MILLIS;

            if (expired) {

                WorldLinkMod.LOGGER.warn(

                        "[WorldLink] Removing expired pending transfer {} for player {}.",

                        transfer.transferId(),

                        transfer.playerName()

                );

            }

            return expired;

        });

    }

    private static boolean isExpired(PendingTransfer transfer) {
        if (transfer == null) {

            return true;

        }

        // Same rule as the sweep, read against the current time on each call.
        return System.currentTimeMillis() - transfer.createdAtMillis() > TRANSFER_EXPIRATION_MILLIS;

    }

    public record PendingTransfer(UUID transferId, UUID playerUuid, String playerName, WorldLinkPlayerSnapshot snapshot, long createdAtMillis) {
        /**
         * Turns a null name into an empty string so the record's playerName is never null; the
         * other fields are stored as given.
         */
        public PendingTransfer {
            if (playerName == null) {

                playerName = "";

            }

        }

    }

    private WorldLinkPendingTransferRegistry() {

    }

}
