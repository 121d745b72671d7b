// Stand-in for Minecraft's BlockStateProperties (net.minecraft.world.level.block.state.properties).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** HORIZONTAL_AXIS: "axis", X or Z. */
    public static final EnumProperty<Direction.Axis> f_61364_ =
            new EnumProperty<>("axis", Direction.Axis.class, List.of(Direction.Axis.X, Direction.Axis.Z));

    private BlockStateProperties() {
    }
}
