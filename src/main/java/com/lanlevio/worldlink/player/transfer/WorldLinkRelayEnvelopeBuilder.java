/*
 * Builds the relay envelope a sender transmits. buildEncodedEnvelope checks its arguments and
 * serializes the snapshot tag to bytes. It then wraps those bytes, with the trimmed source and
 * destination IDs, in an unsigned WorldLinkTransferEnvelope, signs it with the shared secret, and
 * returns the codec's encoded bytes. buildSignedEnvelope runs the same path and decodes those
 * bytes back into an envelope object. Bad arguments throw IllegalArgumentException, while a null
 * tag or an empty payload throws IOException.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Converts the authoritative WorldLink player snapshot into a signed transfer
 * envelope.
 *
 * This class does not connect to the server, does not write files, does not sync
 * player data, does not teleport players, and does not perform real transfer.
 */
public final class WorldLinkRelayEnvelopeBuilder {
    /**
     * Fixed storage format version written into each envelope. It is covered by the HMAC, so the
     * receiver sees exactly the value the sender signed.
     */
    private static final int STORAGE_FORMAT_VERSION = 1;

    /**
     * Builds, signs and encodes a relay envelope.
     *
     * Pipeline:
     *
     * WorldLinkPlayerSnapshot
     * NBT serialization
     * WorldLinkTransferEnvelope
     * HMAC-SHA-256 signature
     * byte[] envelope
     */
    public static byte[] buildEncodedEnvelope(
            UUID transferId,
            WorldLinkPlayerSnapshot snapshot,
            long createdAtMillis,
            String sourceId,
            String destinationId,
            String sharedSecret
    ) throws IOException {
        if (transferId == null) {
            throw new IllegalArgumentException("transferId cannot be null");
        }

        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot cannot be null");
        }

        if (snapshot.getPlayerUuid() == null) {
            throw new IllegalArgumentException("snapshot player UUID cannot be null");
        }

        if (createdAtMillis <= 0L) {
            throw new IllegalArgumentException("createdAtMillis must be greater than zero");
        }

        if (sourceId == null || sourceId.isBlank()) {
            throw new IllegalArgumentException("sourceId cannot be null or blank");
        }

        if (destinationId == null || destinationId.isBlank()) {
            throw new IllegalArgumentException("destinationId cannot be null or blank");
        }

        // This check only catches null or blank secrets. sign also requires at least 32 UTF-8
        // bytes and throws IllegalArgumentException when the secret is shorter.
        if (sharedSecret == null || sharedSecret.isBlank()) {
            throw new IllegalArgumentException("sharedSecret cannot be null or blank");
        }

        CompoundTag snapshotTag = snapshot.toTag();

        if (snapshotTag == null) {
            throw new IOException("WorldLinkPlayerSnapshot.toTag() returned null");
        }

        byte[] snapshotPayload = encodeSnapshot(snapshotTag);

        if (snapshotPayload.length == 0) {
            throw new IOException("Encoded WorldLink snapshot payload is empty");
        }

        // The envelope constructor trims the text fields again, so a source ID of " a " and one of
        // "a" produce the same signed envelope.
        WorldLinkTransferEnvelope unsignedEnvelope =
                WorldLinkTransferEnvelope.unsigned(
                        transferId,
                        snapshot.getPlayerUuid(),
                        snapshot.getPlayerName(),
                        createdAtMillis,
                        sourceId.trim(),
                        destinationId.trim(),
                        STORAGE_FORMAT_VERSION,
                        snapshotPayload
                );

        WorldLinkTransferEnvelope signedEnvelope =
                WorldLinkTransferAuthenticator.sign(
                        unsignedEnvelope,
                        sharedSecret
                );

        // Only the signed envelope is encoded. Because sign returns a new envelope,
        // unsignedEnvelope itself never carries a tag.
        return WorldLinkTransferEnvelopeCodec.encode(signedEnvelope);
    }

    /**
     * Returns the envelope in the form a receiver would get it, by encoding and then decoding. Any
     * normalization the codec applies is therefore already present in the result.
     */
    public static WorldLinkTransferEnvelope buildSignedEnvelope(
            UUID transferId,
            WorldLinkPlayerSnapshot snapshot,
            long createdAtMillis,
            String sourceId,
            String destinationId,
            String sharedSecret
    ) throws IOException {
        byte[] encoded = buildEncodedEnvelope(
                transferId,
                snapshot,
                createdAtMillis,
                sourceId,
                destinationId,
                sharedSecret
        );

        return WorldLinkTransferEnvelopeCodec.decode(encoded);
    }

    /**
     * Writes the tag through NbtIo.m_128947_ into a byte array. It has no null guard of its own;
     * its caller checks for a null tag first.
     */
    private static byte[] encodeSnapshot(CompoundTag snapshotTag) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        NbtIo.m_128947_(snapshotTag, output);
        return output.toByteArray();
    }

    private WorldLinkRelayEnvelopeBuilder() {
    }
}
