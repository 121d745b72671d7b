/*
 * Holds one pending CLIENT_RELAY envelope as raw bytes in client memory, shared by every caller
 * through static, synchronized methods. store replaces any earlier envelope, readers receive
 * copies, and clear zeroes the bytes before dropping them. The class does not check or apply the
 * envelope; it only keeps it until it is cleared.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;

import java.util.Arrays;

public final class WorldLinkClientRelayState {
    /**
     * Null means no envelope is held; store never leaves a zero-length array here.
     */
    private static byte[] pendingEncodedEnvelope = null;

    private WorldLinkClientRelayState() {
    }

    /**
     * Returns false and keeps any existing envelope when the input is null or empty; otherwise
     * overwrites the previous one without zeroing it.
     */
    public static synchronized boolean store(byte[] encodedEnvelope) {
        if (encodedEnvelope == null || encodedEnvelope.length == 0) {
            WorldLinkMod.LOGGER.error("[WorldLink] Refusing to store empty CLIENT_RELAY envelope.");
            return false;
        }

        // A private copy is kept, so later changes to the caller's array do not alter the stored
        // envelope.
        pendingEncodedEnvelope = encodedEnvelope.clone();

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT RELAY ENVELOPE STORED");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Encoded envelope bytes: {}",
                pendingEncodedEnvelope.length
        );
        WorldLinkMod.LOGGER.info("[WorldLink] Storage location: CLIENT MEMORY");
        WorldLinkMod.LOGGER.info("[WorldLink] Envelope has NOT been authenticated by the client.");
        WorldLinkMod.LOGGER.info("[WorldLink] Envelope has NOT been applied to player state.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return true;
    }

    public static synchronized boolean hasPendingEnvelope() {
        return pendingEncodedEnvelope != null && pendingEncodedEnvelope.length > 0;
    }

    public static synchronized int getPendingEnvelopeSize() {
        return pendingEncodedEnvelope == null ? 0 : pendingEncodedEnvelope.length;
    }

    /**
     * Returns a fresh copy on each call, so callers cannot modify the stored bytes through the
     * result.
     */
    public static synchronized byte[] getPendingEnvelope() {
        return pendingEncodedEnvelope == null ? null : pendingEncodedEnvelope.clone();
    }

    public static synchronized void clear() {
        if (pendingEncodedEnvelope == null) {
            return;
        }

        int previousSize = pendingEncodedEnvelope.length;
        // The old array is zero-filled before the reference is dropped, so copies of it obtained
        // earlier are not affected but the held buffer is wiped.
        Arrays.fill(pendingEncodedEnvelope, (byte) 0);
        pendingEncodedEnvelope = null;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT RELAY ENVELOPE CLEARED");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Previous envelope bytes: {}",
                previousSize
        );
        WorldLinkMod.LOGGER.info("[WorldLink] Client relay memory is now empty.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }
}
