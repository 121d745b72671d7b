/*
 * Runs one administrative recovery of a persisted pending transfer onto a given player and returns
 * a RecoveryResult whose status names the first step that stopped it. recover obtains the storage
 * backend, reads the pending record for the transfer ID and the player's UUID, re-checks that it
 * is still pending and that both the record and its snapshot belong to this player, then restores
 * in a fixed order: vanilla state, modded capability data, deferred health, deferred experience.
 * It then recaptures the player, verifies the vanilla snapshot and the capability container,
 * confirms the record is still pending, and only then consumes it. Exceptions from each step are
 * caught and mapped to a failure status, and the failure path only logs and builds a result
 * without touching storage.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerRestorer;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferData;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Administrative recovery of a pending persisted transfer for a given player.
 *
 * <p>The pending record must match the supplied transfer ID and player. It is consumed only
 * after every restore and verification phase passes; if any phase fails, the transfer is
 * left pending.</p>
 */
public final class WorldLinkAdminTransferRecovery {

    /**
     * One SUCCESS value plus failure values; several steps share one, for example a read
     * exception, a null read result and a null stored transfer all give TRANSFER_INVALID, and
     * vanilla, health and experience restore failures all give RESTORE_FAILED.
     */
    public enum RecoveryStatus {
        SUCCESS,
        INVALID_REQUEST,
        STORAGE_UNAVAILABLE,
        TRANSFER_NOT_FOUND,
        TRANSFER_EXPIRED,
        TRANSFER_INVALID,
        PLAYER_MISMATCH,
        RESTORE_FAILED,
        CAPABILITY_RESTORE_FAILED,
        VERIFICATION_FAILED,
        CAPABILITY_VERIFICATION_FAILED,
        CONSUME_FAILED
    }

    /**
     * Carries the status with the requested transfer ID and the player's UUID, which is null when
     * no player was supplied.
     */
    public record RecoveryResult(
            RecoveryStatus status,
            UUID transferId,
            UUID playerUuid
    ) {

        /**
         * A null status is replaced with INVALID_REQUEST, so a RecoveryResult never carries a null
         * status.
         */
        public RecoveryResult {
            if (status == null) {
                status = RecoveryStatus.INVALID_REQUEST;
            }
        }

        public boolean isSuccess() {
            return status == RecoveryStatus.SUCCESS;
        }
    }

    /**
     * recover does not roll back earlier restore steps when a later one fails; because failure
     * leaves storage untouched, the record stays pending and recovery can be run again. Every
     * return goes through result or failure.
     */
    public static RecoveryResult recover(ServerPlayer player, UUID transferId) {
        // Rejected before any logging or storage access; result is used instead of failure, so no
        // FAIL banner is logged for a bad request, and the returned transferId or playerUuid may
        // be null.
        if (player == null || transferId == null) {
            return result(
                    RecoveryStatus.INVALID_REQUEST,
                    transferId,
                    player
            );
        }

        WorldLinkMod.LOGGER.warn("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.warn("[WorldLink] ADMINISTRATIVE TRANSFER RECOVERY STARTED");
        WorldLinkMod.LOGGER.warn("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Target player: {} ({})",
                player.m_36316_().getName(),
                player.m_20148_()
        );
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Transfer will remain pending unless every restore and verification phase passes."
        );
        WorldLinkMod.LOGGER.warn("[WorldLink] ========================================");

        WorldLinkTransferStorage transferStorage;

        // An exception while obtaining the backend is reported as STORAGE_UNAVAILABLE, separately
        // from read errors, which become TRANSFER_INVALID.
        try {
            transferStorage =
                    WorldLinkTransferStorageManager.getStorage();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative recovery could not create the configured transfer-storage backend.",
                    throwable
            );

            return failure(
                    RecoveryStatus.STORAGE_UNAVAILABLE,
                    transferId,
                    player
            );
        }

        WorldLinkPersistentTransferStorage.PendingTransferReadResult readResult;

