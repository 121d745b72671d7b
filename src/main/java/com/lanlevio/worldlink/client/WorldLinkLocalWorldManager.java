/*
 * Moves the client between local singleplayer saves and holds a lock for hand-offs to remote
 * servers, keeping all state in static fields. A local trip starts with beginLocalWorldTransition,
 * which stores the destination and enters WAITING_BEFORE_DISCONNECT. clientTick must then run
 * every client tick to step the stage machine through a delay, a disconnect, a wait for the old
 * level, player and server to disappear, and a reflective call that opens the destination save.
 * The trip ends with clearTransitionLock on success or cancelTransition on failure. Remote trips
 * only set flags, which completeRemoteServerTransition clears. After a successful trip, arrival
 * protection blocks new trips until updateArrivalPortalState sees the player leave the arrival
 * portal.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.network.WorldLinkNetwork;
import com.lanlevio.worldlink.network.WorldLinkRelaySubmitPacket;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

/**
 * Static-only holder with a private constructor, so one transition at a time is tracked per
 * client.
 */
public final class WorldLinkLocalWorldManager {

    /**
     * Ticks spent on the transition screen before the disconnect is requested, about two seconds
     * at the usual 20 client ticks per second.
     */
    private static final int TRANSITION_DELAY_TICKS = 40;

    // Needs to be long enough for IntegratedServer + singleplayer world shutdown.
    private static final int DISCONNECT_TIMEOUT_TICKS = 600;

    /**
     * Local stages advance only from clientTick and the methods it calls; remote transitions keep
     * the stage at IDLE.
     */
    private enum LocalTransitionStage {
        IDLE,
        WAITING_BEFORE_DISCONNECT,
        WAITING_FOR_OLD_WORLD_SHUTDOWN,
        READY_TO_OPEN_DESTINATION,
        WAITING_FOR_DESTINATION
    }

    /**
     * Set for both local and remote trips; a local trip with this true and stage IDLE is treated
     * as inconsistent and cancelled in clientTick.
     */
    private static boolean transitionInProgress = false;
    /**
     * True from the tick the destination open is attempted until the trip ends, and throughout a
     * remote trip.
     */
    private static boolean destinationOpening = false;

    private static LocalTransitionStage localStage = LocalTransitionStage.IDLE;

    /**
     * Counts down from TRANSITION_DELAY_TICKS in tickTransitionDelay.
     */
    private static int transitionDelayTicks = 0;
    /**
     * Counts up in tickOldWorldShutdown and is compared against DISCONNECT_TIMEOUT_TICKS.
     */
    private static int disconnectWaitTicks = 0;

    // Client-server remote server handoff lock.
    private static boolean remoteServerTransition = false;
    /**
     * Trimmed destination label for a remote trip, used only in log output and cleared when that
     * trip completes or is cancelled.
     */
    private static String remoteDestinationName = null;
    // After arriving from a portal, the player must step outside the arrival portal before travelling again.
    // Exit detection is armed only after the destination portal has actually been observed.
    private static boolean arrivalPortalExitRequired = false;
    /**
     * Set once the player has been seen intersecting the arrival portal; until then, being outside
     * does not count toward release.
     */
    private static boolean arrivalPortalSeen = false;
    /**
     * Consecutive ticks outside the portal since it was seen; any tick inside resets it to zero.
     */
    private static int arrivalPortalOutsideTicks = 0;
    private static final int ARRIVAL_EXIT_CONFIRM_TICKS = 5;

    /**
     * Trimmed, non-blank save folder captured when a local trip starts and passed to the world
     * loader once the old world is gone.
     */
    private static String pendingSaveFolder = null;
    private static String pendingDestinationName = null;
    /**
     * Defaults back to true on every reset and is only passed to the transition screen.
     */
    private static boolean pendingPlayerDataTransferEnabled = true;

    /**
     * Within this class the captured server and its identity hash are only assigned and cleared,
     * never read.
     */
    private static IntegratedServer capturedIntegratedServer = null;
    private static int capturedIntegratedServerIdentity = 0;

