/*
 * Tests WorldLinkBrokerTransferStorage against two HTTP servers. TransferBroker keeps real state,
 * while CannedBroker returns one fixed reply so each broker status can be mapped to a read status.
 * The first test switches WorldLinkConfig to BROKER mode so WorldLinkTransferStorageManager builds
 * the broker storage. It stores, reads and consumes one transfer, and puts the four config values
 * back in finally. The other tests build the storage directly from a URL, secret and server id.
 */
package com.lanlevio.worldlink.player.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.PendingTransferReadResult;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage.PendingTransferReadStatus;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import standin.broker.TransferBroker;

class WorldLinkBrokerTransferStorageTest {
    /**
     * The broker and the storage must share this value; the third test uses a different one to get
     * refusals.
     */
    private static final String SECRET = "broker-test-secret";

    @Test
    void transferIsStoredReadAndConsumedThroughTheBroker() throws Exception {
        WorldLinkPlayerSnapshot snapshot = snapshotOf("brokerA");
        UUID player = snapshot.getPlayerUuid();
        UUID id = UUID.randomUUID();
        long createdAt = System.currentTimeMillis();
        // The four config values are saved before the try so the finally block can restore them
        // for later tests.
        String mode = WorldLinkConfig.TRANSFER_STORAGE_MODE.get();
        String url = WorldLinkConfig.BROKER_URL.get();
        String secret = WorldLinkConfig.BROKER_SECRET.get();
        String serverId = WorldLinkConfig.BROKER_SERVER_ID.get();
        // Port 0 lets the system pick a free port, which broker.port() reports for the URL.
        try (TransferBroker broker = TransferBroker.start(0, SECRET)) {
            WorldLinkConfig.TRANSFER_STORAGE_MODE.set("BROKER");
            WorldLinkConfig.BROKER_URL.set("http://127.0.0.1:" + broker.port() + "/");
            WorldLinkConfig.BROKER_SECRET.set(SECRET);
            WorldLinkConfig.BROKER_SERVER_ID.set("alpha_test");
            // Fetched after the config is set, so the manager sees BROKER mode and the new URL and
            // secret.
            WorldLinkTransferStorage storage = WorldLinkTransferStorageManager.getStorage();
            assertInstanceOf(WorldLinkBrokerTransferStorage.class, storage);

            assertTrue(storage.storePendingTransfer(id, snapshot, createdAt));
            // 409: a second store under the same id is refused and the first record stays.
            assertFalse(storage.storePendingTransfer(id, snapshot, createdAt + 1));
            assertTrue(storage.pendingTransferExists(id));
            // A random player UUID never matches the snapshot's owner, so the read is refused as
            // PLAYER_MISMATCH.
            assertEquals(PendingTransferReadStatus.PLAYER_MISMATCH,
                    storage.readPendingTransferForPlayerResult(id, UUID.randomUUID()).status());

            PendingTransferReadResult read = storage.readPendingTransferForPlayerResult(id, player);
            assertTrue(read.isSuccess(), read::toString);
            // The creation time, player name and snapshot content all come back as stored.
            assertEquals(createdAt, read.transfer().createdAtMillis());
            assertEquals("Player", read.transfer().playerName());
            assertTrue(snapshot.contentEquals(read.transfer().snapshot()));

            // Consuming works once: afterwards the transfer is gone, a read is NOT_FOUND, and a
            // second consume fails.
            assertTrue(storage.consumeTransfer(id));
            assertFalse(storage.pendingTransferExists(id));
            assertEquals(PendingTransferReadStatus.NOT_FOUND, storage.readPendingTransferResult(id).status());
            assertFalse(storage.consumeTransfer(id));
        } finally {
            WorldLinkConfig.TRANSFER_STORAGE_MODE.set(mode);
            WorldLinkConfig.BROKER_URL.set(url);
            WorldLinkConfig.BROKER_SECRET.set(secret);
            WorldLinkConfig.BROKER_SERVER_ID.set(serverId);
        }
    }

