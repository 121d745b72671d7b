// Stand-in for Minecraft's IntTag (net.minecraft.nbt): an immutable int value, type id 3.
package net.minecraft.nbt;

/**
 * Unlike Minecraft's IntTag, this has no equals, so two tags with the same int are unequal.
 */
public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    public int getAsInt() {
        return value;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
