/*
 * Stores, reads, checks and consumes pending player transfers through HTTP calls to a broker: a
 * PUT to the transfer path writes the serialized snapshot, a GET reads it back, a HEAD tests
 * whether it is present, and a POST to its consume path marks it consumed. Each transfer operation
 * first runs isConfigurationValid and, when the URL, secret or server ID is unusable, returns
 * false or an INVALID result without any network call. All requests share one HttpClient and the
 * base headers from baseRequest. Transfer metadata travels in headers and is cross-checked by
 * decodeBrokerTransfer before a snapshot is accepted; network and decoding failures are logged and
 * returned as false or a failure status.
 */
package com.lanlevio.worldlink.player.transfer;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.PendingTransferReadResult;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.PendingTransferReadStatus;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.StoredTransfer;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Transfer storage that keeps pending player transfers on a remote WorldLink broker over HTTP.
 *
 * <p>Snapshots are sent as compressed NBT; transfer ID, player UUID, player name, creation time and
 * storage format travel as request/response headers.</p>
 */
public final class WorldLinkBrokerTransferStorage implements WorldLinkTransferStorage {
    /**
     * Sent as the storage-format header on every store; decodeBrokerTransfer rejects any read
     * whose header differs, so a broker answering with format 2 yields INVALID.
     */
    private static final int STORAGE_FORMAT_VERSION = 1;
    private static final String API_PREFIX = "/api/v1/transfers/";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_SERVER_ID = "X-WorldLink-Server-Id";
    private static final String HEADER_TRANSFER_ID = "X-WorldLink-Transfer-Id";
    private static final String HEADER_PLAYER_UUID = "X-WorldLink-Player-Uuid";
    private static final String HEADER_PLAYER_NAME = "X-WorldLink-Player-Name";
    private static final String HEADER_CREATED_AT = "X-WorldLink-Created-At";
    private static final String HEADER_STORAGE_FORMAT = "X-WorldLink-Storage-Format";
    /**
     * The connect timeout is set once on the shared HttpClient, while REQUEST_TIMEOUT is applied
     * to each request in baseRequest.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Held trimmed and with every trailing slash removed, so appending API_PREFIX gives exactly
     * one slash between the base and the API path.
     */
    private final String brokerUrl;
    /**
     * Never null after construction; sent as a Bearer token on every request, and a blank value or
     * the literal "CHANGE_ME" makes isConfigurationValid refuse every operation.
     */
    private final String brokerSecret;
    private final String serverId;
    private final HttpClient httpClient;

    /**
     * Null arguments become empty strings so later isBlank checks need no null handling; nothing
     * is validated here, so a bad configuration only shows up, as a logged error, when an
     * operation is attempted.
     */
    public WorldLinkBrokerTransferStorage(String brokerUrl, String brokerSecret, String serverId) {
        this.brokerUrl = normalizeBrokerUrl(brokerUrl);
        this.brokerSecret = brokerSecret == null ? "" : brokerSecret.trim();
        this.serverId = serverId == null ? "" : serverId.trim();
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    /**
     * Returns true only when the broker answers 201 or 204; argument, configuration,
     * serialization, request-building and network failures all log and return false.
     */
    @Override
    public boolean storePendingTransfer(UUID transferId,
                                        WorldLinkPlayerSnapshot snapshot,
                                        long createdAtMillis) {
        if (transferId == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot store broker transfer: transfer ID is null.");
            return false;
        }

        if (snapshot == null || snapshot.getPlayerUuid() == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot store broker transfer {} because snapshot/player UUID is invalid.",
                    transferId
            );
            return false;
        }

        // Runs after the argument checks, so a null transfer ID or snapshot logs its own error
        // rather than a configuration error.
        if (!isConfigurationValid()) {
            return false;
        }

        final byte[] payload;
        try {
            payload = serializeSnapshot(snapshot);
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed serializing broker transfer {}.",
                    transferId,
                    exception
            );
            return false;
        }

