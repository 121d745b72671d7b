/*
 * Turns a transfer envelope into a self-describing big-endian byte array and back, and checks that
 * a given envelope survives that trip unchanged. encode checks the envelope and its size limits,
 * then writes each field in a fixed order, and decode reads the same fields in the same order.
 * Every variable-length field is preceded by an int32 byte count, which decode bounds before it
 * reads any bytes. The minimum encoding is 76 bytes of fixed fields and length prefixes, plus the
 * text, snapshot and tag bytes.
 */
package com.lanlevio.worldlink.player.transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Serializes the client-side relay envelope into a portable byte array.
 *
 * <p>Format v1:</p>
 *
 * <pre>
 * int32   magic
 * int32   codecVersion
 * int32   envelopeFormatVersion
 * uuid    transferId
 * uuid    playerUuid
 * string  playerName
 * int64   createdAtMillis
 * string  sourceId
 * string  destinationId
 * int32   storageFormatVersion
 * int32   snapshotPayloadLength
 * bytes   snapshotPayloadBytes
 * int32   authenticationTagLength
 * bytes   authenticationTagBytes
 * </pre>
 */
public final class WorldLinkTransferEnvelopeCodec {

    private static final int MAGIC = 0x574C5245; // "WLRE"
    private static final int CODEC_VERSION = 1;

    /**
     * The limits are 16,384 bytes per UTF-8 text field, 67,108,864 bytes of snapshot and 4,096
     * bytes of tag. Both encode and decode apply them, so anything encode accepts also passes
     * decode's length checks.
     */
    private static final int MAX_TEXT_BYTES = 16 * 1024;
    private static final int MAX_SNAPSHOT_BYTES = 64 * 1024 * 1024;
    private static final int MAX_AUTHENTICATION_TAG_BYTES = 4 * 1024;

    /**
     * Fails with IllegalArgumentException for null and with IOException for a structurally invalid
     * or oversized envelope, or for a null UUID or an oversized text field found while writing.
     * The stream writes into memory, so those checks are the usual causes of an IOException here.
     */
    public static byte[] encode(WorldLinkTransferEnvelope envelope) throws IOException {
        if (envelope == null) {
            throw new IllegalArgumentException("envelope cannot be null");
        }

        if (!envelope.isStructurallyValid()) {
            throw new IOException("WorldLink transfer envelope is structurally invalid.");
        }

        byte[] snapshotPayload = envelope.getSnapshotPayload();
        byte[] authenticationTag = envelope.getAuthenticationTag();

        // An empty snapshot is rejected, and decode rejects a length of zero in the same way, so
        // the two sides agree.
        if (snapshotPayload.length <= 0 || snapshotPayload.length > MAX_SNAPSHOT_BYTES) {
            throw new IOException("Snapshot payload exceeds codec safety limits.");
        }

        // A zero-length tag passes here and in decode, so an unsigned envelope can still be
        // encoded.
        if (authenticationTag.length > MAX_AUTHENTICATION_TAG_BYTES) {
            throw new IOException("Authentication tag exceeds codec safety limits.");
        }

        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        // Closing the DataOutputStream only closes the in-memory buffer, and toByteArray still
        // works on it afterwards.
        try (DataOutputStream output = new DataOutputStream(byteOutput)) {
            output.writeInt(MAGIC);
            output.writeInt(CODEC_VERSION);

            output.writeInt(envelope.getEnvelopeFormatVersion());

            writeUuid(output, envelope.getTransferId());
            writeUuid(output, envelope.getPlayerUuid());

            writeString(output, envelope.getPlayerName());

            output.writeLong(envelope.getCreatedAtMillis());

            writeString(output, envelope.getSourceId());
            writeString(output, envelope.getDestinationId());

            output.writeInt(envelope.getStorageFormatVersion());

            // Each length prefix must be written directly before its bytes, because decode reads
            // the count first to know how many bytes follow.
            output.writeInt(snapshotPayload.length);
            output.write(snapshotPayload);

            output.writeInt(authenticationTag.length);
            output.write(authenticationTag);

            output.flush();
        }

        return byteOutput.toByteArray();
    }

