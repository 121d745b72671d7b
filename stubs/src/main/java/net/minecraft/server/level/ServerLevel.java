// Stand-in for Minecraft's ServerLevel: a server's overworld, pushing block changes and block entity updates to the client.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "overworld"));

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false, OVERWORLD);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Queued first, so that the block entity updates its placement sends reach the client's copy of it.
        toClient(client -> client.m_7731_(pos, state, flags));
        return super.m_7731_(pos, state, flags);
    }

    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Sends the block entity's update tag straight to the local client; vanilla's
        // sendBlockUpdated only refreshes mob pathfinding and leaves packets to chunk tracking.
        BlockEntity blockEntity = m_7702_(pos);
        if (blockEntity == null) {
            return;
        }
        Packet<?> packet = blockEntity.m_58483_();
        if (packet instanceof ClientboundBlockEntityDataPacket data) {
            CompoundTag tag = data.getTag();
            toClient(client -> {
                BlockEntity copy = client.m_7702_(pos);
                if (copy != null) {
                    copy.m_142466_(tag);
                }
            });
        }
    }

    /** Queues a change for the client's copy of this level, if the client is on this server. */
    private void toClient(java.util.function.Consumer<ClientLevel> change) {
        Minecraft minecraft = Minecraft.m_91087_();
        Connection connection = minecraft.connection();
        if (connection != null && connection.server == server) {
            minecraft.execute(() -> {
                if (minecraft.connection() == connection && minecraft.f_91073_ != null) {
                    change.accept(minecraft.f_91073_);
                }
            });
        }
    }

    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        record("particles", type.describe() + " x" + count + " " + at(x, y, z));
        // Returns the particle count here; vanilla returns how many players the particles were
        // sent to.
        return count;
    }
}
