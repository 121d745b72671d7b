/*
 * Checks the relay transfer envelope end to end. WorldLinkTransferAuthenticator signs an unsigned
 * envelope with a shared secret, and WorldLinkTransferEnvelopeCodec turns it into bytes and back.
 * verify accepts only the same secret over unchanged bytes. The codec test checks that a bad
 * magic, a truncated array and an extra trailing byte are each rejected with a distinct exception.
 */
package com.lanlevio.worldlink.player.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RelayEnvelopeTest {
    /**
     * At 34 characters this value passes the 32-byte minimum that sign enforces below.
     */
    private static final String SECRET = "relay-test-secret-0123456789abcdef";

    private static WorldLinkTransferEnvelope unsigned() {
        // Builds a fresh unsigned envelope with random ids and a 4-byte payload, so each test
        // signs its own copy.
        return WorldLinkTransferEnvelope.unsigned(UUID.randomUUID(), UUID.randomUUID(), "Player",
                System.currentTimeMillis(), "source_server", "beta", 1, new byte[] {1, 2, 3, 4});
    }

    @Test
    void envelopeVerifiesOnlyWithItsSecretAndUnchangedPayload() throws IOException {
        byte[] encoded = WorldLinkTransferEnvelopeCodec.encode(WorldLinkTransferAuthenticator.sign(unsigned(), SECRET));
        assertTrue(WorldLinkTransferAuthenticator.verify(WorldLinkTransferEnvelopeCodec.decode(encoded), SECRET));
        // Replacing '0' with '9' keeps the length, so the failure comes from the different key,
        // not from a too-short secret.
        assertFalse(WorldLinkTransferAuthenticator.verify(WorldLinkTransferEnvelopeCodec.decode(encoded),
                SECRET.replace('0', '9')));

        // The last payload byte sits before the 4-byte tag length and the 32-byte tag.
        byte[] tampered = encoded.clone();
        // XOR with 1 flips a single bit, and the array still decodes, so it is verify that must
        // catch the change.
        tampered[tampered.length - 37] ^= 1;
        assertFalse(WorldLinkTransferAuthenticator.verify(WorldLinkTransferEnvelopeCodec.decode(tampered), SECRET));

        // A secret under 32 bytes cannot sign, nor verify.
        assertThrows(IllegalArgumentException.class, () -> WorldLinkTransferAuthenticator.sign(unsigned(), "short"));
        // A short secret makes verify return false rather than throw, unlike sign.
        assertFalse(WorldLinkTransferAuthenticator.verify(WorldLinkTransferEnvelopeCodec.decode(encoded), "short"));
    }

    @Test
    void codecRefusesBadMagicTruncatedAndTrailingBytes() throws IOException {
        WorldLinkTransferEnvelope envelope = WorldLinkTransferAuthenticator.sign(unsigned(), SECRET);
        byte[] encoded = WorldLinkTransferEnvelopeCodec.encode(envelope);
        // Decoding the encoded bytes gives back an envelope equal to the signed one.
        assertEquals(envelope, WorldLinkTransferEnvelopeCodec.decode(encoded));

        byte[] badMagic = encoded.clone();
        // Flipping a bit of the first byte breaks the magic, and the message must name it.
        badMagic[0] ^= 1;
        assertTrue(assertThrows(IOException.class, () -> WorldLinkTransferEnvelopeCodec.decode(badMagic))
                .getMessage().contains("magic"));
        // One byte short runs out of input and raises EOFException; one byte extra raises an
        // IOException that mentions trailing.
        assertThrows(EOFException.class,
                () -> WorldLinkTransferEnvelopeCodec.decode(Arrays.copyOf(encoded, encoded.length - 1)));
        assertTrue(assertThrows(IOException.class,
                () -> WorldLinkTransferEnvelopeCodec.decode(Arrays.copyOf(encoded, encoded.length + 1)))
                .getMessage().contains("trailing"));
    }
}
