// Stand-in for Minecraft's DedicatedServer: an in-process server reached by host:port, its world in servers/<name>.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final String address;

    public DedicatedServer(String address, Path worldDir) {
        super(worldDir, worldDir.resolve("usercache.json"));
        this.address = address;
    }

    @Override
    public String describe() {
        return "dedicated server " + address;
    }
}
