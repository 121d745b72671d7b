// Stand-in for Minecraft's FloatTag (net.minecraft.nbt): an immutable float value, type id 5.
package net.minecraft.nbt;

/**
 * Unlike Minecraft's FloatTag, this has no equals, so two tags with the same float are unequal.
 */
public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    public float getAsFloat() {
        return value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
