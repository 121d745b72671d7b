// Stand-in for Minecraft's IntegratedServer: the server of an opened local save (saves/<name>).
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final String saveName;

    public IntegratedServer(Path saveDir) {
        super(saveDir);
        this.saveName = saveDir.getFileName().toString();
    }

    @Override
    public String describe() {
        return "integrated server for save " + saveName;
    }
}
