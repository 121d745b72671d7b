// Stand-in for Forge's RegistryObject (net.minecraftforge.registries): a registered entry, filled on registration.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /** The registered object; throws before its registry event has run. */
    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new IllegalStateException("Registry Object not present: " + id);
        }
        return current;
    }

    public ResourceLocation getId() {
        return id;
    }

    void fill(T registered) {
        value = registered;
    }
}
