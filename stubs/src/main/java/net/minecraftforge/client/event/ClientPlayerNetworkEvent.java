// Stand-in for Forge's ClientPlayerNetworkEvent (net.minecraftforge.client.event): client login events.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted once per join, after the client level and player exist. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn() {
        }
    }
}
