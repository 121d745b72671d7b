/*
 * Carries a player's portal settings to the server and applies them across a whole connected
 * portal. The constructor normalizes every field, so a locally built packet and one made by decode
 * both hold trimmed non-null strings, a non-null mode, a port from 1 to 65535 and a wrapped hue.
 * handle queues handleOnServer on the main thread. handleOnServer checks the sender, the distance,
 * the target block entity and the fields each mode requires. It then flood-fills the settings over
 * adjacent portal block entities and logs what the clicked portal now reports.
 */
package com.lanlevio.worldlink.network;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class WorldLinkPortalConfigPacket {
    /**
     * Character limits shared by encode, decode and the final truncation. Each field is read with
     * the same limit it was written with.
     */
    private static final int MAX_PORTAL_NAME_LENGTH = 64;
    private static final int MAX_SAVE_FOLDER_LENGTH = 255;
    private static final int MAX_SERVER_NAME_LENGTH = 128;
    private static final int MAX_ADDRESS_LENGTH = 255;
    /**
     * Measured in blocks from the block's centre. handleOnServer squares it to 144 because it
     * compares against a squared distance.
     */
    private static final double MAX_CONFIGURATION_DISTANCE = 12.0D;

    private final BlockPos portalPos;
    /**
     * The ID the client believes the portal has. A mismatch with the server's value is logged but
     * does not stop the update.
     */
    private final String expectedPortalId;
    private final String portalName;
    private final WorldLinkPortalBlockEntity.DestinationMode destinationMode;
    private final String localSaveFolder;
    private final String remoteServerName;
    private final String remoteAddress;
    private final int remotePort;
    private final float portalHue;

    public WorldLinkPortalConfigPacket(
            BlockPos portalPos,
            String expectedPortalId,
            String portalName,
            WorldLinkPortalBlockEntity.DestinationMode destinationMode,
            String localSaveFolder,
            String remoteServerName,
            String remoteAddress,
            int remotePort,
            float portalHue
    ) {
        // Null inputs become defaults here instead of failing, so encode never meets a null field;
        // for example, destinationMode.name() always has a value to call on.
        this.portalPos = portalPos == null ? BlockPos.f_121853_ : portalPos.m_7949_();
        this.expectedPortalId = safeString(expectedPortalId);
        this.portalName = safeString(portalName);
        this.destinationMode = destinationMode == null
                ? WorldLinkPortalBlockEntity.DestinationMode.AUTOMATIC
                : destinationMode;
        this.localSaveFolder = safeString(localSaveFolder);
        this.remoteServerName = safeString(remoteServerName);
        this.remoteAddress = safeString(remoteAddress);
        // For example, a port of 0 becomes 1 and a port of 70000 becomes 65535.
        this.remotePort = clampPort(remotePort);
        this.portalHue = normalizeHue(portalHue);
    }

    public static void encode(WorldLinkPortalConfigPacket packet, FriendlyByteBuf buffer) {
        // This field order is the wire format. decode must read the same fields in the same order
        // with the same limits, and the mode travels as its constant name within 32 characters.
        buffer.m_130064_(packet.portalPos);
        buffer.m_130072_(packet.expectedPortalId, MAX_PORTAL_NAME_LENGTH);
        buffer.m_130072_(packet.portalName, MAX_PORTAL_NAME_LENGTH);
        buffer.m_130072_(packet.destinationMode.name(), 32);
        buffer.m_130072_(packet.localSaveFolder, MAX_SAVE_FOLDER_LENGTH);
        buffer.m_130072_(packet.remoteServerName, MAX_SERVER_NAME_LENGTH);
        buffer.m_130072_(packet.remoteAddress, MAX_ADDRESS_LENGTH);
        buffer.writeInt(packet.remotePort);
        buffer.writeFloat(packet.portalHue);
    }

    public static WorldLinkPortalConfigPacket decode(FriendlyByteBuf buffer) {
        BlockPos portalPos = buffer.m_130135_();
        String expectedPortalId = buffer.m_130136_(MAX_PORTAL_NAME_LENGTH);
        String portalName = buffer.m_130136_(MAX_PORTAL_NAME_LENGTH);
        // An unknown constant name decodes as AUTOMATIC instead of throwing.
        WorldLinkPortalBlockEntity.DestinationMode destinationMode = parseDestinationMode(buffer.m_130136_(32));
        String localSaveFolder = buffer.m_130136_(MAX_SAVE_FOLDER_LENGTH);
        String remoteServerName = buffer.m_130136_(MAX_SERVER_NAME_LENGTH);
        String remoteAddress = buffer.m_130136_(MAX_ADDRESS_LENGTH);
        int remotePort = buffer.readInt();
        float portalHue = buffer.readFloat();

        // Going through the constructor reapplies trimming, port clamping and hue wrapping to
        // whatever values arrived.
        return new WorldLinkPortalConfigPacket(
                portalPos,
                expectedPortalId,
                portalName,
                destinationMode,
                localSaveFolder,
                remoteServerName,
                remoteAddress,
                remotePort,
                portalHue
        );
    }

    public static void handle(
            WorldLinkPortalConfigPacket packet,
            Supplier<NetworkEvent.Context> contextSupplier
    ) {
        NetworkEvent.Context context = contextSupplier.get();

        // The work is queued for the server main thread instead of running on the network thread
        // that delivered the packet. The packet is marked handled right away.
        context.enqueueWork(() -> handleOnServer(packet, context));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(
            WorldLinkPortalConfigPacket packet,
            NetworkEvent.Context context
    ) {
        ServerPlayer player = context.getSender();

        if (player == null) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Portal config packet received without a server player.");
            return;
        }

        // Distance is measured to the block's centre. For example, a player 10 blocks off in x and
        // 8 in z, at the same height, is at squared distance 164; that is above 144, so the
        // request is refused.
        double centerX = packet.portalPos.m_123341_() + 0.5D;
        double centerY = packet.portalPos.m_123342_() + 0.5D;
        double centerZ = packet.portalPos.m_123343_() + 0.5D;
        double maxDistanceSquared = MAX_CONFIGURATION_DISTANCE * MAX_CONFIGURATION_DISTANCE;

        if (player.m_20275_(centerX, centerY, centerZ) > maxDistanceSquared) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Player {} attempted to configure portal {} from too far away.",
                    player.m_36316_().getName(),
                    packet.portalPos
            );
            return;
        }

        BlockEntity blockEntity = player.m_284548_().m_7702_(packet.portalPos);

        if (!(blockEntity instanceof WorldLinkPortalBlockEntity portal)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Portal config target at {} is not a WorldLink portal.",
                    packet.portalPos
            );
            return;
        }

        String actualPortalId = safeString(portal.getPortalId());

        // A blank or mismatched expected ID is only logged. The update still goes ahead on the
        // membrane reached from this position.
        if (packet.expectedPortalId.isBlank() || !packet.expectedPortalId.equals(actualPortalId)) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Portal ID mismatch at {}. Expected ID={}, actual ID={}. Continuing with membrane-based configuration.",
                    packet.portalPos,
                    packet.expectedPortalId,
                    actualPortalId
            );
        }

        // Each mode has its own required field: LOCAL_WORLD needs a save folder and REMOTE_SERVER
        // needs a non-blank address. AUTOMATIC requires nothing here.
        if (packet.destinationMode == WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD
                && packet.localSaveFolder.isBlank()) {
            WorldLinkMod.LOGGER.warn("[WorldLink] Local portal configuration rejected: save folder is blank.");
            return;
        }

        if (packet.destinationMode == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER) {
            if (packet.remoteAddress.isBlank()) {
                WorldLinkMod.LOGGER.warn("[WorldLink] Remote portal configuration rejected: address is blank.");
                return;
            }

            if (packet.remotePort < 1 || packet.remotePort > 65535) {
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Remote portal configuration rejected: invalid port {}.",
                        packet.remotePort
                );
                return;
            }
        }

        // Strings are cut to their limits again before they are stored; for example, a
        // 70-character name keeps its first 64 characters.
        String cleanedPortalName = trimToLength(packet.portalName, MAX_PORTAL_NAME_LENGTH);
        String cleanedLocalSaveFolder = trimToLength(packet.localSaveFolder, MAX_SAVE_FOLDER_LENGTH);
        String cleanedRemoteServerName = trimToLength(packet.remoteServerName, MAX_SERVER_NAME_LENGTH);
        String cleanedRemoteAddress = trimToLength(packet.remoteAddress, MAX_ADDRESS_LENGTH);
        int updatedPortalBlocks = applyConfigurationToConnectedMembrane(
                player,
                packet.portalPos,
                cleanedPortalName,
                packet.destinationMode,
                cleanedLocalSaveFolder,
                cleanedRemoteServerName,
                cleanedRemoteAddress,
                packet.remotePort,
                packet.portalHue
        );

        // Zero means no block entity took the settings, so the summary below is skipped.
        if (updatedPortalBlocks <= 0) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Portal configuration could not be propagated from {}.",
                    packet.portalPos
            );
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] PORTAL CONFIGURATION SAVED");
        WorldLinkMod.LOGGER.info("[WorldLink] Player: {}", player.m_36316_().getName());
        // These values are read back through the portal's getters, so the log shows what the
        // portal stored rather than the raw packet fields.
        WorldLinkMod.LOGGER.info("[WorldLink] Portal ID: {}", portal.getPortalId());
        WorldLinkMod.LOGGER.info("[WorldLink] Portal Name: {}", portal.getPortalName());
        WorldLinkMod.LOGGER.info("[WorldLink] Destination Mode: {}", portal.getDestinationMode());

        if (portal.getDestinationMode() == WorldLinkPortalBlockEntity.DestinationMode.LOCAL_WORLD) {
            WorldLinkMod.LOGGER.info("[WorldLink] Local Save Folder: {}", portal.getLocalSaveFolder());
        }

        if (portal.getDestinationMode() == WorldLinkPortalBlockEntity.DestinationMode.REMOTE_SERVER) {
            WorldLinkMod.LOGGER.info("[WorldLink] Remote Server Name: {}", portal.getRemoteServerName());
            WorldLinkMod.LOGGER.info("[WorldLink] Remote Address: {}", portal.getRemoteAddress());
            WorldLinkMod.LOGGER.info("[WorldLink] Remote Port: {}", portal.getRemotePort());
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Portal Hue: {}", packet.portalHue);

        WorldLinkMod.LOGGER.info("[WorldLink] Portal blocks updated: {}", updatedPortalBlocks);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }

    // Flood-fills across adjacent portal block entities, applying the same configuration to each.
    private static int applyConfigurationToConnectedMembrane(
            ServerPlayer player,
            BlockPos startPos,
            String portalName,
            WorldLinkPortalBlockEntity.DestinationMode destinationMode,
            String localSaveFolder,
            String remoteServerName,
            String remoteAddress,
            int remotePort,
            float portalHue
    ) {
        // With a null player or start position, nothing is touched and 0 is returned.
        if (player == null || startPos == null) {
            return 0;
        }

        // The fill is breadth-first: positions are taken from the front and neighbours are
        // appended at the back. The visited set stops any position from being configured twice.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();

        queue.add(startPos.m_7949_());

        int updated = 0;
        // Caps how many positions are examined, so a very large connected structure cannot keep
        // this loop running without bound.
        int maxVisitedBlocks = 4096;

        while (!queue.isEmpty() && visited.size() < maxVisitedBlocks) {
            BlockPos current = queue.removeFirst();

            // Different portals can queue the same neighbour before it is processed. Later copies
            // of a position are skipped here.
            if (!visited.add(current)) {
                continue;
            }

            BlockEntity currentBlockEntity = player.m_284548_().m_7702_(current);

            if (!(currentBlockEntity instanceof WorldLinkPortalBlockEntity currentPortal)) {
                continue;
            }

            currentPortal.applyPortalConfiguration(
                    portalName,
                    destinationMode,
                    localSaveFolder,
                    remoteServerName,
                    remoteAddress,
                    remotePort,
                    portalHue
            );

            updated++;

            // Only the six face neighbours are checked, so portal blocks that touch only at an
            // edge or corner are not reached through each other.
            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_121945_(direction);

                if (visited.contains(next)) {
                    continue;
                }

                BlockEntity nextBlockEntity = player.m_284548_().m_7702_(next);

                if (nextBlockEntity instanceof WorldLinkPortalBlockEntity) {
                    queue.addLast(next);
                }
            }
        }

        // The loop can end with entries still queued only when the visited limit was reached, so
        // some connected blocks may be left unconfigured.
        if (!queue.isEmpty()) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Portal membrane configuration hit safety limit of {} visited blocks starting from {}.",
                    maxVisitedBlocks,
                    startPos
            );
        }

        return updated;
    }

    /**
     * valueOf is case-sensitive and needs an exact constant name; any other text falls back to
     * AUTOMATIC.
     */
    private static WorldLinkPortalBlockEntity.DestinationMode parseDestinationMode(String value) {
        try {
            return WorldLinkPortalBlockEntity.DestinationMode.valueOf(safeString(value));
        } catch (IllegalArgumentException ignored) {
            return WorldLinkPortalBlockEntity.DestinationMode.AUTOMATIC;
        }
    }

    private static String safeString(String value) {
        // Null becomes an empty string and surrounding whitespace is removed, so later isBlank and
        // equals checks never see null.
        return value == null ? "" : value.trim();
    }

    private static String trimToLength(String value, int maxLength) {
        // The value is trimmed first and then cut; for example, "  Gate " with a limit of 3
        // becomes "Gat".
        String cleaned = safeString(value);

        if (cleaned.length() <= maxLength) {
            return cleaned;
        }

        return cleaned.substring(0, maxLength);
    }

    private static int clampPort(int port) {
        if (port < 1) {
            return 1;
        }

        if (port > 65535) {
            return 65535;
        }

        return port;
    }

    private static float normalizeHue(float hue) {
        // NaN or infinity becomes 120. A finite hue is wrapped into the 0 to 360 range; for
        // example, -30 % 360 gives -30, and adding 360 gives 330, while 725 gives 5.
        if (Float.isNaN(hue) || Float.isInfinite(hue)) {
            return 120.0F;
        }

        float normalized = hue % 360.0F;

        if (normalized < 0.0F) {
            normalized += 360.0F;
        }

        return normalized;
    }
}
