// Stand-in for Minecraft's ClientLevel: the client's own copy of the level it is connected to.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true, ServerLevel.OVERWORLD);
    }
}
