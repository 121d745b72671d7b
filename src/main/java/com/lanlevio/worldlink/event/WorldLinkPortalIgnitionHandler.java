/*
 * Turns a flint-and-steel click on a frame found by WorldLinkPortalGeometry into a WorldLink
 * portal, and tears portals down when their frame loses a Blackstone block. A right-click asks for
 * a frame whose interior holds the block beside the clicked face. If one is found,
 * activateDynamicPortal fills the interior with portal core blocks, records each block's place in
 * the frame on its block entity, and plays lightning, sound and particles. Block breaks and
 * explosions pass each lost Blackstone position to collapsePortalsUsingFrameBlock. The handler
 * keeps no state of its own; a portal's extent lives only in the block entities of its blocks.
 */
package com.lanlevio.worldlink.event;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.block.WorldLinkPortalBlock;
import com.lanlevio.worldlink.block.WorldLinkPortalBlock.PortalSection;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;
import com.lanlevio.worldlink.portal.WorldLinkPortalGeometry;
import com.lanlevio.worldlink.portal.WorldLinkPortalGeometry.PortalFrame;
import com.lanlevio.worldlink.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "worldlink",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class WorldLinkPortalIgnitionHandler {

    /**
     * Only static handlers live here, so the class is never instantiated.
     */
    private WorldLinkPortalIgnitionHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The event can fire once for each hand, so handling only the main hand keeps one click
        // from igniting twice or spending durability twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Player player = event.getEntity();

        // Reads the stack from the event's own hand, which the check above has already fixed as
        // the main hand.
        ItemStack heldItem = player.m_21120_(event.getHand());

        // The log message below names this item as Flint and Steel; any other held item leaves the
        // click to normal handling.
        if (!heldItem.m_150930_(Items.f_42409_)) {
            return;
        }

        Level level = event.getLevel();

        // This client-side flag check and the ServerLevel pattern below both keep block placement
        // and entity spawning on the server, where activateDynamicPortal needs a ServerLevel.
        if (level.f_46443_) {
            return;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos clickedPos = event.getPos().m_7949_();
        Direction clickedFace = event.getFace();

        // The clicked block is usually part of the frame, so the interior is looked for one step
        // out from the clicked face. Clicking the top face of a block at (5,63,5), for example,
        // probes (5,64,5).
        BlockPos adjacentPos = clickedPos.m_121945_(clickedFace);

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Flint and Steel used at {} facing {}",
                clickedPos,
                clickedFace
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Intended portal interior position: {}",
                adjacentPos
        );

        // A null result means no complete frame surrounds the probed position, and the click then
        // falls through to normal item use.
        PortalFrame frame =
                WorldLinkPortalGeometry.findPortalFrameContainingInterior(
                        serverLevel,
                        adjacentPos
                );

        if (frame == null) {
            WorldLinkMod.LOGGER.info("[WorldLink] No valid dynamic WorldLink portal frame found.");
            return;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] VALID DYNAMIC WORLDLINK FRAME FOUND");
        WorldLinkMod.LOGGER.info("[WorldLink] Interior anchor: {}", frame.getInteriorBottomLeft());
        WorldLinkMod.LOGGER.info("[WorldLink] Axis: {}", frame.getAxis());
        WorldLinkMod.LOGGER.info("[WorldLink] Interior size: {} x {}", frame.getInteriorWidth(), frame.getInteriorHeight());
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        // Blocks are placed before durability is spent and before the event is cancelled, so the
        // item is only worn when a portal is actually built.
        activateDynamicPortal(serverLevel, frame, clickedPos);

        // Players whose abilities flag is set pay nothing; everyone else loses one point of
        // durability, and the callback reports the broken item against the click's hand.
        if (!player.m_150110_().f_35937_) {
            heldItem.m_41622_(
                    1,
                    player,
                    entity -> entity.m_21190_(event.getHand())
            );
        }

        // Cancelling with SUCCESS stops the normal item use on this click while still reporting
        // the interaction as handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Replaces every interior cell with a portal core block, stamps each block entity with the
     * frame's anchor, size and that cell's local coordinates, and then plays effects centred on
     * the portal. The shared geometry written here is what discoverDynamicPortalsInPlane and
     * findSurvivingDynamicPortalBlock read back later.
     */
    private static void activateDynamicPortal(
            ServerLevel level,
            PortalFrame frame,
            BlockPos ignitionPos
    ) {
        BlockPos anchor = frame.getInteriorBottomLeft();
        Direction.Axis axis = frame.getAxis();
        int width = frame.getInteriorWidth();
        int height = frame.getInteriorHeight();

        // localX runs along the portal's horizontal axis and localY upward from the bottom-left
        // interior anchor, so a 3 x 4 interior places 12 blocks.
        for (int localX = 0; localX < width; localX++) {
            for (int localY = 0; localY < height; localY++) {
                BlockPos portalPos = frame.getInteriorPosition(localX, localY);
                // The SECTION property only picks the block's visual piece from a tiling pattern;
                // the real extent is kept in the block entity.
                PortalSection compatibilitySection = getCompatibilitySection(width, height, localX, localY);

                BlockState portalState = ModBlocks.WORLDLINK_PORTAL_CORE.get()
                        .m_49966_()
                        .m_61124_(WorldLinkPortalBlock.AXIS, axis)
                        .m_61124_(WorldLinkPortalBlock.SECTION, compatibilitySection);

                // Flag 3 updates neighbours and sends the change to clients. The block entity can
                // only be fetched once the block is in place.
                level.m_7731_(portalPos, portalState, 3);

                BlockEntity blockEntity = level.m_7702_(portalPos);

                // A missing block entity only logs a warning; that cell then has no geometry and
                // is invisible to metadata-based collapse, leaving only the physical fallback to
                // handle it.
                if (blockEntity instanceof WorldLinkPortalBlockEntity portal) {
                    portal.setPortalGeometry(anchor, width, height, localX, localY);
                } else {
                    WorldLinkMod.LOGGER.warn("[WorldLink] Portal BlockEntity missing at {} while assigning dynamic geometry.", portalPos);
                }
            }
        }

        // The portal's centre is the anchor plus half the interior in each in-plane direction and
        // half a block across it. For anchor (10,64,20) on axis X with a 4 x 5 interior, the
        // centre is (12.0, 66.5, 20.5).
        double centerY = anchor.m_123342_() + height / 2.0D;

        double centerX;
        double centerZ;

        // On axis X the portal spreads along x and is one block thick in z; on axis Z those roles
        // swap.
        if (axis == Direction.Axis.X) {
            centerX = anchor.m_123341_() + width / 2.0D;
            centerZ = anchor.m_123343_() + 0.5D;
        } else {
            centerX = anchor.m_123341_() + 0.5D;
            centerZ = anchor.m_123343_() + width / 2.0D;
        }

        // Creating the bolt can yield null, so spawning is skipped rather than failing, and the
        // rest of the effects still play.
        LightningBolt lightningBolt = EntityType.f_20465_.m_20615_(level);

        if (lightningBolt != null) {
            // The bolt lands on the centre of the clicked block, not on the portal centre used for
            // the sound and particles.
            double lightningX = ignitionPos.m_123341_() + 0.5D;
            double lightningY = ignitionPos.m_123342_() + 0.5D;
            double lightningZ = ignitionPos.m_123343_() + 0.5D;

            lightningBolt.m_6027_(
                    lightningX,
                    lightningY,
                    lightningZ
            );
            // Per the log message that follows, the strike is a visual effect rather than a
            // damaging one.
            lightningBolt.m_20874_(true);
            level.m_7967_(lightningBolt);

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Visual ignition lightning struck exact ignition point at {}, {}, {}",
                    lightningX,
                    lightningY,
                    lightningZ
            );
        }

        // A null player sends the sound to every nearby listener, including the one who lit the
        // portal.
        level.m_6263_(
                null,
                centerX,
                centerY,
                centerZ,
                SoundEvents.f_12288_,
                SoundSource.BLOCKS,
                1.25F,
                0.85F
        );

        // Spread grows at 0.35 per block but never drops below 0.75: a width of 2 gives 0.7, which
        // is raised to 0.75, while a width of 4 gives 1.4.
        double horizontalSpread = Math.max(0.75D, width * 0.35D);
        double verticalSpread = Math.max(0.75D, height * 0.35D);

        // Eight particles per interior block, clamped to 100..400. A 2 x 3 portal (48) gets 100, a
        // 4 x 5 portal gets 160, and a 10 x 10 portal (800) gets 400.
        int particleCount = Math.min(400, Math.max(100, width * height * 8));

        // The thin 0.20 spread always goes on the axis across the portal, so the cloud stays flat
        // in the portal's plane.
        if (axis == Direction.Axis.X) {
            level.m_8767_(
                    ParticleTypes.f_123760_,
                    centerX,
                    centerY,
                    centerZ,
                    particleCount,
                    horizontalSpread,
                    verticalSpread,
                    0.20D,
                    0.25D
            );
        } else {
            level.m_8767_(
                    ParticleTypes.f_123760_,
                    centerX,
                    centerY,
                    centerZ,
                    particleCount,
                    0.20D,
                    verticalSpread,
                    horizontalSpread,
                    0.25D
            );
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] WORLDLINK DYNAMIC PORTAL IGNITED");
        WorldLinkMod.LOGGER.info("[WorldLink] Axis: {}", axis);
        WorldLinkMod.LOGGER.info("[WorldLink] Interior size: {} x {}", width, height);
        WorldLinkMod.LOGGER.info("[WorldLink] Portal anchor: {}", anchor);
        WorldLinkMod.LOGGER.info("[WorldLink] Geometry metadata assigned to {} portal blocks.", width * height);
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }

    /**
     * Maps a cell to a tile of a fixed visual pattern. An exactly 2 x 2 interior gets the four
     * small tiles; every other size repeats a 2-wide, 3-tall tall pattern.
     */
    private static PortalSection getCompatibilitySection(
            int width,
            int height,
            int localX,
            int localY
    ) {
        // floorMod keeps the result in 0..1 even for negative input, although
        // activateDynamicPortal only passes values of zero or more.
        int column = Math.floorMod(localX, 2);

        if (width == 2 && height == 2) {
            int row = Math.floorMod(localY, 2);

            if (row == 0) {
                return column == 0
                        ? PortalSection.SMALL_BOTTOM_LEFT
                        : PortalSection.SMALL_BOTTOM_RIGHT;
            }

            return column == 0
                    ? PortalSection.SMALL_TOP_LEFT
                    : PortalSection.SMALL_TOP_RIGHT;
        }

        // For a 4 x 5 interior, cell (3,4) gets column 1 and row 1, giving TALL_MIDDLE_RIGHT; cell
        // (2,3) gets column 0 and row 0, giving TALL_BOTTOM_LEFT.
        int row = Math.floorMod(localY, 3);

        if (row == 0) {
            return column == 0
                    ? PortalSection.TALL_BOTTOM_LEFT
                    : PortalSection.TALL_BOTTOM_RIGHT;
        }

        if (row == 1) {
            return column == 0
                    ? PortalSection.TALL_MIDDLE_LEFT
                    : PortalSection.TALL_MIDDLE_RIGHT;
        }

        return column == 0
                ? PortalSection.TALL_TOP_LEFT
                : PortalSection.TALL_TOP_RIGHT;
    }

    /**
     * Collapses portals whose frame loses a Blackstone block through a block break event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // LOWEST priority lets every other listener decide first, and a break another listener has
        // cancelled must not collapse anything.
        if (event.isCanceled()) {
            return;
        }

        // The state comes from the event, so it is the block about to be broken; only Blackstone
        // can start a collapse.
        if (!event.getState().m_60713_(Blocks.f_50730_)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos brokenPos = event.getPos().m_7949_();
        collapsePortalsUsingFrameBlock(serverLevel, brokenPos);
    }

    /**
     * Catches Blackstone blocks that are about to be destroyed by explosion processing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A set collapses duplicate positions, so each destroyed Blackstone block is processed
        // once.
        Set<BlockPos> affectedBlackstone = new HashSet<>();

        for (BlockPos affectedPos : event.getAffectedBlocks()) {
            // The world is read at each affected position while the blocks are still standing, so
            // the check sees what the explosion is about to destroy.
            if (!serverLevel.m_8055_(affectedPos).m_60713_(Blocks.f_50730_)) {
                continue;
            }

            affectedBlackstone.add(affectedPos.m_7949_());
        }

        if (affectedBlackstone.isEmpty()) {
            return;
        }

        WorldLinkMod.LOGGER.info(
            "[WorldLink] Explosion affected {} Blackstone block(s); checking active WorldLink frame dependencies.",
            affectedBlackstone.size()
        );

        // Each position is handled alone; a portal already removed by an earlier position simply
        // goes unmatched by later ones.
        for (BlockPos destroyedPos : affectedBlackstone) {
            collapsePortalsUsingFrameBlock(serverLevel, destroyedPos);
        }
    }

    /**
     * Runs two passes for one lost frame position. The metadata pass first collects every portal
     * whose recorded frame includes the position and removes a block of each. The physical pass
     * then checks whatever portal blocks remain in the two vertical planes through the position,
     * so it also sees the result of the first pass.
     */
    private static void collapsePortalsUsingFrameBlock(
            ServerLevel level,
            BlockPos brokenPos
    ) {
        Set<DynamicPortalMatch> affectedPortals = new HashSet<>();

        // One block beyond the largest interior dimension is enough for the square scan to reach
        // every interior cell of any valid portal whose frame touches brokenPos.
        int radius = Math.max(WorldLinkPortalGeometry.MAX_INTERIOR_WIDTH, WorldLinkPortalGeometry.MAX_INTERIOR_HEIGHT) + 1;

        // Both vertical planes through the broken block are scanned, because the block can frame
        // an X-axis portal, a Z-axis portal, or both.
        discoverDynamicPortalsInPlane(level, brokenPos, Direction.Axis.X, radius, affectedPortals);
        discoverDynamicPortalsInPlane(level, brokenPos, Direction.Axis.Z, radius, affectedPortals);

        // The set can hold several distinct portals, for example an X-axis and a Z-axis portal
        // that share this block.
        if (!affectedPortals.isEmpty()) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Required frame block {} belongs to {} metadata-backed active portal(s). Collapsing all affected portals.",
                    brokenPos,
                    affectedPortals.size()
            );

            for (DynamicPortalMatch portal : affectedPortals) {
                WorldLinkMod.LOGGER.info(
                        "[WorldLink] Collapsing dynamic portal anchor={} axis={} size={}x{}",
                        portal.anchor,
                        portal.axis,
                        portal.width,
                        portal.height
                );

                collapseDynamicPortalInterior(level, portal);
            }
        }

        /*
         * Fallback independent of block entity metadata: any connected portal
         * component near the break that borders the broken block in its own plane
         * has one of its blocks removed.
         */
        int physicalFallbackCollapses =
                collapsePhysicalPortalComponentsUsingFrameBlock(
                        level,
                        brokenPos,
                        radius
                );

        // Only when neither pass matched anything is the break logged as unrelated to any portal.
        if (affectedPortals.isEmpty() && physicalFallbackCollapses == 0) {
            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Broken Blackstone {} was not a required frame block for any active WorldLink membrane.",
                    brokenPos
            );
        }

        if (physicalFallbackCollapses > 0) {
            WorldLinkMod.LOGGER.warn(
                    "[WorldLink] Physical membrane safety net collapsed {} surviving/orphaned portal component(s) after frame break at {}.",
                    physicalFallbackCollapses,
                    brokenPos
            );
        }
    }

    /**
     * Scans the (2*radius+1)-square of one plane centred on brokenPos for portal blocks aligned
     * with that plane, and rebuilds a DynamicPortalMatch from each block entity's recorded anchor
     * and size. Every interior block of one portal yields an equal match, so the set keeps one
     * entry per portal.
     */
    private static void discoverDynamicPortalsInPlane(
            ServerLevel level,
            BlockPos brokenPos,
            Direction.Axis axis,
            int radius,
            Set<DynamicPortalMatch> affectedPortals
    ) {
        for (int horizontal = -radius; horizontal <= radius; horizontal++) {
            for (int vertical = -radius; vertical <= radius; vertical++) {
                BlockPos checkPos;

                // On axis X the plane is x by y at brokenPos's z; on axis Z it is z by y at
                // brokenPos's x.
                if (axis == Direction.Axis.X) {
                    checkPos = brokenPos.m_7918_(horizontal, vertical, 0);
                } else {
                    checkPos = brokenPos.m_7918_(0, vertical, horizontal);
                }

                BlockState state = level.m_8055_(checkPos);

                if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
                    continue;
                }

                // A portal block in this plane whose AXIS points the other way lies across the
                // plane and belongs to a different portal, so it is skipped.
                Direction.Axis portalAxis = state.m_61143_(WorldLinkPortalBlock.AXIS);

                if (portalAxis != axis) {
                    continue;
                }

                // Blocks without the expected block entity carry no geometry and are left to the
                // physical fallback.
                BlockEntity blockEntity = level.m_7702_(checkPos);

                if (!(blockEntity instanceof WorldLinkPortalBlockEntity portalBlockEntity)) {
                    continue;
                }

                BlockPos anchor = portalBlockEntity.getPortalAnchor();
                int width = portalBlockEntity.getPortalWidth();
                int height = portalBlockEntity.getPortalHeight();

                // Metadata that is missing or outside the geometry's size limits is ignored, so a
                // corrupt entry cannot describe an arbitrary region to clear.
                if (anchor == null
                        || width < WorldLinkPortalGeometry.MIN_INTERIOR_WIDTH
                        || height < WorldLinkPortalGeometry.MIN_INTERIOR_HEIGHT
                        || width > WorldLinkPortalGeometry.MAX_INTERIOR_WIDTH
                        || height > WorldLinkPortalGeometry.MAX_INTERIOR_HEIGHT) {
                    continue;
                }

                // The match uses the recorded values, so the test below is against the frame as it
                // was built, not as it now appears.
                DynamicPortalMatch portal = new DynamicPortalMatch(anchor, portalAxis, width, height);

                // Only positions in the frame's edge rows and columns count; corners and interior
                // cells do not.
                if (isRequiredDynamicFramePosition(portal, brokenPos)) {
                    affectedPortals.add(portal);
                }
            }
        }
    }

    /**
     * Sums the components collapsed in the X plane and then the Z plane through brokenPos.
     */
    private static int collapsePhysicalPortalComponentsUsingFrameBlock(
            ServerLevel level,
            BlockPos brokenPos,
            int radius
    ) {
        int collapsedComponents = 0;

        collapsedComponents += collapsePhysicalPortalComponentsInPlane(
                level,
                brokenPos,
                Direction.Axis.X,
                radius
        );

        collapsedComponents += collapsePhysicalPortalComponentsInPlane(
                level,
                brokenPos,
                Direction.Axis.Z,
                radius
        );

        return collapsedComponents;
    }

    /**
     * Flood-fills each connected group of same-axis portal blocks in the scan square, then removes
     * one block from each group that borders brokenPos. Returns the number of groups touched.
     */
    private static int collapsePhysicalPortalComponentsInPlane(
            ServerLevel level,
            BlockPos brokenPos,
            Direction.Axis axis,
            int radius
    ) {
        // Shared by every flood fill in this plane, so a component reached from many seeds is
        // collected and tested only once.
        Set<BlockPos> visited = new HashSet<>();
        int collapsed = 0;

        for (int horizontal = -radius; horizontal <= radius; horizontal++) {
            for (int vertical = -radius; vertical <= radius; vertical++) {
                BlockPos startPos;

                if (axis == Direction.Axis.X) {
                    startPos = brokenPos.m_7918_(horizontal, vertical, 0);
                } else {
                    startPos = brokenPos.m_7918_(0, vertical, horizontal);
                }

                if (visited.contains(startPos)) {
                    continue;
                }

                // Seeds must be portal blocks on this axis; the fill itself may then run beyond
                // the scan square.
                if (!isPortalBlockOnAxis(level, startPos, axis)) {
                    continue;
                }

                Set<BlockPos> component = collectPhysicalPortalComponent(
                        level,
                        startPos,
                        axis,
                        visited
                );

                if (component.isEmpty()) {
                    continue;
                }

                // Components that don't border the broken block are left alone; their blocks are
                // already marked visited, so they are never rescanned.
                if (!physicalComponentUsesFrameBlock(component, axis, brokenPos)) {
                    continue;
                }

                // Only one arbitrary block of the component is removed here.
                BlockPos seed = component.iterator().next();

                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] PHYSICAL FALLBACK: surviving portal component axis={} blocks={} still depended on broken frame block {}. Collapsing seed {}.",
                        axis,
                        component.size(),
                        brokenPos,
                        seed
                );

                // Flag 3 updates neighbours and sends the change to clients.
                level.m_7731_(seed, Blocks.f_50016_.m_49966_(), 3);
                collapsed++;
            }
        }

        return collapsed;
    }

    /**
     * Breadth-first fill over the four in-plane neighbours: up, down, and one step either way
     * along the axis. Blocks that are not same-axis portal blocks are marked visited but not
     * added, so they end the fill in that direction.
     */
    private static Set<BlockPos> collectPhysicalPortalComponent(
            ServerLevel level,
            BlockPos startPos,
            Direction.Axis axis,
            Set<BlockPos> visited
    ) {
        Set<BlockPos> component = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        // Neither the queue nor the component holds duplicates: visited.add returns false for a
        // position that has been seen, and the loop skips it.
        queue.add(startPos.m_7949_());

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();

            if (!visited.add(current)) {
                continue;
            }

            if (!isPortalBlockOnAxis(level, current, axis)) {
                continue;
            }

            component.add(current.m_7949_());

            queue.addLast(current.m_7494_());
            queue.addLast(current.m_7495_());
            queue.addLast(WorldLinkPortalGeometry.offsetHorizontal(current, axis, 1));
            queue.addLast(WorldLinkPortalGeometry.offsetHorizontal(current, axis, -1));
        }

        return component;
    }

    /**
     * True only for a WorldLinkPortalBlock whose AXIS property equals the given axis.
     */
    private static boolean isPortalBlockOnAxis(
            ServerLevel level,
            BlockPos pos,
            Direction.Axis axis
    ) {
        BlockState state = level.m_8055_(pos);

        if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
            return false;
        }

        return state.m_61143_(WorldLinkPortalBlock.AXIS) == axis;
    }

    /**
     * A portal component depends on the broken block if that block lies in the
     * component's plane and sits directly above or below its bounds, or directly
     * beside them on the horizontal axis.
     */
    private static boolean physicalComponentUsesFrameBlock(
            Set<BlockPos> component,
            Direction.Axis axis,
            BlockPos brokenPos
    ) {
        // The component's plane is read from its first block; an empty set has none.
        if (component.isEmpty()) {
            return false;
        }

        int minHorizontal = Integer.MAX_VALUE;
        int maxHorizontal = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Every block in a component shares the plane's fixed coordinate because the fill only
        // moves within the plane, so any one block gives it.
        BlockPos first = component.iterator().next();
        int fixedPlaneCoordinate;

        if (axis == Direction.Axis.X) {
            fixedPlaneCoordinate = first.m_123343_();

            if (brokenPos.m_123343_() != fixedPlaneCoordinate) {
                return false;
            }
        } else {
            fixedPlaneCoordinate = first.m_123341_();

            if (brokenPos.m_123341_() != fixedPlaneCoordinate) {
                return false;
            }
        }

        // Builds the bounding box of the component in plane coordinates: horizontal is x on axis X
        // and z on axis Z.
        for (BlockPos pos : component) {
            int horizontal = axis == Direction.Axis.X ? pos.m_123341_() : pos.m_123343_();

            minHorizontal = Math.min(minHorizontal, horizontal);
            maxHorizontal = Math.max(maxHorizontal, horizontal);
            minY = Math.min(minY, pos.m_123342_());
            maxY = Math.max(maxY, pos.m_123342_());
        }

        int brokenHorizontal = axis == Direction.Axis.X ? brokenPos.m_123341_() : brokenPos.m_123343_();
        int brokenY = brokenPos.m_123342_();

        // The box is treated as a rectangle with a one-block frame ring around it.
        boolean insidePortalHeight = brokenY >= minY && brokenY <= maxY;
        boolean onTopOrBottomFrameRow = brokenY == minY - 1 || brokenY == maxY + 1;

        boolean insideHorizontalBoundsOfPortalColumns = brokenHorizontal >= minHorizontal
                && brokenHorizontal <= maxHorizontal;
        boolean onSideFrameColumn = brokenHorizontal == minHorizontal - 1
                || brokenHorizontal == maxHorizontal + 1;

        // Edge rows and columns match but corners do not. For a component spanning x 5..7 and y
        // 64..66, broken (8,65) is a side frame cell and returns true, while (8,67) is a corner
        // and returns false.
        return insideHorizontalBoundsOfPortalColumns && onTopOrBottomFrameRow
                || insidePortalHeight && onSideFrameColumn;
    }

    /**
     * Walks the recorded frame ring: the row just below and the row just above the interior across
     * its width, then the columns just left and right of it across its height. Corners are never
     * tested. With the anchor at localX 0 and width 3, the side columns sit at offsets -1 and 3.
     */
    private static boolean isRequiredDynamicFramePosition(
            DynamicPortalMatch portal,
            BlockPos pos
    ) {
        BlockPos anchor = portal.anchor;

        for (int localX = 0; localX < portal.width; localX++) {
            BlockPos bottom = WorldLinkPortalGeometry.offsetHorizontal(
                    anchor.m_7495_(),
                    portal.axis,
                    localX
            );

            if (bottom.equals(pos)) {
                return true;
            }

            BlockPos top = WorldLinkPortalGeometry.offsetHorizontal(
                    anchor.m_6630_(portal.height),
                    portal.axis,
                    localX
            );

            if (top.equals(pos)) {
                return true;
            }
        }

        for (int localY = 0; localY < portal.height; localY++) {
            BlockPos row = anchor.m_6630_(localY);

            BlockPos left = WorldLinkPortalGeometry.offsetHorizontal(
                    row,
                    portal.axis,
                    -1
            );

            if (left.equals(pos)) {
                return true;
            }

            BlockPos right = WorldLinkPortalGeometry.offsetHorizontal(
                    row,
                    portal.axis,
                    portal.width
            );

            if (right.equals(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes a single block of the matched portal: the anchor if it still holds a portal block,
     * otherwise the first surviving block whose metadata matches. If nothing matches, nothing is
     * removed.
     */
    private static void collapseDynamicPortalInterior(
            ServerLevel level,
            DynamicPortalMatch portal
    ) {
        BlockPos portalPos = portal.anchor;

        BlockState state = level.m_8055_(portalPos);

        // The anchor cell may already have been cleared, for example by an earlier match in the
        // same explosion, so a surviving block is looked for instead.
        if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
            portalPos = findSurvivingDynamicPortalBlock(level, portal);

            if (portalPos == null) {
                return;
            }
        }

        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(portalPos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Scans the interior column by column from the anchor and returns the first cell that is still
     * a portal block with identical recorded geometry and axis, or null when none remains.
     */
    private static BlockPos findSurvivingDynamicPortalBlock(
            ServerLevel level,
            DynamicPortalMatch portal
    ) {
        for (int localX = 0; localX < portal.width; localX++) {
            for (int localY = 0; localY < portal.height; localY++) {
                BlockPos pos = WorldLinkPortalGeometry.offsetHorizontal(
                        portal.anchor.m_6630_(localY),
                        portal.axis,
                        localX
                );

                BlockState state = level.m_8055_(pos);

                if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
                    continue;
                }

                BlockEntity blockEntity = level.m_7702_(pos);

                if (!(blockEntity instanceof WorldLinkPortalBlockEntity portalBlockEntity)) {
                    continue;
                }

                BlockPos anchor = portalBlockEntity.getPortalAnchor();

                // All four values must agree, so a block belonging to a different portal that now
                // sits inside the old rectangle is not taken for this one.
                if (portal.anchor.equals(anchor)
                        && portal.width == portalBlockEntity.getPortalWidth()
                        && portal.height == portalBlockEntity.getPortalHeight()
                        && portal.axis == state.m_61143_(WorldLinkPortalBlock.AXIS)) {
                    return pos;
                }
            }
        }

        return null;
    }

    /**
     * Value key for a portal as described by block entity metadata. It is used in a HashSet so
     * that the many interior blocks of one portal collapse into a single entry.
     */
    private static final class DynamicPortalMatch {
        private final BlockPos anchor;
        private final Direction.Axis axis;
        private final int width;
        private final int height;

        private DynamicPortalMatch(
                BlockPos anchor,
                Direction.Axis axis,
                int width,
                int height
        ) {
            // The anchor goes through m_7949_, the same normalisation used for the other positions
            // stored in sets in this class.
            this.anchor = anchor.m_7949_();
            this.axis = axis;
            this.width = width;
            this.height = height;
        }

        /**
         * Two matches are equal only if the anchor, axis, width and height all agree, so portals
         * that share an anchor but differ in size or axis stay distinct.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof DynamicPortalMatch other)) {
                return false;
            }

            return this.width == other.width
                    && this.height == other.height
                    && this.axis == other.axis
                    && this.anchor.equals(other.anchor);
        }

        /**
         * Combines the same four fields as equals with the usual 31 multiplier, keeping hashCode
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            int result = this.anchor.hashCode();
            result = 31 * result + this.axis.hashCode();
            result = 31 * result + this.width;
            result = 31 * result + this.height;
            return result;
        }
    }
}
