/*
 * Runs the client side of portal travel. A main-hand right click on the portal block opens its
 * configuration screen. activatePortal validates the portal, records the destination in static
 * fields and sends a prepare packet to the server. It then waits for exactly one reply handler:
 * completePreparedTravel (commits a transfer ID, writes a recovery file, then leaves),
 * completePreparedTravelWithoutPlayerData (leaves with no ID or file) or failPreparedTravel
 * (clears everything). The pending fields, the transfer ID and the recovery file are shared state.
 * They are loaded from disk on first query, so an unfinished transfer from an earlier session
 * blocks new trips until clearCurrentTransferId or completeTravelOnlyRemoteArrival resets it.
 */
package com.lanlevio.worldlink.client;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.block.WorldLinkPortalBlock;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;
import com.lanlevio.worldlink.client.screen.WorldLinkPortalConfigScreen;
import com.lanlevio.worldlink.network.WorldLinkNetwork;
import com.lanlevio.worldlink.network.WorldLinkTravelPreparationFailedPacket;
import com.lanlevio.worldlink.network.WorldLinkTravelPreparePacket;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "worldlink", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldLinkClientPortalActions {

    /**
     * Kind of destination the recorded trip targets. It is public because
     * getPendingDestinationType returns it. NONE means nothing is recorded, and it is also what
     * parseDestinationType returns for unreadable text, which every loader treats as invalid.
     */
    public enum PendingDestinationType {
        NONE,
        LOCAL_WORLD,
        REMOTE_SERVER
    }

    /**
     * Which kind of PREPARED reply was accepted. PLAYER_DATA_TRANSFER comes with a transfer ID and
     * a recovery file, while TRAVEL_ONLY has neither. The mode is never written to the recovery
     * file, so after a restart it reads NONE even when a transfer was restored from disk.
     */
    private enum ActivePreparationMode {
        NONE,
        PLAYER_DATA_TRANSFER,
        TRAVEL_ONLY
    }

    /**
     * Every prepare call and every clear path resets this to NONE. Only
     * isTravelOnlyRemoteArrivalPending reads it.
     */
    private static ActivePreparationMode activePreparationMode = ActivePreparationMode.NONE;

    /**
     * Raised when a prepare packet is sent and lowered by whichever reply handler runs first.
     * While it is true, activatePortal drops new activations. While it is false, all three reply
     * handlers ignore what arrives.
     */
    private static boolean waitingForTravelPreparedAck = false;
    /**
     * Together with the fields below, this describes the single trip that can be in flight. Only
     * the fields of one destination kind are populated at a time, because each prepare and load
     * path clears the other kind.
     */
    private static PendingDestinationType pendingDestinationType = PendingDestinationType.NONE;

    /**
     * Set only for LOCAL_WORLD trips, and stored already trimmed. The display name falls back to
     * the save folder wherever it would otherwise be blank.
     */
    private static String pendingLocalSaveFolder = null;
    private static String pendingLocalDestinationName = null;

    /**
     * Remote counterpart of the local fields. The port uses -1 as its unset value, and every port
     * check here (valid range 1 to 65535) rejects it.
     */
    private static String pendingRemoteServerName = null;
    private static String pendingRemoteAddress = null;
    private static int pendingRemotePort = -1;

    /**
     * Non-null only after a player-data PREPARED reply or after a recovery file loaded.
     * hasCurrentTransfer and the isPending and hasRecoverable queries all key on it.
     */
    private static java.util.UUID currentTransferId = null;

    /**
     * Both recovery files live in a worldlink folder under the game directory. The generic file
     * holds either destination kind. The legacy file holds remote data only; it is read only when
     * no generic file exists, and is deleted once its content has been rewritten in generic form.
     */
    private static final String RECOVERY_DIRECTORY_NAME = "worldlink";
    private static final String RECOVERY_FILE_NAME = "pending_transfer.properties";
    private static final String LEGACY_REMOTE_RECOVERY_FILE_NAME = "pending_remote_transfer.properties";

    /**
     * Property keys shared by the writer and both loaders. The legacy loader reads the transferId,
     * serverName, address and port keys with the same names.
     */
    private static final String KEY_TRANSFER_ID = "transferId";
    private static final String KEY_MODE = "mode";
    private static final String KEY_DESTINATION_NAME = "destinationName";
    private static final String KEY_SAVE_FOLDER = "saveFolder";
    private static final String KEY_SERVER_NAME = "serverName";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PORT = "port";

    /**
     * Guards the lazy load. Once set, neither file is read again during this run, even if the
     * first read failed or the file held invalid values.
     */
    private static boolean recoveryStateLoaded = false;

    /**
     * Every guard below returns without touching the event, so clicks that don't match keep their
     * normal handling.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand events are ignored, so a single click cannot open the screen twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        // Proceeds only when m_41619_ on the stack returned by m_21120_ for this hand is true.
        if (!event.getEntity().m_21120_(event.getHand()).m_41619_()) {
            return;
        }

        // Continues only when the level's f_46443_ flag is true.
        if (!event.getLevel().f_46443_) {
            return;
        }

        BlockPos pos = event.getPos();
        BlockState state = event.getLevel().m_8055_(pos);

        // Checks the block from its state first. The block-entity check below then requires a
        // WorldLinkPortalBlockEntity, so a portal block without that entity falls through with the
        // event left uncancelled.
        if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
            return;
        }

        BlockEntity blockEntity = event.getLevel().m_7702_(pos);

        if (blockEntity instanceof WorldLinkPortalBlockEntity portal) {
            Minecraft minecraft = Minecraft.m_91087_();

            minecraft.m_91152_(new WorldLinkPortalConfigScreen(portal));

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Opened portal configuration screen for portal {} at {}",
                    portal.getPortalId(),
                    pos
            );

            // Cancelling with SUCCESS stops Forge's normal right-click handling for this click, so
            // only the configuration screen opens.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Starts a trip from the portal at pos. It checks the client objects, reads the portal's
     * destination mode, refuses while a committed transfer or a prepare request is outstanding,
     * and hands off to the matching prepare method. The player is not moved here; leaving the
     * source only starts once a PREPARED reply reaches one of the completion methods.
     */
    public static void activatePortal(BlockPos pos) {
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT PORTAL ACTIVATION");
        WorldLinkMod.LOGGER.info("[WorldLink] Portal position: {}", pos);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Minecraft instance is null.");
            return;
        }

        if (minecraft.f_91074_ == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Client player is null.");
            return;
        }

        if (minecraft.f_91073_ == null) {
            WorldLinkMod.LOGGER.error("[WorldLink] Client level is null.");
            return;
        }

        BlockEntity blockEntity = minecraft.f_91073_.m_7702_(pos);

        if (!(blockEntity instanceof WorldLinkPortalBlockEntity portal)) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] No WorldLinkPortalBlockEntity found at {}",
                    pos
            );
            // Each refusal path resets the tick handler's teleport state so the portal can trigger
            // again. The already-waiting case below is the one path that does not reset it.
            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        WorldLinkPortalBlockEntity.DestinationMode destinationMode =
                portal.getDestinationMode();

        // A null mode and AUTOMATIC are both treated as "not configured" and reported to the
        // player in the same way.
        if (destinationMode == null
                || destinationMode == WorldLinkPortalBlockEntity.DestinationMode.AUTOMATIC) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Portal {} is not configured.",
                    portal.getPortalId()
            );

            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§e[WorldLink] This portal has not been configured yet."
                    ),
                    true
            );

            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        // The recovery file is loaded before the check below, so a transfer left over from a
        // previous session blocks a new trip even if nothing else has queried the state yet.
        ensureRecoveryStateLoaded();

        // Only one set of pending fields and one recovery file exists. Preparing a second trip
        // here would overwrite the committed transfer's destination, so the player must finish or
        // recover that transfer first.
        if (hasCurrentTransfer()) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] New travel rejected because an unresolved player transfer already exists."
            );
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Existing transfer ID: {}",
                    currentTransferId
            );
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Existing destination mode: {}",
                    pendingDestinationType
            );

            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§e[WorldLink] A previous player transfer is still pending."
                    ),
                    false
            );

            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§7Complete or recover that transfer before starting another WorldLink trip."
                    ),
                    false
            );

            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        // A repeated activation while the first request is outstanding is dropped without
        // resetting anything. The first request's reply then still finds the flag raised and its
        // destination intact.
        if (waitingForTravelPreparedAck) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Player-data travel preparation is already pending."
            );
            return;
        }

        if (destinationMode == WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD) {
            prepareLocalWorldTravel(minecraft, portal);
            return;
        }

        if (destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER) {
            prepareRemoteServerTravel(minecraft, portal);
            return;
        }

        // Reached only when DestinationMode has a value other than null, AUTOMATIC, LOCAL_WORLD or
        // REMOTE_SERVER.
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Unsupported portal destination mode: {}",
                destinationMode
        );

        minecraft.f_91074_.m_5661_(
                Component.m_237113_("§c[WorldLink] Unsupported portal destination."),
                true
        );

        WorldLinkClientTickHandler.resetTeleportState();
    }

    /**
     * Records the local destination and sends a LOCAL_WORLD prepare packet carrying the trimmed
     * save folder. No world change happens until a reply handler continues the trip. The portal's
     * own validity check must pass, and the folder must also be non-blank.
     */
    private static void prepareLocalWorldTravel(Minecraft minecraft,
                                                WorldLinkPortalBlockEntity portal) {
        String saveFolder = portal.getLocalSaveFolder();

        if (!portal.hasValidLocalDestination()
                || saveFolder == null
                || saveFolder.isBlank()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Portal {} has an invalid local-world destination.",
                    portal.getPortalId()
            );

            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§c[WorldLink] This portal's local world is not configured correctly."
                    ),
                    true
            );

            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        // The save folder doubles as the display name, and both are trimmed, so a folder of "
        // Survival " is stored, logged and sent as "Survival".
        String destinationName = saveFolder;

        pendingDestinationType = PendingDestinationType.LOCAL_WORLD;
        pendingLocalSaveFolder = saveFolder.trim();
        pendingLocalDestinationName = destinationName.trim();
        // Clears the remote fields, any old transfer ID and the previous mode, so the reply
        // handlers see only this trip's data.
        clearRemoteDestinationFields();
        currentTransferId = null;
        activePreparationMode = ActivePreparationMode.NONE;
        // The flag is raised only after every destination field is set, so any reply that finds it
        // raised also finds a complete destination.
        waitingForTravelPreparedAck = true;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] LOCAL WORLD TRAVEL PREPARATION REQUEST");
        WorldLinkMod.LOGGER.info("[WorldLink] Portal ID: {}", portal.getPortalId());
        WorldLinkMod.LOGGER.info("[WorldLink] Portal Name: {}", portal.getPortalName());
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingLocalDestinationName);
        WorldLinkMod.LOGGER.info("[WorldLink] Save Folder: {}", pendingLocalSaveFolder);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Client remains in the source world until player snapshot storage is acknowledged."
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        WorldLinkNetwork.sendToServer(
                new WorldLinkTravelPreparePacket(
                        WorldLinkTravelPreparePacket.DestinationType.LOCAL_WORLD,
                        pendingLocalSaveFolder
                )
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Travel prepare packet sent for LOCAL_WORLD. Waiting for PREPARED acknowledgement."
        );
    }

    /**
     * Records the remote destination and sends a REMOTE_SERVER prepare packet whose payload is a
     * normalised address:port identifier. As with local trips, the player stays connected until a
     * reply arrives.
     */
    private static void prepareRemoteServerTravel(Minecraft minecraft,
                                                  WorldLinkPortalBlockEntity portal) {
        if (!portal.hasValidRemoteDestination()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Portal {} has an invalid remote-server destination.",
                    portal.getPortalId()
            );

            minecraft.f_91074_.m_5661_(
                    Component.m_237113_(
                            "§c[WorldLink] This portal's remote server is not configured correctly."
                    ),
                    true
            );

            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        String serverName = portal.getRemoteServerName();
        String remoteAddress = portal.getRemoteAddress();
        int remotePort = portal.getRemotePort();

        // A blank server name falls back to the raw address, so the logs, the connect screen and
        // the recovery file still have a name to show.
        if (serverName == null || serverName.isBlank()) {
            serverName = remoteAddress;
        }

        pendingDestinationType = PendingDestinationType.REMOTE_SERVER;
        clearLocalDestinationFields();
        pendingRemoteServerName = serverName;
        pendingRemoteAddress = remoteAddress;
        pendingRemotePort = remotePort;
        currentTransferId = null;
        activePreparationMode = ActivePreparationMode.NONE;
        waitingForTravelPreparedAck = true;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] REMOTE TRAVEL PREPARATION REQUEST");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingRemoteServerName);
        WorldLinkMod.LOGGER.info("[WorldLink] Address: {}", pendingRemoteAddress);
        WorldLinkMod.LOGGER.info("[WorldLink] Port: {}", pendingRemotePort);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Client remains connected until source snapshot is acknowledged."
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        // The relay identifier lower-cases the trimmed address with Locale.ROOT and appends the
        // port. For example, " MyHost " with 25565 becomes "myhost:25565". The stored
        // pendingRemoteAddress keeps its original case and spacing.
        String relayDestinationId = pendingRemoteAddress
                .trim()
                .toLowerCase(java.util.Locale.ROOT)
                + ":"
                + pendingRemotePort;

        WorldLinkNetwork.sendToServer(
                new WorldLinkTravelPreparePacket(
                        WorldLinkTravelPreparePacket.DestinationType.REMOTE_SERVER,
                        relayDestinationId
                )
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Travel prepare packet sent for REMOTE_SERVER. Waiting for PREPARED acknowledgement."
        );
    }

    /**
     * Handles a PREPARED reply that carries a transfer ID. It re-checks the recorded destination,
     * commits the ID, writes the recovery file and only then leaves the source through the local
     * or remote continuation. If the file cannot be written, the trip is abandoned and the player
     * stays where they are.
     */
    public static void completePreparedTravel(java.util.UUID transferId) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot complete prepared travel: Minecraft instance is null."
            );
            clearPendingTravel();
            return;
        }

        // A reply that arrives with no request outstanding (late, duplicate, or after a failure)
        // is ignored and clears nothing, so it cannot wipe a transfer that is already committed.
        if (!waitingForTravelPreparedAck) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Received PREPARED acknowledgement but no travel preparation is pending."
            );
            return;
        }

        // Every rejection from here on goes through clearPendingTravel, which also deletes both
        // recovery files and resets the tick handler.
        if (transferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot complete prepared travel: transfer ID is null."
            );
            clearPendingTravel();
            return;
        }

        if (pendingDestinationType == PendingDestinationType.NONE) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] PREPARED acknowledgement arrived without a pending destination type."
            );
            clearPendingTravel();
            return;
        }

        // The destination is validated again because the static fields are public state that other
        // methods, such as clearCurrentTransferId, can change between request and reply. These
        // checks match the ones persistRecoveryState applies, so passing them means the write
        // below will not refuse on content.
        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD
                && (pendingLocalSaveFolder == null || pendingLocalSaveFolder.isBlank())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot continue prepared LOCAL_WORLD travel: save folder is invalid."
            );
            clearPendingTravel();
            return;
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            if (pendingRemoteAddress == null || pendingRemoteAddress.isBlank()) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Cannot continue prepared REMOTE_SERVER travel: address is invalid."
                );
                clearPendingTravel();
                return;
            }

            // For example, ports 0, -1 (unset) and 65536 are all rejected, while 1 and 65535 pass.
            if (pendingRemotePort <= 0 || pendingRemotePort > 65535) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Cannot continue prepared REMOTE_SERVER travel: port {} is invalid.",
                        pendingRemotePort
                );
                clearPendingTravel();
                return;
            }
        }

        // The ID and mode must be set before persisting, because persistRecoveryState writes from
        // these fields and refuses a null ID.
        currentTransferId = transferId;
        activePreparationMode = ActivePreparationMode.PLAYER_DATA_TRANSFER;
        waitingForTravelPreparedAck = false;

        // The file is written before any disconnect or world change. A crash or failed connection
        // after this point still leaves the transfer ID on disk for the next session to find.
        boolean recoveryPersisted = persistRecoveryState();
        if (!recoveryPersisted) {
            WorldLinkMod.LOGGER.error("[WorldLink] ========================================");
            WorldLinkMod.LOGGER.error("[WorldLink] CLIENT RECOVERY STATE WRITE FAILED");
            WorldLinkMod.LOGGER.error("[WorldLink] Transfer ID: {}", currentTransferId);
            WorldLinkMod.LOGGER.error("[WorldLink] Destination mode: {}", pendingDestinationType);
            WorldLinkMod.LOGGER.error("[WorldLink] Client will remain at the source.");
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Persistent server transfer remains pending and will expire normally."
            );
            WorldLinkMod.LOGGER.error("[WorldLink] ========================================");

            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§c[WorldLink] Travel could not continue safely."
                        ),
                        false
                );

                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§7Client recovery information could not be saved."
                        ),
                        false
                );

                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§7You have not been disconnected from the source."
                        ),
                        false
                );
            }

            // Clearing drops the in-memory ID and deletes any recovery file, so the client forgets
            // this transfer entirely while staying at the source.
            clearPendingTravel();
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PREPARED WORLDLINK TRAVEL CONTINUING");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Destination mode: {}", pendingDestinationType);
        WorldLinkMod.LOGGER.info("[WorldLink] Client recovery state: PERSISTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Source server acknowledged snapshot storage.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD) {
            // true tells the local-world manager that a player-data transfer accompanies this
            // trip.
            continuePreparedLocalTravel(minecraft, true);
            return;
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            continuePreparedRemoteTravel(minecraft);
            return;
        }

        WorldLinkMod.LOGGER.error(
                "[WorldLink] Prepared travel reached unsupported destination mode {}.",
                pendingDestinationType
        );

        WorldLinkClientTickHandler.resetTeleportState();
    }

    /**
     * Handles a PREPARED reply for travel without player data. It runs the same destination
     * checks, but keeps no transfer ID and writes no recovery file. The mode becomes TRAVEL_ONLY,
     * which isTravelOnlyRemoteArrivalPending looks for once a remote trip has connected.
     */
    public static void completePreparedTravelWithoutPlayerData() {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot complete travel-only preparation: Minecraft instance is null."
            );
            clearPendingTravel();
            return;
        }

        if (!waitingForTravelPreparedAck) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Received TRAVEL_ONLY PREPARED acknowledgement but no travel preparation is pending."
            );
            return;
        }

        if (pendingDestinationType == PendingDestinationType.NONE) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] TRAVEL_ONLY PREPARED acknowledgement arrived without a pending destination type."
            );
            clearPendingTravel();
            return;
        }

        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD
                && (pendingLocalSaveFolder == null || pendingLocalSaveFolder.isBlank())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot continue TRAVEL_ONLY LOCAL_WORLD travel: save folder is invalid."
            );
            clearPendingTravel();
            return;
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            if (pendingRemoteAddress == null || pendingRemoteAddress.isBlank()) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Cannot continue TRAVEL_ONLY REMOTE_SERVER travel: address is invalid."
                );
                clearPendingTravel();
                return;
            }

            if (pendingRemotePort <= 0 || pendingRemotePort > 65535) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Cannot continue TRAVEL_ONLY REMOTE_SERVER travel: port {} is invalid.",
                        pendingRemotePort
                );
                clearPendingTravel();
                return;
            }
        }

        // With no ID, hasCurrentTransfer is false, so this trip never blocks later activations and
        // never shows up as recoverable.
        currentTransferId = null;
        activePreparationMode = ActivePreparationMode.TRAVEL_ONLY;
        waitingForTravelPreparedAck = false;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] TRAVEL-ONLY PREPARATION ACCEPTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination mode: {}", pendingDestinationType);
        WorldLinkMod.LOGGER.info("[WorldLink] Player-data transfer: DISABLED");
        WorldLinkMod.LOGGER.info("[WorldLink] Client recovery state: NOT CREATED");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination transport may now begin.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD) {
            // false tells the local-world manager that no player data accompanies this trip.
            continuePreparedLocalTravel(minecraft, false);
            return;
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            continuePreparedRemoteTravel(minecraft);
            return;
        }

        WorldLinkMod.LOGGER.error(
                "[WorldLink] TRAVEL_ONLY preparation reached unsupported destination mode {}.",
                pendingDestinationType
        );

        WorldLinkClientTickHandler.resetTeleportState();
    }

    /**
     * Forwards unchanged, because completePreparedTravel already branches on the recorded
     * destination kind.
     */
    public static void completePreparedRemoteTravel(java.util.UUID transferId) {
        completePreparedTravel(transferId);
    }

    /**
     * Passes the recorded folder, name and player-data flag to
     * WorldLinkLocalWorldManager.beginLocalWorldTransition. On failure the player is told and the
     * tick handler is reset. The pending fields, transfer ID and recovery file are left as they
     * are, which is why the message can say the transfer was retained.
     */
    private static void continuePreparedLocalTravel(
            Minecraft minecraft,
            boolean playerDataTransferEnabled
    ) {
        String saveFolder = pendingLocalSaveFolder;
        String destinationName = pendingLocalDestinationName;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PREPARED LOCAL WORLD TRAVEL CONTINUING");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", destinationName);
        WorldLinkMod.LOGGER.info("[WorldLink] Save Folder: {}", saveFolder);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Beginning existing local-world transition flow."
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        boolean started = WorldLinkLocalWorldManager.beginLocalWorldTransition(
                minecraft,
                saveFolder,
                destinationName,
                playerDataTransferEnabled
        );

        if (!started) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed to begin prepared local-world transition to {}.",
                    saveFolder
            );

            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§c[WorldLink] Failed to open local world: "
                                        + saveFolder
                        ),
                        true
                );

                if (playerDataTransferEnabled) {
                    minecraft.f_91074_.m_5661_(
                            Component.m_237113_(
                                    "§e[WorldLink] Your prepared player transfer has been retained for recovery."
                            ),
                            false
                    );
                } else {
                    minecraft.f_91074_.m_5661_(
                            Component.m_237113_(
                                    "§7[WorldLink] No player-data transfer was created for this trip."
                            ),
                            false
                    );
                }
            }

            WorldLinkClientTickHandler.resetTeleportState();
        }
    }

    /**
     * Copies the three remote fields and delegates to connectToRemoteServer. The transfer ID stays
     * in its static field so that later queries and logs still see it.
     */
    private static void continuePreparedRemoteTravel(Minecraft minecraft) {
        String serverName = pendingRemoteServerName;
        String remoteAddress = pendingRemoteAddress;
        int remotePort = pendingRemotePort;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PREPARED REMOTE TRAVEL CONTINUING");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", serverName);
        WorldLinkMod.LOGGER.info("[WorldLink] Address: {}", remoteAddress);
        WorldLinkMod.LOGGER.info("[WorldLink] Port: {}", remotePort);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Beginning existing remote connection flow."
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        connectToRemoteServer(minecraft, serverName, remoteAddress, remotePort);
    }

    /**
     * Handles a FAILED reply. It logs the reason, clears all pending state and both recovery files
     * through clearPendingTravel, and then shows the player a message chosen by the reason. It
     * does nothing when no request is outstanding.
     */
    public static void failPreparedTravel(
            WorldLinkTravelPreparationFailedPacket.FailureReason failureReason,
            ResourceLocation failedHandlerId
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (!waitingForTravelPreparedAck) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Received FAILED preparation acknowledgement but no travel preparation is pending."
            );
            return;
        }

        // A null reason is treated as INTERNAL_ERROR, so the switch below always has a case that
        // matches.
        if (failureReason == null) {
            failureReason =
                    WorldLinkTravelPreparationFailedPacket.FailureReason.INTERNAL_ERROR;
        }

        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.error("[WorldLink] WORLDLINK TRAVEL PREPARATION FAILED");
        WorldLinkMod.LOGGER.error("[WorldLink] Destination mode: {}", pendingDestinationType);
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Failure reason: {}",
                failureReason
        );

        if (failedHandlerId != null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed handler: {}",
                    failedHandlerId
            );
        }

        WorldLinkMod.LOGGER.error("[WorldLink] No player data was transferred.");
        WorldLinkMod.LOGGER.error(
                "[WorldLink] Portal travel will remain disarmed until the player exits the portal."
        );
        WorldLinkMod.LOGGER.error("[WorldLink] ========================================");

        // State is cleared before the chat messages, so the reset still happens when there is no
        // client player and the messages are skipped.
        clearPendingTravel();

        if (minecraft != null && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_(
                            "§c[WorldLink] Travel failed."
                    ),
                    false
            );

            // Each reason maps to its own line of text. For PLAYER_DATA_CAPTURE_FAILED the wording
            // depends on whether the reply named a handler.
            minecraft.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_(
                            switch (failureReason) {
                                case INVALID_DESTINATION ->
                                        "§7The destination could not be prepared safely.";

                                case PLAYER_DATA_CAPTURE_FAILED ->
                                        failedHandlerId == null
                                                ? "§7Your player data could not be captured safely."
                                                : "§7A player-data compatibility handler could not prepare your data.";

                                case SERIALIZATION_FAILED ->
                                        "§7Your player data failed its safety verification.";

                                case RAM_STORAGE_FAILED ->
                                        "§7The temporary transfer transaction could not be created safely.";

                                case PERSISTENT_STORAGE_FAILED ->
                                        "§7The transfer service is currently unavailable.";

                                case PERSISTENT_VERIFICATION_FAILED ->
                                        "§7The stored transfer could not be verified safely.";

                                case READ_BACK_FAILED ->
                                        "§7The stored transfer could not be read back safely.";

                                case SNAPSHOT_MISMATCH ->
                                        "§7The stored player data did not match the source snapshot.";

                                case INTERNAL_ERROR ->
                                        "§7An internal error prevented safe travel.";
                            }
                    ),
                    false
            );

            // The extra handler line appears only for capture failures that came with a handler
            // ID, for example a failure reported through failPreparedRemoteTravel with a non-null
            // ID.
            if (failureReason
                    == WorldLinkTravelPreparationFailedPacket.FailureReason
                    .PLAYER_DATA_CAPTURE_FAILED
                    && failedHandlerId != null) {
                minecraft.f_91074_.m_5661_(
                        net.minecraft.network.chat.Component.m_237113_(
                                "§7Failed handler: §e" + failedHandlerId
                        ),
                        false
                );
            }

            minecraft.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_(
                            "§7No player data was transferred."
                    ),
                    false
            );

            minecraft.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_(
                            "§7Step out of the portal before trying again."
                    ),
                    false
            );

            return;
        }

        WorldLinkMod.LOGGER.warn(
                "[WorldLink] Could not display travel-preparation failure message because the client player is unavailable."
        );
    }

    /**
     * Reports a player-data capture failure for the given handler ID, which may be null. It goes
     * through the same pending-request check as any other failure.
     */
    public static void failPreparedRemoteTravel(ResourceLocation failedHandlerId) {
        failPreparedTravel(
                WorldLinkTravelPreparationFailedPacket.FailureReason.PLAYER_DATA_CAPTURE_FAILED,
                failedHandlerId
        );
    }

    /**
     * Does not load from disk, because this flag is never stored in the recovery file; only the
     * prepare methods raise it.
     */
    public static boolean isWaitingForTravelPreparedAck() {
        return waitingForTravelPreparedAck;
    }

    /**
     * Like the other getters below, it triggers the lazy load first, so the first query of a
     * session already reflects a transfer left in the recovery file.
     */
    public static java.util.UUID getCurrentTransferId() {
        ensureRecoveryStateLoaded();
        return currentTransferId;
    }

    public static boolean hasCurrentTransfer() {
        ensureRecoveryStateLoaded();
        return currentTransferId != null;
    }

    public static PendingDestinationType getPendingDestinationType() {
        ensureRecoveryStateLoaded();
        return pendingDestinationType;
    }

    /**
     * Checks only the ID and the destination kind. hasRecoverableLocalTransfer additionally
     * requires a usable save folder.
     */
    public static boolean isPendingLocalTransfer() {
        ensureRecoveryStateLoaded();
        return currentTransferId != null
                && pendingDestinationType == PendingDestinationType.LOCAL_WORLD;
    }

    /**
     * Checks only the ID and the destination kind. hasRecoverableRemoteTransfer additionally
     * validates the address and the port range.
     */
    public static boolean isPendingRemoteTransfer() {
        ensureRecoveryStateLoaded();
        return currentTransferId != null
                && pendingDestinationType == PendingDestinationType.REMOTE_SERVER;
    }

    /**
     * An ID with LOCAL_WORLD but a blank folder counts as pending but not recoverable. A loaded
     * file cannot produce that combination, because the loader rejects blank folders.
     */
    public static boolean hasRecoverableLocalTransfer() {
        ensureRecoveryStateLoaded();
        return currentTransferId != null
                && pendingDestinationType == PendingDestinationType.LOCAL_WORLD
                && pendingLocalSaveFolder != null
                && !pendingLocalSaveFolder.isBlank();
    }

    /**
     * Uses the same 1 to 65535 port range as every other check here, so the unset -1 value makes
     * the transfer unrecoverable.
     */
    public static boolean hasRecoverableRemoteTransfer() {
        ensureRecoveryStateLoaded();
        return currentTransferId != null
                && pendingDestinationType == PendingDestinationType.REMOTE_SERVER
                && pendingRemoteAddress != null
                && !pendingRemoteAddress.isBlank()
                && pendingRemotePort > 0
                && pendingRemotePort <= 65535;
    }

    public static String getPendingLocalSaveFolder() {
        ensureRecoveryStateLoaded();
        return pendingLocalSaveFolder;
    }

    public static String getPendingLocalDestinationName() {
        ensureRecoveryStateLoaded();
        return pendingLocalDestinationName;
    }

    public static String getPendingRemoteServerName() {
        ensureRecoveryStateLoaded();
        return pendingRemoteServerName;
    }

    public static String getPendingRemoteAddress() {
        ensureRecoveryStateLoaded();
        return pendingRemoteAddress;
    }

    public static int getPendingRemotePort() {
        ensureRecoveryStateLoaded();
        return pendingRemotePort;
    }

    /**
     * True only after completePreparedTravelWithoutPlayerData has accepted a remote trip and
     * before any clear runs. A restored recovery file never satisfies it, because loading sets an
     * ID and leaves the mode at NONE.
     */
    public static boolean isTravelOnlyRemoteArrivalPending() {
        ensureRecoveryStateLoaded();

        return activePreparationMode == ActivePreparationMode.TRAVEL_ONLY
                && pendingDestinationType == PendingDestinationType.REMOTE_SERVER
                && currentTransferId == null
                && !waitingForTravelPreparedAck;
    }

    /**
     * Clears every trip field and then tells WorldLinkLocalWorldManager to complete the remote
     * transition. No recovery file is touched, because TRAVEL_ONLY never writes one. Returns
     * false, changing nothing, when no such arrival is pending.
     */
    public static boolean completeTravelOnlyRemoteArrival() {
        if (!isTravelOnlyRemoteArrivalPending()) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Travel-only remote arrival completion rejected because no explicit TRAVEL_ONLY remote arrival is pending."
            );
            return false;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] REMOTE TRAVEL-ONLY ARRIVAL COMPLETE");
        WorldLinkMod.LOGGER.info("[WorldLink] No destination transfer claim is required.");
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Releasing remote transition lock and beginning arrival protection."
        );
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        activePreparationMode = ActivePreparationMode.NONE;
        waitingForTravelPreparedAck = false;
        pendingDestinationType = PendingDestinationType.NONE;
        clearLocalDestinationFields();
        clearRemoteDestinationFields();
        currentTransferId = null;

        WorldLinkLocalWorldManager.completeRemoteServerTransition();
        return true;
    }

    /**
     * Forgets a committed transfer, both in memory and on disk. Unlike clearPendingTravel, it
     * leaves WorldLinkClientRelayState and the tick handler's teleport state untouched. Loading
     * first lets the log line below report an ID that exists only in a file from an earlier
     * session.
     */
    public static void clearCurrentTransferId() {
        ensureRecoveryStateLoaded();

        if (currentTransferId != null) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Clearing committed client transfer ID: {}",
                    currentTransferId
            );
        }

        currentTransferId = null;
        activePreparationMode = ActivePreparationMode.NONE;
        waitingForTravelPreparedAck = false;
        pendingDestinationType = PendingDestinationType.NONE;
        clearLocalDestinationFields();
        clearRemoteDestinationFields();
        deleteRecoveryState();

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Client player-transfer recovery state cleared."
        );
    }

    /**
     * Resets the whole trip: in-memory state, the held relay envelope, both recovery files and the
     * tick handler's teleport state. Only call it when no committed transfer must survive.
     */
    private static void clearPendingTravel() {
        // Within this class, only this method clears WorldLinkClientRelayState.
        WorldLinkClientRelayState.clear();
        waitingForTravelPreparedAck = false;
        activePreparationMode = ActivePreparationMode.NONE;
        pendingDestinationType = PendingDestinationType.NONE;
        clearLocalDestinationFields();
        clearRemoteDestinationFields();
        currentTransferId = null;
        deleteRecoveryState();
        WorldLinkClientTickHandler.resetTeleportState();
    }

    private static void clearPendingRemoteTravel() {
        clearPendingTravel();
    }

    /**
     * Nulls both local fields, so the blank checks elsewhere treat the local destination as
     * absent.
     */
    private static void clearLocalDestinationFields() {
        pendingLocalSaveFolder = null;
        pendingLocalDestinationName = null;
    }

    /**
     * Restores the unset markers: null strings and -1 for the port, which fails every port range
     * check.
     */
    private static void clearRemoteDestinationFields() {
        pendingRemoteServerName = null;
        pendingRemoteAddress = null;
        pendingRemotePort = -1;
    }

    /**
     * Resolves gamedir/worldlink/pending_transfer.properties as an absolute, normalised path. Its
     * parent folder is created on write if it is missing.
     */
    private static java.nio.file.Path getRecoveryFilePath() {
        return net.minecraftforge.fml.loading.FMLPaths.GAMEDIR
                .get()
                .resolve(RECOVERY_DIRECTORY_NAME)
                .resolve(RECOVERY_FILE_NAME)
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Same folder as the generic file, under the legacy remote-only file name.
     */
    private static java.nio.file.Path getLegacyRemoteRecoveryFilePath() {
        return net.minecraftforge.fml.loading.FMLPaths.GAMEDIR
                .get()
                .resolve(RECOVERY_DIRECTORY_NAME)
                .resolve(LEGACY_REMOTE_RECOVERY_FILE_NAME)
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Writes the pending transfer to the generic file in java.util.Properties format after
     * checking the same rules the loaders enforce, so anything written can be loaded back. Returns
     * false, and writes nothing, when a check fails. It also returns false when the directory or
     * file write throws IOException.
     */
    private static boolean persistRecoveryState() {
        if (currentTransferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot persist client recovery state because transfer ID is null."
            );
            return false;
        }

        if (pendingDestinationType == PendingDestinationType.NONE) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot persist client recovery state because destination mode is NONE."
            );
            return false;
        }

        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD
                && (pendingLocalSaveFolder == null || pendingLocalSaveFolder.isBlank())) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Cannot persist LOCAL_WORLD recovery because save folder is empty."
            );
            return false;
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            if (pendingRemoteAddress == null || pendingRemoteAddress.isBlank()) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Cannot persist REMOTE_SERVER recovery because destination address is empty."
                );
                return false;
            }

            if (pendingRemotePort <= 0 || pendingRemotePort > 65535) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Cannot persist REMOTE_SERVER recovery because destination port {} is invalid.",
                        pendingRemotePort
                );
                return false;
            }
        }

        java.nio.file.Path recoveryFile = getRecoveryFilePath();
        java.nio.file.Path recoveryDirectory = recoveryFile.getParent();

        if (recoveryDirectory == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client recovery directory could not be resolved."
            );
            return false;
        }

        // All seven keys are always written. Keys that do not apply hold "" and the port holds -1,
        // so a LOCAL_WORLD file has empty serverName and address entries and port=-1.
        java.util.Properties properties = new java.util.Properties();

        properties.setProperty(KEY_TRANSFER_ID, currentTransferId.toString());
        properties.setProperty(KEY_MODE, pendingDestinationType.name());
        String destinationName;

        // destinationName copies the display name of the active kind, so the loader can read it
        // without knowing which name field applies.
        switch (pendingDestinationType) {
            case LOCAL_WORLD -> destinationName = pendingLocalDestinationName;
            case REMOTE_SERVER -> destinationName = pendingRemoteServerName;
            default -> destinationName = "";
        }

        properties.setProperty(
                KEY_DESTINATION_NAME,
                destinationName == null ? "" : destinationName
        );

        properties.setProperty(
                KEY_SAVE_FOLDER,
                pendingLocalSaveFolder == null ? "" : pendingLocalSaveFolder
        );

        properties.setProperty(
                KEY_SERVER_NAME,
                pendingRemoteServerName == null ? "" : pendingRemoteServerName
        );

        properties.setProperty(
                KEY_ADDRESS,
                pendingRemoteAddress == null ? "" : pendingRemoteAddress
        );

        properties.setProperty(KEY_PORT, Integer.toString(pendingRemotePort));

        try {
            java.nio.file.Files.createDirectories(recoveryDirectory);

            // CREATE together with TRUNCATE_EXISTING replaces an earlier file's content rather
            // than appending to it.
            try (java.io.OutputStream outputStream =
                         java.nio.file.Files.newOutputStream(
                                 recoveryFile,
                                 java.nio.file.StandardOpenOption.CREATE,
                                 java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                                 java.nio.file.StandardOpenOption.WRITE
                         )) {
                properties.store(
                        outputStream,
                        "WorldLink pending player transfer recovery"
                );
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed writing client player-transfer recovery file: {}",
                    recoveryFile,
                    exception
            );
            return false;
        }

        // Marks the state as loaded so a later ensureRecoveryStateLoaded does not read the file
        // back over the in-memory fields. The legacy file is deleted only after the generic file
        // has been written successfully.
        recoveryStateLoaded = true;
        deleteLegacyRecoveryState();

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT PLAYER TRANSFER RECOVERY SAVED");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Mode: {}", pendingDestinationType);

        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination: {}",
                    pendingLocalDestinationName
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Save folder: {}",
                    pendingLocalSaveFolder
            );
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination: {}",
                    pendingRemoteServerName
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Address: {}",
                    pendingRemoteAddress
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Port: {}",
                    pendingRemotePort
            );
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Recovery file: {}", recoveryFile);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return true;
    }

    /**
     * Loads the recovery state at most once per session. The flag is set before reading, so a
     * failed or invalid load is not retried, and persistRecoveryState, which runs during legacy
     * conversion, does not re-enter. When both files exist, only the generic file is read.
     */
    private static void ensureRecoveryStateLoaded() {
        if (recoveryStateLoaded) {
            return;
        }

        recoveryStateLoaded = true;

        java.nio.file.Path recoveryFile = getRecoveryFilePath();

        if (java.nio.file.Files.isRegularFile(recoveryFile)) {
            loadGenericRecoveryState(recoveryFile);
            return;
        }

        java.nio.file.Path legacyRecoveryFile = getLegacyRemoteRecoveryFilePath();

        if (java.nio.file.Files.isRegularFile(legacyRecoveryFile)) {
            // After a successful legacy load, the state is rewritten in generic form and
            // persistRecoveryState deletes the legacy file. If that write fails, memory still
            // holds the loaded transfer and the legacy file stays for the next session.
            boolean loaded = loadLegacyRemoteRecoveryState(legacyRecoveryFile);

            if (loaded && persistRecoveryState()) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] RC1 remote recovery state migrated to RC2 generic recovery format."
                );
            }
        }
    }

    /**
     * Reads the ID and the mode first, then the fields for that mode. Any invalid value logs an
     * error and returns, leaving the in-memory fields unchanged and the file on disk. A mode of
     * NONE or unknown text is rejected before either branch runs.
     */
    private static void loadGenericRecoveryState(java.nio.file.Path recoveryFile) {
        java.util.Properties properties = loadProperties(recoveryFile);

        if (properties == null) {
            return;
        }

        String transferIdValue =
                properties.getProperty(KEY_TRANSFER_ID, "").trim();
        String modeValue =
                properties.getProperty(KEY_MODE, "").trim();

        java.util.UUID loadedTransferId = parseTransferId(transferIdValue);

        if (loadedTransferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client recovery file contains an invalid transfer UUID."
            );
            return;
        }

        PendingDestinationType loadedType =
                parseDestinationType(modeValue);

        if (loadedType == PendingDestinationType.NONE) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Client recovery file contains an invalid destination mode: {}",
                    modeValue
            );
            return;
        }

        if (loadedType == PendingDestinationType.LOCAL_WORLD) {
            String saveFolder =
                    properties.getProperty(KEY_SAVE_FOLDER, "").trim();
            String destinationName =
                    properties.getProperty(KEY_DESTINATION_NAME, "").trim();

            if (saveFolder.isBlank()) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] LOCAL_WORLD recovery file contains no save folder."
                );
                return;
            }

            currentTransferId = loadedTransferId;
            pendingDestinationType = PendingDestinationType.LOCAL_WORLD;
            pendingLocalSaveFolder = saveFolder;
            // A blank destination name falls back to the save folder, the same default
            // prepareLocalWorldTravel uses.
            pendingLocalDestinationName =
                    destinationName.isBlank()
                            ? saveFolder
                            : destinationName;
            clearRemoteDestinationFields();
            // A restored transfer counts as committed, not as waiting for a reply.
            // activePreparationMode is not touched and stays at its current value.
            waitingForTravelPreparedAck = false;

            logLoadedRecovery(recoveryFile);
            return;
        }

        // Anything other than LOCAL_WORLD reaching this point is REMOTE_SERVER, since NONE was
        // rejected above.
        String serverName =
                properties.getProperty(KEY_SERVER_NAME, "").trim();
        String address =
                properties.getProperty(KEY_ADDRESS, "").trim();
        String portValue =
                properties.getProperty(KEY_PORT, "").trim();

        // For example, "25565" parses to 25565, "-1" parses but fails the range check, and "abc"
        // yields null and is rejected.
        Integer loadedPort = parsePort(portValue);

        if (address.isBlank()
                || loadedPort == null
                || loadedPort <= 0
                || loadedPort > 65535) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] REMOTE_SERVER recovery file contains an invalid destination."
            );
            return;
        }

        currentTransferId = loadedTransferId;
        pendingDestinationType = PendingDestinationType.REMOTE_SERVER;
        clearLocalDestinationFields();
        // A blank server name falls back to the address, matching prepareRemoteServerTravel.
        pendingRemoteServerName =
                serverName.isBlank()
                        ? address
                        : serverName;
        pendingRemoteAddress = address;
        pendingRemotePort = loadedPort;
        waitingForTravelPreparedAck = false;

        logLoadedRecovery(recoveryFile);
    }

    /**
     * Applies the same remote-only rules as the REMOTE_SERVER branch above. It returns whether the
     * state was loaded, so the caller knows whether to convert it. The file has no mode key; a
     * remote destination is implied.
     */
    private static boolean loadLegacyRemoteRecoveryState(java.nio.file.Path recoveryFile) {
        java.util.Properties properties = loadProperties(recoveryFile);

        if (properties == null) {
            return false;
        }

        String transferIdValue =
                properties.getProperty(KEY_TRANSFER_ID, "").trim();
        String serverName =
                properties.getProperty(KEY_SERVER_NAME, "").trim();
        String address =
                properties.getProperty(KEY_ADDRESS, "").trim();
        String portValue =
                properties.getProperty(KEY_PORT, "").trim();

        java.util.UUID loadedTransferId = parseTransferId(transferIdValue);
        Integer loadedPort = parsePort(portValue);

        if (loadedTransferId == null) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Legacy client recovery file contains an invalid transfer UUID."
            );
            return false;
        }

        if (address.isBlank()
                || loadedPort == null
                || loadedPort <= 0
                || loadedPort > 65535) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Legacy client recovery file contains an invalid remote destination."
            );
            return false;
        }

        currentTransferId = loadedTransferId;
        pendingDestinationType = PendingDestinationType.REMOTE_SERVER;
        clearLocalDestinationFields();
        pendingRemoteServerName =
                serverName.isBlank()
                        ? address
                        : serverName;
        pendingRemoteAddress = address;
        pendingRemotePort = loadedPort;
        waitingForTravelPreparedAck = false;

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] LEGACY RC1 REMOTE TRANSFER RECOVERY LOADED");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", pendingRemoteServerName);
        WorldLinkMod.LOGGER.info("[WorldLink] Address: {}", pendingRemoteAddress);
        WorldLinkMod.LOGGER.info("[WorldLink] Port: {}", pendingRemotePort);
        WorldLinkMod.LOGGER.info("[WorldLink] Legacy recovery file: {}", recoveryFile);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        return true;
    }

    /**
     * Returns null on an IOException, so callers treat an unreadable file like an absent one. Keys
     * missing from a readable file later default to "".
     */
    private static java.util.Properties loadProperties(java.nio.file.Path recoveryFile) {
        java.util.Properties properties = new java.util.Properties();

        try (java.io.InputStream inputStream =
                     java.nio.file.Files.newInputStream(
                             recoveryFile,
                             java.nio.file.StandardOpenOption.READ
                     )) {
            properties.load(inputStream);
            return properties;
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed reading client player-transfer recovery file: {}",
                    recoveryFile,
                    exception
            );
            return null;
        }
    }

    /**
     * Matches case-insensitively, so "remote_server" becomes REMOTE_SERVER. Blank or unknown text
     * gives NONE, and so does a stored "NONE"; callers reject all of these.
     */
    private static PendingDestinationType parseDestinationType(String value) {
        if (value == null || value.isBlank()) {
            return PendingDestinationType.NONE;
        }

        try {
            return PendingDestinationType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return PendingDestinationType.NONE;
        }
    }

    /**
     * Returns null for blank or malformed text, and the loaders reject the file in that case.
     */
    private static java.util.UUID parseTransferId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return java.util.UUID.fromString(value.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Returns null rather than throwing, so a bad port value is handled by the loaders' range
     * checks instead of aborting the load.
     */
    private static Integer parsePort(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Logs whichever destination kind was loaded, using the fields as they are after the fallbacks
     * have been applied.
     */
    private static void logLoadedRecovery(java.nio.file.Path recoveryFile) {
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] CLIENT PLAYER TRANSFER RECOVERY LOADED");
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] Mode: {}", pendingDestinationType);

        if (pendingDestinationType == PendingDestinationType.LOCAL_WORLD) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination: {}",
                    pendingLocalDestinationName
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Save folder: {}",
                    pendingLocalSaveFolder
            );
        }

        if (pendingDestinationType == PendingDestinationType.REMOTE_SERVER) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Destination: {}",
                    pendingRemoteServerName
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Address: {}",
                    pendingRemoteAddress
            );
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Port: {}",
                    pendingRemotePort
            );
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Recovery file: {}", recoveryFile);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }

    /**
     * Deletes both files independently. A failure is only logged, so memory can be cleared while a
     * file stays on disk, and that file would be loaded at the next session's first query.
     */
    private static void deleteRecoveryState() {
        deleteRecoveryFile(
                getRecoveryFilePath(),
                "player-transfer"
        );

        deleteRecoveryFile(
                getLegacyRemoteRecoveryFilePath(),
                "legacy remote-transfer"
        );
    }

    private static void deleteLegacyRecoveryState() {
        deleteRecoveryFile(
                getLegacyRemoteRecoveryFilePath(),
                "legacy remote-transfer"
        );
    }

    /**
     * deleteIfExists treats a missing file as nothing to do, so the info line is logged only when
     * a file was actually removed.
     */
    private static void deleteRecoveryFile(
            java.nio.file.Path recoveryFile,
            String description
    ) {
        try {
            if (java.nio.file.Files.deleteIfExists(recoveryFile)) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Deleted client {} recovery file: {}",
                        description,
                        recoveryFile
                );
            }
        } catch (IOException exception) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Could not delete client {} recovery file: {}",
                    description,
                    recoveryFile,
                    exception
            );
        }
    }

    /**
     * Validates the address and port again, begins the remote transition in
     * WorldLinkLocalWorldManager, closes the current connection and opens the connect screen. Each
     * rejection resets the tick handler, except when a transition is already running.
     */
    private static void connectToRemoteServer(
            Minecraft minecraft,
            String destinationName,
            String remoteAddress,
            int remotePort
    ) {
        // Both values are trimmed, and a null becomes "". A blank display name then falls back to
        // the address, so a trip with no name shows its address instead.
        String displayName =
                destinationName == null
                        ? ""
                        : destinationName.trim();

        String address =
                remoteAddress == null
                        ? ""
                        : remoteAddress.trim();

        if (displayName.isBlank()) {
            displayName = address;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] GUI-CONFIGURED REMOTE SERVER CONNECTION");
        WorldLinkMod.LOGGER.info("[WorldLink] Destination: {}", displayName);
        WorldLinkMod.LOGGER.info("[WorldLink] Address: {}", address);
        WorldLinkMod.LOGGER.info("[WorldLink] Port: {}", remotePort);
        WorldLinkMod.LOGGER.info("[WorldLink] Transfer ID: {}", currentTransferId);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        // Returns without resetting the tick handler or clearing any state, leaving the running
        // transition in charge.
        if (WorldLinkLocalWorldManager.isTransitionInProgress()) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] A transition is already in progress."
            );
            return;
        }

        // "CHANGE_ME" in any letter case counts as unconfigured, just like a blank address.
        if (address.isBlank() || address.equalsIgnoreCase("CHANGE_ME")) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] INVALID SERVER ADDRESS: {}",
                    address
            );

            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§c[WorldLink] Destination server address is not configured!"
                        ),
                        true
                );
            }

            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        if (remotePort <= 0 || remotePort > 65535) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] INVALID SERVER PORT: {}",
                    remotePort
            );

            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_(
                                "§c[WorldLink] Destination server port is invalid!"
                        ),
                        true
                );
            }

            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        // Joins the host and port as "host:port" before parsing, so "myhost" with 25565 becomes
        // "myhost:25565". The parsed ServerAddress's toString becomes the ServerData address.
        ServerAddress serverAddress =
                ServerAddress.m_171864_(address + ":" + remotePort);

        ServerData destination =
                new ServerData(
                        displayName,
                        serverAddress.toString(),
                        false
                );

        // The transition is begun before the current connection is touched, so if it refuses, the
        // player stays connected to the source.
        boolean transitionStarted =
                WorldLinkLocalWorldManager.beginRemoteServerTransition(
                        displayName
                );

        if (!transitionStarted) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed to begin remote-server transition."
            );
            WorldLinkClientTickHandler.resetTeleportState();
            return;
        }

        // Errors while closing the current connection are caught and logged, and the connect
        // attempt below still runs.
        if (minecraft.m_91403_() != null) {
            try {
                minecraft.m_91403_()
                        .m_104910_()
                        .m_129507_(
                                Component.m_237113_(
                                        "WorldLink portal travel"
                                )
                        );

                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Existing connection disconnect requested."
                );
            } catch (Throwable throwable) {
                WorldLinkMod.LOGGER.error(
                        "[WorldLink] Error while closing existing connection.",
                        throwable
                );
            }
        }

        try {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Connecting to {}:{}",
                    address,
                    remotePort
            );

            // If opening the connect screen throws, the transition is cancelled and the tick
            // handler reset. currentTransferId and the recovery file are kept, so a player-data
            // transfer stays recoverable.
            ConnectScreen.m_278792_(
                    minecraft.f_91080_,
                    minecraft,
                    serverAddress,
                    destination,
                    false
            );
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Failed to connect to remote server.",
                    throwable
            );

            WorldLinkLocalWorldManager.cancelTransition();
            WorldLinkClientTickHandler.resetTeleportState();

            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Remote connection failed before completion."
            );
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Transfer {} remains recoverable.",
                    currentTransferId
            );
        }
    }

    /**
     * The class holds only static state and methods, so the private constructor keeps it from
     * being instantiated.
     */
    private WorldLinkClientPortalActions() {
    }

}
