// Stand-in for Minecraft's BlockBehaviour (net.minecraft.world.level.block.state): a block's overridable behaviour.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    public BlockBehaviour(BlockBehaviour.Properties properties) {
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** getShape (outline): a full block by default. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);
    }

    /** getCollisionShape: the outline by default. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_5940_(state, level, pos, context);
    }

    /** onPlace: called by setBlock for the new block. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
    }

    /** onRemove: called by setBlock for the old block; drops the block entity when the block changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (state.m_60734_() != newState.m_60734_()) {
            level.removeBlockEntity(pos);
        }
    }

    /** The block's settings: taken and not kept (nothing here reads them). */
    public static class Properties {
        /** of() */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** strength(hardness, resistance) */
        public Properties m_60913_(float hardness, float resistance) {
            return this;
        }

        /** sound */
        public Properties m_60918_(SoundType soundType) {
            return this;
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            return this;
        }
    }
}
