// Stand-in for Minecraft's LevelAccessor (net.minecraft.world.level).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
