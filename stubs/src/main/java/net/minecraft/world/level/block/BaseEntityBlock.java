// Stand-in for Minecraft's BaseEntityBlock (net.minecraft.world.level.block).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Keeps the MODEL render shape; Minecraft's BaseEntityBlock returns INVISIBLE.
 */
public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
