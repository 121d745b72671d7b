/*
 * Carries the server's confirmation that a claim committed, and on the client clears the
 * in-progress transfer and finishes the pending transition. The acknowledged ID must be non-null
 * and equal to WorldLinkClientPortalActions.getCurrentTransferId, and the pending destination type
 * must be neither null nor NONE. If any of these checks fails, the handler logs and leaves client
 * state as it is. Otherwise the destination type chooses between clearing the local-world
 * transition lock and completing a remote-server transition.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.client.WorldLinkClientPortalActions;
import com.lanlevio.worldlink.client.WorldLinkClientPortalActions.PendingDestinationType;
import com.lanlevio.worldlink.client.WorldLinkLocalWorldManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class WorldLinkTransferClaimSucceededPacket {

    private final UUID transferId;

    public WorldLinkTransferClaimSucceededPacket(UUID transferId) {
        this.transferId = transferId;
    }

    public UUID getTransferId() {
        return transferId;
    }

    /**
     * Writes only the transfer ID, and decode must read that same field back in the same way.
     */
    public static void encode(
            WorldLinkTransferClaimSucceededPacket packet,
            FriendlyByteBuf buffer
    ) {

        buffer.m_130077_(packet.transferId);
    }

    public static WorldLinkTransferClaimSucceededPacket decode(
            FriendlyByteBuf buffer
    ) {

        UUID transferId = buffer.m_130259_();

        return new WorldLinkTransferClaimSucceededPacket(transferId);
    }

    /**
     * Queues the work for the client main thread, where client transfer state is read and changed,
     * and marks the packet handled at once.
     */
    public static void handle(
            WorldLinkTransferClaimSucceededPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {

        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> handleOnClient(packet));

        context.setPacketHandled(true);
    }

    private static void handleOnClient(
            WorldLinkTransferClaimSucceededPacket packet
    ) {

        UUID acknowledgedTransferId = packet.getTransferId();

        UUID currentTransferId = WorldLinkClientPortalActions.getCurrentTransferId();

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] TRANSFER CLAIM SUCCEEDED ACK RECEIVED");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Acknowledged transfer ID: {}",
                acknowledgedTransferId
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Current client transfer ID: {}",
                currentTransferId
        );

        // With a null ID there is nothing to match against, so client state is left untouched.
        if (acknowledgedTransferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Claim-success acknowledgement contained a null transfer ID."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client transfer state will NOT be cleared."
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            return;
        }

        // With no transfer in progress on this client, the acknowledgement is ignored with a
        // warning instead of an error.
        if (currentTransferId == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Claim-success acknowledgement arrived with no current client transfer ID."
            );

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Acknowledged transfer ID: {}",
                    acknowledgedTransferId
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            return;
        }

        // An acknowledgement for a different ID must not clear the current transfer. For example,
        // with current A and received B, A stays in place and no transition is completed.
        if (!currentTransferId.equals(acknowledgedTransferId)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Claim-success acknowledgement transfer ID does not match current client transfer ID."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Expected: {}",
                    currentTransferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Received: {}",
                    acknowledgedTransferId
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client transfer state will NOT be cleared."
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            return;
        }

        PendingDestinationType completedDestinationType =
                WorldLinkClientPortalActions.getPendingDestinationType();

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Committed destination mode: {}",
                completedDestinationType
        );

        // The destination type is checked before anything is cleared, so when it is unknown the
        // transfer ID is kept and no transition is completed.
        if (completedDestinationType == null
                || completedDestinationType == PendingDestinationType.NONE) {

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Claim succeeded, but client destination mode is unavailable."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client transaction will remain retained for safety."
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            return;
        }

        // The ID is cleared once, before branching, so both completion paths and the final
        // unhandled-type log run with no current transfer ID.
        WorldLinkClientPortalActions.clearCurrentTransferId();

        if (completedDestinationType == PendingDestinationType.LOCAL_WORLD) {

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Completing LOCAL_WORLD transition after transaction commit."
            );

            WorldLinkLocalWorldManager.clearTransitionLock();

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] WORLDLINK LOCAL TRANSACTION COMPLETE");
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    acknowledgedTransferId
            );
            WorldLinkMod.LOGGER.info("[WorldLink] Client transfer ID cleared.");
            WorldLinkMod.LOGGER.info("[WorldLink] Local transition completed.");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return;
        }

        if (completedDestinationType == PendingDestinationType.REMOTE_SERVER) {

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Completing REMOTE_SERVER transition after transaction commit."
            );

            WorldLinkLocalWorldManager.completeRemoteServerTransition();

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] WORLDLINK REMOTE TRANSACTION COMPLETE");
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    acknowledgedTransferId
            );
            WorldLinkMod.LOGGER.info("[WorldLink] Client transfer ID cleared.");
            WorldLinkMod.LOGGER.info("[WorldLink] Remote transition completed.");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return;
        }

        // Reached only for a destination type other than NONE, LOCAL_WORLD or REMOTE_SERVER. The
        // transfer ID is already cleared here and no transition is completed.
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Transaction committed but destination type {} has no completion handler.",
                completedDestinationType
        );

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }
}