    /**
     * Reads fields in exactly the order encode writes them, and any reordering on one side breaks
     * the other. Both readInt and readLong throw EOFException on truncated input, while readNBytes
     * returns a short array, which is why each byte read is followed by a length check.
     */
    public static WorldLinkTransferEnvelope decode(byte[] encodedBytes) throws IOException {
        if (encodedBytes == null || encodedBytes.length == 0) {
            throw new IllegalArgumentException("encodedBytes cannot be null or empty");
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encodedBytes))) {
            int magic = input.readInt();

            if (magic != MAGIC) {
                throw new IOException("Invalid WorldLink relay-envelope magic.");
            }

            int codecVersion = input.readInt();

            if (codecVersion != CODEC_VERSION) {
                throw new IOException("Unsupported WorldLink relay-envelope codec version: " + codecVersion);
            }

            int envelopeFormatVersion = input.readInt();

            // The format versions and the timestamp must be positive, although encode itself does
            // not check them, so such values only fail here.
            if (envelopeFormatVersion <= 0) {
                throw new IOException("Invalid envelope format version.");
            }

            UUID transferId = readUuid(input);
            UUID playerUuid = readUuid(input);

            String playerName = readString(input);

            long createdAtMillis = input.readLong();

            if (createdAtMillis <= 0) {
                throw new IOException("Invalid transfer creation timestamp.");
            }

            String sourceId = readString(input);
            String destinationId = readString(input);

            int storageFormatVersion = input.readInt();

            if (storageFormatVersion <= 0) {
                throw new IOException("Invalid storage format version.");
            }

            int snapshotLength = input.readInt();

            // The length is checked before readNBytes allocates anything, so a corrupt prefix
            // cannot ask for up to about 2 GB.
            if (snapshotLength <= 0 || snapshotLength > MAX_SNAPSHOT_BYTES) {
                throw new IOException("Invalid snapshot payload length: " + snapshotLength);
            }

            byte[] snapshotPayload = input.readNBytes(snapshotLength);

            if (snapshotPayload.length != snapshotLength) {
                throw new EOFException(
                        "Relay envelope ended before the complete snapshot payload was read."
                );
            }

            int authenticationTagLength = input.readInt();

            if (authenticationTagLength < 0 || authenticationTagLength > MAX_AUTHENTICATION_TAG_BYTES) {
                throw new IOException("Invalid authentication tag length: " + authenticationTagLength);
            }

            byte[] authenticationTag = input.readNBytes(authenticationTagLength);

            if (authenticationTag.length != authenticationTagLength) {
                throw new EOFException(
                        "Relay envelope ended before the complete authentication tag was read."
                );
            }

            // For a ByteArrayInputStream, available() is the exact count of unread bytes. Any
            // non-zero value means data follows the tag, and the input is rejected instead of
            // being silently truncated.
            if (input.available() != 0) {
                throw new IOException("Unexpected trailing bytes in WorldLink relay envelope.");
            }

            return new WorldLinkTransferEnvelope(
                    envelopeFormatVersion,
                    transferId,
                    playerUuid,
                    playerName,
                    createdAtMillis,
                    sourceId,
                    destinationId,
                    storageFormatVersion,
                    snapshotPayload,
                    authenticationTag
            );
        }
    }

    /**
     * Returns false instead of throwing when encode or decode fails. Otherwise the result is
     * whatever the envelope's equals reports for the decoded copy.
     */
    public static boolean verifyRoundTrip(WorldLinkTransferEnvelope envelope) {
        if (envelope == null) {
            return false;
        }

        try {
            byte[] encoded = encode(envelope);
            WorldLinkTransferEnvelope decoded = decode(encoded);

            return envelope.equals(decoded);
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        // A null text is written as length 0 and comes back from decode as an empty string, not as
        // null. A round trip of such a field therefore depends on how equals treats null against
        // "".
        String safeValue = value == null ? "" : value;
        byte[] bytes = safeValue.getBytes(StandardCharsets.UTF_8);

        // The limit counts UTF-8 bytes, not characters, so 16,384 bytes holds fewer characters
        // when multi-byte characters are used.
        if (bytes.length > MAX_TEXT_BYTES) {
            throw new IOException("Relay envelope text field exceeds safety limit.");
        }

        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input) throws IOException {
        int length = input.readInt();

        if (length < 0 || length > MAX_TEXT_BYTES) {
            throw new IOException("Invalid relay envelope text length: " + length);
        }

        // readNBytes may return fewer bytes than asked for at end of stream, so the length is
        // compared instead of assuming a full read.
        byte[] bytes = input.readNBytes(length);

        if (bytes.length != length) {
            throw new EOFException("Relay envelope ended before complete text field was read.");
        }

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the UUID as 16 bytes, most significant half first, which is the order readUuid uses
     * to rebuild it.
     */
    private static void writeUuid(DataOutputStream output, UUID uuid) throws IOException {
        if (uuid == null) {
            throw new IOException("Cannot encode null UUID.");
        }

        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream input) throws IOException {
        long mostSignificantBits = input.readLong();
        long leastSignificantBits = input.readLong();

        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    private WorldLinkTransferEnvelopeCodec() {
    }
}
