/*
 * Runs a one-shot check of the relay envelope path and reports each result to the mod logger. It
 * builds an unsigned envelope around a 29-byte text snapshot, signs it, and verifies it with the
 * right secret, a wrong secret and a bit-flipped payload. It then passes the signed envelope
 * through the codec and checks that equality, authentication and the payload bytes survive. Each
 * check logs PASS or FAIL, and run returns true only when all six pass.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.WorldLinkMod;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Verifies that the client-side relay preparation layer can:
 *
 * <ul>
 *     <li>wrap a storage-envelope payload in a client-side relay envelope</li>
 *     <li>authenticate the relay envelope</li>
 *     <li>reject the wrong secret</li>
 *     <li>reject tampering</li>
 *     <li>encode and decode the relay envelope without data loss</li>
 * </ul>
 */
public final class WorldLinkTransferRelaySelfTest {

    /**
     * The two secrets must differ, or the wrong-secret check cannot tell a rejection from a pass.
     */
    private static final String TEST_SECRET =
            "WorldLink-Relay-Self-Test-Secret-1234567890";

    private static final String WRONG_SECRET =
            "WorldLink-Relay-Wrong-Secret-0987654321";

    /**
     * Never throws. Any Throwable, including errors raised by the signing or codec calls, is
     * logged and turned into a false result.
     */
    public static boolean run() {
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT RELAY AUTHENTICATION SELF TEST");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        try {
            UUID transferId = UUID.randomUUID();
            UUID playerUuid = UUID.randomUUID();

            // Only the first byte of this non-empty snapshot is flipped later, so the payload must
            // hold at least one byte.
            byte[] originalSnapshot = "WORLDLINK_RELAY_TEST_SNAPSHOT".getBytes(StandardCharsets.UTF_8);

            WorldLinkTransferEnvelope unsignedEnvelope = WorldLinkTransferEnvelope.unsigned(
                    transferId,
                    playerUuid,
                    "RelayTestPlayer",
                    System.currentTimeMillis(),
                    "source_test",
                    "destination_test",
                    1,
                    originalSnapshot
            );

            // Every later check works on this signed envelope, so a failure in sign ends the test
            // in the catch block.
            WorldLinkTransferEnvelope signedEnvelope =
                    WorldLinkTransferAuthenticator.sign(unsignedEnvelope, TEST_SECRET);

            boolean correctSecretPassed =
                    WorldLinkTransferAuthenticator.verify(signedEnvelope, TEST_SECRET);

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Correct secret verification: {}",
                    correctSecretPassed ? "PASS" : "FAIL"
            );

            boolean wrongSecretRejected =
                    !WorldLinkTransferAuthenticator.verify(signedEnvelope, WRONG_SECRET);

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Wrong secret rejection: {}",
                    wrongSecretRejected ? "PASS" : "FAIL"
            );

            // XOR with 1 flips the lowest bit of the first payload byte. The tag is then reused
            // unchanged, so verify should reject the tampered envelope.
            byte[] tamperedSnapshot = signedEnvelope.getSnapshotPayload();
            tamperedSnapshot[0] ^= 0x01;

            // The tampered envelope is built through the full constructor, copying every field
            // from the signed one except the snapshot, so the payload is the only difference.
            WorldLinkTransferEnvelope tamperedEnvelope = new WorldLinkTransferEnvelope(
                    signedEnvelope.getEnvelopeFormatVersion(),
                    signedEnvelope.getTransferId(),
                    signedEnvelope.getPlayerUuid(),
                    signedEnvelope.getPlayerName(),
                    signedEnvelope.getCreatedAtMillis(),
                    signedEnvelope.getSourceId(),
                    signedEnvelope.getDestinationId(),
                    signedEnvelope.getStorageFormatVersion(),
                    tamperedSnapshot,
                    signedEnvelope.getAuthenticationTag()
            );

            boolean tamperedSnapshotRejected =
                    !WorldLinkTransferAuthenticator.verify(tamperedEnvelope, TEST_SECRET);

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Tampered snapshot rejection: {}",
                    tamperedSnapshotRejected ? "PASS" : "FAIL"
            );

            byte[] encodedEnvelope =
                    WorldLinkTransferEnvelopeCodec.encode(signedEnvelope);

            WorldLinkTransferEnvelope decodedEnvelope =
                    WorldLinkTransferEnvelopeCodec.decode(encodedEnvelope);

            // equals covers every field, while the separate Arrays.equals check below compares
            // just the payload bytes.
            boolean codecEqualityPassed =
                    signedEnvelope.equals(decodedEnvelope);

            // This checks that the tag still matches the decoded fields, showing that the codec
            // keeps every byte that authentication covers.
            boolean decodedAuthenticationPassed =
                    WorldLinkTransferAuthenticator.verify(decodedEnvelope, TEST_SECRET);

            boolean payloadEqualityPassed =
                    Arrays.equals(
                            signedEnvelope.getSnapshotPayload(),
                            decodedEnvelope.getSnapshotPayload()
                    );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Codec equality: {}",
                    codecEqualityPassed ? "PASS" : "FAIL"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Decoded authentication verification: {}",
                    decodedAuthenticationPassed ? "PASS" : "FAIL"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Snapshot payload equality: {}",
                    payloadEqualityPassed ? "PASS" : "FAIL"
            );

            // All six flags must be true. A single failed check makes the whole self test fail,
            // although every check is still run and logged.
            boolean overallPassed =
                    correctSecretPassed
                            && wrongSecretRejected
                            && tamperedSnapshotRejected
                            && codecEqualityPassed
                            && decodedAuthenticationPassed
                            && payloadEqualityPassed;

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT RELAY SELF TEST: {}",
                    overallPassed ? "PASS" : "FAIL"
            );
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return overallPassed;
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT RELAY SELF TEST threw an exception.",
                    throwable
            );

            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.info("[WorldLink] CLIENT RELAY SELF TEST: FAIL");
            WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

            return false;
        }
    }

    private WorldLinkTransferRelaySelfTest() {
    }
}
