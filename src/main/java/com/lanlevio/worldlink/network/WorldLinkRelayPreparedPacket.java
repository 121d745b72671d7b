/*
 * Carries an encoded relay envelope to the client and stores it in client-side relay state. The
 * byte array is copied on construction and on every read. The public constructor requires a length
 * from 1 to MAX_ENVELOPE_BYTES, and decode goes through that same constructor. handle queues
 * handleOnClient, which passes a copy of the bytes to WorldLinkClientRelayState.store and logs the
 * result. The envelope is not authenticated or applied here.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.client.WorldLinkClientRelayState;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class WorldLinkRelayPreparedPacket {
    /**
     * Serves as the constructor's size cap and as the limit given to decode's read.
     */
    private static final int MAX_ENVELOPE_BYTES = 67174400;

    private final byte[] encodedEnvelope;

    public WorldLinkRelayPreparedPacket(byte[] encodedEnvelope) {
        if (encodedEnvelope == null || encodedEnvelope.length == 0) {
            throw new IllegalArgumentException("encodedEnvelope cannot be null or empty");
        }

        if (encodedEnvelope.length > MAX_ENVELOPE_BYTES) {
            throw new IllegalArgumentException("encodedEnvelope exceeds WorldLink relay packet safety limit");
        }

        // Copied so that later changes to the caller's array cannot alter the packet.
        this.encodedEnvelope = encodedEnvelope.clone();
    }

    public byte[] getEncodedEnvelope() {
        // Returns a fresh copy on each call, so callers may change it without affecting the
        // packet.
        return encodedEnvelope.clone();
    }

    public int getEncodedEnvelopeSize() {
        return encodedEnvelope.length;
    }

    public static void encode(WorldLinkRelayPreparedPacket packet, FriendlyByteBuf buffer) {
        if (packet == null) {
            throw new IllegalArgumentException("packet cannot be null");
        }

        buffer.m_130087_(packet.encodedEnvelope);
    }

    public static WorldLinkRelayPreparedPacket decode(FriendlyByteBuf buffer) {
        byte[] encodedEnvelope = buffer.m_130101_(MAX_ENVELOPE_BYTES);
        return new WorldLinkRelayPreparedPacket(encodedEnvelope);
    }

    public static void handle(
            WorldLinkRelayPreparedPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        // The handler body runs only on a physical client. On a dedicated server the queued work
        // does nothing, but the packet is still marked handled.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> handleOnClient(packet)
        ));

        context.setPacketHandled(true);
    }

    private static void handleOnClient(WorldLinkRelayPreparedPacket packet) {
        if (packet == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Received null CLIENT_RELAY prepared packet.");
            return;
        }

        byte[] encodedEnvelope = packet.getEncodedEnvelope();

        if (encodedEnvelope.length == 0) {
            WorldLinkMod.LOGGER.error("[WorldLink] Received empty CLIENT_RELAY envelope.");
            return;
        }

        // A false return means the state did not take the bytes. The success summary is logged
        // only after a true return.
        boolean stored = WorldLinkClientRelayState.store(encodedEnvelope);

        if (!stored) {
            WorldLinkMod.LOGGER.error("[WorldLink] CLIENT_RELAY envelope arrived but could not be stored in client memory.");
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT RELAY ENVELOPE RECEIVED");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] Encoded envelope bytes: {}", encodedEnvelope.length);
        WorldLinkMod.LOGGER.info("[WorldLink] Network delivery: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] Client memory storage: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] Stored envelope bytes: {}", WorldLinkClientRelayState.getPendingEnvelopeSize());
        WorldLinkMod.LOGGER.info("[WorldLink] Envelope has NOT been authenticated by the client.");
        WorldLinkMod.LOGGER.info("[WorldLink] Envelope has NOT been applied to player state.");
        WorldLinkMod.LOGGER.info("[WorldLink] Envelope has NOT been submitted to a destination.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof WorldLinkRelayPreparedPacket other)) {
            return false;
        }

        // Equality and hashCode both use the array contents, so two packets holding separate
        // arrays with identical bytes are equal.
        return Arrays.equals(encodedEnvelope, other.encodedEnvelope);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encodedEnvelope);
    }

    private WorldLinkRelayPreparedPacket() {
        encodedEnvelope = new byte[0];
    }
}
