// Stand-in for Minecraft's Holder (net.minecraft.core): a registered value reached through its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;

        public Reference(ResourceKey<T> key) {
            this.key = key;
        }

        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
