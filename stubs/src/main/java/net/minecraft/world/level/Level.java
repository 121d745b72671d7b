// Stand-in for Minecraft's Level (net.minecraft.world.level): block states, block entities and the setBlock lifecycle.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import standin.Out;

public abstract class Level implements LevelAccessor {
    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private long gameTime;

    public Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
    }

    /** getBlockState: air where nothing was set. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /** getBlockEntity */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * setBlock: (a) stores the new state; (b) the old block's onRemove runs while the old block entity is still
     * there (its base removes the block entity when the block changes); (c) the new block's onPlace; (d) a new block
     * entity from newBlockEntity when the new block has one and none is there, with its level set, then onLoad.
     * Client levels skip onRemove/onPlace but still drop the old block entity.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) {
            return false;
        }
        loadBlock(key, state);
        if (f_46443_) {
            if (old.m_60734_() != state.m_60734_()) {
                removeBlockEntity(key);
            }
        } else {
            old.m_60734_().m_6810_(old, this, key, state, false);
            state.m_60734_().m_6807_(state, this, key, old, false);
        }
        Block block = state.m_60734_();
        if (block instanceof EntityBlock entityBlock && m_8055_(key) == state && blockEntities.get(key) == null) {
            BlockEntity blockEntity = entityBlock.m_142194_(key, state);
            if (blockEntity != null) {
                putBlockEntity(key, blockEntity);
            }
        }
        return true;
    }

    /** removeBlock: sets air (flags 3). */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Stores a state without any lifecycle call (loading saved data; block entities then come by putBlockEntity). */
    public void loadBlock(BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            blocks.remove(pos.m_7949_());
        } else {
            blocks.put(pos.m_7949_(), state);
        }
    }

    /** Drops the block entity at pos (called by the base onRemove when the block changes). */
    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** Puts a block entity into the level: sets its level, stores it, then calls onLoad (placement or saved data). */
    public void putBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(pos.m_7949_(), blockEntity);
        blockEntity.onLoad();
    }

    /** Non-air positions with their states (a read-only view). */
    public Map<BlockPos, BlockState> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    /** Block entities by position (a read-only view). */
    public Map<BlockPos, BlockEntity> blockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** getServer: null here; server levels return their server. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** sendBlockUpdated: nothing to send here; server levels push block entity updates to clients. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        record("particles", particle.describe() + " " + at(x, y, z));
    }

    /** playLocalSound */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
        record("sound", sound + " " + at(x, y, z));
    }

    /** playSound at the centre of a block */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume,
                pitch);
    }

    /** playSound */
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                        float pitch) {
        record("sound", sound + " " + at(x, y, z));
    }

    /** addFreshEntity: the entity joins this level and is printed. */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        String visual = entity instanceof LightningBolt bolt && bolt.isVisualOnly() ? " (visual only)" : "";
        record("entity", entity.getType().getId() + " " + at(entity.getX(), entity.getY(), entity.getZ()) + visual);
        return true;
    }

    /** Prints "[kind] server|client text" through Out. */
    public void record(String kind, String text) {
        Out.print(kind, (f_46443_ ? "client " : "server ") + text);
    }

    /** "at x y z" with one decimal. */
    public static String at(double x, double y, double z) {
        return String.format(Locale.ROOT, "at %.1f %.1f %.1f", x, y, z);
    }
}
