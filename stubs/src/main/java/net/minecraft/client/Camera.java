// Stand-in for Minecraft's Camera (net.minecraft.client).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);

    /** getPosition. */
    public Vec3 m_90583_() {
        return position;
    }

    /** Internal: the host places the camera (at the player's eyes). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
