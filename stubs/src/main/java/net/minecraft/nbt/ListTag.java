// Stand-in for Minecraft's ListTag (net.minecraft.nbt): an ordered list of tags of one type, type id 9.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    /** Type id of the elements; 0 while the list is empty. */
    public byte getElementType() {
        return list.isEmpty() ? 0 : type;
    }

    /** The compound at that index, or a new empty compound if there is none. */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag, list.size() > 1);
        Tag old = list.set(index, tag);
        type = tag.getId();
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag, !list.isEmpty());
        list.add(index, tag);
        type = tag.getId();
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    /** Every element has the same type, as the binary format requires. */
    private void checkType(Tag tag, boolean typeFixed) {
        Objects.requireNonNull(tag, "tag");
        if (typeFixed && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId()
                    + " to list of type " + type);
        }
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            text.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return text.append(']').toString();
    }
}
