// Stand-in for Forge's SimpleChannel (net.minecraftforge.network.simple): encodes, decodes and delivers messages.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import standin.Out;

public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        Message<?> existing = byId.get(index);
        if (existing != null && existing.type != messageType) {
            throw new IllegalArgumentException("Channel " + name + ": message id " + index + " is already used by "
                    + existing.type.getName());
        }
        Message<MSG> message = new Message<>(messageType, encoder, decoder, handler);
        byId.put(index, message);
        byClass.put(messageType, message);
    }

    /** Client to server: handled on the server's next tick, with getSender() = the client's player. */
    public <MSG> void sendToServer(MSG msg) {
        Message<MSG> message = lookup(msg);
        MSG copy = message.roundTrip(msg);
        Connection connection = Minecraft.m_91087_().connection();
        if (connection == null || !connection.isConnected()) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(connection.player);
        Out.print("packet", msg.getClass().getSimpleName() + " -> server");
        // The handler runs here as a task on the server's own thread, while Forge calls message
        // handlers on the network thread, where work for the game thread has to go through the
        // context's enqueueWork.
        connection.server.execute(() -> message.handler.accept(copy, () -> context));
    }

    /** Server to client: handled on the client's next tick when the client is that player; else dropped. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG msg) {
        Message<MSG> message = lookup(msg);
        MSG copy = message.roundTrip(msg);
        ServerPlayer player = (ServerPlayer) target.target().get();
        Minecraft minecraft = Minecraft.m_91087_();
        Connection connection = minecraft.connection();
        // Only a player whose connection is this client's own gets the message, and any other
        // player's is dropped; Forge's PLAYER target delivers to any connected player's client.
        if (player == null || player.f_8906_ == null || connection == null
                || connection != player.f_8906_.connection || !connection.isConnected()) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(null);
        Out.print("packet", msg.getClass().getSimpleName() + " -> client");
        minecraft.execute(() -> message.handler.accept(copy, () -> context));
    }

    @SuppressWarnings("unchecked")
    private <MSG> Message<MSG> lookup(MSG msg) {
        Message<?> message = byClass.get(msg.getClass());
        if (message == null) {
            throw new IllegalArgumentException("Channel " + name + " (version " + version
                    + "): unregistered message type " + msg.getClass().getName());
        }
        return (Message<MSG>) message;
    }

    private record Message<MSG>(Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {

        /** Encodes into bytes and decodes a new message from a copy of them, as the wire would. */
        MSG roundTrip(MSG msg) {
            FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
            encoder.accept(msg, out);
            return decoder.apply(new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray())));
        }
    }
}
