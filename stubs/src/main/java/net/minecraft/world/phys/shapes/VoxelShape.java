// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): a block's shape.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
}
