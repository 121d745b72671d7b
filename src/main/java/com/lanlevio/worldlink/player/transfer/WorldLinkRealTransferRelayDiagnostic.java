/*
 * Runs a one-shot self-check of the client relay path for a player snapshot and reports PASS or
 * FAIL only through the mod logger. run validates its arguments and serializes the snapshot to NBT
 * bytes. It wraps the bytes in an unsigned WorldLinkTransferEnvelope, signs and verifies it with
 * WorldLinkTransferAuthenticator, and passes it through WorldLinkTransferEnvelopeCodec encode and
 * decode. It then verifies again, rebuilds the snapshot and compares it with the input. Every
 * failing check, and any Throwable raised inside the pipeline, goes through fail, which logs the
 * reason and returns false. The class keeps no state between calls.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Full authenticated client-side relay snapshot diagnostic.
 *
 * The test path is:
 *
 * WorldLinkPlayerSnapshot.toTag()
 * NBT encode
 * real WorldLinkTransferEnvelope
 * relay HMAC signature
 * WorldLinkTransferEnvelopeCodec.encode(...)
 * WorldLinkTransferEnvelopeCodec.decode(...)
 * HMAC verification
 * NBT decode
 * WorldLinkPlayerSnapshot.fromTag()
 * Snapshot equality verification
 *
 * This diagnostic does not write files, does not touch the authoritative store,
 * does not sync to the server, does not teleport players, and does not perform
 * real transfer.
 */
public final class WorldLinkRealTransferRelayDiagnostic {
    /**
     * Storage format version stamped into each envelope this diagnostic builds. The envelope
     * constructor rejects values of zero or less, and the value is part of the bytes the HMAC
     * covers.
     */
    private static final int STORAGE_FORMAT_VERSION = 1;

    /**
     * Secret of this diagnostic's sign/verify round trip, and the default of the relaySecret
     * setting that the client relay's source signs and destination verifies with.
     */
    public static final String DIAGNOSTIC_SECRET =
            "WorldLink-Real-Relay-Diagnostic-Secret-1234567890";