        try {
            // The read is keyed by both the transfer ID and this player's UUID, so storage itself
            // can report NOT_FOUND, EXPIRED or PLAYER_MISMATCH.
            readResult = transferStorage.readPendingTransferForAdministrativeRecoveryResult(
                    transferId,
                    player.m_20148_()
            );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative recovery failed while reading pending transfer {}.",
                    transferId,
                    throwable
            );

            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        if (readResult == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Administrative recovery storage returned no read result.");

            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        if (!readResult.isSuccess()) {
            // The switch expression names every read status constant without a default, so adding
            // a constant to that enum stops this from compiling until it is mapped; a SUCCESS
            // status reaching this branch is treated as TRANSFER_INVALID.
            RecoveryStatus status =
                    switch (readResult.status()) {
                        case NOT_FOUND -> RecoveryStatus.TRANSFER_NOT_FOUND;
                        case EXPIRED -> RecoveryStatus.TRANSFER_EXPIRED;
                        case PLAYER_MISMATCH -> RecoveryStatus.PLAYER_MISMATCH;
                        case INVALID, SUCCESS -> RecoveryStatus.TRANSFER_INVALID;
                    };

            return failure(
                    status,
                    transferId,
                    player
            );
        }

        WorldLinkPersistentTransferStorage.StoredTransfer storedTransfer =
                readResult.transfer();

        if (storedTransfer == null) {
            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        // Pending existence is checked again right after the read, so a transfer consumed
        // elsewhere in between is reported as TRANSFER_NOT_FOUND before anything is applied to the
        // player.
        try {
            if (!transferStorage.pendingTransferExists(transferId)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Administrative recovery read succeeded, but transfer {} is no longer pending.",
                        transferId
                );

                return failure(
                        RecoveryStatus.TRANSFER_NOT_FOUND,
                        transferId,
                        player
                );
            }
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative recovery could not verify pending-transfer existence.",
                    throwable
            );

            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        // Identity is checked on the stored record and again on its snapshot, on top of the
        // storage read; a null UUID in either place counts as PLAYER_MISMATCH.
        if (storedTransfer.playerUuid() == null
                || !player.m_20148_().equals(storedTransfer.playerUuid())) {
            return failure(
                    RecoveryStatus.PLAYER_MISMATCH,
                    transferId,
                    player
            );
        }

        WorldLinkPlayerSnapshot sourceSnapshot =
                storedTransfer.snapshot();

        if (sourceSnapshot == null
                || sourceSnapshot.getPlayerUuid() == null
                || !player.m_20148_().equals(sourceSnapshot.getPlayerUuid())) {
            return failure(
                    RecoveryStatus.PLAYER_MISMATCH,
                    transferId,
                    player
            );
        }

        // The capability container is required before any restore runs, even though it is first
        // used after the vanilla restore, so a transfer without it fails without changing the
        // player.
        WorldLinkCapabilityTransferData capabilityTransferData =
                sourceSnapshot.getCapabilityTransferData();

        if (capabilityTransferData == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative recovery transfer {} has no capability-transfer container.",
                    transferId
            );

            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        CompoundTag capabilityContainer =
                capabilityTransferData.getCapabilityData();

        if (capabilityContainer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative recovery transfer {} has null capability data.",
                    transferId
            );

            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        boolean restoreApplied;

        // The restore steps that follow each run only if every earlier step returned true; a
        // thrown exception is treated the same as a false return.
        try {
            restoreApplied =
                    WorldLinkPlayerRestorer.restore(
                            player,
                            sourceSnapshot
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative vanilla/effect restore.",
                    throwable
            );

            restoreApplied =
                    false;
        }

        if (!restoreApplied) {
            return failure(
                    RecoveryStatus.RESTORE_FAILED,
                    transferId,
                    player
            );
        }

        // Modded data is applied between the vanilla restore and the deferred health and
        // experience steps, and failure here has its own CAPABILITY_RESTORE_FAILED status.
        boolean capabilityRestoreApplied;

        try {
            capabilityRestoreApplied =
                    WorldLinkCapabilityTransferRegistry.restoreAll(
                            player,
                            capabilityContainer
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative modded player-data restore.",
                    throwable
            );

            capabilityRestoreApplied =
                    false;
        }

        if (!capabilityRestoreApplied) {
            return failure(
                    RecoveryStatus.CAPABILITY_RESTORE_FAILED,
                    transferId,
                    player
            );
        }

        // Health and experience failures reuse RESTORE_FAILED, so the status alone does not show
        // which of the three restore steps failed; the logged exception, if any, does.
        boolean deferredHealthRestoreApplied;

        try {
            deferredHealthRestoreApplied =
                    WorldLinkPlayerRestorer.restoreDeferredHealth(
                            player,
                            sourceSnapshot
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative deferred-health restore.",
                    throwable
            );

            deferredHealthRestoreApplied =
                    false;
        }

        if (!deferredHealthRestoreApplied) {
            return failure(
                    RecoveryStatus.RESTORE_FAILED,
                    transferId,
                    player
            );
        }

        boolean deferredExperienceRestoreApplied;

        try {
            deferredExperienceRestoreApplied =
                    WorldLinkPlayerRestorer.restoreDeferredExperience(
                            player,
                            sourceSnapshot
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative deferred-experience restore.",
                    throwable
            );

            deferredExperienceRestoreApplied =
                    false;
        }

        if (!deferredExperienceRestoreApplied) {
            return failure(
                    RecoveryStatus.RESTORE_FAILED,
                    transferId,
                    player
            );
        }

        WorldLinkPlayerSnapshot destinationSnapshot;

        // A fresh capture of the restored player is compared against the source snapshot; both a
        // thrown capture and a null capture become VERIFICATION_FAILED.
        try {
            destinationSnapshot =
                    WorldLinkPlayerDataManager.capture(player);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative post-restore recapture.",
                    throwable
            );

            destinationSnapshot =
                    null;
        }

