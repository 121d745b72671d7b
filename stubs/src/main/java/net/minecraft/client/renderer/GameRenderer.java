// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /**
     * No arguments here, unlike Minecraft's constructor.
     */
    public GameRenderer() {
    }

    /** getMainCamera. */
    public Camera m_109153_() {
        return mainCamera;
    }
}
