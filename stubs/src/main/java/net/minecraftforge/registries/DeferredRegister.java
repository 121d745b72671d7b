// Stand-in for Forge's DeferredRegister (net.minecraftforge.registries): entries registered when RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();

    private DeferredRegister(IForgeRegistry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(namespace, name));
        // Forge rejects a name already registered on the same DeferredRegister, but a repeated
        // name here just adds a second entry.
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    /** Listens on the mod bus for this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        bus.register(new Listener());
    }

    @SuppressWarnings("unchecked")
    private void registerAll() {
        for (Entry<T> entry : entries) {
            T value = entry.supplier.get();
            registry.register(entry.object.getId(), value);
            ((RegistryObject<T>) entry.object).fill(value);
        }
    }

    private record Entry<T>(RegistryObject<? extends T> object, Supplier<? extends T> supplier) {
    }

    private final class Listener {
        @SubscribeEvent
        public void onRegister(RegisterEvent event) {
            if (event.getRegistry() == registry) {
                registerAll();
            }
        }
    }
}
