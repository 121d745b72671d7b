// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and the console name.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    /** AIR: its state is the only one whose m_60795_() is true. */
    public static final Block f_50016_ = register("air");
    /** FIRE */
    public static final Block f_50083_ = register("fire");
    /** SOUL_FIRE */
    public static final Block f_50084_ = register("soul_fire");
    /** BLACKSTONE */
    public static final Block f_50730_ = register("blackstone");

    private Blocks() {
    }

    private static Block register(String path) {
        Block block = new Block(BlockBehaviour.Properties.m_284310_());
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", path), block);
        return block;
    }

    /**
     * The registered block with this id ("ns:path", namespace minecraft if left out). An unknown minecraft id gets a
     * new plain block; any other unknown or invalid id gives null.
     */
    public static synchronized Block byId(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        if (ForgeRegistries.BLOCKS.containsKey(location)) {
            return ForgeRegistries.BLOCKS.getValue(location);
        }
        if (!"minecraft".equals(location.getNamespace())) {
            return null;
        }
        return register(location.getPath());
    }

    /**
     * The inverse of BlockState.toString: "id" or "id[prop=value,...]" (unnamed properties keep the default state's
     * values). Null for an unknown block; IllegalArgumentException for an unknown property or value.
     */
    public static BlockState stateOf(String text) {
        int bracket = text.indexOf('[');
        Block block = byId(bracket < 0 ? text : text.substring(0, bracket));
        if (block == null) {
            return null;
        }
        BlockState state = block.m_49966_();
        if (bracket < 0) {
            return state;
        }
        if (!text.endsWith("]")) {
            throw new IllegalArgumentException("Missing ] in block state: " + text);
        }
        String inside = text.substring(bracket + 1, text.length() - 1);
        for (String pair : inside.isEmpty() ? new String[0] : inside.split(",")) {
            String[] parts = pair.split("=", 2);
            Property<?> property = block.f_49792_.getProperty(parts[0].trim());
            if (property == null || parts.length < 2) {
                throw new IllegalArgumentException("Unknown property in block state: " + pair);
            }
            state = state.with(property, parts[1].trim());
        }
        return state;
    }
}