        if (destinationSnapshot == null) {
            return failure(
                    RecoveryStatus.VERIFICATION_FAILED,
                    transferId,
                    player
            );
        }

        boolean restoreVerified;

        try {
            restoreVerified =
                    WorldLinkPlayerDataManager.verifyRestoredState(
                            player,
                            sourceSnapshot,
                            destinationSnapshot
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative restored-state verification.",
                    throwable
            );

            restoreVerified =
                    false;
        }

        if (!restoreVerified) {
            return failure(
                    RecoveryStatus.VERIFICATION_FAILED,
                    transferId,
                    player
            );
        }

        // Verification uses the same capability container that restoreAll applied, so each modded
        // handler compares the live state with exactly what it restored.
        boolean capabilityVerified;

        try {
            capabilityVerified =
                    WorldLinkCapabilityTransferRegistry.verifyAll(
                            player,
                            capabilityContainer
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during administrative modded player-data verification.",
                    throwable
            );

            capabilityVerified =
                    false;
        }

        if (!capabilityVerified) {
            return failure(
                    RecoveryStatus.CAPABILITY_VERIFICATION_FAILED,
                    transferId,
                    player
            );
        }

        // A final pending check runs just before consuming; if the record vanished during the
        // restore, the restored state stays on the player but this recovery reports
        // TRANSFER_NOT_FOUND and never calls consumeTransfer.
        try {
            if (!transferStorage.pendingTransferExists(transferId)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Administrative recovery transfer {} disappeared before consumption.",
                        transferId
                );

                return failure(
                        RecoveryStatus.TRANSFER_NOT_FOUND,
                        transferId,
                        player
                );
            }
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative recovery could not perform the final pending-transfer check.",
                    throwable
            );

            return failure(
                    RecoveryStatus.TRANSFER_INVALID,
                    transferId,
                    player
            );
        }

        boolean consumed;

        // Reached only after every restore and verification passed; a false return or a thrown
        // exception gives CONSUME_FAILED even though the player has already been fully restored.
        try {
            consumed =
                    transferStorage.consumeTransfer(transferId);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception while consuming administratively recovered transfer {}.",
                    transferId,
                    throwable
            );

            consumed =
                    false;
        }

        if (!consumed) {
            return failure(
                    RecoveryStatus.CONSUME_FAILED,
                    transferId,
                    player
            );
        }

        WorldLinkMod.LOGGER.warn("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.warn("[WorldLink] ADMINISTRATIVE TRANSFER RECOVERY: PASS");
        WorldLinkMod.LOGGER.warn("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Player: {} ({})",
                player.m_36316_().getName(),
                player.m_20148_()
        );
        WorldLinkMod.LOGGER.warn("[WorldLink] Restore verification: PASS");
        WorldLinkMod.LOGGER.warn("[WorldLink] Pending -> consumed: PASS");
        WorldLinkMod.LOGGER.warn("[WorldLink] ========================================");

        // The only path that returns SUCCESS.
        return result(
                RecoveryStatus.SUCCESS,
                transferId,
                player
        );
    }

    /**
     * Logs the FAIL banner and builds the result; it neither reads nor changes storage, which is
     * what leaves the transfer pending on every failure path.
     */
    private static RecoveryResult failure(
            RecoveryStatus status,
            UUID transferId,
            ServerPlayer player
    ) {
        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.error("[WorldLink] ADMINISTRATIVE TRANSFER RECOVERY: FAIL");
        WorldLinkMod.LOGGER.error("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.error("[WorldLink] Failure status: {}", status);
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Transfer was NOT intentionally consumed by the recovery path."
        );
        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");

        return result(
                status,
                transferId,
                player
        );
    }

    /**
     * Takes the UUID from the player when one is given, so it is also safe for the initial
     * invalid-request case, where the player may be null.
     */
    private static RecoveryResult result(
            RecoveryStatus status,
            UUID transferId,
            ServerPlayer player
    ) {
        return new RecoveryResult(
                status,
                transferId,
                player == null
                        ? null
                        : player.m_20148_()
        );
    }

    /**
     * Only static members are used; there are no instances.
     */
    private WorldLinkAdminTransferRecovery() {
    }
}
