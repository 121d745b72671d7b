/*
 * Carries the server's acknowledgement that a travel request has been prepared, in one of two
 * modes, and hands it to the client portal actions. The server builds it either with a transfer id
 * for a player-data transfer or through travelOnly(). encode writes the mode first and then, only
 * for the data-transfer mode, the id; decode reads them back in that same order. handle defers the
 * work to the main thread and runs handleOnClient only on a client dist. handleOnClient checks the
 * fields, logs a summary and calls the matching completion method on WorldLinkClientPortalActions.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.client.WorldLinkClientPortalActions;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class WorldLinkTravelPreparedPacket {
    /**
     * The mode decides both the wire layout and which client completion path runs; TRAVEL_ONLY
     * packets carry no transfer id.
     */
    public enum PreparedMode {
        PLAYER_DATA_TRANSFER,
        TRAVEL_ONLY
    }

    /**
     * Used in place of a null transfer id; handleOnClient rejects it, so a data-transfer packet
     * built with null ends as an error log instead of completing travel.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    private final PreparedMode preparedMode;
    private final UUID transferId;

    public WorldLinkTravelPreparedPacket(UUID transferId) {
        this.preparedMode = PreparedMode.PLAYER_DATA_TRANSFER;
        this.transferId = transferId == null ? ZERO_UUID : transferId;
    }

    private WorldLinkTravelPreparedPacket(PreparedMode preparedMode, UUID transferId) {
        this.preparedMode = preparedMode;
        this.transferId = transferId;
    }

    public static WorldLinkTravelPreparedPacket travelOnly() {
        // The transfer id is left null here, so getTransferId() returns null for every travel-only
        // packet, and encode never writes it.
        return new WorldLinkTravelPreparedPacket(PreparedMode.TRAVEL_ONLY, null);
    }

    public PreparedMode getPreparedMode() {
        return preparedMode;
    }

    public UUID getTransferId() {
        return transferId;
    }

    /**
     * The order of writes must match decode: mode first, then the id only when the mode is
     * PLAYER_DATA_TRANSFER, so a travel-only packet carries nothing after the mode.
     */
    public static void encode(WorldLinkTravelPreparedPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.preparedMode);

        if (packet.preparedMode == PreparedMode.PLAYER_DATA_TRANSFER) {
            buffer.m_130077_(packet.transferId);
        }
    }

    public static WorldLinkTravelPreparedPacket decode(FriendlyByteBuf buffer) {
        // Any mode other than TRAVEL_ONLY falls through to read a transfer id, mirroring encode.
        PreparedMode preparedMode = buffer.m_130066_(PreparedMode.class);

        if (preparedMode == PreparedMode.TRAVEL_ONLY) {
            return travelOnly();
        }

        // The id is used as read, so a zero id sent by the server reaches handleOnClient and is
        // rejected there.
        UUID transferId = buffer.m_130259_();
        return new WorldLinkTravelPreparedPacket(PreparedMode.PLAYER_DATA_TRANSFER, transferId);
    }

    public static void handle(WorldLinkTravelPreparedPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        // enqueueWork moves the call onto the main thread, and DistExecutor limits it to the
        // client dist, so handleOnClient does not run on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> handleOnClient(packet)
        ));

        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    private static void handleOnClient(WorldLinkTravelPreparedPacket packet) {
        // Guards against a missing mode before branching, since the mode drives both logging and
        // dispatch.
        if (packet == null || packet.getPreparedMode() == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Received invalid travel-prepared acknowledgement."
            );
            return;
        }

        PreparedMode preparedMode = packet.getPreparedMode();

        if (preparedMode == PreparedMode.PLAYER_DATA_TRANSFER) {
            UUID transferId = packet.getTransferId();

            // A data-transfer acknowledgement needs a real id: a null or zero id returns before
            // completePreparedTravel, so no travel starts.
            if (transferId == null || transferId.equals(ZERO_UUID)) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Received invalid player-data travel-prepared acknowledgement."
                );
                return;
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] TRAVEL PREPARED ACK RECEIVED"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Preparation mode: {}",
                    preparedMode
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    transferId
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Source server confirmed player snapshot is safely stored."
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination mode: {}",
                    WorldLinkClientPortalActions.getPendingDestinationType()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination transport may now begin."
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // Passes the checked id on; the log lines before it change no state.
            WorldLinkClientPortalActions.completePreparedTravel(transferId);
            return;
        }

        if (preparedMode == PreparedMode.TRAVEL_ONLY) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] TRAVEL PREPARED ACK RECEIVED"
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Preparation mode: {}",
                    preparedMode
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Source server authorized travel without player-data transfer."
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination mode: {}",
                    WorldLinkClientPortalActions.getPendingDestinationType()
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] No transfer UUID or client recovery record is required."
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination transport may now begin."
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // Travel-only completion takes no id, matching a packet that carries none.
            WorldLinkClientPortalActions.completePreparedTravelWithoutPlayerData();
            return;
        }

        WorldLinkMod.LOGGER.error(
                "[WorldLink] Received unsupported travel-prepared mode: {}",
                preparedMode
        );
    }

    private WorldLinkTravelPreparedPacket() {
        this.preparedMode = PreparedMode.PLAYER_DATA_TRANSFER;
        this.transferId = ZERO_UUID;
    }
}
