/*
 * Tests the portal configuration screen. LIT_PORTAL_AND_SCREEN is the shared script, also used by
 * the travel and renderer tests, that builds a lit portal and opens the screen by using a portal
 * block with an empty hand. One test drives the screen to a valid local destination. It then
 * checks that the config packet is sent to the server and that the server and client copies of all
 * 20 portal blocks, and the registry file, hold the new settings. The other test checks that
 * invalid input is reported on the screen and no packet is sent.
 */
package com.lanlevio.worldlink.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity.DestinationMode;
import com.lanlevio.worldlink.client.screen.WorldLinkPortalConfigScreen;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class PortalConfigScreenTest {
    /** A lit 4x5 blackstone portal at x 1..4, y 65..69, z 0, then the config screen opened with an empty hand. */
    static final String[] LIT_PORTAL_AND_SCREEN = {
        "fill 0 64 0 5 70 0 minecraft:blackstone", "fill 1 65 0 4 69 0 minecraft:air",
        "hold minecraft:flint_and_steel", "use 1 64 0 up", "tick", "hold empty", "use 2 66 0 north"
    };

    @Test
    void savingTheScreenConfiguresEveryPortalBlockOnBothSidesAndTheRegistry() throws Exception {
        // cfg-dest is created but never opened; it only has to exist as a save to pick.
        TestGame.run("save create cfg-dest");
        // A folder under saves with no level.dat, which the worlds list must skip.
        Files.createDirectories(TestGame.gameDir().resolve("saves/cfg-not-a-world"));
        TestGame.run("save create cfg-home", "save open cfg-home");
        TestGame.run(LIT_PORTAL_AND_SCREEN);
        Minecraft minecraft = TestGame.console().minecraft();
        assertTrue(minecraft.f_91080_ instanceof WorldLinkPortalConfigScreen);

        // The detected-worlds button cycles through saves holding level.dat only.
        TestGame.run("screen click Local World", "screen click Worlds >");
        // Widget 3 is the save folder box, the same field the travel scripts type into with
        // "screen type 3".
        EditBox folder = (EditBox) minecraft.f_91080_.widgets().get(3);
        Set<String> seen = new HashSet<>();
        // The loop stops at the first repeated name, so seen holds one full cycle of the detected
        // worlds.
        while (seen.add(folder.m_94155_())) {
            TestGame.run("screen click Next >");
        }
        assertTrue(seen.contains("cfg-dest") && seen.contains("cfg-home"), seen::toString);
        assertFalse(seen.contains("cfg-not-a-world"), seen::toString);
        // Cycles on until cfg-dest is the selected folder.
        while (!folder.m_94155_().equals("cfg-dest")) {
            TestGame.run("screen click Next >");
        }

        // Setting slider 8 to 0 gives the hue 0 checked on every block below.
        List<String> lines = TestGame.run("screen type 0 Gate East", "screen slide 8 0", "screen click Save", "tick");
        assertTrue(lines.contains("[packet] WorldLinkPortalConfigPacket -> server"), lines::toString);
        // Saving closes the screen.
        assertNull(minecraft.f_91080_);

        // Both the server's overworld and the client's level must hold the new settings.
        for (Level level : List.of(minecraft.connection().server.overworld(), minecraft.f_91073_)) {
            List<WorldLinkPortalBlockEntity> portals = level.blockEntities().values().stream()
                    .map(WorldLinkPortalBlockEntity.class::cast).toList();
            // 20 is the 4x5 interior of the lit portal.
            assertEquals(20, portals.size());
            for (WorldLinkPortalBlockEntity portal : portals) {
                assertEquals("Gate East", portal.getPortalName());
                assertEquals(DestinationMode.LOCAL_WORLD, portal.getDestinationMode());
                assertEquals("cfg-dest", portal.getLocalSaveFolder());
                assertEquals(0.0F, portal.getPortalHue());
            }
        }
        // Saving also records the portal name and destination in the registry file under the game
        // directory.
        String registry = Files.readString(TestGame.gameDir().resolve("worldlink/portal_registry.json"));
        assertTrue(registry.contains("\"portalName\": \"Gate East\"")
                && registry.contains("\"destinationSaveFolder\": \"cfg-dest\""), registry);
    }

    @Test
    void screenShowsItsOwnChecksAndSendsNothing() {
        TestGame.run("save create cfg-checks", "save open cfg-checks");
        TestGame.run(LIT_PORTAL_AND_SCREEN);

        // The folder name is deliberately misspelled, so the local-world check fails.
        List<String> lines = new ArrayList<>(TestGame.run("screen click Local World", "screen type 3 cfg-chekcs",
                "screen click Save", "screen"));
        assertTrue(lines.contains("[screen]   text: Local world not found: cfg-chekcs"), lines::toString);
        // Remote mode with no address fails its own check.
        lines.addAll(TestGame.run("screen click Remote Server", "screen click Save", "screen"));
        assertTrue(lines.contains("[screen]   text: Enter the remote server address."), lines::toString);
        // Port 70000 is above 65535.
        lines.addAll(TestGame.run("screen type 6 play.example.org", "screen type 7 70000", "screen click Save",
                "screen", "tick"));
        assertTrue(lines.contains("[screen]   text: Server port must be between 1 and 65535."), lines::toString);

        // None of the three failures sends any packet, and the screen stays open.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[packet]")), lines::toString);
        assertTrue(TestGame.console().minecraft().f_91080_ instanceof WorldLinkPortalConfigScreen);
        // Cancel closes the screen so the shared game is not left with it open for the next test.
        TestGame.run("screen click Cancel");
    }
}
