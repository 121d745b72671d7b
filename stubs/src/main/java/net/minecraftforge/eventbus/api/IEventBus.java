// Stand-in for Forge's IEventBus (net.minecraftforge.eventbus.api).
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; any other object its instance ones. */
    void register(Object target);

    /** Calls the listeners of the event's type in priority order; true if the event ended cancelled. */
    boolean post(Event event);
}