    private WorldLinkLocalWorldManager() {
    }

    /**
     * Any one of the three flags counts as busy, so a remote lock also blocks a new local trip and
     * the reverse.
     */
    public static boolean isTransitionInProgress() {
        return transitionInProgress || destinationOpening || remoteServerTransition;
    }

    public static boolean isRemoteServerTransition() {
        return remoteServerTransition;
    }

    /**
     * True from a completed trip until updateArrivalPortalState confirms the exit;
     * cancelTransition also clears it.
     */
    public static boolean isArrivalProtected() {
        return arrivalPortalExitRequired;
    }

    /**
     * Called at the end of both clearTransitionLock and completeRemoteServerTransition, so every
     * completed trip must be followed by a portal exit before another begins.
     */
    public static void beginArrivalProtection() {
        // Do not start the exit counter immediately; wait until the portal has been observed.
        arrivalPortalExitRequired = true;
        arrivalPortalSeen = false;
        arrivalPortalOutsideTicks = 0;
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Arrival portal disarmed. Waiting to observe the destination portal membrane."
        );
    }

    /**
     * Returns true only on the call that releases protection. Example: once the portal has been
     * seen, five calls in a row with false bring the count from 1 to 5, and the fifth returns
     * true; a single true in between resets the count to 0 and the run starts over.
     */
    public static boolean updateArrivalPortalState(boolean intersectingPortal) {
        if (!arrivalPortalExitRequired) {
            return false;
        }

        // Until the portal has been observed, calls with false do nothing, so a player who spawns
        // already outside it stays protected.
        if (!arrivalPortalSeen) {
            if (intersectingPortal) {
                arrivalPortalSeen = true;
                arrivalPortalOutsideTicks = 0;
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Arrival portal membrane observed. Exit detection is now armed."
                );
            }
            return false;
        }

        if (intersectingPortal) {
            arrivalPortalOutsideTicks = 0;
            return false;
        }

        arrivalPortalOutsideTicks++;
        if (arrivalPortalOutsideTicks < ARRIVAL_EXIT_CONFIRM_TICKS) {
            return false;
        }

        arrivalPortalExitRequired = false;
        arrivalPortalSeen = false;
        arrivalPortalOutsideTicks = 0;
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Arrival portal exited and confirmed for {} ticks. Portal travel rearmed.",
                ARRIVAL_EXIT_CONFIRM_TICKS
        );
        return true;
    }

    /**
     * Has no effect while the portal has not yet been observed, and releases protection only if
     * this is the fifth consecutive outside tick.
     */
    public static void notifyArrivalPortalExited() {
        // Counts as one tick spent outside the arrival portal.
        updateArrivalPortalState(false);
    }

    /**
     * Must be called every client tick; a null client is ignored so that callers need no guard.
     */
    public static void clientTick(Minecraft client) {
        if (client == null) {
            return;
        }

        // The screen is only enforced during the two pre-open stages of a local trip; once the
        // destination open has been requested, the loader is left free to change screens.
        boolean shouldShowWorldLinkTransitionScreen =
                transitionInProgress
                        && !remoteServerTransition
                        && pendingDestinationName != null
                        && (
                        localStage == LocalTransitionStage.WAITING_BEFORE_DISCONNECT
                                || localStage == LocalTransitionStage.WAITING_FOR_OLD_WORLD_SHUTDOWN
                );

        if (shouldShowWorldLinkTransitionScreen) {
            // Re-creates the transition screen if anything replaced it, checked through the
            // client's f_91080_ field, which holds a Screen.
            if (!(client.f_91080_ instanceof WorldLinkTransitionScreen)) {
                client.m_91152_(new WorldLinkTransitionScreen(
                        pendingDestinationName,
                        pendingPlayerDataTransferEnabled
                ));
            }
        }

        // Remote trips have no stage work here, and the flag checks come after the screen check
        // because that check already excludes remote trips.
        if (remoteServerTransition) {
            return;
        }

        if (!transitionInProgress) {
            return;
        }

        // Each stage does one step per tick, so a full local trip takes at least the delay, one
        // disconnect tick, the shutdown wait, one open tick, and then an external call to
        // clearTransitionLock.
        switch (localStage) {
            case IDLE -> {
                WorldLinkMod.LOGGER.warn("[WorldLink] Transition active while local stage was IDLE.");
                cancelTransition();
            }

            case WAITING_BEFORE_DISCONNECT -> tickTransitionDelay(client);

            case WAITING_FOR_OLD_WORLD_SHUTDOWN -> tickOldWorldShutdown(client);

            // The stage moves to WAITING_FOR_DESTINATION before the open call, so a throwing or
            // failing open, which cancels and resets the stage to IDLE, is not overwritten
            // afterwards.
            case READY_TO_OPEN_DESTINATION -> {
                destinationOpening = true;
                localStage = LocalTransitionStage.WAITING_FOR_DESTINATION;
                openDestinationWorld(client, pendingSaveFolder);
            }

            case WAITING_FOR_DESTINATION -> {
                // Wait for clearTransitionLock() or cancelTransition().
            }
        }
    }

    /**
     * With the delay set to 40, the first 40 calls decrement it to zero, and the 41st call begins
     * the disconnect.
     */
    private static void tickTransitionDelay(Minecraft client) {
        if (transitionDelayTicks > 0) {
            transitionDelayTicks--;
            return;
        }

        beginMinecraftDisconnect(client);
    }

    /**
     * Runs once per trip, because it immediately moves the stage to
     * WAITING_FOR_OLD_WORLD_SHUTDOWN.
     */
    private static void beginMinecraftDisconnect(Minecraft client) {
        WorldLinkMod.LOGGER.info("[WorldLink] DISCONNECTING FROM CURRENT LOCAL WORLD");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingDestinationName);
        WorldLinkMod.LOGGER.info("[WorldLink] Destination save folder: {}", pendingSaveFolder);

        client.m_91152_(new WorldLinkTransitionScreen(
                pendingDestinationName,
                pendingPlayerDataTransferEnabled
        ));

        // Drop the captured integrated server before the old world shuts down.
        WorldLinkClientWorldEvents.clearCapturedIntegratedServer();
        // Both the event-side copy and this class's copy of the integrated server are dropped
        // before shutdown begins.
        capturedIntegratedServer = null;
        capturedIntegratedServerIdentity = 0;

        // The stage is advanced before the disconnect is attempted, so if the connection is
        // already null the method returns early and the shutdown wait still runs on the following
        // ticks.
        localStage = LocalTransitionStage.WAITING_FOR_OLD_WORLD_SHUTDOWN;
        disconnectWaitTicks = 0;

        /*
         * Destination must NOT be opened until old IntegratedServer/world/player are gone.
         */
        destinationOpening = false;

        // m_91403_ returning null is treated as already disconnected, and polling continues.
        if (client.m_91403_() == null) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Client connection was already null.");
            return;
        }

        // Any failure during the disconnect chain cancels the whole trip rather than waiting out
        // the timeout.
        try {
            client.m_91403_()
                    .m_104910_()
                    .m_129507_(Component.m_237113_("WorldLink local world travel"));

            WorldLinkMod.LOGGER.info("[WorldLink] Local client connection disconnect requested.");
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] FAILED TO DISCONNECT LOCAL CONNECTION");
            WorldLinkMod.LOGGER.error("[WorldLink] ========================================", throwable);
            cancelTransition();
        }
    }

    /**
     * Polled once per tick; level, player and server must all be null to advance, and the
     * connection state is only logged.
     */
    private static void tickOldWorldShutdown(Minecraft client) {
        disconnectWaitTicks++;

        boolean levelGone = client.f_91073_ == null;
        boolean playerGone = client.f_91074_ == null;
        boolean connectionGone = client.m_91403_() == null;
        boolean serverGone = client.m_91092_() == null;

        // Resets the wait counter so that, if openDestinationWorld sends the stage back here, the
        // timeout window starts fresh from zero.
        if (levelGone && playerGone && serverGone) {
            WorldLinkMod.LOGGER.info("[WorldLink] OLD LOCAL WORLD FULLY CLOSED");

            disconnectWaitTicks = 0;
            localStage = LocalTransitionStage.READY_TO_OPEN_DESTINATION;
            return;
        }

        // The 600th call without full shutdown cancels the trip, and the destination is never
        // opened.
        if (disconnectWaitTicks >= DISCONNECT_TIMEOUT_TICKS) {
            WorldLinkMod.LOGGER.error("[WorldLink] LOCAL WORLD SHUTDOWN TIMED OUT");
            WorldLinkMod.LOGGER.error("[WorldLink] levelGone={}", levelGone);
            WorldLinkMod.LOGGER.error("[WorldLink] playerGone={}", playerGone);
            WorldLinkMod.LOGGER.error("[WorldLink] connectionGone={}", connectionGone);
            WorldLinkMod.LOGGER.error("[WorldLink] serverGone={}", serverGone);
            WorldLinkMod.LOGGER.error("[WorldLink] Destination was NOT opened.");

            cancelTransition();
        }
    }

    /**
     * Convenience form that always enables player data transfer.
     */
    public static boolean beginLocalWorldTransition(Minecraft client, String saveFolder, String destinationName) {
        return beginLocalWorldTransition(client, saveFolder, destinationName, true);
    }

    public static boolean beginLocalWorldTransition(
            Minecraft client,
            String saveFolder,
            String destinationName,
            boolean playerDataTransferEnabled
    ) {
        if (client == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Minecraft instance is null.");
            return false;
        }

        // Busy and arrival-protection checks come before input validation, so a blocked request
        // never touches the pending state.
        if (isTransitionInProgress()) {
            WorldLinkMod.LOGGER.info("[WorldLink] World transition already active.");
            return false;
        }

        if (arrivalPortalExitRequired) {
            WorldLinkMod.LOGGER.info("[WorldLink] Portal blocked until player exits the arrival portal.");
            return false;
        }

        // A null or blank name becomes the default label, and every name is then trimmed; for
        // example "  Nether Hub  " becomes "Nether Hub".
        if (destinationName == null || destinationName.isBlank()) {
            destinationName = "Unknown Destination";
        }
        destinationName = destinationName.trim();

        // A null folder is turned into an empty string so that trim and the blank check below can
        // run without a null test.
        if (saveFolder == null) {
            saveFolder = "";
        }
        saveFolder = saveFolder.trim();

        // Only the folder is required; an empty folder rejects the request with no state changed.
        if (saveFolder.isBlank()) {
            WorldLinkMod.LOGGER.error("[WorldLink] Cannot start local-world transition.");
            WorldLinkMod.LOGGER.error("[WorldLink] Destination save folder is empty.");
            return false;
        }

        pendingSaveFolder = saveFolder;
        pendingDestinationName = destinationName;
        pendingPlayerDataTransferEnabled = playerDataTransferEnabled;

        // All three flags are written together so that a leftover remote flag cannot suppress the
        // local stage machine.
        transitionInProgress = true;
        destinationOpening = false;
        remoteServerTransition = false;

        // Arms the countdown that tickTransitionDelay consumes before the disconnect.
        transitionDelayTicks = TRANSITION_DELAY_TICKS;
        disconnectWaitTicks = 0;

        localStage = LocalTransitionStage.WAITING_BEFORE_DISCONNECT;

        // Hands a new transition screen to m_91152_ at once; clientTick re-creates it if it is
        // replaced during the waiting stages.
        client.m_91152_(new WorldLinkTransitionScreen(pendingDestinationName, pendingPlayerDataTransferEnabled));

        WorldLinkMod.LOGGER.info("[WorldLink] LOCAL WORLD TRANSITION QUEUED");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingDestinationName);
        WorldLinkMod.LOGGER.info("[WorldLink] Save folder: {}", pendingSaveFolder);

        // Resets the tick handler's teleport state whenever a local trip starts.
        WorldLinkClientTickHandler.resetTeleportState();

        return true;
    }

    /**
     * Re-checks that the old world is gone because state can change between the shutdown poll and
     * this tick; if it is not gone, the stage steps back instead of cancelling.
     */
    private static void openDestinationWorld(Minecraft client, String saveFolder) {
        if (saveFolder == null || saveFolder.isBlank()) {
            WorldLinkMod.LOGGER.error("[WorldLink] Destination save folder is empty.");
            cancelTransition();
            return;
        }

        // Sends the stage back to WAITING_FOR_OLD_WORLD_SHUTDOWN, whose counter was zeroed on
        // advance, so the 600-tick timeout applies again.
        if (client.m_91092_() != null) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Destination open delayed because old IntegratedServer still exists.");
            destinationOpening = false;
            localStage = LocalTransitionStage.WAITING_FOR_OLD_WORLD_SHUTDOWN;
            return;
        }

        if (client.f_91073_ != null || client.f_91074_ != null) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Destination open delayed because old client world/player still exists.");
            destinationOpening = false;
            localStage = LocalTransitionStage.WAITING_FOR_OLD_WORLD_SHUTDOWN;
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] OPENING DESTINATION WORLD");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingDestinationName);
        WorldLinkMod.LOGGER.info("[WorldLink] Save folder: {}", saveFolder);

        try {
            // The result of m_231466_ is the WorldOpenFlows object whose load method is invoked
            // reflectively below.
            WorldOpenFlows flows = client.m_231466_();

            if (flows == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] createWorldOpenFlows() returned null.");
                cancelTransition();
                return;
            }

            // The method is looked up by shape rather than bound directly, and every public method
            // is logged when none fits.
            Method loadMethod = findWorldLoadMethod();

            if (loadMethod == null) {
                WorldLinkMod.LOGGER.error("[WorldLink] Could not find WorldOpenFlows local-world loading method.");
                WorldLinkMod.LOGGER.error("[WorldLink] Available WorldOpenFlows methods:");

                for (Method method : WorldOpenFlows.class.getMethods()) {
                    WorldLinkMod.LOGGER.error("[WorldLink] {}", method);
                }

                cancelTransition();
                return;
            }

            // Whatever screen is current, normally the transition screen, is passed as the
            // loader's parent screen.
            Screen parent = client.f_91080_;
            WorldLinkMod.LOGGER.info("[WorldLink] Parent screen: {}", parent == null ? "null" : parent.getClass().getName());
            // Exceptions thrown inside the invoked method arrive wrapped in
            // InvocationTargetException and are handled by the catch below.
            loadMethod.invoke(flows, parent, saveFolder);

            WorldLinkMod.LOGGER.info("[WorldLink] DESTINATION WORLD REQUEST SENT");
            WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingDestinationName);
            WorldLinkMod.LOGGER.info("[WorldLink] Save folder: {}", saveFolder);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error("[WorldLink] FAILED TO OPEN DESTINATION WORLD");
            WorldLinkMod.LOGGER.error("[WorldLink] Destination: {}", pendingDestinationName);
            WorldLinkMod.LOGGER.error("[WorldLink] Save folder: {}", saveFolder);
            WorldLinkMod.LOGGER.error("[WorldLink] ========================================", throwable);
            cancelTransition();
        }
    }

    /**
     * Accepts public methods taking a Screen or subtype, then a String. A method named loadLevel
     * or m_233133_ is returned at once; otherwise the last match found is returned, and getMethods
     * lists methods in no set order. Returns null when nothing matches.
     */
    private static Method findWorldLoadMethod() {
        Method fallback = null;

        for (Method method : WorldOpenFlows.class.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();

            if (parameters.length != 2) {
                continue;
            }

            if (!Screen.class.isAssignableFrom(parameters[0])) {
                continue;
            }

            if (parameters[1] != String.class) {
                continue;
            }

            // Overwritten on each match, so with several unnamed candidates the choice depends on
            // listing order.
            fallback = method;

            if (method.getName().equals("loadLevel")) {
                return method;
            }

            if (method.getName().equals("m_233133_")) {
                return method;
            }
        }

        return fallback;
    }

    /**
     * Sends the relay envelope stored in WorldLinkClientRelayState without clearing it there and
     * without changing any transition flags.
     */
    public static boolean submitPendingRelayEnvelopeToDestination() {
        if (!WorldLinkClientRelayState.hasPendingEnvelope()) {
            WorldLinkMod.LOGGER.warn("[WorldLink] CLIENT_RELAY submission requested with no pending envelope.");
            return false;
        }

        byte[] encodedEnvelope = WorldLinkClientRelayState.getPendingEnvelope();

        // A present but null or zero-length envelope is rejected rather than sent as an empty
        // packet.
        if (encodedEnvelope == null || encodedEnvelope.length == 0) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] CLIENT_RELAY submission rejected because stored envelope bytes are empty."
            );
            return false;
        }

        WorldLinkNetwork.sendToServer(
                new WorldLinkRelaySubmitPacket(encodedEnvelope)
        );

        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT RELAY ENVELOPE SUBMITTED TO DESTINATION");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Encoded envelope bytes: {}",
                encodedEnvelope.length
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Durable recovery claim remains on standby."
        );
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Transition remains locked pending relay acknowledgement."
        );

        return true;
    }

    /**
     * Ends a local trip: it sends any pending relay envelope, resets every local field, arms
     * arrival protection and closes the transition screen.
     */
    public static void clearTransitionLock() {
        // Remote trips must end through completeRemoteServerTransition; this call leaves them
        // untouched.
        if (remoteServerTransition) {
            WorldLinkMod.LOGGER.info("[WorldLink] clearTransitionLock() ignored for remote transition.");
            return;
        }

        // A repeated call after the lock is already cleared returns here, so arrival protection is
        // not re-armed and the envelope is not sent twice.
        if (!transitionInProgress && !destinationOpening) {
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] LOCAL WORLD TRANSITION COMPLETE");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination world is stable.");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingDestinationName);

        // Sends the same envelope as submitPendingRelayEnvelopeToDestination, only when it has
        // bytes, and leaves the relay state itself in place.
        if (WorldLinkClientRelayState.hasPendingEnvelope()) {
            byte[] pendingEnvelope = WorldLinkClientRelayState.getPendingEnvelope();

            if (pendingEnvelope != null && pendingEnvelope.length > 0) {
                WorldLinkNetwork.sendToServer(
                        new WorldLinkRelaySubmitPacket(pendingEnvelope)
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] CLIENT RELAY ENVELOPE SUBMITTED TO DESTINATION"
                );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Encoded envelope bytes: {}",
                        pendingEnvelope.length
                );
            }
        }

        transitionInProgress = false;
        destinationOpening = false;
        remoteServerTransition = false;

        localStage = LocalTransitionStage.IDLE;

        transitionDelayTicks = 0;
        disconnectWaitTicks = 0;

        // Protection starts unobserved, so the player must first be seen inside the arrival portal
        // and then outside it for five ticks.
        beginArrivalProtection();

        pendingSaveFolder = null;
        pendingDestinationName = null;
        pendingPlayerDataTransferEnabled = true;

        capturedIntegratedServer = null;
        capturedIntegratedServerIdentity = 0;

        WorldLinkClientTickHandler.resetTeleportState();

        // The screen is cleared only if it is still a transition screen, so a screen that the
        // loader or player opened is kept.
        Minecraft client = Minecraft.m_91087_();

        if (client != null && client.f_91080_ instanceof WorldLinkTransitionScreen) {
            client.m_91152_(null);
        }
    }

    /**
     * Resets every trip field, including the remote name and arrival protection, and unlike
     * clearTransitionLock it neither sends the relay envelope nor arms protection.
     */
    public static void cancelTransition() {
        WorldLinkMod.LOGGER.info("[WorldLink] Cancelling WorldLink transition.");

        transitionInProgress = false;
        destinationOpening = false;
        remoteServerTransition = false;

        localStage = LocalTransitionStage.IDLE;

        transitionDelayTicks = 0;
        disconnectWaitTicks = 0;

        pendingSaveFolder = null;
        pendingDestinationName = null;
        pendingPlayerDataTransferEnabled = true;
        remoteDestinationName = null;

        capturedIntegratedServer = null;
        capturedIntegratedServerIdentity = 0;
        // Clearing this lets the player try again at once after a failed trip.
        arrivalPortalExitRequired = false;

        WorldLinkClientTickHandler.resetTeleportState();

        Minecraft client = Minecraft.m_91087_();

        if (client != null && client.f_91080_ instanceof WorldLinkTransitionScreen) {
            client.m_91152_(null);
        }
    }

    /**
     * A null server is logged and ignored, leaving any earlier capture in place.
     */
    public static void setCapturedIntegratedServer(IntegratedServer server) {
        if (server == null) {
            WorldLinkMod.LOGGER.info("[WorldLink] No IntegratedServer supplied.");
            return;
        }

        capturedIntegratedServer = server;
        // Stores the identity hash rather than hashCode, so the value refers to this particular
        // object.
        capturedIntegratedServerIdentity = System.identityHashCode(server);
    }

    /**
     * Sets all three flags so that isTransitionInProgress reports busy while clientTick skips the
     * stage machine.
     */
    public static boolean beginRemoteServerTransition(String destinationName) {
        if (isTransitionInProgress()) {
            WorldLinkMod.LOGGER.info("[WorldLink] Remote transition rejected because another transition is active.");
            return false;
        }

        if (arrivalPortalExitRequired) {
            WorldLinkMod.LOGGER.info("[WorldLink] Remote transition blocked until player exits the arrival portal.");
            return false;
        }

        // The name gets the same default as a local trip and is then trimmed.
        if (destinationName == null || destinationName.isBlank()) {
            destinationName = "Unknown Destination";
        }

        remoteDestinationName = destinationName.trim();

        remoteServerTransition = true;
        transitionInProgress = true;
        destinationOpening = true;

        // Keep the local stage idle so this never drives the local disconnect/open handoff.
        localStage = LocalTransitionStage.IDLE;

        // Clearing local counters and pending data keeps a leftover local trip from resuming after
        // the remote lock ends.
        transitionDelayTicks = 0;
        disconnectWaitTicks = 0;

        pendingSaveFolder = null;
        pendingDestinationName = null;
        pendingPlayerDataTransferEnabled = true;

        WorldLinkClientTickHandler.resetTeleportState();

        WorldLinkMod.LOGGER.info("[WorldLink] REMOTE TRANSITION LOCK ENABLED");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", remoteDestinationName);

        return true;
    }

    /**
     * Only logs the login; the lock stays held until completeRemoteServerTransition.
     */
    public static void onRemoteServerLogin() {
        if (!remoteServerTransition) {
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] REMOTE SERVER LOGIN DETECTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", remoteDestinationName);
    }

    /**
     * Does nothing unless a remote trip is active; otherwise it releases the lock, arms arrival
     * protection and resets the teleport state, without touching the screen.
     */
    public static void completeRemoteServerTransition() {
        if (!remoteServerTransition) {
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] REMOTE SERVER TRANSITION COMPLETE");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", remoteDestinationName);

        remoteServerTransition = false;
        transitionInProgress = false;
        destinationOpening = false;

        localStage = LocalTransitionStage.IDLE;

        transitionDelayTicks = 0;
        disconnectWaitTicks = 0;

        beginArrivalProtection();

        remoteDestinationName = null;

        WorldLinkClientTickHandler.resetTeleportState();
    }

    /**
     * Starts a local trip with player data transfer enabled and discards whether the request was
     * accepted.
     */
    public static void openWorld(Minecraft minecraft, String saveFolder, String destination) {
        beginLocalWorldTransition(minecraft, saveFolder, destination);
    }
}
