// Stand-in for Forge's PacketDistributor (net.minecraftforge.network): who a server message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input);
    }

    @Override
    public String toString() {
        return name;
    }

    /** A distributor with its target supplier (for PLAYER: the receiving ServerPlayer). */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Supplier<?> target;

        private PacketTarget(PacketDistributor<?> distributor, Supplier<?> target) {
            this.distributor = distributor;
            this.target = target;
        }

        public PacketDistributor<?> distributor() {
            return distributor;
        }

        public Supplier<?> target() {
            return target;
        }
    }
}
