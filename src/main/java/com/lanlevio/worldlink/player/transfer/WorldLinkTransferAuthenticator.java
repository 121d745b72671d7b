/*
 * Computes and checks HMAC-SHA-256 tags for transfer envelopes. sign and verify build the same
 * canonical byte sequence from every envelope field except the tag. Each keys a Mac with the UTF-8
 * bytes of the shared secret and runs it over those bytes. sign attaches the resulting tag to a
 * new envelope, while verify recomputes it and compares the two in constant time. sign throws on
 * invalid input, whereas verify turns every rejection into false.
 */
package com.lanlevio.worldlink.player.transfer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs and verifies WorldLink transfer envelopes.
 *
 * This uses HMAC-SHA-256 over a canonical representation of the unsigned
 * envelope, keyed with a shared secret.
 *
 * This class does not write files, does not sync player data, does not teleport
 * players, and does not connect to the server.
 */
public final class WorldLinkTransferAuthenticator {
    /**
     * Algorithm name passed to both Mac.getInstance and SecretKeySpec, so the key and the Mac
     * agree.
     */
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * Upper limit of 16 KiB for each UTF-8 text field in the canonical bytes. A longer player name
     * or ID makes sign throw IllegalStateException and verify return false.
     */
    private static final int MAX_TEXT_BYTES = 16 * 1024;
    /**
     * Output length of HMAC-SHA-256. verify rejects a tag of any other length before doing any
     * HMAC work.
     */
    private static final int EXPECTED_TAG_BYTES = 32;

    /**
     * Produces a new signed envelope from an unsigned envelope.
     */
    public static WorldLinkTransferEnvelope sign(
            WorldLinkTransferEnvelope unsignedEnvelope,
            String sharedSecret
    ) {
        // Validation runs before the try block, so a bad envelope or secret surfaces as
        // IllegalArgumentException rather than wrapped in IllegalStateException.
        validateEnvelope(unsignedEnvelope);

        byte[] secretBytes = validateAndEncodeSecret(sharedSecret);

        try {
            byte[] canonicalBytes = buildCanonicalAuthenticationBytes(unsignedEnvelope);
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(secretBytes, HMAC_ALGORITHM));

            byte[] authenticationTag = mac.doFinal(canonicalBytes);

            // withAuthenticationTag returns a copy, leaving the caller's unsigned envelope
            // unchanged.
            return unsignedEnvelope.withAuthenticationTag(authenticationTag);
        } catch (GeneralSecurityException | IOException exception) {
            throw new IllegalStateException(
                    "Failed to authenticate WorldLink transfer envelope.",
                    exception
            );
        }
    }

    /**
     * Verifies a signed envelope using constant-time comparison.
     */
    public static boolean verify(
            WorldLinkTransferEnvelope envelope,
            String sharedSecret
    ) {
        if (envelope == null) {
            return false;
        }

        if (!envelope.isStructurallyValid()) {
            return false;
        }

        if (!envelope.hasAuthenticationTag()) {
            return false;
        }

        // The getter returns a copy, so comparing it cannot change the envelope.
        byte[] existingTag = envelope.getAuthenticationTag();

        if (existingTag.length != EXPECTED_TAG_BYTES) {
            return false;
        }

        byte[] secretBytes;

        // A missing or too-short secret makes verify return false instead of throwing, so callers
        // only need to check the boolean.
        try {
            secretBytes = validateAndEncodeSecret(sharedSecret);
        } catch (RuntimeException exception) {
            return false;
        }

        try {
            byte[] canonicalBytes = buildCanonicalAuthenticationBytes(envelope);
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(secretBytes, HMAC_ALGORITHM));

            byte[] expectedTag = mac.doFinal(canonicalBytes);

            // MessageDigest.isEqual does not stop at the first differing byte, so the time taken
            // does not reveal how much of the tag matched.
            return MessageDigest.isEqual(expectedTag, existingTag);
        } catch (GeneralSecurityException | IOException exception) {
            return false;
        }
    }

    /**
     * Canonical bytes used for authentication.
     *
     * Important:
     * - The authentication tag itself is not included.
     * - Version fields are included.
     * - UUID fields are included.
     * - Text fields are UTF-8 length-prefixed.
     * - Snapshot payload is included by byte length and raw bytes.
     */
    private static byte[] buildCanonicalAuthenticationBytes(
            WorldLinkTransferEnvelope envelope
    ) throws IOException {
        // The field order and widths here define the signed format, and any change alters every
        // tag. For example, player name "ab" followed by ID "c" encodes as int 2 "ab" int 1 "c".
        // That differs from "a" followed by "bc", so shifting characters between adjacent fields
        // still changes the tag.
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        try (DataOutputStream output = new DataOutputStream(byteOutput)) {
            // The leading label keeps these bytes distinct from other data signed with the same
            // secret. Changing it invalidates all existing tags.
            writeString(output, "WORLDLINK_CLIENT_RELAY_HMAC_V1");
            output.writeInt(envelope.getEnvelopeFormatVersion());
            writeUuid(output, envelope.getTransferId());
            writeUuid(output, envelope.getPlayerUuid());
            writeString(output, envelope.getPlayerName());
            output.writeLong(envelope.getCreatedAtMillis());
            writeString(output, envelope.getSourceId());
            writeString(output, envelope.getDestinationId());
            output.writeInt(envelope.getStorageFormatVersion());

            byte[] snapshotPayload = envelope.getSnapshotPayload();
            output.writeInt(snapshotPayload.length);
            output.write(snapshotPayload);

            // The stream is closed, and therefore flushed, before byteOutput is read below.
            output.flush();
        }

        return byteOutput.toByteArray();
    }

    private static void validateEnvelope(WorldLinkTransferEnvelope envelope) {
        if (envelope == null) {
            throw new IllegalArgumentException("envelope cannot be null");
        }

        if (!envelope.isStructurallyValid()) {
            throw new IllegalArgumentException("envelope is structurally invalid");
        }
    }

    /**
     * Returns the secret as UTF-8 bytes. The 32-byte minimum counts bytes, not characters, so a
     * secret with multi-byte characters can pass with fewer than 32 characters.
     */
    private static byte[] validateAndEncodeSecret(String sharedSecret) {
        if (sharedSecret == null || sharedSecret.isBlank()) {
            throw new IllegalArgumentException("sharedSecret cannot be null or blank");
        }

        byte[] secretBytes = sharedSecret.getBytes(StandardCharsets.UTF_8);

        if (secretBytes.length < 32) {
            throw new IllegalArgumentException(
                    "WorldLink relay shared secret must contain at least 32 UTF-8 bytes."
            );
        }

        return secretBytes;
    }

    private static void writeString(
            DataOutputStream output,
            String value
    ) throws IOException {
        // Null becomes an empty string, so a null field and an empty field produce identical
        // canonical bytes.
        String safeValue = value == null ? "" : value;
        byte[] bytes = safeValue.getBytes(StandardCharsets.UTF_8);

        if (bytes.length > MAX_TEXT_BYTES) {
            throw new IOException("Authentication text field exceeds safety limit.");
        }

        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static void writeUuid(
            DataOutputStream output,
            UUID uuid
    ) throws IOException {
        // A UUID is written as two longs, 16 bytes in all, most significant half first.
        if (uuid == null) {
            throw new IOException("Cannot authenticate null UUID.");
        }

        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
    }

    private WorldLinkTransferAuthenticator() {
    }
}
