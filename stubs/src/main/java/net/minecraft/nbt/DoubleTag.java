// Stand-in for Minecraft's DoubleTag (net.minecraft.nbt): an immutable double value, type id 6.
package net.minecraft.nbt;

/**
 * Unlike Minecraft's DoubleTag, this has no equals, so two tags with the same double are unequal.
 */
public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    public double getAsDouble() {
        return value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
