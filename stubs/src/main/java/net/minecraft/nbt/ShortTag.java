// Stand-in for Minecraft's ShortTag (net.minecraft.nbt): an immutable short value, type id 2.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        // Always a new tag here; vanilla caches small values.
        return new ShortTag(value);
    }

    public short getAsShort() {
        return value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