    @Test
    void brokerAnswersMapToReadStatuses() throws Exception {
        WorldLinkPlayerSnapshot snapshot = snapshotOf("brokerB");
        UUID id = UUID.randomUUID();
        // The headers are a mutable map because the test removes one later. It is concurrent
        // because the server's handler thread reads it while the test thread changes it.
        Map<String, String> headers = new ConcurrentHashMap<>(Map.of(
                "X-WorldLink-Transfer-Id", id.toString(),
                "X-WorldLink-Player-Uuid", snapshot.getPlayerUuid().toString(),
                "X-WorldLink-Created-At", Long.toString(System.currentTimeMillis()),
                "X-WorldLink-Storage-Format", "1"));
        // A 200 reply carrying these headers and a valid payload is the one case that reads as
        // success.
        CannedBroker canned = new CannedBroker(200, headers, payload(snapshot));
        try (canned) {
            WorldLinkBrokerTransferStorage storage = canned.storage(SECRET);
            assertTrue(storage.readPendingTransferResult(id).isSuccess());

            // The same 200 reply without Created-At is INVALID.
            headers.remove("X-WorldLink-Created-At");
            assertEquals(PendingTransferReadStatus.INVALID, storage.readPendingTransferResult(id).status());

            // status is volatile, so the handler thread sees each new code on the next request.
            canned.status = 410;
            // 410 maps to EXPIRED and 404 to NOT_FOUND.
            assertEquals(PendingTransferReadStatus.EXPIRED, storage.readPendingTransferResult(id).status());
            canned.status = 404;
            assertEquals(PendingTransferReadStatus.NOT_FOUND, storage.readPendingTransferResult(id).status());
        }
    }

    @Test
    void wrongOrUnsetSecretStoresNothing() throws Exception {
        WorldLinkPlayerSnapshot snapshot = snapshotOf("brokerC");
        UUID id = UUID.randomUUID();
        try (TransferBroker broker = TransferBroker.start(0, SECRET)) {
            // Both calls reach a real broker that rejects the secret, so neither counts as a
            // stored or missing transfer.
            WorldLinkBrokerTransferStorage wrong = new WorldLinkBrokerTransferStorage(
                    "http://127.0.0.1:" + broker.port(), "not-the-secret", "alpha_test");
            assertFalse(wrong.storePendingTransfer(id, snapshot, System.currentTimeMillis()));
            // 401 is not "missing": the read is INVALID, not NOT_FOUND.
            assertEquals(PendingTransferReadStatus.INVALID, wrong.readPendingTransferResult(id).status());
        }
        // The 201 reply would count as a successful store if a request were made.
        try (CannedBroker canned = new CannedBroker(201, Map.of(), new byte[0])) {
            assertFalse(canned.storage("CHANGE_ME").storePendingTransfer(id, snapshot, System.currentTimeMillis()));
            assertFalse(canned.storage(" ").storePendingTransfer(id, snapshot, System.currentTimeMillis()));
            // No request reached the server, so both the placeholder secret and the blank secret
            // were refused before any network call.
            assertEquals(0, canned.requests.get());
        }
    }

    private static WorldLinkPlayerSnapshot snapshotOf(String save) throws Exception {
        // Every call creates its own save, and the 5 diamonds and experience give the snapshot
        // some content.
        TestGame.run("save create " + save, "save open " + save, "item 0 minecraft:diamond 5", "xp 3 0.5");
        WorldLinkPlayerSnapshot snapshot = WorldLinkPlayerDataManager.capture(TestGame.console().serverPlayer());
        assertNotNull(snapshot);
        return snapshot;
    }

    /** The payload the mod sends and expects back: GZIP NBT of {Snapshot: ...}. */
    private static byte[] payload(WorldLinkPlayerSnapshot snapshot) throws IOException {
        // The snapshot tag goes under the key Snapshot and is written with NbtIo into a byte
        // array.
        CompoundTag root = new CompoundTag();
        root.m_128365_("Snapshot", snapshot.toTag());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.m_128947_(root, out);
        return out.toByteArray();
    }

    /** A loopback HTTP server that answers every request with the given status, headers and body. */
    private static final class CannedBroker implements AutoCloseable {
        /**
         * Counts every request the handler receives, so a test can show that none were made.
         */
        final AtomicInteger requests = new AtomicInteger();
        volatile int status;
        private final HttpServer server;

        CannedBroker(int status, Map<String, String> headers, byte[] body) throws IOException {
            this.status = status;
            // Binds to the loopback address on a port the system chooses, and storage() reads that
            // port back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                exchange.getRequestBody().readAllBytes();
                // The given headers are set on every reply, whatever the status.
                headers.forEach(exchange.getResponseHeaders()::set);
                // A body is sent only for status 200 with bytes to send; otherwise -1 tells
                // HttpExchange there is no body.
                boolean withBody = this.status == 200 && body.length > 0;
                exchange.sendResponseHeaders(this.status, withBody ? body.length : -1);
                if (withBody) {
                    exchange.getResponseBody().write(body);
                }
                // Closing the exchange ends the reply for each request.
                exchange.close();
            });
            server.start();
        }

        WorldLinkBrokerTransferStorage storage(String secret) {
            return new WorldLinkBrokerTransferStorage(
                    "http://127.0.0.1:" + server.getAddress().getPort(), secret, "alpha_test");
        }

        @Override
        public void close() {
            // Stops the server with no grace delay when the try-with-resources block ends.
            server.stop(0);
        }
    }
}
