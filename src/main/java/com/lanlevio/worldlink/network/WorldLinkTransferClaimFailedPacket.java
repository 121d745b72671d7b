/*
 * Carries a destination's report that claiming a pending player transfer failed, and reacts to it
 * on the client. encode and decode must stay mirrored: a presence flag, then the transfer ID only
 * if present, then the failure reason. handle queues the work and runs handleClient only on the
 * client. handleClient logs the details and compares the packet's ID with the client's current
 * transfer ID from WorldLinkClientPortalActions. Only on a match does it show chat messages and
 * either clear that ID or keep it, depending on whether the reason is terminal.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.client.WorldLinkClientPortalActions;
import com.lanlevio.worldlink.client.WorldLinkClientTickHandler;
import com.lanlevio.worldlink.client.WorldLinkLocalWorldManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class WorldLinkTransferClaimFailedPacket {
    /**
     * Terminal reasons (the first four) make the client drop its current transfer ID. The five
     * restore, verify and archive reasons are not terminal, so the ID is kept.
     */
    public enum FailureReason {
        TRANSFER_NOT_FOUND(true, "The pending player transfer could not be found."),
        TRANSFER_EXPIRED(true, "The pending player transfer has expired."),
        TRANSFER_INVALID(true, "The pending player transfer is invalid."),
        PLAYER_MISMATCH(true, "This player does not own the pending transfer."),
        RESTORE_FAILED(false, "Player data restoration failed."),
        CAPABILITY_RESTORE_FAILED(false, "Modded player data restoration failed."),
        VERIFICATION_FAILED(false, "Restored player data could not be verified."),
        CAPABILITY_VERIFICATION_FAILED(false, "Restored modded player data could not be verified."),
        ARCHIVE_FAILED(false, "The player transfer could not be committed to persistent storage.");

        private final boolean terminal;
        /**
         * Shown as the second chat line, after the generic "could not be completed" line.
         */
        private final String playerMessage;

        FailureReason(boolean terminal, String playerMessage) {
            this.terminal = terminal;
            this.playerMessage = playerMessage;
        }

        public boolean isTerminal() {
            return terminal;
        }

        public String getPlayerMessage() {
            return playerMessage;
        }
    }

    private final UUID transferId;
    private final FailureReason reason;

    public WorldLinkTransferClaimFailedPacket(
            UUID transferId,
            FailureReason reason
    ) {
        this.transferId = transferId;
        // A null reason becomes TRANSFER_INVALID, so reason is never null and handleClient can
        // call isTerminal without a check. That reason is terminal, so a null reason ends in
        // cleanup.
        this.reason = reason == null
                ? FailureReason.TRANSFER_INVALID
                : reason;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public FailureReason getReason() {
        return reason;
    }

    public static void encode(
            WorldLinkTransferClaimFailedPacket packet,
            FriendlyByteBuf buffer
    ) {
        // The flag goes first so decode knows whether an ID follows. A null ID is sent as false
        // followed directly by the reason.
        boolean hasTransferId = packet.transferId != null;

        buffer.writeBoolean(hasTransferId);

        if (hasTransferId) {
            buffer.m_130077_(packet.transferId);
        }

        // The reason is written after the optional ID, and decode reads it in that same position.
        buffer.m_130068_(packet.reason);
    }

    public static WorldLinkTransferClaimFailedPacket decode(
            FriendlyByteBuf buffer
    ) {
        // The read order must mirror encode: flag, the ID only when the flag is true, then the
        // reason.
        boolean hasTransferId = buffer.readBoolean();

        UUID transferId = hasTransferId
                ? buffer.m_130259_()
                : null;

        // The constructor's null fallback applies to the reason read here as well.
        FailureReason reason = buffer.m_130066_(FailureReason.class);

        return new WorldLinkTransferClaimFailedPacket(transferId, reason);
    }

    public static void handle(
            WorldLinkTransferClaimFailedPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        // enqueueWork defers the handling to the main thread, and DistExecutor runs handleClient
        // only on the client dist. On any other side, receipt does nothing beyond the handled
        // flag.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> handleClient(packet)
        ));

        // The packet is marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    private static void handleClient(
            WorldLinkTransferClaimFailedPacket packet
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Read once and used both for the log and for the match checks below.
        UUID expectedTransferId =
                WorldLinkClientPortalActions.getCurrentTransferId();

        WorldLinkMod.LOGGER.error(
                "[WorldLink] ========================================"
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] DESTINATION TRANSFER CLAIM FAILED"
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Transfer ID: {}",
                packet.transferId
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Expected client transfer ID: {}",
                expectedTransferId
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Failure reason: {}",
                packet.reason
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Terminal failure: {}",
                packet.reason.isTerminal()
        );
        WorldLinkMod.LOGGER.error(
                "[WorldLink] ========================================"
        );

        // Three guards run in order: no ID in the packet, no pending ID on the client, then
        // mismatched IDs. Each one returns before any chat message or state change. For example,
        // if the packet carries ID A while the client holds B, the client only logs and keeps B.
        if (packet.transferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Claim-failure packet contained no transfer ID."
            );

            return;
        }

        if (expectedTransferId == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Claim-failure response received, but the client has no pending transfer."
            );

            return;
        }

        if (!expectedTransferId.equals(packet.transferId)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Claim-failure transfer ID does not match the client's pending transfer."
            );
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client recovery state will NOT be modified."
            );

            return;
        }

        // Chat output is skipped when either value is null, but the cleanup below still runs.
        if (
                minecraft != null
                        && minecraft.f_91074_ != null
        ) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§c[WorldLink] Player transfer could not be completed."
                    ),
                    false
            );

            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§7" + packet.reason.getPlayerMessage()
                    ),
                    false
            );

            // The third line depends on the flag: terminal failures say the transaction can't be
            // retried, and others warn against starting a new transfer.
            if (packet.reason.isTerminal()) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§7This recovery transaction can no longer be retried."
                        ),
                        false
                );
            } else {
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§eYour pending transfer has been retained for safety."
                        ),
                        false
                );
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§7Do not begin another WorldLink transfer until this issue is resolved."
                        ),
                        false
                );
            }
        }

        // The terminal path clears the stored ID first, then cancels the transition and resets the
        // teleport state, so getCurrentTransferId returns null afterwards.
        if (packet.reason.isTerminal()) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Terminal claim failure confirmed."
            );
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Clearing client recovery transaction {}.",
                    packet.transferId
            );

            WorldLinkClientPortalActions.clearCurrentTransferId();
            WorldLinkLocalWorldManager.cancelTransition();
            WorldLinkClientTickHandler.resetTeleportState();

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Terminal claim-failure cleanup complete."
            );

            return;
        }

        // Recoverable failure: keep the transfer ID so it can be retried later
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Recoverable claim failure confirmed."
        );
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Transfer ID {} remains retained.",
                packet.transferId
        );
        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Client recovery metadata remains on disk."
        );

        // This path runs the same transition and teleport reset as the terminal one but skips
        // clearCurrentTransferId. A later claim-failure packet for the same ID will therefore
        // still match.
        WorldLinkLocalWorldManager.cancelTransition();
        WorldLinkClientTickHandler.resetTeleportState();
    }
}
