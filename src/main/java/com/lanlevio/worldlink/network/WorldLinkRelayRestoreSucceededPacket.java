/*
 * Carries a transfer UUID from the destination server to the client as the acknowledgement that a
 * relayed player restore finished and passed verification. The server builds it from the
 * envelope's transfer id. encode writes that single UUID, decode reads it back, and handle queues
 * the client work onto the main thread. On the client the id must equal the transfer pending in
 * WorldLinkClientPortalActions. Only then are the relay state, the pending id, the transition and
 * the teleport state cleared, so a stale or foreign acknowledgement leaves recovery data in place.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.client.WorldLinkClientPortalActions;
import com.lanlevio.worldlink.client.WorldLinkClientRelayState;
import com.lanlevio.worldlink.client.WorldLinkClientTickHandler;
import com.lanlevio.worldlink.client.WorldLinkLocalWorldManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class WorldLinkRelayRestoreSucceededPacket {

    /**
     * Identity of the transfer being acknowledged. The constructor rejects null, so every
     * instance, including decoded ones, holds an id.
     */
    private final UUID transferId;

    public WorldLinkRelayRestoreSucceededPacket(UUID transferId) {
        if (transferId == null) {
            throw new IllegalArgumentException("transferId cannot be null");
        }

        this.transferId = transferId;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public static void encode(
            WorldLinkRelayRestoreSucceededPacket packet,
            FriendlyByteBuf buffer
    ) {
        // The UUID is the whole payload and decode reads exactly one UUID back, so the two methods
        // must change together.
        buffer.m_130077_(packet.transferId);
    }

    public static WorldLinkRelayRestoreSucceededPacket decode(
            FriendlyByteBuf buffer
    ) {
        return new WorldLinkRelayRestoreSucceededPacket(
                buffer.m_130259_()
        );
    }

    public static void handle(
            WorldLinkRelayRestoreSucceededPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context =
                contextSupplier.get();

        // The work is queued for the main thread and runs only on the client distribution.
        // Elsewhere the inner lambda never runs, but the packet is still marked handled below.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> () ->
                                handleOnClient(packet)
                )
        );

        context.setPacketHandled(true);
    }

    private static void handleOnClient(
            WorldLinkRelayRestoreSucceededPacket packet
    ) {
        if (
                packet == null ||
                        packet.getTransferId() == null
        ) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Invalid CLIENT_RELAY restore-success acknowledgement."
            );
            return;
        }

        UUID expectedTransferId =
                WorldLinkClientPortalActions.getCurrentTransferId();

        // With no pending transfer there is nothing to commit, so returning here keeps any relay
        // envelope available for recovery.
        if (expectedTransferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY success acknowledgement rejected " +
                            "because no client transfer is currently pending."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Received transfer ID: {}",
                    packet.getTransferId()
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Relay/recovery state will NOT be cleared."
            );

            return;
        }

        // An acknowledgement for a different transfer, such as a late one from an earlier attempt,
        // must not clear the state of the current one.
        if (
                !expectedTransferId.equals(
                        packet.getTransferId()
                )
        ) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY success acknowledgement rejected " +
                            "because transfer ID does not match the pending client transaction."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Expected transfer ID: {}",
                    expectedTransferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Received transfer ID: {}",
                    packet.getTransferId()
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Relay/recovery state will NOT be cleared."
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] CLIENT RELAY RESTORE SUCCESS ACK RECEIVED"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                packet.getTransferId()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Success acknowledgement identity: PASS"
        );

        // Cleanup runs in this order: relay envelope, then the pending transfer id the checks
        // above compared against, then the transition lock and teleport state. Afterwards a
        // repeated acknowledgement with the same id finds no pending transfer and is rejected at
        // the first check.
        WorldLinkClientRelayState.clear();
        WorldLinkClientPortalActions.clearCurrentTransferId();
        WorldLinkLocalWorldManager.cancelTransition();
        WorldLinkClientTickHandler.resetTeleportState();

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Relay envelope cleared: PASS"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Persistent recovery transaction cleared: PASS"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transition lock released: PASS"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Portal/teleport state reset: PASS"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] CLIENT RELAY COMMIT CLEANUP: PASS"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );
    }
}
