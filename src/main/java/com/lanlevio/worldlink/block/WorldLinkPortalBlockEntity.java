/*
 * Stores, saves and syncs the state of one block in a multi-block WorldLink portal: its portal id
 * and name, a destination (AUTOMATIC, a local save folder or a remote server address), a colour
 * hue, and the block's place inside the portal rectangle. Configuration setters clean their input,
 * update this block and then call propagateConfigurationToLogicalPortal. That method walks the
 * rectangle from portalAnchor along the block state's axis and copies the logical settings onto
 * every loaded block with the same portalId. The anchor block alone then publishes a
 * WorldLinkPortalEndpoint through WorldLinkPortalRegistryStorage. Portal ids are derived from the
 * save folder, dimension, anchor, axis and size, so every block given the same geometry in one
 * world computes the same id. All fields round-trip through NBT under the tag keys below.
 */
package com.lanlevio.worldlink.block;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.portal.WorldLinkPortalEndpoint;
import com.lanlevio.worldlink.portal.WorldLinkPortalRegistryStorage;
import com.lanlevio.worldlink.registry.ModBlockEntities;
import com.lanlevio.worldlink.world.WorldLinkSaveFolderResolver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WorldLinkPortalBlockEntity extends BlockEntity
{
    /**
     * Tag keys written by m_183515_ and read back by m_142466_. Renaming one makes saved portals
     * lose that value, and the field keeps its default or current value instead.
     */
    private static final String NBT_DESTINATION =
            "Destination";

    private static final String NBT_DESTINATION_CONFIGURED =
            "DestinationConfigured";

    private static final String NBT_PORTAL_ID =
            "PortalId";

    private static final String NBT_PORTAL_NAME =
            "PortalName";

    private static final String NBT_DESTINATION_PORTAL_ID =
            "DestinationPortalId";

    private static final String NBT_DESTINATION_MODE =
            "DestinationMode";

    private static final String NBT_LOCAL_SAVE_FOLDER =
            "LocalSaveFolder";

    private static final String NBT_REMOTE_SERVER_NAME =
            "RemoteServerName";

    private static final String NBT_REMOTE_ADDRESS =
            "RemoteAddress";

    private static final String NBT_REMOTE_PORT =
            "RemotePort";

    private static final String NBT_PORTAL_HUE =
            "PortalHue";

    private static final String NBT_HAS_GEOMETRY =
            "HasPortalGeometry";

    private static final String NBT_PORTAL_ANCHOR =
            "PortalAnchor";

    private static final String NBT_PORTAL_WIDTH =
            "PortalWidth";

    private static final String NBT_PORTAL_HEIGHT =
            "PortalHeight";

    private static final String NBT_LOCAL_X =
            "PortalLocalX";

    private static final String NBT_LOCAL_Y =
            "PortalLocalY";

    /**
     * Simple destination value.
     *
     * It is cleared whenever a GUI destination mode is configured.
     */
    private String destinationId =
            "";

    /**
     * True only after a LOCAL_WORLD or REMOTE_SERVER choice has been applied. onLoad and m_142466_
     * force it to false whenever the mode is AUTOMATIC.
     */
    private boolean destinationConfigured =
            false;

    /**
     * Empty until ensurePortalId or setPortalGeometry fills it. Propagation uses it to tell blocks
     * of this portal apart from neighbouring portals, and the published endpoint is keyed by it.
     */
    private String portalId =
            "";

    private String portalName =
            "WorldLink Portal";

    /**
     * Remote-portal link target.
     *
     * Separate from the DestinationMode, LocalSaveFolder, RemoteServerName,
     * RemoteAddress and RemotePort configuration.
     */
    private String destinationPortalId =
            "";

    private DestinationMode destinationMode =
            DestinationMode.AUTOMATIC;

    private String localSaveFolder =
            "";

    private String remoteServerName =
            "";

    private String remoteAddress =
            "";

    /**
     * Every path that sets it from input goes through clampPort, so it stays within 1 to 65535.
     * 25565 is also the value restored when the destination is reset.
     */
    private int remotePort =
            25565;

    /**
     * Kept in the range 0 to 360 by normalizeHue. 120 is also the value that normalizeHue returns
     * for NaN or infinite input.
     */
    private float portalHue =
            120f;

    /**
     * When false, the anchor, size and local coordinates below hold the values set by
     * clearPortalGeometryInternal. They are then neither saved to NBT nor used for propagation or
     * publishing.
     */
    private boolean hasPortalGeometry =
            false;

    private BlockPos portalAnchor =
            BlockPos.f_121853_;

    private int portalWidth =
            0;

    private int portalHeight =
            0;

    /**
     * localX and localY are this block's column and row inside the rectangle. setPortalGeometry
     * and m_142466_ require 0 <= localX < portalWidth and 0 <= localY < portalHeight.
     */
    private int localX =
            0;

    private int localY =
            0;

    /**
     * Saved by name(), and m_142466_ maps an unknown name back to AUTOMATIC, so renaming a
     * constant resets saved portals that used it.
     */
    public enum DestinationMode
    {
        AUTOMATIC,
        LOCAL_WORLD,
        REMOTE_SERVER
    }

    public DestinationMode getDestinationMode()
    {
        return destinationMode;
    }

    public String getLocalSaveFolder()
    {
        return localSaveFolder;
    }

    public String getRemoteServerName()
    {
        return remoteServerName;
    }

    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    public float getPortalHue()
    {
        return portalHue;
    }

    /**
     * A null or blank folder is logged and ignored, leaving every field unchanged. Otherwise the
     * mode switches to LOCAL_WORLD. The remote fields and destinationPortalId are kept as they
     * were.
     */
    public void configureLocalWorld(String saveFolder)
    {
        String cleanedFolder =
                sanitizeString(saveFolder, "");

        if (cleanedFolder.isBlank())
        {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Refusing to configure portal {} with a blank local save folder.",
                    portalId
            );

            return;
        }

        destinationMode =
                DestinationMode.LOCAL_WORLD;

        localSaveFolder =
                cleanedFolder;

        destinationConfigured =
                true;

        destinationId =
                "";

        propagateConfigurationToLogicalPortal();
    }

    /**
     * For example, (null, " host ", 0) gives the name "Remote Server", the address "host" and port
     * 1. A blank address is refused, with no change.
     */
    public void configureRemoteServer(
            String serverName,
            String address,
            int port
    )
    {
        String cleanedName =
                sanitizeString(serverName, "Remote Server");

        String cleanedAddress =
                sanitizeString(address, "");

        if (cleanedAddress.isBlank())
        {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Refusing to configure portal {} with a blank remote address.",
                    portalId
            );

            return;
        }

        destinationMode =
                DestinationMode.REMOTE_SERVER;

        remoteServerName =
                cleanedName;

        remoteAddress =
                cleanedAddress;

        remotePort =
                clampPort(port);

        destinationConfigured =
                true;

        destinationId =
                "";

        propagateConfigurationToLogicalPortal();
    }

    /**
     * Resets every destination field, including destinationPortalId, but keeps portalName and
     * portalHue. The result is then spread to the rest of the portal.
     */
    public void useAutomaticDestination()
    {
        destinationMode =
                DestinationMode.AUTOMATIC;

        destinationConfigured =
                false;

        destinationId =
                "";

        destinationPortalId =
                "";

        localSaveFolder =
                "";

        remoteServerName =
                "";

        remoteAddress =
                "";

        remotePort =
                25565;

        propagateConfigurationToLogicalPortal();
    }

    /**
     * For example, -30 is stored as 330, and 725 is stored as 5.
     */
    public void setPortalHue(float hue)
    {
        this.portalHue =
                normalizeHue(hue);

        propagateConfigurationToLogicalPortal();
    }

    /**
     * Applies the Portal Link GUI configuration and propagates it to every
     * loaded block belonging to this logical dynamic portal.
     */
    public void applyPortalConfiguration(
            String portalName,
            DestinationMode mode,
            String localSaveFolder,
            String remoteServerName,
            String remoteAddress,
            int remotePort,
            float portalHue
    )
    {
        this.portalName =
                sanitizeString(portalName, "WorldLink Portal");

        // A null mode falls back to AUTOMATIC, which makes destinationConfigured false below.
        this.destinationMode =
                mode == null ? DestinationMode.AUTOMATIC : mode;

        this.localSaveFolder =
                sanitizeString(localSaveFolder, "");

        this.remoteServerName =
                sanitizeString(remoteServerName, "Remote Server");

        this.remoteAddress =
                sanitizeString(remoteAddress, "");

        this.remotePort =
                clampPort(remotePort);

        this.portalHue =
                normalizeHue(portalHue);

        // LOCAL_WORLD counts as configured here even with a blank folder. hasValidLocalDestination
        // is what checks that the folder is actually set.
        this.destinationConfigured =
                destinationMode != DestinationMode.AUTOMATIC;

        this.destinationId =
                "";

        // destinationPortalId is only cleared for AUTOMATIC. Any other mode keeps the stored
        // remote-portal target.
        if (!destinationConfigured)
        {
            this.destinationPortalId =
                    "";
        }

        propagateConfigurationToLogicalPortal();
    }

    /**
     * Propagates this block entity's metadata to all loaded portal blocks in
     * the same dynamic portal.
     *
     * If portal geometry is not ready yet, the current block is still marked as
     * changed and synced.
     */
    public void propagateConfigurationToLogicalPortal()
    {
        // Without f_58857_, or when its f_46443_ flag is set, no other block is touched.
        // markChangedAndSync then skips the sync as well.
        if (f_58857_ == null || f_58857_.f_46443_)
        {
            markChangedAndSync();
            return;
        }

        // Without valid geometry there is no rectangle to walk, so only this block is updated.
        if (!hasPortalGeometry || portalWidth <= 0 || portalHeight <= 0)
        {
            markChangedAndSync();
            return;
        }

        // The scan uses this block's own anchor, size and axis. It therefore relies on this block
        // holding the same geometry as the rest of the portal.
        Direction.Axis axis =
                getPortalAxis();

        for (int x = 0; x < portalWidth; x++)
        {
            for (int y = 0; y < portalHeight; y++)
            {
                BlockPos targetPos;

                // Along X the columns run in +x, otherwise in +z. For example, anchor (10,64,5),
                // axis Z, width 3 and height 2 visit z 5 to 7 at y 64 and 65.
                if (axis == Direction.Axis.X)
                {
                    targetPos =
                            portalAnchor.m_7918_(x, y, 0);
                }
                else
                {
                    targetPos =
                            portalAnchor.m_7918_(0, y, x);
                }

                BlockEntity blockEntity =
                        f_58857_.m_7702_(targetPos);

                // Unloaded positions, or positions holding another kind of block, are skipped
                // silently. Those blocks keep their old settings until something propagates again.
                if (!(blockEntity instanceof WorldLinkPortalBlockEntity portal))
                {
                    continue;
                }

                // Blocks of an adjacent portal with a different id are left alone even when they
                // fall inside the rectangle.
                if (!this.portalId.equals(portal.portalId))
                {
                    continue;
                }

                // If this block lies in the rectangle it is visited too. Copying onto itself only
                // marks it changed again.
                portal.copyLogicalConfigurationFrom(this);
            }
        }

        // Runs once after the loop, through the anchor block, which alone publishes the endpoint.
        if (f_58857_.m_7702_(portalAnchor) instanceof WorldLinkPortalBlockEntity anchor)
        {
            anchor.publishPortalEndpoint();
        }
    }

    /**
     * Copies only the logical settings. portalId and all geometry fields stay per block. It calls
     * markChangedAndSync instead of propagating, so the copy never recurses.
     */
    private void copyLogicalConfigurationFrom(
            WorldLinkPortalBlockEntity source
    )
    {
        this.portalName =
                source.portalName;

        this.destinationId =
                source.destinationId;

        this.destinationConfigured =
                source.destinationConfigured;

        this.destinationPortalId =
                source.destinationPortalId;

        this.destinationMode =
                source.destinationMode;

        this.localSaveFolder =
                source.localSaveFolder;

        this.remoteServerName =
                source.remoteServerName;

        this.remoteAddress =
                source.remoteAddress;

        this.remotePort =
                source.remotePort;

        this.portalHue =
                source.portalHue;

        markChangedAndSync();
    }

    /**
     * Reads the mode and the folder only. destinationConfigured is not checked.
     */
    public boolean hasValidLocalDestination()
    {
        return destinationMode == DestinationMode.LOCAL_WORLD
                && localSaveFolder != null
                && !localSaveFolder.isBlank();
    }

    /**
     * The port check only matters for values set outside clampPort. Every setter here already
     * keeps the port in range.
     */
    public boolean hasValidRemoteDestination()
    {
        return destinationMode == DestinationMode.REMOTE_SERVER
                && remoteAddress != null
                && !remoteAddress.isBlank()
                && remotePort >= 1
                && remotePort <= 65535;
    }

    public WorldLinkPortalBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.WORLDLINK_PORTAL.get(), pos, state);
    }

    /**
     * Everything after the guards runs only on the server side, when m_7654_() is available. The
     * portal id is made sure of first, because logging and publishing both use it.
     */
    @Override
    public void onLoad()
    {
        super.onLoad();

        if (f_58857_ == null)
        {
            return;
        }

        if (f_58857_.f_46443_)
        {
            return;
        }

        if (f_58857_.m_7654_() == null)
        {
            return;
        }

        String worldName =
                f_58857_.m_7654_()
                        .m_129910_()
                        .m_5462_();

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Portal loaded in world/server: {}",
                worldName
        );

        // A block loaded without a usable PortalId gets one now. If no geometry was saved, the id
        // is built from f_58858_ with a size of 0x0.
        ensurePortalId();

        /*
         * A portal must be explicitly configured through the Portal Link GUI
         * using either LOCAL_WORLD or REMOTE_SERVER mode; anything else is
         * reset to the unconfigured AUTOMATIC state.
         */
        if (destinationConfigured && destinationMode != DestinationMode.AUTOMATIC)
        {
            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Portal {} loaded with GUI destination mode {}.",
                    portalId,
                    destinationMode
            );
        }
        else
        {
            // Only the mode, the configured flag and destinationId are reset. The saved local and
            // remote fields and destinationPortalId are kept.
            destinationConfigured =
                    false;

            destinationMode =
                    DestinationMode.AUTOMATIC;

            destinationId =
                    "";

            WorldLinkMod.LOGGER.debug(
                    "[WorldLink] Portal {} is unconfigured and awaiting GUI destination selection.",
                    portalId
            );
        }

        logPortalGeometry();

        // Marks the block changed and syncs it so that the normalised state is saved and sent to
        // clients.
        markChangedAndSync();

        // Has an effect only when this block is the anchor of a portal that has geometry.
        publishPortalEndpoint();
    }

    public String getPortalId()
    {
        return portalId;
    }

    /**
     * A null or blank id is replaced by a generated one. The change applies to this block only and
     * is not propagated.
     */
    public void setPortalId(String portalId)
    {
        this.portalId =
                sanitizeString(portalId);

        ensurePortalId();

        markChangedAndSync();
    }

    private void ensurePortalId()
    {
        if (portalId != null && !portalId.isBlank())
        {
            return;
        }

        portalId =
                createStablePortalId();
    }

    /**
     * Hashes the identity string with UUID.nameUUIDFromBytes, so the same inputs always give the
     * same id. The string has the form "folder|dimension|anchor|X|3x4", where anchor is the same
     * value m_183515_ writes under PortalAnchor. localX and localY are left out, so every block of
     * one portal matches.
     */
    private String createStablePortalId()
    {
        String saveFolder =
                currentSaveFolder();

        BlockPos identityAnchor =
                hasPortalGeometry
                        ? portalAnchor
                        : f_58858_;

        Direction.Axis axis =
                getPortalAxis();

        String identity =
                saveFolder
                        + "|"
                        + levelDimensionId()
                        + "|"
                        + identityAnchor.m_121878_()
                        + "|"
                        + axis
                        + "|"
                        + portalWidth
                        + "x"
                        + portalHeight;

        return UUID.nameUUIDFromBytes(
                identity.getBytes(StandardCharsets.UTF_8)
        ).toString();
    }

    /**
     * Returns an empty string when f_58857_ or m_7654_() is null. In that case the id has an empty
     * first segment.
     */
    private String currentSaveFolder()
    {
        if (f_58857_ == null || f_58857_.m_7654_() == null)
        {
            return "";
        }

        return WorldLinkSaveFolderResolver.resolve(
                f_58857_.m_7654_()
        );
    }

    /**
     * The string "unknown_dimension" stands in for the dimension when f_58857_ is null.
     */
    private String levelDimensionId()
    {
        if (f_58857_ == null)
        {
            return "unknown_dimension";
        }

        return f_58857_.m_46472_()
                .m_135782_()
                .toString();
    }

    public String getPortalName()
    {
        return portalName;
    }

    /**
     * Blank input falls back to the default name. Only this block changes: nothing is propagated
     * and the endpoint is not republished.
     */
    public void setPortalName(String portalName)
    {
        String cleaned =
                sanitizeString(portalName);

        this.portalName =
                cleaned.isBlank()
                        ? "WorldLink Portal"
                        : cleaned;

        markChangedAndSync();
    }

    public String getDestinationId()
    {
        return destinationId;
    }

    /**
     * Changes neither the mode nor the configured flag. Later calls to applyPortalConfiguration,
     * the configure methods, onLoad and m_142466_ can clear it again.
     */
    public void setDestinationId(String destinationId)
    {
        this.destinationId =
                sanitizeString(destinationId);

        markChangedAndSync();
    }

    /**
     * Legacy compatibility method.
     *
     * The argument is ignored; the portal is reset to the unconfigured
     * AUTOMATIC mode with an empty destinationId.
     */
    public void setAutomaticDestinationId(String destinationId)
    {
        this.destinationId =
                "";

        this.destinationConfigured =
                false;

        this.destinationMode =
                DestinationMode.AUTOMATIC;

        markChangedAndSync();
    }

    public boolean isDestinationConfigured()
    {
        return destinationConfigured;
    }

    /**
     * Performs the same reset as useAutomaticDestination.
     */
    public void clearDestinationConfiguration()
    {
        this.destinationConfigured =
                false;

        this.destinationMode =
                DestinationMode.AUTOMATIC;

        this.destinationId =
                "";

        this.destinationPortalId =
                "";

        this.localSaveFolder =
                "";

        this.remoteServerName =
                "";

        this.remoteAddress =
                "";

        this.remotePort =
                25565;

        propagateConfigurationToLogicalPortal();
    }

    public String getDestinationPortalId()
    {
        return destinationPortalId;
    }

    /**
     * Remote-portal target setter.
     *
     * Independent of DestinationMode.REMOTE_SERVER and the
     * RemoteServerName/RemoteAddress/RemotePort fields.
     */
    public void setDestinationPortalId(String destinationPortalId)
    {
        this.destinationPortalId =
                sanitizeString(destinationPortalId);

        markChangedAndSync();
    }

    /**
     * True for any non-blank id, whatever the destination mode.
     */
    public boolean hasDestinationPortal()
    {
        return destinationPortalId != null && !destinationPortalId.isBlank();
    }

    public void clearDestinationPortal()
    {
        this.destinationPortalId =
                "";

        markChangedAndSync();
    }

    /**
     * Portal is considered linked only if it targets a local world, a remote
     * server, or has a remote-portal target stored.
     */
    public boolean isLinked()
    {
        return hasValidLocalDestination()
                || hasValidRemoteDestination()
                || hasDestinationPortal();
    }

    /**
     * The size must be positive and the local position must lie inside it. For example, width 3
     * with localX 3 is rejected and logged, and all fields are left unchanged.
     */
    public void setPortalGeometry(
            BlockPos portalAnchor,
            int portalWidth,
            int portalHeight,
            int localX,
            int localY
    )
    {
        if (portalAnchor == null
                || portalWidth <= 0
                || portalHeight <= 0
                || localX < 0
                || localX >= portalWidth
                || localY < 0
                || localY >= portalHeight)
        {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Rejected invalid portal geometry at {}: anchor={}, size={}x{}, local={},{}",
                    f_58858_,
                    portalAnchor,
                    portalWidth,
                    portalHeight,
                    localX,
                    localY
            );

            return;
        }

        this.hasPortalGeometry =
                true;

        this.portalAnchor =
                portalAnchor.m_7949_();

        this.portalWidth =
                portalWidth;

        this.portalHeight =
                portalHeight;

        this.localX =
                localX;

        this.localY =
                localY;

        // Recomputed after the new anchor and size are stored, so the id reflects them. Any
        // earlier id, including one set through setPortalId, is replaced.
        this.portalId =
                createStablePortalId();

        markChangedAndSync();

        // Publishes only if this block's f_58858_ equals the new anchor.
        publishPortalEndpoint();
    }

    public boolean hasPortalGeometry()
    {
        return hasPortalGeometry;
    }

    public BlockPos getPortalAnchor()
    {
        return portalAnchor;
    }

    public int getPortalWidth()
    {
        return portalWidth;
    }

    public int getPortalHeight()
    {
        return portalHeight;
    }

    public int getLocalX()
    {
        return localX;
    }

    public int getLocalY()
    {
        return localY;
    }

    /**
     * Uses WorldLinkPortalBlock.AXIS when the state from m_58900_() has that property, and X
     * otherwise. Propagation and the id both depend on this value.
     */
    public Direction.Axis getPortalAxis()
    {
        BlockState state =
                m_58900_();

        if (state.m_61138_(WorldLinkPortalBlock.AXIS))
        {
            return state.m_61143_(WorldLinkPortalBlock.AXIS);
        }

        return Direction.Axis.X;
    }

    /**
     * Logs at debug level only, and only when geometry is present.
     */
    private void logPortalGeometry()
    {
        if (!hasPortalGeometry)
        {
            return;
        }

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Dynamic portal geometry loaded."
        );

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Portal ID: {}",
                portalId
        );

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Portal Anchor: {}",
                portalAnchor
        );

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Portal Size: {} x {}",
                portalWidth,
                portalHeight
        );

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Local Coordinate: {}, {}",
                localX,
                localY
        );
    }

    /**
     * Runs only on the server, only with valid geometry, and only at the anchor position. This way
     * one portal registers a single endpoint instead of one per block.
     */
    private void publishPortalEndpoint()
    {
        if (f_58857_ == null || f_58857_.f_46443_)
        {
            return;
        }

        if (f_58857_.m_7654_() == null)
        {
            return;
        }

        if (!hasPortalGeometry)
        {
            return;
        }

        if (portalWidth <= 0 || portalHeight <= 0)
        {
            return;
        }

        if (!f_58858_.equals(portalAnchor))
        {
            return;
        }

        ensurePortalId();

        String saveFolder =
                currentSaveFolder();

        // A destination folder is published only for a configured LOCAL_WORLD portal.
        // Remote-server settings and destinationPortalId are not part of the endpoint.
        String destinationSaveFolder =
                destinationMode == DestinationMode.LOCAL_WORLD
                        && destinationConfigured
                        ? sanitizeString(localSaveFolder)
                        : "";

        WorldLinkPortalEndpoint endpoint =
                new WorldLinkPortalEndpoint(
                        saveFolder,
                        portalId,
                        portalName,
                        destinationSaveFolder,
                        levelDimensionId(),
                        portalAnchor,
                        getPortalAxis(),
                        portalWidth,
                        portalHeight
                );

        // Hands the endpoint to WorldLinkPortalRegistryStorage, which both registers and saves it.
        // The call is repeated on every load and every propagation that reaches the anchor.
        WorldLinkPortalRegistryStorage.registerAndSave(endpoint);

        WorldLinkMod.LOGGER.debug(
                "[WorldLink] Published persistent portal endpoint: {}",
                endpoint
        );
    }

    /**
     * Writes null strings as their defaults, so m_142466_ never reads a missing text value for a
     * key that was written.
     */
    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);

        tag.m_128359_(NBT_DESTINATION, destinationId);
        tag.m_128379_(NBT_DESTINATION_CONFIGURED, destinationConfigured);
        tag.m_128359_(NBT_PORTAL_ID, portalId == null ? "" : portalId);
        tag.m_128359_(NBT_PORTAL_NAME, portalName == null ? "WorldLink Portal" : portalName);
        tag.m_128359_(NBT_DESTINATION_PORTAL_ID, destinationPortalId == null ? "" : destinationPortalId);

        tag.m_128359_(NBT_DESTINATION_MODE, destinationMode.name());
        tag.m_128359_(NBT_LOCAL_SAVE_FOLDER, localSaveFolder == null ? "" : localSaveFolder);
        tag.m_128359_(NBT_REMOTE_SERVER_NAME, remoteServerName == null ? "" : remoteServerName);
        tag.m_128359_(NBT_REMOTE_ADDRESS, remoteAddress == null ? "" : remoteAddress);
        tag.m_128405_(NBT_REMOTE_PORT, remotePort);
        tag.m_128350_(NBT_PORTAL_HUE, portalHue);

        tag.m_128379_(NBT_HAS_GEOMETRY, hasPortalGeometry);

        // Geometry keys are written only together with a true HasPortalGeometry flag. m_142466_
        // requires all five of them before it accepts the geometry.
        if (hasPortalGeometry)
        {
            tag.m_128356_(NBT_PORTAL_ANCHOR, portalAnchor.m_121878_());
            tag.m_128405_(NBT_PORTAL_WIDTH, portalWidth);
            tag.m_128405_(NBT_PORTAL_HEIGHT, portalHeight);
            tag.m_128405_(NBT_LOCAL_X, localX);
            tag.m_128405_(NBT_LOCAL_Y, localY);
        }
    }

    /**
     * Reads into the existing instance. A key missing from the tag leaves the field at its current
     * value, except where a branch below resets it.
     */
    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);

        if (tag.m_128441_(NBT_DESTINATION))
        {
            destinationId =
                    tag.m_128461_(NBT_DESTINATION);
        }

        if (destinationId == null)
        {
            destinationId =
                    "";
        }

        // An absent key reads as false.
        destinationConfigured =
                tag.m_128441_(NBT_DESTINATION_CONFIGURED)
                        && tag.m_128471_(NBT_DESTINATION_CONFIGURED);

        if (tag.m_128441_(NBT_PORTAL_ID))
        {
            portalId =
                    tag.m_128461_(NBT_PORTAL_ID);
        }

        if (tag.m_128441_(NBT_PORTAL_NAME))
        {
            portalName =
                    tag.m_128461_(NBT_PORTAL_NAME);
        }

        if (portalName == null || portalName.isBlank())
        {
            portalName =
                    "WorldLink Portal";
        }

        if (tag.m_128441_(NBT_DESTINATION_PORTAL_ID))
        {
            destinationPortalId =
                    tag.m_128461_(NBT_DESTINATION_PORTAL_ID);
        }

        // A name that matches no constant, for example one saved by a build with other modes,
        // falls back to AUTOMATIC.
        if (tag.m_128441_(NBT_DESTINATION_MODE))
        {
            try
            {
                destinationMode =
                        DestinationMode.valueOf(tag.m_128461_(NBT_DESTINATION_MODE));
            }
            catch (IllegalArgumentException ignored)
            {
                destinationMode =
                        DestinationMode.AUTOMATIC;
            }
        }
        else
        {
            // Without a saved mode, the destination is treated as never configured.
            destinationMode =
                    DestinationMode.AUTOMATIC;

            destinationConfigured =
                    false;

            destinationId =
                    "";
        }

        /*
         * An AUTOMATIC portal is never treated as configured; it stays
         * unconfigured until Portal Link is opened and configured.
         */
        if (destinationMode == DestinationMode.AUTOMATIC)
        {
            destinationConfigured =
                    false;

            destinationId =
                    "";
        }

        // Read even in AUTOMATIC mode, so the saved folder, server name, address and port survive
        // a reset of the mode.
        if (tag.m_128441_(NBT_LOCAL_SAVE_FOLDER))
        {
            localSaveFolder =
                    tag.m_128461_(NBT_LOCAL_SAVE_FOLDER);
        }

        if (tag.m_128441_(NBT_REMOTE_SERVER_NAME))
        {
            remoteServerName =
                    tag.m_128461_(NBT_REMOTE_SERVER_NAME);
        }

        if (tag.m_128441_(NBT_REMOTE_ADDRESS))
        {
            remoteAddress =
                    tag.m_128461_(NBT_REMOTE_ADDRESS);
        }

        // Clamped so that an out-of-range saved port cannot bypass the 1 to 65535 rule.
        if (tag.m_128441_(NBT_REMOTE_PORT))
        {
            remotePort =
                    clampPort(tag.m_128451_(NBT_REMOTE_PORT));
        }

        if (tag.m_128441_(NBT_PORTAL_HUE))
        {
            portalHue =
                    normalizeHue(tag.m_128457_(NBT_PORTAL_HUE));
        }

        hasPortalGeometry =
                tag.m_128441_(NBT_HAS_GEOMETRY)
                        && tag.m_128471_(NBT_HAS_GEOMETRY);

        // Applies the same bounds as setPortalGeometry. Any missing key or out-of-range value
        // clears all geometry instead of keeping part of it.
        if (hasPortalGeometry
                && tag.m_128441_(NBT_PORTAL_ANCHOR)
                && tag.m_128441_(NBT_PORTAL_WIDTH)
                && tag.m_128441_(NBT_PORTAL_HEIGHT)
                && tag.m_128441_(NBT_LOCAL_X)
                && tag.m_128441_(NBT_LOCAL_Y))
        {
            portalAnchor =
                    BlockPos.m_122022_(tag.m_128454_(NBT_PORTAL_ANCHOR));

            portalWidth =
                    tag.m_128451_(NBT_PORTAL_WIDTH);

            portalHeight =
                    tag.m_128451_(NBT_PORTAL_HEIGHT);

            localX =
                    tag.m_128451_(NBT_LOCAL_X);

            localY =
                    tag.m_128451_(NBT_LOCAL_Y);

            if (portalWidth <= 0
                    || portalHeight <= 0
                    || localX < 0
                    || localX >= portalWidth
                    || localY < 0
                    || localY >= portalHeight)
            {
                clearPortalGeometryInternal();
            }
        }
        else if (hasPortalGeometry)
        {
            clearPortalGeometryInternal();
        }
    }

    /**
     * Restores the initial values of the geometry fields. portalId is left as it is.
     */
    private void clearPortalGeometryInternal()
    {
        hasPortalGeometry =
                false;

        portalAnchor =
                BlockPos.f_121853_;

        portalWidth =
                0;

        portalHeight =
                0;

        localX =
                0;

        localY =
                0;
    }

    /**
     * Built from this block entity through m_195640_. m_58483_ returns this packet.
     */
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Returns m_187482_(), so the update tag has the contents produced by that method.
     */
    @Override
    public CompoundTag m_5995_()
    {
        return m_187482_();
    }

    /**
     * Marks the block changed, then asks f_58857_ to resend the block. Setters that do not
     * propagate still call this, so their change is saved and synced.
     */
    private void markChangedAndSync()
    {
        m_6596_();
        syncToClient();
    }

    /**
     * Skipped when f_58857_ is null or has f_46443_ set. It passes the same state from m_58900_()
     * as both the old and the new state, so the block itself is unchanged.
     */
    private void syncToClient()
    {
        if (f_58857_ == null || f_58857_.f_46443_)
        {
            return;
        }

        f_58857_.m_7260_(
                f_58858_,
                m_58900_(),
                m_58900_(),
                3
        );
    }

    /**
     * For example, 0 becomes 1, 70000 becomes 65535, and 25565 is returned as it is.
     */
    private static int clampPort(int port)
    {
        if (port < 1)
        {
            return 1;
        }

        if (port > 65535)
        {
            return 65535;
        }

        return port;
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted up by 360. For
     * example, -30 % 360 gives -30, which becomes 330.
     */
    private static float normalizeHue(float hue)
    {
        if (Float.isNaN(hue) || Float.isInfinite(hue))
        {
            return 120f;
        }

        float normalized =
                hue % 360f;

        if (normalized < 0f)
        {
            normalized += 360f;
        }

        return normalized;
    }

    /**
     * Null becomes an empty string, and any other value is trimmed. The result is never null.
     */
    private static String sanitizeString(String value)
    {
        if (value == null)
        {
            return "";
        }

        return value.trim();
    }

    /**
     * The fallback is used whenever the trimmed value is blank. For example, "   " with the
     * fallback "Remote Server" gives "Remote Server".
     */
    private static String sanitizeString(String value, String fallback)
    {
        String sanitized =
                sanitizeString(value);

        if (!sanitized.isBlank())
        {
            return sanitized;
        }

        return sanitizeString(fallback);
    }

    /**
     * Delegates to getUpdatePacket.
     */
    @Nullable
    @Override
    public Packet m_58483_()
    {
        return getUpdatePacket();
    }
}
