/*
 * Tests handler registration through WorldLinkAPI and how a handler's failure shows up in a
 * player-data capture. Registration results are checked against
 * WorldLinkCapabilityTransferRegistry, the registry that backs the API. A handler registered here
 * stays registered for the rest of the JVM. The failing one is therefore gated by a static flag,
 * so it only takes part while its own test has a world open and the flag set.
 */
package com.lanlevio.worldlink.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlevio.worldlink.TestGame;
import com.lanlevio.worldlink.api.transfer.WorldLinkPlayerDataHandler;
import com.lanlevio.worldlink.player.WorldLinkPlayerDataManager;
import com.lanlevio.worldlink.player.capability.WorldLinkCapabilityTransferRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WorldLinkAPITest {
    /** Test handlers stay registered for the whole JVM, so they only take part while this is set. */
    private static volatile boolean failingCaptureActive;

    @Test
    void registrationRefusesNullIdVersionBelowOneAndDuplicateId() {
        ResourceLocation versionZero = new ResourceLocation("worldlinktest", "version_zero");
        ResourceLocation duplicate = new ResourceLocation("worldlinktest", "duplicate");

        // A null id is refused outright.
        assertFalse(WorldLinkAPI.registerPlayerDataHandler(new TestHandler(null, 1)));
        // Version 0 is below the minimum of one, so the call is refused and the id must not be
        // left in the registry.
        assertFalse(WorldLinkAPI.registerPlayerDataHandler(new TestHandler(versionZero, 0)));
        assertFalse(WorldLinkCapabilityTransferRegistry.isRegistered(versionZero));

        TestHandler first = new TestHandler(duplicate, 1);
        assertTrue(WorldLinkAPI.registerPlayerDataHandler(first));
        // A second handler with the same id is refused and the first is kept, so the stored
        // version stays 1 rather than becoming 2.
        assertFalse(WorldLinkAPI.registerPlayerDataHandler(new TestHandler(duplicate, 2)));
        assertEquals(1, WorldLinkCapabilityTransferRegistry.getHandler(duplicate).getDataVersion());
    }

    @Test
    void handlerWhoseCaptureFailsStopsTheCaptureWithItsId() throws Exception {
        ResourceLocation failing = new ResourceLocation("worldlinktest", "failing_capture");
        // The anonymous subclass takes part only while the flag is set, and its capture always
        // throws.
        WorldLinkAPI.registerPlayerDataHandler(new TestHandler(failing, 1) {
            @Override
            public boolean shouldTransfer(ServerPlayer player) {
                return failingCaptureActive;
            }

            @Override
            public CompoundTag capture(ServerPlayer player) {
                throw new IllegalStateException("broken mod data");
            }
        });
        // A world must be open so the console has a server player to capture from.
        TestGame.run("save create failingCapture", "save open failingCapture");
        // The flag is set just around the capture and cleared in finally, so the always-registered
        // throwing handler cannot break captures in other tests.
        failingCaptureActive = true;
        try {
            WorldLinkPlayerDataManager.PlayerDataCaptureResult result =
                    WorldLinkPlayerDataManager.captureResult(TestGame.console().serverPlayer());
            // The capture reports the failure as a result value, naming the id of the handler that
            // threw, rather than letting the exception escape.
            assertTrue(result.isFailure());
            assertEquals(failing, result.getFailedHandlerId());
        } finally {
            failingCaptureActive = false;
        }
    }

    /** A handler that never takes part in a capture (shouldTransfer false). */
    private static class TestHandler implements WorldLinkPlayerDataHandler {
        /**
         * The id may be null and the version any int, so the tests can feed registration values it
         * must refuse.
         */
        private final ResourceLocation id;
        private final int version;

        TestHandler(ResourceLocation id, int version) {
            this.id = id;
            this.version = version;
        }

        @Override
        public ResourceLocation getHandlerId() {
            return id;
        }

        @Override
        public int getDataVersion() {
            return version;
        }

        @Override
        public boolean shouldTransfer(ServerPlayer player) {
            return false;
        }

        @Override
        public CompoundTag capture(ServerPlayer player) {
            // Capture returns an empty tag, and restore and verification report success without
            // touching the player.
            return new CompoundTag();
        }

        @Override
        public boolean restore(ServerPlayer player, CompoundTag data) {
            return true;
        }

        @Override
        public boolean verifyRestoredState(ServerPlayer player, CompoundTag expectedData) {
            return true;
        }
    }
}
