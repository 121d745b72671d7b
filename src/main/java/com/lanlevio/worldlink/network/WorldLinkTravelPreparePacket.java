/*
 * Handles a client's request to prepare travel to a local world or a remote server, and answers
 * with either a prepared acknowledgement or a failure packet. handleOnServer runs on the server
 * thread and checks the sender and destination first. If player-data transfer is disabled it
 * replies travel-only. Otherwise it runs a strict sequence: capture a snapshot, verify its
 * serialization round trip, store it in the RAM registry, write it to persistent storage, confirm
 * it exists, read it back for this player and compare the contents. Each failed step sends a
 * specific FailureReason, and any failure after the RAM entry is confirmed also removes that
 * entry. After verification, sending a relay envelope is attempted, and the prepared
 * acknowledgement carrying the transfer id is sent whether or not that attempt succeeds.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.player.WorldLinkPendingTransferRegistry;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;
import com.lanlevio.worldlink.player.transfer.WorldLinkRealTransferRelayDiagnostic;
import com.lanlevio.worldlink.player.transfer.WorldLinkRelayEnvelopeBuilder;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferStorage;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferStorageManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class WorldLinkTravelPreparePacket {

    /**
     * In handleOnServer the type is only null-checked and logged; no branch depends on which value
     * it holds.
     */
    public enum DestinationType {
        LOCAL_WORLD,
        REMOTE_SERVER
    }

    private final DestinationType destinationType;
    private final String destinationId;

    /**
     * Rejects a null type and a null or blank id, then trims the id, so "  lobby " is stored as
     * "lobby". decode goes through this constructor, so a blank id received from the wire throws
     * during decoding instead of reaching handleOnServer.
     */
    public WorldLinkTravelPreparePacket(DestinationType destinationType, String destinationId) {
        if (destinationType == null) {
            throw new IllegalArgumentException("destinationType cannot be null");
        }

        if (destinationId == null || destinationId.isBlank()) {
            throw new IllegalArgumentException("destinationId cannot be null or blank");
        }

        this.destinationType = destinationType;
        this.destinationId = destinationId.trim();
    }

    public DestinationType getDestinationType() {
        return this.destinationType;
    }

    public String getDestinationId() {
        return this.destinationId;
    }

    public static void encode(WorldLinkTravelPreparePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.destinationType);
        // The 1024 here must match the limit decode passes when reading the id back.
        buffer.m_130072_(packet.destinationId, 1024);
    }

    public static WorldLinkTravelPreparePacket decode(FriendlyByteBuf buffer) {
        DestinationType destinationType =
                buffer.m_130066_(DestinationType.class);

        // The decoded string goes through the constructor, so a string made only of spaces throws
        // IllegalArgumentException here.
        String destinationId = buffer.m_130136_(1024);

        return new WorldLinkTravelPreparePacket(destinationType, destinationId);
    }

    public static void handle(
            WorldLinkTravelPreparePacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        // The server-side work runs in the queued task; the context is captured so the sender can
        // be looked up inside it.
        context.enqueueWork(() -> handleOnServer(packet, context));

        context.setPacketHandled(true);
    }

    private static void handleOnServer(
            WorldLinkTravelPreparePacket packet,
            NetworkEvent.Context context
    ) {
        // With no sender there is no player to reply to, so this case is only logged and no
        // failure packet is sent.
        ServerPlayer player = context.getSender();

        if (player == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Travel prepare packet received without a ServerPlayer."
            );
            return;
        }

        // A null packet or an invalid destination is answered with INVALID_DESTINATION and no
        // handler id, before anything is captured or stored.
        if (packet == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Travel preparation rejected because packet is null."
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.INVALID_DESTINATION
            );

            return;
        }

        DestinationType destinationType = packet.getDestinationType();
        String destinationId = packet.getDestinationId();

        if (destinationType == null || destinationId == null || destinationId.isBlank()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Travel preparation rejected because destination identity is invalid."
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.INVALID_DESTINATION
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] WORLDLINK TRAVEL PREPARATION STARTED"
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Player: {}",
                player.m_36316_().getName()
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination type: {}",
                destinationType
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination ID: {}",
                destinationId
        );

        // When the transfer is disabled in config, only a travelOnly prepared acknowledgement is
        // sent. No snapshot or transfer id is created, so there is nothing to clean up on this
        // path.
        if (!WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.get()) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] PLAYER-DATA TRANSFER DISABLED FOR THIS DEPARTURE"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Player: {}",
                    player.m_36316_().getName()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination type: {}",
                    destinationType
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination ID: {}",
                    destinationId
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] No snapshot, transfer UUID, pending transfer, durable transfer, or CLIENT_RELAY envelope will be created."
            );

            WorldLinkNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    WorldLinkTravelPreparedPacket.travelOnly()
            );

            WorldLinkMod.LOGGER.info("[WorldLink] TRAVEL_ONLY PREPARED ACK SENT");
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Player: {}",
                    player.m_36316_().getName()
            );

            return;
        }

        WorldLinkPlayerDataManager.PlayerDataCaptureResult captureResult =
                WorldLinkPlayerDataManager.captureResult(player);

        // A null result and a reported failure both map to PLAYER_DATA_CAPTURE_FAILED, but only
        // the reported failure below forwards a handler id; the null case goes through
        // sendPreparationFailure, which always sends a null id.
        if (captureResult == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Travel preparation failed because structured snapshot capture returned null for {}.",
                    player.m_36316_().getName()
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.PLAYER_DATA_CAPTURE_FAILED
            );

            return;
        }

        if (captureResult.isFailure()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Travel preparation failed because snapshot capture failed for {}.",
                    player.m_36316_().getName()
            );
            // The log substitutes "<unknown>" when no handler id is known, while the packet below
            // carries the id as is, including null.
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed player-data handler: {}",
                    captureResult.getFailedHandlerId() == null
                            ? "<unknown>"
                            : captureResult.getFailedHandlerId()
            );

            WorldLinkNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new WorldLinkTravelPreparationFailedPacket(
                            WorldLinkTravelPreparationFailedPacket.FailureReason.PLAYER_DATA_CAPTURE_FAILED,
                            captureResult.getFailedHandlerId()
                    )
            );

            return;
        }

        WorldLinkPlayerSnapshot snapshot =
                captureResult.getSnapshot();

        // A success result can still lack a snapshot; this is treated as a capture failure so that
        // later steps never receive a null snapshot.
        if (snapshot == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Structured player-data capture reported success but contained no snapshot for {}.",
                    player.m_36316_().getName()
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.PLAYER_DATA_CAPTURE_FAILED
            );

            return;
        }

        // The round trip is checked before anything is stored, so a failure here leaves no RAM or
        // persistent entry to remove.
        boolean serializationPassed =
                WorldLinkPlayerDataManager.verifySerializationRoundTrip(snapshot);

        if (!serializationPassed) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRAVEL PREPARATION ABORTED"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Player snapshot failed serialization integrity verification."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client will remain connected to the source server."
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.SERIALIZATION_FAILED
            );

            return;
        }

        // A null id is treated as a RAM storage failure, and this path calls no remove.
        UUID transferId =
                WorldLinkPendingTransferRegistry.store(player, snapshot);

        if (transferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Travel preparation failed because pending transfer storage failed for {}.",
                    player.m_36316_().getName()
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.RAM_STORAGE_FAILED
            );

            return;
        }

        // Confirms the entry is present right after store. On this path no remove is issued, while
        // the failed get below does call remove before replying.
        if (!WorldLinkPendingTransferRegistry.contains(transferId)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Pending transfer {} disappeared immediately after RAM storage.",
                    transferId
            );

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.RAM_STORAGE_FAILED
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Source snapshot safely stored in RAM under transfer ID {}.",
                transferId
        );

        // The pending transfer's createdAtMillis is reused for the persistent write, the relay
        // diagnostic and the envelope, so all three record the same creation time.
        WorldLinkPendingTransferRegistry.PendingTransfer pendingTransfer =
                WorldLinkPendingTransferRegistry.get(transferId);

        if (pendingTransfer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not retrieve pending RAM transfer {} after storage.",
                    transferId
            );
            WorldLinkPendingTransferRegistry.remove(transferId);

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.RAM_STORAGE_FAILED
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] SOURCE TRANSACTION IDENTITY READY"
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                transferId
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination type: {}",
                destinationType
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination ID: {}",
                destinationId
        );

        // From here on, every failure removes the RAM entry before replying. This method never
        // removes anything from transferStorage.
        WorldLinkTransferStorage transferStorage =
                WorldLinkTransferStorageManager.getStorage();

        boolean persistentWritePassed =
                transferStorage.storePendingTransfer(
                        transferId,
                        snapshot,
                        pendingTransfer.createdAtMillis()
                );

        if (!persistentWritePassed) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRAVEL PREPARATION ABORTED"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer storage failed."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client will remain connected to the source server."
            );

            WorldLinkPendingTransferRegistry.remove(transferId);

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.PERSISTENT_STORAGE_FAILED
            );

            return;
        }

        // A write that reports success is still checked for existence; if it cannot be found, the
        // client gets PERSISTENT_VERIFICATION_FAILED rather than PERSISTENT_STORAGE_FAILED.
        boolean persistentTransferExists =
                transferStorage.pendingTransferExists(transferId);

        if (!persistentTransferExists) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRAVEL PREPARATION ABORTED"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer write completed but transfer could not be verified."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client will remain connected to the source server."
            );

            WorldLinkPendingTransferRegistry.remove(transferId);

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.PERSISTENT_VERIFICATION_FAILED
            );

            return;
        }

        // The stored transfer is read back through the player-scoped lookup, keyed by the transfer
        // id and a value taken from the player, and its status is logged on failure.
        WorldLinkPersistentTransferStorage.
                PendingTransferReadResult readBackResult =
                transferStorage.readPendingTransferForPlayerResult(
                        transferId,
                        player.m_20148_()
                );

        WorldLinkPersistentTransferStorage.StoredTransfer storedTransfer =
                readBackResult.transfer();

        // A non-success status and a success status without a transfer both count as
        // READ_BACK_FAILED.
        if (!readBackResult.isSuccess() || storedTransfer == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRAVEL PREPARATION ABORTED"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer read-back validation failed."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent transfer read-back status: {}",
                    readBackResult.status()
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client will remain connected to the source server."
            );

            WorldLinkPendingTransferRegistry.remove(transferId);

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.READ_BACK_FAILED
            );

            return;
        }

        // The freshly captured snapshot is compared with the copy read back from storage; any
        // difference aborts with SNAPSHOT_MISMATCH.
        boolean persistedSnapshotMatches =
                snapshot.contentEquals(
                        storedTransfer.snapshot()
                );

        if (!persistedSnapshotMatches) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRAVEL PREPARATION ABORTED"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persisted snapshot does not match authoritative source snapshot."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client will remain connected to the source server."
            );

            WorldLinkPendingTransferRegistry.remove(transferId);

            sendPreparationFailure(
                    player,
                    WorldLinkTravelPreparationFailedPacket.FailureReason.SNAPSHOT_MISMATCH
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] SOURCE TRANSFER PERSISTENCE VERIFIED"
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                transferId
        );

        // The relay step is best effort. Any Exception from the diagnostic, the envelope build or
        // the send is logged and swallowed, because the transfer is already stored and verified,
        // and execution continues to the prepared acknowledgement.
        try {
            WorldLinkRealTransferRelayDiagnostic.run(
                    transferId,
                    snapshot,
                    pendingTransfer.createdAtMillis(),
                    "source_server",
                    destinationId
            );

            // The envelope uses the fixed source label "source_server" together with the
            // destination id and the configured relay secret. When this succeeds, the envelope
            // packet is sent before the prepared acknowledgement.
            byte[] encodedRelayEnvelope =
                    WorldLinkRelayEnvelopeBuilder.buildEncodedEnvelope(
                            transferId,
                            snapshot,
                            pendingTransfer.createdAtMillis(),
                            "source_server",
                            destinationId,
                            WorldLinkConfig.RELAY_SECRET.get()
                    );

            WorldLinkNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new WorldLinkRelayPreparedPacket(
                            encodedRelayEnvelope
                    )
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT_RELAY ENVELOPE SENT TO CLIENT"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination ID: {}",
                    destinationId
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Encoded envelope bytes: {}",
                    encodedRelayEnvelope.length
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Durable recovery transaction remains available."
            );
        } catch (Exception exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY envelope creation/send failed. Existing transfer storage remains valid.",
                    exception
            );
        }

        // Reached only after persistence is verified, and sent whether or not the relay envelope
        // was delivered; together with the travel-only reply it is one of only two success
        // replies.
        WorldLinkNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new WorldLinkTravelPreparedPacket(
                        transferId
                )
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] TRAVEL PREPARED ACK SENT"
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Player: {}",
                player.m_36316_().getName()
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                transferId
        );
    }

    /**
     * Always sends a null handler id and does nothing for a null player. The capture-failure path
     * that has a handler id builds its own packet instead of calling this helper.
     */
    private static void sendPreparationFailure(
            ServerPlayer player,
            WorldLinkTravelPreparationFailedPacket.FailureReason failureReason
    ) {
        if (player == null) {
            return;
        }

        WorldLinkNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new WorldLinkTravelPreparationFailedPacket(
                        failureReason,
                        null
                )
        );
    }
}
