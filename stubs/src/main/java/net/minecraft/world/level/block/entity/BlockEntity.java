// Stand-in for Minecraft's BlockEntity (net.minecraft.world.level.block.entity), with Forge's onLoad hook.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeBlockEntity;

public abstract class BlockEntity implements IForgeBlockEntity {
    private final BlockEntityType<?> type;
    /** level: null until the block entity is put into a level. */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public void setLevel(Level level) {
        this.f_58857_ = level;
    }

    /** getBlockState: the level's state while this is the block entity at its position, else the last one known. */
    public BlockState m_58900_() {
        if (f_58857_ != null && f_58857_.m_7702_(f_58858_) == this) {
            blockState = f_58857_.m_8055_(f_58858_);
        }
        return blockState;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getLevel */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setChanged: nothing to mark; the stand-in saves levels whole. */
    public void m_6596_() {
    }

    /** saveWithoutMetadata: a new tag filled by saveAdditional. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** load: saved data or a client update tag. */
    public void m_142466_(CompoundTag tag) {
    }

    /** getUpdateTag */
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    /** getUpdatePacket: none by default. */
    public Packet<?> m_58483_() {
        return null;
    }
}
