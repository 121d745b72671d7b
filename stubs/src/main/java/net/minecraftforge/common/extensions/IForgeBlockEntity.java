// Stand-in for Forge's IForgeBlockEntity (net.minecraftforge.common.extensions): block entity extension hooks.
package net.minecraftforge.common.extensions;

public interface IForgeBlockEntity {
    /** Called once the block entity is in a level with its position set. */
    default void onLoad() {
    }
}
