// Stand-in for Minecraft's Block (net.minecraft.world.level.block): builds its state definition and default state.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour {
    /** stateDefinition: every state of this block. */
    public final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        this.defaultState = f_49792_.m_61090_();
    }

    /** createBlockStateDefinition: subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** box in 0-16 units. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Keeps the six numbers only as text, so the shape has no geometry; Minecraft divides them
        // by 16 into a real shape.
        String text = "box " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2;
        return new VoxelShape() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** builtInRegistryHolder: a reference keyed by this block's registry id. */
    public Holder.Reference<Block> m_204297_() {
        // Makes a new reference on each call and throws if unregistered; Minecraft's block keeps
        // one holder from construction.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        if (id == null) {
            throw new IllegalStateException("Block is not registered: " + this);
        }
        return new Holder.Reference<>(ResourceKey.create(new ResourceLocation("minecraft", "block"), id));
    }

    /** animateTick: client display tick; nothing by default. */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
