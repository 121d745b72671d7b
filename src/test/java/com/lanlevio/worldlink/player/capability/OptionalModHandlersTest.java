/*
 * Runs each optional-mod transfer handler through a capture, restore and verify trip between two
 * local worlds, with the mod marked loaded only for that trip. Each test passes source commands
 * that set the mod's data. It then checks the "[player]" lines printed by "show player" in the
 * destination world. For Project MMO it also checks the packets sent to the client.
 */
package com.lanlevio.worldlink.player.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.api.WorldLinkAPI;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.WorldLinkPlayerRestorer;
import com.lanlevio.worldlink.player.WorldLinkPlayerSnapshot;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;
import standin.Out;

/** Each built-in handler carries its mod's data from one local world to another. */
class OptionalModHandlersTest {
    @Test
    void curiosTravel() throws Exception {
        List<String> shown = trip("curios", WorldLinkCuriosTransferHandler.INSTANCE, "curiosTrip",
                "curios ring gold_ingot", "curios necklace diamond");
        // Each curio slot keeps its own item after the trip.
        assertTrue(shown.contains("[player] curio ring: 1 minecraft:gold_ingot"), shown::toString);
        assertTrue(shown.contains("[player] curio necklace: 1 minecraft:diamond"), shown::toString);
    }

    @Test
    void projectMmoXpTravelsAndIsSentToTheClient() throws Exception {
        List<String> shown = trip("pmmo", WorldLinkProjectMmoTransferHandler.INSTANCE, "pmmoTrip",
                "pmmo mining 120", "pmmo combat 45");
        // Both skills arrive with their values, printed in key order.
        assertTrue(shown.contains("[player] pmmo xp: {combat=45, mining=120}"), shown::toString);
        // Matching the whole list fixes the order: the reset comes first, then one update per
        // skill, combat before mining.
        assertEquals(List.of("[packet] CP_ResetXP -> client Player",
                "[packet] CP_UpdateExperience combat=45 -> client Player",
                "[packet] CP_UpdateExperience mining=120 -> client Player"),
                shown.stream().filter(line -> line.startsWith("[packet] CP_")).toList());
    }

    @Test
    void backpackContentsTravel() throws Exception {
        List<String> shown = trip("sophisticatedbackpacks", WorldLinkSophisticatedBackpacksTransferHandler.INSTANCE,
                "backpackTrip", "backpack 5 three apples and a map");
        // The backpack's contents return in the same inventory slot, 5.
        assertTrue(shown.contains("[player] backpack in slot 5: {Text:\"three apples and a map\"}"),
                shown::toString);
    }

    @Test
    void toolBeltSlotTravels() throws Exception {
        List<String> shown = trip("toolbelt", WorldLinkToolBeltTransferHandler.INSTANCE, "beltTrip",
                "toolbelt iron_pickaxe");
        assertTrue(shown.contains("[player] tool belt slot: 1 minecraft:iron_pickaxe"), shown::toString);
    }

    /**
     * Sets the mod's data in world NAME-a, captures as the trip does, opens NAME-b (whose stand-in
     * mod data starts empty), restores and verifies; returns the lines printed from the restore on,
     * ending with "show player" in NAME-b.
     */
    private static List<String> trip(String modId, WorldLinkPlayerDataHandler handler, String name,
            String... sourceActions) throws Exception {
        // Registration is global for the JVM: a second call is refused as a duplicate, which is fine.
        WorldLinkAPI.registerPlayerDataHandler(handler);
        // Marks the mod as loaded so the handler takes part. The finally block clears the flag, so
        // the other tests sharing this JVM see the mod unloaded again.
        ModList.get().setLoaded(modId, true);
        try {
            TestGame.run("save create " + name + "-a", "save open " + name + "-a");
            TestGame.run(sourceActions);
            // captureResult is used as the trip uses it, then the snapshot goes through toTag and
            // fromTag. Restore therefore works on serialised data, not on the live capture.
            WorldLinkPlayerSnapshot captured =
                    WorldLinkPlayerDataManager.captureResult(TestGame.console().serverPlayer()).getSnapshot();
            WorldLinkPlayerSnapshot snapshot = WorldLinkPlayerSnapshot.fromTag(captured.toTag());

            TestGame.run("save create " + name + "-b", "save open " + name + "-b");
            ServerPlayer destination = TestGame.console().serverPlayer();
            CompoundTag modData = snapshot.getCapabilityTransferData().getCapabilityData();
            // The destination must fail verification before restore, so the later pass can only
            // come from the restore.
            assertFalse(WorldLinkCapabilityTransferRegistry.verifyAll(destination, modData));

            // Clearing Out makes the returned lines start at the restore.
            Out.clear();
            // The player snapshot is restored first, then the mod data, then both are verified.
            assertTrue(WorldLinkPlayerRestorer.restore(destination, snapshot));
            assertTrue(WorldLinkCapabilityTransferRegistry.restoreAll(destination, modData));
            assertTrue(WorldLinkCapabilityTransferRegistry.verifyAll(destination, modData));
            List<String> restored = Out.lines();
            // Appends the destination's "show player" lines after the restore output, so the
            // caller checks the restored state.
            restored.addAll(TestGame.run("show player"));
            return restored;
        } finally {
            ModList.get().setLoaded(modId, false);
        }
    }
}
