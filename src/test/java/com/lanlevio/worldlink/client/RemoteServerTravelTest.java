/*
 * Tests travel between two dedicated servers that the console runs on localhost. tripFrom connects
 * to the source server, builds a portal, configures it for the other port, runs any extra setup
 * actions, walks in, and prints the player's state after 300 ticks. One test checks that the
 * source state arrives. The other turns item transfer off on the source and checks that neither
 * the state nor a claim or relay packet appears. Each test uses its own pair of ports and save
 * names, so the servers of one test never clash with the other's.
 */
package com.lanlevio.worldlink.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RemoteServerTravelTest {
    /** On the server at `from`, lights a portal, configures it to `port` on localhost, walks in. */
    private static List<String> tripFrom(String from, int port, String... before) {
        List<String> actions = new ArrayList<>(List.of("server connect " + from, "tick"));
        actions.addAll(List.of(PortalConfigScreenTest.LIT_PORTAL_AND_SCREEN));
        // Fields 6 and 7 take the address and port, the same fields the screen's remote checks
        // report on.
        actions.addAll(List.of("screen click Remote Server", "screen type 5 B", "screen type 6 localhost",
                "screen type 7 " + port, "screen click Save"));
        // The extra actions run after the portal is saved and before the walk, so they shape the
        // state the source captures.
        actions.addAll(List.of(before));
        actions.addAll(List.of(LocalTravelTest.WALK_IN));
        actions.addAll(List.of("tick 300", "show player"));
        return TestGame.run(actions.toArray(String[]::new));
    }

    @Test
    void playerArrivesOnTheOtherServerWithTheSourceState() {
        TestGame.run("server start localhost:25611 a1", "server start localhost:25612 b1");
        List<String> lines = tripFrom("localhost:25611", 25612, "item 0 minecraft:diamond 5", "xp 7 0.5");

        assertTrue(lines.contains("[player] Player on dedicated server localhost:25612 at 0.5 64.0 0.5"),
                lines::toString);
        assertTrue(lines.contains("[player] slot 0: 5 minecraft:diamond"), lines::toString);
        assertTrue(lines.contains("[player] xp level 7 progress 0.5 total 102"), lines::toString);
    }

    @Test
    void travelOnlyArrivalKeepsTheDestinationState() {
        // The toggle is sent through the source server's console, so it changes that server's
        // setting.
        TestGame.run("server start localhost:25621 a2", "server start localhost:25622 b2",
                "console localhost:25621 /worldlink transfer items off");
        try {
            List<String> lines = tripFrom("localhost:25621", 25622, "item 0 minecraft:diamond 5");

            assertTrue(lines.contains("[player] Player on dedicated server localhost:25622 at 0.5 64.0 0.5"),
                    lines::toString);
            // No slot 0 line on arrival means the diamonds stayed behind.
            assertTrue(lines.stream().noneMatch(line -> line.startsWith("[player] slot 0")), lines::toString);
            assertTrue(lines.stream().noneMatch(line -> line.contains("TransferClaimPacket")
                    || line.contains("RelaySubmitPacket")), lines::toString);
        } finally {
            // The source server keeps running in the shared game, so transfer is switched back on
            // even if an assertion fails.
            TestGame.run("console localhost:25621 /worldlink transfer items on");
        }
    }
}
