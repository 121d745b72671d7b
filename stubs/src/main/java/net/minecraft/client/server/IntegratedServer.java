// Stand-in for Minecraft's IntegratedServer: the server of an opened local save (saves/<name>).
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final String saveName;

    public IntegratedServer(Path saveDir) {
        // Every local save shares the game directory's usercache.json (saveDir is <game dir>/saves/<name>).
        super(saveDir, saveDir.getParent().getParent().resolve("usercache.json"));
        this.saveName = saveDir.getFileName().toString();
    }

    @Override
    public String describe() {
        return "integrated server for save " + saveName;
    }
}
