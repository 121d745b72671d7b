/*
 * Tracks each client world entry through a short state machine that decides when the new world is
 * stable and what transfer step, if any, then runs. The login handler sorts each login into one of
 * four cases and resets the shared static counters. The four cases are a remote transfer (active
 * or recovered), an active local transfer, a local recovery candidate, and an ordinary login. On
 * each END-phase client tick, the tick handler captures an IntegratedServer while not in a remote
 * case. It then counts consecutive ticks in which the same ClientLevel is present and is the local
 * player's level. After 40 such ticks it submits a destination claim, completes a travel-only
 * arrival, or clears the transition lock for an ordinary local world. A claim is made either by a
 * pending relay envelope or by a WorldLinkTransferClaimPacket, and nothing happens on ticks until
 * a login has set waitingForWorldLoad.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.network.WorldLinkNetwork;
import com.lanlevio.worldlink.network.WorldLinkTransferClaimPacket;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only world entry and stabilization state machine.
 *
 * LOGIN EXPRESSES INTENT; STABILIZATION CONFIRMS A REAL WORLD.
 *
 * After login this class waits for the ClientLevel/local-player pair to remain
 * valid for 40 consecutive client ticks.
 *
 * Outside remote transitions, the IntegratedServer reference is captured on
 * client ticks as soon as it becomes available.
 */
@Mod.EventBusSubscriber(
        modid = "worldlink",
        value = Dist.CLIENT
)
public final class WorldLinkClientWorldEvents {

    /**
     * Number of consecutive valid ticks needed; any reset of the count starts the whole wait again
     * from zero, so one bad tick at 39 costs another full 40.
     */
    private static final int REQUIRED_STABLE_TICKS = 40;

    /**
     * Set only by the login handler and cleared only when stabilization finishes, so ticks before
     * the first login, or after completion, skip the level checks entirely.
     */
    private static boolean waitingForWorldLoad = false;
    /**
     * Consecutive-tick counter for detectedLevel; captureIntegratedServer also reads it to
     * throttle its "not available yet" log.
     */
    private static int stableWorldTicks = 0;
    /**
     * The level instance being timed, compared by reference, so a replacement ClientLevel object
     * restarts the count even if it looks the same.
     */
    private static ClientLevel detectedLevel = null;

    /**
     * Whether the waiting login belongs to an explicitly recovered local transfer.
     */
    private static boolean recoveringLocalTransfer = false;

    /**
     * Whether the waiting login belongs to an explicitly recovered remote transfer.
     */
    private static boolean recoveringRemoteTransfer = false;

    /**
     * Captured at most once per capture cycle by captureIntegratedServer and dropped on every
     * login and by clearCapturedIntegratedServer; local recovery reads its save path to verify the
     * destination.
     */
    private static IntegratedServer capturedIntegratedServer = null;
    /**
     * Identity hash of the captured server, used only in log lines; 0 is written whenever the
     * reference is cleared.
     */
    private static int capturedServerIdentity = 0;

    /**
     * No instances; all state is static and shared between the two event handlers.
     */
    private WorldLinkClientWorldEvents() {
    }

    /**
     * Branches are tried in order and the first match returns: remote (active, or recovery
     * promoted below), then active local transfer with a pending local transfer, then local
     * recovery with no transition at all, then ordinary. Every branch clears the captured server
     * so the next ticks capture afresh.
     */
    @SubscribeEvent
    public static void onClientPlayerLoggingIn(
            ClientPlayerNetworkEvent.LoggingIn event
    ) {
        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] CLIENT WORLD LOGIN EVENT"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Client player has entered a world."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Beginning client world stabilization."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        // Restart stabilization on every login, even a repeated one, so a count from an earlier
        // world never carries over.
        waitingForWorldLoad = true;
        stableWorldTicks = 0;
        detectedLevel = null;

        // Both recovery flags are cleared before classification so a flag from a previous login
        // cannot make this one look like a recovery.
        recoveringLocalTransfer = false;
        recoveringRemoteTransfer = false;

        final boolean activeRemoteTransition =
                WorldLinkLocalWorldManager.isRemoteServerTransition();

        final boolean activeAnyTransition =
                WorldLinkLocalWorldManager.isTransitionInProgress();

        // A local transition is any active transition that the manager does not report as remote.
        final boolean activeLocalTransition =
                activeAnyTransition && !activeRemoteTransition;

        final boolean recoverableRemoteTransfer =
                WorldLinkClientPortalActions.hasRecoverableRemoteTransfer();

