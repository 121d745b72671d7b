// Stand-in for Minecraft's Shapes (net.minecraft.world.phys.shapes): shape factories.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape() {
        @Override
        public String toString() {
            return "empty";
        }
    };

    private Shapes() {
    }

    /** The empty shape. */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }
}
