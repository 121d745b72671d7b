/*
 * Exercises WorldLinkPlayerSnapshot serialisation and WorldLinkPlayerRestorer on live players from
 * TestGame. captureWithState sets items, ender chest, experience, health, food and an effect in a
 * fresh world, then captures them. One test round-trips and alters the tag. The other restores the
 * snapshot into a second world whose player starts with different state.
 */
package com.lanlevio.worldlink.player;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PlayerSnapshotRestoreTest {
    @Test
    void snapshotSurvivesItsTagAndEveryChangeBreaksContentEquality() throws Exception {
        WorldLinkPlayerSnapshot snapshot = captureWithState("snap-a");
        CompoundTag tag = snapshot.toTag();
        // A snapshot rebuilt from its own tag must compare equal by content.
        assertTrue(snapshot.contentEquals(WorldLinkPlayerSnapshot.fromTag(tag)));

        CompoundTag health = tag.m_6426_();
        health.m_128350_("Health", 3.0F);
        // The captured health was 15, so a Health of 3 must break equality.
        assertFalse(snapshot.contentEquals(WorldLinkPlayerSnapshot.fromTag(health)));
        CompoundTag enderChest = tag.m_6426_();
        enderChest.m_128365_("EnderChest", new CompoundTag());
        // A changed EnderChest entry drops the captured emeralds and must also break equality.
        assertFalse(snapshot.contentEquals(WorldLinkPlayerSnapshot.fromTag(enderChest)));

        // fromTag refuses another format version, a bad UUID and missing capability data.
        CompoundTag version = tag.m_6426_();
        version.m_128405_("SnapshotFormatVersion", 99);
        CompoundTag uuid = tag.m_6426_();
        uuid.m_128359_("PlayerUuid", "not-a-uuid");
        CompoundTag capabilities = tag.m_6426_();
        capabilities.m_128405_("CapabilityTransferData", 1);
        assertNull(WorldLinkPlayerSnapshot.fromTag(version));
        assertNull(WorldLinkPlayerSnapshot.fromTag(uuid));
        assertNull(WorldLinkPlayerSnapshot.fromTag(capabilities));
    }

    @Test
    void restoredPlayerVerifiesUntilAFieldChangesAfterTheRestore() throws Exception {
        WorldLinkPlayerSnapshot source = captureWithState("restore-a");
        // The target world starts with 9 sticks and different experience, so a restore that did
        // nothing would fail verification.
        TestGame.run("save create restore-b", "save open restore-b", "item 3 minecraft:stick 9", "xp 1 0");
        ServerPlayer player = TestGame.console().serverPlayer();

        assertTrue(WorldLinkPlayerRestorer.restore(player, source));
        // Health and experience are restored by separate deferred calls after restore;
        // verification only passes once all three have run.
        assertTrue(WorldLinkPlayerRestorer.restoreDeferredHealth(player, source));
        assertTrue(WorldLinkPlayerRestorer.restoreDeferredExperience(player, source));
        assertTrue(WorldLinkPlayerDataManager.verifyRestoredState(player, source,
                WorldLinkPlayerDataManager.capture(player)));

        // Food 3 1 differs from the captured food 12 3, so the same verification now fails.
        TestGame.run("food 3 1");
        assertFalse(WorldLinkPlayerDataManager.verifyRestoredState(player, source,
                WorldLinkPlayerDataManager.capture(player)));
    }

    private static WorldLinkPlayerSnapshot captureWithState(String save) throws Exception {
        TestGame.run("save create " + save, "save open " + save, "item 0 minecraft:diamond 5",
                "item 38 minecraft:iron_chestplate", "item 40 minecraft:shield", "ender 3 minecraft:emerald 2",
                "xp 7 0.5", "health 15", "food 12 3", "effect speed 60 1");
        return WorldLinkPlayerDataManager.capture(TestGame.console().serverPlayer());
    }
}
