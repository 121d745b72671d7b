/*
 * Defines an invisible, non-colliding portal block with a thin shape aligned to its axis, an
 * attached WorldLinkPortalBlockEntity that supplies a hue and a portal id, and random hue-tinted
 * particles and sound on the portal plane. When a block of this type is replaced by a different
 * block on a level whose f_46443_ is false, m_6810_ removes the endpoint from
 * WorldLinkPortalRegistryStorage. collapseConnectedPortalInterior then flood-fills the connected
 * portal blocks of the same axis, plays an implosion and removes them. The static
 * portalCollapseInProgress flag, shared by every instance, keeps those cascaded removals from
 * repeating the cleanup and collapse. Colors for both the ambient and the collapse effects come
 * from hueToRgbVector, a full-saturation conversion from hue to RGB.
 */
package com.lanlevio.worldlink.block;

import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.portal.WorldLinkPortalRegistryStorage;
import com.lanlevio.worldlink.world.WorldLinkSaveFolderResolver;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class WorldLinkPortalBlock extends BaseEntityBlock {
    /**
     * Orientation of the portal plane; it selects the shape, the detection box, the particle
     * layout and which neighbours count as connected.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /**
     * Position of this block within a small or tall portal layout; the shown code only sets its
     * default and logs it.
     */
    public static final EnumProperty<PortalSection> SECTION = EnumProperty.m_61587_("section", PortalSection.class);

    /**
     * Shapes on a 0 to 16 scale: a panel one unit thick, centered at 8 on Z for X-axis portals and
     * on X for Z-axis portals.
     */
    private static final VoxelShape X_AXIS_SHAPE = Block.m_49796_(0.0, 0.0, 7.5, 16.0, 16.0, 8.5);
    private static final VoxelShape Z_AXIS_SHAPE = Block.m_49796_(7.5, 0.0, 0.0, 8.5, 16.0, 16.0);

    /**
     * The default state is an X-axis portal in section SMALL_BOTTOM_LEFT, which relies on m_7926_
     * registering both properties.
     */
    public WorldLinkPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X).m_61124_(SECTION, PortalSection.SMALL_BOTTOM_LEFT));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{AXIS, SECTION});
    }

    /**
     * The block itself draws nothing; its visible presence comes from the particles spawned in
     * m_214162_.
     */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Only Z picks the Z shape; any other axis value, including Y, gets the X shape.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction.Axis axis = state.m_61143_(AXIS);
        if (axis == Direction.Axis.Z) {
            return Z_AXIS_SHAPE;
        }

        return X_AXIS_SHAPE;
    }

    /**
     * Returns a slab 0.0625 thick centered on the block's mid-plane and spanning the full block
     * along the plane; for example, an X-axis portal at (10, 64, -3) gives (10, 64, -2.53125) to
     * (11, 65, -2.46875). Any axis other than Z takes the X branch.
     */
    public static AABB getPortalDetectionBox(BlockState state, BlockPos pos) {
        Direction.Axis axis = state.m_61143_(AXIS);
        if (axis == Direction.Axis.Z) {
            return new AABB(
                    pos.m_123341_() + 0.46875D,
                    pos.m_123342_(),
                    pos.m_123343_(),
                    pos.m_123341_() + 0.53125D,
                    pos.m_123342_() + 1.0D,
                    pos.m_123343_() + 1.0D
            );
        }

        return new AABB(
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_() + 0.46875D,
                pos.m_123341_() + 1.0D,
                pos.m_123342_() + 1.0D,
                pos.m_123343_() + 0.53125D
        );
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // No collision, so entities can pass through the portal.
        return Shapes.m_83040_();
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        WorldLinkMod.LOGGER.info("[WorldLink] Portal BlockEntity CREATED at {}", pos);
        return new WorldLinkPortalBlockEntity(pos, state);
    }

    /**
     * Returns no ticker for any block entity type, so this block never attaches per-tick logic to
     * its block entity.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }

    /**
     * Each call rolls three effects independently: a plane particle at 38% (with a 20% follow-up,
     * so 7.6% overall), an off-plane particle at 28%, and a sound at 1%.
     */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        super.m_214162_(state, level, pos, random);

        Direction.Axis axis = state.m_61143_(AXIS);

        // Fallback used when no WorldLinkPortalBlockEntity is at pos; hue 120 converts to pure
        // green, (0, 1, 0) scaled by brightness.
        float portalHue = 120.0F;
        BlockEntity particleBlockEntity = level.m_7702_(pos);
        if (particleBlockEntity instanceof WorldLinkPortalBlockEntity portal) {
            portalHue = portal.getPortalHue();
        }

        // Two shades of the same hue: 0.95 for the main particles and 0.78 for the softer
        // secondary ones.
        Vector3f portalParticleColor = hueToRgbVector(portalHue, 0.95F);
        Vector3f softPortalParticleColor = hueToRgbVector(portalHue, 0.78F);

        // Particles on the portal plane, tinted with the portal's hue.
        if (random.m_188501_() < 0.38f) {
            double y = pos.m_123342_() + random.m_188500_();
            double x;
            double z;

            // For an X-axis portal the plane lies along X, so x spans the whole block and z stays
            // within 0.05 of the block center; the Z axis swaps these roles.
            if (axis == Direction.Axis.X) {
                x = pos.m_123341_() + random.m_188500_();
                z = pos.m_123343_() + 0.5D + (random.m_188500_() - 0.5D) * 0.10D;
            } else {
                x = pos.m_123341_() + 0.5D + (random.m_188500_() - 0.5D) * 0.10D;
                z = pos.m_123343_() + random.m_188500_();
            }

            level.m_7106_(
                    ParticleTypes.f_123811_,
                    x,
                    y,
                    z,
                    portalParticleColor.x(),
                    portalParticleColor.y(),
                    portalParticleColor.z()
            );

            // Occasional extra particle near the first one, using the softer color.
            if (random.m_188501_() < 0.20f) {
                level.m_7106_(
                        ParticleTypes.f_123770_,
                        x + (random.m_188500_() - 0.5D) * 0.12D,
                        y + (random.m_188500_() - 0.5D) * 0.12D,
                        z + (random.m_188500_() - 0.5D) * 0.12D,
                        softPortalParticleColor.x(),
                        softPortalParticleColor.y(),
                        softPortalParticleColor.z()
                );
            }
        }

        // Adds front/back offset so particles appear in front of and behind the portal plane.
        if (random.m_188501_() < 0.28f) {
            // side picks front or back, and spawnDistance of 0.18 to 0.50 from the mid-plane keeps
            // these particles clear of the plane particles, which stay within 0.05 of it.
            double side = random.m_188499_() ? 1.0D : -1.0D;
            double spawnDistance = 0.18D + random.m_188500_() * 0.32D;
            double swirlY = pos.m_123342_() + random.m_188500_();

            if (axis == Direction.Axis.X) {
                double swirlX = pos.m_123341_() + random.m_188500_();
                double swirlZ = pos.m_123343_() + 0.5D + side * spawnDistance;
                level.m_7106_(
                        ParticleTypes.f_123811_,
                        swirlX,
                        swirlY,
                        swirlZ,
                        softPortalParticleColor.x(),
                        softPortalParticleColor.y(),
                        softPortalParticleColor.z()
                );
            } else {
                double swirlX = pos.m_123341_() + 0.5D + side * spawnDistance;
                double swirlZ = pos.m_123343_() + random.m_188500_();
                level.m_7106_(
                        ParticleTypes.f_123811_,
                        swirlX,
                        swirlY,
                        swirlZ,
                        softPortalParticleColor.x(),
                        softPortalParticleColor.y(),
                        softPortalParticleColor.z()
                );
            }
        }

        // Rare, quiet portal ambience.
        if (random.m_188501_() < 0.010f) {
            // Plays at the block center with volume 0.45 and a pitch between 0.85 and 1.0.
            level.m_7785_(
                    pos.m_123341_() + 0.5D,
                    pos.m_123342_() + 0.5D,
                    pos.m_123343_() + 0.5D,
                    SoundEvents.f_12286_,
                    SoundSource.BLOCKS,
                    0.45F,
                    0.85F + random.m_188501_() * 0.15F,
                    false
            );
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Portal placed at {} axis={} section={}",
                pos,
                state.m_61143_(AXIS),
                state.m_61143_(SECTION)
        );
    }

    /**
     * Set only while collapseConnectedPortalInterior removes blocks, so the m_6810_ calls those
     * removals trigger skip the registry cleanup and a nested collapse. It is static, so it is
     * shared by all portal blocks in every level, and the finally block resets it even if a
     * removal throws.
     */
    private static boolean portalCollapseInProgress = false;
    /**
     * Upper bound on the blocks one flood fill collects, so a very large connected portal cannot
     * cause an unbounded search; blocks past the cap stay in place.
     */
    private static final int MAX_COLLAPSE_BLOCKS = 4096;

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // True only when the block type changes; a change between two states of this same block,
        // such as a new AXIS or SECTION, does not count as removal.
        boolean blockActuallyRemoved = state.m_60734_() != newState.m_60734_();

        if (blockActuallyRemoved && !level.f_46443_ && !portalCollapseInProgress) {
            // The portal id lives in the block entity, so it is read here, before super.m_6810_
            // runs at the end.
            BlockEntity removedBlockEntity = level.m_7702_(pos);
            if (removedBlockEntity instanceof WorldLinkPortalBlockEntity portal) {
                String portalId = portal.getPortalId();
                String saveFolder = WorldLinkSaveFolderResolver.resolve(level.m_7654_());

                // Registry removal needs both a non-blank id and a save folder accepted by
                // isUsableSaveFolderName; otherwise only a warning is logged and the registry
                // entry stays.
                if (portalId != null
                        && !portalId.isBlank()
                        && WorldLinkSaveFolderResolver.isUsableSaveFolderName(saveFolder)) {
                    WorldLinkMod.LOGGER.info(
                            "[WorldLink] Permanently removing destroyed portal endpoint. saveFolder={} portalId={}",
                            saveFolder,
                            portalId
                    );
                    WorldLinkPortalRegistryStorage.removeAndSave(saveFolder, portalId);
                } else {
                    WorldLinkMod.LOGGER.warn(
                            "[WorldLink] Could not remove destroyed portal endpoint because its identity was invalid. saveFolder={} portalId={}",
                            saveFolder,
                            portalId
                    );
                }
            } else {
                WorldLinkMod.LOGGER.warn(
                        "[WorldLink] Portal block removed at {}, but its BlockEntity was unavailable for registry cleanup.",
                        pos
                );
            }

            // The collapse runs whether or not the registry entry was removed, and even when the
            // block entity was missing.
            collapseConnectedPortalInterior(level, pos, state);
        }

        // Reached on every call, including calls caused by the collapse and pure state changes.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    private static void collapseConnectedPortalInterior(Level level, BlockPos brokenPos, BlockState brokenState) {
        // Guards against a state of another block, since AXIS is read only from this block's
        // states.
        if (!(brokenState.m_60734_() instanceof WorldLinkPortalBlock)) {
            return;
        }

        Direction.Axis axis = brokenState.m_61143_(AXIS);
        Set<BlockPos> portalBlocks = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        // The search starts from the broken position's neighbours; brokenPos itself is queued only
        // if it still holds a matching portal block.
        addPortalPlaneNeighbors(queue, brokenPos, axis);
        if (isMatchingPortalBlock(level, brokenPos, axis)) {
            queue.add(brokenPos.m_7949_());
        }

        // Breadth-first flood fill. A position can be queued more than once, so positions already
        // collected are skipped, and the loop stops at 4096 collected blocks even if the queue
        // still has entries.
        while (!queue.isEmpty() && portalBlocks.size() < MAX_COLLAPSE_BLOCKS) {
            BlockPos current = queue.removeFirst();
            if (portalBlocks.contains(current)) {
                continue;
            }

            // A block of another type or another axis stops the fill, so a perpendicular portal
            // touching this one is not collapsed.
            if (!isMatchingPortalBlock(level, current, axis)) {
                continue;
            }

            portalBlocks.add(current.m_7949_());
            addPortalPlaneNeighbors(queue, current, axis);
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] DYNAMIC PORTAL INTERIOR COLLAPSE");
        WorldLinkMod.LOGGER.info("[WorldLink] Broken portal block: {}", brokenPos);
        WorldLinkMod.LOGGER.info("[WorldLink] Axis: {}", axis);
        WorldLinkMod.LOGGER.info("[WorldLink] Connected remaining portal blocks found: {}", portalBlocks.size());
        WorldLinkMod.LOGGER.info("[WorldLink] Collapsing complete connected portal membrane.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");

        portalCollapseInProgress = true;
        try {
            // The effects run while the blocks are still in place, because
            // spawnPortalCollapseImplosion reads the hue from block entities at the collected
            // positions.
            spawnPortalCollapseImplosion(level, brokenPos, axis, portalBlocks);

            for (BlockPos targetPos : portalBlocks) {
                // Rechecked at removal time, so a position whose block no longer matches is left
                // alone.
                if (!isMatchingPortalBlock(level, targetPos, axis)) {
                    continue;
                }

                // The collapse flag keeps these removals from re-running the cleanup above.
                level.m_7471_(targetPos, false);
            }

            // One sound at the broken position for the whole collapse, with a pitch of 0.9 to 1.1
            // from the level's random source.
            level.m_5594_(
                    null,
                    brokenPos,
                    SoundEvents.f_11983_,
                    SoundSource.BLOCKS,
                    1.0F,
                    0.90F + level.f_46441_.m_188501_() * 0.20F
            );
        } finally {
            portalCollapseInProgress = false;
        }
    }

    private static void spawnPortalCollapseImplosion(Level level, BlockPos brokenPos, Direction.Axis axis, Set<BlockPos> portalBlocks) {
        // Returns at once for any Level that is not a ServerLevel, because the particles are sent
        // through ServerLevel.m_8767_.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // The hue comes from the first WorldLinkPortalBlockEntity that iteration over the HashSet
        // yields, or 120 if there is none; the broken block's own entity is not consulted.
        float portalHue = 120.0F;
        for (BlockPos portalPos : portalBlocks) {
            BlockEntity blockEntity = level.m_7702_(portalPos);
            if (blockEntity instanceof WorldLinkPortalBlockEntity portal) {
                portalHue = portal.getPortalHue();
                break;
            }
        }

        Vector3f collapseColor = hueToRgbVector(portalHue, 1.0F);
        Vector3f dimCollapseColor = hueToRgbVector(portalHue, 0.72F);
        DustParticleOptions brightDust = new DustParticleOptions(collapseColor, 0.82F);
        DustParticleOptions dimDust = new DustParticleOptions(dimCollapseColor, 0.58F);

        // The center is the mean of the broken block's center and all collected block centers,
        // which is why centerSamples starts at 1. For example, broken at (0, 0, 0) with one block
        // at (0, 1, 0), centerY is (0.5 + 1.5) / 2 = 1.0.
        double centerX = brokenPos.m_123341_() + 0.5D;
        double centerY = brokenPos.m_123342_() + 0.5D;
        double centerZ = brokenPos.m_123343_() + 0.5D;

        int centerSamples = 1;
        for (BlockPos portalPos : portalBlocks) {
            centerX += portalPos.m_123341_() + 0.5D;
            centerY += portalPos.m_123342_() + 0.5D;
            centerZ += portalPos.m_123343_() + 0.5D;
            centerSamples++;
        }

        centerX /= centerSamples;
        centerY /= centerSamples;
        centerZ /= centerSamples;

        RandomSource random = level.f_46441_;
        int sampledBlocks = 0;
        int maxSampledBlocks = 48;
        // A copy of the set plus brokenPos, so the broken block emits particles too; only the
        // first 48 positions iterated are used, with 5 particles each.
        Set<BlockPos> particlePositions = new HashSet<>(portalBlocks);
        particlePositions.add(brokenPos.m_7949_());

        for (BlockPos portalPos : particlePositions) {
            if (sampledBlocks >= maxSampledBlocks) {
                break;
            }

            sampledBlocks++;
            for (int particleIndex = 0; particleIndex < 5; particleIndex++) {
                double x = portalPos.m_123341_() + random.m_188500_();
                double y = portalPos.m_123342_() + random.m_188500_();
                double z = portalPos.m_123343_() + random.m_188500_();

                // Pins the coordinate across the portal plane to within 0.04 of the block's
                // mid-plane, replacing the random value drawn above.
                if (axis == Direction.Axis.X) {
                    z = portalPos.m_123343_() + 0.5D + (random.m_188500_() - 0.5D) * 0.08D;
                } else {
                    x = portalPos.m_123341_() + 0.5D + (random.m_188500_() - 0.5D) * 0.08D;
                }

                double deltaX = centerX - x;
                double deltaY = centerY - y;
                double deltaZ = centerZ - z;
                // Gives the unit direction toward the center. A length below 0.0001 is replaced by
                // 1, so a particle already at the center gets almost only the random jitter and no
                // division by zero happens.
                double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                if (length < 0.0001D) {
                    length = 1.0D;
                }

                // Speed along that direction is 0.085 to 0.14, plus independent jitter of up to
                // 0.006 either way on each axis.
                double speed = 0.085D + random.m_188500_() * 0.055D;
                double velocityX = deltaX / length * speed + (random.m_188500_() - 0.5D) * 0.012D;
                double velocityY = deltaY / length * speed + (random.m_188500_() - 0.5D) * 0.012D;
                double velocityZ = deltaZ / length * speed + (random.m_188500_() - 0.5D) * 0.012D;

                // Count is 0, with the computed velocity as the three values after it; even
                // indices use brightDust and odd ones dimDust.
                serverLevel.m_8767_(
                        particleIndex % 2 == 0 ? brightDust : dimDust,
                        x,
                        y,
                        z,
                        0,
                        velocityX,
                        velocityY,
                        velocityZ,
                        1.0D
                );

                // Indices 0, 2 and 4 also add one f_123789_ particle at 0.75 of the velocity,
                // which makes 8 spawns per sampled block and at most 384 over 48 blocks.
                if (particleIndex % 2 == 0) {
                    serverLevel.m_8767_(
                            ParticleTypes.f_123789_,
                            x,
                            y,
                            z,
                            0,
                            velocityX * 0.75D,
                            velocityY * 0.75D,
                            velocityZ * 0.75D,
                            1.0D
                    );
                }
            }
        }

        // Center flash/collapse pulse. This gives players a clear collapse moment
        // instead of blocks just silently disappearing.
        serverLevel.m_8767_(
                brightDust,
                centerX,
                centerY,
                centerZ,
                18,
                axis == Direction.Axis.X ? 0.45D : 0.05D,
                0.55D,
                axis == Direction.Axis.Z ? 0.45D : 0.05D,
                0.025D
        );

        // A second pulse of 12 particles; in both pulses the wider spread (0.45 or 0.35) goes to
        // the horizontal coordinate along the plane, and only a small spread goes across it.
        serverLevel.m_8767_(
                ParticleTypes.f_123789_,
                centerX,
                centerY,
                centerZ,
                12,
                axis == Direction.Axis.X ? 0.35D : 0.04D,
                0.45D,
                axis == Direction.Axis.Z ? 0.35D : 0.04D,
                0.08D
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Portal implosion particles spawned. hue={} sampledBlocks={}",
                portalHue,
                sampledBlocks
        );
    }

    /**
     * Queues four neighbours of pos: the same two for either axis, plus a pair chosen by axis so
     * that the search stays within the portal's plane. Duplicates are filtered later by the
     * caller.
     */
    private static void addPortalPlaneNeighbors(ArrayDeque<BlockPos> queue, BlockPos pos, Direction.Axis axis) {
        queue.add(pos.m_7494_());
        queue.add(pos.m_7495_());

        if (axis == Direction.Axis.X) {
            queue.add(pos.m_122029_());
            queue.add(pos.m_122024_());
        } else {
            queue.add(pos.m_122012_());
            queue.add(pos.m_122019_());
        }
    }

    /**
     * True only for a block of this class whose AXIS equals the given axis.
     */
    private static boolean isMatchingPortalBlock(Level level, BlockPos pos, Direction.Axis axis) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
            return false;
        }

        return state.m_61143_(AXIS) == axis;
    }

    /**
     * Converts hue to RGB with full saturation and brightness as value: each 60-degree sector
     * ramps one channel. For example, hue 200 with brightness 0.95 gives sector 3.333, index 3 and
     * fraction 0.333, so (0, 0.667, 1) is scaled to (0, 0.633, 0.95). Brightness is clamped to the
     * range 0 to 1.
     */
    private static Vector3f hueToRgbVector(float hue, float brightness) {
        float normalizedHue = normalizeHue(hue);
        float clampedBrightness = Math.max(0.0F, Math.min(1.0F, brightness));

        float sector = normalizedHue / 60.0F;
        int sectorIndex = (int) Math.floor(sector);
        float fraction = sector - sectorIndex;
        float q = 1.0F - fraction;
        float t = fraction;

        float red;
        float green;
        float blue;

        // sectorIndex is 0 to 5 because the normalized hue is below 360; default only shares case
        // 5's result.
        switch (sectorIndex % 6) {
            case 0:
                red = 1.0F;
                green = t;
                blue = 0.0F;
                break;
            case 1:
                red = q;
                green = 1.0F;
                blue = 0.0F;
                break;
            case 2:
                red = 0.0F;
                green = 1.0F;
                blue = t;
                break;
            case 3:
                red = 0.0F;
                green = q;
                blue = 1.0F;
                break;
            case 4:
                red = t;
                green = 0.0F;
                blue = 1.0F;
                break;
            case 5:
            default:
                red = 1.0F;
                green = 0.0F;
                blue = q;
                break;
        }

        return new Vector3f(red * clampedBrightness, green * clampedBrightness, blue * clampedBrightness);
    }

    /**
     * NaN or infinite hues fall back to 120. Java's % keeps the dividend's sign, so -30 gives -30
     * and is shifted to 330, while 400 gives 40.
     */
    private static float normalizeHue(float hue) {
        if (Float.isNaN(hue) || Float.isInfinite(hue)) {
            return 120.0F;
        }

        float normalized = hue % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * The ten SECTION values, covering left and right columns of a two-row small layout and a
     * three-row tall layout.
     */
    public enum PortalSection implements StringRepresentable {
        SMALL_BOTTOM_LEFT("small_bottom_left"),
        SMALL_BOTTOM_RIGHT("small_bottom_right"),
        SMALL_TOP_LEFT("small_top_left"),
        SMALL_TOP_RIGHT("small_top_right"),
        TALL_BOTTOM_LEFT("tall_bottom_left"),
        TALL_BOTTOM_RIGHT("tall_bottom_right"),
        TALL_MIDDLE_LEFT("tall_middle_left"),
        TALL_MIDDLE_RIGHT("tall_middle_right"),
        TALL_TOP_LEFT("tall_top_left"),
        TALL_TOP_RIGHT("tall_top_right");

        private final String serializedName;

        PortalSection(String serializedName) {
            this.serializedName = serializedName;
        }

        /**
         * Returns the serialized name passed to the constructor for each constant.
         */
        public String m_7912_() {
            return this.serializedName;
        }
    }
}
