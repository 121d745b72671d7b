// Stand-in for Minecraft's Property (net.minecraft.world.level.block.state.properties): a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every allowed value, in order. */
    public abstract Collection<T> getPossibleValues();

    /** The value's name in a state's text. */
    public abstract String getName(T value);

    @Override
    public String toString() {
        return name;
    }
}