        // Building the request can throw, for example URI.create on a malformed brokerUrl or an
        // invalid header value, so any Throwable here is turned into a logged false. The player
        // name is URL-encoded so spaces and non-ASCII characters survive as a header value;
        // decodeHeaderValue reverses this on read.
        final HttpRequest request;
        try {
            request = baseRequest(transferUri(transferId))
                    .header(HEADER_TRANSFER_ID, transferId.toString())
                    .header(HEADER_PLAYER_UUID, snapshot.getPlayerUuid().toString())
                    .header(HEADER_PLAYER_NAME, encodeHeaderValue(snapshot.getPlayerName()))
                    .header(HEADER_CREATED_AT, Long.toString(createdAtMillis))
                    .header(HEADER_STORAGE_FORMAT, Integer.toString(STORAGE_FORMAT_VERSION))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(payload))
                    .build();
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed building broker storage request for transfer {}.",
                    transferId,
                    throwable
            );
            return false;
        }

        try {
            final HttpResponse<Void> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.discarding()
            );

            // 201 and 204 are the only success codes; a 200 from the broker is treated as an
            // unexpected status and returns false.
            if (response.statusCode() == 201 || response.statusCode() == 204) {
                WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
                WorldLinkMod.LOGGER.info("[WorldLink] BROKER PLAYER TRANSFER WRITTEN");
                WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", transferId);
                WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", snapshot.getPlayerUuid());
                WorldLinkMod.LOGGER.info("[WorldLink] Broker: {}", brokerUrl);
                WorldLinkMod.LOGGER.info("[WorldLink] Payload size: {} bytes", payload.length);
                WorldLinkMod.LOGGER.info("[WorldLink] Broker storage status: PASS");
                WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
                return true;
            }

            // 409 is reported separately: the broker already holds this transfer ID and the
            // existing entry is left as it was.
            if (response.statusCode() == 409) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Broker refused to overwrite existing transfer {}.",
                        transferId
                );
                return false;
            }

            logUnexpectedResponse("store", transferId, response.statusCode());
            return false;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag cleared by the exception, so code further up the calling
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer store interrupted for {}.",
                    transferId,
                    exception
            );
            return false;
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not contact WorldLink broker while storing transfer {}.",
                    transferId,
                    exception
            );
            return false;
        }
    }

    /**
     * Maps broker statuses to read results: 404 gives NOT_FOUND, 410 gives EXPIRED, any other
     * non-200 gives INVALID, and only a 200 body reaches decodeBrokerTransfer; a null transfer ID
     * returns INVALID without logging.
     */
    @Override
    public PendingTransferReadResult readPendingTransferResult(UUID transferId) {
        if (transferId == null) {
            return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
        }

        if (!isConfigurationValid()) {
            return invalidRead();
        }

        try {
            final HttpRequest request = baseRequest(transferUri(transferId))
                    .GET()
                    .build();

            final HttpResponse<byte[]> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofByteArray()
            );

            final int statusCode = response.statusCode();
            if (statusCode == 404) {
                return PendingTransferReadResult.failure(PendingTransferReadStatus.NOT_FOUND);
            }

            if (statusCode == 410) {
                return PendingTransferReadResult.failure(PendingTransferReadStatus.EXPIRED);
            }

            if (statusCode != 200) {
                logUnexpectedResponse("read", transferId, statusCode);
                return invalidRead();
            }

            return decodeBrokerTransfer(transferId, response);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer read interrupted for {}.",
                    transferId,
                    exception
            );
            return invalidRead();
        } catch (IOException | IllegalArgumentException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not contact WorldLink broker while reading transfer {}.",
                    transferId,
                    exception
            );
            return invalidRead();
        }
    }

    /**
     * Adds an owner check on top of readPendingTransferResult: a null claimant is INVALID before
     * any request, failed reads are passed through unchanged, and a successful read whose owner
     * UUID differs becomes PLAYER_MISMATCH.
     */
    @Override
    public PendingTransferReadResult readPendingTransferForPlayerResult(UUID transferId,
                                                                        UUID claimingPlayerUuid) {
        if (claimingPlayerUuid == null) {
            return invalidRead();
        }

        final PendingTransferReadResult readResult = readPendingTransferResult(transferId);
        if (!readResult.isSuccess()) {
            return readResult;
        }

        final StoredTransfer storedTransfer = readResult.transfer();
        // A success result without a transfer is treated as INVALID rather than dereferenced.
        if (storedTransfer == null) {
            return invalidRead();
        }

        // Compares against the header UUID, which decodeBrokerTransfer has already matched to the
        // snapshot's own UUID.
        if (!claimingPlayerUuid.equals(storedTransfer.playerUuid())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer {} rejected: claiming player UUID {} does not match transfer owner {}.",
                    transferId,
                    claimingPlayerUuid,
                    storedTransfer.playerUuid()
            );
            return PendingTransferReadResult.failure(PendingTransferReadStatus.PLAYER_MISMATCH);
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Broker transfer {} owner verification: PASS",
                transferId
        );
        return PendingTransferReadResult.success(storedTransfer);
    }

    /**
     * Only a 200 answer to HEAD counts as present; any other status, including 410, and any
     * network error or interruption all return false, so false does not tell an absent transfer
     * from an unreachable broker.
     */
    @Override
    public boolean pendingTransferExists(UUID transferId) {
        if (transferId == null || !isConfigurationValid()) {
            return false;
        }

        try {
            final HttpRequest request = baseRequest(transferUri(transferId))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();

            final HttpResponse<Void> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.discarding()
            );

            return response.statusCode() == 200;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | IllegalArgumentException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not contact WorldLink broker while checking transfer {}.",
                    transferId,
                    exception
            );
            return false;
        }
    }

    /**
     * Sends an empty POST to the transfer's consume path; 200 or 204 returns true, and every other
     * outcome returns false.
     */
    @Override
    public boolean consumeTransfer(UUID transferId) {
        if (transferId == null || !isConfigurationValid()) {
            return false;
        }

        try {
            final HttpRequest request = baseRequest(consumeUri(transferId))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();

            final HttpResponse<Void> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.discarding()
            );

            if (response.statusCode() == 200 || response.statusCode() == 204) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Broker transfer archived as consumed: {}",
                        transferId
                );
                return true;
            }

            logUnexpectedResponse("consume", transferId, response.statusCode());
            return false;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | IllegalArgumentException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not contact WorldLink broker while consuming transfer {}.",
                    transferId,
                    exception
            );
            return false;
        }
    }

    /**
     * Checks run in a fixed order: all four required headers present and parseable, returned ID
     * equal to the requested one, format equal to STORAGE_FORMAT_VERSION, not expired, body
     * decodable, and snapshot UUID equal to the header UUID; the first failure decides the result.
     * The player-name header is optional and becomes "" when absent or undecodable.
     */
    private PendingTransferReadResult decodeBrokerTransfer(UUID requestedTransferId,
                                                           HttpResponse<byte[]> response) {
        final UUID storedTransferId = parseUuidHeader(response, HEADER_TRANSFER_ID);
        final UUID playerUuid = parseUuidHeader(response, HEADER_PLAYER_UUID);
        final Long createdAtMillis = parseLongHeader(response, HEADER_CREATED_AT);
        final Integer storageFormatVersion = parseIntegerHeader(response, HEADER_STORAGE_FORMAT);
        final String encodedPlayerName = header(response, HEADER_PLAYER_NAME);

        if (storedTransferId == null
                || playerUuid == null
                || createdAtMillis == null
                || storageFormatVersion == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer {} contained incomplete or invalid metadata.",
                    requestedTransferId
            );
            return invalidRead();
        }

        if (!requestedTransferId.equals(storedTransferId)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer ID mismatch. Requested={}, returned={}",
                    requestedTransferId,
                    storedTransferId
            );
            return invalidRead();
        }

        if (storageFormatVersion != STORAGE_FORMAT_VERSION) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer {} has unsupported storage format {}.",
                    requestedTransferId,
                    storageFormatVersion
            );
            return invalidRead();
        }

        // Expiry is judged locally from the creation-time header, so a broker that still answers
        // 200 for an old transfer yields EXPIRED; this runs before deserialization, so an expired
        // payload is never parsed.
        if (WorldLinkPersistentTransferStorage.isExpired(createdAtMillis)) {
            return PendingTransferReadResult.failure(PendingTransferReadStatus.EXPIRED);
        }

        final WorldLinkPlayerSnapshot snapshot;
        try {
            snapshot = deserializeSnapshot(response.body());
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed decoding broker snapshot for transfer {}.",
                    requestedTransferId,
                    exception
            );
            return invalidRead();
        }

        // Rejects a body whose snapshot belongs to a different player than the header says,
        // because later owner checks trust the header UUID; an empty body also lands here, since
        // deserializeSnapshot returns null for it.
        if (snapshot == null
                || snapshot.getPlayerUuid() == null
                || !playerUuid.equals(snapshot.getPlayerUuid())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Broker transfer {} contained invalid or mismatched snapshot identity.",
                    requestedTransferId
            );
            return invalidRead();
        }

        final String playerName = decodeHeaderValue(encodedPlayerName);
        final StoredTransfer storedTransfer = new StoredTransfer(
                storedTransferId,
                playerUuid,
                playerName,
                createdAtMillis,
                storageFormatVersion,
                snapshot,
                null
        );

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] BROKER PLAYER TRANSFER READ");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", storedTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Player UUID: {}", playerUuid);
        WorldLinkMod.LOGGER.info("[WorldLink] Storage format: {}", storageFormatVersion);
        WorldLinkMod.LOGGER.info("[WorldLink] Broker read status: PASS");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return PendingTransferReadResult.success(storedTransfer);
    }

    /**
     * Places the snapshot's tag under the key "Snapshot" in a new root tag and writes that root
     * with NbtIo into an in-memory buffer; deserializeSnapshot reads back the same layout.
     */
    private static byte[] serializeSnapshot(WorldLinkPlayerSnapshot snapshot) throws IOException {
        final CompoundTag rootTag = new CompoundTag();
        rootTag.m_128365_("Snapshot", snapshot.toTag());

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            NbtIo.m_128947_(rootTag, outputStream);
            return outputStream.toByteArray();
        }
    }

    /**
     * A null or empty body, or a null root tag, yields null instead of an exception, which
     * decodeBrokerTransfer then reports as invalid snapshot identity.
     */
    private static WorldLinkPlayerSnapshot deserializeSnapshot(byte[] payload) throws IOException {
        if (payload == null || payload.length == 0) {
            return null;
        }

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(payload)) {
            final CompoundTag rootTag = NbtIo.m_128939_(inputStream);
            if (rootTag == null) {
                return null;
            }

            final CompoundTag snapshotTag = rootTag.m_128469_("Snapshot");
            return WorldLinkPlayerSnapshot.fromTag(snapshotTag);
        }
    }

    /**
     * Every request carries the Bearer secret, the server ID, an octet-stream content type and the
     * 10-second timeout, including GET, HEAD and the empty consume POST; callers add the method
     * and any extra headers.
     */
    private HttpRequest.Builder baseRequest(URI uri) {
        return HttpRequest.newBuilder()
                .uri(uri)
                .timeout(REQUEST_TIMEOUT)
                .header(HEADER_AUTHORIZATION, "Bearer " + brokerSecret)
                .header(HEADER_SERVER_ID, serverId)
                .header("Content-Type", "application/octet-stream");
    }

    /**
     * Checks the URL, then the secret, then the server ID, and logs only the first problem found;
     * since every operation calls it, a bad configuration is logged again on each attempt.
     */
    private boolean isConfigurationValid() {
        if (brokerUrl.isBlank()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] BROKER storage cannot be used because brokerUrl is blank."
            );
            return false;
        }

        if (brokerSecret.isBlank() || brokerSecret.equals("CHANGE_ME")) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] BROKER storage cannot be used because brokerSecret is blank or still CHANGE_ME."
            );
            return false;
        }

        if (serverId.isBlank()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] BROKER storage cannot be used because brokerServerId is blank."
            );
            return false;
        }

        return true;
    }

    /**
     * For a base B this yields B/api/v1/transfers/ followed by the UUID in its standard hyphenated
     * text form.
     */
    private URI transferUri(UUID transferId) {
        return URI.create(brokerUrl + API_PREFIX + transferId);
    }

    private URI consumeUri(UUID transferId) {
        return URI.create(brokerUrl + API_PREFIX + transferId + "/consume");
    }

    /**
     * The loop strips repeated trailing slashes, so a value ending in "//" loses both, and a value
     * of only slashes such as "///" becomes "", which isConfigurationValid then reports as blank.
     */
    private static String normalizeBrokerUrl(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * A missing header comes back as "", so the parse helpers treat absent and empty headers the
     * same way.
     */
    private static String header(HttpResponse<?> response, String name) {
        return response.headers().firstValue(name).orElse("");
    }

    /**
     * Trims before parsing; blank or malformed values give null, which decodeBrokerTransfer treats
     * as missing metadata.
     */
    private static UUID parseUuidHeader(HttpResponse<?> response, String name) {
        final String value = header(response, name);
        if (value.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Unlike parseUuidHeader this does not trim, so " 123" fails to parse and gives null, as does
     * the "" returned for a missing header.
     */
    private static Long parseLongHeader(HttpResponse<?> response, String name) {
        final String value = header(response, name);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static Integer parseIntegerHeader(HttpResponse<?> response, String name) {
        final String value = header(response, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Uses form encoding, so a space becomes "+" (for example "Steve Two" is sent as "Steve+Two"),
     * and a null name is sent as "".
     */
    private static String encodeHeaderValue(String value) {
        return URLEncoder.encode(
                value == null ? "" : value,
                StandardCharsets.UTF_8
        );
    }

    /**
     * URLDecoder turns "+" back into a space; a malformed percent escape throws
     * IllegalArgumentException, which is mapped to "" so a bad name never fails the read.
     */
    private static String decodeHeaderValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    private static PendingTransferReadResult invalidRead() {
        return PendingTransferReadResult.failure(PendingTransferReadStatus.INVALID);
    }

    private static void logUnexpectedResponse(String operation, UUID transferId, int statusCode) {
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Broker {} operation failed for transfer {} with HTTP status {}.",
                operation,
                transferId,
                statusCode
        );
    }
}
