/*
 * Defines the mod's one Forge network channel and registers its ten packet types on it, each with
 * an encode, decode and handle method reference. register() must run before any packet is sent. It
 * hands out message ids in call order from a shared counter, so both sides must register the same
 * types in the same order for the ids to match. sendToServer wraps the channel's send and drops
 * null packets instead of passing them on.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WorldLinkNetwork {
    /**
     * Both predicates below accept a peer only if it reports exactly this string, so changing it
     * makes builds with different values refuse each other during the handshake.
     */
    private static final String PROTOCOL_VERSION = "11";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("worldlink", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Holds the next message id to hand out. After one full register() it holds 10, which is the
     * count logged at the end.
     */
    private static int packetId = 0;
    /**
     * Blocks a second registration, which would otherwise register the same classes again under
     * ids 10 to 19.
     */
    private static boolean registered = false;

    private WorldLinkNetwork() {
    }

    /**
     * Synchronized so two concurrent callers cannot both pass the registered check and interleave
     * their id assignments.
     */
    public static synchronized void register() {
        if (registered) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Network packets are already registered; duplicate registration ignored.");
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Registering network packets...");

        // Ids follow call order: this config packet gets 0, the travel prepare packet gets 1, and
        // so on up to the relay restore packet at 9. Reordering these calls changes every later
        // id.
        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkPortalConfigPacket.class,
                WorldLinkPortalConfigPacket::encode,
                WorldLinkPortalConfigPacket::decode,
                WorldLinkPortalConfigPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkTravelPreparePacket.class,
                WorldLinkTravelPreparePacket::encode,
                WorldLinkTravelPreparePacket::decode,
                WorldLinkTravelPreparePacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkTravelPreparedPacket.class,
                WorldLinkTravelPreparedPacket::encode,
                WorldLinkTravelPreparedPacket::decode,
                WorldLinkTravelPreparedPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkTransferClaimPacket.class,
                WorldLinkTransferClaimPacket::encode,
                WorldLinkTransferClaimPacket::decode,
                WorldLinkTransferClaimPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkTravelPreparationFailedPacket.class,
                WorldLinkTravelPreparationFailedPacket::encode,
                WorldLinkTravelPreparationFailedPacket::decode,
                WorldLinkTravelPreparationFailedPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkTransferClaimSucceededPacket.class,
                WorldLinkTransferClaimSucceededPacket::encode,
                WorldLinkTransferClaimSucceededPacket::decode,
                WorldLinkTransferClaimSucceededPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkTransferClaimFailedPacket.class,
                WorldLinkTransferClaimFailedPacket::encode,
                WorldLinkTransferClaimFailedPacket::decode,
                WorldLinkTransferClaimFailedPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkRelayPreparedPacket.class,
                WorldLinkRelayPreparedPacket::encode,
                WorldLinkRelayPreparedPacket::decode,
                WorldLinkRelayPreparedPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkRelaySubmitPacket.class,
                WorldLinkRelaySubmitPacket::encode,
                WorldLinkRelaySubmitPacket::decode,
                WorldLinkRelaySubmitPacket::handle
        );

        CHANNEL.registerMessage(
                nextPacketId(),
                WorldLinkRelayRestoreSucceededPacket.class,
                WorldLinkRelayRestoreSucceededPacket::encode,
                WorldLinkRelayRestoreSucceededPacket::decode,
                WorldLinkRelayRestoreSucceededPacket::handle
        );

        // Set only after every registerMessage call has returned, so if one of them throws, the
        // flag stays false.
        registered = true;

        WorldLinkMod.LOGGER.info("[WorldLink] Network packets registered successfully.");
        WorldLinkMod.LOGGER.info("[WorldLink] Registered packet count: {}", packetId);
        WorldLinkMod.LOGGER.info("[WorldLink] Network protocol version: {}", PROTOCOL_VERSION);
    }

    private static int nextPacketId() {
        // Post-increment returns the current value and then advances it, so the first call yields
        // 0.
        return packetId++;
    }

    public static void sendToServer(Object packet) {
        if (packet == null) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Refusing to send null packet to server.");
            return;
        }

        CHANNEL.sendToServer(packet);
    }
}
