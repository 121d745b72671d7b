/*
 * Carries a failure reason and an optional handler id from the server's travel-preparation step
 * back to the client. WorldLinkTravelPreparePacket builds it whenever one of its checks fails.
 * encode and decode must read and write the fields in the same order. handle queues the work, and
 * only on the client does it log the failure and pass it to
 * WorldLinkClientPortalActions.failPreparedTravel.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.client.WorldLinkClientPortalActions;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class WorldLinkTravelPreparationFailedPacket {

    /**
     * The server picks one value for each failed preparation step; INTERNAL_ERROR also serves as
     * the fallback when the constructor receives a null reason.
     */
    public enum FailureReason {
        INVALID_DESTINATION,
        PLAYER_DATA_CAPTURE_FAILED,
        SERIALIZATION_FAILED,
        RAM_STORAGE_FAILED,
        PERSISTENT_STORAGE_FAILED,
        PERSISTENT_VERIFICATION_FAILED,
        READ_BACK_FAILED,
        SNAPSHOT_MISMATCH,
        INTERNAL_ERROR
    }

    private final FailureReason failureReason;

    /**
     * Null unless the failing step can name a handler; in WorldLinkTravelPreparePacket only the
     * snapshot-capture failure path supplies one.
     */
    @Nullable
    private final ResourceLocation failedHandlerId;

    public WorldLinkTravelPreparationFailedPacket(
            FailureReason failureReason,
            @Nullable ResourceLocation failedHandlerId
    ) {
        // Mapping a null reason to INTERNAL_ERROR means encode never writes a null reason and the
        // client always has a reason to log.
        this.failureReason = failureReason == null
                ? FailureReason.INTERNAL_ERROR
                : failureReason;

        this.failedHandlerId = failedHandlerId;
    }

    public FailureReason getFailureReason() {
        return this.failureReason;
    }

    @Nullable
    public ResourceLocation getFailedHandlerId() {
        return this.failedHandlerId;
    }

    public static void encode(
            WorldLinkTravelPreparationFailedPacket packet,
            FriendlyByteBuf buffer
    ) {
        buffer.m_130068_(packet.failureReason);

        // The presence flag is written before the optional id so decode knows whether an id
        // follows; decode reads the flag first at the same position.
        boolean hasFailedHandlerId = packet.failedHandlerId != null;
        buffer.writeBoolean(hasFailedHandlerId);

        if (hasFailedHandlerId) {
            buffer.m_130085_(packet.failedHandlerId);
        }
    }

    public static WorldLinkTravelPreparationFailedPacket decode(FriendlyByteBuf buffer) {
        FailureReason failureReason = buffer.m_130066_(FailureReason.class);
        boolean hasFailedHandlerId = buffer.readBoolean();

        ResourceLocation failedHandlerId = null;

        if (hasFailedHandlerId) {
            failedHandlerId = buffer.m_130281_();
        }

        return new WorldLinkTravelPreparationFailedPacket(
                failureReason,
                failedHandlerId
        );
    }

    public static void handle(
            WorldLinkTravelPreparationFailedPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        // enqueueWork moves handling onto the main thread, and DistExecutor runs the client-only
        // code only on the client dist, so a dedicated server receiving this does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> handleOnClient(packet)
        ));

        // Marked handled right away, before the queued work has actually run.
        context.setPacketHandled(true);
    }

    private static void handleOnClient(WorldLinkTravelPreparationFailedPacket packet) {
        FailureReason failureReason = packet.getFailureReason();
        ResourceLocation failedHandlerId = packet.getFailedHandlerId();

        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.error("[WorldLink] TRAVEL PREPARATION FAILED ACK RECEIVED");
        // The pending destination mode is read before failPreparedTravel is called below, so the
        // log shows the value as it stood when the failure arrived.
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Pending destination mode: {}",
                WorldLinkClientPortalActions.getPendingDestinationType()
        );
        WorldLinkMod.LOGGER.error("[WorldLink] Failure reason: {}", failureReason);

        if (failedHandlerId != null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Failed handler: {}", failedHandlerId);
        }

        WorldLinkMod.LOGGER.error("[WorldLink] Client will remain connected to the source.");
        WorldLinkMod.LOGGER.error("[WorldLink] Destination transport will NOT begin.");
        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");

        // Hands the reason and the possibly null handler id to the client portal actions, which
        // decide what happens to the prepared travel.
        WorldLinkClientPortalActions.failPreparedTravel(
                failureReason,
                failedHandlerId
        );
    }
}
