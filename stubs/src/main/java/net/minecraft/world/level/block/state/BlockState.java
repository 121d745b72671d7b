// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): one immutable state of a block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> table;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values,
                      Map<Map<Property<?>, Comparable<?>>, BlockState> table) {
        this.block = block;
        this.values = values;
        this.table = table;
    }

    /** setValue: the state of the same block with that value. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        BlockState state = table.get(wanted);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block
                    + ", it is not an allowed value");
        }
        return state;
    }

    /** getValue; throws if the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** isAir */
    public boolean m_60795_() {
        // Only Blocks.f_50016_ counts here; in Minecraft cave_air and void_air are air too, since
        // the flag comes from each block's properties.
        return block == Blocks.f_50016_;
    }

    /** The state with the property set to the value of that name (as toString writes it). */
    public BlockState with(Property<?> property, String valueName) {
        return withNamed(property, valueName);
    }

    private <T extends Comparable<T>> BlockState withNamed(Property<T> property, String valueName) {
        for (T value : property.getPossibleValues()) {
            if (property.getName(value).equals(valueName)) {
                return m_61124_(property, value);
            }
        }
        throw new IllegalArgumentException("Unknown value " + valueName + " for property " + property);
    }

    /** id[prop=value,...], or just the id for a block without properties. */
    @Override
    public String toString() {
        // Writes the bare id, such as minecraft:blackstone, whereas Minecraft starts a state's
        // text with the block's own toString, Block{minecraft:blackstone}.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        String name = id == null ? "unregistered" : id.toString();
        if (values.isEmpty()) {
            return name;
        }
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            joiner.add(entry.getKey().getName() + "=" + valueName(entry.getKey(), entry.getValue()));
        }
        return name + joiner;
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName(property.getValueClass().cast(value));
    }
}
