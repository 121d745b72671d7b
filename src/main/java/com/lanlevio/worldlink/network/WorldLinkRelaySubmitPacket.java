/*
 * Receives a client-relayed transfer envelope on the destination server, checks it and applies the
 * carried player snapshot. Only when every step succeeds does it send
 * WorldLinkRelayRestoreSucceededPacket back to that player. The byte array is bounded by
 * MAX_ENVELOPE_BYTES in both the constructor and decode, and is copied on the way in and out.
 * handleOnDestinationServer decodes and authenticates the envelope, matches player UUIDs, reads
 * the snapshot NBT, restores and then verifies. A failed step logs and returns without the
 * acknowledgement, so the client keeps its envelope.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerRestorer;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferData;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferAuthenticator;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferEnvelope;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferEnvelopeCodec;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class WorldLinkRelaySubmitPacket {

    /**
     * Upper bound on the encoded envelope length. It is enforced in the constructor and also
     * passed as the limit to the buffer read in decode, so both locally built and received packets
     * stay within it.
     */
    private static final int MAX_ENVELOPE_BYTES =
            67174400;

    /**
     * Private copy of the envelope bytes. It is never null, and it is never empty on an instance
     * built through the public constructor.
     */
    private final byte[] encodedEnvelope;

    public WorldLinkRelaySubmitPacket(byte[] encodedEnvelope) {
        if (encodedEnvelope == null || encodedEnvelope.length == 0) {
            throw new IllegalArgumentException(
                    "encodedEnvelope cannot be null or empty"
            );
        }

        // The same limit applies to packets built for sending, so a sender cannot build a packet
        // that decode on the receiving side would refuse for size.
        if (encodedEnvelope.length > MAX_ENVELOPE_BYTES) {
            throw new IllegalArgumentException(
                    "encodedEnvelope exceeds WorldLink relay packet safety limit"
            );
        }

        // Cloning keeps the caller's array and this packet independent, so later edits to the
        // source array do not change what gets sent.
        this.encodedEnvelope = encodedEnvelope.clone();
    }

    public byte[] getEncodedEnvelope() {
        // Returns a fresh copy on each call. The handler takes one copy and works only on that.
        return encodedEnvelope.clone();
    }

    public static void encode(
            WorldLinkRelaySubmitPacket packet,
            FriendlyByteBuf buffer
    ) {
        // A null packet is refused here. The array itself cannot be null because every constructor
        // assigns it.
        if (packet == null) {
            throw new IllegalArgumentException(
                    "packet cannot be null"
            );
        }

        // decode reads these bytes back through a length-limited read, so the write and the read
        // must stay paired.
        buffer.m_130087_(
                packet.encodedEnvelope
        );
    }

    public static WorldLinkRelaySubmitPacket decode(
            FriendlyByteBuf buffer
    ) {
        byte[] encodedEnvelope =
                buffer.m_130101_(
                        MAX_ENVELOPE_BYTES
                );

        // Decoded bytes go through the public constructor, so an empty array makes decoding throw
        // IllegalArgumentException.
        return new WorldLinkRelaySubmitPacket(
                encodedEnvelope
        );
    }

    public static void handle(
            WorldLinkRelaySubmitPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context =
                contextSupplier.get();

        // All handling runs on the main server thread because it reads and changes the
        // ServerPlayer. The packet is marked handled immediately, before that work runs.
        context.enqueueWork(() ->
                handleOnDestinationServer(packet, context)
        );

        context.setPacketHandled(true);
    }

    private static void handleOnDestinationServer(
            WorldLinkRelaySubmitPacket packet,
            NetworkEvent.Context context
    ) {
        // The sender is null when no server player sent the packet. With no player there is
        // nothing to restore, so the handler stops.
        ServerPlayer player = context.getSender();

        if (player == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY submission rejected: " +
                            "no sending ServerPlayer."
            );
            return;
        }

        if (packet == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY submission rejected: " +
                            "packet is null."
            );
            return;
        }

        byte[] encodedEnvelope =
                packet.getEncodedEnvelope();

        // Exceptions from envelope decoding, authentication and NBT reading land in the final
        // catch, as do those from any later line not wrapped in its own try. That catch logs and
        // returns without sending the acknowledgement.
        try {
            WorldLinkTransferEnvelope envelope =
                    WorldLinkTransferEnvelopeCodec.decode(
                            encodedEnvelope
                    );

            // Verification uses the relay secret from WorldLinkConfig. A false result stops the
            // handler before the snapshot is read or the player is changed.
            boolean authenticationPassed =
                    WorldLinkTransferAuthenticator
                            .verify(
                                    envelope,
                                    WorldLinkConfig.RELAY_SECRET.get()
                            );

            if (!authenticationPassed) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] " +
                                "CLIENT RELAY DESTINATION VERIFICATION: FAIL"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Reason: envelope authentication failed."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Player state remains untouched."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                return;
            }

            // The authenticated envelope must belong to the player who submitted it. A valid
            // envelope for one player submitted over another player's connection is refused here.
            if (
                    !player.m_20148_().equals(
                            envelope.getPlayerUuid()
                    )
            ) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] " +
                                "CLIENT RELAY DESTINATION VERIFICATION: FAIL"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Reason: envelope player UUID does not " +
                                "match connected player."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Connected player UUID: {}",
                        player.m_20148_()
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Envelope player UUID: {}",
                        envelope.getPlayerUuid()
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Player state remains untouched."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                return;
            }

            // The payload is kept in a local variable so its length can be logged later next to
            // the encoded envelope length.
            byte[] snapshotPayload =
                    envelope.getSnapshotPayload();

            CompoundTag snapshotTag;

            // The payload is parsed as NBT from an in-memory stream that try-with-resources
            // closes. A parse error throws to the outer catch, while a null result is handled just
            // below.
            try (
                    ByteArrayInputStream input =
                            new ByteArrayInputStream(
                                    snapshotPayload
                            )
            ) {
                snapshotTag =
                        NbtIo.m_128939_(input);
            }

            if (snapshotTag == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] DESTINATION SNAPSHOT INSPECTION: FAIL"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Reason: decompressed snapshot NBT was null."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Player state remains untouched."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                return;
            }

            // fromTag can return null for a tag it rejects. That case is logged as a failed
            // inspection rather than treated as an exception.
            WorldLinkPlayerSnapshot snapshot =
                    WorldLinkPlayerSnapshot.fromTag(
                            snapshotTag
                    );

            if (snapshot == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] DESTINATION SNAPSHOT INSPECTION: FAIL"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Reason: " +
                                "WorldLinkPlayerSnapshot.fromTag() rejected the snapshot."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Player state remains untouched."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                return;
            }

            // Three identities must agree: the connected player, the authenticated envelope and
            // the snapshot inside it. The earlier check tied the player to the envelope. This
            // check and the next compare the snapshot to each of them, so a snapshot for another
            // player carried inside a valid envelope is never applied.
            if (
                    !envelope.getPlayerUuid().equals(
                            snapshot.getPlayerUuid()
                    )
            ) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] DESTINATION SNAPSHOT INSPECTION: FAIL"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Reason: snapshot UUID does not match " +
                                "authenticated envelope UUID."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Envelope UUID: {}",
                        envelope.getPlayerUuid()
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Snapshot UUID: {}",
                        snapshot.getPlayerUuid()
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Player state remains untouched."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                return;
            }

            if (
                    !player.m_20148_().equals(
                            snapshot.getPlayerUuid()
                    )
            ) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] DESTINATION SNAPSHOT INSPECTION: FAIL"
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Reason: snapshot UUID does not match " +
                                "connected player."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Connected player UUID: {}",
                        player.m_20148_()
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Snapshot UUID: {}",
                        snapshot.getPlayerUuid()
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Player state remains untouched."
                );
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] ========================================"
                );
                return;
            }

            // The verification summary is written only after authentication, the envelope-player
            // match and both snapshot UUID matches have passed.
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "CLIENT RELAY DESTINATION VERIFICATION"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Connected player: {}",
                    player.m_36316_().getName()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Connected player UUID: {}",
                    player.m_20148_()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    envelope.getTransferId()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Envelope player UUID: {}",
                    envelope.getPlayerUuid()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Source ID: {}",
                    envelope.getSourceId()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination ID: {}",
                    envelope.getDestinationId()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Encoded envelope bytes: {}",
                    encodedEnvelope.length
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Snapshot payload bytes: {}",
                    snapshotPayload.length
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Envelope decode: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Authentication: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Envelope player UUID verification: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT RELAY DESTINATION VERIFICATION: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "========================================"
            );

            WorldLinkCapabilityTransferData capabilityTransferData =
                    snapshot.getCapabilityTransferData();

            // Capability data is required before any restore starts, so a snapshot without it is
            // refused while the player is still unchanged.
            if (capabilityTransferData == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] CLIENT_RELAY restore rejected: " +
                                "snapshot capability transfer data is null."
                );
                return;
            }

            CompoundTag capabilityContainer =
                    capabilityTransferData.getCapabilityData();

            // The container is read once here, and the same tag is passed to both restoreAll and
            // verifyAll. Verification therefore checks against exactly the data that was restored.
            if (capabilityContainer == null) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] CLIENT_RELAY restore rejected: " +
                                "capability container is null."
                );
                return;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT RELAY RESTORE STARTED"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    envelope.getTransferId()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Player: {}",
                    snapshot.getPlayerName()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Inventory occupied slots: {}",
                    snapshot.getOccupiedInventorySlots()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Ender Chest occupied slots: {}",
                    snapshot.getOccupiedEnderChestSlots()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Capability container root keys: {}",
                    capabilityTransferData.getRootKeyCount()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // Each restore and verify step below follows the same pattern. Any Throwable becomes
            // false, and false leads to logRelayFailure and a return, so no later step runs and no
            // acknowledgement is sent. This method does not roll back steps that already ran.
            boolean restoreApplied;

            try {
                restoreApplied =
                        WorldLinkPlayerRestorer.restore(
                                player,
                                snapshot
                        );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Unexpected exception while applying " +
                                "CLIENT_RELAY player restore.",
                        throwable
                );
                restoreApplied = false;
            }

            if (!restoreApplied) {
                logRelayFailure(
                        envelope,
                        "vanilla/effect restore failed"
                );
                return;
            }

            // Capabilities are restored only after the vanilla/effect restore reported success,
            // and they come from the container checked above.
            boolean capabilityRestoreApplied;

            try {
                capabilityRestoreApplied =
                        WorldLinkCapabilityTransferRegistry
                                .restoreAll(
                                        player,
                                        capabilityContainer
                                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Unexpected exception during " +
                                "CLIENT_RELAY capability restore.",
                        throwable
                );
                capabilityRestoreApplied = false;
            }

            if (!capabilityRestoreApplied) {
                logRelayFailure(
                        envelope,
                        "modded capability restore failed"
                );
                return;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT_RELAY modded player data " +
                            "restore: PASS"
            );

            // Health and experience are applied only after the vanilla and capability restores
            // succeeded. The fixed order comes from this chain of early returns.
            boolean deferredHealthRestoreApplied;

            try {
                deferredHealthRestoreApplied =
                        WorldLinkPlayerRestorer
                                .restoreDeferredHealth(
                                        player,
                                        snapshot
                                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Unexpected exception during " +
                                "CLIENT_RELAY deferred health restore.",
                        throwable
                );
                deferredHealthRestoreApplied = false;
            }

            if (!deferredHealthRestoreApplied) {
                logRelayFailure(
                        envelope,
                        "deferred health restore failed"
                );
                return;
            }

            boolean deferredExperienceRestoreApplied;

            try {
                deferredExperienceRestoreApplied =
                        WorldLinkPlayerRestorer
                                .restoreDeferredExperience(
                                        player,
                                        snapshot
                                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Unexpected exception during " +
                                "CLIENT_RELAY deferred experience restore.",
                        throwable
                );
                deferredExperienceRestoreApplied = false;
            }

            if (!deferredExperienceRestoreApplied) {
                logRelayFailure(
                        envelope,
                        "deferred experience restore failed"
                );
                return;
            }

            // A fresh capture of the player's current state on this server is the reference for
            // verification. The received snapshot is compared against actual state, not against
            // what the restore calls reported.
            WorldLinkPlayerSnapshot destinationSnapshot;

            try {
                destinationSnapshot =
                        WorldLinkPlayerDataManager.capture(
                                player
                        );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Exception while recapturing destination " +
                                "player after CLIENT_RELAY restore.",
                        throwable
                );
                destinationSnapshot = null;
            }

            // A null capture counts as failure, whether capture returned null or threw and the
            // catch set it to null.
            if (destinationSnapshot == null) {
                logRelayFailure(
                        envelope,
                        "authoritative destination recapture failed"
                );
                return;
            }

            boolean restoreVerified;

            try {
                // verifyRestoredState receives the player, the received snapshot and the
                // recapture. Capability verification below then checks the same container that was
                // used for the restore.
                restoreVerified =
                        WorldLinkPlayerDataManager
                                .verifyRestoredState(
                                        player,
                                        snapshot,
                                        destinationSnapshot
                                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Unexpected exception during " +
                                "CLIENT_RELAY restored-state verification.",
                        throwable
                );
                restoreVerified = false;
            }

            if (!restoreVerified) {
                logRelayFailure(
                        envelope,
                        "authoritative vanilla/effect verification failed"
                );
                return;
            }

            boolean capabilityVerified;

            try {
                capabilityVerified =
                        WorldLinkCapabilityTransferRegistry
                                .verifyAll(
                                        player,
                                        capabilityContainer
                                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Unexpected exception during " +
                                "CLIENT_RELAY capability verification.",
                        throwable
                );
                capabilityVerified = false;
            }

            if (!capabilityVerified) {
                logRelayFailure(
                        envelope,
                        "authoritative modded capability verification failed"
                );
                return;
            }

            // This summary is logged only after all seven restore and verify steps passed. On this
            // path the archive-step line is always the same fixed text.
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT RELAY RESTORE VERIFIED"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    envelope.getTransferId()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Vanilla/effect restore: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "Modded player data restore: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Deferred health restore: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "Deferred experience restore: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Authoritative recapture: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Vanilla/effect verification: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "Modded player data verification: PASS"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "FILE/BROKER archive step: NOT APPLICABLE"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // The acknowledgement goes only to this player and carries the envelope's transfer id.
            // The client compares that id with its pending transfer before clearing relay state.
            // It is sent only after every restore and verification step returned true.
            WorldLinkNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(
                            () -> player
                    ),
                    new WorldLinkRelayRestoreSucceededPacket(
                            envelope.getTransferId()
                    )
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT_RELAY restore-success " +
                            "acknowledgement sent."
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    envelope.getTransferId()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] " +
                            "WORLDLINK CLIENT RELAY TRANSFER COMPLETE"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
        } catch (Exception exception) {
            // Reached for exceptions that no per-step catch handled, including envelope decode,
            // authentication and NBT parse errors. No acknowledgement is sent on this path.
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] " +
                            "CLIENT RELAY DESTINATION VERIFICATION: FAIL"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Reason: relay envelope or snapshot could not " +
                            "be decoded or verified."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Player state remains untouched."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY destination verification exception:",
                    exception
            );
        }
    }

    /**
     * Shared failure log for the restore and verification steps. It records the transfer id when
     * an envelope is given and states that the acknowledgement was withheld. Without that
     * acknowledgement the client's pending-transfer check never passes, so its relay state stays.
     */
    private static void logRelayFailure(
            WorldLinkTransferEnvelope envelope,
            String reason
    ) {
        WorldLinkMod.LOGGER.error(
                "[WorldLink] ========================================"
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] " +
                        "CLIENT RELAY RESTORE TRANSACTION: FAIL"
        );

        if (envelope != null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transfer ID: {}",
                    envelope.getTransferId()
            );
        }

        WorldLinkMod.LOGGER.error(
                "[WorldLink] Reason: {}",
                reason
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Restore-success acknowledgement: NOT SENT"
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Client must retain relay envelope."
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] ========================================"
        );
    }

    /**
     * Equality and hash use the array contents, not array identity, so two packets with the same
     * envelope bytes are equal and hash alike.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof WorldLinkRelaySubmitPacket other)) {
            return false;
        }

        return Arrays.equals(
                encodedEnvelope,
                other.encodedEnvelope
        );
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encodedEnvelope);
    }

    private WorldLinkRelaySubmitPacket() {
        this.encodedEnvelope = new byte[0];
    }
}
