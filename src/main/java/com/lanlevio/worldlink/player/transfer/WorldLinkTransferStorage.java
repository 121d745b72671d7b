/*
 * Defines the contract for a backend that holds pending player transfers by transfer ID: storing a
 * snapshot, reading it with or without a player-ownership check, testing for existence and
 * consuming it. Two default methods give backends fallbacks for administrative recovery and for
 * per-player discovery. Discovery results travel in a record whose status is never null and whose
 * list is never null.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.util.List;
import java.util.UUID;

/**
 * Storage abstraction for pending WorldLink transfer payloads.
 */
public interface WorldLinkTransferStorage {

    /**
     * Reports success as a boolean and gives no failure detail. The read methods return a result
     * object instead.
     */
    boolean storePendingTransfer(
            UUID transferId,
            WorldLinkPlayerSnapshot playerSnapshot,
            long snapshotCreatedAtMillis
    );

    WorldLinkPersistentTransferStorage.PendingTransferReadResult readPendingTransferResult(
            UUID transferId
    );

    /**
     * The currentPlayerUuid argument lets an implementation refuse a transfer that belongs to a
     * different player.
     */
    WorldLinkPersistentTransferStorage.PendingTransferReadResult readPendingTransferForPlayerResult(
            UUID transferId,
            UUID currentPlayerUuid
    );

    /**
     * Reads a pending transfer during administrative recovery.
     *
     * <p>By default this applies the same player check as
     * {@link #readPendingTransferForPlayerResult(UUID, UUID)}.</p>
     */
    default WorldLinkPersistentTransferStorage.PendingTransferReadResult readPendingTransferForAdministrativeRecoveryResult(
            UUID transferId,
            UUID recoveringPlayerUuid
    ) {
        // Unless a backend overrides it, recovery gets no extra privilege and is checked against
        // the recovering player exactly like a normal read.
        return readPendingTransferForPlayerResult(transferId, recoveringPlayerUuid);
    }

    /**
     * By default this reports UNSUPPORTED with an empty list, which callers must treat differently
     * from a SUCCESS result that found no transfers.
     */
    default PendingTransferDiscoveryResult findPendingTransfersForPlayer(
            UUID currentPlayerUuid
    ) {
        return PendingTransferDiscoveryResult.unsupported();
    }

    boolean pendingTransferExists(UUID transferId);

    boolean consumeTransfer(UUID transferId);

    enum PendingTransferDiscoveryStatus {
        SUCCESS,
        UNSUPPORTED,
        INVALID,
        ERROR
    }

    record PendingTransferDiscoveryResult(
            PendingTransferDiscoveryStatus status,
            List<WorldLinkPersistentTransferStorage.StoredTransfer> transfers
    ) {
        /**
         * A null status becomes ERROR and a null list becomes empty. Any other list is copied with
         * List.copyOf into an unmodifiable list, which throws on null elements, so later changes
         * to the caller's list do not affect the result.
         */
        public PendingTransferDiscoveryResult {
            if (status == null) {
                status = PendingTransferDiscoveryStatus.ERROR;
            }

            if (transfers == null) {
                transfers = List.of();
            } else {
                transfers = List.copyOf(transfers);
            }
        }

        public static PendingTransferDiscoveryResult success(
                List<WorldLinkPersistentTransferStorage.StoredTransfer> transfers
        ) {
            return new PendingTransferDiscoveryResult(
                    PendingTransferDiscoveryStatus.SUCCESS,
                    transfers
            );
        }

        public static PendingTransferDiscoveryResult unsupported() {
            return new PendingTransferDiscoveryResult(
                    PendingTransferDiscoveryStatus.UNSUPPORTED,
                    List.of()
            );
        }

        public static PendingTransferDiscoveryResult invalid() {
            return new PendingTransferDiscoveryResult(
                    PendingTransferDiscoveryStatus.INVALID,
                    List.of()
            );
        }

        public static PendingTransferDiscoveryResult error() {
            return new PendingTransferDiscoveryResult(
                    PendingTransferDiscoveryStatus.ERROR,
                    List.of()
            );
        }

        /**
         * Only SUCCESS counts. UNSUPPORTED, INVALID and ERROR all return false even though their
         * lists are empty in the same way.
         */
        public boolean isSuccess() {
            return status == PendingTransferDiscoveryStatus.SUCCESS;
        }
    }
}
