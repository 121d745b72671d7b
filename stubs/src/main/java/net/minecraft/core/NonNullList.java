// Stand-in for Minecraft's NonNullList (net.minecraft.core): a fixed-size list that never holds null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

public final class NonNullList<E> extends AbstractList<E> {
    private final Object[] elements;
    private final E defaultValue;

    private NonNullList(int size, E defaultValue) {
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.elements = new Object[size];
        Arrays.fill(elements, defaultValue);
    }

    /** A list of that size, every element set to the default value. */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        return new NonNullList<>(size, defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public E set(int index, E element) {
        E old = get(index);
        elements[index] = Objects.requireNonNull(element, "element");
        return old;
    }

    @Override
    public int size() {
        return elements.length;
    }

    /** The size stays fixed: clearing puts the default value back in every slot. */
    @Override
    public void clear() {
        Arrays.fill(elements, defaultValue);
    }
}
