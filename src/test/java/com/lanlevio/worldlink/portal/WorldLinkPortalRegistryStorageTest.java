/*
 * Checks what WorldLinkPortalRegistryStorage writes to worldlink/portal_registry.json in the game
 * directory. Lighting a frame adds one endpoint for the save, configuring a destination through
 * any portal block updates it, and breaking a portal block removes it. A file with an unknown
 * version or broken JSON is neither overwritten nor replaced when a save is attempted. Assertions
 * read the file itself, so they see what was persisted rather than in-memory state. The second
 * test puts the file's earlier content back in a finally block because the file is shared across
 * tests.
 */
package com.lanlevio.worldlink.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class WorldLinkPortalRegistryStorageTest {
    /** The endpoints the registry file lists for one save folder. */
    private static List<JsonObject> endpoints(String saveFolder) throws Exception {
        // Rereads the file on each call, so every assertion reflects the latest save; entries for
        // other save folders are dropped so leftovers from other saves do not change the counts.
        String json = Files.readString(TestGame.gameDir().resolve("worldlink/portal_registry.json"));
        return StreamSupport.stream(JsonParser.parseString(json).getAsJsonObject()
                        .getAsJsonArray("endpoints").spliterator(), false)
                .map(element -> element.getAsJsonObject())
                .filter(endpoint -> endpoint.get("saveFolder").getAsString().equals(saveFolder))
                .toList();
    }

    @Test
    void lightingWritesTheEndpointAndCollapseRemovesIt() throws Exception {
        // The fills make a Blackstone ring at x 5 over z 0..3 and y 64..67 around a 2x2 air
        // interior at z 1..2, y 65..66; flint and steel is then used on the top face of the bottom
        // frame block (5, 64, 1).
        TestGame.run("save create registry", "save open registry",
                "fill 5 64 0 5 67 3 minecraft:blackstone", "fill 5 65 1 5 66 2 minecraft:air",
                "hold minecraft:flint_and_steel", "use 5 64 1 up");

        List<JsonObject> written = endpoints("registry");
        assertEquals(1, written.size(), written::toString);
        JsonObject endpoint = written.get(0);
        // The anchor is the interior's bottom-left (5, 65, 1), the lowest z and y of the Z-axis
        // interior.
        assertEquals("5 65 1 Z 2x2", endpoint.get("anchorX").getAsInt() + " " + endpoint.get("anchorY").getAsInt()
                + " " + endpoint.get("anchorZ").getAsInt() + " " + endpoint.get("axis").getAsString() + " "
                + endpoint.get("width").getAsInt() + "x" + endpoint.get("height").getAsInt());

        // Configured through a block other than the anchor, the endpoint follows.
        ((WorldLinkPortalBlockEntity) TestGame.console().minecraft().connection().server.overworld()
                .m_7702_(new BlockPos(5, 66, 2))).configureLocalWorld("elsewhere");
        assertEquals("elsewhere", endpoints("registry").get(0).get("destinationSaveFolder").getAsString());

        // Breaking any one portal block is expected to collapse the whole portal and drop its
        // endpoint.
        TestGame.run("break 5 66 2");
        assertTrue(endpoints("registry").isEmpty());
    }

    @Test
    void aNewerOrUnreadableRegistryFileIsLeftAsItIs() throws Exception {
        Path file = TestGame.gameDir().resolve("worldlink/portal_registry.json");
        Files.createDirectories(file.getParent());
        // Keeps whatever file is already there, or an empty object when there is none, so the
        // finally block can restore it.
        String kept = Files.exists(file) ? Files.readString(file) : "{}";
        try {
            // Two unreadable cases: a version above 1, and JSON cut off inside the endpoints
            // array.
            for (String unreadable : List.of("{\"version\": 2, \"endpoints\": []}", "{\"version\": 1, \"endpoints\": [")) {
                Files.writeString(file, unreadable);
                // reload makes the storage pick up the hand-written file before removeAndSave
                // tries to write; the equality check then shows the save left the file untouched.
                WorldLinkPortalRegistryStorage.reload();
                WorldLinkPortalRegistryStorage.removeAndSave("registry", "any");
                assertEquals(unreadable, Files.readString(file));
            }
        } finally {
            Files.writeString(file, kept);
            // Reloads after restoring so later tests see the storage in step with the file.
            WorldLinkPortalRegistryStorage.reload();
        }
    }
}
