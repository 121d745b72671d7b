/*
 * Drives client-side portal travel on every client tick. It first advances
 * WorldLinkLocalWorldManager, then looks for a WorldLink portal block whose detection box touches
 * the player and runs a 100-tick countdown that ends in
 * WorldLinkClientPortalActions.activatePortal. All state lives in static fields shared by the tick
 * handler and the public start, cancel and reset methods, so there is one countdown for the whole
 * client. Travel is suppressed during a world transition or arrival protection. After entering a
 * world, travel stays disarmed until movement input is seen and the player is outside every
 * portal.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.block.WorldLinkPortalBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Handles client-side portal detection, countdown, and activation.
// Runs during gameplay ticks and checks if the player is touching a WorldLink portal block.

@Mod.EventBusSubscriber(modid = "worldlink", value = Dist.CLIENT)
public final class WorldLinkClientTickHandler {

    // Number of ticks before activation. 100 ticks equals 5 seconds.
    private static final int COUNTDOWN_TICKS = 100;

    // Current countdown value.
    private static int countdownTicks = 0;

    // Portal position currently being tracked by the countdown.
    private static BlockPos portalPos = null;

    // True after the countdown finishes and portal activation has started.
    private static boolean teleporting = false;

    // Prevents stale portal contact inside a newly loaded world from starting another countdown.
    private static boolean worldEntryPortalArmed = false;
    /**
     * Latched to true the first time movement input is seen after world entry, and cleared only by
     * resetState.
     */
    private static boolean worldEntryHorizontalIntent = false;

    private WorldLinkClientTickHandler() {
    }

    // Starts the portal countdown for the given portal position if no countdown or teleport is active.
    public static void startCountdown(BlockPos pos) {
        // Any missing client, player, level or position makes this a silent no-op.
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null || pos == null) {
            return;
        }

        // Already counting down.
        if (countdownTicks > 0) {
            return;
        }

        // Already in teleport process.
        if (teleporting) {
            return;
        }
        if (WorldLinkLocalWorldManager.isTransitionInProgress()) {
            return;
        }
        if (WorldLinkLocalWorldManager.isArrivalProtected()) {
            return;
        }

        // Setting countdownTicks last makes the tick handler treat the countdown as active from
        // the next END tick.
        portalPos = pos.m_7949_();
        countdownTicks = COUNTDOWN_TICKS;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PORTAL COUNTDOWN STARTED");
        WorldLinkMod.LOGGER.debug("[WorldLink] Portal position: {}", portalPos);
        WorldLinkMod.LOGGER.debug("[WorldLink] Player position: {}", minecraft.f_91074_.m_20183_());
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        minecraft.f_91074_.m_5661_(
                Component.m_237113_("§b[WorldLink] Teleporting in §f5§b seconds..."),
                true
        );
    }

    // Cancels an active portal countdown.
    public static void cancelCountdown() {
        // Nothing to do when neither a countdown nor a tracked portal exists, so repeated calls
        // log and message only once.
        if (countdownTicks <= 0 && portalPos == null) {
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Portal countdown cancelled.");

        countdownTicks = 0;
        portalPos = null;

        Minecraft minecraft = Minecraft.m_91087_();
        // The cancel message is skipped while teleporting, so a completed countdown does not also
        // report a cancel.
        if (minecraft.f_91074_ != null && !teleporting) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237113_("§e[WorldLink] Teleport cancelled."),
                    true
            );
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) {
            return;
        }

        // The world manager is ticked before any early return, so it advances even when the player
        // or level is missing.
        WorldLinkLocalWorldManager.clientTick(minecraft);

        if (WorldLinkLocalWorldManager.isTransitionInProgress()) {
            // Only countdown state is dropped here; the world-entry flags are kept because the
            // transition itself is not a world exit.
            if (countdownTicks > 0 || portalPos != null || teleporting) {
                countdownTicks = 0;
                portalPos = null;
                teleporting = false;
            }
            return;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            // Losing the player or level clears the world-entry flags too, so the next world must
            // re-arm portal travel.
            resetState();
            return;
        }

        if (minecraft.f_91073_ == null) {
            resetState();
            return;
        }

        BlockPos intersectingPortal = findIntersectingPortal(minecraft, player);
        if (WorldLinkLocalWorldManager.isArrivalProtected()) {
            // The player may arrive inside a portal; stay inert while arrival protection is active.
            countdownTicks = 0;
            portalPos = null;
            teleporting = false;
            // The manager is told on each protected tick whether the player is still inside a
            // portal.
            WorldLinkLocalWorldManager.updateArrivalPortalState(intersectingPortal != null);
            return;
        }

        // The arming gate needs a stable world entry, then movement input on f_108618_, then one
        // tick with no intersecting portal. Only after that can a later tick start a countdown.
        if (!worldEntryPortalArmed) {
            if (!WorldLinkClientWorldEvents.isWorldEntryStable()) {
                return;
            }

            if (!worldEntryHorizontalIntent
                    && player.f_108618_ != null
                    && (Math.abs(player.f_108618_.f_108566_) > 0.0F
                    || Math.abs(player.f_108618_.f_108567_) > 0.0F)) {
                worldEntryHorizontalIntent = true;
                WorldLinkMod.LOGGER.info("[WorldLink] World-entry horizontal movement intent detected.");
            }

            if (!worldEntryHorizontalIntent) {
                return;
            }

            if (intersectingPortal != null) {
                // The load position may be inside a portal. Wait for a manual exit instead of teleporting.
                return;
            }

            worldEntryPortalArmed = true;
            WorldLinkMod.LOGGER.info("[WorldLink] World-entry portal exit confirmed. Portal travel armed.");
            return;
        }

        if (countdownTicks > 0 && portalPos != null) {
            if (intersectingPortal == null) {
                WorldLinkMod.LOGGER.debug("[WorldLink] Player left portal during countdown.");
                cancelCountdown();
                return;
            }

            // The tracked position follows whichever portal block the player now touches, so
            // moving between adjacent portal blocks keeps the countdown running.
            portalPos = intersectingPortal.m_7949_();

            countdownTicks--;

            // The decrement comes first, so starting from 100 the messages show 4, 3, 2 and 1
            // seconds at 80, 60, 40 and 20 ticks, and activation happens at 0. The initial 5 comes
            // from startCountdown.
            if (countdownTicks % 20 == 0 && countdownTicks > 0) {
                int secondsRemaining = countdownTicks / 20;

                player.m_5661_(
                        Component.m_237113_("§b[WorldLink] Teleporting in §f" + secondsRemaining + "§b seconds..."),
                        true
                );

                WorldLinkMod.LOGGER.debug("[WorldLink] Portal countdown: {} seconds remaining.", secondsRemaining);
            }

            if (countdownTicks <= 0) {
                // teleporting stays true until resetState runs, which blocks new countdowns for
                // the rest of this world.
                teleporting = true;

                WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
                WorldLinkMod.LOGGER.info("[WorldLink] PORTAL COUNTDOWN COMPLETE");
                WorldLinkMod.LOGGER.info("[WorldLink] Activating portal at {}", portalPos);
                WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

                player.m_5661_(
                        Component.m_237113_("§b[WorldLink] Teleporting..."),
                        true
                );

                WorldLinkClientPortalActions.activatePortal(portalPos);
            }

            return;
        }

        if (teleporting) {
            return;
        }

        if (intersectingPortal == null) {
            return;
        }

        WorldLinkMod.LOGGER.debug("[WorldLink] Portal membrane intersecting player at {}", intersectingPortal);
        startCountdown(intersectingPortal);
    }

    /**
     * Returns the first portal block, scanning x, then y, then z, whose detection box overlaps the
     * player's box grown by 0.01. Returns null if there is none or the level is absent.
     */
    private static BlockPos findIntersectingPortal(Minecraft minecraft, LocalPlayer player) {
        if (minecraft.f_91073_ == null) {
            return null;
        }

        AABB playerBox = player.m_20191_().m_82377_(0.01, 0.01, 0.01);

        // The range adds one block of margin on every side. For example, a box from x 10.3 to 10.9
        // becomes 10.29 to 10.91, so x 9 to 11 are scanned.
        int minX = (int) Math.floor(playerBox.f_82288_) - 1;
        int minY = (int) Math.floor(playerBox.f_82289_) - 1;
        int minZ = (int) Math.floor(playerBox.f_82290_) - 1;

        int maxX = (int) Math.floor(playerBox.f_82291_) + 1;
        int maxY = (int) Math.floor(playerBox.f_82292_) + 1;
        int maxZ = (int) Math.floor(playerBox.f_82293_) + 1;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    BlockState state = minecraft.f_91073_.m_8055_(checkPos);

                    if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
                        continue;
                    }

                    AABB portalDetectionBox = WorldLinkPortalBlock.getPortalDetectionBox(state, checkPos);

                    // A portal block with no detection box is never reported, even if the player
                    // stands in it.
                    if (portalDetectionBox != null && playerBox.m_82381_(portalDetectionBox)) {
                        return checkPos;
                    }
                }
            }
        }

        return null;
    }

    private static void resetState() {
        countdownTicks = 0;
        portalPos = null;
        teleporting = false;
        worldEntryPortalArmed = false;
        worldEntryHorizontalIntent = false;
    }

    // Clears countdown and in-progress teleport state without activating a portal.
    public static void resetTeleportState() {
        resetState();
        WorldLinkMod.LOGGER.debug("[WorldLink] Client portal teleport state reset.");
    }

    public static boolean isCountdownActive() {
        return countdownTicks > 0;
    }

    public static boolean isTeleporting() {
        return teleporting;
    }

    public static int getCountdownTicks() {
        return countdownTicks;
    }

    public static BlockPos getPortalPos() {
        return portalPos;
    }
}