    /**
     * Returns true only when every stage passes. The argument checks mirror the envelope
     * constructor's rules (non-null IDs, positive timestamp) and add non-blank source and
     * destination IDs. Bad input is therefore reported as a logged FAIL with a specific reason
     * rather than as an IllegalArgumentException from the envelope.
     */
    public static boolean run(
            UUID transferId,
            WorldLinkPlayerSnapshot snapshot,
            long createdAtMillis,
            String sourceId,
            String destinationId
    ) {
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] REAL CLIENT RELAY SNAPSHOT DIAGNOSTIC");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        if (transferId == null) {
            return fail("Transfer ID is null.", null);
        }

        if (snapshot == null) {
            return fail("Player snapshot is null.", null);
        }

        if (snapshot.getPlayerUuid() == null) {
            return fail("Snapshot player UUID is null.", null);
        }

        // The envelope constructor would throw on a zero or negative timestamp. Rejecting it here
        // gives a clear reason: for example, createdAtMillis = 0 returns false with "Creation
        // timestamp is invalid."
        if (createdAtMillis <= 0L) {
            return fail("Creation timestamp is invalid.", null);
        }

        if (sourceId == null || sourceId.isBlank()) {
            return fail("Source ID is null or blank.", null);
        }

        if (destinationId == null || destinationId.isBlank()) {
            return fail("Destination ID is null or blank.", null);
        }

        try {
            CompoundTag snapshotTag = snapshot.toTag();
            byte[] snapshotBytes = encodeSnapshot(snapshotTag);

            // The envelope constructor throws on an empty payload, so this case is caught first
            // and given its own reason.
            if (snapshotBytes.length == 0) {
                return fail("Serialized snapshot payload is empty.", null);
            }

            WorldLinkTransferEnvelope unsignedEnvelope =
                    WorldLinkTransferEnvelope.unsigned(
                            transferId,
                            snapshot.getPlayerUuid(),
                            snapshot.getPlayerName(),
                            createdAtMillis,
                            sourceId,
                            destinationId,
                            STORAGE_FORMAT_VERSION,
                            snapshotBytes
                    );

            // sign returns a new envelope that carries the tag, while unsignedEnvelope stays
            // tagless. If the secret is under 32 UTF-8 bytes, sign throws
            // IllegalArgumentException, and the catch below turns that into a FAIL.
            WorldLinkTransferEnvelope signedEnvelope =
                    WorldLinkTransferAuthenticator.sign(
                            unsignedEnvelope,
                            DIAGNOSTIC_SECRET
                    );

            // Verifying before the codec separates the two kinds of failure. A failure here points
            // at signing, while a failure at the second verify points at the codec round trip.
            boolean initialAuthenticationPassed =
                    WorldLinkTransferAuthenticator.verify(
                            signedEnvelope,
                            DIAGNOSTIC_SECRET
                    );

            if (!initialAuthenticationPassed) {
                return fail("Authentication failed before envelope codec round trip.", null);
            }

            byte[] encodedEnvelope =
                    WorldLinkTransferEnvelopeCodec.encode(signedEnvelope);

            WorldLinkTransferEnvelope decodedEnvelope =
                    WorldLinkTransferEnvelopeCodec.decode(encodedEnvelope);

            // The tag is recomputed from the decoded fields. Any field the codec alters, such as a
            // text field or a payload byte, changes the canonical bytes and makes this check fail.
            boolean decodedAuthenticationPassed =
                    WorldLinkTransferAuthenticator.verify(
                            decodedEnvelope,
                            DIAGNOSTIC_SECRET
                    );

            if (!decodedAuthenticationPassed) {
                return fail("Authentication failed after envelope codec round trip.", null);
            }

            // equals compares every field, plus the payload and tag bytes by content rather than
            // by reference, so this is a stricter cross-check than the HMAC alone.
            boolean envelopeEqualityPassed = signedEnvelope.equals(decodedEnvelope);

            if (!envelopeEqualityPassed) {
                return fail("Decoded envelope does not equal signed source envelope.", null);
            }

            // getSnapshotPayload returns a copy, so decoding it cannot disturb the envelope's own
            // bytes.
            CompoundTag restoredTag = decodeSnapshot(decodedEnvelope.getSnapshotPayload());

            if (restoredTag == null) {
                return fail("Decoded snapshot NBT is null.", null);
            }

            WorldLinkPlayerSnapshot restoredSnapshot =
                    WorldLinkPlayerSnapshot.fromTag(restoredTag);

            if (restoredSnapshot == null) {
                return fail("WorldLinkPlayerSnapshot.fromTag() rejected decoded relay payload.", null);
            }

            // contentEquals is needed rather than identity because restoredSnapshot is a new
            // object built from the decoded tag.
            boolean snapshotEqualityPassed = snapshot.contentEquals(restoredSnapshot);

            if (!snapshotEqualityPassed) {
                return fail("Decoded relay snapshot does not match authoritative source snapshot.", null);
            }

            // Confirms that the envelope's player UUID, which was copied from the snapshot when
            // the envelope was built, came through the codec unchanged.
            boolean playerIdentityPassed = snapshot.getPlayerUuid()
                    .equals(decodedEnvelope.getPlayerUuid());

            if (!playerIdentityPassed) {
                return fail("Envelope player UUID does not match snapshot player UUID.", null);
            }

            // The summary is logged only after every check has passed, so a failing run logs just
            // its reason, without these details.
            WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", transferId);
            WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", snapshot.getPlayerName());
            WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", snapshot.getPlayerUuid());
            WorldLinkMod.LOGGER.info("[WorldLink] Created at: {}", createdAtMillis);
            WorldLinkMod.LOGGER.info("[WorldLink] Source ID: {}", sourceId);
            WorldLinkMod.LOGGER.info("[WorldLink] Destination ID: {}", destinationId);
            WorldLinkMod.LOGGER.info("[WorldLink] Snapshot payload size: {} bytes", snapshotBytes.length);
            WorldLinkMod.LOGGER.info("[WorldLink] Encoded envelope size: {} bytes", encodedEnvelope.length);
            WorldLinkMod.LOGGER.info("[WorldLink] Initial authentication: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] Envelope codec round trip: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] Decoded authentication: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] Envelope equality: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] Snapshot deserialize: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] Snapshot equality: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] Player identity cross-check: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] REAL CLIENT RELAY SNAPSHOT DIAGNOSTIC: PASS");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return true;
        } catch (Throwable exception) {
            // Catching Throwable means errors from NBT I/O, the codec or sign (including its
            // IllegalStateException) end as a logged FAIL with the stack trace instead of
            // propagating to the caller.
            return fail("Unexpected exception during real relay diagnostic.", exception);
        }
    }

    /**
     * Serializes the tag into an in-memory byte array through NbtIo.m_128947_. A null tag is
     * rejected with an IllegalArgumentException, which run reports as a FAIL.
     */
    private static byte[] encodeSnapshot(CompoundTag snapshotTag) throws IOException {
        if (snapshotTag == null) {
            throw new IllegalArgumentException("snapshotTag cannot be null");
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        NbtIo.m_128947_(snapshotTag, output);
        return output.toByteArray();
    }

    /**
     * Reads the bytes back into a tag through NbtIo.m_128939_, the counterpart used with
     * encodeSnapshot. The two calls must stay paired so that the read matches what was written.
     */
    private static CompoundTag decodeSnapshot(byte[] snapshotBytes) throws IOException {
        if (snapshotBytes == null || snapshotBytes.length == 0) {
            throw new IllegalArgumentException("snapshotBytes cannot be null or empty");
        }

        // try-with-resources closes the input stream even if the read throws.
        try (ByteArrayInputStream input = new ByteArrayInputStream(snapshotBytes)) {
            return NbtIo.m_128939_(input);
        }
    }

    /**
     * Single failure sink for run. It logs a banner, the reason and, when one is given, the
     * throwable's stack trace at error level, then returns false so callers can write return
     * fail(...).
     */
    private static boolean fail(String reason, Throwable throwable) {
        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.error("[WorldLink] REAL CLIENT RELAY SNAPSHOT DIAGNOSTIC: FAIL");
        WorldLinkMod.LOGGER.error("[WorldLink] Reason: {}", reason);

        if (throwable != null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Diagnostic exception:", throwable);
        }

        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");
        return false;
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private WorldLinkRealTransferRelayDiagnostic() {
    }
}
