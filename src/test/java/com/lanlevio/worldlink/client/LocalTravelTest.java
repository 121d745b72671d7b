/*
 * End-to-end tests of travelling through a portal to another local save, run on the shared test
 * game or, for crash recovery, in separate console processes. walkIntoPortal builds the whole
 * action script: a destination save with its own state, then a source save with a configured
 * portal and a known player state, then the walk-in. Tests then check the player's state on
 * arrival, the packet lines printed, and the .dat files left in the pending and consumed transfer
 * folders. Config values a test changes are put back in finally blocks because the game and its
 * config are shared by all tests.
 */
package com.lanlevio.worldlink.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.player.transfer.WorldLinkRealTransferRelayDiagnostic;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalTravelTest {
    /** What `show player` prints for the state {@link #walkIntoPortal} gives the player at the source. */
    private static final List<String> SOURCE_STATE = List.of("[player] slot 0: 5 minecraft:diamond",
            "[player] slot 8: 3 minecraft:bread", "[player] slot 38: 1 minecraft:iron_chestplate",
            "[player] slot 40: 1 minecraft:shield", "[player] ender 3: 2 minecraft:emerald",
            "[player] xp level 7 progress 0.5 total 102", "[player] health 15.0 absorption 0.0",
            "[player] food 12 saturation 3.0");
    /**
     * The destination save's own item; seeing it on arrival means the destination's state was kept
     * instead of the source's.
     */
    private static final String DESTINATION_STATE = "[player] slot 5: 9 minecraft:stick";
    /**
     * Printed when the destination claims a stored transfer; the relay path and the travel-only
     * path must not print it.
     */
    private static final String CLAIM = "[packet] WorldLinkTransferClaimPacket -> server";

    /**
     * Once the world is stable the player walks into the portal of {@link PortalConfigScreenTest#LIT_PORTAL_AND_SCREEN}.
     * The walk goes in and out first: travel arms only once the player is seen outside a portal, and out of the
     * portal of an earlier arrival in this game.
     */
    static final String[] WALK_IN = {"tick 40", "move 2.5 65 0.5", "tick", "move 2.5 65 3", "tick 5",
        "move 2.5 65 3", "tick", "move 2.5 65 0.5"};

    /**
     * Save {@code to} where the player holds sticks, then save {@code from} with a lit portal configured to
     * {@code to} (left unconfigured when {@code to} is null) and the player's own state, then {@link #WALK_IN}.
     * {@code then} follows.
     */
    static String[] walkIntoPortal(String from, String to, String... then) {
        List<String> actions = new ArrayList<>();
        // With no destination, no destination save is made and the screen is cancelled, so the
        // portal stays unconfigured.
        if (to != null) {
            // The destination is disconnected so the source save can be opened next.
            actions.addAll(List.of("save create " + to, "save open " + to, "item 5 minecraft:stick 9", "disconnect"));
        }
        actions.addAll(List.of("save create " + from, "save open " + from));
        actions.addAll(List.of(PortalConfigScreenTest.LIT_PORTAL_AND_SCREEN));
        // Screen field 0 takes the portal name and field 3 the save folder, the same indexes
        // PortalConfigScreenTest types into.
        actions.addAll(to == null ? List.of("screen click Cancel") : List.of("screen click Local World",
                "screen type 0 Gate", "screen type 3 " + to, "screen click Save"));
        // The state is set after the portal is configured and before the walk, so it is what the
        // source captures. The speed effect is not in SOURCE_STATE and is checked on its own.
        actions.addAll(List.of("item 0 minecraft:diamond 5", "item 8 minecraft:bread 3",
                "item 38 minecraft:iron_chestplate", "item 40 minecraft:shield", "ender 3 minecraft:emerald 2",
                "xp 7 0.5", "health 15", "food 12 3", "effect speed 60 1"));
        actions.addAll(List.of(WALK_IN));
        actions.addAll(List.of(then));
        return actions.toArray(String[]::new);
    }

    @Test
    void tripCarriesThePlayersDataThroughTheClientRelay(@TempDir Path transfers) throws Exception {
        // With the envelope held, the local trip is the relay trip, signed and verified with the
        // relaySecret setting.
        List<String> lines;
        try {
            // Both ends of the trip run in this one game, so the single relaySecret setting both
            // signs and verifies the envelope.
            WorldLinkConfig.RELAY_SECRET.set("relay-secret-of-this-network-0123456789");
            // tick 400 gives the countdown and the trip time to finish before the player's state
            // is printed.
            lines = runWithTransfersIn(transfers, walkIntoPortal("trip-a", "trip-b", "tick 400", "show player"));
        } finally {
            // The setting is put back to the diagnostic secret so later tests run with it.
            WorldLinkConfig.RELAY_SECRET.set(WorldLinkRealTransferRelayDiagnostic.DIAGNOSTIC_SECRET);
        }

        assertTrue(lines.contains("[player] Player on integrated server for save trip-b at 0.5 64.0 0.5"),
                lines::toString);
        assertTrue(lines.containsAll(SOURCE_STATE), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[player] effect minecraft:speed amplifier 1")));
        // The destination's sticks are gone, so the source state replaced the destination's own.
        assertFalse(lines.contains(DESTINATION_STATE));

        assertTrue(lines.contains("[packet] WorldLinkRelaySubmitPacket -> server"), lines::toString);
        assertTrue(lines.contains("[packet] WorldLinkRelayRestoreSucceededPacket -> client"));
        // No claim packet: the relay restores from the client's envelope instead of claiming the
        // stored file.
        assertFalse(lines.contains(CLAIM));
        assertFalse(WorldLinkClientRelayState.hasPendingEnvelope());
        assertNull(WorldLinkClientPortalActions.getCurrentTransferId());
        // The trip leaves no recovery file behind in the game directory.
        assertFalse(Files.exists(TestGame.gameDir().resolve("worldlink/pending_transfer.properties")));
        // The relay leaves the durable record pending.
        assertEquals(1, transferFiles(transfers.resolve("pending")));
        assertEquals(0, transferFiles(transfers.resolve("consumed")));
    }

    @Test
    void travelOnlyStoresNothingAndArrivesWithTheDestinationsOwnState(@TempDir Path transfers) throws Exception {
        List<String> lines;
        try {
            lines = runWithTransfersIn(transfers, walkIntoPortal("bare-a", "bare-b",
                    "op 2", "/worldlink transfer items off", "tick 400", "show player", "op 0"));
        } finally {
            // The toggle changes the shared config, so transfer is switched back on even if the
            // run throws.
            WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.set(true);
        }

        assertTrue(lines.contains("[player] Player on integrated server for save bare-b at 0.5 64.0 0.5"),
                lines::toString);
        assertTrue(lines.contains(DESTINATION_STATE), lines::toString);
        // SOURCE_STATE.get(0) is the diamond slot; its absence shows nothing from the source was
        // restored.
        assertFalse(lines.contains(SOURCE_STATE.get(0)));
        // With item transfer off, not even a pending record is written.
        assertEquals(0, transferFiles(transfers.resolve("pending")));
    }

    @Test
    void unconfiguredPortalEndsItsCountdownInAMessage() {
        // tick 110 gives the countdown time to run out on the unconfigured portal.
        List<String> lines = TestGame.run(walkIntoPortal("unconfigured", null, "tick 110", "show player"));

        assertTrue(lines.contains("[actionbar] §e[WorldLink] This portal has not been configured yet."),
                lines::toString);
        // The unconfigured portal never starts a trip, so no prepare packet is sent.
        assertFalse(lines.contains("[packet] WorldLinkTravelPreparePacket -> server"));
        // The player is still where WALK_IN left them, inside the portal at 2.5 65 0.5.
        assertTrue(lines.contains("[player] Player on integrated server for save unconfigured at 2.5 65.0 0.5"));
    }

    @Test
    void tripCutByACrashAfterThePreparedAckIsClaimedOnTheNextStart(@TempDir Path gameDir) throws Exception {
        // The first process crashes partway through the trip. It must leave a recovery file and
        // exactly one pending record in the game directory's transfers folder.
        String crashed = runConsole(gameDir, walkIntoPortal("alpha", "beta", "tick 102", "crash"));
        Path recoveryFile = gameDir.resolve("worldlink/pending_transfer.properties");
        assertTrue(Files.isRegularFile(recoveryFile), crashed);
        assertEquals(1, transferFiles(gameDir.resolve("transfers/pending")), crashed);

        // A second process in the same game directory opens the destination directly; the recovery
        // file must lead it to claim the stored transfer.
        String resumed = runConsole(gameDir, "save open beta", "tick 100", "show player", "quit");

        assertTrue(resumed.contains(CLAIM), resumed);
        assertTrue(SOURCE_STATE.stream().allMatch(resumed::contains), resumed);
        assertFalse(resumed.contains(DESTINATION_STATE));
        // The claim moves the record from pending to consumed and deletes the recovery file.
        assertEquals(0, transferFiles(gameDir.resolve("transfers/pending")));
        assertEquals(1, transferFiles(gameDir.resolve("transfers/consumed")));
        assertFalse(Files.exists(recoveryFile));
    }

    @Test
    void recoveryFileWithABadEntryIsIgnoredAtTheNextStart(@TempDir Path root) throws Exception {
        // A well-formed transfer id line, shared by every case except the one whose id is the
        // fault.
        String id = "transferId=8d3c6a3e-4f1b-4c8e-9a37-0e6f2b1c5d44\n";
        // Each key is a recovery file's content and its value is the message the console must log
        // on rejecting it. For example, port 70000 is outside the valid range.
        Map<String, String> rejections = Map.of(
                "transferId=not-a-uuid\nmode=LOCAL_WORLD\nsaveFolder=rc\n", "contains an invalid transfer UUID",
                id + "mode=ELSEWHERE\nsaveFolder=rc\n", "contains an invalid destination mode: ELSEWHERE",
                id + "mode=LOCAL_WORLD\n", "LOCAL_WORLD recovery file contains no save folder",
                id + "mode=REMOTE_SERVER\naddress=play.example.org\nport=70000\n",
                "REMOTE_SERVER recovery file contains an invalid destination");
        int run = 0;
        for (Map.Entry<String, String> rejection : rejections.entrySet()) {
            // Each case gets its own game directory, so one rejected file cannot affect the next
            // case, whatever order the map iterates in.
            Path gameDir = Files.createDirectories(root.resolve("game" + run++));
            Files.createDirectories(gameDir.resolve("worldlink"));
            Files.writeString(gameDir.resolve("worldlink/pending_transfer.properties"), rejection.getKey());

            String output = runConsole(gameDir, "save create rc", "save open rc", "tick 45", "quit");

            assertTrue(output.contains(rejection.getValue()), output);
            // A rejected file must neither be loaded nor lead to a claim.
            assertFalse(output.contains("TRANSFER RECOVERY LOADED"), output);
            assertFalse(output.contains(CLAIM), output);
        }
    }

    private static List<String> runWithTransfersIn(Path transfers, String... actions) {
        // Starting the game first loads the config file, so the value read next is the configured
        // one and not a default.
        TestGame.console();
        String configured = WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.get();
        WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(transfers.toString());
        try {
            return TestGame.run(actions);
        } finally {
            // Restored in finally, so a failing run does not leave later tests writing into this
            // test's temp folder.
            WorldLinkConfig.TRANSFER_STORAGE_DIRECTORY.set(configured);
        }
    }

    /** Starts the console as its own process in {@code gameDir}, transfer folder inside, and returns its output. */
    private static String runConsole(Path gameDir, String... actions) throws IOException, InterruptedException {
        // A minimal config is written only when none exists. Its relative transfers folder then
        // resolves inside gameDir, the process's working directory. The second run in the crash
        // test reuses the same file.
        Path config = gameDir.resolve("config/worldlink-common.toml");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.writeString(config,
                    "[WorldLink]\n\t[WorldLink.PlayerTransfer]\n\t\ttransferStorageDirectory = \"transfers\"\n");
        }
        Path log = gameDir.resolve("console.log");
        // The child runs the console's main class with this JVM's java binary and class path, with
        // output and errors sent to one log file.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Console")
                .directory(gameDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Closing the stream after all actions are written ends the process's input.
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", actions) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // After 60 seconds the process is killed; the assertion below then fails with the log as
        // its message.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly().waitFor();
        }
        String output = Files.readString(log);
        assertTrue(ended, output);
        return output;
    }

    private static long transferFiles(Path directory) throws IOException {
        // A missing folder counts as zero records, since the folders may not exist when nothing
        // was stored.
        if (!Files.isDirectory(directory)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Only .dat files count as transfer records.
            return files.filter(file -> file.toString().endsWith(".dat")).count();
        }
    }
}