        // Mutable copy, because an interrupted remote recovery below can promote this login to
        // remote handling.
        boolean remoteTransition = activeRemoteTransition;

        /*
         * INTERRUPTED REMOTE RECOVERY
         *
         * The client has a retained remote transfer but no active transition.
         * Start a recovery login only when the completed login reaches the
         * host:port recorded in the pending transfer.
         */
        if (
                !remoteTransition
                        && recoverableRemoteTransfer
        ) {
            // Host:port comparison against the pending transfer; on mismatch nothing is set, so
            // the login falls through to the local and ordinary checks.
            final boolean intendedDestination =
                    isCurrentServerRecoveryDestination();

            if (intendedDestination) {
                // This flag, not the manager, is what keeps the tick handler treating the session
                // as remote, since no transition is active in the recovery case.
                recoveringRemoteTransfer = true;
                remoteTransition = true;

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] ========================================"
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] INTERRUPTED REMOTE TRANSFER RECOVERY DETECTED"
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Transfer ID: {}",
                        WorldLinkClientPortalActions.getCurrentTransferId()
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Intended destination: {}",
                        WorldLinkClientPortalActions.getPendingRemoteServerName()
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Intended address: {}:{}",
                        WorldLinkClientPortalActions.getPendingRemoteAddress(),
                        WorldLinkClientPortalActions.getPendingRemotePort()
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Current server matches recovery destination."
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] This login will resume the existing transfer."
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] ========================================"
                );
            } else {
                // The retained remote transfer is left as is; this login then continues through
                // the local checks below as if no remote transfer existed.
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] A recoverable remote transfer exists, but this login is not its intended destination."
                );

                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Pending transfer ID: {}",
                        WorldLinkClientPortalActions.getCurrentTransferId()
                );

                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Recovery state will remain untouched."
                );
            }
        }

        // Remote logins return here, so none of the local branches or ordinary capture setup apply
        // to them.
        if (remoteTransition) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] This login belongs to a WorldLink REMOTE_SERVER transaction."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] IntegratedServer capture will be skipped."
            );

            // Capture is also skipped by the tick handler while remote, so these fields stay empty
            // for the whole remote session.
            capturedIntegratedServer = null;
            capturedServerIdentity = 0;

            // Only a live transition is reported to the manager; a recovery login has no active
            // transition to advance.
            if (activeRemoteTransition) {
                WorldLinkLocalWorldManager.onRemoteServerLogin();
            }

            return;
        }

        /*
         * TRANSACTIONAL LOCAL LOGIN
         *
         * A normal local transfer has an active transition. Its destination
         * claim is submitted once the ClientLevel is stable.
         */
        if (
                activeLocalTransition
                        && WorldLinkClientPortalActions.isPendingLocalTransfer()
        ) {
            // Reached only when a non-remote transition is active and the portal actions hold a
            // pending local transfer; the claim itself waits for the tick handler.
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] TRANSACTIONAL LOCAL WORLD LOGIN DETECTED"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    WorldLinkClientPortalActions.getCurrentTransferId()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination: {}",
                    WorldLinkClientPortalActions.getPendingLocalDestinationName()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Save folder: {}",
                    WorldLinkClientPortalActions.getPendingLocalSaveFolder()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination IntegratedServer capture is enabled."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination claim will be submitted only after ClientLevel stabilization."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // Cleared so that later ticks capture whatever IntegratedServer is current after this
            // login, which the stabilized branch later logs as the destination server.
            capturedIntegratedServer = null;
            capturedServerIdentity = 0;
            return;
        }

        /*
         * INTERRUPTED LOCAL RECOVERY
         *
         * Recovery may start only when there is no active transition. The
         * destination is verified once the world is stable.
         */
        if (
                !activeAnyTransition
                        && WorldLinkClientPortalActions.hasRecoverableLocalTransfer()
        ) {
            // With no active transition, this flag alone makes the tick handler take the
            // transactional local path, where the destination is checked before any claim.
            recoveringLocalTransfer = true;

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] INTERRUPTED LOCAL TRANSFER RECOVERY CANDIDATE"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transfer ID: {}",
                    WorldLinkClientPortalActions.getCurrentTransferId()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Intended save folder: {}",
                    WorldLinkClientPortalActions.getPendingLocalSaveFolder()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Exact destination identity will be verified after IntegratedServer capture and ClientLevel stabilization."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Recovery transaction remains retained until a verified claim succeeds."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // Cleared so the save-folder check later runs against a server captured after this
            // login.
            capturedIntegratedServer = null;
            capturedServerIdentity = 0;
            return;
        }

        // Ordinary login: no transfer state is touched, and the tick handler will clear the
        // transition lock once stable.
        capturedIntegratedServer = null;
        capturedServerIdentity = 0;

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Local-world or ordinary login detected."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] IntegratedServer capture enabled when available."
        );
    }

    /**
     * Runs the capture attempt every tick and, while waiting, the stability count; the remote and
     * transactional classification is recomputed each tick from manager state plus the two
     * recovery flags.
     */
    @SubscribeEvent
    public static void onClientTick(
            TickEvent.ClientTickEvent event
    ) {
        // Only the END phase is handled, so the count advances once per client tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        final Minecraft minecraft =
                Minecraft.m_91087_();

        if (minecraft == null) {
            return;
        }

        // recoveringRemoteTransfer is cleared only at the next login, so after a recovered remote
        // arrival capture stays off for the rest of that session.
        final boolean remoteTransition =
                WorldLinkLocalWorldManager.isRemoteServerTransition()
                        || recoveringRemoteTransfer;

        // True for an active local transfer with a pending local transfer, or for a local recovery
        // candidate, but never while remote.
        final boolean transactionalLocalTransition =
                !remoteTransition
                        && (
                        (
                                WorldLinkLocalWorldManager.isTransitionInProgress()
                                        && WorldLinkClientPortalActions.isPendingLocalTransfer()
                        )
                                || recoveringLocalTransfer
                );

        // Capture is attempted even when not waiting for a world load; captureIntegratedServer
        // returns at once if a server is already held.
        if (!remoteTransition) {
            captureIntegratedServer(minecraft);
        }

        if (!waitingForWorldLoad) {
            return;
        }

        // No ClientLevel means no world yet; the count and tracked level are reset, and the log
        // fires only if progress is being lost.
        if (minecraft.f_91073_ == null) {
            if (stableWorldTicks > 0) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] ClientLevel disappeared during stabilization. Resetting stability timer."
                );
            }

            stableWorldTicks = 0;
            detectedLevel = null;
            return;
        }

        final LocalPlayer player =
                minecraft.f_91074_;

        // Level without a local player is treated as not ready; the reset is silent because this
        // is common during entry.
        if (player == null) {
            stableWorldTicks = 0;
            detectedLevel = null;
            return;
        }

        // The player must be in the very same level instance the client holds; any mismatch
        // restarts the count.
        if (player.m_9236_() != minecraft.f_91073_) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Player/client level mismatch during stabilization."
            );

            stableWorldTicks = 0;
            detectedLevel = null;
            return;
        }

        // First sighting: the count is set to 0 and the code falls through, so this same tick is
        // counted. For example, a level seen first on tick 1 reaches 40 on tick 40.
        if (detectedLevel == null) {
            detectedLevel = minecraft.f_91073_;
            stableWorldTicks = 0;

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] New ClientLevel detected."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Beginning stability check."
            );
        }

        // A different instance replaces the tracked one and returns without counting, so the new
        // level's first counted tick is the next one.
        if (detectedLevel != minecraft.f_91073_) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ClientLevel changed during stabilization. Restarting stability check."
            );

            detectedLevel = minecraft.f_91073_;
            stableWorldTicks = 0;
            return;
        }

        stableWorldTicks++;

        // Progress is logged at counts 10, 20, 30 and 40.
        if (stableWorldTicks % 10 == 0) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Client world stabilization: {}/{} ticks.",
                    stableWorldTicks,
                    REQUIRED_STABLE_TICKS
            );
        }

        if (stableWorldTicks < REQUIRED_STABLE_TICKS) {
            return;
        }

        // State is reset before acting, so the completion work below runs once per login; further
        // ticks return at the waitingForWorldLoad check until the next login.
        waitingForWorldLoad = false;
        stableWorldTicks = 0;
        detectedLevel = null;

        // Remote completion, covering both an active transition and a recovered transfer.
        if (remoteTransition) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.info(
                    recoveringRemoteTransfer
                            ? "[WorldLink] RECOVERY DESTINATION CLIENT WORLD IS STABLE"
                            : "[WorldLink] REMOTE CLIENT WORLD IS STABLE"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ClientLevel remained valid for {} consecutive ticks.",
                    REQUIRED_STABLE_TICKS
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            /*
             * A travel-only remote arrival completes without a destination
             * transfer claim.
             */
            if (
                    !recoveringRemoteTransfer
                            && WorldLinkClientPortalActions
                            .isTravelOnlyRemoteArrivalPending()
            ) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] ========================================"
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] REMOTE TRAVEL-ONLY DESTINATION IS STABLE"
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] No player-data transaction exists for this trip."
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Destination transfer claim: NOT REQUIRED"
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] ========================================"
                );

                // On failure this is only logged; stabilization has already ended, so no later
                // tick retries it.
                final boolean completed =
                        WorldLinkClientPortalActions
                                .completeTravelOnlyRemoteArrival();

                if (!completed) {
                    WorldLinkMod.LOGGER.error(
                            "[WorldLink] Explicit TRAVEL_ONLY remote arrival could not be completed."
                    );
                }

                return;
            }

            // A recovered remote transfer always reaches this claim, even if a travel-only arrival
            // is pending, because the travel-only branch above excludes recovery.
            submitDestinationTransferClaim(
                    recoveringRemoteTransfer
                            ? "RECOVERED REMOTE"
                            : "REMOTE"
            );

            return;
        }

        // Local transfers do not clear the transition lock here; it stays until the claim succeeds
        // elsewhere.
        if (transactionalLocalTransition) {
            if (recoveringLocalTransfer) {
                // The destination check runs only now because it needs the IntegratedServer
                // captured during the wait.
                final boolean intendedDestination =
                        isCurrentLocalRecoveryDestination();

                if (!intendedDestination) {
                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] ========================================"
                    );

                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] LOCAL TRANSFER RECOVERY NOT CLAIMED"
                    );

                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] Current local world is not the recorded recovery destination."
                    );

                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] Pending transfer ID: {}",
                            WorldLinkClientPortalActions.getCurrentTransferId()
                    );

                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] Recovery transaction remains untouched."
                    );

                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] ========================================"
                    );

                    // Recovery is abandoned for this login without a claim or a lock change; the
                    // retained transfer stays for a later login to match.
                    recoveringLocalTransfer = false;
                    return;
                }
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.info(
                    recoveringLocalTransfer
                            ? "[WorldLink] RECOVERED LOCAL TRANSACTION DESTINATION IS STABLE"
                            : "[WorldLink] LOCAL TRANSACTION DESTINATION IS STABLE"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ClientLevel remained valid for {} consecutive ticks.",
                    REQUIRED_STABLE_TICKS
            );

            // Missing capture only produces a warning; the claim is still submitted below.
            if (capturedIntegratedServer != null) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Destination IntegratedServer instance: {}",
                        capturedServerIdentity
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Destination server running: {}",
                        !capturedIntegratedServer.m_129918_()
                );
            } else {
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Destination ClientLevel stabilized before an IntegratedServer reference was captured."
                );
            }

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Local transition lock will remain active until CLAIM SUCCEEDED."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            submitDestinationTransferClaim(
                    recoveringLocalTransfer
                            ? "RECOVERED LOCAL"
                            : "LOCAL"
            );

            // Cleared after the claim so later ticks in this session no longer count as a local
            // recovery.
            recoveringLocalTransfer = false;
            return;
        }

        // Ordinary path, also reached by a login whose remote recovery destination did not match.
        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] LOCAL CLIENT WORLD IS STABLE"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ClientLevel remained valid for {} consecutive ticks.",
                REQUIRED_STABLE_TICKS
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        if (capturedIntegratedServer != null) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] INTEGRATED SERVER CAPTURE SUCCESSFUL"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] IntegratedServer instance: {}",
                    capturedServerIdentity
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Server stopped: {}",
                    capturedIntegratedServer.m_129918_()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Server running: {}",
                    !capturedIntegratedServer.m_129918_()
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );
        } else {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] No IntegratedServer captured for this world."
            );
        }

        // Clearing the lock and resetting teleport state make portal travel available again, as
        // the final log states.
        WorldLinkLocalWorldManager.clearTransitionLock();

        WorldLinkClientTickHandler.resetTeleportState();

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Two-way local portal travel is ready."
        );
    }

    /**
     * Fetches the current transfer ID and, if present, presents it either through a pending relay
     * envelope or through a claim packet, never both. It never clears the transfer ID; that waits
     * for the acknowledgement.
     */
    private static void submitDestinationTransferClaim(
            String transportDescription
    ) {
        final UUID transferId =
                WorldLinkClientPortalActions
                        .getCurrentTransferId();

        // Without a transfer ID there is nothing to claim; the error is logged and the transfer
        // state is left unchanged.
        if (transferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] DESTINATION TRANSFER CLAIM NOT SUBMITTED"
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Transport: {}",
                    transportDescription
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Destination stabilized without a current transfer ID."
            );

            WorldLinkMod.LOGGER.error(
                    "[WorldLink] ========================================"
            );

            return;
        }

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] PRESENTING TRANSFER TO DESTINATION SERVER"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transport: {}",
                transportDescription
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transfer ID: {}",
                transferId
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination ClientLevel is stable."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Sending destination transfer claim."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Client transfer ID will remain retained until claim-success acknowledgement."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        /*
         * When a CLIENT_RELAY envelope is pending, the relay submission takes
         * the place of the claim packet.
         */
        if (WorldLinkClientRelayState.hasPendingEnvelope()) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] CLIENT_RELAY ENVELOPE PRESENT"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Legacy FILE/BROKER destination claim: SUPPRESSED"
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Packet 8 will own destination relay submission."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Transition lock remains active pending relay acknowledgement."
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] ========================================"
            );

            // The manager performs the relay submission; a false result is only logged, and the
            // claim packet is not sent as a substitute.
            final boolean relaySubmitted =
                    WorldLinkLocalWorldManager
                            .submitPendingRelayEnvelopeToDestination();

            if (!relaySubmitted) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] CLIENT_RELAY envelope was expected but could not be submitted."
                );
            }

            // Returning here is what keeps the claim packet from also being sent when a relay
            // envelope exists.
            return;
        }

        // The packet carries only the transfer ID; the reply is handled outside this class.
        WorldLinkNetwork.sendToServer(
                new WorldLinkTransferClaimPacket(transferId)
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination transfer claim submitted."
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Waiting for transfer claim-success acknowledgement."
        );
    }

    /**
     * Verifies that the stabilized local world is the recorded destination.
     */
    private static boolean isCurrentLocalRecoveryDestination() {
        // Compares the last segment of the captured server's m_129843_(LevelResource.f_78182_)
        // path with the recorded folder name. For example, if the path resolved to
        // /x/saves/Alpha/., normalize drops the trailing dot and getFileName yields Alpha, which
        // matches a recorded " Alpha ".
        final String expectedSaveFolder =
                WorldLinkClientPortalActions
                        .getPendingLocalSaveFolder();

        // A null or blank expectation can never match, so recovery is refused rather than matched
        // against anything.
        if (
                expectedSaveFolder == null
                        || expectedSaveFolder.isBlank()
        ) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Local recovery destination comparison failed because the expected save folder is blank."
            );

            return false;
        }

        // Without a captured server there is no path to compare, so the world counts as not the
        // destination.
        if (capturedIntegratedServer == null) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Local recovery destination comparison failed because no IntegratedServer was captured."
            );

            return false;
        }

        final String currentSaveFolder;

        try {
            final Path worldPath =
                    capturedIntegratedServer
                            .m_129843_(LevelResource.f_78182_)
                            .toAbsolutePath()
                            .normalize();

            final Path fileName =
                    worldPath.getFileName();

            // getFileName returns null only for a root-like path with no name element.
            if (fileName == null) {
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Local recovery destination comparison could not determine the current save-folder name."
                );

                return false;
            }

            currentSaveFolder =
                    fileName.toString();
        } catch (
                final Throwable throwable
        ) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Exception while resolving current local save-folder identity.",
                    throwable
            );

            return false;
        }

        // Exact, case-sensitive comparison; only the expected value is trimmed, so "alpha" does
        // not match "Alpha".
        final boolean matches =
                currentSaveFolder.equals(
                        expectedSaveFolder.trim()
                );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] LOCAL TRANSFER RECOVERY DESTINATION CHECK"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Current save folder: {}",
                currentSaveFolder
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Expected save folder: {}",
                expectedSaveFolder
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination match: {}",
                matches
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        return matches;
    }

    /**
     * Verifies that the completed multiplayer login is the recorded destination.
     */
    private static boolean isCurrentServerRecoveryDestination() {
        // Parses the current ServerData's f_105363_ string with ServerAddress.m_171864_,
        // normalizes its m_171863_ value as the host, and compares the host and its m_171866_ port
        // with the pending remote address and port. It is called from the login handler and only
        // when no remote transition is active.
        final Minecraft minecraft =
                Minecraft.m_91087_();

        if (minecraft == null) {
            return false;
        }

        final ServerData currentServer =
                minecraft.m_91089_();

        // Without server data, for example in a singleplayer world, there is nothing to compare,
        // so the recovery is not claimed.
        if (
                currentServer == null
                        || currentServer.f_105363_ == null
                        || currentServer.f_105363_.isBlank()
        ) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Recovery destination comparison unavailable because current ServerData is missing."
            );

            return false;
        }

        final String expectedAddress =
                WorldLinkClientPortalActions
                        .getPendingRemoteAddress();

        final int expectedPort =
                WorldLinkClientPortalActions
                        .getPendingRemotePort();

        // The pending port must lie in 1..65535 and the address must be non-blank, otherwise no
        // match is possible.
        if (
                expectedAddress == null
                        || expectedAddress.isBlank()
                        || expectedPort <= 0
                        || expectedPort > 65535
        ) {
            return false;
        }

        final ServerAddress currentAddress =
                ServerAddress.m_171864_(
                        currentServer.f_105363_
                );

        final String currentHost =
                normalizeHost(
                        currentAddress.m_171863_()
                );

        final int currentPort =
                currentAddress.m_171866_();

        final String expectedHost =
                normalizeHost(
                        expectedAddress
                );

        // Host comparison ignores case after normalization, while the port must match exactly.
        final boolean hostMatches =
                currentHost.equalsIgnoreCase(
                        expectedHost
                );

        final boolean portMatches =
                currentPort == expectedPort;

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] REMOTE TRANSFER RECOVERY DESTINATION CHECK"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Current server: {}:{}",
                currentHost,
                currentPort
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Expected server: {}:{}",
                expectedHost,
                expectedPort
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Host match: {}",
                hostMatches
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Port match: {}",
                portMatches
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Destination match: {}",
                hostMatches && portMatches
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        return hostMatches && portMatches;
    }

    private static String normalizeHost(
            String host
    ) {
        if (host == null) {
            return "";
        }

        final String cleaned =
                host.trim();

        if (
                cleaned.equalsIgnoreCase("localhost")
                        || cleaned.equals("127.0.0.1")
                        || cleaned.equals("::1")
        ) {
            return "localhost";
        }

        return cleaned;
    }

    /**
     * Stores the first IntegratedServer seen and hands it to the manager; later calls do nothing
     * until the reference is cleared by a login or clearCapturedIntegratedServer.
     */
    private static void captureIntegratedServer(
            Minecraft minecraft
    ) {
        if (capturedIntegratedServer != null) {
            return;
        }

        final IntegratedServer integratedServer =
                minecraft.m_91092_();

        if (integratedServer == null) {
            // The log is throttled by the stability count, but while that count sits at 0 (for
            // example, before any level appears) 0 % 20 is 0, so it logs on every such tick.
            if (
                    waitingForWorldLoad
                            && stableWorldTicks % 20 == 0
            ) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] IntegratedServer not available yet..."
                );
            }

            return;
        }

        capturedIntegratedServer =
                integratedServer;

        // The identity hash is used only to tell server instances apart in the logs.
        capturedServerIdentity =
                System.identityHashCode(
                        integratedServer
                );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] CAPTURED INTEGRATED SERVER"
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Instance: {}",
                capturedServerIdentity
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Server stopped: {}",
                integratedServer.m_129918_()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Server running: {}",
                !integratedServer.m_129918_()
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] ========================================"
        );

        // The manager receives the same reference, so it and getCapturedIntegratedServer share one
        // server object.
        WorldLinkLocalWorldManager.setCapturedIntegratedServer(
                integratedServer
        );
    }

    /**
     * True whenever no wait is running, which includes before the first login as well as after
     * stabilization.
     */
    public static boolean isWorldEntryStable() {
        return !waitingForWorldLoad;
    }

    /**
     * May be null before capture, after any login, during remote sessions, or after
     * clearCapturedIntegratedServer.
     */
    public static IntegratedServer getCapturedIntegratedServer() {
        return capturedIntegratedServer;
    }

    /**
     * Only this class's fields are cleared; on the next non-remote tick captureIntegratedServer
     * captures again if a server is still available.
     */
    public static void clearCapturedIntegratedServer() {
        if (capturedIntegratedServer != null) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Clearing captured IntegratedServer: {}",
                    capturedServerIdentity
            );
        }

        capturedIntegratedServer = null;
        capturedServerIdentity = 0;
    }
}
