/*
 * Carries a transfer ID from the client to the destination server and runs the claim for it on the
 * server thread. The claim reads the pending transfer for the sending player, checks the stored
 * snapshot, restores vanilla data, modded data, health and experience, then recaptures the player
 * and verifies the result. Only after all of that does it consume the stored transfer and send
 * WorldLinkTransferClaimSucceededPacket back. Every failure stops the chain, logs it and answers
 * with a WorldLinkTransferClaimFailedPacket carrying a reason. Because consuming is the last step,
 * any earlier failure leaves the transfer in pending storage, even when some restore steps have
 * already changed the player.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerRestorer;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferData;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferStorage;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferStorageManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class WorldLinkTransferClaimPacket {

    /**
     * The whole payload, naming the pending transfer the client wants to claim. The constructor
     * accepts null, and the server handler rejects a null ID before it touches storage.
     */
    private final UUID transferId;

    public WorldLinkTransferClaimPacket(UUID transferId) {
        this.transferId = transferId;
    }

    public UUID getTransferId() {
        return transferId;
    }

    /**
     * Writes the transfer ID as the entire body of the packet. decode must read back the same
     * single field with the matching buffer call, so the two methods have to change together.
     */
    public static void encode(
            WorldLinkTransferClaimPacket packet,
            FriendlyByteBuf buffer
    ) {

        buffer.m_130077_(packet.transferId);
    }

    public static WorldLinkTransferClaimPacket decode(
            FriendlyByteBuf buffer
    ) {

        UUID transferId = buffer.m_130259_();

        return new WorldLinkTransferClaimPacket(transferId);
    }

    /**
     * Runs on the network thread and only queues the claim with enqueueWork, so player and storage
     * access happen on the main server thread. The packet is marked handled straight away, not
     * after the queued work finishes.
     */
    public static void handle(
            WorldLinkTransferClaimPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {

        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> handleOnDestinationServer(packet, context));

        context.setPacketHandled(true);
    }

    /**
     * The claim pipeline, run strictly in this order: read, snapshot checks, vanilla restore,
     * capability restore, deferred health, deferred experience, recapture, vanilla verification,
     * capability verification, archive. Each fallible call is wrapped in a Throwable catch that
     * turns an exception into a false result. Every failure therefore takes the same path: log,
     * call sendClaimFailure with a reason, and return.
     */
    private static void handleOnDestinationServer(
            WorldLinkTransferClaimPacket packet,
            NetworkEvent.Context context
    ) {

        // getSender is the player whose connection delivered the packet. Without one there is no
        // player to restore or reply to, so the handler returns without sending anything.
        ServerPlayer player = context.getSender();

        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer claim received without an authenticated ServerPlayer."
            );

            return;
        }

        UUID transferId = packet.getTransferId();

        // Returns with no reply. sendClaimFailure would also drop a null ID, so the client gets no
        // acknowledgement in this case.
        if (transferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer claim from {} contained a null transfer ID.",
                    player.m_36316_().getName()
            );

            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] DESTINATION TRANSFER CLAIM RECEIVED");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Claiming player: {}",
                player.m_36316_().getName()
        );

        // The storage is fetched once and reused at the end for consumeTransfer, so the read and
        // the archive go to the same store.
        WorldLinkTransferStorage transferStorage = WorldLinkTransferStorageManager.getStorage();

        // Looks up the transfer by ID and checks it against the sender's UUID. The result carries
        // a status and, on success, the stored transfer.
        WorldLinkPersistentTransferStorage.PendingTransferReadResult readResult =
                transferStorage.readPendingTransferForPlayerResult(
                        transferId,
                        player.m_20148_()
                );

        if (!readResult.isSuccess()) {

            // Maps the storage status to a reason the client receives. The switch has to cover
            // every status, so SUCCESS appears here too: a result that reports failure yet carries
            // SUCCESS is treated as invalid. For example, status EXPIRED becomes TRANSFER_EXPIRED.
            WorldLinkTransferClaimFailedPacket.FailureReason failureReason =
                    switch (readResult.status()) {
                        case NOT_FOUND ->
                                WorldLinkTransferClaimFailedPacket.FailureReason.TRANSFER_NOT_FOUND;

                        case EXPIRED ->
                                WorldLinkTransferClaimFailedPacket.FailureReason.TRANSFER_EXPIRED;

                        case PLAYER_MISMATCH ->
                                WorldLinkTransferClaimFailedPacket.FailureReason.PLAYER_MISMATCH;

                        case INVALID,
                             SUCCESS ->
                                WorldLinkTransferClaimFailedPacket.FailureReason.TRANSFER_INVALID;
                    };

            WorldLinkMod.LOGGER.error("[WorldLink] DESTINATION TRANSFER RETRIEVAL: FAIL");
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Structured read status: {}",
                    readResult.status()
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Claim failure reason: {}",
                    failureReason
            );
            WorldLinkMod.LOGGER.error("[WorldLink] PLAYER UNCHANGED");

            sendClaimFailure(
                    player,
                    transferId,
                    failureReason
            );

            return;
        }

        WorldLinkPersistentTransferStorage.StoredTransfer storedTransfer =
                readResult.transfer();

        // A successful read is not trusted to carry a transfer. A null transfer is reported as
        // TRANSFER_INVALID instead of failing later with an exception.
        if (storedTransfer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Structured persistent transfer read reported SUCCESS but returned null."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.TRANSFER_INVALID
            );

            return;
        }

        WorldLinkPlayerSnapshot snapshot = storedTransfer.snapshot();

        // A stored transfer without a snapshot has nothing to restore, so it counts as invalid
        // rather than as a mismatch.
        if (snapshot == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer {} produced a null player snapshot.",
                    transferId
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.TRANSFER_INVALID
            );

            return;
        }

        // A second identity check, against the UUID inside the snapshot itself and separate from
        // the storage-level player check. A snapshot with no UUID is rejected as PLAYER_MISMATCH
        // rather than skipped.
        if (snapshot.getPlayerUuid() == null
                || !player.m_20148_().equals(snapshot.getPlayerUuid())) {

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] DESTINATION TRANSFER REJECTED"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Destination player UUID does not match source snapshot UUID."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Destination UUID: {}",
                    player.m_20148_()
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Snapshot UUID: {}",
                    snapshot.getPlayerUuid()
            );

            WorldLinkMod.LOGGER.error("[WorldLink] PLAYER UNCHANGED");

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.PLAYER_MISMATCH
            );

            return;
        }

        // The capability container is taken from the snapshot once and used twice, by restoreAll
        // and later by verifyAll, so restore and verification work on the same data.
        WorldLinkCapabilityTransferData capabilityTransferData =
                snapshot.getCapabilityTransferData();

        CompoundTag capabilityContainer =
                capabilityTransferData.getCapabilityData();

        WorldLinkMod.LOGGER.info("[WorldLink] DESTINATION TRANSFER RETRIEVAL: PASS");
        // From here on, a failure can happen after part of the player has already been changed.
        // The player keeps whatever was applied, and the transfer stays pending because
        // consumeTransfer is never reached.
        boolean restoreApplied;

        // The vanilla restore comes first. A false return and a thrown exception both count as
        // failure and are reported as RESTORE_FAILED.
        try {
            restoreApplied = WorldLinkPlayerRestorer.restore(
                    player,
                    snapshot
            );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception while applying destination player restore.",
                    throwable
            );

            restoreApplied = false;
        }

        if (!restoreApplied) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PLAYER RESTORE APPLY: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer will remain in pending storage."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER WILL NOT BE ARCHIVED."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.RESTORE_FAILED
            );

            return;
        }

        boolean capabilityRestoreApplied;

        // Modded data is restored only after the vanilla restore succeeded. A failure here is the
        // only one reported as CAPABILITY_RESTORE_FAILED.
        try {
            capabilityRestoreApplied = WorldLinkCapabilityTransferRegistry.restoreAll(
                    player,
                    capabilityContainer
            );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during modded player data restore.",
                    throwable
            );

            capabilityRestoreApplied = false;
        }

        if (!capabilityRestoreApplied) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] MODDED PLAYER DATA RESTORE: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Vanilla/effect restore was already applied."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Capability restoration did not complete successfully."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer will remain pending for diagnosis."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER WILL NOT BE ARCHIVED."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.CAPABILITY_RESTORE_FAILED
            );

            return;
        }

        boolean deferredHealthRestoreApplied;

        // Health is restored in its own deferred step after modded data, from the same snapshot.
        // Its failure reuses RESTORE_FAILED, so the client cannot tell it apart from a failed
        // vanilla restore.
        try {
            deferredHealthRestoreApplied =
                    WorldLinkPlayerRestorer.restoreDeferredHealth(
                            player,
                            snapshot
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during deferred health restore.",
                    throwable
            );

            deferredHealthRestoreApplied = false;
        }

        if (!deferredHealthRestoreApplied) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] DEFERRED HEALTH RESTORE: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Vanilla/effect restore and modded player-data restore were already applied."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Deferred health restoration did not complete successfully."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer will remain pending for diagnosis."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER WILL NOT BE ARCHIVED."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.RESTORE_FAILED
            );

            return;
        }

        boolean deferredExperienceRestoreApplied;

        // Experience is the last deferred restore and runs only after health succeeded. Its
        // failure is also reported as RESTORE_FAILED.
        try {
            deferredExperienceRestoreApplied =
                    WorldLinkPlayerRestorer.restoreDeferredExperience(
                            player,
                            snapshot
                    );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during deferred experience restore.",
                    throwable
            );

            deferredExperienceRestoreApplied = false;
        }

        if (!deferredExperienceRestoreApplied) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] DEFERRED EXPERIENCE RESTORE: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer will remain pending for diagnosis."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER WILL NOT BE ARCHIVED."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.RESTORE_FAILED
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                transferId
        );

        // Verification works on a fresh capture of the live player rather than relying on the
        // restore calls' return values. A capture that throws or returns null leads to
        // VERIFICATION_FAILED.
        WorldLinkPlayerSnapshot verificationSnapshot;

        try {
            verificationSnapshot =
                    WorldLinkPlayerDataManager.capture(player);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Exception while recapturing destination player after restore.",
                    throwable
            );

            verificationSnapshot = null;
        }

        if (verificationSnapshot == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] RESTORE VERIFICATION: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Destination player could not be recaptured."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer {} will remain pending.",
                    transferId
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.VERIFICATION_FAILED
            );

            return;
        }

        boolean verificationSucceeded;

        try {
            // Compares the stored snapshot with the recaptured one for this player. false and an
            // exception both lead to VERIFICATION_FAILED.
            verificationSucceeded = WorldLinkPlayerDataManager.verifyRestoredState(
                    player,
                    snapshot,
                    verificationSnapshot
            );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during post-restore verification.",
                    throwable
            );

            verificationSucceeded = false;
        }

        if (!verificationSucceeded) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] DESTINATION RESTORE TRANSACTION: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Player restore was applied, but authoritative vanilla/effect verification failed."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer will remain in pending storage for diagnosis."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER WILL NOT BE ARCHIVED."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.VERIFICATION_FAILED
            );

            return;
        }

        boolean capabilityVerificationSucceeded;

        try {
            // Modded data is checked against the same container that was restored, and only after
            // vanilla verification passed. A failure reports CAPABILITY_VERIFICATION_FAILED.
            capabilityVerificationSucceeded = WorldLinkCapabilityTransferRegistry.verifyAll(
                    player,
                    capabilityContainer
            );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception during modded player data verification.",
                    throwable
            );

            capabilityVerificationSucceeded = false;
        }

        if (!capabilityVerificationSucceeded) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] MODDED PLAYER DATA VERIFICATION: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Vanilla/effect verification passed."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] At least one modded player-data handler failed authoritative verification."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer will remain pending for diagnosis."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER WILL NOT BE ARCHIVED."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.CAPABILITY_VERIFICATION_FAILED
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] DESTINATION PLAYER RESTORE VERIFIED"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                transferId
        );

        boolean archiveSucceeded;

        try {
            // Consuming the transfer is the commit point and runs only after every restore and
            // verification succeeded. If it fails, the player is already fully restored, but the
            // client receives ARCHIVE_FAILED instead of success and the transfer stays in storage.
            archiveSucceeded = transferStorage.consumeTransfer(transferId);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception while archiving consumed transfer.",
                    throwable
            );

            archiveSucceeded = false;
        }

        if (!archiveSucceeded) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRANSFER CONSUMPTION: FAIL"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Player restoration itself was successfully verified."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Modded player data restoration was successfully verified."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] However, the pending transfer could not be archived."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Manual inspection of transfer storage is recommended."
            );

            sendClaimFailure(
                    player,
                    transferId,
                    WorldLinkTransferClaimFailedPacket.FailureReason.ARCHIVE_FAILED
            );

            return;
        }

        // The success acknowledgement is sent only after the archive succeeded, so the client
        // clears its transfer state only once the stored transfer has been consumed.
        WorldLinkNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new WorldLinkTransferClaimSucceededPacket(transferId)
        );

        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.info("[WorldLink] WORLDLINK PLAYER TRANSFER COMPLETE");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
        WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", player.m_20148_());
    }

    /**
     * Sends a single failure packet to the given player. A null player, ID or reason is logged and
     * the send is skipped, so this method does not throw on those inputs. The closing log records
     * FailureReason.isTerminal for the reason that was sent.
     */
    private static void sendClaimFailure(
            ServerPlayer player,
            UUID transferId,
            WorldLinkTransferClaimFailedPacket.FailureReason failureReason
    ) {

        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot send claim-failure acknowledgement: player is null."
            );

            return;
        }

        if (transferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot send claim-failure acknowledgement: transfer ID is null."
            );

            return;
        }

        if (failureReason == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot send claim-failure acknowledgement: failure reason is null."
            );

            return;
        }

        // PacketDistributor.PLAYER sends only to this one player's connection.
        WorldLinkNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new WorldLinkTransferClaimFailedPacket(
                        transferId,
                        failureReason
                )
        );

        WorldLinkMod.LOGGER.warn("[WorldLink] TRANSFER CLAIM FAILURE ACK SENT");
        WorldLinkMod.LOGGER.warn("[WorldLink] Transfer ID: {}", transferId);
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Failure reason: {}",
                failureReason
        );
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Terminal failure: {}",
                failureReason.isTerminal()
        );
    }
}
