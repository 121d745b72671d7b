// Stand-in for Forge's PacketDistributor (net.minecraftforge.network): who a server message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(input);
    }

    /** A distributor's target supplier (PLAYER, the only distributor: the receiving ServerPlayer). */
    public static final class PacketTarget {
        private final Supplier<?> target;

        private PacketTarget(Supplier<?> target) {
            this.target = target;
        }

        public Supplier<?> target() {
            return target;
        }
    }
}
